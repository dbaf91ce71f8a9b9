package com.obdara.bdbe.xml.sax;

import org.xml.sax.SAXParseException;

/**
 *
 * This class represents a checked exception that bundles an error in parsing the incoming XML documents.
 * Moreover it gives a reference to the internal database path of the document causing the exception.
 * <p>
 * <b>Note:</b> This exception extends the <code>SAXParseException</code>, that one in turn extends
 * <code>SAXException</code>.
 * </p>
 *
 */

public class BdXMLSAXParseException extends SAXParseException {
    public BdXMLSAXParseException( String message, Exception e, String path ) {
        // Public and system ids are left to SAXParseException's defaults because the locator
        // passed is null; only the database path is kept.
        super( message, null, e );
        this.path = path;
    }

    /**
     * Internal database path of the document that caused the error, as given to the constructor.
     */
    public String getPath() {
        return path;
    }

    private String path;
}
