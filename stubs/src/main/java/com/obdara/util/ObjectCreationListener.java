// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.util;

import com.obdara.ObdaraUnknown;

public interface ObjectCreationListener {
	void objectCreated(ObdaraUnknown object);
}
