package com.obdara.bdbe.xml;

/**
 * Specifies how data is persistent.
 */
public abstract class BdXMLPersistencyFlags {
    /**
     * Transactions are allowed.
     */
    public static int BDXML_PF_TRANSACTIONS = 0x10000;
    /**
     * Transactions are not allowed at all.
     */
    public static int BDXML_PF_NO_TRANSACTIONS = 0x20000;
    /**
     * All operations are committed directly when there is no ongoing explicitly started
     * transaction.
     */
    public static int BDXML_PF_EAGER_TRANSACTIONS = 0x40000;
    /**
     * Operations are committed lazily.
     */
    public static int BDXML_PF_LAZY_TRANSACTIONS = 0x80000;
    /**
     * Use main memory only.
     */
    public static int BDXML_PF_IN_MEMORY = 0x100000;
    /**
     * The mask value of the flags.
     */
    public static int BDXML_PF_ALL = BDXML_PF_TRANSACTIONS | BDXML_PF_NO_TRANSACTIONS
	    | BDXML_PF_EAGER_TRANSACTIONS | BDXML_PF_LAZY_TRANSACTIONS | BDXML_PF_IN_MEMORY;

    /**
     * The persistency flags occupy bits 0x10000 to 0x100000, above the open and create flags, so
     * they can share one int; BDXML_PF_ALL is 0x1F0000. BDXML_PF_ALL is computed when the class is
     * initialized, so reassigning a flag later does not update it.
     */
    private BdXMLPersistencyFlags() {
	/* Prevent instantiation */
    }
}
