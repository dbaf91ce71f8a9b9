package com.zallador.xtools.common.xmlutil.gui.xmltree;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Maps names to attribute sets.
 * 
 * The getter and setter methods of this class must be re-implemented to override
 * the default attribute sets used when rendering different types of nodes.
 */
public class AttributeMap {
	// shortcuts for map entries
	public final static String BACKGROUND = "Background";

	public final static String OPERATOR = "Operator";
	public final static String ELEMENT_NAME = "ElementName";
	public final static String ATTRIBUTE_NAME = "AttributeName";
	public final static String ATTRIBUTE_VALUE = "AttributeValue";
	public final static String NAMESPACE_DECLARATION_NAME = "NamespaceDeclarationName";
	public final static String NAMESPACE_DECLARATION_VALUE = "NamespaceDeclarationValue";
	public final static String COMMENT = "Comment";
	public final static String CDATA_SECTION = "CDATASection";

	public final static String TEXT = "Text";
	public final static String PROCESSING_INSTRUCTION_NAME = "ProcessingInstructionName";
	public final static String PROCESSING_INSTRUCTION_VALUE = "ProcessingInstructionValue";

	public final static String DOCTYPE_NAME = "DoctypeName";
	public final static String DOCTYPE_ID_NAME = "DoctypeIDName";
	public final static String DOCTYPE_ID_VALUE = "DoctypeIDValue";

	public final static String ENTITY_REFERENCE = "EntityReference";

	/*
	<?xml version="1.0" encoding="UTF-8"?>
	<!ELEMENT attribute-map (attribute-set)*>

	<!ELEMENT attribute-set (font?, color?)>
	<!ATTLIST attribute-set
	name CDATA #REQUIRED>

	<!ELEMENT font (style)*>
	<!ELEMENT style (bold|italic|plain)*>

	<!ELEMENT color (red, green, blue)>
	<!ELEMENT red (#CDATA)>
	<!ELEMENT green (#CDATA)>
	<!ELEMENT blue (#CDATA)>

	<!ELEMENT plain EMPTY>
	<!ELEMENT bold EMPTY>
	<!ELEMENT italic EMPTY>
	*/
	public final static String ATTRIBUTE_MAP_ELEMENT = "attribute-map";
	public final static String ATTRIBUTE_SET_ELEMENT = "attribute-set";
	public final static String NAME_ATTRIBUTE = "name";

	public final static String FONT_ELEMENT = "font";
	public final static String STYLE_ELEMENT = "style";

	public final static String COLOR_ELEMENT = "color";
	public final static String RED_ELEMENT = "red";
	public final static String GREEN_ELEMENT = "green";
	public final static String BLUE_ELEMENT = "blue";

	public final static String PLAIN_ELEMENT = "plain";
	public final static String BOLD_ELEMENT = "bold";
	public final static String ITALIC_ELEMENT = "italic";

	public final static String ROOT_ELEMENT_MUST_BE_ATTRIBUTE_MAP = "Root Element must be <attribute-map>";
	public final static String ATTRIBUTE_SET_MUST_BE_NAMED = "The <attribute-set> must have a 'name' attribute";
	public final static String NAME_ATTRIBUTE_MUST_BE_UNIQUE = "The 'name' attribute of the <attribute-set> must be unique";
	public final static String EXPECTED_INT_VALUE_FOR_ELEMENT = "Expected integer value for element ";

	// document builder to create documents for the conversion of the attribute
	// sets.
	protected static DocumentBuilder documentBuilder = null;

	/**
	 * Keys are the set names above or names read from XML; values are AttributeSet instances.
	 */
	protected Map attributes = new HashMap();

	public AttributeMap() {
		super();
		// Only the no-argument constructor installs the defaults; maps parsed from XML hold just
		// the sets the document names.
		reset();
	}

	/**
	 * Creates a new AttributeMap from the contents of the document.
	 *
	 * @param document the XML document describing the attribute sets.
	 *
	 * @throws SAXException if the XML document does not describe valid attribute sets.
	 */
	public AttributeMap(Document document) throws SAXException {
		super();
		// A document without a root element causes a failure here, before any parsing.
		parse(document.getDocumentElement());
	}

