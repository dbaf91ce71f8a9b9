/*
 * Forwards DTD, declaration and lexical SAX events to a native object identified by a handle, and
 * runs every call while holding the lock of the owning BdbeDB instance. The constructor registers
 * the wrapper with the database and builds the DTD wrapper on the same handle. The declaration and
 * lexical wrappers are obtained on first use by querying the native object for those interfaces.
 * release() clears the handles of all existing wrappers, unregisters from the database and closes
 * it once nothing registered remains.
 */
package com.obdara.bdbe.xml.sax.jni;

import com.obdara.ObdaraIf;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.bdbe.xml.jni.ObdaraUnknownNative;
import com.obdara.util.ObjectCreationListener;

import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

public class BdXMLDTDDropHandlerNative extends ObdaraUnknownImpl
    implements DTDHandler, DeclHandler, LexicalHandler {

    /**
     * db must implement ObjectCreationListener; otherwise the cast throws ClassCastException
     * before any field is set.
     */
    public BdXMLDTDDropHandlerNative( long cID, BdbeDB db ) {
        super(cID);
        ((ObjectCreationListener)db).objectCreated( this );
        this.db = db;
        // The DTD wrapper reuses cID directly instead of querying an interface, so notationDecl
        // and unparsedEntityDecl do not call checkNotReleased in this class.
        dtdHandler = new DTDHandlerImpl( cID );
    }


    public void attributeDecl( java.lang.String eName, java.lang.String aName, java.lang.String type,
        java.lang.String valueDefault, java.lang.String value ) throws SAXException {
        // Locking on db keeps these calls from interleaving with any other code that synchronises
        // on the same database object.
        synchronized( db ) {
            getDeclHandler().attributeDecl( eName, aName, type, valueDefault, value );
        }
    }
    
    public void comment( char[] ch, int start, int length) throws SAXException {
        synchronized( db ) {
            getLexicalHandler().comment( ch, start, length );
        }
    }
    
    public void elementDecl( java.lang.String name, java.lang.String model) throws SAXException {
        synchronized( db ) {
            getDeclHandler().elementDecl( name, model );
        }
    }
    
    public void endCDATA() throws SAXException {
        synchronized( db ) {
            getLexicalHandler().endCDATA();
        }
    }
    
    public void endDTD() throws SAXException {
        synchronized( db ) {
            getLexicalHandler().endDTD();
        }
    }
    
    public void endEntity( java.lang.String name) throws SAXException {
        synchronized( db ) {
            getLexicalHandler().endEntity( name );
        }
    }
    
    public void externalEntityDecl( java.lang.String name, java.lang.String publicId, java.lang.String systemId) throws SAXException {
        synchronized( db ) {
            getDeclHandler().externalEntityDecl( name, publicId, systemId );
        }
    }
    

    /**
     * Runs checkNotReleased before querying, so a released handler is not queried. A
     * BdXMLException is rethrown as an unchecked RuntimeException carrying only its message,
     * because the callers declare only SAXException.
     */
    private DeclHandlerImpl getDeclHandler() {
        if ( declHandler == null ) {
            checkNotReleased();
            try {
                declHandler = new DeclHandlerImpl( ObdaraUnknownNative.queryInterface(cObjectID,ObdaraIf.OBDARA_IF_SAX_DECLHANDLER));
                // nativeRelease is called on the new wrapper right away; release() later only
                // zeroes its handle and does not release it again.
                declHandler.nativeRelease();
            } catch ( BdXMLException exc ) {
                throw new RuntimeException( exc.getMessage() );
            }
        }
        return declHandler;
    }

    /**
     * Uses the same lazy query as getDeclHandler, here for the lexical interface; the cached
     * result means the query runs at most once while it succeeds.
     */
    private LexicalHandlerImpl getLexicalHandler() {
        if ( lexicalHandler == null ) {
            checkNotReleased();
            try {
                lexicalHandler = new LexicalHandlerImpl( ObdaraUnknownNative.queryInterface(cObjectID, ObdaraIf.OBDARA_IF_SAX_LEXICALHANDLER ) );
                lexicalHandler.nativeRelease();
            } catch ( BdXMLException exc ) {
                throw new RuntimeException( exc.getMessage() );
            }
        }
        return lexicalHandler;
    }

    public void internalEntityDecl( java.lang.String name, java.lang.String value) throws SAXException {
        synchronized( db ) {
            getDeclHandler().internalEntityDecl( name, value );
        }
    }
    
    public void notationDecl( java.lang.String name, java.lang.String publicId, java.lang.String systemId) throws SAXException {
        synchronized( db ) {
            dtdHandler.notationDecl( name, publicId, systemId );
        }
    }

    /**
     * Runs under the db lock, so unregistering and the check-then-close decision cannot interleave
     * with SAX calls on this handler or with another release synchronised on db.
     */
    public void release() {
        synchronized( db ) {
            // The DTD wrapper always exists because the constructor builds it; the lazy wrappers
            // are cleared only if they were created.
            dtdHandler.cObjectID = 0;
            if ( lexicalHandler != null ) {
                lexicalHandler.cObjectID = 0;
            }
            if ( declHandler != null ) {
                declHandler.cObjectID = 0;
            }
            BdbeImpl.release( db, this );
            // Closes the database only after this handler has been removed, and only when BdbeImpl
            // reports that nothing registered with db remains.
            if ( BdbeImpl.everyThingReleased( db ) ) {
                db.close();
            }
        }
    }
    
    public void startCDATA() throws SAXException {
        synchronized( db ) {
            getLexicalHandler().startCDATA();
        }
    }
    
    public void startDTD( java.lang.String name, java.lang.String publicId, java.lang.String systemId) throws SAXException {
        synchronized( db ) {
            getLexicalHandler().startDTD( name, publicId, systemId );
        }
    }
    
    public void startEntity( java.lang.String name) throws SAXException {
        synchronized( db ) {
            getLexicalHandler().startEntity( name );
        }
    }
    
    public void unparsedEntityDecl( java.lang.String name, java.lang.String publicId, java.lang.String systemId, java.lang.String notationName) throws SAXException {
        synchronized( db ) {
            dtdHandler.unparsedEntityDecl( name, publicId, systemId, notationName );
        }
    }
    
    private LexicalHandlerImpl lexicalHandler;

    private DeclHandlerImpl declHandler;

    private DTDHandlerImpl dtdHandler;

    /**
     * This is the owning database: it is registered with in the constructor, used as the lock for
     * every call, and closed by release().
     */
    BdbeDB db;

}
