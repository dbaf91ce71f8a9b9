/*
 * DOM entry point backed by a native implementation handle: it creates documents and document
 * types in the database it was built with, and maps raw native node handles to typed Java
 * wrappers. The creation methods lock on that database, check this handle, call native code and
 * wrap any non-zero result, returning null for zero. GetDOMNode is a static dispatcher from a
 * handle to the matching DOMNode subclass. release is a no-op, so this object's handle stays
 * usable after callers release it.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.jni.JNIObject;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

public class DOMDOMImplementation extends ObdaraUnknownImpl implements DOMImplementation {
    /**
     * Every wrapper created here receives this database and locks on it, so all of them share one
     * monitor.
     */
    private BdbeDB db;

    public Document createDocument(String namespaceURI, String qualifiedName,
                                   DocumentType docType) {
        // The standard three-argument form passes a null document name.
        return createDocument(namespaceURI, qualifiedName, docType, null);
    }

    private static native long createDocument(long cID, String namespaceURI,
                                              String qualifiedName, long doctypeId, String docname);

    private static native long createDocumentType(long cID, String qualifiedName,
                                                  String publicId,
                                                  String systemId);

    public DocumentType createDocumentType(String qualifiedName,
                                           String publicId,
                                           String systemId) {
        synchronized (db) {
            checkNotReleased();
            long id = createDocumentType(cObjectID, qualifiedName, publicId,
                                         systemId);
            // A zero handle from native code is reported as null, not as an exception.
            if (id == 0) {
                return null;
            }
            return new DOMDocumentType(id, db);
        }
    }

    private static native boolean hasFeature(long cID, String feature,
                                             String version);

    public boolean hasFeature(String feature, String version) {
        synchronized (db) {
            checkNotReleased();
            // feature must not be null; version may be null and goes to native code unchanged.
            if (feature == null) {
                throw new NullPointerException();
            }
            return hasFeature(cObjectID, feature, version);
        }
    }

    public void release() {
        // Intentionally does nothing; the database is not released here.
    }

    /**
     * The native handle is kept by the superclass; the database is stored for locking and for
     * handing to new wrappers.
     */
    public DOMDOMImplementation(long cID, BdbeDB database) {
        super(cID);
        db = database;
    }

    public Document createDocument(String namespaceURI, String qualifiedName,
                                   DocumentType docType, String docname) {
        synchronized (db) {
            checkNotReleased();
            long doctypeId = 0;
            // A null docType stays as handle 0, meaning no doctype. A non-null one must be this
            // package's DOMDocumentType, or the cast throws ClassCastException; checkNotReleased
            // runs first, so a released doctype fails before its handle is read.
            if (docType != null) {
                ((JNIObject)docType).checkNotReleased();
                doctypeId = ((DOMDocumentType)docType).cObjectID;
            }
            // docname is an extra name argument beyond the DOM signature; it may be null, as the
            // three-argument form shows.
            long id = createDocument(cObjectID, namespaceURI, qualifiedName, doctypeId, docname);
            if (id == 0) {
                return null;
            }
            return new DOMDocument(id, db);
        }
    }

    /**
     * Static and takes no lock; it reads the node type from native code and builds a new wrapper
     * on each call. For example, a handle whose type is Node.TEXT_NODE (3) yields a DOMText, and
     * one of type CDATA_SECTION_NODE (4) yields a DOMCDATASection. A zero handle yields null.
     */
    public static Node GetDOMNode(long cID, BdbeDB db) {
        if (cID == 0) {
            return null;
        }

        short nodeType = DOMNode.getNodeType(cID);
        if (nodeType == Node.ELEMENT_NODE) {
            return new DOMElement(cID, db);
        } else if (nodeType == Node.ATTRIBUTE_NODE) {
            return new DOMAttr(cID, db);
        } else if (nodeType == Node.TEXT_NODE) {
            return new DOMText(cID, db);
        } else if (nodeType == Node.CDATA_SECTION_NODE) {
            return new DOMCDATASection(cID, db);
        } else if (nodeType == Node.ENTITY_REFERENCE_NODE) {
            return new DOMEntityReference(cID, db);
        } else if (nodeType == Node.ENTITY_NODE) {
            return new DOMEntity(cID, db);
        } else if (nodeType == Node.PROCESSING_INSTRUCTION_NODE) {
            return new DOMProcessingInstruction(cID, db);
        } else if (nodeType == Node.COMMENT_NODE) {
            return new DOMComment(cID, db);
        } else if (nodeType == Node.DOCUMENT_NODE) {
            return new DOMDocument(cID, db);
        } else if (nodeType == Node.DOCUMENT_TYPE_NODE) {
            return new DOMDocumentType(cID, db);
        } else if (nodeType == Node.DOCUMENT_FRAGMENT_NODE) {
            return new DOMDocumentFragment(cID, db);
        } else if (nodeType == Node.NOTATION_NODE) {
            return new DOMNotation(cID, db);
        } else {
            // Only the twelve DOM node types are mapped; any other type value throws.
            throw new RuntimeException("Illegal nodetype");
        }
    }

    /**
     * The DOM Level 3 getFeature throws.
     */
    public Object getFeature(String feature, String version) { throw new RuntimeException("Not implemented"); }
}
