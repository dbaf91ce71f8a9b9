/*
 * Static short attribute number for character content; the private constructor blocks instances.
 */
package com.obdara.bdbe.xml.def;

public abstract class BdXMLCharactersAttributes {
    public static short CHARACTERS_ATTRIBUTES_CONTENT = 2;

    private BdXMLCharactersAttributes() {
    }
}
