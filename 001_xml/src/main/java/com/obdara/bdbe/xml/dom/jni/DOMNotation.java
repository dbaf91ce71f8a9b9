package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.jni.JNIObject;

import org.w3c.dom.Notation;

/**
 * Notation node whose identifiers are read from native code on each call, under the db lock.
 */
class DOMNotation extends DOMNode implements Notation
{
	/**
	 * The public identifier of this notation. If the public identifier was not
	 * specified, this is null.
	 */
	public String getPublicId()
	{
		synchronized (db) {
			checkNotReleased();
			// Returns null when the notation has no public identifier.
			return getPublicId(cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	private static native String getPublicId(long notationID, long dbID);

	/**
	 * The system identifier of this notation. If the system identifier was not
	 * specified, this is null.
	 */
	public String getSystemId()
	{
		synchronized (db) {
			checkNotReleased();
			return getSystemId(cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	private static native String getSystemId(long notationID, long dbID);

	DOMNotation(long cID, BdbeDB database)
	{
		super(cID, database);
	}
}
