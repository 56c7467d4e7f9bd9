/*
 * Plain stand-in for the host's interface of this name: one page of the Preferences dialog.
 */
package org.freehep.jas.services;

import javax.swing.JComponent;

public interface PreferencesTopic {

    /**
     * Stores what the page's component holds; called when the dialog is closed with OK.
     */
    boolean apply(JComponent panel);

    JComponent component();

    String[] path();
}
