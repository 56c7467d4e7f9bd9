/*
 * Plain stand-in for the host's class of this name: the application's main panel and its user
 * properties, kept in memory with the JVM's system properties as defaults.
 */
package org.freehep.application;

import java.util.Properties;

import javax.swing.JPanel;

public class Application extends JPanel {

    private final Properties userProperties = new Properties(System.getProperties());

    public Properties getUserProperties() {
        return userProperties;
    }
}
