/*
 * Wraps a native XML database handle and also serves as its DOM implementation. Most operations
 * lock the underlying BdbeDB, check that the handle is live and call the matching BdXMLDBNative
 * method. Methods that yield a document cursor wrap the returned pointer in a BdXMLCursorImpl tied
 * to the same database. DOM factory calls go through a DOMDOMImplementation that is queried lazily
 * from the native object. Lifetime is counted as one original reference plus the extra references
 * from BdXMLCursorImpl.getXMLDatabase tallied in addrefsExcluded, and close runs once the original
 * is released and BdbeImpl reports nothing outstanding.
 */
package com.obdara.bdbe.xml.jni;

import com.obdara.ObdaraIf;
import com.obdara.ObdaraUnknown;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.BdXMLCursor;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.dom.jni.DOMDOMImplementation;
import com.obdara.bdbe.xml.sax.jni.BdXMLDTDDropHandlerNative;
import com.obdara.bdbe.xml.sax.jni.BdXMLImportHandlerNative;
import com.obdara.bdbe.xml.util.BdXMLDBShared;

import java.io.File;
import java.io.FileNotFoundException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class BdXMLDBImpl
  extends ObdaraUnknownImpl
  implements BdXMLDB, DOMImplementation, BdXMLDBShared
{
  /**
   * Written by BdXMLCursorImpl.getXMLDatabase under the database lock. Each release consumes one
   * of these before the original reference is counted.
   */
  public int addrefsExcluded = 0;
  private BdbeDB db = null;
  private DOMDOMImplementation impl;
  /**
   * Set once the original reference has been released. Another release after that throws.
   */
  boolean origReleased = false;
  
  /**
   * Does not register itself as the database owner. BdXMLImpl calls BdbeImpl.setOwner right after
   * construction.
   */
  BdXMLDBImpl(long cID, BdbeDB database)
  {
    super(cID);
    this.db = database;
  }
  
  public void abortTransaction()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      BdXMLDBNative.abortTransaction(this.cObjectID);
    }
  }
  
  public void beginTransaction(boolean fReadOnly)
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      BdXMLDBNative.beginTransaction(this.cObjectID, fReadOnly);
    }
  }
  
  public void close()
  {
    synchronized (this.db)
    {
      // A zero handle marks a wrapper that is already closed, so a second close does nothing. This
      // includes the call from finalize.
      if (this.cObjectID == 0L) {
        return;
      }
      // Order matters here. The extra count is cleared and the native reference is dropped while
      // the handle is still valid. Then this handle and the cached DOM implementation's handle are
      // zeroed, and the base database is closed last.
      this.addrefsExcluded = 0;
      nativeRelease();
      this.cObjectID = 0L;
      if (this.impl != null) {
        this.impl.cObjectID = 0L;
      }
      BdbeImpl.privateClose(this.db);
    }
  }
  
  public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype)
  {
    // The three-argument DOM form passes a null document name to the four-argument one.
    return getImplementation().createDocument(namespaceURI, qualifiedName, doctype, null);
  }
  
  public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype, String name)
  {
    return getImplementation().createDocument(namespaceURI, qualifiedName, doctype, name);
  }
  
  public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId)
  {
    return getImplementation().createDocumentType(qualifiedName, publicId, systemId);
  }
  
  public ObdaraUnknown createDTDDropHandler()
  {
    synchronized (this.db)
    {
      checkNotReleased();
      // A 0 pointer means no handler was made, and the method then returns null after leaving the
      // lock.
      long nativePtr = BdXMLDBNative.createDTDDropHandler(this.cObjectID);
      if (nativePtr != 0L) {
        return new BdXMLDTDDropHandlerNative(nativePtr, this.db);
      }
    }
    return null;
  }
  
  public ObdaraUnknown createImportHandler()
  {
    synchronized (this.db)
    {
      checkNotReleased();
      long nativePtr = BdXMLDBNative.createImportHandler(this.cObjectID);
      if (nativePtr != 0L) {
        return new BdXMLImportHandlerNative(nativePtr, this.db);
      }
    }
    return null;
  }
  
  public void dropDTD()
    throws SAXException, FileNotFoundException, BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      // This overload passes null as the document name to native code.
      BdXMLDBNative.dropDTD(this.cObjectID, null);
    }
  }
  
  public void dropDTD(String docname)
    throws SAXException, FileNotFoundException, BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      BdXMLDBNative.dropDTD(this.cObjectID, docname);
    }
  }
  
  public void endTransaction()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      BdXMLDBNative.endTransaction(this.cObjectID);
    }
  }
  
  public void exportDTD(String docname)
  {
    exportDTD(docname, 0);
  }
  
  public void exportDTD(String docname, int flags)
  {
    synchronized (this.db)
    {
      checkNotReleased();
      // The write permission check runs before the native export. A null name throws
      // NullPointerException after the release check.
      if (docname != null) {
        BdXMLImpl.securityCheckWrite(docname);
        BdXMLDBNative.exportDTD(this.cObjectID, docname, flags);
      } else {
        throw new NullPointerException();
      }
    }
  }
  
  protected void finalize()
    throws Throwable
  {
    // Garbage collection closes a wrapper that still holds its native handle. The zero-handle
    // check in close makes this do nothing after an explicit close.
    close();
  }
  
  public BdbeDB getDatabase()
  {
    return this.db;
  }
  
  private DOMDOMImplementation getImplementation()
  {
    synchronized (this.db)
    {
      // Created once under the lock and cached, so later calls return the same object.
      if (this.impl == null)
      {
        checkNotReleased();
        try
        {
          this.impl = new DOMDOMImplementation(
            ObdaraUnknownNative.queryInterface(
            this.cObjectID, 
            ObdaraIf.OBDARA_IF_DOM_IMPLEMENTATION), 
            this.db);
          
          // The new wrapper's native reference is released at once. Because of that, close later
          // only zeroes its handle instead of releasing it again.
          this.impl.nativeRelease();
        }
        catch (BdXMLException exc)
        {
          // A failed interface query is rethrown unchecked with only its message, because the
          // DOMImplementation methods declare no checked exceptions.
          throw new RuntimeException(exc.getMessage());
        }
      }
      return this.impl;
    }
  }
  
  public boolean hasFeature(String feature, String version)
  {
    return getImplementation().hasFeature(feature, version);
  }
  
  public void importDTD(String docname)
    throws BdXMLException, FileNotFoundException, SAXParseException
  {
    importDTD(docname, false);
  }
  
  public void importDTD(String docname, boolean preservewhitespace)
    throws BdXMLException, FileNotFoundException, SAXParseException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      // Null is checked first, and a missing file raises FileNotFoundException before native code
      // sees the name.
      if (docname == null) {
        throw new NullPointerException();
      }
      if (!new File(docname).exists()) {
        throw new FileNotFoundException("File " + docname + " does not exist!");
      }
      BdXMLDBNative.importDTD(this.cObjectID, docname, preservewhitespace);
    }
  }
  
  public void importDTDFromBuffer(String buffer)
    throws BdXMLException, SAXParseException
  {
    importDTDFromBuffer(buffer, false);
  }
  
  public void importDTDFromBuffer(String buffer, boolean preservewhitespace)
    throws BdXMLException, SAXParseException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      if (buffer == null) {
        throw new NullPointerException();
      }
      BdXMLDBNative.importDTDFromBuffer(this.cObjectID, buffer, 
        preservewhitespace);
    }
  }
  
  public BdXMLCursor importXML(String docname, String dbdocname)
    throws BdXMLException, FileNotFoundException, SAXParseException
  {
    return importXML(docname, dbdocname, false);
  }
  
  public BdXMLCursor importXML(String docname, String dbdocname, boolean preserve)
    throws BdXMLException, FileNotFoundException, SAXParseException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      if ((docname == null) || (dbdocname == null)) {
        throw new NullPointerException();
      }
      if (!new File(docname).exists()) {
        throw new FileNotFoundException("File " + docname + " does not exist!");
      }
      // The pointer returned by the import is wrapped as a cursor on the same database. That
      // cursor registers itself with the database on construction.
      long nativePtr = BdXMLDBNative.importXML(
        this.cObjectID, docname, dbdocname, preserve);
      
      return new BdXMLCursorImpl(nativePtr, this.db);
    }
  }
  
  public BdXMLCursor importXMLFromBuffer(String buffer, String dbdocname)
    throws BdXMLException, SAXParseException
  {
    return importXMLFromBuffer(buffer, dbdocname, false);
  }
  
  public BdXMLCursor importXMLFromBuffer(String buffer, String dbdocname, boolean preserve)
    throws BdXMLException, SAXParseException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      if ((buffer == null) || (dbdocname == null)) {
        throw new NullPointerException();
      }
      // Parses the given string rather than a file, so no file existence check applies.
      long nativePtr = BdXMLDBNative.importXMLFromBuffer(
        this.cObjectID, buffer, dbdocname, preserve);
      
      return new BdXMLCursorImpl(nativePtr, this.db);
    }
  }
  
  public boolean isTracked()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      return BdXMLDBNative.isTracked(this.cObjectID);
    }
  }
  
  public BdXMLCursor lookupDocument(String name)
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      if (name != null)
      {
        long nativePtr = BdXMLDBNative.lookupDocument(this.cObjectID, name);
        // A 0 pointer means no document has that name, so null is returned. A null name throws
        // after the release check.
        return nativePtr == 0L ? null : new BdXMLCursorImpl(nativePtr, this.db);
      }
      throw new NullPointerException();
    }
  }
  
  public BdXMLCursor lookupDocuments()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      long nativePtr = BdXMLDBNative.lookupDocuments(this.cObjectID);
      // Returns a cursor over the documents, or null when native code returns 0.
      return nativePtr == 0L ? null : new BdXMLCursorImpl(nativePtr, this.db);
    }
  }
  
  public void release()
  {
    synchronized (this.db)
    {
      // Releasing a closed wrapper throws, whereas close on a closed wrapper returns quietly.
      if (this.cObjectID == 0L) {
        throw new RuntimeException(
          "Attempted to release object that has already been deleted");
      }
      // Example: after two getXMLDatabase calls addrefsExcluded is 2. The first two releases bring
      // it to 0. The third marks the original as released and closes the database if BdbeImpl
      // reports nothing outstanding. A fourth throws, either as already deleted or as released too
      // many times.
      if (this.addrefsExcluded > 0)
      {
        this.addrefsExcluded -= 1;
      }
      else
      {
        if (this.origReleased) {
          throw new RuntimeException("Attempted to release this object one too many times");
        }
        this.origReleased = true;
        if (BdbeImpl.everyThingReleased(this.db)) {
          close();
        }
      }
    }
  }
  
  public void upgradeTransaction()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      BdXMLDBNative.upgradeTransaction(this.cObjectID);
    }
  }

  public Object getFeature(String feature, String version) { throw new RuntimeException("Not implemented"); }
}
