/*
 * Base class for XML-layer wrappers of native objects. It adds nativeRelease, which releases the
 * native reference for the current handle.
 */
package com.obdara.bdbe.xml.jni;

import com.obdara.ObdaraUnknown;
import com.obdara.jni.JNIObject;

public class ObdaraUnknownImpl
  extends JNIObject
  implements ObdaraUnknown
{
  protected ObdaraUnknownImpl(long nativePtr)
  {
    super(nativePtr);
  }
  
  public final int nativeRelease()
  {
    return ObdaraUnknownNative.release(this.cObjectID);
  }
}
