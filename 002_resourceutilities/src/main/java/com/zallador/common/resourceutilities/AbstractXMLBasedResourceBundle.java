package com.zallador.common.resourceutilities;

import com.zallador.common.instrumentation.contract.Postcondition;
import com.zallador.common.instrumentation.contract.Precondition;
import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract base class for implementing an XML based {@link java.util.ResourceBundle}.  This class extends {@link java.util.ResourceBundle}
 * and implements all methods (except {@link #getDefaultHandler()}) accordingly.
 * <p>
 * This class implements an in-memory cache for already loaded resource bundles. The cache
 * will be checked before a resource bundle is loaded, so a resource bundle that is still
 * cached is not parsed again.
 *
 */
public abstract class AbstractXMLBasedResourceBundle extends ResourceBundle {

    private static final boolean PRE_CHECK = Precondition.isEnabled ( AbstractXMLBasedResourceBundle.class);
    private static final boolean POST_CHECK = Postcondition.isEnabled ( AbstractXMLBasedResourceBundle.class);
    private static final String LOG_NAME = LoggerUtil.getThisClassName();
    private static Logger logger = LoggerFactory.getLogger ( LOG_NAME );

    /** The cache for already loaded resource bundles. The map has <tt>ResourceLocation</tt>s
      * as keys and <tt>AbstractXMLBasedResourceBundle</tt>s as values. */
    protected static Map cache = null;

    /** The resource map for this resource bundle. The map has <tt>String</tt>s as
      * keys and <tt>String</tt>s as values. */
    protected Map resourceMap = null;

    /** The locale of the resource bundle. */
    protected Locale locale = null;

    /** The well formed XML resource file containing the resource bundle.*/
    protected URL resourceURL = null;

    /**
     * Creates new AbstractXMLBasedResourceBundle.
     *
     * @param resourceURL the well formed XML resource file containing the resource bundle
     * @param locale the locale of the resource bundle
     * @throws SAXException if a proper SAX exception occurs
     * @throws ParserConfigurationException if the SAXParser cannot be created which satisfies the configuration
     * @throws IOException if the underlying resource can't be accessed
     */
    protected AbstractXMLBasedResourceBundle ( URL resourceURL, Locale locale )
        throws SAXException, ParserConfigurationException, IOException {
        // Fields are set before parsing because the constructor parses right away and
        // getDefaultHandler or parseResource may read resourceURL and locale; a subclass field
        // initialized in its own declaration is still unset while this runs.
        this.resourceURL = resourceURL;
        this.locale = locale;
        // Parsing happens inside the constructor, so a bundle that fails to parse is never built
        // and never reaches the cache.
        parseResource ();
    }


    //----------------------------------------------------------------------
    // Getters
    //----------------------------------------------------------------------


    /**
     * Get the locale of the resource bundle.
     *
     * @return the locale of the resource bundle
     */
    public Locale getLocale() {
        return locale;
    }


    /**
     * Get the resource file containing the resource bundle.
     *
     * @return the resource file containing the resource bundle
     */
    public  URL getResourceURL() {
        return resourceURL;
    }

    
    /**
     * The parent cast assumes every parent in the chain is an AbstractXMLBasedResourceBundle,
     * which holds for chains built by getBundle below; a parent of another ResourceBundle type set
     * through setParent would throw ClassCastException here.
     */
    public Object handleGetObject ( String key ) {
        Object object = null;
        // A bundle with no properties has a null map and answers every key with null, so lookup
        // falls through to the parent.
        if ( resourceMap != null ) object = resourceMap.get ( key );
        AbstractXMLBasedResourceBundle parent = (AbstractXMLBasedResourceBundle) this.parent;
        // The local lookup wins; the parent is asked only when this bundle has no value, so the
        // most specific locale shadows the less specific ones.
        if ( object == null && parent != null ) object = parent.handleGetObject ( key );
        return object;
    }


    /**
     * Returns an enumeration of the keys.
     *
     * @return an <code>Enumeration</code> of the keys contained in
     * this <code>ResourceBundle</code>.
     */
    public Enumeration getKeys() {
        // Keys are only those of this bundle, not of its parents, and an empty bundle yields an
        // empty enumeration rather than null.
        if ( resourceMap == null ) resourceMap = new HashMap ();
        return Collections.enumeration ( resourceMap.keySet () );
    }


    /**
     * Adds a key/value pair. If the key is already within the map
     * then the stored value of this key will be replaced.
     *
     * @param key   the key for the new pair
     * @param value the value for the new pair
     */
    protected void put ( String key, Object value ) {
        // The map is created lazily, so a resource file without any property element leaves
        // resourceMap null until getKeys or put is called.
        if ( resourceMap == null ) resourceMap = new HashMap ();
        resourceMap.put ( key, value );
    };


    /**
     * Gets a resource bundle for a given base name, locale and class loader.
     * <p>This method looks for all possible resources for the baseName and the locale with respect
     * to the given classLoader and creates each of them with the given resourceBundleFactory.
     * The first one is returned; the following ones are chained as parents as long as a
     * bundle has no parent yet.</p>
     * <p>Dots (".") in the base name are replaced by slashes ("/") and the extension
     * <code>.xml</code> is appended. For the resource bundle named "locale.bundle"
     * the following resource names are considered in this order:</p>
     * <pre>
     *    locale/bundle_{language}_{country}_{variant}.xml
     *    locale/bundle_{language}_{country}.xml
     *    locale/bundle_{language}.xml
     *    locale/bundle_{default_language}_{default_country}_{default_variant}.xml
     *    locale/bundle_{default_language}_{default_country}.xml
     *    locale/bundle_{default_language}.xml
     *    locale/bundle.xml</pre>
     * <p>The {language}, {country}, and {variant} parts are taken from the specified locale,
     * the {default_xxx} parts from the default locale. The names for the default locale are
     * only used if the given locale is <i>null</i> or differs in its language or is more
     * specific than the default locale.</p>
     * <p>Created resource bundles are stored in a cache keyed by their resource location.</p>
     *
     * @param baseName  The bundle name of the desired resource for the given <tt>classLoader</tt>.
     * @param locale   The {@link Locale} of the desired resource.
     * @param classLoader  The {@link ClassLoader} to use for getting the resource.
     * @param failureHandler allows for handling of errors during resource bundle loading or <i>null</i> if not
     *        required.
     * @param resourceBundleFactory a factory to create instances of the used type of resource bundles.
     * @return  An abstract base class of the XML based {@link java.util.ResourceBundle}, or <i>null</i>
     *          if no resource could be found or parsed and the failure handler did not throw.
     *          The actual implementation type is based on resource bundle factory.
     * @exception MissingResourceException if thrown by the failure handler
     */
    protected static ResourceBundle getBundle ( String baseName, Locale locale, ClassLoader classLoader,
                                                XMLResourceBundleFailureHandler failureHandler,
                                                XMLBasedResourceBundleFactory resourceBundleFactory)
        throws MissingResourceException {
        // The factory is only checked when preconditions are enabled; otherwise a null factory
        // fails later with a NullPointerException once a location is found.
        if ( PRE_CHECK ) Precondition.check ("Parameter 'resourceBundleFactory' must not be null",
                                             resourceBundleFactory != null );

        AbstractXMLBasedResourceBundle bundle = null;
        List locations = ResourceLocator.getAllResourceLocations(baseName, "xml",
                                                                 locale, classLoader );
        Iterator iterator = locations.iterator();
        // Only the first, most specific location becomes the returned bundle; with no locations at
        // all the failure handler is the only signal besides the null return.
        if ( iterator.hasNext() ) {
            ResourceLocator.ResourceLocation location = (ResourceLocator.ResourceLocation) iterator.next();
            bundle = getBundle ( location, failureHandler, resourceBundleFactory );

            // Process the parent chain. We only add parent if there are no parents defined by the resources
            AbstractXMLBasedResourceBundle currentBundle = bundle;
            AbstractXMLBasedResourceBundle parentBundle = null;
            // The chain stops at a bundle that already has a parent, which happens when a cached
            // bundle is reused, so a chain built earlier is kept unchanged. It also stops at a
            // bundle that failed to load, so later, less specific locations are then skipped.
            while ( currentBundle != null && currentBundle.parent == null && iterator.hasNext() ) {
                location = (ResourceLocator.ResourceLocation) iterator.next();
                parentBundle = getBundle ( location, failureHandler, resourceBundleFactory );
                // A null parentBundle is accepted here and ends the loop on the next check.
                currentBundle.setParent( parentBundle );
                currentBundle = parentBundle;
            }
        } else {
          if ( logger.isLoggable(Level.FINE) ) logger.fine ( "Resource '" + baseName + "' could not be found" );
          // With the default handler this throws MissingResourceException; with a null handler the
          // method returns null.
          if ( failureHandler != null ) failureHandler.handleResourceBundleNotFound ( baseName, locale, classLoader );
        }
        return bundle;
    }


    /**
     * Get the resource bundle based on a given {@link ResourceLocator.ResourceLocation}.
     *
     * @param location  The location used to load an {@link AbstractXMLBasedResourceBundle} object.
     * @param failureHandler allows for handling of errors during resource bundle loading or <i>null</i> if not
     *        required.
     * @param resourceBundleFactory a factory to create instances of the used type of resource bundles.
     * @return an {@link AbstractXMLBasedResourceBundle} object based on the given location, or <i>null</i>
     *         if it could not be created
     * @exception MissingResourceException if thrown by the failure handler
     */
    private static synchronized AbstractXMLBasedResourceBundle getBundle ( ResourceLocator.ResourceLocation location,
                                                              XMLResourceBundleFailureHandler failureHandler,
                                                              XMLBasedResourceBundleFactory resourceBundleFactory )
        throws MissingResourceException {
        AbstractXMLBasedResourceBundle resourceBundle = null;
        if ( location != null ) {
            // The cache is keyed by location, that is URL plus locale, so the same file found
            // again for the same locale reuses the parsed bundle together with its parent chain.
            if ( cache != null ) resourceBundle = (AbstractXMLBasedResourceBundle) cache.get ( location );
            if ( resourceBundle == null ) {

                try {
                    resourceBundle = resourceBundleFactory.createXMLResourceBundle( location.getURL(), location.getLocale() );
                    if (cache == null) {
                        // A WeakHashMap is used so that cached bundles can be dropped once no
                        // location key is strongly held elsewhere. The method is synchronized, so
                        // the lazy creation, the get and the put happen under a single lock.
                        cache = new WeakHashMap ();
                    }
                    // Only successfully created bundles are cached; a failing file is parsed again
                    // on every request.
                    cache.put ( location, resourceBundle );
                } catch ( SAXException exception ) {
                    String message = "Failed parsing resource file " + location.getURL();
                    if ( logger.isLoggable ( Level.FINE ) )
                        logger.throwing ( LOG_NAME, message, exception );
                    // Without a handler the failure is only logged at FINE and the method returns
                    // null, which ends the parent chain in the caller.
                    if ( failureHandler != null )
                        failureHandler.handleParseException ( exception, location );
                } catch ( ParserConfigurationException exception ) {
                    String message = "Failed parsing resource file " + location.getURL();
                    if ( logger.isLoggable ( Level.FINE ) )
                        logger.throwing ( LOG_NAME, message, exception );
                    if ( failureHandler != null )
                        failureHandler.handleParseException ( exception, location );
                } catch ( IOException exception ) {
                    String message = "Failed parsing resource file " + location.getURL();
                    if ( logger.isLoggable ( Level.FINE ) )
                        logger.throwing ( LOG_NAME, message, exception );
                    if ( failureHandler != null )
                        failureHandler.handleParseException ( exception, location );
                }
            }
        }

        return resourceBundle;
    }


    /**
     * Parses the XML file with the handler returned by {@link #getDefaultHandler()}.
     *
     * @throws SAXException if a proper SAX exception occurs
     * @throws ParserConfigurationException if the SAXParser cannot be created which satisfies
     *      the configuration requested
     * @throws IOException if the underlying resource can't be accessed
     */
    protected void parseResource()
        throws SAXException, ParserConfigurationException, IOException {
        SAXParser saxParser = null;
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // Namespace awareness is off, so the handler receives element names as written, in qName,
        // which is what the subclass handler compares against.
        saxFactory.setNamespaceAware ( false );
        saxFactory.setValidating ( false );
        // External entities are not resolved
        saxFactory.setFeature ( "http://xml.org/sax/features/external-general-entities", false );
        saxFactory.setFeature ( "http://xml.org/sax/features/external-parameter-entities", false );
        saxParser = saxFactory.newSAXParser();
        // The URL is passed as a system id string, so the parser opens the stream itself and
        // closes it when parsing ends.
        saxParser.parse ( getResourceURL().toString(), getDefaultHandler() );
    }


    /**
     * Get a new DefaultHandler to parse the XML file.
     *
     * @return    A new DefaultHandler.
     */
    protected abstract DefaultHandler getDefaultHandler();


    /**
     * Simple factory interface to create a specific resource bundles based on the
     * {@link AbstractXMLBasedResourceBundle} class.
     */
    public interface XMLBasedResourceBundleFactory {

        /**
         * Creates a new instance of a specific resource bundle.
         *
         * @param resourceURL the resource URL
         * @param locale the locale of the resource bundle
         * @return a new instance of a specific resource bundle
         * @throws SAXException if a proper SAX exception occurs
         * @throws ParserConfigurationException if the SAXParser cannot be created which satisfies
         *      the configuration requested
         * @throws IOException if the underlying resource can't be accessed
         */
        public abstract AbstractXMLBasedResourceBundle createXMLResourceBundle ( URL resourceURL, Locale locale )
            throws SAXException, ParserConfigurationException, IOException;
        
    }        
}
