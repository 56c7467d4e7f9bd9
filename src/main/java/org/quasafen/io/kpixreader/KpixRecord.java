package org.quasafen.io.kpixreader;

/**
 * One record of a KPiX data file.
 */
public class KpixRecord {

    /**
     * The ordinal is the type code in bits 31-28 of the record's first word.
     */
    public enum KpixRecordType { DATA, CONFIG, STATUS, RUNSTART, RUNSTOP }

    private final KpixRecordType recordType;
    /**
     * Bytes of XML text, or words of a data record, that follow the record's first word.
     */
    private final int recordLength;

    /**
     * Package-private, so only classes in this package create records. Each subclass passes its
     * own type.
     */
    KpixRecord(KpixRecordType recordType, int recordLength) {
        this.recordType = recordType;
        this.recordLength = recordLength;
    }

    public KpixRecordType getRecordType() {
        return recordType;
    }
}
