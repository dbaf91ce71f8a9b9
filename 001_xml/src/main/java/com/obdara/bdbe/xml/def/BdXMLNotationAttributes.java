/*
 * Static short attribute numbers 1 and 2 for a notation's public and system ids.
 */
package com.obdara.bdbe.xml.def;

public abstract class BdXMLNotationAttributes {
    public static short NOTATION_ATTRIBUTES_PUBLICID = 1;
    public static short NOTATION_ATTRIBUTES_SYSTEMID = 2;

    private BdXMLNotationAttributes() {
    }
}
