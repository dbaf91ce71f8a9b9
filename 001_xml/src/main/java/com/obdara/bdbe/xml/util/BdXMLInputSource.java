package com.obdara.bdbe.xml.util;

import com.obdara.ObdaraUnknown;

/**
 * Implemented by input sources that can expose their ObdaraUnknown.
 */
public interface BdXMLInputSource
{
	ObdaraUnknown getUnknown();
}
