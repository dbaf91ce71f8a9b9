/*
 * Presents an ObdaraUnknown as a SAX InputSource and holds it until it is released, either
 * explicitly or when the object is finalized.
 */
package com.obdara.bdbe.xml.sax.jni;

import com.obdara.ObdaraUnknown;
import com.obdara.bdbe.xml.util.BdXMLInputSource;

import org.xml.sax.InputSource;

public class BdXMLInputSourceImpl
    extends InputSource
    implements BdXMLInputSource, ObdaraUnknown
{
    ObdaraUnknown unknown;
    
    public BdXMLInputSourceImpl(ObdaraUnknown unknown) {
        this.unknown = unknown;
    }
    
    /**
     * The null check keeps finalization from throwing when release() has already run.
     */
    protected void finalize() throws Throwable {
        try {
            if (unknown != null)
                release();
        }
        finally {
            super.finalize();
        }
    }
    
    public ObdaraUnknown getUnknown() {
        return unknown;
    }
    
    /**
     * Release happens once only: unknown becomes null, so a second call throws.
     */
    public void release() {
        if (unknown == null)
            throw new java.lang.RuntimeException("Attempted to release object that has already been released");

        unknown.release();
        unknown = null;
    }
    
}
