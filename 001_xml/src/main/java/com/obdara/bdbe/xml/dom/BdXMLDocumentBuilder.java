/*
 * Adapts a native XML store to JAXP's DocumentBuilder. getDOMImplementation opens one database
 * shared by every builder and returns it as the DOMImplementation, so documents are created
 * through it rather than through newDocument. parse reads no XML text: it takes a BdXMLInputSource
 * that wraps a cursor on a stored document record, reads that record's document name, looks the
 * document up in the owning XML database and returns the DOM Document view of the result. Handles
 * taken during parse are released before it returns, whether or not the lookup succeeds. Parser
 * options are fixed: not namespace aware, not validating, and the resolver and error handler are
 * ignored.
 */
package com.obdara.bdbe.xml.dom;

import com.obdara.ObdaraException;
import com.obdara.ObdaraIf;
import com.obdara.bdbe.BdbeCursor;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.BdXML;
import com.obdara.bdbe.xml.BdXMLCreateFlags;
import com.obdara.bdbe.xml.BdXMLCursor;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLEnvironment;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.def.BdXMLDocumentAttributes;
import com.obdara.bdbe.xml.util.BdXMLInputSource;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BdXMLDocumentBuilder extends DocumentBuilder {
    /**
     * Created on the first getDOMImplementation call and never reassigned or closed here; it is
     * read and written only under the class lock.
     */
    private static BdXMLDB database;

    /**
     * A new builder leaves the shared database open, so a DOMImplementation taken from an earlier
     * builder and its documents stay usable.
     */
    public BdXMLDocumentBuilder() {
    }

    public DOMImplementation getDOMImplementation() {
        // The database is opened lazily on first use, once for all builders. Because of the
        // CREATE_ALWAYS flag, it starts from a fresh database file.
        synchronized (BdXMLDocumentBuilder.class) {
            // A failed create leaves this null, so the next call tries again; concurrent first
            // calls cannot create two databases because the check and the assignment sit inside
            // the same lock.
            if (database == null) {
                BdXML env = BdXMLEnvironment.getEnvironment();
                try {
                    database = env.createXMLDatabase("bdbe_jaxp.bdbe",
                                                     BdXMLCreateFlags.BDXML_CR_CREATE_ALWAYS,
                                                     0L);
                } catch (BdXMLException exc) {
                    // Only the message survives; the BdXMLException's type and stack trace are
                    // dropped.
                    throw new RuntimeException(exc.getMessage());
                }
            }
            // Returning the database compiles only because BdXMLDB is itself a DOMImplementation.
            return database;
        }
    }

    public boolean isNamespaceAware() {
        return false;
    }

    public boolean isValidating() {
        return false;
    }

    public Document newDocument() {
        throw new RuntimeException("You have to create documents through a DOM implementation");
    }

    public Document parse(InputSource is) throws IOException, SAXException {
        // A plain InputSource carrying a stream or URI is rejected, because nothing here reads XML
        // text.
        if (!(is instanceof BdXMLInputSource)) {
            throw new SAXException("Accepts only BdXMLInputSources");
        }

        BdXMLInputSource bdbeIs = (BdXMLInputSource)is;

        try {
            // The source's unknown object must be a BdbeCursor on a document record; anything else
            // throws ClassCastException, which is not turned into a SAXException.
            BdbeCursor cursor = (BdbeCursor)bdbeIs.getUnknown();
            BdbeDB db = cursor.getDatabase();

            Document document = null;
            try {
                // getOwner maps the low-level database back to its XML database wrapper, which can
                // look documents up by name.
                BdXMLDB xmldb = (BdXMLDB)BdbeImpl.getOwner(db);

                // Attribute 4 of the cursor's record is the document name; the lookup returns a
                // new cursor on that document.
                BdXMLCursor xmlcursor = xmldb.lookupDocument(cursor.getAttributeString(BdXMLDocumentAttributes.DOCUMENT_ATTRIBUTES_NAME));
                try {
                    // inspect asks the cursor for its DOM Document interface; the result is cast,
                    // not checked.
                    document = (Document)xmlcursor.inspect(ObdaraIf.OBDARA_IF_DOM_DOCUMENT);
                } finally {
                    // The lookup cursor is released first, then the database handle from
                    // getDatabase; both sit in finally blocks, so a failing inspect still releases
                    // both.
                    xmlcursor.release();
                }
            } finally {
                db.release();
            }

            return document;
        } catch (ObdaraException exc) {
            // Any ObdaraException from the cursor, the lookup or inspect becomes a SAXException
            // carrying it as cause.
            throw new SAXException(exc);
        }
    }

    /**
     * Both setters ignore their argument, since parse never resolves entities or reports parse
     * errors.
     */
    public void setEntityResolver(EntityResolver er) {
    }

    public void setErrorHandler(ErrorHandler eh) {
    }
}
