// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe;

public class BdbeObjectId {
	public int dbid;
	public int loid;
}
