package com.zallador.common.resourceutilities.message;

import com.zallador.common.resourceutilities.AbstractXMLBasedResourceBundle;
import com.zallador.common.resourceutilities.XMLResourceBundleFailureHandler;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML based <code>ResourceBundle</code> implementation
 * that can be used to retrieve messages in a specific locale.
 */
public class XMLMessageResourceBundle
    extends AbstractXMLBasedResourceBundle
    implements MessageConstants {
    protected XMLMessageResourceBundle(URL resourceCatalogURL, Locale locale)
        throws SAXException,
               ParserConfigurationException,
               IOException {
        super(resourceCatalogURL, locale);
    }
    
    /**
     * Get a bundle using the specified base name, locale and class loader.
     * 
     * @param baseName the base bundle name.
     * @param locale the requested bundle locale.
     * @param loader the classloader used to resolve this bundle.
     * @return the resource bundle
     * @see #getBundle(String, Locale, ClassLoader, com.zallador.common.resourceutilities.XMLResourceBundleFailureHandler) getBundle(java.lang.String, java.util.Locale, java.lang.ClassLoader, com.zallador.common.resourceutilities.XMLResourceBundleFailureHandler)
     * 
     * @see ResourceBundle#getBundle(java.lang.String, java.util.Locale, java.lang.ClassLoader)
     */
    public static ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader) {
        // A null failure handler is passed on to the four-argument overload.
        return XMLMessageResourceBundle.getBundle(baseName, locale, loader, (XMLResourceBundleFailureHandler)null);
    }

	    
    /* (non-Javadoc)
     * @see com.zallador.common.resourceutilities.AbstractXMLBasedResourceBundle#getDefaultHandler()
     */
    protected DefaultHandler getDefaultHandler() {
        return new XMLMessageResourceBundle.SAXHandler(this);
    }

    /**
     * Get a bundle using the specified base name, locale and class loader.
     * 
     * @see ResourceBundle#getBundle(java.lang.String, java.util.Locale, java.lang.ClassLoader)
     * 
     * @param baseName the base bundle name.
     * @param locale the requested bundle locale.
     * @param loader the classloader used to resolve this bundle.
     * @param failureHandler the failure handler to be used if the bundle cannot be loaded.
     * @return the resource bundle
     */
    public static ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader,
                    XMLResourceBundleFailureHandler failureHandler) throws MissingResourceException {
	    // Delegates to the inherited getBundle with this class's factory, so loaded bundles are
	    // XMLMessageResourceBundle instances.
	    return XMLMessageResourceBundle.getBundle(baseName, locale, loader, failureHandler, XMLMessageResourceBundle.factory);
    }
    
    /**
     * A SAX DefaultHandler implementation
     * that writes the resource names and values into pairs.
     * 
     */
    protected static class SAXHandler
        extends DefaultHandler {
        /** Constructs a <code>SAXHandler</code> */
        public SAXHandler(XMLMessageResourceBundle xmlResourceBundle) {
            this.resourceBundle = xmlResourceBundle;
        }

        /** Returns the property key for the given element */
        protected String getPropertyKeyForElement(String element) {
            // The empty string marks an element that yields no property; callers compare against
            // this same constant by reference.
            String _result = SAXHandler.EMPTY_STRING;

            // No key is produced before a message-info element has supplied an id.
            if (this.id != null) {
                if (element.equals(SAXHandler.MESSAGE_TEXT_TAG)) {
                        _result = this.id;
                } else if (element.equals(SAXHandler.TITLE_TAG) ||
                           element.equals(SAXHandler.GUI_TITLE_TAG)) {
                    // The stack top is the parent, because startElement pushes the old element
                    // name before computing the new key.
                    String _parentElement = (String)this.elementNameStack.peek();

                    // A title maps by its parent: under message to id_TITLE, under mess-expl to
                    // id_EXPLANATION_TITLE, under action to id_ACTION_TITLE; elsewhere to no key.
                    if (SAXHandler.MESSAGE_TAG.equals(_parentElement)) {
                        _result = this.id + MessageConstants.TITLE_SUFFIX;
                    } else if (SAXHandler.MESS_EXPL_TAG.equals(_parentElement)) {
                        _result = this.id + MessageConstants.EXPLANATION_TITLE_SUFFIX;
                    } else if (SAXHandler.ACTION_TAG.equals(_parentElement)) {
                        _result = this.id + MessageConstants.ACTION_TITLE_SUFFIX;
                    }
                } else if (element.equals(SAXHandler.P_TAG)) {
                    // A p maps to id_EXPLANATION or id_ACTION by its parent; any other parent
                    // gives no key.
                    String _parentElement = (String)this.elementNameStack.peek();

                    if (SAXHandler.MESS_EXPL_TAG.equals(_parentElement)) {
                        _result = this.id + MessageConstants.EXPLANATION_SUFFIX;
                    } else if (SAXHandler.ACTION_TAG.equals(_parentElement)) {
                        _result = this.id + MessageConstants.ACTION_SUFFIX;
                    }
                }
            }

            return _result;
        }

        /** Process the Attributes of the current element */
        protected void processAttributes(String element, Attributes attributes) {
            if (element.equals(SAXHandler.MESSAGE_INFO_TAG)) {
                // The id stays set after the element ends, so later elements outside a new
                // message-info still see the last id.
                this.id = attributes.getValue(SAXHandler.ID_ATTRIBUTE);

                if (this.id != null) {
                    // The help ID property is the message id itself, e.g. id "X" stores X_HELP_ID
                    // = "X".
                    this.resourceBundle.put(this.id + MessageConstants.HELP_ID_SUFFIX, this.id);
                }
            }
        }

        /**
         * Receive notification of the start of an element.
         * @param nameSpaceURI The Namespace URI
         * @param localName    The local name (without prefix) or the empty string if Namespace processing is not being performed
         * @param element      The qualified name (with prefix) or the empty string if qualified names are not available
         * @param attributes   The attributes attached to the element. If there are no attributes it shall be an empty attributes object
         * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception
         */
        public void startElement(String nameSpaceURI, String localName, String element,
                                 Attributes attributes)
            throws SAXException {
            // Elements are tracked only inside message-info; everything outside it is ignored.
            if (element.equals(SAXHandler.MESSAGE_INFO_TAG)) {
                this.isMessageInfo = true;
            }

            if (this.isMessageInfo) {
                // store all current values in the stack
                this.propertyKeyStack.push(this.propertyKey);
                this.propertyValueStack.push(this.propertyValue);
                this.elementNameStack.push(this.elementName);

                // new root element -> set new values
                this.propertyKey = SAXHandler.EMPTY_STRING;
                this.propertyValue = new StringBuffer();
                this.elementName = element;
                // Attributes are read before the key is computed, so a message-info id is in place
                // for its own children.
                processAttributes(element, attributes);

                // initialize new property key/value pairs
                this.propertyKey = getPropertyKeyForElement(element);

                // Message text values start with the id and a space, so "X" with text "Hello"
                // gives "X Hello".
                if (this.propertyKey.equals(this.id)) {
                    this.propertyValue.append(this.id);
                    this.propertyValue.append(" ");
                }
            }
        }

        /**
         * Receive notification of the end of an element.
         * @param nameSpaceURI The Namespace URI
         * @param localName    The local name (without prefix) or the empty string if Namespace processing is not being performed
         * @param element      The qualified name (with prefix) or the empty string if qualified names are not available
         * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception
         */
        public void endElement(String nameSpaceURI, String localName, String element)
            throws SAXException {
            if (this.isMessageInfo) {
                // finish resourcepair
                if (this.propertyKey != SAXHandler.EMPTY_STRING) {
                    // The value is stored when the element closes, so text from all character
                    // callbacks has been gathered.
                    this.resourceBundle.put(this.propertyKey, this.propertyValue.toString());
                }

                // remove old values from the stack
                this.propertyKey = (String)this.propertyKeyStack.pop();
                this.propertyValue = (StringBuffer)this.propertyValueStack.pop();
                this.elementName = (String)this.elementNameStack.pop();
            }

            // The flag is cleared after the pop so the message-info element's own frame is
            // restored like any other.
            if (element.equals(SAXHandler.MESSAGE_INFO_TAG)) {
                this.isMessageInfo = false;
            }
        }

        /**
         * Receive notification of character data and appends it to the current
         * property value, if the current element maps to a property key.
         * @param ch     The characters from the XML document.
         * @param start  The start position in the array.
         * @param length The number of characters to read from the array.
         * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
         */
        public void characters(char[] ch, int start, int length)
            throws SAXException {
            if (this.isMessageInfo) {
                // Text is kept only for elements that map to a key; text inside nested unmapped
                // elements is dropped.
                if (this.propertyKey != SAXHandler.EMPTY_STRING) {
                    this.propertyValue.append(ch, start, length);
                }
            }
        }

        /**
         * Rethrows the given warning.
         * @param sAXException The warning information
         * @throws org.xml.sax.SAXException always the given exception
         */
        public void warning(SAXException sAXException)
        	throws SAXException {
        	// Warnings are rethrown, so any parser warning aborts loading the bundle.
        	throw sAXException;
        }

        /**
         * Rethrows the given error.
         * @param sAXException The error information
         * @throws org.xml.sax.SAXException always the given exception
         */
        public void error(SAXException sAXException)
        	throws SAXException {
        	throw sAXException;
        }

        /**
         * Rethrows the given fatal error.
         * @param sAXException The error information
         * @throws org.xml.sax.SAXException always the given exception
         */
        public void fatalError(SAXException sAXException)
        	throws SAXException {
        	throw sAXException;
        }
    
        public static final String MESSAGE_INFO_TAG = "message-info";
        public static final String MESSAGE_TAG = "message";
        public static final String MESSAGE_TEXT_TAG = "mess-text";
        public static final String MESS_EXPL_TAG = "mess-expl";
        public static final String P_TAG = "p";
        public static final String TITLE_TAG = "title";
        public static final String GUI_TITLE_TAG = "gui-title";
        public static final String ACTION_TAG = "action";

        public static final String ID_ATTRIBUTE = "id";
        public static final String EMPTY_STRING = "";

        protected XMLMessageResourceBundle resourceBundle = null;
        protected String propertyKey = SAXHandler.EMPTY_STRING;
        protected Stack propertyKeyStack = new Stack();
        protected StringBuffer propertyValue = new StringBuffer();
        protected Stack propertyValueStack = new Stack();
        protected Stack elementNameStack = new Stack();
        protected String elementName = SAXHandler.EMPTY_STRING;
        protected String id = null;
        protected boolean isMessageInfo = false;
    }

    /**
     * Factory handed to the inherited getBundle so it can create bundles of this class.
     */
    protected static class XMLMessageResourceBundleFactory
        implements XMLBasedResourceBundleFactory {
        /**
         * @see com.zallador.common.resourceutilities.AbstractXMLBasedResourceBundle.XMLBasedResourceBundleFactory#createXMLResourceBundle(java.net.URL, java.util.Locale)
         */
        public AbstractXMLBasedResourceBundle createXMLResourceBundle(URL url, Locale locale)
            throws SAXException,
                ParserConfigurationException,
                IOException {
            return new XMLMessageResourceBundle(url, locale);
        }
    };
	    
    /**
     * The <code>XMLBasedResourceBundleFactory</code> used by the getBundle()
     * methods of this class to create <code>XMLMessageResourceBundle</code>s.
     */
    protected static XMLMessageResourceBundleFactory factory = new XMLMessageResourceBundleFactory();
}
