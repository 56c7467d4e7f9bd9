/*
 * Holds one calibration as a base and a gain plus optional BAD_BASE and BAD_GAIN flags; it counts
 * as bad while either number is NaN or either flag is set. Named parameters are not supported:
 * both name lists are empty and most fit and calibration getters throw
 * UnsupportedOperationException. The exceptions are getBaseFitMean and getCalibGain, which return
 * base and gain.
 */
package org.quasafen.io.kpixreader.calibration;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class BasicKpixCalibration implements KpixCalibration
{
    protected double base;
    protected double gain;
    /**
     * Null means no flag is set; the set is created lazily by setFlag or replaced by setFlags.
     */
    protected EnumSet<Flag> flags;

    /**
     * Both values start as NaN, so isBad stays true until setBase and setGain supply numbers.
     */
    public BasicKpixCalibration()
    {
        base = Double.NaN;
        gain = Double.NaN;
    }

    public BasicKpixCalibration(double base, double gain)
    {
        this.base = base;
        this.gain = gain;
    }

    @Override
    public boolean isBad()
    {
        return Double.isNaN(base) || Double.isNaN(gain) || isFlagSet(Flag.BAD_GAIN) || isFlagSet(Flag.BAD_BASE);
    }

    @Override
    public boolean isFlagSet(Flag flag)
    {
        return flags != null && flags.contains(flag);
    }

    @Override
    public double getBase()
    {
        return base;
    }

    @Override
    public double getGain()
    {
        return gain;
    }

    @Override
    public double getDoubleParameter(String parameterName)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getStringParameter(String parameterName)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getDoubleParameterNames()
    {
        return Collections.emptyList();
    }

    @Override
    public List<String> getStringParameterNames()
    {
        return Collections.emptyList();
    }

    public void setBase(double base)
    {
        this.base = base;
    }

    public void setGain(double gain)
    {
        this.gain = gain;
    }

    public void setFlag(Flag flag, boolean isSet)
    {
        // Setting the first flag creates the set; clearing a flag when no set exists does nothing.
        if(isSet) {
            if(flags == null) {
                flags = EnumSet.of(flag);
            }
            else {
                flags.add(flag);
            }
        }
        else if(flags != null) {
            flags.remove(flag);
        }
    }

    /**
     * Stores the given set itself rather than a copy, so later changes to that set, including
     * setFlag calls here, are seen by every holder of it.
     */
    public void setFlags(EnumSet<Flag> flags)
    {
        this.flags = flags;
    }

    @Override
    public double getBaseMean()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getBaseRms()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getBaseFitMean()
    {
        return getBase();
    }

    @Override
    public double getBaseFitSigma()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getBaseFitMeanErr()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getBaseFitSigmaErr()
    {
        // In this class getDoubleParameter throws UnsupportedOperationException, which passes
        // straight out. An IllegalArgumentException from an overriding getDoubleParameter is
        // converted instead.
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
        return gain;
    }

    @Override
    public double getCalibIntercept()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getCalibGainErr()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getCalibInterceptErr()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getCalibGainRms()
    {
        throw new UnsupportedOperationException();
    }
}
