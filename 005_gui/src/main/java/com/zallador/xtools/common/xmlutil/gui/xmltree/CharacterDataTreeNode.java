package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;

public class CharacterDataTreeNode extends DefaultXMLTreeNode implements InlineTreeNode {
	// logging framework
	private final static String LOG_NAME = LoggerUtil.getThisClassName();
	private final static Logger logger = LoggerFactory.getLogger(LOG_NAME);

	protected boolean renderInline = false;
	protected String attributeSetKey = null;
	protected List textLines = new ArrayList();

	/**
	 * Constructs a new CharacterDataTreeNode with the specified character data.
	 * 
	 * @param node the DOM node represented by this tree node
	 * @param attributeMap the attribute map to use for this tree node
	 * @param attributeSetKey the key into the AttributeMap to get the attribute set for this node
	 */
	public CharacterDataTreeNode(CharacterData node, AttributeMap attributeMap, String attributeSetKey) {
		super(node, attributeMap);
		BufferedReader in;
		this.attributeSetKey = attributeSetKey;
		try {
			String text = ((CharacterData) getDOMNode()).getData();
			if (text != null) {
				in = new BufferedReader(new StringReader(text));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					textLines.add(line.trim());
				}
			}
		}
		catch (IOException exception) {
			// ignore;
		}
		// if the node contains only one line, then render it inline
		renderInline = (textLines.size() <= 1);

		// remove empty first and last lines.
		if ((textLines.size() > 1) && (((String) textLines.get(0)).length() == 0)) {
			textLines.remove(0);
		}
		if ((textLines.size() > 1)
			&& (((String) textLines.get(textLines.size() - 1)).length() == 0)) {
			textLines.remove(textLines.size() - 1);
		}
	}

	/**
	 * Indicates that this character data is whitespace only.
	 *
	 * @return <code>true</code> if this character data is whitespace only.
	 */
	public boolean isWhitspaceOnly() {
		CharacterData node = (CharacterData) getDOMNode();
		String data = node.getData();
		boolean isWhitespace = true;

		if (data != null) {
			// Null data counts as whitespace only.
			isWhitespace = data.trim().length() == 0;
		}
		return isWhitespace;
	}

	public boolean shouldBeRenderedInline() {
		return renderInline;
	}

	/**
	 * Renders the text lines, separated by line ends
	 */
	public void render(FragmentedText text) {
		for (int i = 0; i < textLines.size(); i++) {
			text.add(
				new StyledFragment(
					(String) textLines.get(i),
					attributeMap.getAttributeSet(attributeSetKey)));
			// No line end follows the last line, so the closing tag can follow on the same line.
			if (i < textLines.size() - 1) {
				text.add(new LineEnd(attributeMap.getAttributeSet(attributeSetKey)));
			}
		}
	}
}
