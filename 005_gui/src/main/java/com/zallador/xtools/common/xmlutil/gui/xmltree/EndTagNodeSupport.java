package com.zallador.xtools.common.xmlutil.gui.xmltree;

/**
 * The interface <code>EndTagNodeSupport</code> must be implemented by all
 * FragmentedTextNodes that have to provide as separate EndTagNode.
 */
public interface EndTagNodeSupport
{
  /**
   * Nodes implementing this show their end tag as a separate node and are told when they expand or
   * collapse.
   */
  public FragmentedTextNode getEndTag();
  public void nodeExpanded();
  public void nodeCollapsed();
}
