package com.obdara.bdbe.xml;

import com.obdara.ObdaraUnknown;

import java.io.IOException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Obdara XML API class.
 * <p>
 * The main purpose of this class is to provide the ability to open XML databases and various
 * export/import functions. It can be considered as the top class in the hierarchy i.e. the
 * interface for the other classes/interfaces in the XML model.
 * </p>
 */
public interface BdXML {
    /**
     * Exports an XML document to a new file.
     * 
     * @param xml
     *            the XML node to be exported
     * @param fileName
     *            the export file name
     * @exception BdXMLException
     *                This exception is thrown if the export fails.
     * @exception SAXException
     *                This exception is thrown on parse error if the document is not an XML
     *                document.
     * @exception IOException
     *                This exception is thrown if writing the file <code>fileName</code> fails.
     * @exception NullPointerException
     *                This exception is thrown if <code>xml</code> is null.
     */
    void exportXML(Node xml, String fileName) throws BdXMLException, SAXException, IOException,
	    NullPointerException;

    /**
     * Export an XML document to a new file. This method is similar to the earlier described
     * exportXML() but with additions that the user also can specify an indent argument
     * describing how many spaces should be used for indenting the XML elements.
     * 
     * @param xml
     *            the XML node to be exported
     * @param fileName
     *            the export file name
     * @param indent
     *            how many spaces should be used for indenting the XML elements
     * @exception BdXMLException
     *                This exception is thrown if the export fails.
     * @exception SAXException
     *                This exception is thrown on parse error if the document is not an XML
     *                document.
     * @exception IOException
     *                This exception is thrown if writing the file <code>fileName</code> fails.
     * @exception NullPointerException
     *                This exception is thrown if <code>xml</code> is null.
     */
    void exportXML(Node xml, String fileName, int indent) throws BdXMLException, SAXException,
	    IOException, NullPointerException;

    /**
     * Creates and returns a BdXMLDB object associated with a database specified by the name
     * parameter.
     * 
     * @param name
     *            name of the database
     * @param flags
     *            creation flags, see BdXMLCreateFlags
     * @param size
     *            the maximum amount of main memory (bytes) this database is allowed to use
     * @return a BdXMLDB object
     */
    BdXMLDB createXMLDatabase(String name, int flags, long size) throws BdXMLException,
	    NullPointerException;

    /**
     * Exports an XML document to a string.
     * 
     * @param xml
     *            the XML node to be exported
     * @return the exported document
     * @exception BdXMLException
     *                This exception is thrown if the export fails.
     * @exception SAXException
     *                This exception is thrown on parse error if the document is not an XML
     *                document.
     * @exception NullPointerException
     *                This exception is thrown if <code>xml</code> is null.
     */
    String exportXML(Node xml) throws BdXMLException, SAXException, NullPointerException;

    /**
     * Exports an XML document to a string. This method is similar to the earlier described
     * exportXML() but with additions that the user also can specify an indent argument
     * describing how many spaces should be used for indenting the XML elements.
     * 
     * @param xml
     *            the XML node to be exported
     * @param indent
     *            how many spaces should be used for indenting the XML elements
     * @return the exported document
     * @exception NullPointerException
     *                This exception is thrown if <code>xml</code> is null.
     */
    String exportXML(Node xml, int indent) throws BdXMLException, SAXException,
	    NullPointerException;

    /**
     * @return the revision number of the BdXML API
     */
    short getRevision();

    /**
     * @return the major version number of the BdXML API
     */
    short getVersion();

    /**
     * Opens an existing database represented by <code>name</code>.
     * <p>
     * <i>Name </i> is the URL of the database.
     * </p>
     * <p>
     * <i>Flags </i> may be:
     * </p>
     * <table border="1" cellpadding="2" cellspacing="0" width="100%">
     * <tr>
     * <td valign="top" width="30%">BDXML_OF_READONLY</td>
     * <td valign="top" width="70%">open database in read-only mode</td>
     * </tr>
     * <tr>
     * <td valign="top" width="30%">BDXML_OF_EXCLUSIVE</td>
     * <td valign="top" width="70%">exclusive access to the database</td>
     * </tr>
     * <tr>
     * <td valign="top" width="30%">BDXML_OF_TRACK</td>
     * <td valign="top" width="70%">track documents in the database</td>
     * </tr>
     * </table>
     * 
     * @param name
     *            the URL of the database file to be opened
     * @param flags
     *            controlling various modes
     * @return a BdXMLDB object used to access the database
     * @exception BdXMLException
     *                This exception is thrown if the database cannot be opened.
     * @exception NullPointerException
     *                This exception is thrown if <code>name</code> is null.
     */
    BdXMLDB openXMLDatabase(String name, int flags) throws BdXMLException, NullPointerException;

    /**
     * Create ObdaraUnknown handler that can call exporthandler dynamic library if needed to
     * export. Returns the ObdaraUnknown handler.
     * 
     * @param exporthandlername
     *            dynamic library that can call an exporthandler
     * @return ObdaraUnknown handler
     */
    ObdaraUnknown createExportHandler(String exporthandlername) throws NullPointerException;
}
