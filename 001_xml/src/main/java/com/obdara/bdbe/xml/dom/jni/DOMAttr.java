/*
 * DOM Attr view over a native attribute node handle. Each method locks on the owning database,
 * checks that the handle is not released, then calls a static native function with the node's
 * handle; methods that return strings also pass the database's native handle. getOwnerElement
 * wraps a returned handle in a new DOMElement, so each call yields a fresh wrapper. The DOM Level
 * 3 members throw.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.jni.JNIObject;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class DOMAttr extends DOMNode implements Attr {
    public String getName() {
        // Locking on db serialises these native calls with those of every other wrapper that
        // shares this database.
        synchronized (db) {
            checkNotReleased();
            return getName(cObjectID, ((JNIObject)db).cObjectID);
        }
    }

    private static native String getName(long cID, long dbID);

    public Element getOwnerElement() {
        synchronized (db) {
            checkNotReleased();
            long cID = getOwnerElement(cObjectID);
            // A zero handle means the attribute has no owner element, so null is returned instead
            // of a wrapper.
            if (cID == 0) {
                return null;
            }
            return new DOMElement(cID, db);
        }
    }

    private static native long getOwnerElement(long cID);

    public boolean getSpecified() {
        synchronized (db) {
            checkNotReleased();
            return getSpecified(cObjectID);
        }
    }

    private static native boolean getSpecified(long cID);

    public String getValue() {
        synchronized (db) {
            checkNotReleased();
            return getValue(cObjectID, ((JNIObject)db).cObjectID);
        }
    }

    private static native String getValue(long cID, long dbID);

    private static native void setValue(long cID, String value);

    public void setValue(String value) {
        synchronized (db) {
            checkNotReleased();
            setValue(cObjectID, value);
        }
    }

    /**
     * Package-private; DOMDOMImplementation.GetDOMNode creates one for each attribute-type handle
     * and passes its own database.
     */
    DOMAttr(long cID, BdbeDB database) {
        super(cID, database);
    }

    // DOM Level 3 members of Attr
    public org.w3c.dom.TypeInfo getSchemaTypeInfo() { throw new RuntimeException("Not implemented"); }
    public boolean isId() { throw new RuntimeException("Not implemented"); }
}
