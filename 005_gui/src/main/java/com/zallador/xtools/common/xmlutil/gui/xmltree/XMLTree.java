package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Handles the display of
 * {@link com.zallador.xtools.common.xmlutil.gui.xmltree.XMLTreeNode}s.
 *
 */

public class XMLTree extends JTree {

	private static final String LOG_NAME = LoggerUtil.getThisClassName();

	private static Logger logger = LoggerFactory.getLogger(LOG_NAME);

	/** String used for indenting nodes. */
	protected static final String INDENT = "   ";

	/** String used for preceding nodes whose children are collapsed. */
	protected static final String COLLAPSED_INDENT = " + ";

	/** Used for tightening up the rendering gaps. */
	protected static final int GAP = 9;

	/** The background color for the tree. */
	protected static final Color DEFAULT_BACKGROUND = Color.white;

	/** Padding between the expand icons and the node names. */
	protected static final int ICON_PADDING = 2;

	/** The icons used to expand nodes without keyboard focus. */
	protected Icon plusIcon = null, minusIcon = null;

	/** The icon used to expand nodes which have keyboard focus. */
	protected Icon plusWithFocusIcon = null, minusWithFocusIcon = null;

	/**
	 * Images used to create the _WithFocusIcons by highlighting the plus/minus icon.
	 */
	protected BufferedImage plusWithFocusBuffer = null, minusWithFocusBuffer = null;

	/** Keys which trigger the system copy operation. */
	protected static List copyKeyStrokes = null;

	/** Custom map for selecting rendering attributes for the tree. */
	protected AttributeMap attributeMap = null;

	/** The default tree model. */
	protected static TreeModel defaultModel = null;

	/** Our UI delegate. */
	protected BasicTreeUI treeUI = null;

	/** Used for checking if the Viewport size has changed. */
	protected Dimension currentViewportSize = new Dimension(), lastViewportSize = new Dimension();

	/**
	 * The color used to highlight a node and it's expand icon which is at the lead selection row.
	 */
	protected Color highlightColor = Color.gray;

	/** The color of the expand/collapse icons. */
	protected Color expandIconColor = new Color(200, 0, 0);

	public XMLTree() {
		this(null, null);
	}

	public XMLTree(Node rootNode) {
		this(rootNode, new AttributeMap());
	}

	public XMLTree(Node rootNode, AttributeMap map) {
		this(rootNode, map, false);
	}

    public XMLTree(Node rootNode, boolean expandRootChildren) {
        this(rootNode, new AttributeMap(), expandRootChildren);
    }

	public XMLTree(Node rootNode, AttributeMap map, boolean expandRootChildren) {
		super();

		// The icons are built before the model and renderer are installed, since painting asks for
		// them through getExpandedIcon/getCollapsedIcon.
		createIcons();
		setAttributeMap(map);

		setRootVisible(false);
		setShowsRootHandles(true);

		setRootNode(rootNode, map, expandRootChildren);

		setCellRenderer(new XMLTreeCellRenderer());

		TreeSelectionModel sm = new DefaultTreeSelectionModel();
		sm.setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);

		setSelectionModel(sm);

