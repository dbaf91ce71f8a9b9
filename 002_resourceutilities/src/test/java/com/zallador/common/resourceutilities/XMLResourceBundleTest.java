package com.zallador.common.resourceutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.Test;

public class XMLResourceBundleTest {

    private static final String BASE = "com.zallador.common.resourceutilities.greeting";

    @Test
    public void lookupFallsBackFromCountryToLanguageToBase() {
        ResourceBundle bundle = XMLResourceBundle.getBundle(BASE, new Locale("de", "CH"), null,
                                                            new DefaultXMLResourceBundleFailureHandler());
        assertEquals("Hallo", bundle.getString("hello"));
        assertEquals("Goodbye", bundle.getString("bye"));

    }

    @Test
    public void lookupTriesTheDefaultLocaleBeforeTheBase() {
        Locale defaultLocale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMAN);
            assertEquals("Hallo", XMLResourceBundle.getBundle(BASE, Locale.FRENCH, (ClassLoader) null).getString("hello"));
            Locale.setDefault(Locale.ITALIAN);
            assertEquals("Hello", XMLResourceBundle.getBundle(BASE, Locale.FRENCH, (ClassLoader) null).getString("hello"));
        } finally {
            Locale.setDefault(defaultLocale);
        }
    }

    @Test
    public void missingBundleFailsThroughHandlerOrGivesNull() {
        assertNull(XMLResourceBundle.getBundle(BASE + "Missing", Locale.ENGLISH, (ClassLoader) null));
        try {
            XMLResourceBundle.getBundle(BASE + "Missing", Locale.ENGLISH, null,
                                        new DefaultXMLResourceBundleFailureHandler());
            fail("missing bundle accepted");
        } catch (MissingResourceException expected) {
            assertEquals("The resource '" + BASE + "Missing' could not be found.", expected.getMessage());
        }
    }
}
