package org.quasafen.io.kpixreader.calibration;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.quasafen.io.kpixreader.KpixSample;

/**
 * Calibration constants for one data file, by chip, channel, ADC range and bucket; filled by
 * KpixCalibrationReader.
 */
public class KpixCalibrationSet
{
    /**
     * Chips by id, which is matched against the sample address.
     */
    final Map<Integer, Chip> _data = new HashMap<Integer, Chip>();

    /**
     * The calibration of one bucket, or null when the set holds none for it.
     */
    public KpixCalibration getCalibration(int chipID, int channelID, int bucketID, KpixSample.ADCRange range)
    {
        // Each level is null-checked, so a missing chip, channel, range or bucket gives null. A
        // channel outside 0-1023, or a bucket beyond the stored array, throws instead.
        Chip chip = _data.get(chipID);
        Channel channel = chip == null ? null : chip.channels[channelID];
        BasicKpixCalibration[] buckets = channel == null ? null : channel.buckets.get(range);
        return buckets == null ? null : buckets[bucketID];
    }

    static class Chip
    {
        final int id;
        /**
         * 1024 slots cover every value of the 10-bit channel field.
         */
        final Channel[] channels = new Channel[1024];

        Chip(int id)
        {
            this.id = id;
        }
    }

    static class Channel
    {
        final int id;
        /**
         * Shared by all buckets of the channel.
         */
        final EnumSet<KpixCalibration.Flag> flags = EnumSet.noneOf(KpixCalibration.Flag.class);
        /**
         * A range with no entry gives a null array, and so no calibration for any of its buckets.
         */
        final Map<KpixSample.ADCRange, BasicKpixCalibration[]> buckets = new EnumMap<KpixSample.ADCRange, BasicKpixCalibration[]>(KpixSample.ADCRange.class);

        Channel(int id)
        {
            this.id = id;
        }
    }
}
