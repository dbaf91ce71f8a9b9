package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class captures the basic functionality of a node that renders fragmented text.
 */
public class DefaultFragmentedTextNode extends DefaultMutableTreeNode implements FragmentedTextNode {
	// logging framework
	private final static String LOG_NAME = LoggerUtil.getThisClassName();
	private final static Logger logger = LoggerFactory.getLogger(LOG_NAME);

	protected AttributeMap attributeMap = null;
	protected FragmentedText fragmentedText = null;
	protected boolean isCleared = true;
	protected Interval markInterval = null;

	/**
	 * Constructs a new FragmentedText node.
	 *
	 * @param attributeMap	the AttributeMap this node should use for rendering
	 */
	public DefaultFragmentedTextNode(AttributeMap attributeMap) {
		super();
		this.attributeMap = attributeMap;
	}

	/**
	 * Clears any rendering information contained in the node.
	 *
	 * @see #getFragmentedText()
	 * @see #isCleared 
	 */
	protected void clear() {
		// getFragmentedText renders first if cleared, so clearing can trigger a render that is
		// discarded right away.
		getFragmentedText().clear();
		isCleared = true;
	}

	/**
	 * Returns the FragmentedText representing this object in an editor,
	 * rendering it first if it has been cleared.
	 *
	 * @return the FragmentedText representing this object in an editor.
	 */
	public FragmentedText getFragmentedText() {
		if (fragmentedText == null) {
			fragmentedText = new FragmentedText();
		}
		if (isCleared) {
			// Rendering happens lazily on first access after a clear; render must append to the
			// given text rather than replace it.
			render(fragmentedText);
			isCleared = false;
		}

		return fragmentedText;
	}

	/**
	 * Renders this node into the given FragmentedText.
	 *
	 * @param text the FragmentedText to which the fragments are appended
	 */
	public void render(FragmentedText text) {
		// no op - overridden by subclasses
	}

	/**
	 * Sets the AttributeMap to use when rendering this node
	 */
	public void setAttributeMap(AttributeMap aMap) {
		attributeMap = aMap;

		// reset the fragmentedText
		clear();
		setAttributeMapOnChildren(aMap);
	}

	protected void setAttributeMapOnChildren(AttributeMap aMap) {
		Enumeration children = children();
		Object child = null;

		// also set it on all children that are also FragmentedTextNodes
		while (children.hasMoreElements()) {
			child = children.nextElement();
			// Only children that are FragmentedTextNodes receive the map; other children are left
			// unchanged.
			if (child instanceof FragmentedTextNode) {
				((FragmentedTextNode) child).setAttributeMap(aMap);
			}
		}
	}

	/**
	 * Returns the AttributeMap this node is currently using for rendering
	 */
	public AttributeMap getAttributeMap() {
		return attributeMap;
	}

	public Interval getMarkInterval() {
		return markInterval;
	}

	public void setMarkInterval(Interval interval) {
		markInterval = interval;
	}

	public String getAccessibleName() {
		// The accessible name comes from the rendered text, so reading it renders the node if it
		// is cleared.
		return getFragmentedText().getText();
	}

	public String getAccessibleDescription() {
		return null;
	}

}
