package com.zallador.common.resourceutilities;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This is the default exception handler for resource bundle loading errors.
 * Each error condition will result in a {@link MissingResourceException} whose
 * message contains the message of the found exception.
 *
 */
public class DefaultXMLResourceBundleFailureHandler implements XMLResourceBundleFailureHandler {

    public void handleResourceBundleNotFound ( String baseName, Locale locale, ClassLoader classLoader ) {
        // The empty class name and key fill the MissingResourceException constructor, since
        // neither applies to a missing bundle.
        throw new MissingResourceException("The resource '" + baseName + "' could not be found.", "", "");
    }

    
    public void handleParseException ( ParserConfigurationException exception, ResourceLocator.ResourceLocation location ) {
        // Each parse failure becomes an unchecked MissingResourceException, which aborts the whole
        // getBundle call, including the building of the parent chain.
        throw new MissingResourceException("Parsing " + location.getURL() + " failed: " + exception.getMessage(), "", "");        
    }
    
    public void handleParseException ( SAXException exception, ResourceLocator.ResourceLocation location ) {
        throw new MissingResourceException("Parsing " + location.getURL() + " failed: " + exception.getMessage(), "", "");        
    }
    
    public void handleParseException ( IOException exception, ResourceLocator.ResourceLocation location ) {
        throw new MissingResourceException("Parsing " + location.getURL() + " failed: " + exception.getMessage(), "", "");        
    }
    

}
