/*
 * Passes DTD element, attribute and entity declarations to a native handler through static native
 * methods keyed by cObjectID. Each method calls checkNotReleased and requires only the names that
 * identify the declaration. release() does nothing, since the owning import handler clears
 * cObjectID.
 */
package com.obdara.bdbe.xml.sax.jni;

import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;

import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;

class DeclHandlerImpl
    extends ObdaraUnknownImpl
    implements DeclHandler
{
    protected DeclHandlerImpl(long cOID) {
        super(cOID);
    }
    
    public void release() {
    }

    public void attributeDecl(String eName,
			      String aName,
			      String type,
			      String mode,
			      String value)
    throws SAXException {
        checkNotReleased();
	
        // mode and value may be null (no default, or #IMPLIED/#REQUIRED), and so may type:
        // BdXMLReader has none to report, the native side takes CDATA.
        if(eName == null || aName == null) {
            throw new java.lang.NullPointerException();
        }
	
        // The native attributeDecl declares no SAXException, unlike the other native methods in
        // this class.
        attributeDecl(cObjectID, eName, aName, type, mode, value);
        
    }
    
    private static native void attributeDecl(long cOID,
					     String eName,
					     String aName,
					     String type,
					     String mode,
					     String value);

    
    public void elementDecl(String name, String model)
    throws SAXException {
	
        checkNotReleased();
	
        // The model may be null: BdXMLReader has none to report, the native side takes ANY.
        if(name == null) {
            throw new java.lang.NullPointerException();
        }
        // name is required, and model may be null.
        elementDecl(cObjectID, name, model);
    }
    
    private static native void elementDecl(long cOID,
					   String name,
					   String model)
    throws SAXException;

    public void externalEntityDecl(String name,
				   String publicId,
				   String systemId)
    throws SAXException {
        checkNotReleased();
        if(name == null) {
            throw new java.lang.NullPointerException();
        }
        // Either identifier may be null; only name is checked.
        externalEntityDecl(cObjectID, name, publicId, systemId);
    }
    
    private static native void externalEntityDecl(long cOID,
						  String name,
						  String publicId,
						  String systemId)
    throws SAXException;

    
    public void internalEntityDecl(String name, String value)
    throws SAXException {
        checkNotReleased();
        // Unlike externalEntityDecl, an internal entity must have both a name and a non-null
        // replacement value.
        if(name == null || value == null) {
            throw new java.lang.NullPointerException();
        }
        internalEntityDecl(cObjectID, name, value);
    }
    
    private static native void internalEntityDecl(long cOID,
						  String name,
						  String value)
    throws SAXException;
}
