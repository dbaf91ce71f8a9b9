package com.zallador.xtools.common.xmlutil.gui.xmltree;

import java.util.Enumeration;

import org.w3c.dom.Node;

/**
 * The class <code>LazyXMLTreeNode</code> is the base class of all xml nodes whose
 * children are optimized to lazy creation.
 */
public class LazyXMLTreeNode extends DefaultXMLTreeNode
{
  //
  // Methods
  //

  /**
   * Constructs the <code>LazyXMLTreeNode</code> object with the specified
   * <code>Node</code> and <code>AttributeMap</code>.
   *
   * @param node the <code>Node</code>
   * @param attributeMap the <code>attributeMap<code>
   */
  public LazyXMLTreeNode(Node node, AttributeMap attributeMap)
  {
    super(node, attributeMap);
  }

  //---  Overridden DefaultXMLTreeNode Methods  ------------------------------------------------------------------//

  /**
   *  Creates the children of this node on demand; subclasses override it.
   */
  protected void updateChildren()
  {
  }

  /**
   * Returns an <code>Enumeration</code> of the children of this node.
   *
   * @return  An enumeration of this node's children.
   */
  public Enumeration children()
  {
    updateChildren();
    return super.children();
  }

  /**
   * Returns the number of children.
   *
   * @return The number of children.
   */
  public int getChildCount()
  {
    updateChildren();
    return super.getChildCount();
  }
}
