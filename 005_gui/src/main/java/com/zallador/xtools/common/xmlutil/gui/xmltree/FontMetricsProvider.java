package com.zallador.xtools.common.xmlutil.gui.xmltree;

import java.awt.FontMetrics;

import javax.swing.text.AttributeSet;

/**
 * The interface <code>FontMetricsProvider</code> supplies the FontMetrics for a given AttributeSet.
 */
public interface FontMetricsProvider
{
  /**
   * Lets fragments be measured in different fonts per style without holding a Graphics.
   */
  public FontMetrics getFontMetrics(AttributeSet attributeSet);
}
