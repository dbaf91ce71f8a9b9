/*
 * Passes SAX content events to a native handler, using static native methods that take cObjectID
 * as their first argument. Most public methods first call checkNotReleased, then throw
 * NullPointerException for the arguments they require, turn char arrays into Strings or attributes
 * into a native array, and make the native call. release() and setDocumentLocator do nothing; the
 * owning import handler clears cObjectID itself.
 */
package com.obdara.bdbe.xml.sax.jni;

import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

class ContentHandlerImpl
    extends ObdaraUnknownImpl
    implements ContentHandler
{
    protected ContentHandlerImpl(long cOID) {
        super(cOID);
    }
    
    /**
     * Left empty; BdXMLImportHandlerNative.release() zeroes this wrapper's cObjectID instead.
     */
    public void release() {
    }
    
    //ContentHandler methods
    public void characters(char[] ch,
			   int start,
			   int length)
    throws SAXException {
        
        checkNotReleased();
        if(ch == null) {
            throw new java.lang.NullPointerException();
        }
        // The whole array becomes the String, and start and length pass through unchanged, so they
        // still index the same characters. For example, with a 10-char array, start 3 and length 4
        // select characters 3 to 6.
        String ch_str = new String(ch);
        characters(cObjectID, ch_str, start, length);
    }
    
    private static native void characters(long cOID,
					  String ch,
					  int start,
					  int length)
    throws SAXException;


    public void endDocument() throws SAXException {
        checkNotReleased();
        endDocument(cObjectID);
    }
    
    private static native void endDocument(long cOID)
	throws SAXException;
    
    public void endElement(String namespaceURI,
			   String localName,
			   String qName)
    throws SAXException {
        checkNotReleased();
	
        // All three names must be non-null; empty strings, as SAX gives when namespace processing
        // is off, pass this check.
        if ((namespaceURI == null) ||
	    (localName == null) ||
	    (qName == null)) {
            throw new java.lang.NullPointerException();
        }
	
        endElement(cObjectID, namespaceURI, localName, qName);
    }
    
    private static native void endElement(long cOID,
					  String namespaceURI,
					  String localName,
					  String qName)
    throws SAXException;

    public void endPrefixMapping(String prefix)
    throws SAXException {
        checkNotReleased();
        if(prefix == null) {
            throw new java.lang.NullPointerException();
        }
        endPrefixMapping(cObjectID, prefix);
    }
    
    private static native void endPrefixMapping(long cOID,
						String prefix)
	throws SAXException;

    public void ignorableWhitespace(char[] ch,
				    int start,
				    int length)
    throws SAXException {
        checkNotReleased();
        
        if(ch == null) {
            throw new java.lang.NullPointerException();
        }
        // Converted the same way as in characters: the full array, with offsets unchanged.
        String ch_str = new String(ch);
        ignorableWhitespace(cObjectID, ch_str, start, length);
    }
    
    private static native void ignorableWhitespace(long cOID,
						   String ch,
						   int start,
						   int length)
    throws SAXException;

    public void processingInstruction(String target, String data)
    throws SAXException {
        checkNotReleased();
        // Both target and data must be non-null before the native call.
        if((target == null) ||
	   (data == null)) {
            throw new java.lang.NullPointerException();
        }
        processingInstruction(cObjectID, target, data);
    }
    
    private static native void processingInstruction(long cOID,
						     String target,
						     String data)
    throws SAXException;
    
    /**
     * The locator is neither stored nor forwarded, and no released check is made.
     */
    public void setDocumentLocator(Locator loc) {
    }
    
    public void skippedEntity(String name) throws SAXException {
        checkNotReleased();
        if(name == null) {
            throw new java.lang.NullPointerException();
        }
        skippedEntity(cObjectID, name);
    }
    
    private static native void skippedEntity(long cOID,
					     String name)
    throws SAXException;

    public void startDocument() throws SAXException {
        checkNotReleased();
        startDocument(cObjectID);
    }
    
    private static native void startDocument(long cOID)
    throws SAXException;

    public void startElement(String namespaceURI,
			     String localName,
			     String qName,
			     Attributes attrList)
    throws SAXException {
        
        checkNotReleased();
	
        if ((namespaceURI == null) ||
	    (localName == null) ||
	    (qName == null)) {
            throw new java.lang.NullPointerException();
        }
	
        // The attributes have to be added one by one
        // Convert each entry to string, or throw NullPointerException
        // if any is null
        int len = attrList.getLength();
	
        // A native array handle is filled with one entry per attribute, in index order, then
        // passed to the native startElement along with the element names.
        long attr = allocateAttrArray();
        for(int i =0; i < len; i++) {
            String uri_attr_str = attrList.getURI(i);
	    
            if(uri_attr_str == null) {
                throw new java.lang.NullPointerException();
            }
	    
            String local_name_str = attrList.getLocalName(i);
            if(local_name_str == null) {
                throw new java.lang.NullPointerException();
            }
	    
            String qname_str = attrList.getQName(i);
            if(qname_str == null) {
                throw new java.lang.NullPointerException();
            }
	    
            // Type and value are passed without a null check, unlike uri, local name and qName
            // above.
            String type_str = attrList.getType(i);
            String value_str = attrList.getValue(i);
	    
            addAttrToArray(attr, uri_attr_str, local_name_str,
			   qname_str, type_str, value_str);
	    
        }

        startElement(cObjectID, namespaceURI, localName, qName, attr);
        
    }
    
    private static native void startElement(long cOID,
					    String namespaceURI,
					    String localName,
					    String qName,
					    long attrList)
    throws SAXException;

    public void startPrefixMapping(String prefix, String uri)
    throws SAXException {
        checkNotReleased();
        if((prefix == null) || (uri == null)) {
            throw new java.lang.NullPointerException();
        }
        startPrefixMapping(cObjectID, prefix, uri);
    }
    
    private static native void startPrefixMapping(long cOID,
						  String prefix,
						  String uri)
    throws SAXException;

    /**
     * Adds one attribute to the native array named by attrList; it takes no handler id.
     */
    private static native void addAttrToArray(long attrList,
					      String uri,
					      String localName,
					      String qName,
					      String type,
					      String value);
    
    private static native long allocateAttrArray();
}
