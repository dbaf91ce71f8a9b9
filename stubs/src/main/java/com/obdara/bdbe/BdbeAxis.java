// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe;

public abstract class BdbeAxis {
	public static final int BDBE_AXIS_CHILD = 1;
}
