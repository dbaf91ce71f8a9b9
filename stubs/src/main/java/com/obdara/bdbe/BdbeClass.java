// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara.bdbe;

/**
 * A class of the object model; equal for the same class.
 */
public interface BdbeClass {
}
