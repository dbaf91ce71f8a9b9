package com.zallador.xtools.common.xmlutil.gui.xmltree;

/**
 * The interface <code>InlineTreeNode</code> is implemented by tree nodes that can be
 * rendered inline within their parent node.
 */
public interface InlineTreeNode extends FragmentedTextNode
{
  /**
   * Checked only when this node is an element's only child.
   */
  public boolean shouldBeRenderedInline();
}
