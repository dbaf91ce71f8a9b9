/*
 * Wraps a native entity handle as a W3C Entity. The three string getters lock db, call
 * checkNotReleased, and pass both the entity's handle and db's handle to a static native method.
 * The string that method returns is given back unchanged.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.jni.JNIObject;

import org.w3c.dom.Entity;

class DOMEntity extends DOMNode implements Entity {
	DOMEntity(long cID, BdbeDB database) {
		super(cID, database);
	}

	//-------------------------------------------------------------------------
	// public methods
	//-------------------------------------------------------------------------
	public String getEncoding() {
		throw new RuntimeException("Not implemented");
	}

	public String getNotationName() {
		synchronized(db) {
			checkNotReleased();
			// db is cast to JNIObject to get its handle, so a BdbeDB that does not extend
			// JNIObject throws ClassCastException here.
			return getNotationName(cObjectID, ((JNIObject)db).cObjectID);
		}
	}

	public String getPublicId() {
		synchronized(db) {
			checkNotReleased();
			// Same call shape as getNotationName: the entity's handle first and the database's
			// handle second.
			return getPublicId(cObjectID, ((JNIObject)db).cObjectID);
		}
	}

	public String getSystemId() {
		synchronized(db) {
			checkNotReleased();
			return getSystemId(cObjectID, ((JNIObject)db).cObjectID);
		}
	}

	public String getVersion() {
		throw new RuntimeException("Not implemented");
	}

	public void setEncoding(String encoding) {
		throw new RuntimeException("Not implemented");
	}

	public void setVersion(String version) {
		throw new RuntimeException("Not implemented");
	}

	//-------------------------------------------------------------------------
	// private members
	//-------------------------------------------------------------------------
	private static native String getNotationName(long cEntityID
			, long cDatabaseID);
	private static native String getPublicId(long cEntityID
			, long cDatabaseID);
	private static native String getSystemId(long cEntityID
			, long cDatabaseID);

	// DOM Level 3 members of Entity
	public String getInputEncoding() { throw new RuntimeException("Not implemented"); }
	public String getXmlEncoding() { throw new RuntimeException("Not implemented"); }
	public String getXmlVersion() { throw new RuntimeException("Not implemented"); }
}
