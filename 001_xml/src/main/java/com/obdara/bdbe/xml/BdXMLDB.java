package com.obdara.bdbe.xml;

import com.obdara.ObdaraUnknown;

import java.io.FileNotFoundException;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The database class.
 * <p>
 * This class is the top interface in the object model for the BdXML API, that abstracts the various
 * import/export functions and query capabilities.
 * </p>
 */
public interface BdXMLDB extends DOMImplementation {
    /**
     * Aborts the currently active transaction, and dismisses the modifications made to the database
     * during the transaction.
     * 
     * @exception BdXMLException
     *                This exception is thrown if:
     *                <ul>
     *                <li>No transaction was active.</li>
     *                <li>The database does not support transactions.</li>
     *                <li>The database is closed.</li>
     *                </ul>
     */
    void abortTransaction() throws BdXMLException;

    /**
     * Starts a new transaction on this database.
     * 
     * @param readOnly
     *            if true, transaction will support read operations only
     * @exception BdXMLException
     *                This exception is thrown if:
     *                <ul>
     *                <li>A transaction was already active.</li>
     *                <li>The database does not support transactions.</li>
     *                <li>The database is closed.</li>
     *                <li>database is read-only and <code>readOnly</code> is false.</li>
     *                </ul>
     */
    void beginTransaction(boolean readOnly) throws BdXMLException;

    /**
     * Close the database.
     * 
     * @exception RuntimeException
     *                This exception is thrown if the database cannot be closed.
     */
    void close() throws RuntimeException;

