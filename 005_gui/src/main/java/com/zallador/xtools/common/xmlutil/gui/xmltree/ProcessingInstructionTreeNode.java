package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import org.w3c.dom.ProcessingInstruction;

/**
 * The class <code>ProcessingInstructionTreeNode</code> is used to render an xml processing instruction.
 * <P>
 * The follwoing styles (=AttributeSet in Swing) are used:
 * <DL>
 *   <DD>"Operator": used to render the &lt;?, ?&gt; and the space </DD>
 *   <DD>"ProcessingInstructionName": used to render the Name     </DD>
 *   <DD>"ProcessingInstructionValue": used to render the Value   </DD>
 * </DL>
 */
public class ProcessingInstructionTreeNode extends DefaultXMLTreeNode
{
  //Define the logger
  private static final String LOG_NAME = LoggerUtil.getThisClassName();
  private static Logger logger = LoggerFactory.getLogger(LOG_NAME);

  protected String name  = null;
  protected String value = null;

  public ProcessingInstructionTreeNode(ProcessingInstruction processingInstruction, AttributeMap attributeMap)
  {
    super(processingInstruction, attributeMap);
    this.name  = processingInstruction.getNodeName();
    this.value = processingInstruction.getNodeValue();
  }

  /**
   * Builds a processing instruction that has no DOM node behind it, for example the <?xml
   * version="1.0"?> line; getDOMNode() then returns null.
   */
  public ProcessingInstructionTreeNode(String name, String value, AttributeMap attributeMap)
  {
    super(null, attributeMap);
    this.name  = name;
    this.value = value;
  }

  /**
   * Renders <?name value?>; an empty value still leaves the space before ?>.
   */
  public void render(FragmentedText fragmentedText)
  {
    // Insert <?
    fragmentedText.add(new StyledFragment("<?", attributeMap.getAttributeSet("Operator")));
    // Insert name
    fragmentedText.add(new StyledFragment(name,  attributeMap.getAttributeSet("ProcessingInstructionName")));
    // Insert " "
    fragmentedText.add(new StyledFragment(" ",   attributeMap.getAttributeSet("Operator")));
    // Insert value
    fragmentedText.add(new StyledFragment(value, attributeMap.getAttributeSet("ProcessingInstructionValue")));
    // Insert ?>
    fragmentedText.add(new StyledFragment("?>", attributeMap.getAttributeSet("Operator")));
  }
}
