/*
 * Wraps a DOM node as a styled-text tree node, so that subclasses can read the node back through
 * getDOMNode when they build their children or render.
 */
package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import org.w3c.dom.Node;

/**
 * The class <code>DefaultXMLTreeNode</code> is a tree node that wraps a DOM <code>Node</code>.
 */
public class DefaultXMLTreeNode extends DefaultFragmentedTextNode implements XMLTreeNode
{
  private static final String LOG_NAME = LoggerUtil.getThisClassName();
  private static Logger logger = LoggerFactory.getLogger(LOG_NAME);

  protected Node node = null;

  public DefaultXMLTreeNode(Node node, AttributeMap attributeMap)
  {
    super(attributeMap);
    this.node = node;
    // The node may be null; the xml declaration node passes null here.
    setUserObject(node);
  }

  public Node getDOMNode()
  {
    return node;
  }
}
