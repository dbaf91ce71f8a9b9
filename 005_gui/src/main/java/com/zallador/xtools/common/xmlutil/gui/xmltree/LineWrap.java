package com.zallador.xtools.common.xmlutil.gui.xmltree;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.text.AttributeSet;

/**
 * The class <code>LineWrap</code> defines a marker Fragment with empty text used to wrap a line.
 */
public class LineWrap implements LineBreak
{
  // Attributes
  protected static final String TEXT = "";
  protected AttributeSet attributeSet = null;

  public LineWrap(AttributeSet attributeSet)
  {
    this.attributeSet = attributeSet;
  }

  //--- Public Methods -------------------------------------------------------------------------//
  /**
   * Returns the size of the String returned by getText()
   *
   * @return the size of the String returned by getText()
   */
  public Dimension getSize(FontMetricsProvider fontMetricsProvider)
  {
    Dimension dim = new Dimension();
    FontMetrics fontMetrics = fontMetricsProvider.getFontMetrics(getAttributeSet());
    dim = new Dimension(fontMetrics.stringWidth(getText()), fontMetrics.getHeight());
    return dim;
  }

  /**
   * Returns always the empty String.
   *
   * @return the empty String
   */
  public String getText()
  {
    return TEXT;
  }

  /**
   * Returns the AttributeSet assigned to a LineWrap.
   * @return the AttributeSet assigned to a LineWrap
   */
  public AttributeSet getAttributeSet()
  {
    return attributeSet;
  }

  /**
   * Returns a <code>String</code> representation of the LineWrap
   */
  public String toString()
  {
    return getText();
  }
}
