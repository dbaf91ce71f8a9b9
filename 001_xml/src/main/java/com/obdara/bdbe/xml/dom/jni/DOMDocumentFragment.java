/*
 * Native document fragment wrapper; all behavior is inherited from DOMNode.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;

class DOMDocumentFragment extends DOMNode implements
		org.w3c.dom.DocumentFragment {
	DOMDocumentFragment(long cID, BdbeDB database) {
		super(cID, database);
	}
}
