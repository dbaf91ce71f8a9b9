// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe.jni;

import com.obdara.ObdaraUnknown;
import com.obdara.bdbe.BdbeCursor;
import com.obdara.bdbe.BdbeDB;
import com.obdara.jni.JNIObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The lifetime rules of a database and the objects made on it.
 */
public class BdbeImpl {
	static {
		System.loadLibrary("bdjxml");
	}

	/** The one BdbeDBImpl of each open database, by its native handle. */
	private static final Map<Long, BdbeDBImpl> databases = new HashMap<>();

	/**
	 * Flushes and closes the native database; every handle on it becomes invalid.
	 */
	private static native void closeDatabase(long bdbeDbHandle);

	/**
	 * Drops one reference of a native handle; a stale id is ignored.
	 * @return the references left
	 */
	private static native int releaseHandle(long cID);

	public static BdbeDB getDatabase(long cID) {
		synchronized (databases) {
			BdbeDBImpl db = databases.get(cID);
			if (db == null) {
				db = new BdbeDBImpl(cID);
				databases.put(cID, db);
			}
			return db;
		}
	}

	public static void setOwner(BdbeDB db, Object owner) {
		((BdbeDBImpl)db).owner = owner;
	}

	public static Object getOwner(BdbeDB db) {
		return ((BdbeDBImpl)db).owner;
	}

	public static BdbeCursor getCursor(long cID, BdbeDB db) {
		return new BdbeCursorImpl(cID, db);
	}

	/**
	 * Unregisters o from the database's live objects and releases its native handle.
	 */
	public static void release(BdbeDB db, ObdaraUnknown o) {
		synchronized (db) {
			((BdbeDBImpl)db).live.remove(o);
			JNIObject obj = (JNIObject)o;
			if (obj.cObjectID != 0) {
				releaseHandle(obj.cObjectID);
				obj.cObjectID = 0;
			}
		}
	}

	public static boolean everyThingReleased(BdbeDB db) {
		synchronized (db) {
			return ((BdbeDBImpl)db).live.isEmpty();
		}
	}

	/**
	 * Closes the native database and marks the database and every object still live on it released.
	 */
	public static void privateClose(BdbeDB db) {
		BdbeDBImpl impl = (BdbeDBImpl)db;
		synchronized (db) {
			if (impl.cObjectID == 0) {
				return;
			}
			synchronized (databases) {
				databases.remove(impl.cObjectID);
			}
			closeDatabase(impl.cObjectID);
			for (ObdaraUnknown o : impl.live) {
				((JNIObject)o).cObjectID = 0;
			}
			impl.live.clear();
			impl.cObjectID = 0;
		}
	}
}
