/*
 * Fragmented-text tree node that also exposes the DOM node it shows.
 */
package com.zallador.xtools.common.xmlutil.gui.xmltree;

import org.w3c.dom.Node;

public interface XMLTreeNode extends FragmentedTextNode
{
  public Node getDOMNode();
}
