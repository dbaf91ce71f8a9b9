// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara;

public interface ObdaraSequence extends ObdaraUnknown {
}
