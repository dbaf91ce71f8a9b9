package com.obdara.bdbe.xml;

/**
 * This class defines error codes thrown from the XPath implementations.
 */
public abstract class BDXPATHErrorCodes {
    /** XPath Exception <code>XPATH_INVALID_EXPRESSION_ERR</code>. */
    public static int XPATH_INVALID_EXPRESSION_ERR = -340000767;
    /** XPath Exception <code>XPATH_TYPE_ERR</code>. */
    public static int XPATH_TYPE_ERR = -340000766;

    /**
     * Hidden constructor.
     */
    private BDXPATHErrorCodes() {
	/* Prevent instantiation */
    }
}
