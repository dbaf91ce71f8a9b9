// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe;

import com.obdara.ObdaraSequence;

public interface BdbeCursor extends ObdaraSequence {
	BdbeCursor lookupObjectsByAxis(int axis, int flags) throws BdbeException;

	/**
	 * @return a cursor already positioned on its object
	 */
	BdbeCursor lookupRelative(int relative) throws BdbeException;

	boolean selectFirst() throws BdbeException;

	boolean selectNext() throws BdbeException;

	BdbeClass getBdbeClass() throws BdbeException;

	boolean isObjectKindOf(BdbeClass c) throws BdbeException;

	String getAttributeString(short attrId) throws BdbeException;

	Object getAttribute(short attrId) throws BdbeException;

	short getAttributeShort(short attrId) throws BdbeException;

	int getAttributeInt(short attrId) throws BdbeException;

	boolean isAttributePresent(short attrId) throws BdbeException;

	short[] getAttributeIdentifiers(int mode, BdbeClass c) throws BdbeException;

	String getAttributeName(short attrId) throws BdbeException;

	String getLabel() throws BdbeException;

	String getPath() throws BdbeException;

	/**
	 * @return the database, a reference the caller releases
	 */
	BdbeDB getDatabase() throws BdbeException;
}
