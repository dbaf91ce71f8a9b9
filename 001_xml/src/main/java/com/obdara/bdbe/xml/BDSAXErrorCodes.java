package com.obdara.bdbe.xml;

/**
 * This class defines error codes thrown from SAX parser.
 */
public abstract class BDSAXErrorCodes {
    /**
     * Inputsource used in parse(InputSource source) was not acceptable.
     */
    public static int ERROR_BDSAX_UNACCEPTABLE_INPUTSOURCE = -339935231;

    /**
     * Codes from this class are negative, like the DOM and XPath codes; the class is abstract and
     * its constructor private, so it cannot be instantiated.
     */
    private BDSAXErrorCodes() {
	/* Prevent instantiation */
    }
}
