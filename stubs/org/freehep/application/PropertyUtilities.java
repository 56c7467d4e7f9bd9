/*
 * Plain stand-in for the host's class of this name: typed access to string properties.
 */
package org.freehep.application;

import java.util.Properties;

public class PropertyUtilities {

    public static boolean getBoolean(Properties prop, String key, boolean def) {
        String value = prop.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public static String getString(Properties prop, String key, String def) {
        return prop.getProperty(key, def);
    }

    public static void setBoolean(Properties prop, String key, boolean value) {
        prop.setProperty(key, String.valueOf(value));
    }

    public static void setString(Properties prop, String key, String value) {
        prop.setProperty(key, value);
    }
}
