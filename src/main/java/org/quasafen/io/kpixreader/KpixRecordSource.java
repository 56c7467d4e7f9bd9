/*
 * Reads a KPiX data file one record at a time for a record loop. hasNext compares the file pointer
 * with the file length. next reads one little-endian header word, splits it into a 4-bit type code
 * and a 28-bit length, reads the body and builds a data, run-start or XML record. getCurrentRecord
 * returns that record until the next call, and next must only follow a true hasNext.
 */
package org.quasafen.io.kpixreader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.freehep.record.source.SequentialRecordSource;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationSet;

/**
 * Reads a KPiX data file record by record. Each record starts with one little-endian word: bits
 * 31-28 the record type, bits 27-0 its length (bytes of XML text, or words of a data record).
 */
public class KpixRecordSource implements SequentialRecordSource {

    private final File file;
    private final RandomAccessFile in;
    private final KpixCalibrationSet calibration;
    /**
     * Null until the first call to next, so getCurrentRecord returns null before any record is
     * read.
     */
    private KpixRecord current;

    /**
     * Data records carry the calibration set, which may be null.
     */
    public KpixRecordSource(File file, KpixCalibrationSet calibration) throws IOException {
        this.file = file;
        this.in = new RandomAccessFile(file, "r");
        this.calibration = calibration;
    }

    public boolean hasNext() throws IOException {
        return in.getFilePointer() < in.length();
    }

    public void next() throws IOException {
        // Example: the header 0x30000012 gives typeCode 3 (RUNSTART) and length 0x12, so 18 bytes
        // of text follow.
        int header = read(4).getInt();
        int typeCode = header >>> 28;
        int length = header & 0x0FFFFFFF;
        // Codes 5 to 15 fit in the 4 bits but name no type, and the file path in the message tells
        // the caller which file is bad.
        if (typeCode >= KpixRecord.KpixRecordType.values().length) {
            throw new IOException("Unknown record type " + typeCode + " in " + file);
        }
        KpixRecord.KpixRecordType type = KpixRecord.KpixRecordType.values()[typeCode];
        if (type == KpixRecord.KpixRecordType.DATA) {
            // A data record's length counts 32-bit words, so 4 * length bytes are read, and
            // asIntBuffer keeps the little-endian order of the wrapped buffer.
            current = new KpixDataRecord(length, read(4 * length).asIntBuffer(), calibration);
        } else {
            // For every other type the length counts bytes of UTF-8 text.
            String xml = new String(read(length).array(), StandardCharsets.UTF_8);
            if (type == KpixRecord.KpixRecordType.RUNSTART) {
                current = new KpixRunRecord(type, length, xml);
            } else {
                current = new KpixXMLRecord(type, length, xml);
            }
        }
    }

    public Object getCurrentRecord() {
        return current;
    }

    /**
     * readFully throws EOFException if the file ends before all the requested bytes are read.
     */
    private ByteBuffer read(int bytes) throws IOException {
        byte[] data = new byte[bytes];
        in.readFully(data);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
