// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe.jni;

import com.obdara.bdbe.BdbeClass;

/**
 * A class of the object model, known by its name.
 */
class BdbeClassImpl implements BdbeClass {
	final String name;

	BdbeClassImpl(String name) {
		this.name = name;
	}

	public boolean equals(Object o) {
		return o instanceof BdbeClassImpl && ((BdbeClassImpl)o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