	/**
	 * Creates a new AttributeMap from the contents of the document.
	 *
	 * @param rootElement the root element of an XML document describing the attribute sets.
	 *
	 * @throws SAXException if the XML document does not describe valid attribute sets.
	 */
	public AttributeMap(Element rootElement) throws SAXException {
		super();
		parse(rootElement);
	}

	/**
	 * Creates the AttributeMap from the XML document.
	 *
	 * @param rootElement the root element of an XML document describing the attribute sets.
	 *
	 * @throws SAXException if the XML document does not describe valid attribute sets.
	 */
	protected void parse(Element rootElement) throws SAXException {
		if (!ATTRIBUTE_MAP_ELEMENT.equals(rootElement.getNodeName())) {
			throw new SAXException(ROOT_ELEMENT_MUST_BE_ATTRIBUTE_MAP);
		}
		Element element = null;

		// getElementsByTagName searches all descendants, so attribute-set elements nested at any
		// depth are read, in document order.
		NodeList elements = rootElement.getElementsByTagName(ATTRIBUTE_SET_ELEMENT);
		for (int i = 0; i < elements.getLength(); i++) {
			element = (Element) elements.item(i);
			parseAttributeSet(element);
		}
	}

	/**
	 * Parses an attribute-set element and adds it to this map under its name.
	 *
	 * @param element the <attribute-set> element
	 *
	 * @throws SAXException if the element has no name, a duplicate name or invalid content.
	 */
	protected void parseAttributeSet(Element element) throws SAXException {
		SimpleAttributeSet attributeSet = new SimpleAttributeSet();
		Attr attr = element.getAttributeNode(NAME_ATTRIBUTE);
		if (attr != null) {
			String name = attr.getNodeValue();
			// A name seen earlier in the same document is rejected; since parsing starts from an
			// empty map, only duplicates inside the document trigger this.
			if (getAttributeSet(name) != null) {
				throw new SAXException(NAME_ATTRIBUTE_MUST_BE_UNIQUE);
			}

			NodeList list = element.getElementsByTagName(COLOR_ELEMENT);
			// Only the first color and font descendant are used; further ones are ignored.
			if (list.getLength() > 0) {
				parseColor((Element) list.item(0), attributeSet);
			}
			list = element.getElementsByTagName(FONT_ELEMENT);
			if (list.getLength() > 0) {
				parseFont((Element) list.item(0), attributeSet);
			}
			attributes.put(name, attributeSet);
		}
		else {
			throw new SAXException(ATTRIBUTE_SET_MUST_BE_NAMED);
		}
	}

	/**
	 * Parses the color element and sets the foreground color.
	 *
	 * @param colorElement the <color> element.
	 * @param attributeSet the attribute set to fill based on the color.
	 */
	protected void parseColor(Element colorElement, SimpleAttributeSet attributeSet) throws SAXException {
		NodeList list = null;
		// Missing red, green or blue elements default to 0; values outside 0 to 255 make the Color
		// constructor throw IllegalArgumentException, not SAXException.
		int r = 0, g = 0, b = 0;

		list = colorElement.getElementsByTagName(RED_ELEMENT);
		if (list.getLength() > 0) {
			r = getIntValue((Element) list.item(0));
		}

		list = colorElement.getElementsByTagName(GREEN_ELEMENT);
		if (list.getLength() > 0) {
			g = getIntValue((Element) list.item(0));
		}

		list = colorElement.getElementsByTagName(BLUE_ELEMENT);
		if (list.getLength() > 0) {
			b = getIntValue((Element) list.item(0));
		}

		StyleConstants.setForeground(attributeSet, new Color(r, g, b));
	}

	/**
	 * Parses the font element creating an attribute set that matches the font.
	 *
	 * @param fontElement the <font> element.
	 * @param attributeSet the attribute set to fill based on the font.
	 */
	protected void parseFont(Element fontElement, SimpleAttributeSet attributeSet) throws SAXException {
		NodeList list = null;
		boolean bold = false, italic = false;

		list = fontElement.getElementsByTagName(STYLE_ELEMENT);
		if (list.getLength() > 0) {
			Element styleElement = (Element) list.item(0);
			if (styleElement.getElementsByTagName(ITALIC_ELEMENT).getLength() > 0) {
				italic = true;
			}
			if (styleElement.getElementsByTagName(BOLD_ELEMENT).getLength() > 0) {
				bold = true;
				// Bold wins over italic, so a style listing both reads as bold only; toXML writes
				// the same precedence.
				italic = false; // cannot be both italic and bold
			}
		}
		// Both flags are always set, so a font element without style yields plain text rather than
		// inheriting bold or italic.
		StyleConstants.setBold(attributeSet, bold);
		StyleConstants.setItalic(attributeSet, italic);
	}

