package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;

import org.w3c.dom.DOMException;
import org.w3c.dom.Text;

class DOMText extends DOMCharacterData implements Text
{
	/**
	 * Breaks this node into two nodes at the specified offset, keeping both
	 * in the tree as siblings. After being split, this node will contain all
	 * the content up to the offset point. A new node of the same type, which
	 * contains all the content at and after the offset point, is returned. If
	 * the original node had a parent node, the new node is inserted as the next
	 * sibling of the original node. When the offset is equal to the length of
	 * this node, the new node has no data.
	 * @param  offset      The offset at which to split, starting from 0
	 * @return The new node
	 * @exception DOMException
	 *                     INDEX_SIZE_ERR: Raised if the specified offset is
	 *                     negative or greater than the number of 16-bit units
	 *                     in data
	 *                     NO_MODIFICATION_ALLOWED_ERR: Raised if this node is
	 *                     readonly
	 */
	public Text splitText(int offset) throws DOMException
	{
		synchronized (db) {
			checkNotReleased();
			// The new node holds the text from offset onward; with offset equal to the length it
			// exists but is empty.
			long objectID = splitText(cObjectID, offset);
			if (objectID == 0) {
				return null;
			} else {
				// Wrapped by its node type, so a CDATA section split here comes back as a CDATA
				// section, which the caller must release.
				return (Text)DOMDOMImplementation.GetDOMNode(objectID, db);
			}
		}
	}
	private native static long splitText(long textID, int offset) throws DOMException;

	/**
	 * Constructor.
	 * @param cID The c++ object
	 * @param database The database object want to bind
	 */
	DOMText(long cID, BdbeDB database)
	{
		super(cID, database);
	}

	// DOM Level 3 members of Text
	public String getWholeText() { throw new RuntimeException("Not implemented"); }
	public boolean isElementContentWhitespace() { throw new RuntimeException("Not implemented"); }
	public Text replaceWholeText(String content) { throw new RuntimeException("Not implemented"); }
}
