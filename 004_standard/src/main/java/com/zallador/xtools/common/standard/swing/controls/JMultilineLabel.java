/*
 * A read-only text area that wraps at word boundaries and takes the current look and feel's label
 * border, colours and font, so several lines of text show like a label.
 */
package com.zallador.xtools.common.standard.swing.controls;

import javax.swing.JTextArea;
import javax.swing.LookAndFeel;

public class JMultilineLabel extends JTextArea {
  public JMultilineLabel(String text) {
    super(text);
    init();
  }

  public JMultilineLabel() {
    init();
  }

  void init() {
    setLineWrap(true);
    setWrapStyleWord(true);
    setEditable(false);
  }

  /**
   * Paste and cut change text only while the component is editable; init turns editing off, so by
   * default both do nothing.
   */
  public void paste() {
    if (isEditable()) {
      super.paste();
    }
  }

  public void cut() {
    if (isEditable()) {
      super.cut();
    }
  }

  // never focus traversable
  public boolean isFocusTraversable() {
    return false;
  }

  // never request focus
  public boolean requestDefaultFocus() {
    return false;
  }

  /**
   * JTextComponent calls this from its constructor and again on every look-and-feel change, so the
   * label border, colours and font replace the text area defaults each time.
   */
  public void updateUI() {
    super.updateUI();
    LookAndFeel.installBorder(this, "Label.border");
    LookAndFeel.installColorsAndFont(
      this, "Label.background", "Label.foreground", "Label.font");
  }
}
