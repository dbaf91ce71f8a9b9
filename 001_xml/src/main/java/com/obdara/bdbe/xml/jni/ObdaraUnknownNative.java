/*
 * JNI calls shared by the wrappers: one queries another interface on a native object, and one
 * releases a reference.
 */
package com.obdara.bdbe.xml.jni;

import com.obdara.bdbe.xml.BdXMLException;

public abstract class ObdaraUnknownNative
{
  public static native long queryInterface(long cID, int interfaceId)
    throws BdXMLException;
  
  public static final native int release(long cID);
}
