/*
 * Tests that AttributeEditor writes its colour and bold choices straight into the AttributeMap it
 * was given, and that its reset button, found by its resource text, restores the COMMENT style a
 * fresh AttributeMap holds. The editor is packed in a frame first, so the test can also check that
 * the combo box and reset button got a height.
 */
package com.zallador.xtools.common.xmlutil.gui.xmltree.attributeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zallador.xtools.common.xmlutil.gui.xmltree.AttributeMap;
import com.zallador.xtools.common.xmlutil.gui.xmltree.attributeeditor.resources.AttributeEditorResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

public class AttributeEditorTest
{
  /**
   * Depth-first search of the component tree for the first button whose text equals text; returns
   * null when nothing matches.
   */
  static AbstractButton findButton(Container container, String text)
  {
    for (int i = 0; i < container.getComponentCount(); i++) {
      Component child = container.getComponent(i);
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      if (child instanceof Container) {
        AbstractButton found = findButton((Container) child, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void editorHandsBackChangesAndResetsToDefault() throws Exception
  {
    AttributeMap map = new AttributeMap();
    AttributeEditor editor = new AttributeEditor(map, new AttributeMap());
    // Selects the COMMENT entry by its key, because the combo box holds AttributeSetItems rather
    // than plain strings.
    for (int i = 0; i < editor.typeCombobox.getItemCount(); i++) {
      AttributeSetItem item = (AttributeSetItem) editor.typeCombobox.getItemAt(i);
      if (AttributeMap.COMMENT.equals(item.getAttributeSetKey())) {
        editor.typeCombobox.setSelectedItem(item);
      }
    }
    assertEquals(AttributeMap.COMMENT, editor.getAttributeSetKey());

    editor.colorChooser.setColor(Color.GREEN);
    editor.boldRadiobutton.doClick();
    // The editor must hand back the very map it was given, so the style is read back from map
    // itself.
    assertSame(map, editor.getAttributeMap());
    AttributeSet comment = map.getAttributeSet(AttributeMap.COMMENT);
    assertEquals(Color.GREEN, StyleConstants.getForeground(comment));
    assertTrue(StyleConstants.isBold(comment));

    // the type chooser and its reset button get room in the laid out editor
    JFrame frame = new JFrame();
    frame.getContentPane().add(editor);
    // pack lays out the editor and sets component heights; those sizes stay after the frame is
    // disposed.
    frame.pack();
    frame.dispose();
    AbstractButton reset = findButton(editor, AttributeEditorResource.getString("resetToDefault"));
    assertTrue(reset.getHeight() > 0 && editor.typeCombobox.getHeight() > 0);
    reset.doClick();
    comment = map.getAttributeSet(AttributeMap.COMMENT);
    // A new AttributeMap supplies the default COMMENT style to compare against.
    AttributeSet defaultComment = new AttributeMap().getAttributeSet(AttributeMap.COMMENT);
    assertEquals(StyleConstants.getForeground(defaultComment), StyleConstants.getForeground(comment));
    assertFalse(StyleConstants.isBold(comment));
    assertEquals(StyleConstants.getForeground(defaultComment), editor.colorChooser.getColor());
  }
}
