// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe;

import com.obdara.ObdaraException;

public class BdbeException extends ObdaraException {
	public BdbeException(String message) {
		super(message);
	}
}
