package com.zallador.xtools.common.xmlutil.gui.xmltree;

import org.w3c.dom.Text;

/**
 * The class <code>TextTreeNode</code> is used to render a XML text.
 * <P>
 * The follwoing styles (=AttributeSet in Swing) are used:
 * <DL>
 *   <DD>"Text": used to render the Text      </DD>
 * </DL>
 */
public class TextTreeNode extends CharacterDataTreeNode
{
  /**
   * Uses the "Text" style; ElementTreeNode drops these nodes when they are whitespace only.
   */
  public TextTreeNode(Text text, AttributeMap attributeMap)
  {
    super(text, attributeMap, "Text");
  }
}
