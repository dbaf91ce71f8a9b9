package com.zallador.xtools.common.xmlutil.gui.xmltree;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.text.AttributeSet;

/**
 * The class <code>LineEnd</code> defines a marker Fragment used to force a line break ("\n") in
 * a fragmented text. It has a Dimension depending on the given AttributeSet.
 * <P>
 */
public class LineEnd implements LineBreak
{
  // Attributes
  protected AttributeSet attributeSet = null;
  protected static final String TEXT = "\n";

  public LineEnd(AttributeSet attributeSet)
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
    Dimension dimension = new Dimension();
    FontMetrics fontMetrics = fontMetricsProvider.getFontMetrics(getAttributeSet());
    dimension = new Dimension(fontMetrics.stringWidth(getText()), fontMetrics.getHeight());
    return dimension;
  }

  /**
   * Returns always the "\n" String.
   *
   * @return the "\n" String
   */
  public String getText()
  {
    return TEXT;
  }

  /**
   * Returns the AttributeSet assigned to a LineEnd.
   * @return the AttributeSet assigned to a LineEnd
   */
  public AttributeSet getAttributeSet()
  {
    return attributeSet;
  }


  /**
   * Returns a <code>String</code> representation of the LineEnd
   * WARNING: contains a LineFeed
   */
  public String toString()
  {
    return getText();
  }
}
