package com.obdara.bdbe.xml;

/**
 * This class defines error codes thrown from any of the implementations of the BdXML classes
 * represented in "com.obdara.bdbe.xml" package.
 */
public abstract class BdXMLErrorCodes {
    /**
     * A namespace could not be resolved.
     */
    public static int ERROR_BDXML_UNRESOLVED_NAMESPACE = -340131837;
    /**
     * No such interface. Requested interface is not present.
     */
    public static int ERROR_BDXML_NO_INTERFACE = -340131836;
    /**
     * The node read by the cursor is of the wrong node type.
     */
    public static int ERROR_BDXML_WRONG_NODE_TYPE = -340131835;
    /** Not implemented. Requested function not implemented. */
    public static int ERROR_BDXML_NOT_IMPLEMENTED = -340131834;
    /** Document already exists. */
    public static int ERROR_BDXML_DOCUMENT_EXISTS = -340131833;
    /**
     * No more data to read.
     */
    public static int ERROR_BDXML_NO_MORE_DATA = -340131831;
    /** Attribute QName has exceeded the maximum allowed length. */
    public static int ERROR_BDXML_ATTRIBUTE_QNAME_SIZE = -340131827;
    /** Element local-name has exceeded the maximum allowed length. */
    public static int ERROR_BDXML_ELEMENT_LOCALNAME_SIZE = -340131825;
    /**
     * Incompatible between this BdXML and the engine library.
     */
    public static int ERROR_BDXML_INCOMPATIBLE_API_VERSION = -340131823;
    /** The database already exists. */
    public static int ERROR_BDXML_DB_EXISTS = -340131822;
    /**
     * The database is read-only.
     */
    public static int ERROR_BDXML_READ_ONLY = -340131821;
    /** Database doesn't exist. */
    public static int ERROR_BDXML_DB_NOT_FOUND = -340131820;
    /**
     * The license is expired.
     */
    public static int ERROR_BDXML_LICENSE_EXPIRED = -340131819;
    /**
     * Transaction already active.
     */
    public static int ERROR_BDXML_TRANSACTION_ACTIVE = -340131813;
    /**
     * No transaction active. A transaction must be active for this operation.
     */
    public static int ERROR_BDXML_NO_TRANSACTION = -340131812;
    /**
     * Concurrency conflict.
     */
    public static int ERROR_BDXML_CONCURRENCY_CONFLICT = -340131811;
    /** The operation is not supported. */
    public static int ERROR_BDXML_NOT_SUPPORTED = -340131810;
    /**
     * Unknown object. The object handle was not recognized.
     */
    public static int ERROR_BDXML_NO_OBJECT = -340131809;
    /**
     * No namespace map has been defined.
     */
    public static int ERROR_BDXML_NO_NAMESPACEMAP = -340131807;
    /**
     * The encoding is not supported by the library.
     */
    public static int ERROR_BDXML_ENCODING_NOT_SUPPORTED = -340131806;
    /** Not an XML database - The database is not an XML database. */
    public static int ERROR_BDXML_NOT_XMLDATABASE = -340131805;
    /**
     * A bad XML-name.
     */
    public static int ERROR_BDXML_BAD_XML_NAME = -340131804;
    /**
     * The document can't be exported using the specified encoding.
     */
    public static int ERROR_BDXML_WRONG_ENCODING_EXPORT = -340131803;
    /** Document not found - The document does not exist. */
    public static int ERROR_BDXML_DOCUMENT_NOT_FOUND = -340131802;
    /** Element QName has exceeded the maximum allowed length. */
    public static int ERROR_BDXML_ELEMENT_QNAME_SIZE = -340131801;
    /**
     * A DTD mandatory attribute is using an already existing datatypeClass name.
     */
    public static int ERROR_BDXML_DTD_MANDATORY_ATTRIBUTE_EXISTING_CLASS = -340131800;
    /** Null value. */
    public static int INFO_BDXML_NULL = 1807351910;

    /**
     * Hidden constructor.
     */
    private BdXMLErrorCodes() {
	/* Prevent instantiation */
    }
}
