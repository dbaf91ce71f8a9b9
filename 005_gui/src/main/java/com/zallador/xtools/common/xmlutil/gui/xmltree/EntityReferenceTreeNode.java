package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import org.w3c.dom.EntityReference;

/**
 * The class <code>EntityReferenceTreeNode</code> is used to render an xml entity reference.
 * <P>
 * The follwoing styles (=AttributeSet in Swing) are used:
 * <DL>
 *   <DD>"EntityReference": used to render the &amp;, the name and the ;  </DD>
 * </DL>
 */
public class EntityReferenceTreeNode extends DefaultXMLTreeNode implements InlineTreeNode
{
  //Define the logger
  private static final String LOG_NAME = LoggerUtil.getThisClassName();
  /**
   * Any entity reference is inlined when it is an element's only child left after creation.
   */
  private static Logger logger = LoggerFactory.getLogger(LOG_NAME);

  public EntityReferenceTreeNode(EntityReference entityReference, AttributeMap attributeMap)
  {
    super(entityReference, attributeMap);
  }

  /**
   * All three parts share one style, so "&amp;" shows as a single run.
   */
  public void render(FragmentedText fragmentedText)
  {
    //Insert &
    fragmentedText.add(new StyledFragment("&", attributeMap.getAttributeSet("EntityReference")));
    //Insert name
    fragmentedText.add(new StyledFragment(getDOMNode().getNodeName(), attributeMap.getAttributeSet("EntityReference")));
    // Insert ;
    fragmentedText.add(new StyledFragment(";", attributeMap.getAttributeSet("EntityReference")));
  }

  /**
   * Always true, so ElementTreeNode folds it into its parent whenever it is the lone child.
   */
  public boolean shouldBeRenderedInline()
  {
    return true;
  }
}
