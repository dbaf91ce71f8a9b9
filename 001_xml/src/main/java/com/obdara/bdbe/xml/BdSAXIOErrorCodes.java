package com.obdara.bdbe.xml;

/**
 * This class defines error codes thrown from the BdSAXIO class.
 */
public abstract class BdSAXIOErrorCodes {
    /**
     * Incompatible between this BdSAXIO and the engine library.
     */
    public static int ERROR_BDSAXIO_INCOMPATIBLE_API_VERSION = -339869695;
    /** No such interface. Requested interface is not present. */
    public static int ERROR_BDSAXIO_NO_INTERFACE = -339869694;
    /** Not implemented. Requested function not implemented. */
    public static int ERROR_BDSAXIO_NOT_IMPLEMENTED = -339869693;
    /** File not found. */
    public static int ERROR_BDSAXIO_FILE_NOT_FOUND = -339869692;
    /**
     * Encoding not supported. The encoding name is not supported by the library.
     */
    public static int ERROR_BDSAXIO_ENCODING_NOT_SUPPORTED = -339869691;
    /**
     * Parse error, for example, cannot parse document or dtd.
     */
    public static int ERROR_BDSAXIO_PARSEERROR = -339869690;
    /** Document already exists. */
    public static int ERROR_BDSAXIO_DOCUMENT_EXISTS = -339869688;
    /** Element local-name has exceeded the maximum allowed length. */
    public static int ERROR_BDSAXIO_ELEMENT_LOCALNAME_SIZE = -339869687;
    /** Element QName has exceeded the maximum allowed length. */
    public static int ERROR_BDSAXIO_ELEMENT_QNAME_SIZE = -339869686;
    /** Attribute QName has exceeded the maximum allowed length. */
    public static int ERROR_BDSAXIO_ATTRIBUTE_QNAME_SIZE = -339869685;
    /**
     * A DTD mandatory attribute is using an already existing datatypeClass name.
     */
    public static int ERROR_BDSAXIO_DTD_MANDATORY_ATTRIBUTE_EXISTING_CLASS = -339869684;
    /** The license is expired. */
    public static int ERROR_BDSAXIO_LICENSE_EXPIRED = -339869683;

    /**
     * Hidden constructor.
     */
    private BdSAXIOErrorCodes() {
	/* Prevent instantiation */
    }
}
