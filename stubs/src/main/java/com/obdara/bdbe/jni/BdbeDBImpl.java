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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The one object of an open database: cObjectID is its native Bdbe database handle. It keeps the
 * objects made on it until they are released.
 */
public class BdbeDBImpl extends JNIObject implements BdbeDB, BdbeSchema, ObjectCreationListener {
	/** The BdXMLDBImpl that opened the database, or null. */
	Object owner;
	final Set<ObdaraUnknown> live = Collections.newSetFromMap(new IdentityHashMap<>());
	/** The classes of the object model (BdXMLDefConstants' names) other than the element types. */
	private static final List<String> BASE_CLASSES = Arrays.asList("DOCUMENT", "ELEMENT", "STRING", "CDATA",
			"COMMENT", "PI", "ENTITYREF", "DOCTYPE", "ENTITY", "NOTATION", "NAMESPACEMAP");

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
		if (!BASE_CLASSES.contains(name) && !Arrays.asList(elementTypes(cObjectID)).contains(name)) {
			throw new BdbeException("no class " + name);
		}
		return new BdbeClassImpl(name);
	}

	/**
	 * The base classes, then the element types of the DTD (subclasses of ELEMENT) in declaration order.
	 */
	private List<BdbeClass> classes() {
		List<BdbeClass> all = new ArrayList<>();
		for (String name : BASE_CLASSES) {
			all.add(new BdbeClassImpl(name));
		}
		for (String name : elementTypes(cObjectID)) {
			all.add(new BdbeClassImpl(name));
		}
		return all;
	}

	public BdbeClass getFirstClass() throws BdbeException {
		return classes().get(0);
	}

	public BdbeClass getNextClass(BdbeClass c) throws BdbeException {
		List<BdbeClass> all = classes();
		int next = all.indexOf(c) + 1;
		return next > 0 && next < all.size() ? all.get(next) : null;
	}

	public BdbeClass getParentClass(BdbeClass c) throws BdbeException {
		return BASE_CLASSES.contains(getClassName(c)) ? null : new BdbeClassImpl("ELEMENT");
	}

	public String getClassName(BdbeClass c) throws BdbeException {
		return ((BdbeClassImpl)c).name;
	}

	public short getFirstAttribute(BdbeClass c) throws BdbeException {
		return nextAttribute(cObjectID, getClassName(c), (short)0);
	}

	public short getNextAttribute(BdbeClass c, short attrId) throws BdbeException {
		return nextAttribute(cObjectID, getClassName(c), attrId);
	}

	public String getAttributeName(BdbeClass c, short attrId) throws BdbeException {
		return attributeName(cObjectID, getClassName(c), attrId);
	}

	public int getAttributeFlags(BdbeClass c, short attrId) throws BdbeException {
		return attributeFlags(cObjectID, getClassName(c), attrId);
	}

	public Object getDefaultValue(BdbeClass c, short attrId) throws BdbeException {
		return defaultValue(cObjectID, getClassName(c), attrId);
	}

	public int getInstanceId() throws BdbeException {
		return (int)cObjectID;
	}

	public BdbeCursor lookupObject(BdbeClass c, BdbeObjectId oid) throws BdbeException {
		long cID = oid.dbid == getInstanceId() ? lookupObject(cObjectID, getClassName(c), oid.loid) : 0;
		return cID == 0 ? null : new BdbeCursorImpl(cID, this);
	}

	/**
	 * All the objects of class c in the DTD (ENTITY or NOTATION); scope is always null.
	 */
	public ObdaraUnknown lookupObjectsByClass(BdbeCursor scope, BdbeClass c, int mode, int interfaceId) throws BdbeException {
		return new BdbeCursorImpl(objectsOfClass(cObjectID, getClassName(c)), this);
	}

	private static native String[] elementTypes(long cID);

	/** Attribute ids of an element type: the first after 0, none (0) after the last. */
	private static native short nextAttribute(long cID, String className, short attrId);

	private static native String attributeName(long cID, String className, short attrId) throws BdbeException;

	private static native int attributeFlags(long cID, String className, short attrId) throws BdbeException;

	private static native String defaultValue(long cID, String className, short attrId) throws BdbeException;

	/** @return a cursor handle, 0 when there is no such object */
	private static native long lookupObject(long cID, String className, int loid);

	private static native long objectsOfClass(long cID, String className);
}
