/*
 * Static short attribute numbers 1 to 3 for an entity's notation name, public id and system id.
 */
package com.obdara.bdbe.xml.def;

public abstract class BdXMLEntityAttributes {
    public static short ENTITY_ATTRIBUTES_NOTATIONNAME = 1;
    public static short ENTITY_ATTRIBUTES_PUBLICID = 2;
    public static short ENTITY_ATTRIBUTES_SYSTEMID = 3;

    private BdXMLEntityAttributes() {
    }
}
