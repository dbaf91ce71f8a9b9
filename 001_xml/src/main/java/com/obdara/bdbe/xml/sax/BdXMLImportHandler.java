package com.obdara.bdbe.xml.sax;

import com.obdara.ObdaraUnknown;

import org.xml.sax.SAXException;

/**
 *  This class represents a generic interface to be implemented by custom <code>ContentHandler</code>,
 *  <code>LexicalHandler</code>, <code>DeclHandler</code> and <code>DTDHandler</code>
 *  classes, if import functionality is desired.
 *  <p>
 *  The XML platform calls the methods of
 *  <code>BdXMLImportHandler</code> during parsing of the document
 *  under import operation process.
 *
 */

public interface BdXMLImportHandler extends ObdaraUnknown {


    /**
     *  Sets the document name to imported XML document under
     *  operation.
     *  <p>
     *  <B>SAX Developers</B>: This method represents an extension to
     *  the SAX specification, see <A
     *  href="http://www.saxproject.org/">The SAX Project</A>.
     *
     * @param documentName
     *                document name
     * @exception NullPointerException
     *                    indicates that parameter <code>documentName</code>
     *                    is null
     */

    public void setDocumentName(String documentName)
        throws NullPointerException;


    /**
     *  Controls preservation of whitespace for imported document.
     */

    public void setPreserveWhiteSpace(boolean preserveWhiteSpace);


    /**
     *  Receive notification of an XML declaration in an imported
     *  document.
     */

    public void xmlDeclaration(String version, String encoding, int standalone)
        throws SAXException;

}
