package com.zallador.common.resourceutilities;

import com.zallador.common.instrumentation.contract.Postcondition;
import com.zallador.common.instrumentation.contract.Precondition;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class does the main work for all our own <code>ResourceBundle</code> types.
 * <p>Actually it provides a two step approach, where we only have to find all resources
 * for the specific resource bundle base name and the locale. A package protected
 * method is used to store a list of all possibles resource names for a resource bundle base name
 * and locale. This names are used to find the resources. The other methods of this class
 * are designed to make available various types of search results.
 * </p>
 * <p>There is an in-memory cache for once found resource bundle locations to speed up search times
 * if more than one resource bundle is used in one application.
 * </p>
 *
 */
public class ResourceLocator {

    private static final boolean PRE_CHECK = Precondition.isEnabled(ResourceLocator.class);
    private static final boolean POST_CHECK = Postcondition.isEnabled(ResourceLocator.class);

    /**
     * The cache for already located resource bundles. The map has <tt>CacheKey</tt>s
     * as keys and <tt>ResourceLocation</tt>s as values. The map is lazy loaded and
     * access to the cache is done from static methods, thus it is shared across
     * <tt>ResourceLocator</tt> instances.
     */
    protected static Map cache = null;


    /**
     * Creates a new ResourceLocator.
     */
    public ResourceLocator() {
    }


    /**
     * Gets a {@link ResourceLocation} for the given base name using the class loader of this class
     * and the default locale.
     *
     * @param baseName The bundle name of the desired resource.
     * @param extension the extension of the resource, or <tt>null</tt>
     * @return The location of a resource for the given baseName, <tt>null</tt> if there is no resource available
     */
    public static ResourceLocation getResourceLocation( String baseName, String extension ) {
        // A null locale falls back to the default locale, and a null class loader falls back to
        // the class loader of ResourceLocator.
        return getResourceLocation(baseName, extension, null, null);
    }


    /**
     * Gets a {@link ResourceLocation} for a given base name and using the given class loader with the
     * default locale.
     *
     * @param baseName The bundle name of the desired resource for the given <tt>classLoader</tt>.
     * @param extension the extension of the resource, or <tt>null</tt>
     * @param classLoader  The {@link ClassLoader} to use for getting the resource.
     * @return The location of a resource for the given baseName, <tt>null</tt> if there is no resource available.
     */
    public static ResourceLocation getResourceLocation( String baseName, String extension, ClassLoader classLoader ) {
        return getResourceLocation(baseName, extension, null, classLoader);
    }


    /**
     * Gets a {@link ResourceLocation} for a given base name and locale using the class loader of this class.
     *
     * @param baseName The bundle name of the desired resource.
     * @param extension the extension of the resource, or <tt>null</tt>
     * @param locale   The {@link Locale} of the desired resource.
     * @return The location of a resource for the given baseName, <tt>null</tt> if there is no resource available.
     */
    public static ResourceLocation getResourceLocation( String baseName, String extension, Locale locale ) {
        return getResourceLocation(baseName, extension, locale, null);
    }


    /**
     * Gets a {@link ResourceLocation} for a given base name, locale and class loader.
     *
     * @param baseName The bundle name of the desired resource for the given <tt>classLoader</tt>.
     * @param extension the extension of the resource, or <tt>null</tt>
     * @param locale   The {@link Locale} of the desired resource.
     * @param classLoader  The {@link ClassLoader} to use for getting the resource.
     * @return The location of a resource for the given baseName, <tt>null</tt> if there is no resource available.
     */
    public static ResourceLocation getResourceLocation( String baseName, String extension, Locale locale, ClassLoader classLoader ) {
        ResourceLocation location = null;
        // The list is ordered from most to least specific, so element 0 is the best match that
        // exists.
        List locations = getAllResourceLocations(baseName, extension, locale, classLoader);
        if ( locations.size() > 0 ) {
            location = (ResourceLocation) locations.get(0);
        } 
        return location;
    }


    /**
     * Gets a List of {@link ResourceLocation}s for the given base name using the class loader of this class
     * and the default locale.
     *
     * @param baseName The bundle name of the desired resource.
     * @param extension the extension of the resource, or <tt>null</tt>
     * @return A list with {@link ResourceLocation}s for the given baseName
     */
    public static List getAllResourceLocations( String baseName, String extension ) {
        return getAllResourceLocations(baseName, extension, null, null);
    }


    /**
     * Gets a List of {@link ResourceLocation}s for a given base name and using the given class loader with the
     * default locale.
     *
     * @param baseName The bundle name of the desired resource for the given <tt>classLoader</tt>.
     * @param extension the extension of the resource, or <tt>null</tt>
     * @param classLoader  The {@link ClassLoader} to use for getting the resource.
     * @return A list with {@link ResourceLocation}s for the given baseName
     */
    public static List getAllResourceLocations( String baseName, String extension, ClassLoader classLoader ) {
        return getAllResourceLocations(baseName, extension, null, classLoader);
    }


