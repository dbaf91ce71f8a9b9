/*
 * Static short attribute numbers 2 to 4 for an element's namespace, prefix and namespace
 * declaration.
 */
package com.obdara.bdbe.xml.def;

public abstract class BdXMLElementAttributes {
    public static short ELEMENT_ATTRIBUTES_NAMESPACE = 2;
    public static short ELEMENT_ATTRIBUTES_PREFIX = 3;
    public static short ELEMENT_ATTRIBUTES_XMLNSDEF = 4;

    private BdXMLElementAttributes() {
    }
}
