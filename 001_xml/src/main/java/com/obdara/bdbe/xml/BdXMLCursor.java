package com.obdara.bdbe.xml;

import com.obdara.ObdaraSequence;
import com.obdara.ObdaraUnknown;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * A cursor simulating a sequence of XML documents.
 */
public interface BdXMLCursor extends ObdaraSequence {
    /**
     * Delete the document referenced by the cursor.
     * 
     * @exception BdXMLException
     *                This exception is thrown if:
     *                <ol>
     *                <li>The cursor is closed before the delete.</li>
     *                <li>The cursor points to beyond a document.</li>
     *                <li>The cursor points before a document.</li>
     *                </ol>
     */
    void deleteDocument() throws BdXMLException;

    /**
     * Exports an XML document to a new file.
     * <p>
     * Exports the document the cursor points to, from the XML database, to an XML file with the
     * file name given as an argument.
     * </p>
     * 
     * @param fileName
     *            the export file name
     * @exception BdXMLException
     *                This exception is thrown if the export fails or the cursor is closed.
     * @exception SAXException
     *                This exception is thrown on parse error if the document is not an XML
     *                document.
     * @exception IOException
     *                This exception is thrown if writing the file <code>fileName</code> fails.
     * @exception NullPointerException
     *                This exception is thrown if <code>fileName</code> is null.
     */
    void exportXML(String fileName) throws BdXMLException, SAXException, IOException,
	    NullPointerException;

    /**
     * Export an XML document to a new file. This method is similar to the earlier described
     * exportXML() but with additions that the user also can specify an indent argument
     * describing how many spaces should be used for indenting the XML elements.
     * 
     * @param fileName
     *            the export file name
     * @param indent
     *            how many spaces should be used for indenting the XML elements
     * @exception BdXMLException
     *                This exception is thrown if the export fails or the cursor is closed.
     * @exception SAXException
     *                This exception is thrown on parse error if the document is not an XML
     *                document.
     * @exception IOException
     *                This exception is thrown if writing the file <code>fileName</code> fails.
     * @exception NullPointerException
     *                This exception is thrown if <code>fileName</code> is null.
     */
    void exportXML(String fileName, int indent) throws BdXMLException, SAXException, IOException,
	    NullPointerException;

    /**
     * Get the name of the document the cursor points to.
     * 
     * @return a string with the name of the document the cursor points to
     * @exception BdXMLException
     *                This exception is thrown if:
     *                <ol>
     *                <li>The cursor is closed.</li>
     *                <li>The cursor points to beyond a document.</li>
     *                <li>The cursor points before a document.</li>
     *                </ol>
     */
    String getName() throws BdXMLException;

    /**
     * Inspect the document the cursor points at.
     * 
     * @param type
     *            of inspection
     * @return the requested information
     */
    ObdaraUnknown inspect(int type) throws BdXMLException;

    /**
     * Set the cursor to the first document of the collection.
     * 
     * @return false if the cursor is empty, true if it points to a document
     * @exception BdXMLException
     *                This exception is thrown if the cursor is closed.
     */
    boolean selectFirst() throws BdXMLException;

    /**
     * Set the cursor to the last document of the collection.
     * 
     * @return false if the cursor is empty, true if it points to a document
     * @exception BdXMLException
     *                This exception is thrown if the cursor is closed.
     */
    boolean selectLast() throws BdXMLException;

    /**
     * Set the cursor to the next document of the collection.
     * 
     * @return false if the cursor is beyond the last document, true if it points to a document
     * @exception BdXMLException
     *                This exception is thrown if the cursor is closed.
     */
    boolean selectNext() throws BdXMLException;

    /**
     * Set the cursor to the previous document of the collection.
     * 
     * @return false if the cursor is before the first document, true if it points to a document
     * @exception BdXMLException
     *                This exception is thrown if the cursor is closed.
     */
    boolean selectPrevious() throws BdXMLException;
}
