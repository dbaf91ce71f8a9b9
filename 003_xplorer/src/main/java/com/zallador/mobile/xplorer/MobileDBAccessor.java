package com.zallador.mobile.xplorer;

import com.obdara.ObdaraIf;
import com.obdara.bdbe.xml.BdXML;
import com.obdara.bdbe.xml.BdXMLCursor;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLEnvironment;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.BdXMLOpenFlags;
import com.obdara.bdbe.xml.BdXMLPersistencyFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * A simple Obdara Mobile database accessor.<br>
 */
public class MobileDBAccessor {

    /**
     * Stays null until the constructor has opened the database; close() tests for null because
     * finalize may call it on an instance whose opening failed.
     */
    protected BdXMLDB database = null;
    /**
     * Holds only the cursor of the latest lookup; each call to getDocumentNames or getDocument
     * releases and replaces it.
     */
    protected BdXMLCursor cursor = null;
    protected BdXML bdXML = null;


    /**
     * Create a <code>MobileDBAccessor</code> instance.
     *
     * @param databaseFile the location of the database.
     *
     * @throws BdXMLException
     *     if a problem has ocurred while opening the database.
     */
    public MobileDBAccessor(File databaseFile) throws BdXMLException {
        // Open a connection to the database with exclusive access
        bdXML = BdXMLEnvironment.getNativeEnvironment();
        // The two flags are combined with bitwise OR into one option value: no transactions and
        // exclusive access.
        database = bdXML.openXMLDatabase(
              databaseFile.getAbsolutePath(),
              BdXMLPersistencyFlags.BDXML_PF_NO_TRANSACTIONS | 
              BdXMLOpenFlags.BDXML_OF_EXCLUSIVE);
    }


    /**
     * Overridden <code>finalize</code> method has been introduced in order to
     * ensure that the database connection will be closed in case the instance
     * is removed by the garbage collector w/o anybody having called the
     * {@link #close() close} method before.
     */
    protected void finalize() {
        // Ensure the database connection to be closed
        close();

    }


    /**
     * Close the connection to the database.<br>
     */
    public void close() {
        // Close the database connection
        if (database != null) database.close();

    }


    /**
     * Get the document names of all documents available in the database.<br>
     *
     * @return an array of document names.
     *
     * @throws BdXMLException
     *     if a problem has ocurred during database access.
     */
    public String[] getDocumentNames() throws BdXMLException {
        // The token list includes all returned document names
        List tokenList = new ArrayList();

        // Iterate over all documents available; the cursor of the previous lookup is released
        if (cursor != null) cursor.release();
        cursor = database.lookupDocuments();
        // selectFirst returns false on an empty database, so the list stays empty and an empty
        // array is returned, never null.
        if(cursor.selectFirst()){
            // Add first document name to token list
            tokenList.add(cursor.getName());

            // Add remaining document names to token list
            while (cursor.selectNext()) {
                // Names are kept in cursor order, and duplicates are kept as the cursor returns
                // them.
                tokenList.add(cursor.getName());
            }
        }
        
        // Return a string array representation of the token list
        return (String[]) tokenList.toArray(new String[] {});

    }


    /**
     * Get the document with a given name from the database.<br>
     *
     * @param documentName the name of the document to be returned.
     *
     * @return the DOM document.
     *
     * @throws BdXMLException
     *     if a problem has ocurred during database access.
     */
    public Document getDocument(String documentName) throws BdXMLException {

        Document document = null;


        // Get the DOM document object; the cursor of the previous lookup is released
        if (cursor != null) cursor.release();
        cursor = database.lookupDocument(documentName);
        // A null cursor, or one with no first entry, leaves document null, so an unknown name
        // returns null instead of throwing.
        if(cursor != null){
            if(cursor.selectFirst()){
                // The cast assumes the object returned for the DOM document interface implements
                // org.w3c.dom.Document.
                document =
                    (Document) cursor.inspect(
                          ObdaraIf.OBDARA_IF_DOM_DOCUMENT
                    );
            }
        }
        // Return the result
        return document;

    }
    
}
