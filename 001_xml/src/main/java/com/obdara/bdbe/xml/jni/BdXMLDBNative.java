/*
 * Declares the JNI entry points behind BdXMLDBImpl, each taking the native XML database handle
 * first. Methods returning long hand back native pointers: handlers, document cursors, or the
 * base-engine database for getDatabase. For lookupDocument, lookupDocuments and the two handler
 * factories, the shown callers treat 0 as no result. The import results are wrapped directly.
 */
package com.obdara.bdbe.xml.jni;

import com.obdara.bdbe.xml.BdXMLException;

import java.io.FileNotFoundException;

import org.xml.sax.SAXParseException;

abstract class BdXMLDBNative
{
  static native void abortTransaction(long cID)
    throws BdXMLException;
  
  static native void beginTransaction(long cID, boolean readOnly)
    throws BdXMLException;
  
  static native long createDTDDropHandler(long cID);
  
  static native long createImportHandler(long cID);
  
  /**
   * Receives null for docname from the dropDTD overload that takes no arguments.
   */
  static native void dropDTD(long cID, String docname)
    throws BdXMLException, FileNotFoundException, SAXParseException;
  
  static native void endTransaction(long cID)
    throws BdXMLException;
  
  static native void exportDTD(long cID, String docname, int flags);
  
  /**
   * Used by BdXMLImpl right after opening or creating a database, to find the base database that
   * BdbeImpl then wraps.
   */
  static native long getDatabase(long cID);
  
  static native void importDTD(long cID, String docname, boolean preserveWhitespace)
    throws BdXMLException, FileNotFoundException, SAXParseException;
  
  static native void importDTDFromBuffer(long cID, String buffer, boolean preserveWhitespace)
    throws BdXMLException, SAXParseException;
  
  static native long importXML(long cID, String docname, String dbdocname, boolean preserve)
    throws BdXMLException, FileNotFoundException, SAXParseException;
  
  static native long importXMLFromBuffer(long cID, String buffer, String dbdocname, boolean preserve)
    throws BdXMLException, SAXParseException;
  
  static native boolean isTracked(long cID)
    throws BdXMLException;
  
  static native long lookupDocument(long cID, String name)
    throws BdXMLException;
  
  static native long lookupDocuments(long cID)
    throws BdXMLException;
  
  static native void upgradeTransaction(long cID)
    throws BdXMLException;
}
