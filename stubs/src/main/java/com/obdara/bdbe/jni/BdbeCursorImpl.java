// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe.jni;

import com.obdara.bdbe.BdbeClass;
import com.obdara.bdbe.BdbeCursor;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.BdbeException;
import com.obdara.jni.JNIObject;
import com.obdara.util.ObjectCreationListener;

/**
 * A cursor over the objects of a database; cObjectID is its native handle.
 */
public class BdbeCursorImpl extends JNIObject implements BdbeCursor {
	final BdbeDB db;

	BdbeCursorImpl(long cID, BdbeDB db) {
		super(cID);
		((ObjectCreationListener)db).objectCreated(this);
		this.db = db;
	}

	/**
	 * Like every wrapper: the last object released closes the database (see BdbeDB.close).
	 */
	public void release() {
		BdbeImpl.release(db, this);
		if (BdbeImpl.everyThingReleased(db)) {
			db.close();
		}
	}

	/**
	 * The children of the current object in document order (only the child axis, always a snapshot).
	 */
	public BdbeCursor lookupObjectsByAxis(int axis, int flags) throws BdbeException {
		return new BdbeCursorImpl(children(cObjectID), db);
	}

	/**
	 * A cursor on the current object (only BDBE_REL_SELF), already on it.
	 */
	public BdbeCursor lookupRelative(int relative) throws BdbeException {
		return new BdbeCursorImpl(self(cObjectID), db);
	}

	public boolean selectFirst() throws BdbeException {
		return select(cObjectID, true);
	}

	public boolean selectNext() throws BdbeException {
		return select(cObjectID, false);
	}

	public BdbeClass getBdbeClass() throws BdbeException {
		return new BdbeClassImpl(className(cObjectID));
	}

	public boolean isObjectKindOf(BdbeClass c) throws BdbeException {
		BdbeClass own = getBdbeClass();
		return own.equals(c) || c.equals(db.getParentClass(own));
	}

	public String getAttributeString(short attrId) throws BdbeException {
		return (String)attribute(cObjectID, attrId);
	}

	public Object getAttribute(short attrId) throws BdbeException {
		return attribute(cObjectID, attrId);
	}

	public short getAttributeShort(short attrId) throws BdbeException {
		return ((Integer)attribute(cObjectID, attrId)).shortValue();
	}

	public int getAttributeInt(short attrId) throws BdbeException {
		return (Integer)attribute(cObjectID, attrId);
	}

	public boolean isAttributePresent(short attrId) throws BdbeException {
		return attribute(cObjectID, attrId) != null;
	}

	/**
	 * The attributes the object has beyond those of class c: an element's XML attributes.
	 */
	public short[] getAttributeIdentifiers(int mode, BdbeClass c) throws BdbeException {
		return attributeIds(cObjectID);
	}

	public String getAttributeName(short attrId) throws BdbeException {
		return attributeName(cObjectID, attrId);
	}

	public String getLabel() throws BdbeException {
		return label(cObjectID);
	}

	public String getPath() throws BdbeException {
		return path(cObjectID);
	}

	public BdbeDB getDatabase() throws BdbeException {
		return db;
	}

	private static native long children(long cID) throws BdbeException;

	private static native long self(long cID) throws BdbeException;

	private static native boolean select(long cID, boolean first);

	private static native String className(long cID) throws BdbeException;

	private static native String label(long cID) throws BdbeException;

	private static native String path(long cID) throws BdbeException;

	/** @return a String, an Integer, or null when the object has no value for it */
	private static native Object attribute(long cID, int attrId) throws BdbeException;

	/** @return an XML attribute's name, "prefix:local" (":local" without a prefix) */
	private static native String attributeName(long cID, int attrId) throws BdbeException;

	private static native short[] attributeIds(long cID) throws BdbeException;
}
