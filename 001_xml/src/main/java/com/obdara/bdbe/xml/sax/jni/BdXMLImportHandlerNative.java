/*
 * Wraps a native import handler, identified by cObjectID, so that it can be used as a SAX
 * ContentHandler, DTDHandler, EntityResolver, DeclHandler and LexicalHandler. Each SAX callback
 * locks db and passes the call to a wrapper for that interface. The wrapper is built the first
 * time it is needed, by querying the native object for that interface. The calls specific to
 * BdXMLImportHandler go to importHandler, which the constructor builds right away. release()
 * detaches the native id from every wrapper built so far, unregisters this object from db, and
 * closes db once nothing registered is left.
 */
package com.obdara.bdbe.xml.sax.jni;

import com.obdara.ObdaraIf;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;
import com.obdara.bdbe.xml.jni.ObdaraUnknownNative;
import com.obdara.bdbe.xml.sax.BdXMLImportHandler;
import com.obdara.util.ObjectCreationListener;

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

public class BdXMLImportHandlerNative extends ObdaraUnknownImpl
			   implements BdXMLImportHandler, ContentHandler,
			   DTDHandler, EntityResolver, DeclHandler, LexicalHandler {
    
    /**
     * Each interface wrapper stays null until its getter first runs; release() relies on that null
     * to skip wrappers that were never created.
     */
    private ContentHandlerImpl contentHandler;
    private DeclHandlerImpl declHandler;
    private DTDHandlerImpl dtdHandler;
    private EntityResolverImpl entityResolver;
    private BdXMLImportHandlerImpl importHandler;
    private LexicalHandlerImpl lexicalHandler;
    

    /**
     * Every callback and release() lock this object, so native calls never interleave. It is also
     * the registry that learns of this handler's creation, and it is closed when the last
     * registered object is released.
     */
    BdbeDB db = null;

    /**
     * The same native id backs importHandler and each interface queried later. db must implement
     * ObjectCreationListener or the cast below throws ClassCastException before any field is set.
     */
    public BdXMLImportHandlerNative(long cObjectID, BdbeDB db)
    {
        super(cObjectID);
        ((ObjectCreationListener)db).objectCreated(this);
        this.db = db;
        importHandler = new BdXMLImportHandlerImpl(cObjectID);
    }
    
    /**
     * Queries and caches the wrapper only once, with checkNotReleased ahead of the query. The
     * checked BdXMLException becomes a RuntimeException carrying only its message, because the SAX
     * methods that call this cannot declare it.
     */
    private ContentHandlerImpl getContentHandler() {
	if (contentHandler == null) {
	    checkNotReleased();
	    try {
		contentHandler = new ContentHandlerImpl(ObdaraUnknownNative.queryInterface(
							cObjectID, ObdaraIf.OBDARA_IF_SAX_CONTENTHANDLER));
		// nativeRelease runs on the new wrapper straight away, before it is cached; later calls
		// reuse this cached wrapper and its cObjectID.
		contentHandler.nativeRelease();
	    }
	    catch(BdXMLException exc) {
		throw new RuntimeException(exc.getMessage());
	    }
	}
	return contentHandler;
    }

    /**
     * Same query-once-and-cache pattern as getContentHandler, for the declaration interface.
     */
    private DeclHandlerImpl getDeclHandler() {
	if (declHandler == null) {
	    checkNotReleased();
	    try {
		declHandler = new DeclHandlerImpl(ObdaraUnknownNative.queryInterface(
						      cObjectID, ObdaraIf.OBDARA_IF_SAX_DECLHANDLER));
		declHandler.nativeRelease();
	    }
	    catch(BdXMLException exc) {
		throw new RuntimeException(exc.getMessage());
	    }
	}
	return declHandler;
    }
    
    /**
     * Same pattern as getContentHandler, for the DTD interface.
     */
    private DTDHandlerImpl getDTDHandler() {
	if (dtdHandler == null) {
	    checkNotReleased();
	    try {
		dtdHandler = new DTDHandlerImpl(ObdaraUnknownNative.queryInterface(
						    cObjectID, ObdaraIf.OBDARA_IF_SAX_DTDHANDLER));
		dtdHandler.nativeRelease();
	    }
	    catch(BdXMLException exc) {
		throw new RuntimeException(exc.getMessage());
	    }
	}
	return dtdHandler;
    }
    
    /**
     * Same pattern as getContentHandler, for the entity resolver interface.
     */
    private EntityResolverImpl getEntityResolver() {
	if (entityResolver == null) {
	    checkNotReleased();
	    try {
		entityResolver = new EntityResolverImpl(ObdaraUnknownNative.queryInterface(
						 	cObjectID, ObdaraIf.OBDARA_IF_SAX_ENTITYRESOLVER));
		entityResolver.nativeRelease();
	    }
	    catch(BdXMLException exc) {
		throw new RuntimeException(exc.getMessage());
	    }
	}
	return entityResolver;
    }
    
    /**
     * Same pattern as getContentHandler, for the lexical interface.
     */
    private LexicalHandlerImpl getLexicalHandler() {
	if (lexicalHandler == null) {
	    checkNotReleased();
	    try {
		lexicalHandler = new LexicalHandlerImpl(ObdaraUnknownNative.queryInterface(
						 	cObjectID, ObdaraIf.OBDARA_IF_SAX_LEXICALHANDLER));
		lexicalHandler.nativeRelease();
	    }
	    catch(BdXMLException exc) {
		throw new RuntimeException(exc.getMessage());
	    }
	}
	return lexicalHandler;
    }
    

    // ObdaraUknown method overrides
    public void release() {

	// Holding the db lock means no callback can be inside a wrapper while its cObjectID is being
	// zeroed.
	synchronized (db) {

	    // Setting each cObjectID to 0 means no wrapper keeps the native id once this handler is
	    // released.
	    importHandler.cObjectID = 0;
	    if (lexicalHandler != null)
		lexicalHandler.cObjectID = 0;
	    if (declHandler != null)
	    	declHandler.cObjectID = 0;
	    if (dtdHandler != null)
		dtdHandler.cObjectID = 0;
	    if (entityResolver != null)
		entityResolver.cObjectID = 0;
	    if (contentHandler != null)
		contentHandler.cObjectID = 0;

	    // This object is unregistered before the check, so it no longer counts. For example, with
	    // two handlers registered, the first release leaves db open and the second closes it.
	    BdbeImpl.release(db, this);

	    if(BdbeImpl.everyThingReleased(db)) { 
		db.close();
	    }
	}
    }

    // ContentHandler interface
    public void characters(char[] ch,
			   int start,
			   int length)
        throws SAXException 
    {
	// The content callbacks all follow this shape: lock db, then build the content wrapper on
	// first use and pass the arguments along unchanged.
	synchronized (db) {
	    getContentHandler().characters(ch, start, length);
        }
    }

    public void endDocument() throws SAXException {
	synchronized (db) {
	    getContentHandler().endDocument();
        }
    }

    public void endElement(String namespaceURI,
			   String localName,
			   String qName)
        throws SAXException 
    {
	synchronized (db) {
	    getContentHandler().endElement(namespaceURI, localName, qName);
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException {
	synchronized (db) {
	    getContentHandler().endPrefixMapping(prefix);
        }
    }

    public void ignorableWhitespace(char[] ch,
				    int start,
				    int length)
        throws SAXException 
    {
	synchronized (db) {
	    getContentHandler().ignorableWhitespace(ch, start, length);
        }
    }

    public void processingInstruction(String target,
				      String data)
        throws SAXException 
    {
	synchronized (db) {
	    getContentHandler().processingInstruction(target, data);
        }
    }

    public void setDocumentLocator(Locator locator) {
	synchronized (db) {
	    // The call still goes through getContentHandler, so it can trigger the native interface
	    // query even though ContentHandlerImpl ignores the locator.
	    getContentHandler().setDocumentLocator(locator);
        }
    }

    public void setDocumentName(String doc_name) {
	synchronized (db) {
	    // Document name, whitespace preservation and the XML declaration go to importHandler
	    // rather than to a queried SAX interface.
	    importHandler.setDocumentName(doc_name);
	}
    }
    
    public void setPreserveWhiteSpace(boolean preserveWhiteSpace) {
	synchronized (db) {
	    importHandler.setPreserveWhiteSpace(preserveWhiteSpace);
        }
    }
    
    public void skippedEntity(String name) throws SAXException {
	synchronized (db) {
	    getContentHandler().skippedEntity(name);
        }
    }

    public void startDocument() throws SAXException {
	synchronized (db) {
	    getContentHandler().startDocument();
        }
    }

    public void startElement(String namespaceURI,
			     String localName,
			     String qName,
			     Attributes atts)
        throws SAXException 
    {
	synchronized (db) {
	    getContentHandler().startElement(namespaceURI, localName, qName, atts);
        }
    }

    public void startPrefixMapping(String prefix, String uri)
        throws SAXException 
    {
	synchronized (db) {
	    getContentHandler().startPrefixMapping(prefix, uri);
        }
    }

    // DTDHandler interface
    public void notationDecl(String name,
			     String publicId,
			     String systemId)
        throws SAXException 
    {
	synchronized (db) {
	    getDTDHandler().notationDecl(name, publicId, systemId);
        }
    }

    public void unparsedEntityDecl(String name,
				   String publicId,
				   String systemId,
				   String notationName)
        throws SAXException 
    {
	synchronized (db) {
	    getDTDHandler().unparsedEntityDecl(name, publicId, systemId, notationName);
        }
    }

    // EntityResolver interface
    public InputSource resolveEntity(String publicId, String systemId)
        throws IOException, SAXException 
    {
	synchronized (db) {
	    // Whatever the resolver wrapper returns is handed back to the parser while db is still
	    // locked.
	    return getEntityResolver().resolveEntity(publicId, systemId);
        }
    }

    // DeclHandler interface
    public void attributeDecl(String eName,
			      String aName,
			      String type,
			      String mode,
			      String value)
        throws SAXException 
    {
	synchronized (db) {
	    getDeclHandler().attributeDecl(eName, aName, type, mode, value);
        }
    }

    public void elementDecl(String name, String model)
        throws SAXException 
    {
	synchronized (db) {
	    getDeclHandler().elementDecl(name, model);
        }
    }

    public void externalEntityDecl(String name,
				   String publicId,
				   String systemId)
        throws SAXException 
    {
	synchronized (db) {
	    getDeclHandler().externalEntityDecl(name, publicId, systemId);
        }
    }

    public void internalEntityDecl(String name, String value)
        throws SAXException 
    {
	synchronized (db) {
	    getDeclHandler().internalEntityDecl(name, value);
        }
    }

    // LexicalHandler interface
    public void comment(char[] ch,
			int start,
			int length)
        throws SAXException 
    {
	synchronized (db) {
	    getLexicalHandler().comment(ch, start, length);
        }
    }

    public void endCDATA() throws SAXException {
	synchronized (db) {
	    getLexicalHandler().endCDATA();
        }
    }

    public void endDTD() throws SAXException {
	synchronized (db) {
	    getLexicalHandler().endDTD();
        }
    }

    public void endEntity(String name) throws SAXException {
	synchronized (db) {
	    getLexicalHandler().endEntity(name);
        }
    }

    public void startCDATA() throws SAXException {
	synchronized (db) {
	    getLexicalHandler().startCDATA();
        }
    }

    public void startDTD(String name,
			 String publicId,
			 String systemId)
        throws SAXException 
    {
	synchronized (db) {
	    getLexicalHandler().startDTD(name, publicId, systemId);
        }
    }
    
    public void startEntity(String name) throws SAXException {
	synchronized (db) {
	    getLexicalHandler().startEntity(name);
        }
    }

    public void xmlDeclaration(String version, String encoding, int standalone){
	synchronized (db) {
	    // The XML declaration fields go to importHandler as given, with standalone passed as an
	    // int.
	    importHandler.xmlDeclaration(version, encoding, standalone);
        }

    }
}
