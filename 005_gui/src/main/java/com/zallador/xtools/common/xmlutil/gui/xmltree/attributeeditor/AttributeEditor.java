package com.zallador.xtools.common.xmlutil.gui.xmltree.attributeeditor;

import com.zallador.xtools.common.xmlutil.gui.xmltree.AttributeMap;
import com.zallador.xtools.common.xmlutil.gui.xmltree.XMLTree;
import com.zallador.xtools.common.xmlutil.gui.xmltree.attributeeditor.resources.AttributeEditorResource;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The <tt>AttributeEditor</tt> displays a <tt>JColorChooser</tt> to set the foreground color
 * of a <tt>XMLTree</tt> and provides <tt>JRadioButton</tt>s to set the font style.
 */
public class AttributeEditor extends JPanel {
	/** Preview XML document. */
	public static final String PREVIEW_RESOURCE = "preview.xml";
	
	/** DTD for preview XML document. */
	public static final String PREVIEW_DTD = "preview.dtd";

    /** Insets between choosers. */
    protected static final int INSETS = 5;

    /** Data structure that stores the styles and colors. */
    protected AttributeMap attributeMap = null;

    /** Data structure that declares default styles and colors. */
    protected AttributeMap defaultAttributeMap = null;

    /**
     * <tt>JColorChooser</tt> allowing the user to choose a color
     * for background or text. (Only the foreground color is used in
     * the current implementation.)
     */
    protected JColorChooser colorChooser = null;

    /** <tt>XMLTree</tt> component displaying example of selected settings. */
    protected XMLTree previewXMLTree = null;

    /** Panel containing the radio buttons for selecting the font style. */
    protected JPanel stylePanel = null;

    /** Panel containing the stylePanel. */
    protected JPanel styleParentPanel = null;

    /** Panel containing the colorChooser. */
    protected JPanel colorPanel = null;

    /** Panel containing the colorPanel. */
    protected JPanel colorParentPanel = null;

    /** Panel containing the previewXMLTree. */
    protected JPanel previewPanel = null;

    /** Panel containing the previewPanel. */
    protected JPanel previewParentPanel = null;

    /** Radio button to select plain font style. */
    protected JRadioButton plainRadiobutton = null;

    /** Radio button to select bold font style. */
    protected JRadioButton boldRadiobutton = null;

    /** Radio button to select italic font style. */
    protected JRadioButton italicRadiobutton = null;

    /** Combobox to select current <tt>AttributeSet</tt>. */
    protected JComboBox typeCombobox = null;

    /**
     * Create an <tt>AttributeEditor</tt> initialized with a new
     * <tt>AttributeMap</tt>.
     * @see #AttributeEditor(AttributeMap)
     */
    public AttributeEditor() throws ParserConfigurationException, SAXException, IOException {
	// An editor built this way works on its own fresh map, so its edits affect only the map
	// returned by getAttributeMap.
	this(new AttributeMap());
    }

    /**
     * Create an <tt>AttributeEditor</tt> initialized with a
     * <tt>AttributeMap</tt>.
     * @param attributeMap The <tt>AttributeMap</tt> containing
     * the current <tt>AttributeSet</tt>s.
     * @see #AttributeEditor(AttributeMap, AttributeMap)
     */
    public AttributeEditor(AttributeMap attributeMap) throws ParserConfigurationException, SAXException, IOException {
	this(attributeMap, null);
    }

    /**
     * Create an <tt>AttributeEditor</tt> initialized with a
     * <tt>AttributeMap</tt> and an <tt>AttributeMap</tt>,
     * which allows the user to restore the declared default settings.
     * @param attributeMap The <tt>AttributeMap</tt> containing
     * the current <tt>AttributeSet</tt>s.
     * @param defaultAttributeMap The <tt>AttributeMap</tt> containing the
     * default <tt>AttributeSet</tt>s.
     * If set to <tt>null</tt>, a new empty <tt>AttributeMap</tt> is used.
     */
    public AttributeEditor(AttributeMap attributeMap, AttributeMap defaultAttributeMap) throws ParserConfigurationException, SAXException, IOException {
	this.attributeMap = attributeMap;
	// A null default map is replaced with an empty map, so getDefaultAttributeMap never returns
	// null after construction.
	if (defaultAttributeMap == null) {
	    defaultAttributeMap = new AttributeMap();
	}
	this.defaultAttributeMap = defaultAttributeMap;
	initGui();
    }

