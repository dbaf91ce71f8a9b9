/*
 * Static short attribute numbers 1 to 3 for a doctype's name, system id and public id.
 */
package com.obdara.bdbe.xml.def;

public abstract class BdXMLDoctypeAttributes {
    public static short DOCTYPE_ATTRIBUTES_NAME = 1;
    public static short DOCTYPE_ATTRIBUTES_SYSTEMID = 2;
    public static short DOCTYPE_ATTRIBUTES_PUBLICID = 3;

    private BdXMLDoctypeAttributes() {
    }
}
