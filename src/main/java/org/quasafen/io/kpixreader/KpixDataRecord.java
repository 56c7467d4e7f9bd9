package org.quasafen.io.kpixreader;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.quasafen.io.kpixreader.calibration.KpixCalibrationSet;

/**
 * A data record: one event's samples. The words after the record's first word are 8 header words
 * (word 0 the event number), 2 words per sample and 1 trailer word.
 */
public class KpixDataRecord extends KpixRecord {

    private final int eventNumber;
    private final List<KpixSample> samples;

    KpixDataRecord(int recordLength, IntBuffer words, KpixCalibrationSet calibration) {
        super(KpixRecordType.DATA, recordLength);
        // Index 0 of the buffer is the first header word, not the record's first word.
        eventNumber = words.get(0);
        // 8 header words and 1 trailer: recordLength 13 gives (13 - 9) / 2 = 2 samples.
        List<KpixSample> list = new ArrayList<KpixSample>((recordLength - 9) / 2);
        // With recordLength 13, pairs are read at 8 and 10, and the trailer at 12 is skipped.
        for (int i = 8; i + 1 < recordLength; i += 2) {
            list.add(new KpixSample(words.get(i), words.get(i + 1), calibration));
        }
        samples = Collections.unmodifiableList(list);
    }

    public int getEventNumber() {
        return eventNumber;
    }

    public List<KpixSample> getSamples() {
        return samples;
    }
}