    /**
     * Gets a List of {@link ResourceLocation}s for a given base name and locale using the class loader of this class.
     *
     * @param baseName The bundle name of the desired resource.
     * @param extension the extension of the resource, or <tt>null</tt>
     * @param locale   The {@link Locale} of the desired resource.
     * @return A list with {@link ResourceLocation}s for the given baseName
     */
    public static List getAllResourceLocations( String baseName, String extension, Locale locale ) {
        return getAllResourceLocations(baseName, extension, locale, null);
    }


    /**
     * Gets a List of {@link ResourceLocation}s for a given base name, locale and class loader.
     *
     * @param baseName The bundle name of the desired resource for the given <tt>classLoader</tt>.
     * @param extension the extension of the resource, or <tt>null</tt>
     * @param locale   The {@link Locale} to use to find the resource bundle
     * @param classLoader  The {@link ClassLoader} to use for getting the resource, or <tt>null</tt>
     *        for the class loader of this class.
     * @return A list with {@link ResourceLocation}s for the given baseName
     * @see java.util.ResourceBundle#getBundle(String baseName, Locale locale, ClassLoader classLoader)
     */
    public static synchronized List getAllResourceLocations( String baseName, String extension, Locale locale, ClassLoader classLoader ) {
        // The method is synchronized so the lazy creation of the shared cache and the put
        // operations happen under a single lock.
        List locations = new ArrayList();

        List names = getLocalizedResourceNames(baseName, extension, locale);
        if (classLoader == null) {
            // Cache keys hold the resolved loader, so a null argument and this class's loader
            // share entries.
            classLoader = ResourceLocator.class.getClassLoader();
        }

        // Check all names for existence. First check in the cache, then call classloader
        // and put in cache if successful.
        Iterator iterator = null;
        String name = null;
        CacheKey key = null;
        ResourceLocation location = null;
        iterator = names.iterator();
        while ( iterator.hasNext() ) {
            LocalizedResourceName localizedName = (LocalizedResourceName) iterator.next ();
            name = localizedName.getName();
            // Keys combine name and loader, because the same name can resolve to different URLs in
            // different loaders.
            key = new CacheKey ( name, classLoader );
            if ( cache != null ) location = (ResourceLocation) cache.get (key);
            if ( location == null ) {
                // Only found resources are cached; a missing name asks the class loader again on
                // every call.
                URL lookup = classLoader.getResource (name);
                if (lookup != null) {
                    if (cache == null) {
                        cache = new WeakHashMap ();
                    }
                    location = new ResourceLocation(lookup, localizedName.getLocale());
                    cache.put ( key, location );
                }
            }
            // A name listed twice, e.g. the language of a default locale that the given locale
            // shares, gives the same location, which is listed once.
            if ( location != null && !locations.contains ( location ) ) locations.add ( location );
        }
        return locations;
    }

 
    /**
     * Gets a List of {@link LocalizedResourceName}s for a given base name, locale.
     * No lookup is done to find out, if resources are available. There is only
     * a string manipulation to create these <tt>LocalizedResourceName</tt>s.
     *
     * @param baseName The base name of a resource.
     * @param extension the extension without dot, e.g. <tt>xml</tt>
     * @param locale   The locale for which the <tt>LocalizedResourceName</tt>s should be created.
     * @return a List with all possible resource names for the given base name and locale,
     *         empty if the baseName is null.
     */
    static List getLocalizedResourceNames( String baseName, String extension, Locale locale ) {
        List names = new ArrayList();

        if ( baseName != null) {
            // A leading slash is removed because ClassLoader.getResource expects names without
            // one.
            if ( baseName.startsWith("/") ) baseName = baseName.substring(1);
            // Every dot becomes a slash, including one that was meant as an extension; the
            // extension must be passed separately. For example, "locale.bundle" with extension
            // "xml" gives "locale/bundle.xml".
            String candidateBaseName = baseName.replace('.','/');
            getLocalizedResourceNames(candidateBaseName, extension, locale, names);
            
            // Additionally we need to check for the default locale if it differs from given 'locale'
            if ( locale == null || checkForDifferentLanguageOrLessSpecific(locale, Locale.getDefault())) {
                locale = Locale.getDefault();
                getLocalizedResourceNames(candidateBaseName, extension, locale, names);
            }

            // last name to check is the root resource without locale parts. We assign '' to locale of
            // this root resource.
            if ( extension != null ) {
                // The root name is always last and carries the empty locale, so the least specific
                // bundle ends the parent chain.
                names.add (
                    new LocalizedResourceName(candidateBaseName+'.'+extension, new Locale("","")));
            } else {
                names.add ( new LocalizedResourceName (candidateBaseName, new Locale ( "", "" ) ) );
            }
        }
        return names;
    }


