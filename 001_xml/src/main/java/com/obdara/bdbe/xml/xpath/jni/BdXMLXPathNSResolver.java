package com.obdara.bdbe.xml.xpath.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.jni.JNIObject;
import com.obdara.util.ObjectCreationListener;

import org.w3c.dom.xpath.XPathNSResolver;

/**
 * Namespace resolver backed by a native object, used to look up namespace URIs for prefixes.
 */

class BdXMLXPathNSResolver extends ObdaraUnknownImpl implements XPathNSResolver {
	
	private BdbeDB db;
	
	protected BdXMLXPathNSResolver(long cID, BdbeDB db) {
		super(cID);
		((ObjectCreationListener)db).objectCreated(this);
		this.db = db;
	}
	
	// lookupNamespaceURI
	private static native String lookupNamespaceURI(long cObjectID, String prefix, long cdbObjectID);
	
	public String lookupNamespaceURI(String prefix) {
		synchronized(db) {
			this.checkNotReleased();
			// The database's native id is passed along with the prefix so the lookup runs against
			// that database.
			return lookupNamespaceURI(this.cObjectID, prefix, ((JNIObject)db).cObjectID);
		}
	}
	
	@Override
	public void release() {
		/* the database is closed once every object created from it has been released */
		BdbeImpl.release(db, this);
		// Releasing the last registered object closes the database.
		if (BdbeImpl.everyThingReleased(db))
		{
			db.close();
		}
	}
	
}
