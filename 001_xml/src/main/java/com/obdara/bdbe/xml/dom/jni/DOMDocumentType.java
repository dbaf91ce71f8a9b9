/*
 * Wraps a native document type handle as a W3C DocumentType. The string getters pass both the
 * doctype's handle and db's own handle to native code. getEntities and getNotations wrap the
 * returned handle in a new DOMNamedNodeMap, or return null when it is zero. Each call locks db and
 * calls checkNotReleased first.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.jni.JNIObject;

import org.w3c.dom.NamedNodeMap;

class DOMDocumentType extends DOMNode implements
		org.w3c.dom.DocumentType {
	DOMDocumentType(long cID, BdbeDB database) {
		super(cID, database);
	}

	//-------------------------------------------------------------------------
	// public methods
	//-------------------------------------------------------------------------
	public NamedNodeMap getEntities() {
		synchronized (db) {
			checkNotReleased();
			// Each call builds a fresh DOMNamedNodeMap, which registers itself with db in its
			// constructor.
			long cID = getEntities(cObjectID);
			if (cID == 0)
				return null;
			return new DOMNamedNodeMap(cID, db);
		}
	}
	
	public String getInternalSubset() {
		synchronized (db) {
			checkNotReleased();
			// db is cast to JNIObject to reach its native handle, so the BdbeDB given to the
			// constructor must extend JNIObject. Its handle goes to native code alongside the
			// doctype's.
			return getInternalSubset(cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	
	public String getName() {
		synchronized (db) {
			checkNotReleased();
			return getName(cObjectID, ((JNIObject)db).cObjectID);
	}
	}
	
	public NamedNodeMap getNotations() {
		synchronized (db) {
			checkNotReleased();
			long cID = getNotations(cObjectID);
			if (cID == 0)
				return null;
			return new DOMNamedNodeMap(cID, db);
		}
	}

	public String getPublicId() {
		synchronized (db) {
			checkNotReleased();
			return getPublicId(cObjectID, ((JNIObject)db).cObjectID);
	}
	}

	public String getSystemId() {
		synchronized(db) {
			checkNotReleased();
			return getSystemId(cObjectID, ((JNIObject)db).cObjectID);
		}
	}

	//-------------------------------------------------------------------------
	// private members
	//-------------------------------------------------------------------------
	private static native long getEntities(long cDocumentTypeID);
	private static native String getInternalSubset(long cDocumentTypeID
			, long cDatabaseID);
	private static native String getName(long cDocumentTypeID
			, long cDatabaseID);
	private static native long getNotations(long cDocumentTypeID);
	private static native String getPublicId(long cDocumentTypeID
			, long cDatabaseID);
	private static native String getSystemId(long cDocumentTypeID
			, long cDatabaseID);
}
