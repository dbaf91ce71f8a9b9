/*
 * CDATA section node that reuses all of DOMText's behaviour and adds only the CDATASection type.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;

import org.w3c.dom.CDATASection;

class DOMCDATASection extends DOMText implements CDATASection {
    DOMCDATASection(long cID, BdbeDB database) {
        super(cID, database);
    }
}
