/*
 * Static helpers for exporting the document a cursor points to, whether to standard output, to a
 * writer or to a named file; the standard-output form hands off to the writer form.
 */
package com.obdara.bdbe.xml;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.xml.sax.SAXException;

public class BdXMLUtilities {

    public static void exportXML(BdXMLCursor cursor) throws SAXException, IOException {
	// Wrapping System.out lets the writer overload serve console output, and this wrapper is not
	// closed here.
	BdXMLUtilities.exportXML(cursor, new PrintWriter(System.out));
    }

    public static void exportXML(BdXMLCursor cursor, Writer writer) throws SAXException, IOException {
	throw new RuntimeException("Not impl");
    }

    public static void exportXML(BdXMLCursor cursor, String fileName) throws BdXMLException, SAXException,
	    IOException {
	throw new RuntimeException("Not impl");
    }
}
