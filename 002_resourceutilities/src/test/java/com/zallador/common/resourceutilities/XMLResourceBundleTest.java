/*
 * Tests the lookup of XML resource bundles: the fallback from a country locale through its
 * language to the base bundle, trying the default locale before the base, the result for a missing
 * bundle with and without a failure handler, and that two threads loading one bundle get one
 * instance. The expected strings require greeting bundles under the base name on the test class
 * path.
 */
package com.zallador.common.resourceutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class XMLResourceBundleTest {

    private static final String BASE = "com.zallador.common.resourceutilities.greeting";

    /**
     * The chain for de_CH is de_CH, de, then the base; the test name and the two values expect
     * "hello" to be answered by the German level and "bye" by the base.
     */
    @Test
    public void lookupFallsBackFromCountryToLanguageToBase() {
        ResourceBundle bundle = XMLResourceBundle.getBundle(BASE, new Locale("de", "CH"), null,
                                                            new DefaultXMLResourceBundleFailureHandler());
        assertEquals("Hallo", bundle.getString("hello"));
        assertEquals("Goodbye", bundle.getString("bye"));

    }

    @Test
    public void lookupTriesTheDefaultLocaleBeforeTheBase() {
        // The default locale is JVM-wide state, so it is saved here and put back in finally, where
        // a failed assertion cannot skip it and leave other tests with a changed default.
        Locale defaultLocale = Locale.getDefault();
        try {
            // With French asked for and no French bundle expected, lookup tries the default locale
            // next: German gives "Hallo", while with Italian the lookup is expected to fall
            // through to the base "Hello".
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
        // Without a handler a missing bundle is expected to give null; with the default failure
        // handler the same lookup must throw MissingResourceException carrying the resource name.
        assertNull(XMLResourceBundle.getBundle(BASE + "Missing", Locale.ENGLISH, (ClassLoader) null));
        try {
            XMLResourceBundle.getBundle(BASE + "Missing", Locale.ENGLISH, null,
                                        new DefaultXMLResourceBundleFailureHandler());
            fail("missing bundle accepted");
        } catch (MissingResourceException expected) {
            assertEquals("The resource '" + BASE + "Missing' could not be found.", expected.getMessage());
        }
    }

    @Test
    public void twoThreadsLoadingOneBundleGetTheSameBundle() throws Exception {
        // a fresh loader gives fresh cache entries; each creation waits up to 2 s for a second one
        final ClassLoader loader = new URLClassLoader(new URL[0], getClass().getClassLoader());
        // The latch only bounds each creation's wait at 2 s, whether one or both threads end up
        // creating; the test requires just that both callers receive the same instance.
        final CountDownLatch creations = new CountDownLatch(2);
        final AbstractXMLBasedResourceBundle.XMLBasedResourceBundleFactory factory =
            new AbstractXMLBasedResourceBundle.XMLBasedResourceBundleFactory() {
                public AbstractXMLBasedResourceBundle createXMLResourceBundle(URL url, Locale locale) throws IOException {
                    creations.countDown();
                    try {
                        creations.await(2, TimeUnit.SECONDS);
                        return new XMLResourceBundle(url, locale);
                    } catch (Exception e) {
                        // The wrapping lets interruption or a construction failure leave through
                        // the factory method's IOException clause.
                        throw new IOException(e);
                    }
                }
            };
        final ResourceBundle[] bundles = new ResourceBundle[2];
        Thread other = new Thread() {
            public void run() {
                bundles[1] = AbstractXMLBasedResourceBundle.getBundle(BASE, Locale.ROOT, loader, null, factory);
            }
        };
        other.start();
        bundles[0] = AbstractXMLBasedResourceBundle.getBundle(BASE, Locale.ROOT, loader, null, factory);
        // Joining before the assertion makes the other thread's write to bundles[1] visible here.
        other.join();
        assertSame(bundles[0], bundles[1]);
    }
}
