package org.quasafen.io.kpixreader.calibration;

import java.util.HashMap;
import java.util.Map;

/**
 * One source of calibration data, such as an XML file, with the action named for it in the
 * steering file and the source-level parameters read from it.
 */
public class KpixCalibrationSource
{
    public enum Type { XML_FILE }

    private final Type _type;
    private final String _id;
    private final String _action;
    /**
     * Names are unique, so a later setParameter with the same name replaces the earlier value.
     */
    private final Map<String, String> _parameters = new HashMap<String, String>();

    /**
     * Type, id and action are stored as given, without checks.
     */
    public KpixCalibrationSource(Type type, String id, String action)
    {
        _type = type;
        _id = id;
        _action = action;
    }

    public Type getType()
    {
        return _type;
    }

    /**
     * For an XML file, its path.
     */
    public String getID()
    {
        return _id;
    }

    public void setParameter(String name, String value)
    {
        _parameters.put(name, value);
    }
}
