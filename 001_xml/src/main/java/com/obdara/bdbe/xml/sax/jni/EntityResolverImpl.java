/*
 * Resolves entities without calling native code: resolveEntity always returns null, which in SAX
 * tells the parser to open the entity from its system identifier itself.
 */
package com.obdara.bdbe.xml.sax.jni;

import com.obdara.bdbe.xml.jni.ObdaraUnknownImpl;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class EntityResolverImpl
    extends ObdaraUnknownImpl
    implements EntityResolver
{
    protected EntityResolverImpl(long cOID) {
        super(cOID);
    }
    
    public void release() {
    }


    //EntityResolver interface
    public InputSource resolveEntity(String publicId,
				     String systemId)
        throws SAXException
    {
	return null;
    }
}
