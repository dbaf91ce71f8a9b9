/*
 * Comment node that adds nothing to the shared CharacterData behaviour.
 */
package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;

import org.w3c.dom.Comment;

class DOMComment extends DOMCharacterData implements Comment {
    DOMComment(long cID, BdbeDB database) {
        super(cID, database);
    }
}
