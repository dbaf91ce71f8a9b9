package com.obdara.bdbe.xml.sax;

import org.xml.sax.SAXParseException;

/**
 *
 * This class represents a checked exception that bundles an error in parsing the incoming XML documents.
 * Moreover it gives a reference to the offending message string in the input document and an
 * offset of that string to hint the location of the error.
 * <p>
 * <b>Note:</b> This exception extends the <code>SAXParseException</code>, that one in turn extends
 * <code>SAXException</code>.
 * </p>
 *
 */

public class BdXMLSAXFileParseException extends SAXParseException {

    /**
     * The message, ids and position go to SAXParseException unchanged; the input excerpt and its
     * offset are stored alongside so a caller can show where in that text the error lies.
     */
    public BdXMLSAXFileParseException( String message, String publicId, String systemId,
            int lineNumber, int columnNumber, Exception e, String inp, int inpOffset
            ) {
        super( message, publicId, systemId, lineNumber, columnNumber, e );
        inputContext = inp;
        inputContextOffset = inpOffset;
    }

    /**
     * May be null if the exception was built with a null excerpt.
     */
    public String getInputContext() {
        return inputContext;
    }

    /**
     * Offset into the string from getInputContext, not into the whole document.
     */
    public int getInputContextOffset() {
        return inputContextOffset;
    }

    private int inputContextOffset;
    private String inputContext;
}
