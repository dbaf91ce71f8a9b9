package com.obdara.bdbe.xml.dom.jni;

import com.obdara.bdbe.BdbeDB;
import com.obdara.jni.JNIObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.ProcessingInstruction;

/**
 * Processing instruction node; target and data are read and written through native code under the
 * db lock.
 */
class DOMProcessingInstruction extends DOMNode implements ProcessingInstruction
{
	/**
	 * The content of this processing instruction. This is from the first non
	 * white space character after the target to the character immediately
	 * preceding the ?>.
	 */
	public String getData()
	{
		synchronized (db) {
			checkNotReleased();
			// The database handle goes with the node so native code can build the Java string.
			return getData(cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	private static native String getData(long pinstructionID, long dbID);

	/**
	 * The target of this processing instruction. XML defines this as being the
	 * first token following the markup that begins the processing instruction.
	 */
	public String getTarget()
	{
		synchronized (db) {
			checkNotReleased();
			return getTarget(cObjectID, ((JNIObject)db).cObjectID);
		}
	}
	private static native String getTarget(long pinstructionID, long dbID);

	/**
	 * The content of this processing instruction. This is from the first non
	 * white space character after the target to the character immediately
	 * preceding the ?>.
	 * @exception DOMException
	 *                   NO_MODIFICATION_ALLOWED_ERR: Raised when the node
	 *                   is readonly
	 */
	public void setData(String data) throws DOMException
	{
		synchronized (db) {
			checkNotReleased();
			// Only the data can be changed; the target has no setter.
			setData(cObjectID, data);
		}
	}
	private static native void setData(long pinstructionID, String data)
			throws DOMException;

	DOMProcessingInstruction(long cID, BdbeDB database)
	{
		super(cID, database);
	}
}
