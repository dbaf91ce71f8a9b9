package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import org.w3c.dom.Node;

/**
 * Abstract base class for a node that has an end tag that can be
 * expanded and collapsed.
 * 
 * In particular this class manages a nested end tag tree node, which
 * is necessary, because the end tag is always rendered on a separate
 * line.
 */
public abstract class AbstractEndTagNodeSupportingNode extends LazyXMLTreeNode implements EndTagNodeSupport {
	// logging framework
	private final static String LOG_NAME = LoggerUtil.getThisClassName();
	private final static Logger logger = LoggerFactory.getLogger(LOG_NAME);

	protected boolean isExpanded = false;
	protected EndTagNode endTagNode = null;

	public AbstractEndTagNodeSupportingNode(Node node, AttributeMap map) {
		super(node, map);
	}

	/**
	 * The end tag node is created lazily and then reused, so callers always get the same instance
	 * for this owner.
	 */
	public FragmentedTextNode getEndTag() {
		if (endTagNode == null) {
			endTagNode = new EndTagNode(this);
		}
		return endTagNode;
	}

	protected static class EndTagNode extends DefaultFragmentedTextNode {
		private final AbstractEndTagNodeSupportingNode owner;

		public EndTagNode(AbstractEndTagNodeSupportingNode owner) {
			super(owner.getAttributeMap());
			this.owner = owner;
		}

		public void render(FragmentedText text) {
			// Rendering is delegated to the owner, so the end tag always reflects the owner's
			// current tag text.
			owner.renderEndTag(text);
		}

		public void setAttributeMap(AttributeMap attributeMap) {
			// The passed map is ignored: the end tag always uses the owner's map, so it cannot
			// drift from the owner's styling.
			super.setAttributeMap(getAttributeMap());
		}

		public AttributeMap getAttributeMap() {
			return owner.getAttributeMap();
		}
	}

	/**
	 * Renders the end tag for this node
	 */
	public abstract void renderEndTag(FragmentedText text);

	public void nodeExpanded() {
		isExpanded = true;
		// Clearing drops the cached rendering so the next getFragmentedText call redraws with the
		// new expansion state, which decides whether the end tag is inline.
		clear();
	}

	public void nodeCollapsed() {
		isExpanded = false;
		clear();
	}
}
