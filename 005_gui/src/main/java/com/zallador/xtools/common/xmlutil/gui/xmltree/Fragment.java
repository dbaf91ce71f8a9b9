package com.zallador.xtools.common.xmlutil.gui.xmltree;

import java.awt.Dimension;

/**
 * The interface <code>Fragment</code> defines the basic functionality of a the smallest
 * text element in a hierarchical text structure. It provides access to size information
 * and UI attributes (AttributeSet) of the fragment.
 */
public interface Fragment
{
  /**
   * Returns the circumscribing rectangle of the fragment. The FontMetricsProvider is
   * used to access UI specific size information to enable different types of fonts,
   * font sizes, sylyes, etc. to be used as AttributeSets.
   *
   * @param fontMetricsProvider - implementation of the FontMetricsProvider Inteface
   * @return the size of the fragment
   */
  public Dimension getSize(FontMetricsProvider fontMetricsProvider);

  /**
   * Returns the text of the fragment.
   *
   * @return the text of the fragment
   */
  public String getText();
}
