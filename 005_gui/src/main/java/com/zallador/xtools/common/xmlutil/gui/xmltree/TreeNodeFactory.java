package com.zallador.xtools.common.xmlutil.gui.xmltree;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * The class <code>TreeNodeFactory</code> creates XMLTreeNodes from DOM Nodes.
 */
public class TreeNodeFactory
{
  /**
   * A factory method to create XMLTreeNodes.
   * Creates TreeNodes for any XML Node supported by XTools.
   *
   * @see org.w3c.dom.Node#getNodeType
   * @param node the Node to visualize
   * @param attributeMap the AttributeMap which will be used for formatting
   * @param lazyChildInstantiation indicates if child instantiation should take place only on demand.
   * @return an XMLTreeNode, or null if the node type is not supported
   */
  public static XMLTreeNode createNode(Node node, AttributeMap attributeMap, boolean lazyChildInstantiation)
  {
    XMLTreeNode treeNode = null;
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        treeNode = new ElementTreeNode((Element) node, attributeMap, lazyChildInstantiation);
        break;
      case Node.TEXT_NODE:
        treeNode = new TextTreeNode((Text) node, attributeMap);
        break;
      case Node.CDATA_SECTION_NODE:
        treeNode = new CDATASectionTreeNode((CDATASection) node, attributeMap);
        break;
      case Node.ENTITY_REFERENCE_NODE:
        treeNode = new EntityReferenceTreeNode((EntityReference) node, attributeMap);
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        treeNode = new ProcessingInstructionTreeNode((ProcessingInstruction) node, attributeMap);
        break;
      case Node.COMMENT_NODE:
        treeNode = new CommentTreeNode((Comment) node, attributeMap);
        break;
      case Node.DOCUMENT_TYPE_NODE:
        treeNode = new DocumentTypeTreeNode((DocumentType) node, attributeMap);
        break;
      default:
        treeNode = null;
    }
    return treeNode;
  }
}
