package com.obdara.bdbe.xml;

/**
 * Flags that define the behavior when creating a database.
 */
public abstract class BdXMLCreateFlags {
    /**
     * Delete any existing database with the same name.
     */
    public static int BDXML_CR_CREATE_ALWAYS = 0x0001;
    /**
     * Track the database.
     */
    public static int BDXML_CR_TRACK = 0x0004;

    /**
     * The create flags are bit values, 0x0001 and 0x0004, that can be OR-ed into the flags
     * argument of createXMLDatabase.
     */
    private BdXMLCreateFlags() {
	/* Prevent instantiation */
    }
}
