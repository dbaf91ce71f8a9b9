package com.obdara.bdbe.xml;

import java.io.InputStream;
import java.util.Properties;

/**
 * Encapsulates logic to return specific instance of the Obdara XML API to use.
 */
public class BdXMLEnvironment {
    /**
     * Cached singleton; it is not synchronized, so concurrent first calls may each create an
     * instance.
     */
    private static BdXML bdbeXMLEnvironment;
    /**
     * Each setting below is loaded lazily from bdbe.properties on the system class path, and a
     * null value means "not yet loaded".
     */
    private static String bdbeEnvironmentString;
    private static String bdbeURLIdentifier;
    private static String bdbeStorageDirectory;

    /**
     * If the "bdbe" key is absent, getProperty returns null, so the file is read again on every
     * call.
     */
    public static final String getEnvironmentString() {
	if (bdbeEnvironmentString == null) {
	    try {
		Properties bdbeProperties = new Properties();
		// A missing resource gives a null stream, which load rejects; the catch turns this into a
		// RuntimeException. The stream is closed once read.
		try (InputStream in = ClassLoader
			.getSystemResourceAsStream("com/obdara/bdbe/bdbe.properties")) {
		    bdbeProperties.load(in);
		}
		bdbeEnvironmentString = bdbeProperties.getProperty("bdbe");
	    }
	    catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException("Couldn't load bdbe environment properties");
	    }
	}

	return bdbeEnvironmentString;
    }

    public static final String getStorageDirectory() {
	if (bdbeStorageDirectory == null) {
	    try {
		Properties bdbeProperties = new Properties();
		try (InputStream in = ClassLoader
			.getSystemResourceAsStream("com/obdara/bdbe/bdbe.properties")) {
		    bdbeProperties.load(in);
		}
		bdbeStorageDirectory = bdbeProperties.getProperty("bdbeStorageDirectory");
	    }
	    catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException("Couldn't load bdbe environment properties");
	    }
	}

	return bdbeStorageDirectory;
    }

    public static final String getURLIdentifier() {
	if (bdbeURLIdentifier == null) {
	    try {
		Properties bdbeProperties = new Properties();
		try (InputStream in = ClassLoader
			.getSystemResourceAsStream("com/obdara/bdbe/bdbe.properties")) {
		    bdbeProperties.load(in);
		}
		bdbeURLIdentifier = bdbeProperties.getProperty("bdbeURLIdentifier");
	    }
	    catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException("Couldn't load bdbe environment properties");
	    }
	}

	return bdbeURLIdentifier;
    }

    /**
     * Returns an instance of the BdXML API loaded as dynamic class, defined by the value of "bdbe"
     * key in the bdbe.properties file across the class path.
     * 
     * @return the BdXML API instance
     * @throws RuntimeException
     *             if the class cannot be instantiated
     * @see #getNativeEnvironment
     */
    public static BdXML getEnvironment() {
	if (bdbeXMLEnvironment == null) {
	    try {
		/* Get the 'BdXMLImpl' class found for the particular release */
		bdbeXMLEnvironment = (BdXML) Class.forName(
			"com.obdara.bdbe.xml." + getEnvironmentString() + ".BdXMLImpl").newInstance();

		/* Load the storage directory setting */
		getStorageDirectory();

		/* Load the URL Identifier setting */
		getURLIdentifier();
	    }
	    catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException("Couldn't load bdbe XML environment");
	    }
	}

	return bdbeXMLEnvironment;
    }

    /**
     * Returns a new instance of the native (JNI) BdXML API implementation.
     * 
     * @return the native BdXML API instance
     * @throws RuntimeException
     *             if the class cannot be instantiated
     * @see #getEnvironment
     */
    public static BdXML getNativeEnvironment() {
	// Unlike getEnvironment, this is not cached: every call creates a new instance.
	try {

	    /* Load the native 'BdXMLImpl' class */
	    return (BdXML) Class.forName("com.obdara.bdbe.xml.jni.BdXMLImpl").newInstance();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException("Couldn't load native bdbe XML environment");
	}
    }

    /**
     * Hidden constructor.
     */
    private BdXMLEnvironment() {
    }
}
