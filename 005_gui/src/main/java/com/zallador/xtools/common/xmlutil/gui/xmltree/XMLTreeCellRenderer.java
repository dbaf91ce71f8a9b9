/*
 * One reused Swing component paints each FragmentedTextNode row of an XMLTree.
 * getTreeCellRendererComponent stores the tree, the node and the selection flag in fields and
 * refills the shared fragmentedText buffer; getPreferredSize and paintComponent then read that
 * state, so they only make sense after the call that configures the node. With line wrap on, both
 * first fit the buffer to a width taken from the print size, the viewport or the parent, minus the
 * node's indentation. Painting walks the buffer line by line, draws each styled fragment with
 * cached bold, italic or plain fonts, and outlines selected nodes in the tree's highlight color.
 */
package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class XMLTreeCellRenderer extends JComponent implements Accessible, TreeCellRenderer, FontMetricsProvider
{
  private static final String LOG_NAME = LoggerUtil.getThisClassName();

  private static Logger logger = LoggerFactory.getLogger(LOG_NAME);

  private static final int LEFT_INSET = 0;
  private static final int RIGHT_INSET = 0;
  private static final int TOP_INSET = 0;
  private static final int BOTTOM_INSET = 0;
  /**
   * Extra pixels added to the icon width for each path level in getGap.
   */
  private static final int MAGIC_SPACE = 9;

  // iconGap is the width of an inset for an icon in the JTree
  protected int iconGap = -1;

  // some fonts we use for rendering additional text fragments
  protected Font plainFont = null;
  protected Font boldFont = null;
  protected Font italicFont = null;

  // we need a reference to the currently rendered tree
  protected XMLTree tree = null;

  // keep also track of the currently rendered node
  protected TreeNode currentNode = null;

  // is the current node selected ?
  protected boolean isCurrentNodeSelected = false;

  // the gap we are using at the given time
  protected int gap = 0;

  // some font and font metrics we use
  protected Font font = null;
  protected FontMetrics fontMetrics = null;

  // are we printing, like?
  protected boolean isPrinting = false;

  // whether gentle highlighting is enabled
  protected boolean gentleHighlighting = true;

  /**
   * Shared buffer, cleared and refilled on each getTreeCellRendererComponent call, so it only ever
   * holds the most recently configured node's text.
   */
  protected FragmentedText fragmentedText = new FragmentedText();

  // should lines be wrapped
  protected boolean lineWrap = false;

  // the current highlighting color
  protected Color highlightColor = null;

  // accessibility
  protected AccessibleContext accessibleContext = new AccessibleXMLTreeNode(this);


  public AccessibleContext getAccessibleContext()
  {
    return accessibleContext;
  }

  public boolean getLineWrap()
  {
    return lineWrap;
  }

  public void setLineWrap(boolean wrap)
  {
    lineWrap = wrap;
  }

  protected Color getHighlightColor()
  {
    return highlightColor;
  }

  protected void setHighlightColor(Color highlightColor)
  {
    this.highlightColor = highlightColor;
  }

  public void setGentleHighlighting(boolean gentleHighlighting)
  {
    this.gentleHighlighting = gentleHighlighting;
  }

  public boolean getGentleHighlighting()
  {
    return gentleHighlighting;
  }

  public void setFont(Font f)
  {
    // Fonts are compared by reference; any different font object clears the three styled-font
    // caches, and the getters rebuild them lazily from the new font.
    if (f != getFont())
    {
      plainFont = null;
      italicFont = null;
      boldFont = null;
    }

    super.setFont(f);
  }

  public Font getPlainFont()
  {
    if (plainFont == null)
    {
      plainFont = getFont();
    }

    return plainFont;
  }

  public Font getBoldFont()
  {
    if (boldFont == null)
    {
      // Derived from the plain font, so bold and italic keep its family and size.
      boldFont = getPlainFont().deriveFont(Font.BOLD);
    }

    return boldFont;
  }

  public Font getItalicFont()
  {
    if (italicFont == null)
    {
      italicFont = getPlainFont().deriveFont(Font.ITALIC);
    }

    return italicFont;
  }

  protected int getGap(XMLTree tree, TreeNode aNode)
  {
    // Asks the XMLTree for the node's path and measures that path.
    return getGap(tree, tree.getPath(aNode));
  }

  public int getGap(XMLTree tree, TreePath tp)
  {
    if (iconGap < 0)
    {
      iconGap = 0;

      int base = 0;

      // The tree's UI must be a BasicTreeUI; the width of its collapsed icon becomes the per-level
      // indent, or 0 when there is no icon.
      if (((BasicTreeUI)tree.getUI()).getCollapsedIcon() != null)
      {
        base = ((BasicTreeUI)tree.getUI()).getCollapsedIcon().getIconWidth();
      }

      iconGap = base;
    }

    // Indentation grows with depth: a path of 3 components with a 16-pixel icon gives 3 * (16 + 9)
    // = 75 pixels.
    return (tp.getPathCount() * (iconGap + MAGIC_SPACE));
  }

  // Prepares this component for rendering the given tree node
  public Component getTreeCellRendererComponent(
                  JTree tree,
                  Object value,
                  boolean sel,
                  boolean expanded,
                  boolean leaf,
                  int row,
                  boolean hasFocus)
  {
    // The cast requires any tree using this renderer to be an XMLTree; these fields are the state
    // that later size and paint calls read.
    this.tree = (XMLTree) tree;
    currentNode = (TreeNode) value;
    isCurrentNodeSelected = sel;

    // Cleared first so that a node which is not a FragmentedTextNode leaves an empty buffer
    // instead of the previous node's text.
    fragmentedText.clear();

    // if the node is a FragmentedText, then this is quite simple:
    if (value instanceof FragmentedTextNode)
    {
      final FragmentedTextNode fragmentedTextNode = (FragmentedTextNode) value;
      fragmentedTextNode.render(fragmentedText);

      // accessibility
      getAccessibleContext().setAccessibleName(fragmentedTextNode.getAccessibleName());
      getAccessibleContext().setAccessibleDescription(fragmentedTextNode.getAccessibleDescription());
    }

    // Font and colors are taken from the tree on every call; setFont only drops the styled-font
    // caches when the tree's font object differs.
    setFont(tree.getFont());
    setForeground(tree.getForeground());
    setBackground(tree.getBackground());
    setHighlightColor(this.tree.getHighlightColor());

    return this;
  }

  public boolean isPrintMode()
  {
    return isPrinting;
  }

  public void setPrintMode(boolean isPrinting)
  {
    this.isPrinting = isPrinting;
  }

  public Insets getInsets()
  {
    // All four insets are zero constants, so the renderer adds no border space.
    return getInsets(new Insets(TOP_INSET, LEFT_INSET, BOTTOM_INSET, RIGHT_INSET));
  }

  public Insets getInsets(Insets insets)
  {
    // Overwrites the caller's Insets object in place and returns that same object.
    insets.top = TOP_INSET;
    insets.left = LEFT_INSET;
    insets.bottom = BOTTOM_INSET;
    insets.right = RIGHT_INSET;

    return insets;
  }

  public Dimension getPreferredSize()
  {
    if (currentNode instanceof FragmentedTextNode)
    {
      if (getLineWrap())
      {
        // The buffer is fitted to getMaxWidth before measuring, so the size reflects the same
        // wrapping that paintComponent will use.
        Utilities.adjustWidth(fragmentedText, this, getMaxWidth());
      }

      return Utilities.getSize(fragmentedText, this);
    }

    // Other node types fall back to the plain JComponent preferred size.
    return super.getPreferredSize();
  }

  protected int getMaxWidth()
  {
    int maxWidth = -1;

    // Also stores the node's indentation in the gap field as a side effect.
    gap = getGap(tree, currentNode);

    // When printing, the tree's own width is the limit; on screen the visible viewport width is
    // used, or else the parent's width. With no parent, maxWidth stays -1 and is raised by the
    // clamp below.
    if (isPrintMode())
    {
      maxWidth = tree.getSize().width - gap;
    }
    else if (tree.getParent() != null)
    {
      if (tree.getParent() instanceof JViewport)
      {
        // Example: a 300-pixel-wide viewport and a 75-pixel gap give a maxWidth of 225.
        maxWidth = ((JViewport)tree.getParent()).getExtentSize().width - gap;
      }
      else
      {
        maxWidth = tree.getParent().getSize().width - gap;
      }
    }

    // don't make lines shorter than the widest character or it gets ugly
    if (maxWidth < getMaxCharacterWidth())
    {
      maxWidth = getMaxCharacterWidth();
    }

    return maxWidth;
  }

  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    // render the node...
    if (currentNode instanceof FragmentedTextNode)
    {
      // The same fitting as in getPreferredSize, so the lines painted match the size that was
      // reported.
      if (getLineWrap())
      {
        Utilities.adjustWidth(fragmentedText, this, getMaxWidth());
      }

      final Dimension renderedSize = getSize();
      // These start values make the first line's previous-line values describe an empty line at
      // the right edge, so the top edge of the first highlight spans the whole line.
      int x = renderedSize.width;
      int lineWidth = LEFT_INSET;
      int y = TOP_INSET;
      final int ascent = getFontMetrics().getAscent();

      int lineStartIndex = 0;
      int lineEndIndex = Utilities.getLineEndIndex(lineStartIndex, fragmentedText);

      Interval mark = null;

      // A line end of -1 ends the loop. previousLineX and previousLineWidth carry the previous
      // line's start x and width so the highlight's top edge can join the two lines.
      while (lineEndIndex >= 0 && lineEndIndex < fragmentedText.length())
      {
        mark = ((FragmentedTextNode)currentNode).getMarkInterval();
        int previousLineX = x;
        int previousLineWidth = lineWidth;

        // for RTL text, align the line to the right
        if (tree.getComponentOrientation() == ComponentOrientation.RIGHT_TO_LEFT)
        {
          x = renderedSize.width - Utilities.getLineSize(fragmentedText, lineStartIndex, lineEndIndex, this).width;
        }
        else
        {
          x = LEFT_INSET;
        }

        // drawLine returns the x after the last fragment, so subtracting the start x gives the
        // width actually drawn.
        lineWidth = drawLine(g, x, y + ascent, fragmentedText, lineStartIndex, lineEndIndex, mark);
        lineWidth = lineWidth - x;

        if (isCurrentNodeSelected)
        {
          // lineEndIndex is an inclusive fragment index; only the final line makes drawHighlight
          // close the box with a bottom edge.
          final boolean isLastLine = lineEndIndex == (fragmentedText.length() - 1);

          drawHighlight(g, x, y, lineWidth - 1, getLineHeight() - 1, previousLineX, previousLineWidth - 1, isLastLine);
        }

        y += getLineHeight();

        // The next line starts at the fragment after the inclusive end; once that passes the
        // buffer end, -1 stops the loop.
        lineStartIndex = lineEndIndex + 1;

        if (lineStartIndex < fragmentedText.length())
        {
          lineEndIndex = Utilities.getLineEndIndex(lineStartIndex, fragmentedText);
        }
        else
        {
          lineEndIndex = -1;
        }
      }
    }
  }

  protected int drawLine(Graphics g, int x, int y, FragmentedText fragmentedText, int lineStart, int lineEnd, Interval mark)
  {
    // Fragments that are not StyledFragment are skipped and do not move x.
    for (int i = lineStart; i <= lineEnd; i++)
    {
      final Fragment fragment = fragmentedText.get(i);

      if (fragment instanceof StyledFragment)
      {
        final StyledFragment styledFragment = (StyledFragment)fragment;
        // drawFragment reads the result as begin and end indices within this fragment's own text,
        // or as null for no mark.
        final Interval intervalForFragment = Utilities.getIntervalForFragment(fragmentedText, i, mark);
        x = drawFragment(g, x, y, styledFragment, intervalForFragment);
      }
    }

    return x;
  }

  protected int drawFragment(Graphics g, int x, int y, StyledFragment fragment, Interval mark)
  {
    // get the style
    final AttributeSet style = fragment.getAttributeSet();

    // A fragment with no attribute set is not drawn and leaves x unchanged.
    if (style != null)
    {
      // Bold takes precedence over italic, so a bold italic fragment gets only the bold font.
      if (StyleConstants.isBold(style))
      {
        g.setFont(getBoldFont());
      }
      else if (StyleConstants.isItalic(style))
      {
        g.setFont(getItalicFont());
      }
      else
      {
        g.setFont(getPlainFont());
      }

      Color color = StyleConstants.getForeground(style);

      if (color == null)
      {
        color = getForeground();
      }

      // special case for a marked interval within the fragment
      if (mark != null)
      {
        String text;
        FontMetrics fontMetrics = null;

        fontMetrics = g.getFontMetrics();

        // draw first non marked parts in "normal" color
        if (mark.getBegin() > 0)
        {
          g.setColor(color);

          text = fragment.getText().substring(0, mark.getBegin());

          g.drawString(text, x, y);
          x += fontMetrics.stringWidth(text);
        }

        // draw marked part
        text = fragment.getText().substring(mark.getBegin(), mark.getEnd() + 1);

        // The selection colors come from the look and feel's TextArea keys; the rectangle starts
        // one ascent above the baseline and is one font height tall.
        g.setColor(UIManager.getColor("TextArea.selectionBackground"));
        int width = fontMetrics.stringWidth(text);

        g.fillRect(x, y - fontMetrics.getAscent(), width, fontMetrics.getHeight());
        g.setColor(UIManager.getColor("TextArea.selectionForeground"));
        g.drawString(text, x, y);

        x += width;

        // finally draw the rest part in "normal" color
        if (mark.getEnd() < fragment.getText().length() - 1)
        {
          g.setColor(color);

          text = fragment.getText().substring(mark.getEnd() + 1);

          g.drawString(text, x, y);
          x += fontMetrics.stringWidth(text);
        }
      }
      else
      {
        g.setColor(color);
        g.drawString(fragment.getText(), x, y);

        // Unmarked text advances x by the fragment's own measured size rather than by the Graphics
        // font metrics.
        x += fragment.getSize(this).width;
      }
    }

    return x;
  }

  protected void drawHighlight(Graphics g, int x1, int y1, int width, int height, int x2, int width2, boolean lastRow)
  {
    // Clamped to 1 so that an empty line still gets a visible box.
    if (width < 1)
    {
      width = 1;
    }

    g.setColor(getHighlightColor());

    final int x1s = x1 + width;
    final int y1s = y1 + height;

    int minx = 0;
    int maxx = 0;

    // Left-to-right: the top edge runs from the end of the shorter line to the end of the longer
    // one, joining it to the previous line's box; widths 100 and 60 give an edge from x1+60 to
    // x1+100. Right-to-left: it runs between the two line starts.
    if (tree.getComponentOrientation() == ComponentOrientation.RIGHT_TO_LEFT)
    {
      minx = Math.min(x1, x2);
      maxx = Math.max(x1, x2);
    }
    else
    {
      minx = x1 + Math.min(width, width2);
      maxx = x1 + Math.max(width, width2);
    }

    // left and right lines
    g.drawLine(x1, y1, x1, y1s);
    g.drawLine(x1s, y1, x1s, y1s);

    // only for the last line
    if (lastRow)
    {
      // bottom
      g.drawLine(x1, y1s, x1s, y1s);
    }

    // top line
    g.drawLine(minx, y1, maxx, y1);
  }

  public int getLineHeight()
  {
    final FontMetrics fm = getFontMetrics();

    // With zero insets this is just the font height.
    return (fm.getHeight() + TOP_INSET + BOTTOM_INSET);
  }

  protected int getMaxCharacterWidth()
  {
    final FontMetrics fm = getFontMetrics();
    return fm.getMaxAdvance();
  }

  protected FontMetrics getFontMetrics()
  {
    // Metrics are fetched again only when the font object reference changes.
    if (font != getFont())
    {
      font = getFont();
      fontMetrics = getFontMetrics(font);
    }

    return fontMetrics;
  }

  public FontMetrics getFontMetrics(AttributeSet as)
  {
    // Uses the same precedence as drawFragment: bold, then italic, else plain; null attributes
    // give plain.
    Font theFont = getPlainFont();

    if (as != null)
    {
      if (StyleConstants.isBold(as))
      {
        theFont = getBoldFont();
      }
      else if (StyleConstants.isItalic(as))
      {
        theFont = getItalicFont();
      }
      else
      {
        theFont = getPlainFont();
      }
    }

    return getFontMetrics(theFont);
  }

  /**
   * Reports the renderer to assistive technology as a label; the name and description are set for
   * each node in getTreeCellRendererComponent.
   */
  public static class AccessibleXMLTreeNode extends AccessibleJComponent
  {
    private final XMLTreeCellRenderer owner;


    public AccessibleXMLTreeNode(XMLTreeCellRenderer owner)
    {
      // The qualified super call is needed because AccessibleJComponent is an inner class of
      // JComponent and must be bound to the owner.
      owner.super();

      this.owner = owner;
    }

    public AccessibleRole getAccessibleRole()
    {
      return AccessibleRole.LABEL;
    }
  }
}
