package com.zallador.xtools.common.xmlutil.gui.xmltree;

import javax.swing.tree.MutableTreeNode;

/**
 * The interface <code>FragmentedTextNode</code> is implemented by all tree nodes, that render
 * their fragmented text into the tree node/fragmentedText.
 */
public interface FragmentedTextNode extends MutableTreeNode
{
  /**
   * Returns the FragmentedText of the tree node.
   *
   * @return the FragmentedText of the tree node
   */
  public FragmentedText getFragmentedText();

  /**
   * Set the AttributeMap for the tree node.
   *
   * @param attributeMap the new AttributeMap
   */
  public void setAttributeMap(AttributeMap attributeMap);

  /**
   * Returns the AttributeMap of the tree node.
   *
   * @return the AttributeMap of the tree node
   */
  public AttributeMap getAttributeMap();

  /**
   * Render the fragmented text of the tree node into the given FragmentedText.
   *
   * @param fragmentedText the FragmentedText to render into
   */
  public void render(FragmentedText fragmentedText);

  /**
   * The mark interval is stored and read by implementations; this interface does not set its
   * meaning.
   */
  public Interval getMarkInterval();

  public void setMarkInterval(Interval markInterval);

  /**
   * Returns the string representing the diplay name of the tree node.
   *
   * @return the accessible name
   */
  public String getAccessibleName();

  /**
   * Returns the string representing the diplay description of the tree node.
   *
   * @return the accessible description
   */
  public String getAccessibleDescription();
}