		bindKeyStrokes();
	}

	/**
	 * Sets the color of the tree's background using the attributes defined by the map.
	 */
	protected void setBackground(AttributeMap map) {

		// Without a "Background" entry in the map, the tree stays white.
		Color background = DEFAULT_BACKGROUND; // white by default

		AttributeSet bgSet = map.getAttributeSet("Background");
		if (bgSet != null) {

			// The background is read from the foreground attribute of the "Background" set.
			background = StyleConstants.getForeground(bgSet); // yes, it's really the FG color

		}

		setBackground(background);

	}

	/**
	 * Sets the new root node.
	 * 
	 * @param rootNode
	 *            the new root node
	 */
	public void setRootNode(Node rootNode) {

		setRootNode(rootNode, getAttributeMap());

	}

	public void setRootNode(Node rootNode, AttributeMap attrMap) {

		setRootNode(rootNode, attrMap, false);

	}

	/**
	 * Sets the new root node.
	 * 
	 * @param rootNode
	 *            the new root node
	 * @param expandRootChildren
	 *            if true, expand the root node's children
	 */
	public void setRootNode(Node rootNode, boolean expandRootChildren) {

		setRootNode(rootNode, getAttributeMap(), expandRootChildren);
	}

	/**
	 * Sets the new root node. A null root node installs the default model.
	 * 
	 * @param rootNode
	 *            the new root node
	 * @param attrMap
	 *            The attribute map for the tree.
	 * @param expandRootChildren
	 *            if true, expand the root node's children
	 */
	public void setRootNode(Node rootNode, AttributeMap attrMap, boolean expandRootChildren) {

		XMLTreeModel model = null;

		if (rootNode != null) {

			if (attrMap == null) {

				attrMap = new AttributeMap();
			}
			// The field is set only for a non-null root; with a null root the previous map is kept
			// while the default model is installed.
			attributeMap = attrMap;

			//
			// create the model from the document
			//
			model = new XMLTreeModel(rootNode, attrMap, expandRootChildren);

			//Set background color.
			setBackground(attributeMap);
		}

		setModel(model);
	}

	public AttributeMap getAttributeMap() {

		TreeModel model = getModel();

		// An installed XMLTreeModel's map wins over the field, so the two can differ after a root
		// was set with a different map.
		if (model instanceof XMLTreeModel) {

			return ((XMLTreeModel) model).getAttributeMap();
		}

		return attributeMap;
	}

	public void setAttributeMap(AttributeMap attrMap) {

		if (attrMap == null) {

			attrMap = new AttributeMap();
		}

		attributeMap = attrMap;

		TreeModel model = getModel();

		if (model instanceof XMLTreeModel) {

			((XMLTreeModel) model).setAttributeMap(attrMap);

			repaint();
		}

		setBackground(attributeMap);
	}

	public void setModel(TreeModel newModel) {

		TreeModel model = getModel();

		if (model != null) {

			if (model instanceof XMLTreeModel) {

				// The outgoing XMLTreeModel is detached as an expansion listener before the swap,
				// so a replaced model no longer receives expansion events from this tree.
				removeTreeExpansionListener(((XMLTreeModel) model));
			}
		}

		if (newModel != null) {

			super.setModel(newModel);

			if (newModel instanceof XMLTreeModel) {

				addTreeExpansionListener(((XMLTreeModel) newModel));
			}

		} else {

			// A null model is never passed to JTree; the shared default model is installed
			// instead, so getModel() is not null after this call and getRootNode() then returns
			// null.
			setModel(getDefaultModel());
		}

	}

	public Node getRootNode() {

		Node node = null;

		if (getModel() instanceof XMLTreeModel) {

			XMLTreeModel model = (XMLTreeModel) getModel();

			node = model.getRootNode();
		}
		return node;
	}

	/**
	 * Returns the one and only instance of the default tree model.
	 */
	protected static TreeModel getDefaultModel() {

		if (defaultModel == null) {

			defaultModel = new DefaultTreeModel(new DefaultMutableTreeNode(""));
		}

		return defaultModel;
	}

	/**
	 * Returns a TreePath between the specified TreeNode and the TreeModel's root parent.
	 * 
	 * @param target
	 *            - end of the TreePath
	 */
	public TreePath getPath(TreeNode target) {

		TreePath selectedPath = null;

		if (target != null) {

			// This assumes a DefaultTreeModel-compatible model; the default model is one.
			DefaultTreeModel model = (DefaultTreeModel) getModel();

			selectedPath = new TreePath(model.getPathToRoot(target));
		}

		return selectedPath;
	}

	/**
	 * Returns the line-wrap policy.
	 */
	public boolean getLineWrap() {

		XMLTreeCellRenderer renderer = (XMLTreeCellRenderer) getCellRenderer();
		return (renderer.getLineWrap());
	}

	/**
	 * Sets the line-wrap policy.
	 */
	public void setLineWrap(boolean option) {

		XMLTreeCellRenderer renderer = (XMLTreeCellRenderer) getCellRenderer();
		renderer.setLineWrap(option);

		updatePreferredSize();
		revalidate();
	}

	public int getLineHeight() {

		XMLTreeCellRenderer renderer = (XMLTreeCellRenderer) getCellRenderer();

		return renderer.getLineHeight();
	}

	public void setFont(Font f) {

		Font oldFont = getFont();

		// The icons and the preferred size are rebuilt only when the font actually changes,
		// including a change to null; setting an equal font is a no-op.
		if (oldFont == null) {

			if (f != null) {

				super.setFont(f);

				createIcons();

				updatePreferredSize();

				revalidate();
			}

		} else if ((f == null) || !oldFont.equals(f)) {

			super.setFont(f);

			createIcons();

			updatePreferredSize();

			revalidate();
		}
	}

	/**
	 * Call this method to recalculate this tree's preferred size.
	 */
	public void updatePreferredSize() {
		XMLTreeUI xmlUI = (XMLTreeUI) getUI();
		if (xmlUI != null) {
			xmlUI.updatePreferredSize();
		}
	}

	/**
	 * If the size of the Viewport has changed, force an update to the preferred
	 * size.
	 */
	public Dimension getPreferredSize() {

		Dimension percieved;

		// viewportSizeChanged also records the new size, so it must only be called here, once per
		// query; calling it elsewhere would consume the change and skip the size recalculation on
		// wrapped trees.
		if (getLineWrap() && viewportSizeChanged()) {

			updatePreferredSize();
		}

		percieved = super.getPreferredSize();

		if (getLineWrap()) {

			// With line wrap on, the width is never smaller than the widest indentation plus the
			// renderer's maximum character width, so at least one character fits on each row.
			percieved.width = Math.max(percieved.width, getMinimumWidth());
		}

		return percieved;
	}

	protected int getMinimumWidth() {

		int minimumWidth = 0, gap;
		int maxPathCount = 0;

		if (getCellRenderer() instanceof XMLTreeCellRenderer) {

			XMLTreeCellRenderer renderer = (XMLTreeCellRenderer) getCellRenderer();

			int rowCount = getRowCount();

			for (int rowId = 0; rowId < rowCount; rowId++) {
				gap = renderer.getGap(this, getPathForRow(rowId));

				minimumWidth = Math.max(minimumWidth, gap + renderer.getMaxCharacterWidth());
			}
		}

		return minimumWidth;
	}

	/**
	 * Returns true if the size of the viewport has changed since the last call.
	 */
	protected boolean viewportSizeChanged() {

		boolean sizeChanged = false;

		if (getParent() instanceof JViewport) {

			// getSize fills currentViewportSize in place, so no Dimension is allocated on each
			// preferred-size query.
			if (!getParent().getSize(currentViewportSize).equals(lastViewportSize)) {

				sizeChanged = true;
			}

			lastViewportSize.width = currentViewportSize.width;
			lastViewportSize.height = currentViewportSize.height;
		}

		return sizeChanged;
	}

	/**
	 * Returns the next row holding a non-leaf node, searching away from the lead
	 * selection row, or -1 if there is none.
	 */
	protected int findNextSelectableRow(int row) {

		int nextSelectableRow = -1;

		int step = -1, direction = 1;

		// The search runs away from the lead selection row: a row below the lead searches
		// downward, and a row equal to or above it searches upward. The start row itself is never
		// tested; for example, with the lead at 3, row 5 tests 6, 7, and so on until getPathForRow
		// returns null past either end.
		step = (row - getLeadSelectionRow());

		if (step > 0) { // ...then search downwards

			direction = 1;

			row++;

		} else { // ...then search upwards

			direction = -1;

			row--;
		}

		TreePath nextHandle = getPathForRow(row);

		while ((nextSelectableRow == -1) && (nextHandle != null)) {

			TreeNode node = (TreeNode) nextHandle.getLastPathComponent();

			if (!node.isLeaf()) {

				nextSelectableRow = row;
			}

			row += direction;

			nextHandle = getPathForRow(row);
		}

		return nextSelectableRow;
	}

	public void expandAll() {

		TreeNode root = (TreeNode) getModel().getRoot();

		if (root != null) {

			expand(root, true);
		}

	}

	public void expandRootChildren() {

		TreeNode root = (TreeNode) getModel().getRoot();

		if (root != null) {

			expand(root, false);

			Enumeration enumeration = root.children();

			while (enumeration.hasMoreElements()) {

				TreeNode child = (TreeNode) enumeration.nextElement();

				expand(child, false);
			}

		}

	}

	/**
	 * Expands the given node. If recurse is true, child nodes will be expanded as well. If
	 * recurse is false, only the given node is expanded.
	 */
	public void expand(TreeNode node, boolean recurse) {

		// The path is built from the node up to the model's root, so the node must belong to the
		// current model, which must be a DefaultTreeModel.
		TreePath path = new TreePath(((DefaultTreeModel) getModel()).getPathToRoot(node));

		expandPath(path);

		if (recurse) {

			Enumeration enumeration = node.children();

			while (enumeration.hasMoreElements()) {
				TreeNode childNode = (TreeNode) enumeration.nextElement();

				expand(childNode, recurse);
			}
		}
	}

	/**
	 * Adjust the bounds of the row to make sure that the renderer can
	 * hilight all the way to the left-edge of the viewport.
	 */
	protected void adjustPathBounds(Rectangle bounds) {

		int iconSeparation = GAP, iconWidth = 0;

		if (getUI() != null) {

			XMLTreeUI treeUI = (XMLTreeUI) getUI();

			Icon icon = treeUI.getExpandedIcon();

			if (icon != null) {

				iconWidth = icon.getIconWidth();

				iconSeparation += iconWidth;
			}

		}

		// The shift left is capped at bounds.x, so x never becomes negative. For example, with a
		// 10-pixel icon the separation is 9 + 10 = 19; at bounds.x = 12 the box moves to x = 0 and
		// grows by 12.
		if (iconSeparation > bounds.x) {

			iconSeparation = bounds.x;
		}

		bounds.x -= iconSeparation;
		bounds.width += iconSeparation;
	}

	public void updateUI() {
		super.updateUI();
		// A row height of 0 makes each row take its renderer's preferred height, which wrapped
		// rows of differing line counts need; updateUI runs on every look-and-feel change and
		// would otherwise restore a fixed height.
		setRowHeight(0);
	}

	public void setUI(TreeUI newUI) {

		if (newUI instanceof XMLTreeUI) {

			treeUI = (XMLTreeUI) newUI;
		} else {

			// Any other UI, such as the one a look-and-feel change supplies, is replaced with an
			// XMLTreeUI, because updatePreferredSize and adjustPathBounds cast getUI() to
			// XMLTreeUI.
			treeUI = new XMLTreeUI(this);
		}

		super.setUI(treeUI);
	}

	/**
	 * Sets the color of the highlight box around the currently selected node.
	 */
	public void setHighlightColor(Color color) {

		highlightColor = color;

		updateExpandIconFocus();

		repaint();
	}

	/**
	 * Returns the color of the highlight box around the currently selected node.
	 */
	public Color getHighlightColor() {

		return highlightColor;
	}

	public void setExpandIconColor(Color color) {

		expandIconColor = color;

		createIcons();

		repaint();
	}

	public Color getExpandIconColor() {

		return expandIconColor;
	}

	/**
	 * Draws the plus/minus expand icons from the current font, centered in images of
	 * equal width, and derives the focus variants from them.
	 */
	protected void createIcons() {

		FontMetrics fontMetrics = getFontMetrics(getFont());

		RectangularShape plusBBox = fontMetrics.getStringBounds("+", null);
		RectangularShape minusBBox = fontMetrics.getStringBounds("-", null);
		RectangularShape boundingBox = plusBBox;

		// Both icons share one width, the wider glyph plus 4, so the node labels line up whether a
		// row is expanded or collapsed.
		int iconWidth = (int) Math.max(plusBBox.getWidth(), minusBBox.getWidth()) + 4;
		// The height is the ascent less half the descent, which trims the empty space under the
		// glyph; leading is derived from that height, and the baseline sits half of it above the
		// bottom edge.
		int iconHeight = fontMetrics.getAscent() - (fontMetrics.getDescent() / 2);

		// InternalDescent, the spacing for accents.
		int interiorLeading = fontMetrics.getHeight() - iconHeight - 1;

		// Where to position the text in the icon.
		int baseLine = iconHeight - (interiorLeading / 2);

		// create the plus/minus icons, which we'll use unless we're displaying one which can receive keyboard focus.
		BufferedImage image = new BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = image.createGraphics();
		graphics.setFont(getFont());
		graphics.setColor(getExpandIconColor());
		// The glyph is centred in the width left after the 4 extra pixels, and ICON_PADDING then
		// shifts it right. For example, with a width of 10 and a glyph of 6, the inset is 0 and
		// the glyph is drawn at x = 2.
		int inset = (int) Math.round(((iconWidth - boundingBox.getWidth()) - 4) / 2d);
		graphics.drawString("+", inset + ICON_PADDING, baseLine);
		plusIcon = new ImageIcon(image);

		image = new BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_INT_ARGB);
		boundingBox = minusBBox;
		inset = (int) Math.round(((iconWidth - boundingBox.getWidth()) - 4) / 2d);

		// add 2 to the inset for some padding
		graphics = image.createGraphics();
		graphics.setFont(getFont());
		graphics.setColor(getExpandIconColor());
		graphics.drawString("-", inset + ICON_PADDING, baseLine);
		minusIcon = new ImageIcon(image);

		plusWithFocusBuffer = new BufferedImage(plusIcon.getIconWidth(), plusIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		// The plain icons are copied into separate buffers, so drawing the highlight frame later
		// does not alter the images behind plusIcon/minusIcon.
		plusIcon.paintIcon(this, plusWithFocusBuffer.getGraphics(), 0, 0);

		minusWithFocusBuffer = new BufferedImage(minusIcon.getIconWidth(), minusIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		minusIcon.paintIcon(this, minusWithFocusBuffer.getGraphics(), 0, 0);

		updateExpandIconFocus();
	}

	/**
	 * Updated the plus/minus icons we use when a row has a TreeNode with keyboard focus associated with it
	 * 
	 */
	protected void updateExpandIconFocus() {

		// The frame is drawn onto the existing buffer, and the buffer is only rebuilt by
		// createIcons; a later highlight colour is drawn over the earlier frame at the same edge
		// pixels, so the new colour shows.
		Graphics bufferGraphics = plusWithFocusBuffer.getGraphics();
		bufferGraphics.setColor(getHighlightColor());
		// The width and height less 1 keep the one-pixel frame inside the image on the right and
		// bottom edges.
		bufferGraphics.drawRect(0, 0, plusWithFocusBuffer.getWidth() - 1, plusWithFocusBuffer.getHeight() - 1);
		plusWithFocusIcon = new ImageIcon(plusWithFocusBuffer);

		bufferGraphics = minusWithFocusBuffer.getGraphics();
		bufferGraphics.setColor(getHighlightColor());
		bufferGraphics.drawRect(0, 0, minusWithFocusBuffer.getWidth() - 1, minusWithFocusBuffer.getHeight() - 1);
		minusWithFocusIcon = new ImageIcon(minusWithFocusBuffer);
	}

	protected Icon getExpandedIcon(boolean hasFocus) {

		// The icons are built lazily in case painting reaches this point before the constructor
		// has called createIcons.
		if (minusIcon == null) {

			createIcons();
		}

		return (hasFocus ? minusWithFocusIcon : minusIcon);
	}

	protected Icon getCollapsedIcon(boolean hasFocus) {

		if (plusIcon == null) {

			createIcons();
		}

		return (hasFocus ? plusWithFocusIcon : plusIcon);
	}

	/**
	 * Sets whether the tree highlights selected node labels gently.
	 */
	public void setGentleHighlighting(boolean on) {

		XMLTreeCellRenderer renderer = (XMLTreeCellRenderer) getCellRenderer();

		renderer.setGentleHighlighting(on);

		repaint();
	}

	/**
	 * Returns a boolean value indicating if the selection highlighting mode is "soft" or "hard".
	 * 
	 *
	 */
	public boolean getGentleHighlighting() {

		XMLTreeCellRenderer renderer = (XMLTreeCellRenderer) getCellRenderer();

		return (renderer.getGentleHighlighting());
	}

	protected String getSelectionAsString() {

		StringBuffer stringValue = new StringBuffer();
		StringBuffer indent = new StringBuffer();

		FragmentedText fragmentedText = new FragmentedText();

		Object value = null;

		int minRow = getMinSelectionRow();
		int maxRow = getMaxSelectionRow();

		if (minRow >= 0) {

			// Contiguous selection mode means every row from the minimum to the maximum selected
			// row is selected, so the rows are walked as one range.
			for (int rowId = minRow; rowId <= maxRow; rowId++) {

				value = null;

				TreePath path = getPathForRow(rowId);

				TreeNode node = (TreeNode) path.getLastPathComponent();

				if (node instanceof FragmentedTextNode) {

					fragmentedText.clear();

					((FragmentedTextNode) node).render(fragmentedText);

					value = fragmentedText.getText();

				} else {

					value = node.toString();
				}

				BufferedReader reader = new BufferedReader(new StringReader(value.toString()));

				// skip the first two levels, the first because it is the root
				// level and is not visible anyway; the second because
				// these are the top level tags which dont need any indenting.

				for (int level = (path.getPathCount() - 2); level > 0; level--) {

					indent.append(INDENT);
				}

				// Only collapsed nodes that have children get the " + " marker; every other node
				// gets plain INDENT, so all columns stay three characters wide.
				if ((node.getChildCount() > 0) && isCollapsed(path)) {

					indent.append(COLLAPSED_INDENT);

				} else {

					indent.append(INDENT);
				}

				String prefix = indent.toString();

				// The indent buffer is reset after each row, so the prefix does not grow from one
				// row to the next.
				indent.setLength(0);

				try {

					String line = reader.readLine();

					while (line != null) {

						stringValue.append(prefix);
						stringValue.append(line);
						stringValue.append("\n");

						line = reader.readLine();
					}

				} catch (IOException ex) {
				}
			}
		}

		return (stringValue.toString());
	}

	public void copy() {

		String string = getSelectionAsString();

		// An empty selection leaves the clipboard untouched.
		if ((string != null) && (string.length() > 0)) {

			Toolkit toolKit = Toolkit.getDefaultToolkit();
			Clipboard clipboard = toolKit.getSystemClipboard();

			StringSelection stringSelection = new StringSelection(string);

			clipboard.setContents(stringSelection, stringSelection);
		}
	}

	protected void bindKeyStrokes() {

		InputMap inputMap = getInputMap(WHEN_FOCUSED);
		ActionMap am = getActionMap();

		AbstractAction copyAction = new CopyAction(this);

		List keys = getCopyKeyStrokes();

		KeyStroke key;

		for (int i = 0; i < keys.size(); i++) {

			key = (KeyStroke) keys.get(i);

			// Every copy keystroke maps to the same action name, so the ActionMap holds a single
			// entry however many keys there are.
			inputMap.put(key, copyAction.getValue(Action.NAME));
			am.put(copyAction.getValue(Action.NAME), copyAction);
		}
	}

	/**
	 * Returns the key strokes bound to the text field copy action of the current look and feel.
	 */
	protected static List getCopyKeyStrokes() {

		// The copy keys are read once from the look and feel that is active on first use and are
		// shared by all trees; a later look-and-feel change does not refresh them.
		if (copyKeyStrokes == null) {

			InputMap inputMap;
			KeyStroke[] keys;

			copyKeyStrokes = new ArrayList();

			inputMap = (InputMap) UIManager.get("TextField.focusInputMap");
			keys = inputMap.allKeys();

			for (int i = 0; i < keys.length; i++) {

				if (inputMap.get(keys[i]).equals("copy-to-clipboard")) {

					copyKeyStrokes.add(keys[i]);
				}
			}
		}

		return copyKeyStrokes;
	}

	public static Font getMonospacedFont(Font font) {

		Font monospaced = font;

		// Only the family name is swapped; style and size are kept. A null font is returned as is.
		if ((font != null) && !"Monospaced".equals(font.getName())) {

			monospaced = new Font("Monospaced", font.getStyle(), font.getSize());
		}

		return (monospaced);
	}

	/**
	 * For testing: displays the XML file in a tree structure.
	 */
	public static void main(String argv[]) {

		try {

			FileReader fin = new FileReader("request.xml");

			InputSource inSrc = new InputSource(fin);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);

			Document doc = factory.newDocumentBuilder().parse(inSrc);

			final JFrame frame = new JFrame();

			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			XMLTree tree = new XMLTree();
			tree.setLineWrap(true);

			tree.setRootNode(null);
			tree.expandAll();

			JScrollPane sp = new JScrollPane(tree);

			frame.getContentPane().add(sp);

			frame.pack();
			frame.setVisible(true);

			XMLTreeModel model = new XMLTreeModel(doc, true);

			tree.setModel(model);

			XMLTreeNode requestNode = (XMLTreeNode) ((XMLTreeNode) model.getRoot()).getChildAt(1);

			tree.repaint();

			try {

				Thread.sleep(3000);

			} catch (InterruptedException ex) {
			}

			//////////////////WINDOWS LOOK AND FEEL////////////////////
			System.out.println("setting windows Look&Feel");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
						SwingUtilities.updateComponentTreeUI(frame);
					} catch (java.lang.Exception e) {
					}
				}
			});

			try {

				Thread.sleep(3000);

			} catch (InterruptedException ex) {
			}

			//////////////////METAL LOOK AND FEEL////////////////////
			System.out.println("setting metal Look&Feel");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
						SwingUtilities.updateComponentTreeUI(frame);
					} catch (java.lang.Exception e) {
					}
				}
			});

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	protected static class CopyAction extends AbstractAction {

		private final XMLTree xmlTree;

		public CopyAction(XMLTree xmlTree) {

			this.xmlTree = xmlTree;

			putValue(NAME, "CopyXMLTree");
		}

		public void actionPerformed(ActionEvent ev) {

			xmlTree.copy();
		}
	} // End: protected static class CopyAction extends AbstractAction

	/**
	 * A MetalTreeUI that paints the tree's own expand icons, using the focus variants at the
	 * lead selection row, and paints no legs.
	 *
	 */
	public static class XMLTreeUI extends MetalTreeUI {

		private final XMLTree xmlTree;

		/**
		 * Create a TreeUI.
		 */
		public XMLTreeUI(XMLTree xmlTree) {

			this.xmlTree = xmlTree;
		}

		/**
		 * Invalidates the cached node sizes and recalculates the preferred size.
		 */
		public void updatePreferredSize() {

			// treeState is null until the UI is installed; preferred-size updates before that
			// point are ignored.
			if (treeState != null) {

				treeState.invalidateSizes();

				updateSize();
			}
		}

		protected void paintExpandControl(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded,
				boolean isLeaf) {

			Rectangle boundsBuffer = new Rectangle(bounds);

			// The expand control is drawn against a box only one text line high, so on a wrapped
			// multi-line row the plus/minus icon is centred on the first line rather than on the
			// whole row.
			boundsBuffer.setBounds((int) boundsBuffer.getX(), (int) boundsBuffer.getY(), (int) boundsBuffer.getWidth(), xmlTree.getLineHeight());

			// set the icons for the currently selected node using the lead selection row...
			setUpIcons(xmlTree.getLeadSelectionRow() == row);

			// setUpIcons must run before the super call, because the superclass paints whichever
			// expanded/collapsed icon is installed at that moment; the same UI paints every row,
			// so the icons are swapped per row.
			super.paintExpandControl(g, clipBounds, insets, boundsBuffer, path, row, isExpanded, hasBeenExpanded, isLeaf);
		}

		/**
		 * Installs the expand icons, choosing the focus variants if hasFocus is true.
		 * 
		 * @param hasFocus
		 */
		protected void setUpIcons(boolean hasFocus) {

			setExpandedIcon(xmlTree.getExpandedIcon(hasFocus));
			setCollapsedIcon(xmlTree.getCollapsedIcon(hasFocus));
		}

		/**
		 * Left empty so that no connecting lines are painted.
		 */
		protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {

			//overides the MetalTreeUI to remove the little vertical lines.
		}

		protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded,
				boolean hasBeenExpanded, boolean isLeaf) {

			//overides the MetalTreeUI to remove the little horizontal lines.
		}

		protected void installDefaults() {

			super.installDefaults();
		}
	} // End: public static class XMLTreeUI extends MetalTreeUI
}
