package com.obdara.bdbe.xml;

/**
 * Flags that define the behavior when opening a database.
 */
public abstract class BdXMLOpenFlags {
    /**
     * Open database in read-only mode.
     */
    public static int BDXML_OF_READONLY = 0x01;
    /**
     * Open database in exclusive mode.
     */
    public static int BDXML_OF_EXCLUSIVE = 0x02;
    /**
     * Track the database.
     */
    public static int BDXML_OF_TRACK = 0x04;

    /**
     * The open flags are separate bits, 0x01, 0x02 and 0x04, so they can be combined, for example
     * 0x01 | 0x04 = 0x05 for read-only and tracked.
     */
    private BdXMLOpenFlags() {
	/* Prevent instantiation */
    }
}
