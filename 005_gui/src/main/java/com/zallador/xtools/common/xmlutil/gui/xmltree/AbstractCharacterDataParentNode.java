package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import org.w3c.dom.CharacterData;

/**
 * Abstract base class for a node that contains a text node.
 * 
 * The text node can either be rendered inline, i.e. on one line:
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
 *
 * How this node is rendered depends on the content of the text node.
 * This class is necessary, because in the second case where the text node is a child of the element node,
 * the character data node and the element node are two separate nodes. When the element node is collapsed,
 * the children should be collapsed as well. When both are rendered inline (case 1), all entities
 * are rendered in one fragmented text node and collapsing does not collapse the entity portion of the
 * node.
 */
public abstract class AbstractCharacterDataParentNode extends AbstractEndTagNodeSupportingNode {
	// logging framework
	private final static String LOG_NAME = LoggerUtil.getThisClassName();
	private final static Logger logger = LoggerFactory.getLogger(LOG_NAME);

	protected CharacterDataTreeNode characterDataTreeNode = null;

	/**
	 * 
	 * @param node the DOM node represented by this tree node
	 * @param attributeMap the attribute map to use for this tree node
	 * @param attributeSet the key of the attribute set used to render the text
	 */
	public AbstractCharacterDataParentNode(CharacterData node, AttributeMap attributeMap, String attributeSet) {
		// The character data node is built before the inline decision, so it exists even when it
		// never becomes a tree child; render and setAttributeMapOnChildren rely on it never being
		// null.
		super(node, attributeMap);
		characterDataTreeNode = new CharacterDataTreeNode(node, attributeMap, attributeSet);
		// Multi-line text becomes a child so it can be collapsed together with this node;
		// single-line text stays out of the tree and is drawn by render below.
		if (!characterDataTreeNode.shouldBeRenderedInline()) {
			add(characterDataTreeNode);
		}
	}

	protected void setAttributeMapOnChildren(AttributeMap map) {
		super.setAttributeMapOnChildren(map);
		// The character data node must be updated directly, because when it is rendered inline it
		// is not a child and the superclass loop would skip it.
		characterDataTreeNode.setAttributeMap(map);
	}

	/**
	 * Renders the node
	 */
	public void render(FragmentedText text) {
		renderTagStart(text);
		// The inline check must match the constructor's decision, otherwise the text would be
		// drawn twice (inline and as a child) or not at all.
		if (characterDataTreeNode.shouldBeRenderedInline()) {
			characterDataTreeNode.render(text);
		}
		insertTagEnd(text);
	}

	/**
	 * Inserts the closing tag of the node into the FragmentedText depending on whether the character data node
	 * will be rendered inline, or the node is expanded.
	 *
	 * @param text the FragmentedText to which the fragments are appended 
	 */
	protected void insertTagEnd(FragmentedText text) {
		// The end tag goes on this line only when there is no child to expand or the node is
		// collapsed; when expanded, the separate end tag node draws it below the children.
		if ((getChildCount() == 0) || !isExpanded) {
			// collapsed node with children: pad before the end tag
			if (getChildCount() > 0) {
				text.add(new StyledFragment("  ", attributeMap.getAttributeSet(AttributeMap.COMMENT)));
			}
			renderEndTag(text);
		}
	}

	/**
	 * Renders the start tag of the node
	 */
	public abstract void renderTagStart(FragmentedText text);

	public abstract void renderEndTag(FragmentedText text);
}
