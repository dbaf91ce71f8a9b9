/*
 * Binds the import-handler calls to static native functions, passing this wrapper's cObjectID
 * handle with each call after checkNotReleased confirms it is still live.
 */
package com.obdara.bdbe.xml.sax.jni;

import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.bdbe.xml.sax.BdXMLImportHandler;

class BdXMLImportHandlerImpl extends ObdaraUnknownImpl implements BdXMLImportHandler {
    
    /**
     * Constructor for JNI level
     */
    protected BdXMLImportHandlerImpl(long cID){
        super(cID);
    }

    /**
     * Does nothing; the export handler that creates this wrapper zeroes its cObjectID when its own
     * native count reaches zero.
     */
    public void release() {
    }
    
    private native static void setDocumentName( long pObj, String documentName );
    
    public void setDocumentName( String documentName ) {
        checkNotReleased();
        // A null name is rejected here, after the release check, so the native call never receives
        // null.
        if ( documentName == null ) {
            throw new NullPointerException();
        } else {
            setDocumentName( cObjectID, documentName );
        }
    }

    private native static void setPreserveWhiteSpace(long pObj, boolean preserveWhiteSpace);

    public void setPreserveWhiteSpace(boolean preserveWhiteSpace) {
        checkNotReleased();

        setPreserveWhiteSpace(cObjectID, preserveWhiteSpace);
    }

    private native static void xmlDeclaration( long objectID, java.lang.String version,java.lang.String encoding, int standalone);
    
    public void xmlDeclaration( java.lang.String version, java.lang.String encoding, int standalone) {
        checkNotReleased();
        xmlDeclaration( cObjectID, version, encoding, standalone );
    }
        
}
