/*
 * Passes SAX lexical events (comments, CDATA boundaries, DTD boundaries and entity boundaries) to
 * a native handler through static native methods keyed by cObjectID. Each event method calls
 * checkNotReleased and rejects a null name or char array; release() does nothing because the
 * owning import handler zeroes cObjectID.
 */
package com.obdara.bdbe.xml.sax.jni;

import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;

import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

class LexicalHandlerImpl
    extends ObdaraUnknownImpl
    implements LexicalHandler
{
    protected LexicalHandlerImpl(long cOID) {
        super(cOID);
    }
    
    public void release() {
    }
    
    public void comment(char[] ch,
			int start,
			int length)
    throws SAXException {
	
        checkNotReleased();
        if(ch == null) {
            throw new java.lang.NullPointerException();
        }
        // The full array becomes the String, and start and length are passed unchanged so the
        // native side selects the comment text; for example, start 2 and length 5 in an 8-char
        // array select characters 2 to 6.
        String com = new String(ch);
        comment(cObjectID, com, start, length);
    }
    
    private static native void comment(long cOID,
				       String com,
				       int start,
				       int length)
    throws SAXException;

    /**
     * The CDATA and end-of-DTD events carry no data beyond the handler id.
     */
    public void endCDATA()
    throws SAXException {
        checkNotReleased();
        endCDATA(cObjectID);
    }
    
    private static native void endCDATA(long cOID)
    throws SAXException;
    

    public void endDTD()
	throws SAXException {
	checkNotReleased();
	endDTD(cObjectID);
    }

    private static native void endDTD(long cOID)
	throws SAXException;

    
    public void endEntity(String name)
	throws SAXException {
        checkNotReleased();
        // The entity name is required for the native call.
        if(name == null) {
            throw new java.lang.NullPointerException();
        }
        endEntity(cObjectID, name);
    }
    
    private static native void endEntity(long cOID,
					 String name)
    throws SAXException;
    
    public void startCDATA()
    throws SAXException {
	
        checkNotReleased();
	
        startCDATA(cObjectID);
        
    }
    
    private static native void startCDATA(long cOID)
    throws SAXException;
    
    
    public void startDTD(String name,
			 String publicId,
			 String systemId)
    throws SAXException {
        checkNotReleased();
        // Only the DTD name is required; publicId and systemId may be null and are passed on as
        // given.
        if(name == null) {
            throw new java.lang.NullPointerException();
        }

        startDTD(cObjectID, name, publicId, systemId);
    }
    
    private static native void startDTD(long cOID,
					String name,
					String publicId,
					String systemId)
    throws SAXException;

    public void startEntity(String name)
	throws SAXException {
        checkNotReleased();
        // A null entity name throws before the native call, as it does in endEntity.
        if(name == null) {
            throw new java.lang.NullPointerException();
        }
        startEntity(cObjectID, name);
    }
    
    private static native void startEntity(long cOID,
					   String name)
    throws SAXException;
}
