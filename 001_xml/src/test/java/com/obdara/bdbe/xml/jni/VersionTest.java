/*
 * Checks that BdXMLNative.checkVersion accepts the current BDXML_VERSION and BDSAXIO_VERSION, and
 * refuses a different XML version value with a RuntimeException whose message contains "version".
 */
package com.obdara.bdbe.xml.jni;

import static org.junit.Assert.*;

import com.obdara.bdbe.xml.BdSAXIOConstants;
import com.obdara.bdbe.xml.BdXMLConstants;
import com.obdara.bdbe.xml.BdXMLEnvironment;

import org.junit.Test;

public class VersionTest {
    @Test
    public void libraryOfAnotherVersionIsRefused() {
	// Called only for its effect before checkVersion; the returned environment is not used.
	BdXMLEnvironment.getNativeEnvironment();
	BdXMLNative.checkVersion(BdXMLConstants.BDXML_VERSION, BdSAXIOConstants.BDSAXIO_VERSION);
	try {
	    BdXMLNative.checkVersion((short) 0x0100, BdSAXIOConstants.BDSAXIO_VERSION);
	    fail();
	} catch (RuntimeException e) {
	    assertTrue(e.getMessage().contains("version"));
	}
    }
}
