package com.zallador.common.resourceutilities;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for a <code>ResourceBundle</code> based on XML resource files.
 * <p>The structure of the XML resource files relies on the standard structure
 * for resource bundle files. On the followings example,
 * <pre>  property1 = Hello
 *  property2 = World</pre>
 * the well formed XML resource file should look like this:</p>
 * <pre>
 * &lt;resourcebundle&gt;
 *  &lt;property key="property1"&gt;Hello&lt;/property&gt;
 *  &lt;property key="property2"&gt;World&lt;/property&gt;
 * &lt;/resourcebundle&gt;</pre>
 */
public class XMLResourceBundle extends AbstractXMLBasedResourceBundle {

    /**
     * Constant for error message if attribute "key" is missing.
     */
    public static final String KEY_ATTRIBUTE_MISSING = "Attribute 'key' of element <property> must be set";


    /**
     * A single shared factory is enough, since it keeps no state and only calls the constructor.
     */
    protected static XMLResourceBundleFactory factory = new XMLResourceBundleFactory();


    /**
     * Creates new XMLResourceBundle.
     *
     * @param resourceURL the resource URL
     * @param locale the locale
     * @throws SAXException if a proper SAX exception occurs
     * @throws ParserConfigurationException if the SAXParser cannot be created which satisfies
     *      the configuration requested
     * @throws IOException if the underlying resource can't be accessed
     */
    protected XMLResourceBundle ( URL resourceURL, Locale locale )
        throws SAXException, ParserConfigurationException, IOException {
            // The parse runs during super(), before this subclass's field initializers; the
            // handler reaches the bundle only through put, which creates the map lazily.
            super ( resourceURL, locale );
    }

    /**
     * Gets a ResourceBundle for a given base name, locale and class loader.
     * This method does the same as {@link AbstractXMLBasedResourceBundle#getBundle(String, Locale, ClassLoader, XMLResourceBundleFailureHandler, AbstractXMLBasedResourceBundle.XMLBasedResourceBundleFactory)}
     * but without a failure handler.
     *
     * @param baseName  The bundle name of the desired resource for the given <tt>classLoader</tt>.
     * @param locale   The {@link Locale} of the desired resource.
     * @param classLoader  The {@link ClassLoader} to use for getting the resource.
     * @return  An abstract base class of the XML based {@link ResourceBundle}, or <i>null</i> if no
     *          resource could be found or parsed.
     */
    public static ResourceBundle getBundle( String baseName, Locale locale, ClassLoader classLoader) {
        return getBundle(baseName, locale, classLoader, (XMLResourceBundleFailureHandler) null);
    }

    /**
     * Gets a ResourceBundle for a given base name, locale and class loader.
     * This method does the same as {@link AbstractXMLBasedResourceBundle#getBundle(String, Locale, ClassLoader, XMLResourceBundleFailureHandler, AbstractXMLBasedResourceBundle.XMLBasedResourceBundleFactory)}
     *
     * @param baseName  The bundle name of the desired resource for the given <tt>classLoader</tt>.
     * @param locale   The {@link Locale} of the desired resource.
     * @param classLoader  The {@link ClassLoader} to use for getting the resource.
     * @param failureHandler allows for handling of errors during resource bundle loading or <i>null</i> if not
     *        required.
     * @return  An abstract base class of the XML based {@link ResourceBundle}.
     * @exception MissingResourceException if thrown by the failure handler
     */
    public static ResourceBundle getBundle( String baseName, Locale locale, ClassLoader classLoader,
                                            XMLResourceBundleFailureHandler failureHandler )
        throws MissingResourceException {
        return AbstractXMLBasedResourceBundle.getBundle( baseName, locale, classLoader, failureHandler, factory);
    }


    /**
     * Get a new SAXHandler to parse the XML file.
     *
     * @return    A new DefaultHandler.
     */
    protected DefaultHandler getDefaultHandler() {
        return new SAXHandler ( this );
    }



    /**
     * Implements the default handler for the SAX parser.
     */
     protected static class SAXHandler extends DefaultHandler {

         // Some XML specific constants
         public static final String PROPERTY = "property";
         /**
          * The attribute name is matched exactly; a property element without it aborts the parse.
          */
         public static final String KEY = "key";
         public static final String EMPTY_STRING = "";

         // Some internal variables used to parse the xml file
         protected XMLResourceBundle resourceBundle = null;
         /**
          * The initial value is the literal "" so that identity comparison with EMPTY_STRING works
          * until the first property starts. After that, propertyKey holds the last key, so text
          * after a closing property tag, such as whitespace between elements, is still appended
          * until the next start resets the buffer.
          */
         protected String propertyKey = "";
         protected StringBuffer propertyValue = new StringBuffer();

