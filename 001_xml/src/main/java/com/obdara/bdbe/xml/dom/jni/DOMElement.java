/*
 * Wraps a native element handle as a W3C Element. Each native-backed method locks db, calls
 * checkNotReleased and rejects null name or namespace arguments with NullPointerException. It then
 * forwards to a static native method keyed by the element's cObjectID. String results come
 * straight from native code, which also receives db's handle for them. Node results come back as
 * handles: zero becomes null, and any other value becomes a new DOMAttr or DOMNodeList bound to
 * db. Attr arguments must extend JNIObject and go through checkNotReleased before their handle is
 * passed on.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.jni.JNIObject;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;

public class DOMElement extends DOMNode implements org.w3c.dom.Element {
	public DOMElement(long cID, BdbeDB database) {
		super(cID, database);
	}

	public String getAttribute(String name) {
		synchronized (db) {
			checkNotReleased();
			if (name == null)
				throw new NullPointerException();
			// Both the element's handle and db's handle go to native code, and the string it
			// returns is passed back unchanged, including null.
			return getAttribute(cObjectID, name,
					((JNIObject)db).cObjectID);
		}
	}

	public Attr getAttributeNode(String name) {
		synchronized (db) {
			checkNotReleased();
			if (name == null)
				throw new NullPointerException();
			// A zero handle yields null. Otherwise a new DOMAttr is built on every call, so two
			// lookups of one attribute give distinct Java objects.
			long cID = getAttributeNode(cObjectID, name);
			if (cID == 0)
				return null;
			return new DOMAttr(cID, db);
		}
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		synchronized (db) {
			checkNotReleased();
			if (namespaceURI == null || localName == null)
				throw new NullPointerException();
			long cID = getAttributeNodeNS(cObjectID, namespaceURI, localName);
			if (cID == 0)
				return null;
			return new DOMAttr(cID, db);
		}
	}

	public String getAttributeNS(String namespaceURI, String localName) {
		synchronized (db) {
			checkNotReleased();
			if (namespaceURI == null || localName == null)
				throw new NullPointerException();
			return getAttributeNS(cObjectID, namespaceURI, localName,
					((JNIObject)db).cObjectID);
		}
	}

	public NodeList getElementsByTagName(String tagName) {
		synchronized (db) {
			checkNotReleased();
			if (tagName == null)
				throw new NullPointerException();
			// Mirrors DOMDocument.getElementsByTagName but is keyed by this element's handle
			// instead of the document's.
			long cID = getElementsByTagName(cObjectID, tagName);
			if (cID == 0)
				return null;
			return new DOMNodeList(cID, db);
		}
	}

	public NodeList getElementsByTagNameNS(String namespaceURI,
			String localName) {
		synchronized (db) {
			checkNotReleased();
			if (namespaceURI == null || localName == null)
				throw new NullPointerException();
			long cID = getElementsByTagNameNS(cObjectID, namespaceURI, localName);
			if(cID == 0)
				return null;
			return new DOMNodeList(cID, db);
		}
	}

	public String getTagName() {
		synchronized (db) {
			checkNotReleased();
			return getTagName(cObjectID, ((JNIObject)db).cObjectID);
		}
	}

	public boolean hasAttribute(String name) {
		synchronized(db) {
			checkNotReleased();
			if(name == null)
				throw new NullPointerException();
			// The boolean comes straight from native code and no wrapper object is made.
			return hasAttribute(cObjectID, name);
		}
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) {
		synchronized(db) {
			checkNotReleased();
			if (namespaceURI == null || localName == null)
				throw new NullPointerException();
			return hasAttributeNS(cObjectID, namespaceURI, localName);
		}
	}
	
	public void removeAttribute(String name) throws DOMException {
		synchronized(db) {
			checkNotReleased();
			if (name == null)
				throw new NullPointerException();
			// Nothing is returned. A failure can surface from the native call, which is declared
			// to throw DOMException.
			removeAttribute(cObjectID, name);
		}
	}

	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		synchronized(db) {
			// oldAttr is cast to JNIObject, so a foreign Attr implementation throws
			// ClassCastException and a null oldAttr throws NullPointerException at its
			// checkNotReleased call. Both handles are checked before native code sees them.
			checkNotReleased();
			((JNIObject)oldAttr).checkNotReleased();
			long cID = removeAttributeNode(cObjectID
					, ((JNIObject)oldAttr).cObjectID);
			// A zero handle yields null. Any other handle is wrapped in a new DOMAttr rather than
			// returning the oldAttr object itself.
			if(cID == 0)
				return null;
			return new DOMAttr(cID, db);
		}
	}
	
	public void removeAttributeNS(String namespaceURI, String localName) {
		synchronized (db) {
			checkNotReleased();
			if (namespaceURI == null || localName == null)
				throw new NullPointerException();
			removeAttributeNS(cObjectID, namespaceURI, localName);
		}
	}

	public void setAttribute(String name, String value) throws DOMException {
		synchronized(db) {
			checkNotReleased();
			if (name == null)
				throw new NullPointerException();
			// Only name is null-checked; a null value reaches native code as is.
			setAttribute(cObjectID, name, value);
		}
	}

	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		synchronized(db) {
			// newAttr gets the same cast and check as oldAttr in removeAttributeNode. The native
			// result becomes a new DOMAttr, or null when it is zero.
			checkNotReleased();
			((JNIObject)newAttr).checkNotReleased();
			long cID = setAttributeNode(cObjectID
					, ((JNIObject)newAttr).cObjectID);
			if (cID == 0)
				return null;
			return new DOMAttr(cID, db);
		}
	}

	public Attr setAttributeNodeNS(Attr newAttr) {
		synchronized(db) {
			checkNotReleased();
			((JNIObject)newAttr).checkNotReleased();
			long cID = setAttributeNodeNS(cObjectID, ((JNIObject)newAttr).cObjectID);
			if (cID == 0)
				return null;
			return new DOMAttr(cID, db);
		}
	}

	public void setAttributeNS(String namespaceURI,
							   String qualifiedName,
							   String value) {
		synchronized (db) {
			checkNotReleased();
			// As in setAttribute, value is not checked and may reach native code as null.
			if (namespaceURI == null || qualifiedName == null)
				throw new NullPointerException();
			setAttributeNS(cObjectID, namespaceURI, qualifiedName, value);
		}
	}
	
	//-------------------------------------------------------------------------
	// private members
	//-------------------------------------------------------------------------
	private static native String getAttribute(long cID, String name, long cDatabaseID);
	private static native long getAttributeNode(long cID, String name);
	private static native long getAttributeNodeNS(long cID, String namespaceURI, String localName);
	private static native String getAttributeNS(long cID, String namespaceURI, String localName, long cDatabaseID);
	private static native long getElementsByTagName(long cID, String tagName);
	private static native long getElementsByTagNameNS(long cID, String namespaceURI, String localName);
	private static native String getTagName(long cID, long cDatabaseID);
	private static native boolean hasAttribute(long cID, String name);
	private static native boolean hasAttributeNS(long cID, String namespaceURI, String localName);
	private static native void removeAttribute(long cID, String name)
		throws DOMException;
	private static native long removeAttributeNode(long cID
			, long cOldAttrID)
		throws DOMException;
	private static native void removeAttributeNS(long cID, String namespaceURI, String localName);
	private static native void setAttribute(long cID, String name, String value)
		throws DOMException;
	private static native long setAttributeNode(long cID, long cNewAttrID)
		throws DOMException;
	private static native long setAttributeNodeNS(long cID, long cNewAttrID);
	private static native void setAttributeNS(long cID, String namespaceURI, String qualifiedName, String value);

	// DOM Level 3 members of Element
	public org.w3c.dom.TypeInfo getSchemaTypeInfo() { throw new RuntimeException("Not implemented"); }
	public void setIdAttribute(String name, boolean isId) { throw new RuntimeException("Not implemented"); }
	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) { throw new RuntimeException("Not implemented"); }
	public void setIdAttributeNode(Attr idAttr, boolean isId) { throw new RuntimeException("Not implemented"); }
}
