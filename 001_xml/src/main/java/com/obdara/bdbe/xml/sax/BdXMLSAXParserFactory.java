/*
 * Hands out BdXMLSAXParser instances as a JAXP parser factory; feature settings are not kept, so
 * every parser it creates is configured the same way.
 */
package com.obdara.bdbe.xml.sax;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class BdXMLSAXParserFactory extends SAXParserFactory {

    public BdXMLSAXParserFactory() {
    }

    /**
     * Each call builds a new parser, and with it a new BdXMLReader, so parsers share no reader
     * state.
     */
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return new BdXMLSAXParser();
    }

    public void setFeature( String name, boolean value ) throws ParserConfigurationException,
            SAXNotSupportedException, SAXNotRecognizedException {
        // ignored
    }

    public boolean getFeature( String name ) throws ParserConfigurationException,
            SAXNotSupportedException, SAXNotRecognizedException {
        // Returns false for any name, even one just passed to setFeature.
        return false;
    }
}
