package com.obdara.bdbe.xml;

/**
 * This file defines constants used by the BdXML XML library.
 */
public abstract class BdXMLConstants {
    /**
     * The current release number of the BdXML API.
     */
    public static short BDXML_VERSION = 0x0200;
    /**
     * Maximum length of an element local name.
     */
    public static short MAX_ELEMENT_LOCALNAME = 64;

    /**
     * MAX_ELEMENT_LOCALNAME bounds an element local name at 64; the error codes include one for a
     * local name over the allowed length.
     */
    private BdXMLConstants() {
	/* Prevent instantiation */
    }
}
