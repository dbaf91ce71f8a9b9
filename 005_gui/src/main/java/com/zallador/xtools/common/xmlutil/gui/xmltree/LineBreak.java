package com.zallador.xtools.common.xmlutil.gui.xmltree;

/**
 * The class <code>LineBreak</code> defines a marker Fragment use to produce a line break between
 * two Fragments in the fragmented text.
 * <P>
 */
public interface LineBreak extends Fragment
{

}
