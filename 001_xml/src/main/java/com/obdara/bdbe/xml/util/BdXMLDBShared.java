/*
 * Exposes the BdbeDB that an implementing object works on.
 */
package com.obdara.bdbe.xml.util;

import com.obdara.bdbe.BdbeDB;

public interface BdXMLDBShared
{
	BdbeDB getDatabase();
}
