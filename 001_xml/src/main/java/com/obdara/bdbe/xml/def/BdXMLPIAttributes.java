/*
 * Static short attribute number 2 for processing-instruction data.
 */
package com.obdara.bdbe.xml.def;

public abstract class BdXMLPIAttributes {
    public static short PI_ATTRIBUTES_DATA = 2;

    private BdXMLPIAttributes() {
    }
}
