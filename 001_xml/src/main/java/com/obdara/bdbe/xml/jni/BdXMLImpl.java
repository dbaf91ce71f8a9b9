/*
 * Serves as the entry point for the XML layer. Loading the class loads the native bdjxml library
 * and checks that its versions match the Java constants. It opens or creates XML databases, wraps
 * each native handle in a BdXMLDBImpl on top of the base database found through BdbeImpl, and
 * registers that wrapper as the database's owner. It also exports DOM nodes to files or strings
 * under the node's database lock, and applies SecurityManager checks to names before native code
 * uses them.
 */
package com.obdara.bdbe.xml.jni;

import com.obdara.ObdaraUnknown;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.BdSAXIOConstants;
import com.obdara.bdbe.xml.BdXML;
import com.obdara.bdbe.xml.BdXMLConstants;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.BdXMLOpenFlags;
import com.obdara.bdbe.xml.dom.jni.DOMNode;
import com.obdara.bdbe.xml.sax.jni.BdXMLExportHandlerNative;
import com.obdara.bdbe.xml.util.BdXMLShared;
import com.obdara.jni.JNIObject;
import com.obdara.util.Reporter;

import java.io.IOException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class BdXMLImpl
  implements BdXML, BdXMLShared
{
  static
  {
    try
    {
      System.loadLibrary("bdjxml");
      // Runs before any other native call, so a mismatched library is rejected while the class
      // initializes. The native check declares RuntimeException for that case.
      BdXMLNative.checkVersion(BdXMLConstants.BDXML_VERSION, 
        BdSAXIOConstants.BDSAXIO_VERSION);
      Reporter.report("bdjxml library loaded");
    }
    catch (UnsatisfiedLinkError x)
    {
      System.err.println("Problem loading library bdjxml");
      // Rethrown after the message, so class initialization fails and later uses of the class
      // raise NoClassDefFoundError.
      throw x;
    }
  }
  
  public void exportXML(Node node, String toDocname)
    throws BdXMLException, IOException, SAXException
  {
    exportXML(node, toDocname, 0);
  }
  
  public void exportXML(Node node, String toDocname, int flags)
    throws BdXMLException, IOException, SAXException
  {
    // The node must be a DOMNode from this layer. Its database is the lock shared with the cursor
    // and database wrappers.
    synchronized (((DOMNode)node).db)
    {
      ((JNIObject)node).checkNotReleased();
      if (toDocname == null) {
        throw new NullPointerException();
      }
      securityCheckWrite(toDocname);
      BdXMLNative.exportXML(((JNIObject)node).cObjectID, toDocname, flags);
    }
  }
  
  public short getRevision()
  {
    return BdXMLNative.getRevision();
  }
  
  public short getVersion()
  {
    return BdXMLNative.getVersion();
  }
  
  /**
   * Does nothing when no SecurityManager is installed. Otherwise it throws SecurityException if
   * read access to the name is denied.
   */
  static void securityCheckRead(String name)
  {
    SecurityManager security = System.getSecurityManager();
    if (security != null) {
      security.checkRead(name);
    }
  }
  
  static void securityCheckWrite(String name)
  {
    SecurityManager security = System.getSecurityManager();
    if (security != null) {
      security.checkWrite(name);
    }
  }
  
  public ObdaraUnknown createExportHandler(String name)
  {
    long nativePtr = BdXMLNative.createExportHandler(name);
    if (nativePtr != 0L) {
      return new BdXMLExportHandlerNative(nativePtr);
    }
    return null;
  }
  
  public BdXMLDB createXMLDatabase(String name, int flags, long size)
    throws BdXMLException
  {
    // Creating a database needs both read and write permission on the name, and both checks run
    // before the null test.
    securityCheckRead(name);
    securityCheckWrite(name);
    if (name == null) {
      throw new NullPointerException();
    }
    long dbNativePtr = BdXMLNative.createXMLDatabase(name, flags, size);
    
    BdbeDB db = BdbeImpl.getDatabase(BdXMLDBNative.getDatabase(dbNativePtr));
    BdXMLDBImpl xmldb = new BdXMLDBImpl(dbNativePtr, db);
    // Registering the owner lets BdbeImpl.getOwner return this wrapper later, which
    // BdXMLCursorImpl.getXMLDatabase depends on.
    BdbeImpl.setOwner(db, xmldb);
    return xmldb;
  }
  
  public String exportXML(Node node)
    throws BdXMLException, SAXException
  {
    return exportXML(node, 0);
  }
  
  public String exportXML(Node node, int flags)
    throws BdXMLException, SAXException
  {
    synchronized (((DOMNode)node).db)
    {
      ((JNIObject)node).checkNotReleased();
      return BdXMLNative.exportXML(((JNIObject)node).cObjectID, flags);
    }
  }
  
  public BdXMLDB openXMLDatabase(String name, int flags)
    throws BdXMLException
  {
    securityCheckRead(name);
    // Write permission is checked unless the read-only bit is set. For example, flags holding only
    // BDXML_OF_READONLY skip the write check.
    if ((flags & BdXMLOpenFlags.BDXML_OF_READONLY) != BdXMLOpenFlags.BDXML_OF_READONLY) {
      securityCheckWrite(name);
    }
    if (name == null) {
      throw new NullPointerException();
    }
    long dbNativePtr = BdXMLNative.openXMLDatabase(name, flags);
    
    BdbeDB db = BdbeImpl.getDatabase(BdXMLDBNative.getDatabase(dbNativePtr));
    BdXMLDBImpl xmldb = new BdXMLDBImpl(dbNativePtr, db);
    BdbeImpl.setOwner(db, xmldb);
    return xmldb;
  }
  
  public void throwBdXMLException(int code)
    throws BdXMLException
  {
    BdXMLNative.throwBdXMLException(code);
  }
}
