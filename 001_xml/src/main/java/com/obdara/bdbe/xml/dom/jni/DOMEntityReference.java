/*
 * Native entity reference wrapper; all behavior is inherited from DOMNode.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;

class DOMEntityReference extends DOMNode implements
		org.w3c.dom.EntityReference {
	DOMEntityReference(long cID, BdbeDB database) {
		super(cID, database);
	}
}
