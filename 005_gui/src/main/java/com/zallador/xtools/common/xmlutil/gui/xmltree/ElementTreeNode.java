package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class <code>ElementTreeNode</code> is used to visualize an xml element including its
 * attributes and (optionally) its contents.
 * <P>
 * The follwoing styles (=AttributeSet in Swing) are used:
 * <DL>
 *   <DD>"Operator": used to render the element declaration boundaries &lt;, &gt;, /, =, " and spaces </DD>
 *   <DD>"ElementName": used to render element names                                          </DD>
 *   <DD>"AttributeName": used to render Attribute names                                        </DD>
 *   <DD>"AttributeValue": used to render Attribute values                                      </DD>
 *   <DD>"NamespaceDeclarationName": used to render names of namespace declarations             </DD>
 *   <DD>"NamespaceDeclarationValue": used to render values of namespace declarations           </DD>
 * </DL>
 */
public class ElementTreeNode extends AbstractEndTagNodeSupportingNode
{
  //Define the logger logger
  private static final String LOG_NAME = LoggerUtil.getThisClassName();
  private static Logger logger = LoggerFactory.getLogger(LOG_NAME);

  protected boolean initialized = false;
  protected InlineTreeNode inlineTreeNode = null;
  protected boolean lazyChildInstantiation = false;

  public ElementTreeNode(Element element, AttributeMap attributeMap, boolean lazyChildInstantiation)
  {
    super(element, attributeMap);
    this.lazyChildInstantiation = lazyChildInstantiation;
    if(! lazyChildInstantiation) {
      updateChildren();
    }
  }

  /**
   * Same one-shot guard as in DocumentTreeNode; the order of the steps below matters.
   */
  protected void updateChildren()
  {
    if (! initialized) {
      initialized = true;
      Element element = (Element) getDOMNode();
      // add all the children
      NodeList nodes = element.getChildNodes();
      XMLTreeNode treeNode = null;
      for (int i = 0; i < nodes.getLength(); i++) {
        treeNode = TreeNodeFactory.createNode(nodes.item(i), attributeMap, lazyChildInstantiation);
        if (treeNode != null) {
          add(treeNode);
        }
      }
      // a single inline child is rendered within this node instead of as a child
      if (getChildCount() == 1 &&
          getChildAt(0) instanceof InlineTreeNode &&
          ((InlineTreeNode) getChildAt(0)).shouldBeRenderedInline())
      {
        inlineTreeNode = (InlineTreeNode) getChildAt(0);
        // The inline node is detached from the tree but kept in inlineTreeNode, so render() and
        // setAttributeMapOnChildren() still reach it.
        remove(inlineTreeNode);
      }
      // remove whitespace only TextNode children
      for (int i = 0; i < getChildCount(); ) {
        treeNode = (XMLTreeNode) getChildAt(i);
        if (treeNode instanceof TextTreeNode && ((TextTreeNode) treeNode).isWhitspaceOnly()) {
          remove(treeNode);
        } else {
          i++;
        }
      }
    }
  }

  protected void setAttributeMapOnChildren(AttributeMap attributeMap)
  {
    // The inline node is no longer a tree child, so it has to get the new map by hand.
    super.setAttributeMapOnChildren(attributeMap);
    if (inlineTreeNode != null) {
      inlineTreeNode.setAttributeMap(attributeMap);
    }
  }

  public void renderEndTag(FragmentedText text)
  {
    //Insert </
    text.add(new StyledFragment("</", attributeMap.getAttributeSet("Operator")));
    //Insert tag name
    text.add(new StyledFragment(((Element) getDOMNode()).getTagName(), attributeMap.getAttributeSet("ElementName")));
    // Insert >
    text.add(new StyledFragment(">", attributeMap.getAttributeSet("Operator")));
  }

