/*
 * Static short attribute numbers for a namespace map entry's URI and its reference count.
 */
package com.obdara.bdbe.xml.def;

public abstract class BdXMLNamespaceMapAttributes {
    public static short NAMESPACEMAP_ATTRIBUTES_URI = 1;
    public static short NAMESPACEMAP_ATTRIBUTES_REFERENCE_COUNT = 2;

    private BdXMLNamespaceMapAttributes() {
    }
}
