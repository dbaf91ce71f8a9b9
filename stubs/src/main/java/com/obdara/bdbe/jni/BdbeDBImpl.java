// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe.jni;

import com.obdara.ObdaraUnknown;
import com.obdara.bdbe.BdbeClass;
import com.obdara.bdbe.BdbeCursor;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.BdbeException;
import com.obdara.bdbe.BdbeObjectId;
import com.obdara.bdbe.BdbeSchema;
import com.obdara.jni.JNIObject;
import com.obdara.util.ObjectCreationListener;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The one object of an open database: cObjectID is its native Bdbe database handle. It keeps the
 * objects made on it until they are released.
 */
public class BdbeDBImpl extends JNIObject implements BdbeDB, BdbeSchema, ObjectCreationListener {
	/** The BdXMLDBImpl that opened the database, or null. */
	Object owner;
	final Set<ObdaraUnknown> live = Collections.newSetFromMap(new IdentityHashMap<>());

	BdbeDBImpl(long cID) {
		super(cID);
	}

	public void objectCreated(ObdaraUnknown o) {
		synchronized (this) {
			live.add(o);
		}
	}

	/**
	 * Closes the database when nothing on it is live and its owner has been released (or there is
	 * none); the owner's XML handle is closed with it. While the owner is held this does nothing.
	 */
	public void close() {
		synchronized (this) {
			if (cObjectID == 0 || !live.isEmpty()) {
				return;
			}
			if (owner == null) {
				BdbeImpl.privateClose(this);
				return;
			}
			try {
				// The owner is 001_xml's BdXMLDBImpl, which this API can't name.
				java.lang.reflect.Field released = owner.getClass().getDeclaredField("origReleased");
				released.setAccessible(true);
				if (released.getBoolean(owner)) {
					owner.getClass().getMethod("close").invoke(owner);
				}
			} catch (ReflectiveOperationException exc) {
				throw new RuntimeException(exc);
			}
		}
	}

	/**
	 * A reference handed out by BdbeCursor.getDatabase: the database stays this one object, so
	 * releasing it only closes the database as close does.
	 */
	public void release() {
		close();
	}

	public BdbeClass getClass(String name) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public BdbeClass getFirstClass() throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public BdbeClass getNextClass(BdbeClass c) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public BdbeClass getParentClass(BdbeClass c) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public String getClassName(BdbeClass c) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public short getFirstAttribute(BdbeClass c) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public short getNextAttribute(BdbeClass c, short attrId) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public String getAttributeName(BdbeClass c, short attrId) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public int getAttributeFlags(BdbeClass c, short attrId) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public Object getDefaultValue(BdbeClass c, short attrId) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public int getInstanceId() throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public BdbeCursor lookupObject(BdbeClass c, BdbeObjectId oid) throws BdbeException {
		throw new BdbeException("not implemented");
	}

	public ObdaraUnknown lookupObjectsByClass(BdbeCursor scope, BdbeClass c, int mode, int interfaceId) throws BdbeException {
		throw new BdbeException("not implemented");
	}
}
