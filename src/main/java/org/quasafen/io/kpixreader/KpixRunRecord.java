/*
 * Reads the run number, user, timestamp and Unix time from the run header's XML, parsing the
 * document once and reusing it for every getter. Each getter searches depth-first for the first
 * element with the given name and takes the text of its first child. A missing element, or a
 * number that does not parse, becomes an UnsupportedOperationException.
 */
package org.quasafen.io.kpixreader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Access the information contained in the run header record of a KPiX data file.
 */
public class KpixRunRecord extends KpixXMLRecord
{
    /**
     * Parsed document cached by getParsedXML; it stays null until the first call.
     */
    private Document doc;

    public KpixRunRecord(KpixRecord.KpixRecordType recordType, int recordLength, String xml)
    {
        super(recordType, recordLength, xml);
    }

    public int getRunNumber()
    {
        try {
            return Integer.parseInt(findText(getParsedXML(), "runNumber"));
        }
        catch(RuntimeException x) {
            throw new UnsupportedOperationException(x);
        }
    }

    public String getUser()
    {
        return findText(getParsedXML(), "user");
    }

    public String getTimeStamp()
    {
        return findText(getParsedXML(), "timestamp");
    }

    public long getUnixTime()
    {
        try {
            return Long.parseLong(findText(getParsedXML(), "unixtime"));
        }
        catch(RuntimeException x) {
            throw new UnsupportedOperationException(x);
        }
    }

    @Override
    public Document getParsedXML() throws RuntimeException
    {
        if(doc == null) {
            doc = super.getParsedXML();
        }
        return doc;
    }

    /**
     * Depth-first search in document order that returns the first node whose name matches; only
     * element and document nodes are descended into, so text and other node kinds end a branch.
     */
    private Node find(Node root, String elementName)
    {
        if(elementName.equals(root.getNodeName())) {
            return root;
        }
        if(root.getNodeType() != Node.ELEMENT_NODE && root.getNodeType() != Node.DOCUMENT_NODE) {
            return null;
        }
        NodeList children = root.getChildNodes();
        for(int i=0; i<children.getLength(); i++) {
            Node target = find(children.item(i), elementName);
            if(target != null) {
                return target;
            }
        }
        return null;
    }

    private String findText(Node root, String elementName)
    {
        try {
            // Only the element's first child is read, so <user>abc</user> yields abc. A missing
            // element, or an element with no children, causes a NullPointerException here.
            return find(root, elementName).getFirstChild().getTextContent();
        }
        catch(NullPointerException x) {
            throw new UnsupportedOperationException();
        }
    }
}
