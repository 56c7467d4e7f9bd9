/*
 * Plain stand-in for the host's class of this name: one page opened by the PageManager.
 */
package org.freehep.application.mdi;

import java.awt.Component;

import javax.swing.JTabbedPane;

public class PageContext {

    private final JTabbedPane tabs;
    private final Component page;

    PageContext(JTabbedPane tabs, Component page) {
        this.tabs = tabs;
        this.page = page;
    }

    public void setTitle(String title) {
        int index = tabs.indexOfComponent(page);
        if (index >= 0) {
            tabs.setTitleAt(index, title);
        }
    }
}
