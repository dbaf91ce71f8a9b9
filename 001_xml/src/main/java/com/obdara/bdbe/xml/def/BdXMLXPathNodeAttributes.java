package com.obdara.bdbe.xml.def;

/**
 * Static short attribute number 1 for whether an XPath node lies in a text sequence.
 */
public abstract class BdXMLXPathNodeAttributes {
    public static short XPATHNODE_ATTRIBUTES_ISINTEXTSEQUENCE = 1;

    private BdXMLXPathNodeAttributes() {
    }
}
