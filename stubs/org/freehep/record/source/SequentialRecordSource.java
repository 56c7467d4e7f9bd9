/*
 * Plain stand-in for the host's interface of this name: records read one after another.
 */
package org.freehep.record.source;

import java.io.IOException;

public interface SequentialRecordSource {

    boolean hasNext() throws IOException;

    /**
     * Reads the next record, which then becomes the current record.
     */
    void next() throws IOException;

    Object getCurrentRecord();
}
