package org.quasafen.io.kpixreader;

import java.util.Arrays;

/**
 * Holds the calibration constants of each channel, three per channel.
 */
public class KpixCalibration {

    /**
     * Arrays are kept as given, not copied; data holds three floats per channel.
     */
    KpixCalibration(float[] data, boolean[] isValid) {
        _data = data;
        _valid = isValid;
    }
    
    public double getCalibratedAmplitude(int adc, int channel, KpixSample.ADCRange adcRange) throws KpixCalibrationException {
        if (adcRange != KpixSample.ADCRange.NORMAL || !_valid[channel]) {
            // Only the normal range has a calibration
            throw new KpixCalibrationException();
        }
        // Subtracts the zero, then scales by the linear factor: adc 1200, zero 200, factor 0.5
        // gives 500.
        return (adc - _data[3 * channel]) * _data[3 * channel + 1];
    }
    
    /**
     * This returns a copy of the calibration array for this channel, where index 0 is the zero calibration, 
     * index 1 is the linear factor, and index 2 is something relating to the inl.
     * @param channel Channel index for which calibration array is to be retrieved.
     * 
     * @return Returned calibration array.
     */
    public float[] getCalibration(int channel) {return Arrays.copyOfRange(_data, 3 * channel, 3 * channel + 3);}
    
    public boolean isCalibrationValid(int channel) {return _valid[channel];} 

    private final float[] _data;
    private final boolean[] _valid;
}
