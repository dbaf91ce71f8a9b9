/*
 * Reads the outcome of one native XPath evaluation: each getter locks the database, calls
 * checkNotReleased, then calls a static native method with this result's id. Node-returning
 * methods pass the native node id through BdXMLXPathEvaluator.GetDOMNode, so namespace nodes come
 * back as BdXMLXPathNamespace and others as DOM nodes. Releasing a result unregisters it with
 * BdbeImpl and closes the database once BdbeImpl reports everything released.
 */
package com.obdara.bdbe.xml.xpath.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.jni.JNIObject;
import com.obdara.util.ObjectCreationListener;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.xpath.XPathException;
import org.w3c.dom.xpath.XPathResult;

/**
 * Result of an XPath evaluation backed by a native object, read as a value, an iterator or a snapshot.
 */

class BdXMLXPathResult extends ObdaraUnknownImpl implements XPathResult {
	
	private BdbeDB db;
	
	/**
	 * Registers with the database before storing it, like the expression and resolver wrappers.
	 */
	protected BdXMLXPathResult(long cID, BdbeDB db) {
		super(cID);
		((ObjectCreationListener)db).objectCreated(this);
		this.db = db;
	}
	
	// getBooleanValue
	public boolean getBooleanValue() {
		synchronized(db) {
			this.checkNotReleased();
			return getBooleanValue(this.cObjectID);
		}
	}
	
	private static native boolean getBooleanValue(long cObjectID);
	
	// getInvalidIteratorState
	public boolean getInvalidIteratorState() {
		synchronized(db) {
			this.checkNotReleased();
			// Reported by native code; no iteration state is kept on the Java side.
			return getInvalidIteratorState(this.cObjectID);
		}
	}
	
	private static native boolean getInvalidIteratorState(long cObjectID);
	
	// getNumberValue
	public double getNumberValue() throws XPathException {
		synchronized(db) {
			this.checkNotReleased();
			// Which getters are valid depends on the result type; this class does not check it and
			// leaves any XPathException to native code.
			return getNumberValue(this.cObjectID);
		}
	}
	
	private static native double getNumberValue(long cObjectID) throws XPathException;
	
	// getResultType
	public short getResultType() {
		synchronized(db) {
			this.checkNotReleased();
			return getResultType(this.cObjectID);
		}
	}
	
	private static native short getResultType(long cObjectID);
	
	// getSingleNodeValue
	public Node getSingleNodeValue() throws XPathException {
		synchronized(db) {
			this.checkNotReleased();
			// A zero native id is passed on too, without the namespace type check.
			return BdXMLXPathEvaluator.GetDOMNode(getSingleNodeValue(this.cObjectID), db);
		}
	}
	
	private static native long getSingleNodeValue(long cObjectID) throws XPathException;
	
	// getSnapshotLength
	public int getSnapshotLength() throws XPathException {
		synchronized(db) {
			this.checkNotReleased();
			return getSnapshotLength(this.cObjectID);
		}
	}
	
	private static native int getSnapshotLength(long cObjectID) throws XPathException;
	
	// getStringValue
	public String getStringValue() throws XPathException {
		synchronized(db) {
			this.checkNotReleased();
			// Among the result getters only this one also passes the database's native id, by
			// casting the database to JNIObject.
			return getStringValue(this.cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	
	private static native String getStringValue(long cObjectID, long cdbObjectID) throws XPathException;
	
	// iterateNext
	public Node iterateNext() throws XPathException, DOMException {
		synchronized(db) {
			this.checkNotReleased();
			// A zero id goes to the DOM implementation as well, which gives null for it: the end of
			// the iteration.
			return BdXMLXPathEvaluator.GetDOMNode(iterateNext(this.cObjectID), db);
		}
	}
	
	private static native long iterateNext(long cObjectID) throws XPathException, DOMException;
	
	@Override
	public void release() {
		/* the database is closed once every object created from it has been released */
		BdbeImpl.release(db, this);
		if (BdbeImpl.everyThingReleased(db))
		{
			db.close();
		}
	}
	
	// snapshotItem
	public Node snapshotItem(int index) throws XPathException {
		synchronized(db) {
			this.checkNotReleased();
			// The index is not range-checked here; it goes straight to native code.
			return BdXMLXPathEvaluator.GetDOMNode(snapshotItem(this.cObjectID, index), db);
		}
	}
	
	private static native long snapshotItem(long cObjectID, int index) throws XPathException;
	
}
