/*
 * Extends the basic calibration with a map of named parameters, each holding either a Double or a
 * String, filled through the setParameter overloads. Each deprecated fit and calibration getter
 * reads one fixed parameter name from that map instead of the base and gain fields. A missing or
 * non-numeric entry becomes UnsupportedOperationException.
 */
package org.quasafen.io.kpixreader.calibration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedKpixCalibration extends BasicKpixCalibration
{
    /**
     * Created lazily with room for 20 entries on the first setParameter. A name holds only one
     * value, so setting it again with either type replaces the earlier value.
     */
    protected HashMap<String, Object> parameters;

    public ExtendedKpixCalibration()
    {
    }

    public ExtendedKpixCalibration(double base, double gain)
    {
        super(base, gain);
    }

    @Override
    public double getDoubleParameter(String parameterName)
    {
        try {
            // A missing map or name gives null, and unboxing null throws NullPointerException; a
            // String value throws ClassCastException. Both cases end in the
            // IllegalArgumentException below.
            return (Double) parameters.get(parameterName);
        }
        catch(NullPointerException x) {
        }
        catch(ClassCastException x) {
        }
        throw new IllegalArgumentException();
    }

    @Override
    public String getStringParameter(String parameterName)
    {
        try {
            String out = (String) parameters.get(parameterName);
            // A missing name is rejected here; this exception is not among those caught below, so
            // it leaves the method directly.
            if(out == null) {
                throw new IllegalArgumentException();
            }
            return out;
        }
        catch(NullPointerException x) {
        }
        catch(ClassCastException x) {
        }
        throw new IllegalArgumentException();
    }

    @Override
    public List<String> getDoubleParameterNames()
    {
        if(parameters == null) return Collections.emptyList();
        // Collects the names whose value is a Double, in HashMap iteration order, which is not
        // tied to insertion order; a new list is built on each call.
        List<String> out = new ArrayList<String>(parameters.size());
        for(Map.Entry<String, Object> e : parameters.entrySet()) {
            if(e.getValue() instanceof Double) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    @Override
    public List<String> getStringParameterNames()
    {
        if(parameters == null) return Collections.emptyList();
        List<String> out = new ArrayList<String>(parameters.size());
        for(Map.Entry<String, Object> e : parameters.entrySet()) {
            if(e.getValue() instanceof String) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    public void setParameter(String parameterName, double value)
    {
        if(parameters == null) {
            parameters = new HashMap<String, Object>(20);
        }
        // The double is boxed to Double, which is the type getDoubleParameter and
        // getDoubleParameterNames look for.
        parameters.put(parameterName, value);
    }

    public void setParameter(String parameterName, String value)
    {
        if(parameters == null) {
            parameters = new HashMap<String, Object>(20);
        }
        parameters.put(parameterName, value);
    }

    @Override
    public double getBaseMean()
    {
        // Each getter from here on maps one fixed parameter name, here BaseMean, to its value. A
        // missing or String-valued entry is reported as UnsupportedOperationException.
        try {
            return getDoubleParameter("BaseMean");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public double getBaseRms()
    {
        try {
            return getDoubleParameter("BaseRms");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public double getBaseFitMean()
    {
        // Reads the BaseFitMean parameter rather than returning base as the parent does, so a
        // value set only through setBase is not seen here.
        try {
            return getDoubleParameter("BaseFitMean");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public double getBaseFitSigma()
    {
        try {
            return getDoubleParameter("BaseFitSigma");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public double getBaseFitMeanErr()
    {
        try {
            return getDoubleParameter("BaseFitMeanErr");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public double getBaseFitSigmaErr()
    {
        try {
            return getDoubleParameter("BaseFitSigmaErr");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public double getCalibGain()
    {
        // Likewise reads the CalibGain parameter, not the gain field.
        try {
            return getDoubleParameter("CalibGain");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public double getCalibIntercept()
    {
        try {
            return getDoubleParameter("CalibIntercept");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public double getCalibGainErr()
    {
        try {
            return getDoubleParameter("CalibGainErr");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public double getCalibInterceptErr()
    {
        try {
            return getDoubleParameter("CalibInterceptErr");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public double getCalibGainRms()
    {
        try {
            return getDoubleParameter("CalibGainRms");
        }
        catch(IllegalArgumentException x) {
            throw new UnsupportedOperationException();
        }
    }
}
