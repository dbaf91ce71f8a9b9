/*
 * Subclass that only passes a bundle URL and locale to the shared XML message bundle. Its
 * constructor is protected, so instances can be created only from subclasses or from this package.
 */
package com.zallador.xtools.common.standard.util;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XMLMessageResourceBundle extends com.zallador.common.resourceutilities.message.XMLMessageResourceBundle {
  protected XMLMessageResourceBundle (URL url, Locale locale)
  throws SAXException, ParserConfigurationException, IOException {
    super(url, locale);
  }
}