    /**
     * Initialize the GUI.
     * @exception ParserConfigurationException A <tt>ParserConfigurationException</tt>
     * is thrown if setting a <tt>DocumentBuilder</tt> instance fails.
     * @exception SAXException A <tt>SAXException</tt>
     * is thrown if parsing an XML document fails.
     * @exception IOException An <tt>IOException</tt> is thrown if reading
     * the preview resources fails.
     */
    protected void initGui() throws ParserConfigurationException, SAXException, IOException {
	// set accessible description
	getAccessibleContext().setAccessibleDescription(AttributeEditorResource.getAccessibleDescription("attributeEditorDialog"));

	// set layout manager
	setLayout(new BorderLayout());

	JPanel sideParentPanel = new JPanel(new BorderLayout());
	add(sideParentPanel, BorderLayout.EAST);
	JPanel sidePanel = new JPanel(new BorderLayout());
	sideParentPanel.add(sidePanel, BorderLayout.NORTH);

	// initialize 'type' panel
	JPanel typeParentPanel = new JPanel();
	sidePanel.add(typeParentPanel, BorderLayout.NORTH);
	JPanel typePanel = createBorderedJPanel(typeParentPanel, "typePanel");
	typePanel.setLayout(new BorderLayout(INSETS, 0));

	// compose combobox items
	Iterator iter = getAttributeMap().getAttributeSetKeys();
	// The TreeSet sorts the combobox entries and drops entries that compare equal.
	// AttributeSetItem must therefore be comparable.
	Set items = new TreeSet();
	AttributeSetItem item = null;
	while (iter.hasNext()) {
	    String key = (String) iter.next();
	    item = new AttributeSetItem(key, AttributeEditorResource.getString(key));
	    items.add(item);
	}

	// A non-empty combobox selects its first item. getAttributeSetKey relies on some item being
	// selected whenever the listeners or updateSettings run.
	typeCombobox = new JComboBox(items.toArray());
	typeCombobox.getAccessibleContext().setAccessibleName(AttributeEditorResource.getString("typePanel"));
	typeCombobox.getAccessibleContext().setAccessibleDescription(AttributeEditorResource.getAccessibleDescription("typePanel"));
	typeCombobox.addItemListener(new ItemListener() {
		public void itemStateChanged(java.awt.event.ItemEvent ie) {
		    updateSettings();
		}
	    });
	typePanel.add(typeCombobox, BorderLayout.CENTER);
	JButton resetToDefaultButton = new JButton(AttributeEditorResource.getString("resetToDefault"));
	resetToDefaultButton.getAccessibleContext().setAccessibleDescription(AttributeEditorResource.getAccessibleDescription("resetToDefault"));
	resetToDefaultButton.setMnemonic(AttributeEditorResource.getMnemonic("resetToDefault"));
	resetToDefaultButton.addActionListener(new ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    // The default set is copied, so later edits change only the current map and never the
		    // default map.
		    getAttributeMap().putAttributeSet(getAttributeSetKey(),
						      new SimpleAttributeSet(getDefaultAttributeMap().getAttributeSet(getAttributeSetKey())));
		    attributeSetChanged();
		    updateSettings();
		}
	    });
	typePanel.add(resetToDefaultButton, BorderLayout.EAST);
	// The constructor never leaves the default map null, so this always enables the button.
	resetToDefaultButton.setEnabled(null != getDefaultAttributeMap());

	// initialize colorChooser
	colorChooser = new JColorChooser();
	colorChooser.getAccessibleContext().setAccessibleName(AttributeEditorResource.getString("colorPanel"));
	colorChooser.getAccessibleContext().setAccessibleDescription(AttributeEditorResource.getAccessibleDescription("colorPanel"));
	// An empty preview panel replaces the chooser's built-in preview. The XML tree preview shows
	// the result instead.
	colorChooser.setPreviewPanel(new JPanel());
	colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent ce) {
		    String key = getAttributeSetKey();
		    // Each edit builds a new set copied from the stored one and puts it back. Sets already
		    // held by the map are never changed in place.
		    SimpleAttributeSet attributeSet = new SimpleAttributeSet(getAttributeMap().getAttributeSet(key));
		    StyleConstants.setForeground(attributeSet, colorChooser.getColor());
		    getAttributeMap().putAttributeSet(key, attributeSet);
		    attributeSetChanged();
		}
	    });
	// Each section has a parent panel with an empty border around a titled inner panel, so the
	// sections are spaced apart by INSETS pixels.
	colorParentPanel = new JPanel();
	sidePanel.add(colorParentPanel, BorderLayout.CENTER);
	colorPanel = createBorderedJPanel(colorParentPanel, "colorPanel");
	colorPanel.add(colorChooser, BorderLayout.CENTER);

	// initialize stylePanel
	styleParentPanel = new JPanel();
	sidePanel.add(styleParentPanel, BorderLayout.SOUTH);
	stylePanel = createBorderedJPanel(styleParentPanel, "stylePanel");

	// Radio item listeners fire on deselection as well as selection. For that reason, the bold and
	// italic handlers write their own isSelected state rather than a constant.
	plainRadiobutton = new JRadioButton(AttributeEditorResource.getString("plain"));
	plainRadiobutton.getAccessibleContext().setAccessibleDescription(AttributeEditorResource.getAccessibleDescription("plain"));
	plainRadiobutton.setMnemonic(AttributeEditorResource.getMnemonic("plain"));
	plainRadiobutton.addItemListener(new ItemListener() {
		public void itemStateChanged(java.awt.event.ItemEvent ie) {
		    String key = getAttributeSetKey();
		    SimpleAttributeSet attributeSet = new SimpleAttributeSet(getAttributeMap().getAttributeSet(key));
		    // Plain clears both bold and italic, so plain, bold and italic stay mutually exclusive
		    // in the stored set.
		    StyleConstants.setBold(attributeSet, false);
		    StyleConstants.setItalic(attributeSet, false);
		    getAttributeMap().putAttributeSet(key, attributeSet);
		    attributeSetChanged();
		}
	    });
	boldRadiobutton = new JRadioButton(AttributeEditorResource.getString("bold"));
	boldRadiobutton.getAccessibleContext().setAccessibleDescription(AttributeEditorResource.getAccessibleDescription("bold"));
	boldRadiobutton.setMnemonic(AttributeEditorResource.getMnemonic("bold"));
	boldRadiobutton.addItemListener(new ItemListener() {
		public void itemStateChanged(java.awt.event.ItemEvent ie) {
		    String key = getAttributeSetKey();
		    SimpleAttributeSet attributeSet = new SimpleAttributeSet(getAttributeMap().getAttributeSet(key));
		    StyleConstants.setBold(attributeSet, boldRadiobutton.isSelected());
		    getAttributeMap().putAttributeSet(key, attributeSet);
		    attributeSetChanged();
		}
	    });
	italicRadiobutton = new JRadioButton(AttributeEditorResource.getString("italic"));
	italicRadiobutton.getAccessibleContext().setAccessibleDescription(AttributeEditorResource.getAccessibleDescription("italic"));
	italicRadiobutton.setMnemonic(AttributeEditorResource.getMnemonic("italic"));
	italicRadiobutton.addItemListener(new ItemListener() {
		public void itemStateChanged(java.awt.event.ItemEvent ie) {
		    String key = getAttributeSetKey();
		    SimpleAttributeSet attributeSet = new SimpleAttributeSet(getAttributeMap().getAttributeSet(key));
		    StyleConstants.setItalic(attributeSet, italicRadiobutton.isSelected());
		    getAttributeMap().putAttributeSet(key, attributeSet);
		    attributeSetChanged();
		}
	    });
	// The button group keeps exactly one style selected. Switching from bold to italic first fires
	// a deselect that clears bold.
	ButtonGroup group = new ButtonGroup();
	group.add(plainRadiobutton);
	group.add(boldRadiobutton);
	group.add(italicRadiobutton);
	stylePanel.setLayout(new GridLayout(1, 3));
	stylePanel.add(plainRadiobutton);
	stylePanel.add(boldRadiobutton);
	stylePanel.add(italicRadiobutton);

	// initialize previewXMLTree
	previewParentPanel = new JPanel();
	add(previewParentPanel, BorderLayout.CENTER);
	previewPanel = createBorderedJPanel(previewParentPanel, "previewPanel");
	JScrollPane sp = new JScrollPane(createPreviewXMLTree());
	previewPanel.add(sp, BorderLayout.CENTER);

	// This must come last, because it reads the combobox, chooser, radio buttons and preview tree.
	// Setting their values here can also fire the listeners above, which write the same values
	// back into the map.
	updateSettings();
    }

    private JPanel createBorderedJPanel(JPanel parentPanel, String resourceKey) {
	parentPanel.setLayout(new BorderLayout());
	parentPanel.setBorder(new EmptyBorder(INSETS, INSETS, INSETS, INSETS));
	JPanel panel = new JPanel(new BorderLayout());
	panel.getAccessibleContext().setAccessibleDescription(AttributeEditorResource.getAccessibleDescription(resourceKey));
	// The inner border adds INSETS pixels of padding inside the titled frame, matching the outer
	// spacing.
	panel.setBorder(new CompoundBorder(new TitledBorder(AttributeEditorResource.getString(resourceKey)), new EmptyBorder(INSETS, INSETS, INSETS, INSETS)));
	parentPanel.add(panel, BorderLayout.CENTER);
	return panel;
    }

    /**
     * Initialize the <tt>XMLTree</tt> which displays a preview for the selected settings.
     * @return The initialized <tt>XMLTree</tt>.
     * @exception ParserConfigurationException A <tt>ParserConfigurationException</tt>
     * is thrown if setting a <tt>DocumentBuilder</tt> instance fails.
     * @exception SAXException A <tt>SAXException</tt>
     * is thrown if parsing an XML document fails.
     * @exception IOException An <tt>IOException</tt> is thrown if reading
     * the preview resources fails.
     */
    protected XMLTree createPreviewXMLTree() throws ParserConfigurationException, SAXException, IOException {
	// The preview tree is built only once. Later calls return the same instance, so the document
	// is parsed one time.
	if (previewXMLTree == null) {
	    // allow the parser to find the preview DTD
	    EntityResolver myResolver = new EntityResolver() {
		    // Both identifiers are ignored. Every external entity in the preview document resolves
		    // to the bundled preview DTD.
		    public InputSource resolveEntity(String publicId, String systemId) {
			InputSource source = null;
			try {
			    InputStream stream = getClass().getResourceAsStream(PREVIEW_DTD);
			    source = new InputSource(stream);
			} catch (Exception e) {
			    // DTD not available, use default resolution
			}
			return source;
		    }
		};

	    // setup DOM parser
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // entity references stay nodes, so the preview shows the EntityReference attribute set
	    factory.setExpandEntityReferences(false);
	    DocumentBuilder db = factory.newDocumentBuilder();
	    db.setEntityResolver(myResolver);
	    // Both resources are loaded relative to this class's package.
	    InputStream stream = getClass().getResourceAsStream(PREVIEW_RESOURCE);

	    // parse document
	    Document document = db.parse(new InputSource(stream));

	    // create XMLTree
	    previewXMLTree = new XMLTree(document, getAttributeMap());
	    previewXMLTree.getAccessibleContext().setAccessibleName(AttributeEditorResource.getString("previewPanel"));
	    previewXMLTree.getAccessibleContext().setAccessibleDescription(AttributeEditorResource.getAccessibleDescription("previewPanel"));
	    // The tree is fully expanded so every node style shows in the preview without user
	    // interaction.
	    previewXMLTree.expandAll();
	}
	return previewXMLTree;
    }

    /**
     * Get the <tt>AttributeMap</tt> handled by the editor. The content of
     * the <tt>AttributeMap</tt> changes as the values are edited.
     * @return StyleConstants/ColorConstants attribute <tt>AttributeMap</tt>
     * currently edited by the editor.
     */
    public AttributeMap getAttributeMap() {
	return attributeMap;
    }

    /**
     * Get the <tt>AttributeMap</tt> handled by the editor. The content of
     * the <tt>AttributeMap</tt> provides the default values for reset
     * operations.
     * @return StyleConstants/ColorConstants attribute default <tt>AttributeMap</tt>
     * used by the editor.
     */
    public AttributeMap getDefaultAttributeMap() {
	return defaultAttributeMap;
    }

    /**
     * Get the <tt>AttributeSet</tt> suitable for the current
     * selection in the type <tt>JComboBox</tt> from the current
     * <tt>AttributeMap</tt>.
     * @return The current <tt>AttributeSet</tt> as defined by
     * the type <tt>JComboBox</tt> and the current <tt>AttributeMap</tt>.
     */
    public AttributeSet getAttributeSet() {
	// This depends on the combobox having a selected item.
	return getAttributeMap().getAttributeSet(getAttributeSetKey());
    }

    /**
     * Get the attributeSetKey suitable for the current selection in
     * the type <tt>JComboBox</tt>.
     * @return The attributeSetKey suitable for the current selection in
     *         the type <tt>JComboBox</tt>.
     */
    public String getAttributeSetKey() {
	// The cast holds because the combobox is filled only with AttributeSetItem objects.
	return ((AttributeSetItem) typeCombobox.getSelectedItem()).getAttributeSetKey();
    }

    /**
     * Update the values of the <tt>JColorChooser</tt> and the font
     * style radio buttons based on the current selection in
     * the type <tt>JComboBox</tt>.
     */
    public void updateSettings() {
	// get the foreground color of the current attribute set
	AttributeSet attributeSet = getAttributeSet();
	// Setting the color fires the chooser's change listener, which stores the same foreground back
	// into the current set.
	colorChooser.setColor(StyleConstants.getForeground(attributeSet));

	// get the font style of the current attribute set
	if (StyleConstants.isBold(attributeSet)) {
	    // Bold is checked first, so a set that is both bold and italic shows as bold.
	    boldRadiobutton.setSelected(true);
	} else if (StyleConstants.isItalic(attributeSet)) {
	    italicRadiobutton.setSelected(true);
	} else { // plain is default
	    plainRadiobutton.setSelected(true);
	}

	// disable style settings for Background type
	plainRadiobutton.setEnabled(!isBackgroundSelected());
	// The Background type keeps only a color, so the style buttons are disabled while it is
	// selected.
	boldRadiobutton.setEnabled(!isBackgroundSelected());
	italicRadiobutton.setEnabled(!isBackgroundSelected());
    }

    /**
     * Checks, if <tt>AttributeSet</tt> <i>Background</i> is selected.
     * @return True, if <tt>AttributeSet</tt> <i>Background</i> is selected.
     * False, otherwise.
     */
    public boolean isBackgroundSelected() {
	// This compares the raw map key, not the localized combobox label.
	return "Background".equals(getAttributeSetKey());
    }

    /**
     * Indicate changed <tt>AttributeSet</tt>s.
     */
    public void attributeSetChanged() {
	updatePreviewPanel();
    }

    /**
     * Update the <tt>XMLTree</tt> preview component.
     */
    public void updatePreviewPanel() {
	// The map is handed over again to force the preview tree to restyle itself after every edit.
	previewXMLTree.setAttributeMap(getAttributeMap());
    }

    /**
     * Main program to test the AttributeEditor.
     * @param args Options.
     */
    public static void main(String[] args) {
	try {
	    JFrame frame = new JFrame();
	    frame.setSize(300, 300);
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    // The editor constructor can throw parser and I/O exceptions while loading the preview.
	    // Here these are only printed to standard error.
	    AttributeEditor edit = new AttributeEditor();
	    frame.getContentPane().add(edit);
	    frame.pack();
	    frame.setVisible(true);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
}
