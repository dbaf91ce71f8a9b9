package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class <code>DocumentTreeNode</code> is used to visualize an xml document.
 */
public class DocumentTreeNode extends LazyXMLTreeNode
{
  private static final String LOG_NAME = LoggerUtil.getThisClassName();
  private static Logger logger = LoggerFactory.getLogger(LOG_NAME);

  protected boolean initialized = false;
  protected Node rootNode = null;
  protected boolean lazyChildInstantiation = false;

  /**
   * With lazyChildInstantiation false the whole subtree is built here; otherwise children are
   * created on the first children() or getChildCount() call.
   */
  public DocumentTreeNode(Document document, Node rootNode, AttributeMap attributeMap, boolean lazyChildInstantiation)
  {
    super(document, attributeMap);
    this.rootNode = rootNode;
    this.lazyChildInstantiation = lazyChildInstantiation;
    if(! lazyChildInstantiation) {
      updateChildren();
    }
  }

  /**
   * Runs at most once: the flag is set before any child is added, so the getChildCount() calls
   * reached through add() do not re-enter.
   */
  protected void updateChildren()
  {
    if (! initialized) {
      initialized = true;
      Document doc = (Document) getDOMNode();
      NodeList nodes = doc.getChildNodes();
      XMLTreeNode treeNode = null;
      // add a processing instruction for "<?xml version="1.0"?>" as a child
      add(new ProcessingInstructionTreeNode("xml", "version=\"1.0\"", attributeMap));
      // if the document is empty or contains only a doctype declaration,
      // the DocumentElement is null
      Element root = doc.getDocumentElement();
      // When rootNode is the document element, every top-level node is shown, doctype, comments
      // and processing instructions included. A null rootNode on an empty document also matches
      // here. The nodes are compared with equals, since a DOM may hand out a new wrapper per call.
      if (root == null ? rootNode == null : root.equals(rootNode)) {
        // add all the children of the document
        for (int i = 0; i < nodes.getLength(); i++) {
          treeNode = TreeNodeFactory.createNode(nodes.item(i), attributeMap, lazyChildInstantiation);
          if (treeNode != null) {
            add(treeNode);
          }
        }
      } else {
        // A partial document shows the declaration and just this one subtree; a null rootNode
        // leaves only the declaration.
        if (rootNode != null) {
          // add only the root of a partial document as a child of the document
          treeNode = TreeNodeFactory.createNode(rootNode, attributeMap, lazyChildInstantiation);
          if (treeNode != null) {
            add(treeNode);
          }
        }
      }
    }
  }

  /**
   * Before initialization there are no children to update, so nothing is passed on.
   */
  protected void setAttributeMapOnChildren(AttributeMap attributeMap)
  {
    if (initialized) {
      super.setAttributeMapOnChildren(attributeMap);
    }
  }
}