    /**
     * Gets a List of {@link LocalizedResourceName}s for a given base name, locale.
     * No lookup is done to find out, if resources are available. There is only
     * a string manipulation to create these <tt>LocalizedResourceName</tt>s.
     *
     * @param baseName The base name of a resource.
     * @param extension the extension without dot, e.g. <tt>xml</tt>
     * @param locale   The locale for which the <tt>LocalizedResourceName</tt>s should be created.
     * @param names    a list of <tt>LocalizedResourceName</tt>s which the result will be added to.
     */
    protected static void getLocalizedResourceNames( String baseName, String extension, Locale locale, List names ) {
        // A null locale adds nothing, so only the root name remains for it.
        if ( locale != null ) {
            StringBuffer resourceName = new StringBuffer ();
            // The non-short-circuit & is harmless here because both sides are plain booleans.
            // Names are added from most to least specific, and a locale with an empty language
            // adds no name at all, even if country or variant is set.
            boolean langSet = locale.getLanguage().length() > 0;
            boolean countrySet = locale.getCountry().length() > 0;
            boolean variantSet = locale.getVariant().length() > 0;

            // Calculate all possible names from: base, language, country, and variant

            if ( langSet & countrySet & variantSet ) {
                resourceName.setLength ( 0 );
                resourceName.append ( baseName );
                resourceName.append ( "_" );
                resourceName.append ( locale.getLanguage() );
                resourceName.append ( "_" );
                resourceName.append ( locale.getCountry() );
                resourceName.append ( "_" );
                resourceName.append ( locale.getVariant() );
                if ( extension != null ) {
                    resourceName.append ( '.' );
                    resourceName.append ( extension );
                }
                names.add (
                        new LocalizedResourceName(
                                resourceName.toString(),
                                new Locale(locale.getLanguage(), locale.getCountry(), locale.getVariant())));
            }
            if ( langSet & countrySet ) {
                resourceName.setLength ( 0 );
                resourceName.append ( baseName );
                resourceName.append ( "_" );
                resourceName.append ( locale.getLanguage() );
                resourceName.append ( "_" );
                resourceName.append ( locale.getCountry() );
                if ( extension != null ) {
                    resourceName.append ( '.' );
                    resourceName.append ( extension );
                }
                names.add (
                        new LocalizedResourceName(
                                resourceName.toString(),
                                new Locale(locale.getLanguage(), locale.getCountry())));
            }
            if ( langSet ) {
                resourceName.setLength ( 0 );
                resourceName.append ( baseName );
                resourceName.append ( "_" );
                resourceName.append ( locale.getLanguage() );
                if ( extension != null ) {
                    resourceName.append ( '.' );
                    resourceName.append ( extension );
                }
                names.add (
                        new LocalizedResourceName(
                                resourceName.toString(),
                                new Locale(locale.getLanguage(),"")));
            }
        }
    }


    /**
     * Checks if two locales has a different language setting. If language and
     * country are the same but the variant for the first locale is set
     * and the second locale has no variant setting is <tt>true</tt> as well
     * as all the cases of more specified first locale.
     * Since the <tt>Java</tt> calculation of resource bundle base names
     * uses variants as well if set, we need to search for 'asked' locale, the
     * default locale and the root locale(assumed the default locale
     * differs from the root locale).
     *
     * @param original the first locale
     * @param toCheck  the second locale to compare
     * @return <code>true</code> if the two locales differs,
     *         <code>false</code> otherwise
     */
    static boolean checkForDifferentLanguageOrLessSpecific ( Locale original, Locale toCheck ) {
        if ( PRE_CHECK ) Precondition.check("Parameter 'original' must not be null", original != null);
        if ( PRE_CHECK ) Precondition.check("Parameter 'toCheck' must not be null", toCheck != null);

        boolean result = false;
        // A first locale with an empty language never counts as a different language.
        result = original.getLanguage().length() > 0 && !original.getLanguage().equals(toCheck.getLanguage());
        // This is true when the first has a country and the second has none. For example, "de_DE"
        // against "de" is true, while "de" against "de_DE" is false.
        if ( !result ) result = original.getCountry().length() > 0 && toCheck.getCountry().length() == 0;
        if ( !result ) result = original.getVariant().length() > 0 && toCheck.getVariant().length() == 0;
        return result;
    }


    /**
     * Nested class which represents a possible resource name
     * for a resource bundle and locale.
     *
     */
    public static class LocalizedResourceName {

        String name = null;
        Locale locale = null;

