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

	public BdbeCursor lookupObjectsByAxis(int axis, int flags) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public BdbeCursor lookupRelative(int relative) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public boolean selectFirst() throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public boolean selectNext() throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public BdbeClass getBdbeClass() throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public boolean isObjectKindOf(BdbeClass c) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public String getAttributeString(short attrId) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public Object getAttribute(short attrId) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public short getAttributeShort(short attrId) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public int getAttributeInt(short attrId) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public boolean isAttributePresent(short attrId) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public short[] getAttributeIdentifiers(int mode, BdbeClass c) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public String getAttributeName(short attrId) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public String getLabel() throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public String getPath() throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public BdbeDB getDatabase() throws BdbeException {
		throw new BdbeException("not implemented");
	}
}
