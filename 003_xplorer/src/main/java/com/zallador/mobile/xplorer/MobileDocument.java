package com.zallador.mobile.xplorer;

import org.w3c.dom.Document;

/**
 * Pairs a document name with its DOM document; toString gives the name, so a JTree built from
 * these shows names.
 */
public class MobileDocument {

    protected String name = null;
    protected Document document = null;


    /**
     * Create a <code>MobileDocument</code> instance.<br>
     *
     * @param name the document name.
     * @param document the DOM document.
     */
    public MobileDocument(String name, Document document) {
        this.name = name;
        this.document = document;

    }


    /**
     * Get document name.<br>
     *
     * @return the document name.
     */
    public String getDocumentName() {
        return name;

    }


    /**
     * Get DOM document.<br>
     *
     * @return the DOM document.
     */
    public Document getDocument() {
        return document;

    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // JTree labels each node through toString, so this name is what the list shows.
        return getDocumentName();

    }
    
}
