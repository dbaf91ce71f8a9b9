package com.zallador.common.resourceutilities;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * An <i>XMLResourceBundleFailureHandler</i> is intended for extensible handling of resource
 * bundle problems during loading.  This interface defines callback methods that are called
 * whenever a required <tt>XML</tt> resource bundle could not be found or parsed.
 * <p>Callback method implementations can be provided to the resource loading methods in
 * {@link AbstractXMLBasedResourceBundle} in order to customize handling of failure conditions.</p>
 *
 */
public interface XMLResourceBundleFailureHandler {

    /**
     * Callback method called when a given resource bundle could not be found.
     * <p>The responsibility of this method implementation includes any logging of exceptions
     * or throwing of other (runtime) exceptions.</p>
     * @param baseName The name of the requested resource bundle
     * @param locale The requested locale
     * @param classLoader The class loader used to load the requested resource bundle
     */
    void handleResourceBundleNotFound ( String baseName, Locale locale, ClassLoader classLoader );


    /**
     * Callback method called when parsing an <tt>XML</tt> resource bundle causes a
     * <i>ParserConfigurationException</i>.
     * <p>The responsibility of this method implementation includes any logging of exceptions
     * or throwing of other (runtime) exceptions.</p>
     * @param exception The <i>ParserConfigurationException</i> caught during the parsing of the resource bundle
     * @param location The resource location of the failing resource bundle
     */
    void handleParseException ( ParserConfigurationException exception, ResourceLocator.ResourceLocation location );


    /**
     * Callback method called when parsing an <tt>XML</tt> resource bundle causes a
     * <i>SAXException</i>.
     * <p>The responsibility of this method implementation includes any logging of exceptions
     * or throwing of other (runtime) exceptions.</p>
     * @param exception The <i>SAXException</i> caught during the parsing of the resource bundle
     * @param location The resource location of the failing resource bundle
     */
    void handleParseException ( SAXException exception, ResourceLocator.ResourceLocation location );


    /**
     * Callback method called when an <i>IOException</i> is caught while reading
     * an <tt>XML</tt> resource bundle.
     * <p>The responsibility of this method implementation includes any logging of exceptions
     * or throwing of other (runtime) exceptions.</p>
     * @param exception The <i>IOException</i> caught while reading the <tt>XML</tt> resource bundle
     * @param location The resource location of the failing resource bundle
     */
    void handleParseException ( IOException exception, ResourceLocator.ResourceLocation location );

}
