/*
 * Tests the XML tree view: the row text of each node kind and the end tags of expanded elements,
 * line wrapping against a scroll pane's viewport, that wrapping to a width below one character
 * ends and keeps the text, and the searcher stepping forward and backward through node text and
 * marking each hit. Helpers parse XML without expanding entity references and read each row's text
 * and the marked part of the selected node.
 */
package com.zallador.xtools.common.xmlutil.gui.xmltree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.text.AttributeSet;
import javax.xml.parsers.DocumentBuilderFactory;

import com.zallador.xtools.common.xmlutil.gui.search.DefaultTextMatcher;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLTreeTest {

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Entity references stay nodes, so the tree is expected to show "&e;" rather than the entity's
    // text.
    factory.setExpandEntityReferences(false);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  static List rows(XMLTree tree) {
    List rows = new ArrayList();
    for (int i = 0; i < tree.getRowCount(); i++) {
      // Every row must be a FragmentedTextNode, or the cast throws.
      FragmentedTextNode node = (FragmentedTextNode) tree.getPathForRow(i).getLastPathComponent();
      rows.add(node.getFragmentedText().getText());
    }
    return rows;
  }

  @Test
  public void treeShowsEachNodeKindAndEndTagsOfExpandedElements() throws Exception {
    XMLTree tree = new XMLTree(parse("<!DOCTYPE r [<!ENTITY e 'ent'>]><!--c--><?pi data?>"
        + "<r x='1' xmlns:p='urn:p'><a>text</a><b><![CDATA[cd]]></b><c>&e;</c><d/></r>"));
    tree.expandAll();
    // The tree adds the XML declaration row first and shows the doctype by name only; an element
    // whose only child is text sits on one row with its end tag, while r and b get a separate
    // end-tag row, and the empty d shows as "<d/>".
    assertEquals(Arrays.asList(new String[] {
        "<?xml version=\"1.0\"?>", "<!DOCTYPE r>", "<!--c-->", "<?pi data?>",
        "<r x=\"1\" xmlns:p=\"urn:p\">", "<a>text</a>", "<b>", "<![CDATA[cd]]>", "</b>",
        "<c>&e;</c>", "<d/>", "</r>" }), rows(tree));

    // Row 4 is r; collapsing it hides its children and end tag, leaving rows 0 to 4, and expanding
    // it must bring "</r>" back as the last row.
    tree.collapseRow(4);
    assertEquals(5, tree.getRowCount());
    tree.expandRow(4);
    assertEquals("</r>", rows(tree).get(tree.getRowCount() - 1));
  }

  @Test
  public void lineWrapKeepsLongRowsInsideTheViewport() throws Exception {
    XMLTree tree = new XMLTree(parse("<r><a>one two three four five six seven eight nine ten</a></r>"));
    tree.expandAll();
    JScrollPane scrollPane = new JScrollPane(tree);
    scrollPane.setSize(150, 400);
    scrollPane.doLayout();
    // Row 2 is element a, whose long text on one row reaches past the 150-pixel viewport.
    Rectangle oneLine = tree.getRowBounds(2);
    int viewportWidth = scrollPane.getViewport().getExtentSize().width;
    assertTrue(oneLine.x + oneLine.width > viewportWidth);

    tree.setLineWrap(true);
    scrollPane.doLayout();
    Rectangle wrapped = tree.getRowBounds(2);
    assertTrue(wrapped.x + wrapped.width <= viewportWidth);
    // Wrapped to the viewport, the row must fit in width and take at least three line heights.
    assertTrue(wrapped.height >= 3 * oneLine.height);
  }

  /**
   * A width of 1 pixel is below any character's width, so a wrap loop that can place nothing must
   * still end, and the text must come back whole.
   */
  @Test(timeout = 10000)
  public void wrapNarrowerThanTheFirstCharacterEndsAndKeepsTheText() {
    final FontMetrics metrics = new JLabel().getFontMetrics(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    FontMetricsProvider provider = new FontMetricsProvider() {
      public FontMetrics getFontMetrics(AttributeSet attributeSet) {
        return metrics;
      }
    };
    FragmentedText text = new FragmentedText();
    text.add(new StyledFragment("abc", null));
    Utilities.adjustWidth(text, provider, 1);
    assertEquals("abc", text.getText());
  }

  static String marked(XMLTree tree) {
    FragmentedTextNode node = (FragmentedTextNode) tree.getSelectionPath().getLastPathComponent();
    Interval mark = node.getMarkInterval();
    // The mark's end index is inclusive, hence the +1: an interval from 2 to 7 covers six
    // characters.
    return node.getFragmentedText().getText().substring(mark.getBegin(), mark.getEnd() + 1);
  }

  @Test
  public void searcherFindsForwardAndBackwardAndMarksTheHit() throws Exception {
    XMLTree tree = new XMLTree(parse("<r><a>x needle</a><b>Needle</b></r>"));
    XMLTreeTextSearcher searcher = new XMLTreeTextSearcher(tree);
    DefaultTextMatcher matcher = new DefaultTextMatcher();
    matcher.setCaseSensitive(false);

    // on a fresh tree a match in the last node is found when searching backward from the end
    searcher.resetPosition(false);
    // Backward from the end, the hit in b comes first, then the one in a; the third call finds
    // nothing before it and returns false rather than wrapping.
    assertTrue(searcher.searchPrevious("needle", matcher));
    assertEquals("Needle", marked(tree));
    assertTrue(searcher.searchPrevious("needle", matcher));
    assertEquals("needle", marked(tree));
    assertFalse(searcher.searchPrevious("needle", matcher));

    searcher.resetPosition(true);
    // Forward from the beginning the hits come in document order, and the search stops with false
    // after the last one.
    assertTrue(searcher.searchNext("needle", matcher));
    assertEquals("needle", marked(tree));
    assertTrue(searcher.searchNext("needle", matcher));
    assertEquals("Needle", marked(tree));
    assertFalse(searcher.searchNext("needle", matcher));
  }
}
