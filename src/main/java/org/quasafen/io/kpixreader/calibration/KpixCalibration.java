/*
 * Defines a per-bucket calibration made of a base and gain, the BAD_BASE and BAD_GAIN flags, and
 * named Double or String parameters with lists of their names. The deprecated getters expose
 * specific fit and calibration results; the implementations throw UnsupportedOperationException
 * where they hold no such value.
 */
package org.quasafen.io.kpixreader.calibration;

import java.util.List;

public interface KpixCalibration
{
    public enum Flag { BAD_BASE, BAD_GAIN };

    public boolean isBad();
    public boolean isFlagSet(Flag flag);

    public double getBase();
    public double getGain();

    public double getDoubleParameter(String parameterName);
    public String getStringParameter(String parameterName);

    public List<String> getDoubleParameterNames();
    public List<String> getStringParameterNames();

    @Deprecated
    public double getBaseMean();
    @Deprecated
    public double getBaseRms();
    @Deprecated
    public double getBaseFitMean();
    @Deprecated
    public double getBaseFitSigma();
    @Deprecated
    public double getBaseFitMeanErr();
    @Deprecated
    public double getBaseFitSigmaErr();
    @Deprecated
    public double getCalibGain();
    @Deprecated
    public double getCalibIntercept();
    @Deprecated
    public double getCalibGainErr();
    @Deprecated
    public double getCalibInterceptErr();
    @Deprecated
    public double getCalibGainRms();

}
