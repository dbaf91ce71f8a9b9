/*
 * Declares the library-wide JNI entry points used by BdXMLImpl: the version check, database open
 * and create, export of DOM nodes by native node handle, and the handler factories. Returned long
 * values are native pointers. The shown caller treats 0 from createExportHandler as no handler.
 */
package com.obdara.bdbe.xml.jni;

import com.obdara.bdbe.xml.BdXMLException;

import java.io.IOException;

import org.xml.sax.SAXException;

public abstract class BdXMLNative
{
  static native void checkVersion(short xmlVersion, short saxioVersion)
    throws RuntimeException;
  
  static native long createExportHandler(String name);
  
  /**
   * size is passed unchanged from createXMLDatabase.
   */
  static native long createXMLDatabase(String name, int flags, long size)
    throws BdXMLException;
  
  static native long createXPathParser()
    throws BdXMLException;
  
  /**
   * Returns the exported XML as a string rather than writing it to a file.
   */
  static native String exportXML(long nodeID, int flags)
    throws BdXMLException, SAXException;
  
  static native void exportXML(long nodeID, String toDocname, int flags)
    throws BdXMLException, IOException, SAXException;
  
  static native short getRevision();
  
  static native short getVersion();
  
  static native long openXMLDatabase(String name, int flags)
    throws BdXMLException;
  
  static native void throwBdXMLException(int errorCode)
    throws BdXMLException;
}
