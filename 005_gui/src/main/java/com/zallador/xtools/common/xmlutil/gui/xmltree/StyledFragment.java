package com.zallador.xtools.common.xmlutil.gui.xmltree;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.text.AttributeSet;

/**
 * The class <code>StyledFragment</code> is the basic class of a Fragment.
 * <P>
 * It contains a String (= part of the <code>FragmentedText</code>) and an
 * <code>AttributeSet</code> used to define its styles.
 */
public class StyledFragment implements Fragment {
  // Attributes
  protected String text = null;
  protected AttributeSet attributeSet = null;

  /**
   * Creates a StyledFragment objects using the String and the AttributeSet.
   *
   * @param text
   * @param attributeSet
   */
  public StyledFragment(String text, AttributeSet attributeSet) {
    this.text = text;
    this.attributeSet = attributeSet;
  }

  //--- Public Methods -------------------------------------------------------------------------//
  /**
   * Returns the size of the String returned by getText()
   *
   * @return the size of the String returned by getText()
   */
  public Dimension getSize(FontMetricsProvider fontMetricsProvider) {
    Dimension dim = new Dimension();
    FontMetrics fontMetrics = fontMetricsProvider.getFontMetrics(getAttributeSet());
    dim = new Dimension(fontMetrics.stringWidth(getText()), fontMetrics.getHeight());
    return dim;
  }

  /**
   * Returns the String assigned to a StyledFragment.
   * @return the String assigned to a StyledFragment
   */
  public String getText() {
    return text;
  }

  /**
   * Returns the AttributeSet assigned to a StyledFragment.
   * @return the AttributeSet assigned to a StyledFragment
   */
  public AttributeSet getAttributeSet() {
    return attributeSet;
  }

  /**
   * Returns a <code>String</code> representation of the Fragment.
   */
  public String toString() {
    return getText();
  }
}
