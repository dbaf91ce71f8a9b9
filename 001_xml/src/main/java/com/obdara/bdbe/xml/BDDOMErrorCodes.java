package com.obdara.bdbe.xml;

/**
 * This class defines error codes thrown from the DOM classes.
 */
public abstract class BDDOMErrorCodes {
    /** DOM Exception <code>DOM_INDEX_SIZE_ERR</code>. */
    public static int DOM_INDEX_SIZE_ERR = -340066303;
    /** DOM Exception <code>DOM_DOMSTRING_SIZE_ERR</code>. */
    public static int DOM_DOMSTRING_SIZE_ERR = -340066302;
    /** DOM Exception <code>DOM_HIERARCHY_REQUEST_ERR</code>. */
    public static int DOM_HIERARCHY_REQUEST_ERR = -340066301;
    /** DOM Exception <code>DOM_WRONG_DOCUMENT_ERR</code>. */
    public static int DOM_WRONG_DOCUMENT_ERR = -340066300;
    /** DOM Exception <code>DOM_INVALID_CHARACTER_ERR</code>. */
    public static int DOM_INVALID_CHARACTER_ERR = -340066299;
    /** DOM Exception <code>DOM_NO_DATA_ALLOWED_ERR</code>. */
    public static int DOM_NO_DATA_ALLOWED_ERR = -340066298;
    /** DOM Exception <code>DOM_NO_MODIFICATION_ALLOWED_ERR</code>. */
    public static int DOM_NO_MODIFICATION_ALLOWED_ERR = -340066297;
    /** DOM Exception <code>DOM_NOT_FOUND_ERR</code>. */
    public static int DOM_NOT_FOUND_ERR = -340066296;
    /** DOM Exception <code>DOM_NOT_SUPPORTED_ERR</code>. */
    public static int DOM_NOT_SUPPORTED_ERR = -340066295;
    /** DOM Exception <code>DOM_INUSE_ATTRIBUTE_ERR</code>. */
    public static int DOM_INUSE_ATTRIBUTE_ERR = -340066294;
    /** DOM Exception <code>DOM_INVALID_STATE_ERR</code>. */
    public static int DOM_INVALID_STATE_ERR = -340066293;
    /** DOM Exception <code>DOM_SYNTAX_ERR</code>. */
    public static int DOM_SYNTAX_ERR = -340066292;
    /** DOM Exception <code>DOM_INVALID_MODIFICATION_ERR</code>. */
    public static int DOM_INVALID_MODIFICATION_ERR = -340066291;
    /** DOM Exception <code>DOM_NAMESPACE_ERR</code>. */
    public static int DOM_NAMESPACE_ERR = -340066290;
    /** DOM Exception <code>DOM_INVALID_ACCESS_ERR</code>. */
    public static int DOM_INVALID_ACCESS_ERR = -340066289;
    /** DOM Exception <code>DOM_INVALID_PARAMETERS</code>. */
    public static int DOM_INVALID_PARAMETERS = -340066288;
    /** Informational code: a DOM call returned null. */
    public static int INFO_BDDOM_RETURNED_NULL = 1807417544;

    /**
     * DOM codes run consecutively from -340066303 up to -340066288, one step per code; a new code
     * should take the next value without reusing one. The informational code is positive, unlike
     * the negative error codes. The fields are not final, so callers can reassign them.
     */
    private BDDOMErrorCodes() {
	/* Prevent instantiation */
    }
}
