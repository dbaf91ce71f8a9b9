// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe;

public abstract class BdbeRelative {
	public static final int BDBE_REL_SELF = 0;
}
