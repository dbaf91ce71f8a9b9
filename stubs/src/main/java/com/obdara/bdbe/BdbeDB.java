// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe;

import com.obdara.ObdaraUnknown;

/**
 * One open database. Its one object is the lock every wrapper on the database synchronises on.
 */
public interface BdbeDB extends ObdaraUnknown {
	/**
	 * Closes the database once nothing on it is live and its owner has been released.
	 */
	void close();

	BdbeClass getFirstClass() throws BdbeException;

	/**
	 * @return null after the last class
	 */
	BdbeClass getNextClass(BdbeClass c) throws BdbeException;

	BdbeClass getParentClass(BdbeClass c) throws BdbeException;

	String getClassName(BdbeClass c) throws BdbeException;

	short getFirstAttribute(BdbeClass c) throws BdbeException;

	short getNextAttribute(BdbeClass c, short attrId) throws BdbeException;

	String getAttributeName(BdbeClass c, short attrId) throws BdbeException;

	int getAttributeFlags(BdbeClass c, short attrId) throws BdbeException;

	Object getDefaultValue(BdbeClass c, short attrId) throws BdbeException;

	int getInstanceId() throws BdbeException;

	/**
	 * @return null when there is no such object
	 */
	BdbeCursor lookupObject(BdbeClass c, BdbeObjectId oid) throws BdbeException;

	ObdaraUnknown lookupObjectsByClass(BdbeCursor scope, BdbeClass c, int mode, int interfaceId) throws BdbeException;
}
