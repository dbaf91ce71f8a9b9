/*
 * Wraps a native XML document cursor for Java callers. Each public operation locks the owning
 * BdbeDB, checks that the wrapper has not been released, and passes the native handle cObjectID to
 * a static method in BdXMLCursorNative. BdXMLDBImpl and the DOM node exports in BdXMLImpl lock the
 * same database object, so their calls on one database are serialized with these. Construction
 * registers the cursor with the database as an ObjectCreationListener. Release hands the cursor
 * back through BdbeImpl and closes the database once nothing created from it remains outstanding.
 */
package com.obdara.bdbe.xml.jni;

import com.obdara.ObdaraIf;
import com.obdara.ObdaraUnknown;
import com.obdara.bdbe.BdbeCursor;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.BdbeException;
import com.obdara.bdbe.BdbeRelative;
import com.obdara.bdbe.jni.BdbeImpl;
import com.obdara.bdbe.xml.BdXMLCursor;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.dom.jni.DOMDocument;
import com.obdara.bdbe.xml.sax.jni.BdXMLInputSourceImpl;
import com.obdara.bdbe.xml.util.BdXMLCursorShared;
import com.obdara.jni.JNIObject;
import com.obdara.util.ObjectCreationListener;

import java.io.IOException;

import org.xml.sax.SAXException;

class BdXMLCursorImpl
  extends ObdaraUnknownImpl
  implements BdXMLCursor, BdXMLCursorShared
{
  /**
   * Database the native cursor belongs to. It is the lock for every synchronized call below and
   * the owner that release reports to.
   */
  private BdbeDB db = null;

  /**
   * cID is the native cursor handle. The database must implement ObjectCreationListener, or the
   * cast throws ClassCastException before the field is set.
   */
  BdXMLCursorImpl(long cID, BdbeDB database)
  {
    super(cID);
    ((ObjectCreationListener)database).objectCreated(this);
    this.db = database;
  }

  public void deleteDocument()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      BdXMLCursorNative.deleteDocument(this.cObjectID);
    }
  }
  
  public void exportXML(String toDocname)
    throws IOException, SAXException, BdXMLException
  {
    exportXML(toDocname, 0);
  }
  
  public void exportXML(String toDocname, int flags)
    throws IOException, SAXException, BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      // Null is rejected only after the release check, so a released cursor reports that before a
      // null name.
      if (toDocname == null) {
        throw new NullPointerException();
      }
      // Applies the installed SecurityManager's write check to the target path before the native
      // write. With no manager installed it does nothing.
      BdXMLImpl.securityCheckWrite(toDocname);
      BdXMLCursorNative.exportXML(this.cObjectID, toDocname, flags);
    }
  }
  
  public BdbeCursor getCursor()
  {
    synchronized (this.db)
    {
      checkNotReleased();
      // Wraps the native base-engine cursor handle in a BdbeCursor tied to the same database. The
      // caller must release it, as inspect does.
      return BdbeImpl.getCursor(
        BdXMLCursorNative.getCursor(this.cObjectID), this.db);
    }
  }
  
  public String getName()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      // The native call needs both the cursor handle and the database handle, read through the
      // JNIObject view of db.
      return 
        BdXMLCursorNative.getName(this.cObjectID, 
        ((JNIObject)this.db).cObjectID);
    }
  }
  
  public BdXMLDB getXMLDatabase()
    throws BdXMLException
  {
    BdXMLDBImpl xmldb = null;
    synchronized (this.db)
    {
      // Finds the BdXMLDBImpl that BdXMLImpl registered as owner when it opened or created the
      // database. Bumping addrefsExcluded gives the caller an extra reference, which
      // BdXMLDBImpl.release consumes before it counts the original one.
      xmldb = (BdXMLDBImpl)BdbeImpl.getOwner(this.db);
      xmldb.addrefsExcluded += 1;
    }
    return xmldb;
  }
  
  public ObdaraUnknown inspect(int interfaceId)
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      // DOM document and XPath evaluator requests share one path. The native call returns a
      // pointer for the requested interface, where 0 means unsupported, and both kinds are wrapped
      // as DOMDocument.
      if ((interfaceId == ObdaraIf.OBDARA_IF_DOM_DOCUMENT) || 
        (interfaceId == ObdaraIf.OBDARA_IF_XPATH_EVALUATOR))
      {
        long nativePtr = BdXMLCursorNative.inspect(this.cObjectID, 
          interfaceId);
        return nativePtr == 0L ? 
          null : new DOMDocument(nativePtr, this.db);
      }
      if (interfaceId == ObdaraIf.OBDARA_IF_SAX_INPUTSOURCE)
      {
        // The SAX input source is built from a self-relative cursor obtained from the base cursor,
        // so the temporary cursor from getCursor can be released in finally.
        BdbeCursor cursor = getCursor();
        try
        {
          BdbeCursor singletoncursor = 
            cursor.lookupRelative(BdbeRelative.BDBE_REL_SELF);
          
          return new BdXMLInputSourceImpl(singletoncursor);
        }
        catch (BdbeException exc)
        {
          // The checked BdbeException is rethrown unchecked, keeping only its message.
          throw new RuntimeException(exc.getMessage());
        }
        finally
        {
          cursor.release();
        }
      }
    }
    // Any other interface id yields null.
    return null;
  }
  
  public void release()
  {
    BdbeImpl.release(this.db, this);
    // When the object just released was the last one outstanding for this database, the whole
    // database is closed.
    if (BdbeImpl.everyThingReleased(this.db)) {
      this.db.close();
    }
  }
  
  /**
   * The four select methods move this cursor and return the native boolean result unchanged.
   */
  public boolean selectFirst()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      return BdXMLCursorNative.selectFirst(this.cObjectID);
    }
  }
  
  public boolean selectLast()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      return BdXMLCursorNative.selectLast(this.cObjectID);
    }
  }
  
  public boolean selectNext()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      return BdXMLCursorNative.selectNext(this.cObjectID);
    }
  }
  
  public boolean selectPrevious()
    throws BdXMLException
  {
    synchronized (this.db)
    {
      checkNotReleased();
      return BdXMLCursorNative.selectPrevious(this.cObjectID);
    }
  }
}
