// Stands in for the engine's base Java API, which can't be had: only what 001_xml calls.
package com.obdara;

/**
 * Interface ids, the same values as in the native stand-in's bdjxml.h.
 */
public abstract class ObdaraIf {
	public static final int OBDARA_IF_DOM_DOCUMENT = 1;
	public static final int OBDARA_IF_XPATH_EVALUATOR = 2;
	public static final int OBDARA_IF_SAX_INPUTSOURCE = 3;
	public static final int OBDARA_IF_DOM_IMPLEMENTATION = 4;
	public static final int OBDARA_IF_SAX_CONTENTHANDLER = 5;
	public static final int OBDARA_IF_SAX_DECLHANDLER = 6;
	public static final int OBDARA_IF_SAX_DTDHANDLER = 7;
	public static final int OBDARA_IF_SAX_ENTITYRESOLVER = 8;
	public static final int OBDARA_IF_SAX_IMPORTHANDLER = 9;
	public static final int OBDARA_IF_SAX_LEXICALHANDLER = 10;
	public static final int OBDARA_IF_BDBE_CURSOR = 11;
}
