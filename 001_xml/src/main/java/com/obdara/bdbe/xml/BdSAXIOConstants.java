package com.obdara.bdbe.xml;

/**
 * This file defines constants used by the BdSAXIO XML library.
 */
public abstract class BdSAXIOConstants {
    /**
     * The current release number of the BdSAXIO API.
     */
    public static short BDSAXIO_VERSION = 0x0200;

    /**
     * The version is 0x0200, the same value as BdXMLConstants.BDXML_VERSION.
     */
    private BdSAXIOConstants() {
	/* Prevent instantiation */
    }
}
