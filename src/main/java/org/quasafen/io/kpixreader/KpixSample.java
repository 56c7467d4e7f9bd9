package org.quasafen.io.kpixreader;

import org.quasafen.io.kpixreader.calibration.KpixCalibration;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationSet;

/**
 * One sample of a data record, decoded from two words. Word 0: bits 31-28 type, 27-16 address,
 * 15 empty, 14 bad event, 13 ADC range, 12 trigger source, 11-10 bucket, 9-0 channel. Word 1:
 * bits 28-16 time, 12-0 ADC value.
 */
public class KpixSample {

    public enum KpixSampleType { KPIX, TEMPERATURE, TRIGGER }

    public enum ADCRange { NORMAL, LOWGAIN }

    public enum TriggerSource { EXTERNAL, SELF }

    /**
     * Four buckets match the two bucket bits, which give values 0-3.
     */
    public static final int N_BUCKETS = 4;

    private final KpixSampleType type;
    private final int address;
    private final int channel;
    private final int bucket;
    private final int time;
    private final int adc;
    private final ADCRange adcRange;
    private final TriggerSource triggerSource;
    private final boolean badEvent;
    private final boolean empty;
    private final KpixCalibrationSet calibration;

    KpixSample(int word0, int word1, KpixCalibrationSet calibration) {
        // The type field can hold 0-15, but only three types exist. A code of 3 or more throws
        // ArrayIndexOutOfBoundsException.
        type = KpixSampleType.values()[word0 >>> 28];
        address = (word0 >>> 16) & 0xFFF;
        empty = (word0 & 0x8000) != 0;
        badEvent = (word0 & 0x4000) != 0;
        // Single-bit masks always give an index of 0 or 1, which matches the two constants of each
        // enum.
        adcRange = ADCRange.values()[(word0 >>> 13) & 0x1];
        triggerSource = TriggerSource.values()[(word0 >>> 12) & 0x1];
        bucket = (word0 >>> 10) & 0x3;
        channel = word0 & 0x3FF;
        // These 13-bit masks give 0-8191 (0x1FFF). Word 1's bits 31-29 and 15-13 are ignored.
        time = (word1 >>> 16) & 0x1FFF;
        adc = word1 & 0x1FFF;
        this.calibration = calibration;
    }

    public KpixSampleType getType() {
        return type;
    }

    public int getAddress() {
        return address;
    }

    public int getChannel() {
        return channel;
    }

    public int getBucket() {
        return bucket;
    }

    public int getTime() {
        return time;
    }

    public int getAdc() {
        return adc;
    }

    public ADCRange getAdcRange() {
        return adcRange;
    }

    public TriggerSource getTriggerSource() {
        return triggerSource;
    }

    public boolean isBadEvent() {
        return badEvent;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * (adc - base) / gain with the calibration of this sample's address, channel, bucket and
     * range; NaN when there is no calibration or it is bad.
     */
    public double getAmplitude() {
        // The sample address is used as the chip id of the calibration set.
        KpixCalibration c = calibration == null ? null : calibration.getCalibration(address, channel, bucket, adcRange);
        if (c == null || c.isBad()) {
            return Double.NaN;
        }
        // For example, adc 1200, base 200 and gain 2.5 give 400.
        return (adc - c.getBase()) / c.getGain();
    }
}
