/*
 * Declares one method that takes an integer code and may throw BdXMLException.
 */
package com.obdara.bdbe.xml.util;

import com.obdara.bdbe.xml.BdXMLException;

public interface BdXMLShared
{
	void throwBdXMLException(int code) throws BdXMLException;
}
