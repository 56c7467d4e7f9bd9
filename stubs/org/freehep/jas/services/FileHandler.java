/*
 * Plain stand-in for the host's interface of this name: opens the files it accepts.
 */
package org.freehep.jas.services;

import java.io.File;
import java.io.IOException;

public interface FileHandler {

    boolean accept(File file);

    void openFile(File file) throws IOException;
}
