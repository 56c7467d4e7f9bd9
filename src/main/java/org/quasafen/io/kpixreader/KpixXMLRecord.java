package org.quasafen.io.kpixreader;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A record holding XML text: configuration, status, run start or run stop.
 */
public class KpixXMLRecord extends KpixRecord {

    private final String xml;

    KpixXMLRecord(KpixRecordType recordType, int recordLength, String xml) {
        super(recordType, recordLength);
        this.xml = xml;
    }

    /**
     * Parses the text anew on each call; a parse failure is rethrown unchecked.
     */
    public Document getParsedXML() throws RuntimeException {
        try {
            // A new factory and builder are made on each call, so callers never share a Document.
            // Each call returns a fresh tree.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception x) {
            // Parser and configuration errors are checked exceptions, so they are wrapped to keep
            // callers free of a throws clause.
            throw new RuntimeException("Error parsing XML record", x);
        }
    }
}
