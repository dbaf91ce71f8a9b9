// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.jni;

/**
 * A Java object bound to a native handle; a handle of 0 means released.
 */
public class JNIObject {
	public long cObjectID;

	protected JNIObject(long cObjectID) {
		this.cObjectID = cObjectID;
	}

	public void checkNotReleased() {
		if (cObjectID == 0) {
			throw new IllegalStateException("Object has been released");
		}
	}

	public void release() {
		cObjectID = 0;
	}

	/**
	 * Releases an object that was never released.
	 */
	protected void finalize() throws Throwable {
		if (cObjectID != 0) {
			try {
				release();
			} catch (Throwable t) {
			}
		}
	}
}
