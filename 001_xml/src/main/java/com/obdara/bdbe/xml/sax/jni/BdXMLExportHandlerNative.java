/*
 * Presents one native export object as a full set of SAX handler interfaces plus the
 * import-handler extension, forwarding each callback to a small wrapper bound to a native handle.
 * The content wrapper is built eagerly on the object's own handle. The declaration, lexical, DTD,
 * entity-resolver and import wrappers are each obtained on first use by querying the native object
 * for that interface, then cached. No call takes a lock. release() drops one native reference and
 * clears the handle of every existing wrapper only when the returned count reaches zero.
 */
package com.obdara.bdbe.xml.sax.jni;

import com.obdara.ObdaraIf;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.bdbe.xml.jni.ObdaraUnknownNative;
import com.obdara.bdbe.xml.sax.BdXMLImportHandler;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

public class BdXMLExportHandlerNative extends ObdaraUnknownImpl
    implements BdXMLImportHandler,
               ContentHandler,DTDHandler,EntityResolver,DeclHandler,LexicalHandler {
       
    /**
     * cID is the native object handle; the content wrapper shares it, and release() zeroes both
     * together.
     */
    public BdXMLExportHandlerNative( long cID ) {
        super( cID );
        contentHandler = new ContentHandlerImpl( cID );
    }
        
    public void attributeDecl( java.lang.String eName, java.lang.String aName, java.lang.String type, java.lang.String valueDefault, java.lang.String value) throws SAXException {
        getDeclHandler().attributeDecl( eName, aName, type, valueDefault, value );
    }

    /**
     * Content events go straight to the eager wrapper with no checkNotReleased here, whereas a
     * lazily created wrapper's first use checks the handle.
     */
    public void characters( char[] ch, int start, int length) throws SAXException {
        contentHandler.characters( ch, start, length );
    }
    
    public void comment( char[] ch, int start, int length) throws SAXException {
        getLexicalHandler().comment( ch, start, length );
    }
    
    public void elementDecl( java.lang.String name, java.lang.String model) throws SAXException {
        getDeclHandler().elementDecl( name, model );
    }

    public void endCDATA() throws SAXException {
        getLexicalHandler().endCDATA();
    }

    public void endDocument() throws SAXException {
        contentHandler.endDocument();
    }
    
    public void endDTD() throws SAXException {
        getLexicalHandler().endDTD();
    }

    public void endElement( java.lang.String namespaceURI, java.lang.String localName, java.lang.String qName) throws SAXException {
        contentHandler.endElement( namespaceURI,localName,qName );
    }
    
    public void endEntity( java.lang.String name) throws SAXException {
        getLexicalHandler().endEntity( name );
    }

    public void endPrefixMapping( java.lang.String prefix) throws SAXException {
        contentHandler.endPrefixMapping( prefix );
    }

    public void externalEntityDecl( java.lang.String name, java.lang.String publicId, java.lang.String systemId) throws SAXException {
        getDeclHandler().externalEntityDecl( name,publicId,systemId );
    }
    
    /**
     * Queries the declaration interface on first use after checkNotReleased, then returns the
     * cached wrapper. A BdXMLException becomes a RuntimeException with the same message, because
     * the callers declare only SAXException.
     */
    private DeclHandlerImpl getDeclHandler() {
        if ( declHandler == null ) {
            checkNotReleased();
            try {
                declHandler = new DeclHandlerImpl( ObdaraUnknownNative.queryInterface(cObjectID,ObdaraIf.OBDARA_IF_SAX_DECLHANDLER));
                // nativeRelease is called on each newly queried wrapper straight away; release()
                // later only sets such wrappers' handles to 0 and never releases them again.
                declHandler.nativeRelease();
            } catch ( BdXMLException exc ) {
                throw new RuntimeException( exc.getMessage() );
            }
        }
        return declHandler;
    }

    /**
     * Uses the same lazy query as getDeclHandler, here for the DTD interface behind notationDecl
     * and unparsedEntityDecl.
     */
    private DTDHandlerImpl getDTDHandler() {
        if ( dtdHandler == null ) {
            checkNotReleased();
            try {
                dtdHandler = new DTDHandlerImpl( ObdaraUnknownNative.queryInterface(cObjectID,ObdaraIf.OBDARA_IF_SAX_DTDHANDLER));
                dtdHandler.nativeRelease();
            } catch ( BdXMLException exc ) {
                throw new RuntimeException( exc.getMessage() );
            }
        }
        return dtdHandler;
    }

    /**
     * Uses the same lazy query for the entity-resolver interface; resolveEntity returns whatever
     * InputSource that wrapper gives back.
     */
    private EntityResolverImpl getEntityResolver() {
        if ( entityResolver == null ) {
            checkNotReleased();
            try {
                entityResolver = new EntityResolverImpl( ObdaraUnknownNative.queryInterface(cObjectID,ObdaraIf.OBDARA_IF_SAX_ENTITYRESOLVER));
                entityResolver.nativeRelease();
            } catch ( BdXMLException exc ) {
                throw new RuntimeException( exc.getMessage() );
            }
        }
        return entityResolver;
    }

    /**
     * Uses the same lazy query for the import interface behind setDocumentName,
     * setPreserveWhiteSpace and xmlDeclaration.
     */
    private BdXMLImportHandlerImpl getImportHandler() {
        if ( importHandler == null ) {
            checkNotReleased();
            try {
                importHandler = new BdXMLImportHandlerImpl( ObdaraUnknownNative.queryInterface(cObjectID,ObdaraIf.OBDARA_IF_SAX_IMPORTHANDLER));
                importHandler.nativeRelease();
            } catch ( BdXMLException exc ) {
                throw new RuntimeException( exc.getMessage() );
            }
        }
        return importHandler;
    }

    /**
     * Uses the same lazy query for the lexical interface behind comment, the CDATA, DTD and entity
     * boundaries.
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
    
    public void ignorableWhitespace( char[] ch, int start, int length) throws SAXException {
        contentHandler.ignorableWhitespace( ch,start,length );
    }

    public void internalEntityDecl( java.lang.String name, java.lang.String value) throws SAXException {
        getDeclHandler().internalEntityDecl( name,value );
    }

    public void notationDecl( java.lang.String name, java.lang.String publicId, java.lang.String systemId) throws SAXException {
        getDTDHandler().notationDecl( name,publicId,systemId );
    }
    
    public void processingInstruction( java.lang.String target, java.lang.String data) throws SAXException {
        contentHandler.processingInstruction( target, data );
    }

    /**
     * Drops one native reference; the Java-side handles are cleared only when that reference was
     * the last.
     */
    public void release() {
        // A handle of 0 means an earlier release already reached zero, so a second call fails
        // before passing 0 to native code.
        if ( cObjectID == 0 ) {
            throw new RuntimeException("Attempted to release object that has already been deleted");
        }
        int refcount = nativeRelease();            
        // If nativeRelease returns 1, every handle is left intact and later calls still work; if
        // it returns 0, this object and all created wrappers get handle 0.
        if ( refcount == 0 ) {
            cObjectID = 0;
            contentHandler.cObjectID = 0;
            // Wrappers that were never queried are still null and are skipped.
            if ( lexicalHandler != null ) {
                lexicalHandler.cObjectID = 0;
            }
            if ( declHandler != null ) {
                declHandler.cObjectID = 0;
            }
            if ( dtdHandler != null ) {
                dtdHandler.cObjectID = 0;
            }
            if ( entityResolver != null ) {
                entityResolver.cObjectID = 0;
            }
            if ( importHandler != null ) {
                importHandler.cObjectID = 0;
            }
        }
    }

    /**
     * The first entity lookup triggers the interface query, so a failed query surfaces here as a
     * RuntimeException rather than an IOException or SAXException.
     */
    public InputSource resolveEntity( java.lang.String publicId, java.lang.String systemId) throws IOException, SAXException {
        return getEntityResolver().resolveEntity( publicId,systemId );
    }
    
    public void setDocumentLocator( Locator locator ) {
        contentHandler.setDocumentLocator( locator );
    }

    /**
     * The import wrapper does the null check and throws NullPointerException before calling native
     * code.
     */
    public void setDocumentName( String name ) {
        getImportHandler().setDocumentName( name ); 
    }

    public void setPreserveWhiteSpace( boolean preserveWhiteSpace ) {
        getImportHandler().setPreserveWhiteSpace( preserveWhiteSpace );
    }
    
    public void skippedEntity( java.lang.String name) throws SAXException {
        contentHandler.skippedEntity( name );
    }

    public void startCDATA() throws SAXException {
        getLexicalHandler().startCDATA();
    }

    public void startDocument() throws SAXException {
        contentHandler.startDocument();
    }
    
    public void startDTD( java.lang.String name, java.lang.String publicId, java.lang.String systemId) throws SAXException {
        getLexicalHandler().startDTD( name,publicId,systemId );
    }
    
    public void startElement( java.lang.String namespaceURI, java.lang.String localName, java.lang.String qName, Attributes atts) throws SAXException {
        contentHandler.startElement( namespaceURI,localName,qName,atts );
    }

    public void startEntity( java.lang.String name) throws SAXException {
        getLexicalHandler().startEntity( name );
    }
    
    public void startPrefixMapping( java.lang.String prefix, java.lang.String uri ) throws SAXException {
        contentHandler.startPrefixMapping( prefix, uri );
    }

    public void unparsedEntityDecl( java.lang.String name, java.lang.String publicId, java.lang.String systemId, java.lang.String notationName) throws SAXException {
        getDTDHandler().unparsedEntityDecl( name,publicId,systemId, notationName );
    }
    

    /**
     * Forwards to the lazily queried import interface, passing version, encoding and standalone
     * unchanged.
     */
    public void xmlDeclaration( java.lang.String version, java.lang.String encoding, int standalone) {
        getImportHandler().xmlDeclaration( version,encoding,standalone );
    }

    /**
     * These wrappers stay null until their getter first queries the native object; release()
     * zeroes the handle only of those that are not null.
     */
    private LexicalHandlerImpl lexicalHandler; 
    private DeclHandlerImpl declHandler;
    private DTDHandlerImpl dtdHandler;
    private EntityResolverImpl entityResolver;
    private BdXMLImportHandlerImpl importHandler;
    /**
     * This wrapper is created in the constructor, so it is never null and release() always clears
     * it.
     */
    private ContentHandlerImpl contentHandler;

}