    /**
     * Creates a DOM Document object of the specified type with its document element.
     * 
     * @param namespaceURI
     *            The namespace URI of the document element to create.
     * @param qualifiedName
     *            The qualified name of the document element to be created.
     * @param doctype
     *            The type of document to be created or null.
     * @param collectionName
     *            Name of the collection in which the new document should exist.
     * @return a new Document object.
     * @exception RuntimeException
     *                This exception is thrown if the document cannot be created.
     * @exception DOMException
     *                This exception is thrown if:
     *                <ol>
     *                <li>If the <code>qualifiedName</code> contains a malformed qualified name, or
     *                if the <code>qualifiedName</code> has a prefix and the
     *                <code>namespaceURI</code> is null, or if the <code>qualifiedName</code> has a
     *                prefix that is "xml" and the <code>namespaceURI</code> is different from
     *                "http://www.w3.org/XML/1998/namespace".</li>
     *                <li>If the <code>doctype</code> has already been used with a different
     *                document.</li>
     *                </ol>
     */
    Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype,
	    String collectionName) throws DOMException, RuntimeException;

    /**
     * Creates a handler for dropping DTDs.
     * 
     * @return ObdaraUnknown handler
     */
    ObdaraUnknown createDTDDropHandler() throws BdXMLException;

    /**
     * Creates an import handler.
     * 
     * @return ObdaraUnknown handler
     */
    ObdaraUnknown createImportHandler() throws BdXMLException;

    /**
     * Drops the DTD.
     */
    void dropDTD() throws BdXMLException, SAXException, FileNotFoundException;

    /**
     * Drops the DTD.
     * 
     * @param options
     *            for the drop
     */
    void dropDTD(String options) throws BdXMLException, SAXException,
	    FileNotFoundException;

    /**
     * Ends the currently active transaction, and commits the modifications made to the database
     * during the transaction.
     * 
     * @exception BdXMLException
     *                This exception is thrown if:
     *                <ul>
     *                <li>No transaction was active.</li>
     *                <li>The database does not support transactions.</li>
     *                <li>The database is closed.</li>
     *                </ul>
     */
    void endTransaction() throws BdXMLException;

    /**
     * Exports a DTD.
     * 
     * @param exporthandlername
     *            exporthandler dynamic library to use
     * @exception BdXMLException
     *                This exception is thrown if the exporthandler fails.
     * @exception NullPointerException
     *                This exception is thrown if <code>exporthandlername</code> is null.
     */
    void exportDTD(String exporthandlername) throws BdXMLException,
	    NullPointerException;

    /**
     * Exports a DTD.
     * 
     * @param exporthandlername
     *            exporthandler dynamic library to use
     * @param options
     *            for controlling the export.
     * @exception BdXMLException
     *                This exception is thrown if the exporthandler fails.
     * @exception NullPointerException
     *                This exception is thrown if <code>exporthandlername</code> is null.
     */
    void exportDTD(String exporthandlername, int options)
	    throws BdXMLException, NullPointerException;

    /**
     * Imports a DTD from a file and make it available in the database. Importing can be tracked.
     * 
     * @param file
     *            fully qualified path-name of the file or a "URI string" to the DTD file
     * @param track
     *            if the dtd should be tracked or not
     * @exception BdXMLException
     *                This exception is thrown if the import fails.
     * @exception SAXParseException
     *                This exception is thrown if the DTD is invalid.
     * @exception FileNotFoundException
     *                This exception is thrown if <code>file</code> isn't found.
     * @exception NullPointerException
     *                This exception is thrown if <code>file</code> is null.
     */
    void importDTD(String file, boolean track) throws BdXMLException, SAXParseException,
	    FileNotFoundException, NullPointerException;

    /**
     * Imports a DTD from a file and make it available in the database.
     * 
     * @param file
     *            fully qualified path-name of the file or a "URI string" to the DTD file
     * @exception BdXMLException
     *                This exception is thrown if the import fails.
     * @exception SAXParseException
     *                This exception is thrown if the DTD is invalid.
     * @exception FileNotFoundException
     *                This exception is thrown if <code>file</code> isn't found.
     * @exception NullPointerException
     *                This exception is thrown if <code>file</code> is null.
     */
    void importDTD(String file) throws BdXMLException, SAXParseException, FileNotFoundException,
	    NullPointerException;

    /**
     * Imports a DTD from a String and make it available in the database. Importing can be tracked.
     * 
     * @param docname
     *            the UTF-8 encoded DTD to be imported as a String object.
     * @param track
     *            if the dtd should be tracked or not
     * @exception BdXMLException
     *                This exception is thrown if the import fails.
     * @exception SAXParseException
     *                This exception is thrown if the DTD is invalid.
     * @exception NullPointerException
     *                This exception is thrown if <code>docname</code> is null.
     */
    void importDTDFromBuffer(String docname, boolean track) throws BdXMLException,
	    SAXParseException, NullPointerException;

    /**
     * Imports a DTD from a String and make it available in the database.
     * 
     * @param docname
     *            the UTF-8 encoded DTD to be imported as a String object.
     * @exception BdXMLException
     *                This exception is thrown if the import fails.
     * @exception SAXParseException
     *                This exception is thrown if the DTD is invalid.
     * @exception NullPointerException
     *                This exception is thrown if <code>docname</code> is null.
     */
    void importDTDFromBuffer(String docname) throws BdXMLException, SAXParseException,
	    NullPointerException;

    /**
     * Imports an XML document from a file and make it available in the database. Importing can be
     * tracked.
     * 
     * @param file
     *            fully qualified path-name of the file
     * @param docname
     *            unique document name in the database
     * @param track
     *            if the xml should be tracked or not
     * @return a cursor on the imported document
     * @exception BdXMLException
     *                This exception is thrown if the import fails.
     * @exception SAXParseException
     *                This exception is thrown if <code>file</code> isn't a valid XML
     *                (non-validating).
     * @exception FileNotFoundException
     *                This exception is thrown if <code>file</code> isn't found.
     * @exception NullPointerException
     *                This exception is thrown if <code>file</code> or <code>docname</code> is null.
     */
    BdXMLCursor importXML(String file, String docname, boolean track) throws BdXMLException,
	    SAXParseException, FileNotFoundException, NullPointerException;

    /**
     * Imports an XML document from a file and make it available in the database.
     * 
     * @param file
     *            fully qualified path-name of the file
     * @param docname
     *            unique document name in the database
     * @return a cursor on the imported document
     * @exception BdXMLException
     *                This exception is thrown if the import fails.
     * @exception SAXParseException
     *                This exception is thrown if <code>file</code> isn't a valid XML
     *                (non-validating).
     * @exception FileNotFoundException
     *                This exception is thrown if <code>file</code> isn't found.
     * @exception NullPointerException
     *                This exception is thrown if <code>file</code> or <code>docname</code> is null.
     */
    BdXMLCursor importXML(String file, String docname) throws BdXMLException, SAXParseException,
	    FileNotFoundException, NullPointerException;

    /**
     * Imports an XML document from a String and make it available in the database. Importing can be
     * tracked
     * 
     * @param docname
     *            unique document name in the database.
     * @param buf
     *            the UTF-8 encoded XML document to be imported as a String object.
     * @param track
     *            if the xml should be tracked or not
     * @return a cursor on the imported document
     * @exception BdXMLException
     *                This exception is thrown if the import fails.
     * @exception SAXParseException
     *                This exception is thrown if <code>buf</code> isn't a valid XML
     *                (non-validating).
     * @exception NullPointerException
     *                This exception is thrown if <code>docname</code> or <code>buf</code> is null.
     */
    BdXMLCursor importXMLFromBuffer(String docname, String buf, boolean track)
	    throws BdXMLException, SAXParseException, NullPointerException;

    /**
     * Imports an XML document from a String and make it available in the database.
     * 
     * @param docname
     *            unique document name in the database.
     * @param buf
     *            the UTF-8 encoded XML document to be imported as a String object.
     * @return a cursor on the imported document
     * @exception BdXMLException
     *                This exception is thrown if the import fails.
     * @exception SAXParseException
     *                This exception is thrown if <code>buf</code> isn't a valid XML
     *                (non-validating).
     * @exception NullPointerException
     *                This exception is thrown if <code>docname</code> or <code>buf</code> is null.
     */
    BdXMLCursor importXMLFromBuffer(String docname, String buf) throws BdXMLException,
	    SAXParseException, NullPointerException;

    /**
     * Returns a value indicating whether the database is tracked or not.
     * 
     * @return the value true if the database is tracked, and false otherwise
     */
    boolean isTracked() throws BdXMLException;

    /**
     * Lookup document to access by name.
     * 
     * @param name
     *            the name of the document
     * @return a cursor opened on the document
     * @exception BdXMLException
     *                This exception is thrown if there is no document in the database with that
     *                name.
     * @exception NullPointerException
     *                This exception is thrown if <code>name</code> is null.
     */
    BdXMLCursor lookupDocument(String name) throws BdXMLException, NullPointerException;

    /**
     * Access to all documents.
     * <p>
     * This method can be used together with the select methods of the returned cursor to access
     * all documents in the database.
     * </p>
     * 
     * @return a cursor opened on the documents
     */
    BdXMLCursor lookupDocuments() throws BdXMLException;

    /**
     * Upgrades the current transaction from read-only to read-write.
     * 
     * @exception BdXMLException
     *                This exception is thrown if no transaction was active.
     */
    void upgradeTransaction() throws BdXMLException;
}
