/*
 * JAXP factory that hands out BdXMLDocumentBuilder instances. Builders are made by reflection from
 * the class name, and any failure becomes a RuntimeException that keeps only the message.
 * Attributes are accepted and dropped, getAttribute always returns null, and both feature methods
 * throw.
 */
package com.obdara.bdbe.xml.dom;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class BdXMLDocumentBuilderFactory
    extends DocumentBuilderFactory {

    public BdXMLDocumentBuilderFactory() {
    }

    public Object getAttribute(String name) throws IllegalArgumentException {
        return null;
    }

    public DocumentBuilder newDocumentBuilder() throws
        ParserConfigurationException {
        try {
            // Class.newInstance runs the public no-argument constructor; the declared
            // ParserConfigurationException is never thrown.
            return (DocumentBuilder)Class.forName("com.obdara.bdbe.xml.dom.BdXMLDocumentBuilder").
                newInstance();
        }
        catch (Exception exc) {
            throw new RuntimeException(exc.getMessage());
        }
    }

    public void setAttribute(String name, Object value) throws
        IllegalArgumentException {
    }

    public boolean getFeature(String name) { throw new RuntimeException("Not implemented"); }
    public void setFeature(String name, boolean value) { throw new RuntimeException("Not implemented"); }
}
