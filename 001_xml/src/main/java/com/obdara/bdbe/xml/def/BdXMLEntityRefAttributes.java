/*
 * Static short attribute number 1 for the entity a reference points to.
 */
package com.obdara.bdbe.xml.def;

public abstract class BdXMLEntityRefAttributes {
    public static short ENTITY_REF_ATTRIBUTES_ENTITYOID = 1;

    private BdXMLEntityRefAttributes() {
    }
}
