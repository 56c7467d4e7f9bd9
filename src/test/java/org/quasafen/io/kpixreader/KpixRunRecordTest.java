/*
 * Tests KpixRunRecord's getters on run-start XML: each returns its element's text converted to its
 * type, and a getter whose element is absent throws UnsupportedOperationException.
 */
package org.quasafen.io.kpixreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KpixRunRecordTest {

    private static KpixRunRecord run(String xml) {
        // The record is built straight from a string, with the text's length as the record length
        // and no file involved.
        return new KpixRunRecord(KpixRecord.KpixRecordType.RUNSTART, xml.length(), xml);
    }

    @Test
    public void runHeaderGivesItsFields() {
        KpixRunRecord run = run("<runStart><runNumber>12</runNumber><user>kim</user>"
                + "<timestamp>2010-05-01 10:00:00</timestamp><unixtime>1272708000</unixtime></runStart>");
        assertEquals(12, run.getRunNumber());
        assertEquals("kim", run.getUser());
        assertEquals("2010-05-01 10:00:00", run.getTimeStamp());
        assertEquals(1272708000L, run.getUnixTime());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void missingElementIsUnsupported() {
        run("<runStart><runNumber>12</runNumber></runStart>").getUser();
    }
}
