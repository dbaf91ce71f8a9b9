/*
 * Wraps a native named node map handle as a W3C NamedNodeMap. Unlike the node wrappers, it extends
 * ObdaraUnknownImpl and keeps its own db field, and it reports itself to that database when
 * constructed. Each lookup or change locks db, calls checkNotReleased and calls a static native
 * method with its handle. The returned node handle is then passed to
 * DOMDOMImplementation.GetDOMNode to build the result. release returns the map to BdbeImpl and
 * closes db once BdbeImpl reports that everything is released.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.jni.JNIObject;
import com.obdara.util.ObjectCreationListener;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

class DOMNamedNodeMap extends ObdaraUnknownImpl implements
		org.w3c.dom.NamedNodeMap {
	DOMNamedNodeMap(long cID, BdbeDB database) {
		super(cID);
		((ObjectCreationListener)database).objectCreated(this);
		// db is assigned only after objectCreated(this) has run, so during that callback this
		// map's db field is still null. database must implement ObjectCreationListener, or the
		// cast throws ClassCastException.
		db = database;
	}

	//-------------------------------------------------------------------------
	// public methods
	//-------------------------------------------------------------------------
	public int getLength() {
		synchronized(db) {
			checkNotReleased();
			return getLength(cObjectID);
		}
	}
	
	public Node getNamedItem(String name) {
		synchronized(db) {
			checkNotReleased();
			if (name == null)
				throw new NullPointerException();
			long cID = getNamedItem(cObjectID, name);
			// Unlike the wrappers built directly in DOMDocument, the handle is not tested for zero
			// here. Whatever GetDOMNode yields for it is returned.
			return DOMDOMImplementation.GetDOMNode(cID, db);
		}
	}

	public Node getNamedItemNS(String namespaceURI, String localName) {
		synchronized(db) {
			checkNotReleased();
			if (namespaceURI == null || localName == null)
				throw new NullPointerException();
			long cID = getNamedItemNS(cObjectID, namespaceURI, localName);
			return DOMDOMImplementation.GetDOMNode(cID, db);
		}
	}

	public Node item(int index) {
		synchronized(db) {
			checkNotReleased();
			// index is passed to native code without a range check here.
			long cID = item(cObjectID, index);
			return DOMDOMImplementation.GetDOMNode(cID, db);
		}
	}

	public void release() {
		// This runs without taking the db lock, unlike the other methods. After
		// BdbeImpl.release(db, this), db is closed if BdbeImpl.everyThingReleased(db) is true, so
		// releasing this map can close the whole database.
		BdbeImpl.release(db, this);
		if (BdbeImpl.everyThingReleased(db))
			db.close();
	}

	public Node removeNamedItem(String name) throws DOMException {
		synchronized (db) {
			checkNotReleased();
			if (name == null)
				throw new NullPointerException();
			long cID = removeNamedItem(cObjectID, name);
			return DOMDOMImplementation.GetDOMNode(cID, db);
		}
	}

	public Node removeNamedItemNS(String namespaceURI, String localName)
		throws DOMException {
		synchronized (db) {
			checkNotReleased();
			if (namespaceURI == null || localName == null)
				throw new NullPointerException();
			long cID = removeNamedItemNS(cObjectID, namespaceURI, localName);
			return DOMDOMImplementation.GetDOMNode(cID, db);
		}
	}

	public Node setNamedItem(Node arg) throws DOMException {
		synchronized(db) {
			checkNotReleased();
			// A null arg becomes handle 0, so native code receives 0 rather than a Java null. A
			// non-null arg must extend JNIObject; its handle is read and then checked with
			// checkNotReleased, both under the db lock.
			long cID = 0;
			if (arg != null) {
				cID = ((JNIObject)arg).cObjectID;
				((JNIObject)arg).checkNotReleased();
			}
			long cRetID = setNamedItem(cObjectID, cID);
			return DOMDOMImplementation.GetDOMNode(cRetID, db);
		}
	}

	public Node setNamedItemNS(Node arg) throws DOMException {
		synchronized(db) {
			checkNotReleased();
			// Null is converted to handle 0 here as well, the same as in setNamedItem.
			long cID = 0;
			if (arg != null) {
				cID = ((JNIObject)arg).cObjectID;
				((JNIObject)arg).checkNotReleased();
			}
			long cRetID = setNamedItemNS(cObjectID, cID);
			return DOMDOMImplementation.GetDOMNode(cRetID, db);
		}
	}

	//-------------------------------------------------------------------------
	// private members
	//-------------------------------------------------------------------------
	private static native int getLength(long cObjectID);
	private static native long getNamedItem(long cObjectID, String name);
	private static native long getNamedItemNS(long cObjectID
			, String namespaceURI, String localName);
	private static native long item(long cObjectID, int index);
	private static native long removeNamedItem(long cObjectID, String name)
		throws DOMException;
	private static native long removeNamedItemNS(long cObjectID, String namespaceURI, String localName)
		throws DOMException;
	private static native long setNamedItem(long cObjectID, long nodeID)
		throws DOMException;
	private static native long setNamedItemNS(long cObjectID, long nodeID)
		throws DOMException;

	//-------------------------------------------------------------------------
	// private members
	//-------------------------------------------------------------------------
	private BdbeDB db;
}
