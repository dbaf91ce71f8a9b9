package com.obdara.bdbe.xml.sax;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 *
 * This class represents a SAX parser for accessing the XML platform through a SAX interface.
 * <p>
 * This class gives access to the XML platform through an
 * <code>org.xml.sax.XMLReader</code> instance.
 * </p>
 *
 */


public class BdXMLSAXParser extends SAXParser {

    /**
     * Standard SAX feature name, used to ask the reader whether namespace processing is on.
     */
    private String FeatureNamespaces = "http://xml.org/sax/features/namespaces";

    private BdXMLReader reader;

    public BdXMLSAXParser() {
        this.reader = new BdXMLReader();
    }

    /**
     * Returns the <code>Parser</code> wrapped by this <code>SAXParser</code>.
     * <p/>
     * <B>Note</B> that this method is not supported.  Use the <code>getXMLReader()</code> instead.
     *
     * @return Always <code>null</code>
     */
    public Parser getParser() throws SAXException {
        // The old SAX1 Parser interface is not offered; callers must use getXMLReader.
        return null;
    }

    public java.lang.Object getProperty( java.lang.String name ) throws SAXNotSupportedException, SAXNotRecognizedException {
        // No property is ever reported, even one that was set through setProperty.
        return null;
    }

    /**
     * Returns the <code>XMLReader</code> wrapped by this <code>SAXParser</code>,
     * creating it if needed.
     */
    public XMLReader getXMLReader() {
        // The constructor already creates the reader, so this branch only matters if the field is
        // later set to null.
        if ( reader == null ) {
            reader = new BdXMLReader();
        }
        return reader;
    }

    public boolean isNamespaceAware() {
        try {
            // Namespace awareness comes from the reader's feature, not from the factory, which
            // ignores features.
            return getXMLReader().getFeature( FeatureNamespaces );
        } catch ( SAXException exc ) {
            // A reader that does not recognize or support the feature counts as not namespace
            // aware.
            return false;
        }
    }

    /**
     * Returns the <code>validating</code> setting for this <code>SAXParser</code>. Always <code>false</code>.
     */
    public boolean isValidating() {
        return false;
    }

    public void setProperty( String name, java.lang.Object value ) throws SAXNotSupportedException,
            SAXNotRecognizedException {
        getXMLReader().setProperty( name, value );
    }

}
