/*
 * Plain stand-in for the host's class of this name: a registry of shared objects, found by type.
 */
package org.freehep.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FreeHEPLookup {

    private static final FreeHEPLookup INSTANCE = new FreeHEPLookup();

    private final List<Object> objects = new CopyOnWriteArrayList<Object>();

    public static FreeHEPLookup instance() {
        return INSTANCE;
    }

    public void add(Object object) {
        objects.add(object);
    }

    public void remove(Object object) {
        objects.remove(object);
    }

    /**
     * The first registered instance of the type, or null.
     */
    public <T> T lookup(Class<T> type) {
        for (Object object : objects) {
            if (type.isInstance(object)) {
                return type.cast(object);
            }
        }
        return null;
    }

    /**
     * Every registered instance of the type, in the order they were added.
     */
    public <T> List<T> lookupAll(Class<T> type) {
        List<T> out = new ArrayList<T>();
        for (Object object : objects) {
            if (type.isInstance(object)) {
                out.add(type.cast(object));
            }
        }
        return out;
    }
}
