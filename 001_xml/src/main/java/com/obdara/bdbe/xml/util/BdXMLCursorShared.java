/*
 * Exposes a cursor and, through a call that may throw BdXMLException, its XML database.
 */
package com.obdara.bdbe.xml.util;

import com.obdara.bdbe.BdbeCursor;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLException;

public interface BdXMLCursorShared
{
	BdbeCursor getCursor();
	BdXMLDB getXMLDatabase() throws BdXMLException;
}