        /**
         * Creates new LocalizedResourceName.
         */
        public LocalizedResourceName ( String name, Locale locale ) {
            this.name = name;
            this.locale = locale;
        }

        /**
         * Gets the resource name.
         *
         * @return the resource name.
         */
        public String getName () {
            return name;
        }


        /**
         * Gets the locale.
         *
         * @return the locale.
         */
        public Locale getLocale () {
            return locale;
        }


        /**
         * Checks whether the given object is a <tt>LocalizedResourceName</tt> with equal name and locale.
         */
        public boolean isEqual(Object obj) {
            boolean result = false;
            if (obj instanceof LocalizedResourceName) {
                LocalizedResourceName resourceName = (LocalizedResourceName) obj;
                // isEqual does not override equals, so hashing and maps still use identity
                // equality for these objects.
                result = this.getName ().equals(resourceName.getName ()) & this.getLocale ().equals(resourceName.getLocale ());
            }
            return result;
        }


        /**
         * {@inheritDoc}
         */
        public int hashCode() {
            // hashCode is overridden without a matching equals, so two equal-looking instances are
            // still different map keys.
            return this.getName ().hashCode () + 13*this.getLocale ().hashCode ();
        }


        /**
         * {@inheritDoc}
         */
        public String toString()  {
            StringBuffer buffer = new StringBuffer ( "LocalizedResourceName[" );
            buffer.append ( this.getName () );
            buffer.append ( ", ");
            buffer.append ( this.getLocale () );
            buffer.append ( "]" );
            return buffer.toString ();
        }
    }


    /**
     * Nested class which represents a resource bundle location
     * as a pair of {@link URL} and {@link Locale}.
     */
    public static class ResourceLocation {

        URL url = null;
        Locale locale = null;

        /**
         * Creates new ResourceLocation.
         */
        public ResourceLocation ( URL url, Locale locale ) {
            this.url = url;
            this.locale = locale;
        }

        /**
         * Gets the resource {@link URL}.
         *
         * @return the {@link URL}.
         */
        public URL getURL () {
            return url;
        }


        /**
         * Gets the locale.
         *
         * @return the locale.
         */
        public Locale getLocale () {
            return locale;
        }

        /**
         * Checks whether the given object is a <tt>ResourceLocation</tt> with equal URL and locale.
         */
        public boolean isEqual(Object obj) {
            boolean result = false;
            if (obj instanceof ResourceLocation) {
                ResourceLocation location = (ResourceLocation) obj;
                // ResourceLocation keeps identity equals, so the bundle cache only hits for the
                // very instance cached in ResourceLocator, which the locator returns again while
                // its entry lives. URL.equals and URL.hashCode may resolve host names.
                result = this.getURL().equals(location.getURL()) & this.getLocale ().equals(location.getLocale ());
            }
            return result;
        }


        /**
         * {@inheritDoc}
         */
        public int hashCode() {
            return this.getURL().hashCode() + 13*this.getLocale ().hashCode ();
        }
    }


    /**
     * This class represents a key for the cache used by the {@link ResourceLocator},
     * made of the resource name and the class loader.
     */
    protected static class CacheKey {

        protected String resourceName = null;
        protected ClassLoader classLoader = null;

        /**
         * Constructor for a new cache key.
         *
         * @param resourceName the name of the resource
         * @param classLoader the classloader used for this resource
         */
        public CacheKey (String resourceName, ClassLoader classLoader) {
            this.resourceName = resourceName;
            this.classLoader = classLoader;
        }


        /**
         * Compares this {@link CacheKey} with another object.
         * A CacheKey is considered equal if the source resource name and the
         * classloader matches the other CacheKey.
         *
         * @param obj the object to be compared against this
         * @return <code>true</code> if the given object is the same as
         * this object, otherwise <code>false</code>
         */
        public boolean equals (Object obj) {
            boolean result = false;
            if (obj instanceof CacheKey) {
                CacheKey other = (CacheKey) obj;
                // Both fields must be non-null, which getAllResourceLocations ensures by resolving
                // a null loader first.
                result = this.resourceName.equals (other.resourceName) & this.classLoader.equals(other.classLoader);
            }
            return result;
        }


        /**
         * Get the hashCode for this cache key.
         *
         * @return the hashCode
         */
        public int hashCode () {
            // The key holds the loader strongly, and the WeakHashMap holds the key weakly, so an
            // entry can be cleared once no key instance is referenced.
            return resourceName.hashCode () + 13*classLoader.hashCode ();
        }


        /**
         * Return a string representation of this cache key.
         */
        public String toString () {
            StringBuffer buffer = new StringBuffer ("CacheKey[");
            buffer.append (resourceName);
            buffer.append (", ");
            buffer.append (classLoader);
            buffer.append ("]");
            return buffer.toString();
        }
    }
}
