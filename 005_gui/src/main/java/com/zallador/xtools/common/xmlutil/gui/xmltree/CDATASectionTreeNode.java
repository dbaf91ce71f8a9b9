package com.zallador.xtools.common.xmlutil.gui.xmltree;

import org.w3c.dom.CDATASection;

/**
 * A node representing a CDATA section.
 * 
 * The text subnode of the CDATA section is rendered inline if it consists of only one line:
 * 
 * 	<tag>Text</tag>
 * 
 * 	or as a child node that renders its content indented on several lines:
 * 
 * 	<tag>
 * 		Text
 *  Text
 *    Text
 * </tag>
 */
public class CDATASectionTreeNode extends AbstractCharacterDataParentNode {

	public CDATASectionTreeNode(CDATASection node, AttributeMap attributeMap) {
		// The CDATA_SECTION key selects the text style; the delimiters use OPERATOR.
		super(node, attributeMap, AttributeMap.CDATA_SECTION);
	}

	/**
	 * Renders the CDATA section start
	 */
	public void renderTagStart(FragmentedText text) {
		// The delimiters use the OPERATOR set, not the CDATA_SECTION set used for the content.
		text.add(new StyledFragment("<![CDATA[", attributeMap.getAttributeSet(AttributeMap.OPERATOR)));
	}

	/**
	 * Renders the CDATA section end
	 */
	public void renderEndTag(FragmentedText text) {
		text.add(new StyledFragment("]]>", attributeMap.getAttributeSet(AttributeMap.OPERATOR)));
	}
}
