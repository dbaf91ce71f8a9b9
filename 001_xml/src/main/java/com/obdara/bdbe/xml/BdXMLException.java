package com.obdara.bdbe.xml;

import com.obdara.ObdaraException;

/**
 * The code stays 0 when the one-argument constructor is used.
 */
public class BdXMLException extends ObdaraException {
    private int code;

    /**
     * Constructor.
     * 
     * @param s
     *            string error message
     */
    public BdXMLException(String s) {
	super(s);
    }

    /**
     * Constructor.
     * 
     * @param s
     *            string error message
     * @param aCode
     *            error code
     */
    public BdXMLException(String s, int aCode) {
	super(s);
	code = aCode;
    }

    public int getErrorCode() {
	return code;
    }
}
