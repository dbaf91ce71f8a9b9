/*
 * Passes DTD notation and unparsed-entity declarations to a native handler through static native
 * methods keyed by cObjectID, after checkNotReleased and a null check on name; release() does
 * nothing.
 */
package com.obdara.bdbe.xml.sax.jni;

import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;

import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;

class DTDHandlerImpl
    extends ObdaraUnknownImpl
    implements DTDHandler
{
    protected DTDHandlerImpl(long cOID) {
        super(cOID);
    }
    
    public void release() {
    }

    // DTDHandler  interface functions
    public void notationDecl(String name,
			     String publicId,
			     String systemId)
    throws SAXException {
        checkNotReleased();
        // Only name is required; publicId and systemId go to the native side as given, including
        // null.
        if(name == null) {
            throw new java.lang.NullPointerException();
        }
        notationDecl(cObjectID, name, publicId, systemId);
    }
    
    private static native void notationDecl(long cOID,
					    String name,
					    String publicId,
					    String systemId)
    throws SAXException;

    public void unparsedEntityDecl(String name,
				   String publicId,
				   String systemId,
				   String notationName)
    throws SAXException {
        checkNotReleased();
        // notationName, like the two identifiers, is passed on without a null check.
        if(name == null) {
            throw new java.lang.NullPointerException();
        }
        unparsedEntityDecl(cObjectID, name, publicId, systemId, notationName);
    }
    
    private static native void unparsedEntityDecl(long cOID,
						  String name,
						  String publicId,
						  String systemId,
						  String notationName)
    throws SAXException;
}
