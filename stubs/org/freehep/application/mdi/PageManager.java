/*
 * Plain stand-in for the host's class of this name: opens pages as tabs of the main window.
 */
package org.freehep.application.mdi;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class PageManager {

    private final JTabbedPane tabs;

    public PageManager(JTabbedPane tabs) {
        this.tabs = tabs;
    }

    public PageContext openPage(Component page, String title, Icon icon) {
        tabs.addTab(title, icon, page);
        tabs.setSelectedComponent(page);
        return new PageContext(tabs, page);
    }
}
