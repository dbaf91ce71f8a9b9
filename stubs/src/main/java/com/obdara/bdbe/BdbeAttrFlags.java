// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe;

public abstract class BdbeAttrFlags {
	public static final int BDBE_AF_USER_DEFINED_DEFAULT_VALUE = 1;
	public static final int BDBE_AF_MANDATORY = 2;
}
