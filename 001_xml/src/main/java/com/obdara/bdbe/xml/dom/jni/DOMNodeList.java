package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.util.ObjectCreationListener;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>NodeList</code> interface provides the abstraction of an ordered
 * collection of nodes, without defining or constraining how this collection is
 * implemented.
 */
class DOMNodeList extends ObdaraUnknownImpl implements NodeList
{
	/**
	 * Database object.
	 */
	private BdbeDB db;

	/**
	 * Accessor...length integer.
	 */
	public int getLength()
	{
		synchronized (db) {
			checkNotReleased();
			return getLength(cObjectID);
		}
	}
	private static native int getLength(long nodeListID);

	/**
	 * Returns the <code>index</code>th item in the collection.
	 *
	 * @param index
	 *            Index into the collection.
	 * @return The node at the <code>index</code>th position in the
	 *         <code>NodeList</code>, or <code>null</code> if that is not a
	 *         valid index.
	 */
	public Node item(int index)
	{
		synchronized (db) {
			checkNotReleased();
			// Builds a new wrapper for each call, so reading the same index twice gives two
			// objects that must each be released.
			return DOMDOMImplementation.GetDOMNode(item(cObjectID, index),db);
		}
	}
	private static native long item(long nodeListID, int index);

	/**
	 * Release DOMNodeList.
	 */
	public void release()
	{
		// Unlike DOMNode.release, this does not hold the db lock and has no pending-skip count.
		BdbeImpl.release(db, this);
		if (BdbeImpl.everyThingReleased(db)) {
			db.close();
		}
	}
	
	/**
	 * Constructor
	 * @param cID The c++ object
	 * @param database The database object want to bind
	 */
	DOMNodeList(long cID, BdbeDB database)
	{
		super(cID);
		((ObjectCreationListener)database).objectCreated(this);
		db = database;
	}
}
