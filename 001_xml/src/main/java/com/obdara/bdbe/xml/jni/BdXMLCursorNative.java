/*
 * Declares the JNI entry points behind BdXMLCursorImpl. Every method takes the native cursor
 * handle first, and getName also takes the database handle. getCursor and inspect return raw
 * native pointers that the caller wraps, and a 0 from inspect means there is no such interface.
 */
package com.obdara.bdbe.xml.jni;

import com.obdara.bdbe.xml.BdXMLException;

import java.io.IOException;

import org.xml.sax.SAXException;

abstract class BdXMLCursorNative
{
  static native void deleteDocument(long cID)
    throws BdXMLException;
  
  static native void exportXML(long cID, String toDocname, int flags)
    throws IOException, SAXException, BdXMLException;
  
  static native long getCursor(long cID);
  
  static native String getName(long cID, long dbID)
    throws BdXMLException;
  
  static native long inspect(long cID, int interfaceId);
  
  static native boolean selectFirst(long cID)
    throws BdXMLException;
  
  static native boolean selectLast(long cID)
    throws BdXMLException;
  
  static native boolean selectNext(long cID)
    throws BdXMLException;
  
  static native boolean selectPrevious(long cID)
    throws BdXMLException;
}
