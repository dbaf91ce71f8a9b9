/*
 * Static short attribute numbers for document version, standalone flag and name; the document
 * builder reads the name, number 4, from cursor records.
 */
package com.obdara.bdbe.xml.def;

public abstract class BdXMLDocumentAttributes {
    public static short DOCUMENT_ATTRIBUTES_VERSION = 2;
    public static short DOCUMENT_ATTRIBUTES_STANDALONE = 3;
    public static short DOCUMENT_ATTRIBUTES_NAME = 4;

    private BdXMLDocumentAttributes() {
    }
}
