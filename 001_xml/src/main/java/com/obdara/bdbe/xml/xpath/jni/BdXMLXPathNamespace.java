/*
 * Wraps a native XPath namespace node as a DOM node, built by BdXMLXPathEvaluator.GetDOMNode when
 * the native node type marks a namespace node. Its one addition, getOwnerElement, asks native code
 * for the owning element under the database lock.
 */
package com.obdara.bdbe.xml.xpath.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.xml.dom.jni.DOMElement;
import com.obdara.bdbe.xml.dom.jni.DOMNode;

import org.w3c.dom.Element;
import org.w3c.dom.xpath.XPathNamespace;

/**
 * XPath namespace node backed by a native object.
 */
class BdXMLXPathNamespace extends DOMNode implements XPathNamespace {
    protected BdXMLXPathNamespace(long cID, BdbeDB db)
    {
        super(cID, db);
    }
    /**
     * @see org.w3c.dom.xpath.XPathNamespace#getOwnerElement()
     */
    public Element getOwnerElement() 
    {
        synchronized (db)
        {
            checkNotReleased();
            long id = getOwnerElement(cObjectID);
            // A zero id means no owner element; any other id gets a new DOMElement on each call,
            // so repeated calls return distinct Java objects.
            if(id == 0)
            {
                return null;
            }
            else
            {
                return new DOMElement(id, db);
            }
        }
    }
    private static native long getOwnerElement(long cObjectID);
}
