// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe;

public abstract class BdbeAxisFlags {
	public static final int BDBE_AX_SNAPSHOT = 1;
}
