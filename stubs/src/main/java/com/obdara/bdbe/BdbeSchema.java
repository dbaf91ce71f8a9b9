// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe;

public interface BdbeSchema {
	BdbeClass getClass(String name) throws BdbeException;
}