         /**
          * Create a SAXHandler.
          *
          * @param resourceBundle the resource bundle which this handler is parsing the XML file for
           */
         public SAXHandler( XMLResourceBundle resourceBundle ) {
             this.resourceBundle = resourceBundle;
         }

         //----------------------------------------------------------------------
         // The callback methods of SAX Parser
         //----------------------------------------------------------------------


         /**
          * The callback method for SAX Parser: SAX parser will use this method as this method
          * call when it encounters the opening of the XML element.
          *
          * @param namespaceURI       String     The namespace URI.
          * @param localName          String     The local name if namespace processing is applied.
          * @param qName              String     The qualified tag name.
          * @param atts               Attributes The attributes in that XML tag.
          * @exception SAXException   if a property element has no key
          */
         public void startElement ( String namespaceURI, String localName,
                                    String qName, Attributes atts  )
             throws SAXException {

             // Elements other than property, including the root, are ignored and do not change the
             // key.
             if ( PROPERTY.equals(qName) )
             {
                 // Get the key used to store the property in the resource bundle
                 propertyKey = atts.getValue ( KEY );
                 // A missing or empty key fails the whole file, so no bundle is created for it.
                 if ( propertyKey == null || propertyKey.length() == 0 ) {
                     throw new SAXException( KEY_ATTRIBUTE_MISSING );
                 }

                 // Starting a new property.
                 propertyValue.setLength(0);
            }

         }


         /**
          * The callback method called for the closing XML element.
          *
          * @param namespaceURI String     The namespace URI.
          * @param localName    String     The local name.
          * @param qName        String     The qualified tag name.
          */
         public void endElement ( String namespaceURI, String localName, String qName )
            throws SAXException {
             // Identity comparison with the literal "" is true only before the first property; an
             // empty key never reaches here because startElement rejects it. A repeated key
             // overwrites the earlier value.
             if ( PROPERTY.equals (qName) && propertyKey != EMPTY_STRING ) {
                 // Add the property to the resource bundle. We checked already
                 // that the key is not null or empty
                 resourceBundle.put ( propertyKey, propertyValue.toString () );
             }
         }


         /**
          * Interface SAXHandler: This callback method will be called if the parser found
          * some characters.
          *
          * @param  ch     the content character buffer.
          * @param  start  the start index of the buffer.
          * @param  length the length of the character data.
          */
         public void characters ( char[] ch, int start, int length )
            throws SAXException {
            // We need to gather this characters only if we are inside of a property
            if ( propertyKey != EMPTY_STRING ) {
                // SAX may deliver one text node in several chunks, so the text is appended rather
                // than assigned; the buffer is reset at each property start.
                propertyValue.append ( ch, start, length );
            }
         }


        /**
         * Interface ErrorHandler: This callback method will be called if the parser found any warning messages.
         *
         * @param  e SAXException The SAX Exception which is thrown by the parser.
         */
         public void warning( SAXException e ) throws SAXException {
             // We are throwing a SAXException to make sure, that the parse stops
             throw e;
         }


        /**
         * Interface ErrorHandler: This callback method will be called if the parser found any minor errors.
         *
         * @param  e SAXException The SAX Exception which is thrown by the parser.
         */
         public void error( SAXException e ) throws SAXException {
             // We are throwing a SAXException to make sure, that the parse stops
             throw e;
         }


        /**
         * Interface ErrorHandler: This callback method will be called if the parser found any fatal error.
         *
         * @param  e SAXException The SAX Exception which is thrown by the parser.
         */
         public void fatalError( SAXException e ) throws SAXException {
             // We are throwing a SAXException to make sure, that the parse stops
             throw e;
         }
    }


    /**
     * Simple factory class to create a specific {@link XMLResourceBundle}s.
     */
    protected static class XMLResourceBundleFactory implements XMLBasedResourceBundleFactory {

        /**
         * Creates a new instance of a specific resource bundle.
         *
         * @param resourceURL the resource URL
     * @param locale the locale of the resource bundle
     * @return a new instance of a specific resource bundle
         * @throws SAXException if a proper SAX exception occurs
         * @throws ParserConfigurationException if the SAXParser cannot be created which satisfies
     * the configuration requested
         * @throws IOException if the underlying resource can't be accessed
     */
        public AbstractXMLBasedResourceBundle createXMLResourceBundle ( URL resourceURL, Locale locale )
            throws SAXException, ParserConfigurationException, IOException {
            // Parse errors propagate from this constructor call into the catch blocks of the
            // locating getBundle.
            return new XMLResourceBundle ( resourceURL, locale );
        }
    }
}