  /**
   * Insert the element text into the FragmentedText and renders the inline node,
   * if there is one, as the contents of the element.
   *
   * @param fragmentedText the FragmentedText to which token can be appended
   */
  public void render(FragmentedText fragmentedText)
  {
    insertTagStart(fragmentedText);
    insertTagName(fragmentedText);
    insertAttributes(fragmentedText);
    insertTagEnd(fragmentedText);

    if (inlineTreeNode != null) {
      // render the inline node
      inlineTreeNode.render(fragmentedText);
      // Whitespace removal already happened, so zero children means the element holds only the
      // inline node.
      if (getChildCount() == 0) {
        // render the end tag after the inline node
        getEndTag().render(fragmentedText);
      }
    }
  }

  protected void insertTagStart(FragmentedText fragmentedText)
  {
    //Insert <
    fragmentedText.add(new StyledFragment("<", attributeMap.getAttributeSet("Operator")));
  }

  protected void insertTagName(FragmentedText fragmentedText)
  {
    //Insert tag name
    fragmentedText.add(new StyledFragment(((Element) getDOMNode()).getTagName(), attributeMap.getAttributeSet("ElementName")));
  }

  protected void insertAttributes(FragmentedText fragmentedText)
  {
    Node curAttr = null;
    NamedNodeMap attrs = getDOMNode().getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      curAttr = attrs.item(i);
      // Attributes named xmlns or xmlns:prefix get the namespace styles; the check goes by the
      // name only.
      if (curAttr.getNodeName().equals("xmlns") || curAttr.getNodeName().startsWith("xmlns:")) {
        //"namespace declaration"
        renderNamespaceDeclaration(fragmentedText, curAttr);
      } else {
        //"ordinary attribute"
        renderAttribute(fragmentedText, curAttr);
      }
    }
  }

  protected void renderAttribute(FragmentedText fragmentedText, Node attribute)
  {
    //Insert " "
    fragmentedText.add(new StyledFragment(" ", attributeMap.getAttributeSet("Operator")));
    //Insert the attribute name
    fragmentedText.add(new StyledFragment(attribute.getNodeName(), attributeMap.getAttributeSet("AttributeName")));
    //Insert ="
    fragmentedText.add(new StyledFragment("=\"", attributeMap.getAttributeSet("Operator")));
    //Insert the attribute value
    fragmentedText.add(new StyledFragment(attribute.getNodeValue(), attributeMap.getAttributeSet("AttributeValue")));
    //Insert "
    fragmentedText.add(new StyledFragment("\"", attributeMap.getAttributeSet("Operator")));
  }

  protected void renderNamespaceDeclaration(FragmentedText fragmentedText, Node namespaceDeclaration)
  {
    //Insert the " "
    fragmentedText.add(new StyledFragment(" ", attributeMap.getAttributeSet("Operator")));
    //Insert the attribute name
    fragmentedText.add(new StyledFragment(namespaceDeclaration.getNodeName(), attributeMap.getAttributeSet("NamespaceDeclarationName")));
    //Insert ="
    fragmentedText.add(new StyledFragment("=\"", attributeMap.getAttributeSet("Operator")));
    //Insert the attribute value
    fragmentedText.add(new StyledFragment(namespaceDeclaration.getNodeValue(), attributeMap.getAttributeSet("NamespaceDeclarationValue")));
    //Insert "
    fragmentedText.add(new StyledFragment("\"", attributeMap.getAttributeSet("Operator")));
  }

  /**
   * With no children and no inline node this gives <a/>. The non-short-circuit & evaluates both
   * sides.
   */
  protected void insertTagEnd(FragmentedText fragmentedText)
  {
    // Inserts "/" for tag end if there are no children and no inline node.
    if (getChildCount() == 0 & inlineTreeNode == null) {
      //Insert /
      fragmentedText.add(new StyledFragment("/", attributeMap.getAttributeSet("Operator")));
    }
    //Insert >
    fragmentedText.add(new StyledFragment(">", attributeMap.getAttributeSet("Operator")));
  }
}
