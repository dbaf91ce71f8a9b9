package com.obdara.bdbe.xml.jni;

import static org.junit.Assert.*;

import com.obdara.bdbe.xml.BdXMLEnvironment;

import org.junit.Test;

public class VersionTest {
    @Test
    public void libraryOfAnotherVersionIsRefused() {
	BdXMLEnvironment.getNativeEnvironment();
	BdXMLNative.checkVersion((short) 0x0200, (short) 0x0200);
	try {
	    BdXMLNative.checkVersion((short) 0x0100, (short) 0x0200);
	    fail();
	} catch (RuntimeException e) {
	    assertTrue(e.getMessage().contains("version"));
	}
    }
}