	/**
	 * Returns the text value of the Element interpreted as an integer value.
	 *
	 * @param element the element whose text holds the integer value.
	 *
	 * @return the text value of the Element interpreted as an integer value.
	 *
	 * @throws SAXException if the element does not contain a valid integer value.
	 */
	protected static int getIntValue(Element element) throws SAXException {
		try {
			// Surrounding whitespace is not trimmed, so text such as " 12" fails to parse and is
			// reported as a SAXException.
			return Integer.parseInt(getTextValue(element));
		}
		catch (NumberFormatException exception) {
			throw new SAXException(EXPECTED_INT_VALUE_FOR_ELEMENT + element.getNodeName());
		}
	}

	/**
	 * Builds the text value of a DOM Element from its DOM Text node(s).
	 *
	 * @param element the element whose text should be returned.
	 *
	 * @return the element's text value.
	 */
	protected static String getTextValue(Element element) {
		StringBuffer buffer = new StringBuffer();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Only Text children count, and CDATA sections are Text nodes too; comments and nested
			// elements are skipped, so "1<!--x-->2" reads as 12.
			if (children.item(i) instanceof Text) {
				buffer.append(children.item(i).getNodeValue());
			}
		}
		return buffer.toString();
	}

	public Object clone() {
		// The new map starts with the defaults; every key of this map then overwrites or adds its
		// set, so default keys absent here still appear in the clone.
		AttributeMap result = new AttributeMap();
		Iterator iter = getAttributeSetKeys();
		String key = null;
		while (iter.hasNext()) {
			key = (String) iter.next();
			// Each set is copied so changing the clone's styles does not change this map.
			result.putAttributeSet(key, new SimpleAttributeSet(getAttributeSet(key)));
		}
		return result;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AttributeMap)) {
			return false;
		}
		AttributeMap other = (AttributeMap) obj;
		// Equality and hashCode depend on the set contents, so mutating a stored set changes both.
		return attributes.equals(other.attributes);
	}

	public int hashCode() {
		return attributes.hashCode();
	}

	/**
	 * Returns an iterator over the keys of the AttributeSets within this
	 * AttributeMap.
	 *
	 * @return an iterator over the keys of the AttributeSets within this
	 * 			AttributeMap.
	 */
	public Iterator getAttributeSetKeys() {
		return attributes.keySet().iterator();
	}

	/**
	 * Returns the AttributeSet with the specified key.
	 *
	 * @param key the key of the AttributeSet to return.
	 *
	 * @return the AttributeSet with the specified key.
	 */
	public AttributeSet getAttributeSet(String key) {
		return (AttributeSet) attributes.get(key);
	}

	/**
	 * Adds the specified AttributeSet to this AttributeMap with the specified key.
	 *
	 * @param key the key of the AttributeSet to put into the map.
	 * @param attributeSet the AttributeSet to put into the map.
	 */
	public void putAttributeSet(String key, AttributeSet attributeSet) {
		attributes.put(key, attributeSet);
	}

	/**
	 * Resets this AttributeMap to the default attribute sets.
	 */
	public void reset() {
		// All custom sets are discarded, not only the default keys.
		attributes.clear();
		attributes.put(BACKGROUND, getBackgroundAttributes());
		attributes.put(OPERATOR, getOperatorAttributes());
		attributes.put(ELEMENT_NAME, getElementNameAttributes());
		attributes.put(ATTRIBUTE_NAME, getAttributeNameAttributes());
		attributes.put(ATTRIBUTE_VALUE, getAttributeValueAttributes());
		attributes.put(NAMESPACE_DECLARATION_NAME, getNamespaceDeclarationNameAttributes());
		attributes.put(NAMESPACE_DECLARATION_VALUE, getNamespaceDeclarationValueAttributes());
		attributes.put(COMMENT, getCommentAttributes());
		attributes.put(CDATA_SECTION, getCDATASectionAttributes());

		attributes.put(TEXT, getTextAttributes());
		attributes.put(PROCESSING_INSTRUCTION_NAME, getProcessingInstructionNameAttributes());
		attributes.put(PROCESSING_INSTRUCTION_VALUE, getProcessingInstructionValueAttributes());

		attributes.put(DOCTYPE_NAME, getDoctypeNameAttributes());
		attributes.put(DOCTYPE_ID_NAME, getDoctypeIDNameAttributes());
		attributes.put(DOCTYPE_ID_VALUE, getDoctypeIDValueAttributes());

		attributes.put(ENTITY_REFERENCE, getEntityReferenceAttributes());

	}

	/**
	 * Returns the default attributes of a background element.
	 *
	 * @return the default attributes of a background element.
	 */
	protected AttributeSet getBackgroundAttributes() {
		// Subclasses override these getters to change the defaults that reset installs.
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.white);
		return attributes;
	}

	/**
	 * Returns the default attributes of an operator element (e.g.: < bracket, /
	 * slash etc.).
	 *
	 * @return the default attributes of an operator element (e.g.: < bracket, /
	 * slash etc.).
	 */
	protected AttributeSet getOperatorAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.blue);
		return attributes;
	}

	/**
	 * Returns the default attributes of an element name.
	 *
	 * @return the default attributes of an element name.
	 */
	protected AttributeSet getElementNameAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, new Color(150, 0, 0));
		return attributes;
	}

	/**
	 * Returns the default attributes of an attribute name.
	 *
	 * @return the default attributes of an attribute name.
	 */
	protected AttributeSet getAttributeNameAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, new Color(150, 0, 0));
		return attributes;
	}

	/**
	 * Returns the default attributes of an attribute value.
	 *
	 * @return the default attributes of an attribute value.
	 */
	protected AttributeSet getAttributeValueAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.black);
		StyleConstants.setBold(attributes, true);
		return attributes;
	}

	/**
	 * Returns the default attributes of a namespace declaration name.
	 *
	 * @return the default attributes of a namespace declaration name.
	 */
	protected AttributeSet getNamespaceDeclarationNameAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.red);
		return attributes;
	}
	/**
	 * Returns the default attributes of a namespace declaration value.
	 *
	 * @return the default attributes of a namespace declaration value.
	 */
	protected AttributeSet getNamespaceDeclarationValueAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.red);
		StyleConstants.setBold(attributes, true);
		return attributes;
	}
	/**
	 * Returns the default attributes of a comment.
	 *
	 * @return the default attributes of a comment.
	 */
	protected AttributeSet getCommentAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.gray);
		return attributes;
	}
	/**
	 * Returns the default attributes of a CDATA section.
	 *
	 * @return the default attributes of a CDATA section.
	 */
	protected AttributeSet getCDATASectionAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.black);
		return attributes;
	}
	/**
	 * Returns the default attributes for character data text.
	 *
	 * @return the default attributes for character data text.
	 */
	protected AttributeSet getTextAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.black);
		StyleConstants.setBold(attributes, true);
		return attributes;
	}
	/**
	 * Returns the default attributes of a processing instruction name.
	 *
	 * @return the default attributes of a processing instruction name.
	 */
	protected AttributeSet getProcessingInstructionNameAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.blue);
		return attributes;
	}
	/**
	 * Returns the default attributes of a processing instruction value.
	 *
	 * @return the default attributes of a processing instruction value.
	 */
	protected AttributeSet getProcessingInstructionValueAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.blue);
		return attributes;
	}
	/**
	 * Returns the default attributes of a document type name.
	 *
	 * @return the default attributes of a document type name.
	 */
	protected AttributeSet getDoctypeNameAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.blue);
		return attributes;
	}
	/**
	 * Returns the default attributes of a document type ID name.
	 *
	 * @return the default attributes of a document type ID name.
	 */
	protected AttributeSet getDoctypeIDNameAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.blue);
		return attributes;
	}
	/**
	 * Returns the default attributes of a document type ID value.
	 *
	 * @return the default attributes of a document type ID value.
	 */
	protected AttributeSet getDoctypeIDValueAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.blue);
		return attributes;
	}
	/**
	 * Returns the default attributes of an entity reference.
	 *
	 * @return the default attributes of an entity reference.
	 */
	protected AttributeSet getEntityReferenceAttributes() {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.blue);
		return attributes;
	}

	/**
	 * Creates an XML representation of this AttributeMap.
	 *
	 * @return the XML representation of this AttributeMap.
	 *
	 * @throws ParserConfigurationException if no document builder can be created.
	 */
	public Document toXML() throws ParserConfigurationException {
		Document document = getDocumentBuilder().newDocument();
		toXML(document);
		return document;
	}

	/**
	 * Creates an XML representation of this AttributeMap and appends it to the
	 * node provided.
	 *
	 * @param node the node to append the XML child nodes to. 
	 */
	public void toXML(Node node) {
		Document document = null;
		if (node instanceof Document) {
			document = (Document) node;
		}
		else {
			// For a non-document node the owner document creates the elements, so the node must
			// belong to a document.
			document = node.getOwnerDocument();
		}

		Element attributeMap = document.createElement(ATTRIBUTE_MAP_ELEMENT);
		// Each call appends a new attribute-map element; calling twice on the same node produces
		// two.
		node.appendChild(attributeMap);
		Iterator iter = getAttributeSetKeys();
		while (iter.hasNext()) {
			attributeMap.appendChild(createAttributeSetElement((String) iter.next(), document));
		}
	}

	/**
	 * Creates the Element that represents the attribute set contained in this
	 * AttributeMap associated with the specified key.
	 *
	 * @param key the key of the AttributeSet from which to create the Element.
	 *
	 * @return the Element that represents the attribute set contained in this
	 * 			AttributeSet.
	 */
	protected Element createAttributeSetElement(String key, Document document) {
		AttributeSet attributeSet = getAttributeSet(key);
		Element attributeSetElement = document.createElement(ATTRIBUTE_SET_ELEMENT);
		attributeSetElement.setAttribute(NAME_ATTRIBUTE, key);
		attributeSetElement.appendChild(createColorElement(attributeSet, document));
		attributeSetElement.appendChild(createFontElement(attributeSet, document));
		return attributeSetElement;
	}

	/**
	 * Creates the Element that represents the font of the specified attribute
	 * set.
	 *
	 * @param attributeSet the AttributeSet from which to create the font
	 * 				Element.
	 *
	 * @return the Element that represents the font of the specified attribute
	 * 			set.
	 */
	private Element createFontElement(AttributeSet attributeSet, Document document) {
		Element font = document.createElement(FONT_ELEMENT);
		Element style = document.createElement(STYLE_ELEMENT);
		font.appendChild(style);
		// Only one style child is written, with bold taking precedence, which matches what
		// parseFont reads back.
		if (StyleConstants.isBold(attributeSet)) {
			style.appendChild(document.createElement(BOLD_ELEMENT));
		}
		else if (StyleConstants.isItalic(attributeSet)) {
			style.appendChild(document.createElement(ITALIC_ELEMENT));
		}
		else {
			style.appendChild(document.createElement(PLAIN_ELEMENT));
		}
		return font;
	}

	/**
	 * Creates the Element that represents the color of the specified attribute
	 * set.
	 *
	 * @param attributeSet the AttributeSet from which to create the color
	 * 				Element.
	 *
	 * @return the Element that represents the color of the specified attribute
	 * 			set.
	 */
	private Element createColorElement(AttributeSet attributeSet, Document document) {
		// For a set without foreground, StyleConstants returns its default foreground color, so
		// every written set gets a color element.
		Color color = StyleConstants.getForeground(attributeSet);
		Element colorElement = document.createElement(COLOR_ELEMENT);
		Element red = document.createElement(RED_ELEMENT);
		red.appendChild(document.createTextNode(Integer.toString(color.getRed())));
		colorElement.appendChild(red);
		// Blue is written before green; parseColor looks children up by name, so the order does
		// not affect reading.
		Element blue = document.createElement(BLUE_ELEMENT);
		blue.appendChild(document.createTextNode(Integer.toString(color.getBlue())));
		colorElement.appendChild(blue);
		Element green = document.createElement(GREEN_ELEMENT);
		green.appendChild(document.createTextNode(Integer.toString(color.getGreen())));
		colorElement.appendChild(green);
		return colorElement;
	}

	/**
	 * Returns a shared document builder.
	 *
	 * @return a shared document builder.
	 */
	protected static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		// The builder is created once and shared by all instances; there is no synchronization
		// around this lazy initialization.
		if (documentBuilder == null) {
			documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		return documentBuilder;
	}
}
