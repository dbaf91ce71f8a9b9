/*
 * Holds a compiled XPath expression as a native id and evaluates it against context nodes,
 * wrapping each non-zero native result id in a BdXMLXPathResult on the same database. It registers
 * itself with the database when built. On release it unregisters through BdbeImpl and closes the
 * database once BdbeImpl reports everything released.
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
import org.w3c.dom.xpath.XPathExpression;
import org.w3c.dom.xpath.XPathResult;

/**
 * Compiled XPath expression backed by a native object; evaluation is done by the native XML library.
 */

class BdXMLXPathExpression extends ObdaraUnknownImpl implements XPathExpression {
	
	private BdbeDB db;
	
	/**
	 * The database is cast to ObjectCreationListener and told of this object before the field is
	 * set; a database that is not one fails here with ClassCastException.
	 */
	protected BdXMLXPathExpression(long cID, BdbeDB db) {
		super(cID);
		((ObjectCreationListener)db).objectCreated(this);
		this.db = db;
	}
	
	// evaluate
	private static native long evaluate(long cObjectID, long contextNode, short type);
	
	public Object	evaluate(Node contextNode, short type, Object result) throws XPathException, DOMException {
		synchronized(db) {
			this.checkNotReleased();
			((JNIObject)contextNode).checkNotReleased();
			
			// As in the evaluator, the result argument only triggers the warning and is never
			// reused.
			if (result != null) {
				System.out.println("WARNING: BdXML XPath does not support reuse of XPathResults for evaluation of expressions");
			}
			
			XPathResult toReturn = null;
			long cID = evaluate(this.cObjectID, ((JNIObject)contextNode).cObjectID, type);
			if (cID != 0) {
				toReturn = new BdXMLXPathResult(cID, db);
			}
			return toReturn;
		}
	}
	
	@Override
	public void release() {
		/* the database is closed once every object created from it has been released */
		BdbeImpl.release(db, this);
		if (BdbeImpl.everyThingReleased(db))
		{
			db.close();
		}
	}
	
}
