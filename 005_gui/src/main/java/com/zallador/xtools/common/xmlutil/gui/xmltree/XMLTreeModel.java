/*
 * Swing tree model over a DOM node whose root is a DocumentTreeNode built from the document
 * element (when given a Document) and an attribute map, which defaults to an empty one. Once it is
 * added to the JTree as an expansion listener, it keeps end-tag rows in step with expansion.
 * Expanding a node that supports end tags inserts its end-tag node right after it in the parent,
 * and collapsing removes it again, each time firing the matching model event so the view updates.
 */
package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.contract.Postcondition;
import com.zallador.common.instrumentation.contract.Precondition;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLTreeModel extends DefaultTreeModel implements TreeExpansionListener
{
  /**
   * Whether contract checks run is decided once, when the class loads.
   */
  private static final boolean PRE_CHECK  = Precondition.isEnabled(XMLTreeModel.class);
  private static final boolean POST_CHECK = Postcondition.isEnabled(XMLTreeModel.class);

  protected Node node = null;

  public XMLTreeModel(Node node)
  {
    this(node, null);
  }

  public XMLTreeModel(Node node, AttributeMap attributeMap)
  {
    this(node, attributeMap, false);
  }

  public XMLTreeModel(Node node, boolean renderDocumentNodeAsRoot)
  {
    this(node, null, renderDocumentNodeAsRoot);
  }

  public XMLTreeModel(Node node, AttributeMap attributeMap, boolean renderDocumentNodeAsRoot)
  {
    super(createRootNode(node, attributeMap, renderDocumentNodeAsRoot));
    // The node is kept as passed, so getRootNode returns the Document itself if one was given, not
    // the document element used as the tree root.
    this.node = node;
  }

  public Node getRootNode()
  {
    if (POST_CHECK)
    {
      Postcondition.check("Method getRootNode() must not return 'null'", node != null);
    }

    return node;
  }

  public AttributeMap getAttributeMap()
  {
    return ((DocumentTreeNode)getRoot()).getAttributeMap();
  }

  /**
   * null is replaced by an empty map, so the root is never given null.
   */
  public void setAttributeMap(AttributeMap attributeMap)
  {
    if (attributeMap == null)
    {
      attributeMap = new AttributeMap();
    }

    ((DocumentTreeNode)getRoot()).setAttributeMap(attributeMap);
  }

  protected static TreeNode createRootNode(Node node, AttributeMap attributeMap, boolean renderDocumentNodeAsRoot)
  {
    if (PRE_CHECK)
    {
      Precondition.check("Parameter 'node' must not be null", node != null);
    }

    if (attributeMap == null)
    {
      attributeMap = new AttributeMap();
    }

    // The owner document of the chosen root supplies the document argument.
    return new DocumentTreeNode(getAppropriateRoot(node).getOwnerDocument(), getAppropriateRoot(node), attributeMap,
                                renderDocumentNodeAsRoot);
  }

  public static Node getAppropriateRoot(Node node)
  {
    // A Document is replaced by its document element; any other node is used as it is.
    if (node instanceof Document)
    {
      return ((Document)node).getDocumentElement();
    }

    return node;
  }

  public void treeExpanded(TreeExpansionEvent e)
  {
    final TreeNode expandedTreeNode = (TreeNode) e.getPath().getLastPathComponent();

    if (expandedTreeNode instanceof EndTagNodeSupport)
    {
      final EndTagNodeSupport expandedNode = (EndTagNodeSupport) expandedTreeNode;
      // The node is told first and redrawn, then its end tag goes directly after it; nothing is
      // inserted if the node has no parent or is not found in it.
      expandedNode.nodeExpanded();
      nodeChanged(expandedTreeNode);

      final FragmentedTextNode endTag = expandedNode.getEndTag();

      if (endTag != null)
      {
        final MutableTreeNode parent = (MutableTreeNode) expandedTreeNode.getParent();

        if (parent != null)
        {
          final int index = parent.getIndex(expandedTreeNode);

          if (index >= 0)
          {
            // re-add the end tag node
            parent.insert(endTag, index + 1);
            nodesWereInserted(parent, new int[]{index + 1});
          }
        }
      }
    }
  }

  public void treeCollapsed(TreeExpansionEvent e)
  {
    final TreeNode collapsedTreeNode = (TreeNode) e.getPath().getLastPathComponent();

    if (collapsedTreeNode instanceof EndTagNodeSupport)
    {
      final EndTagNodeSupport collapsedNode = (EndTagNodeSupport) collapsedTreeNode;
      collapsedNode.nodeCollapsed();
      nodeChanged(collapsedTreeNode);

      final FragmentedTextNode endTag = collapsedNode.getEndTag();

      if (endTag != null)
      {
        final MutableTreeNode parent = (MutableTreeNode) collapsedTreeNode.getParent();

        if (parent != null)
        {
          // The end tag is looked up by its own index in the parent rather than assumed to sit
          // right after the collapsed node.
          final int index = parent.getIndex(endTag);

          if (index >= 0)
          {
            // remove the end tag node
            parent.remove(index);
            nodesWereRemoved(parent, new int[] {index}, new Object[] {endTag});
          }
        }
      }
    }
  }
}
