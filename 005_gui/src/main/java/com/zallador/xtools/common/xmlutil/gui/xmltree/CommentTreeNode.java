package com.zallador.xtools.common.xmlutil.gui.xmltree;

import org.w3c.dom.CharacterData;

/**
 * A node representing a comment.
 * 
 * The text subnode of the comment is rendered inline if it consists of only one line:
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
public class CommentTreeNode extends AbstractCharacterDataParentNode {

	public CommentTreeNode(CharacterData node, AttributeMap attributeMap) {
		// The COMMENT key styles the comment text; the delimiters use OPERATOR.
		super(node, attributeMap, AttributeMap.COMMENT);
	}

	/**
	 * Renders the comment start
	 */
	public void renderTagStart(FragmentedText text) {
		text.add(new StyledFragment("<!--", attributeMap.getAttributeSet(AttributeMap.OPERATOR)));
	}

	/**
	 * Renders the comment end
	 */
	public void renderEndTag(FragmentedText text) {
		text.add(new StyledFragment("-->", attributeMap.getAttributeSet(AttributeMap.OPERATOR)));
	}
}
