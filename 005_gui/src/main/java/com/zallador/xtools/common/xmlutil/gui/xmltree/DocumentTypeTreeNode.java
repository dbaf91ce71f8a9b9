package com.zallador.xtools.common.xmlutil.gui.xmltree;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import org.w3c.dom.DocumentType;

/**
 * The class <code>DocumentTypeTreeNode</code> is used to render a Document Type Declaration (DTD).
 * <P>
 * The follwoing styles (=AttributeSet in Swing) are used:
 * <DL>
 *   <DD>"Operator": used to render the DTD declaration boundaries &lt;!, &gt; and the quotes " </DD>
 *   <DD>"ProcessingInstructionName": used to render "DOCTYPE"</DD>
 *   <DD>"DoctypeName": used to render the Name of the DTD</DD>
 *   <DD>"DoctypeIDName": used to render "PUBLIC" or "SYSTEM" (depending on the ID type)</DD>
 *   <DD>"DoctypeIDValue": used to render the ID value</DD>
 * </DL>
 */
public class DocumentTypeTreeNode extends DefaultXMLTreeNode
{
  //Define the logger logger
  private static final String LOG_NAME = LoggerUtil.getThisClassName();
  private static Logger logger = LoggerFactory.getLogger(LOG_NAME);

  /**
   * Constructor for <code>DocumentTypeTreeNode</code> objects.
   *
   * @param documentType the underlying data object
   * @param attributeMap the AttributeMap used for formatting
   */
  public DocumentTypeTreeNode(DocumentType documentType, AttributeMap attributeMap)
  {
    super(documentType, attributeMap);
  }

  /**
   * Inserts the formatted text associated with the node into the FragmentedText.
   *
   * @param fragmentedText the FragmentedText to which formatted text can be appended
   */
  public void render(FragmentedText fragmentedText)
  {
    DocumentType dt = (DocumentType) getDOMNode();
    //Insert the <!
    fragmentedText.add(new StyledFragment("<!", attributeMap.getAttributeSet("Operator")));
    //Insert the DOCTYPE
    fragmentedText.add(new StyledFragment("DOCTYPE ", attributeMap.getAttributeSet("ProcessingInstructionName")));
    //Insert the name
    fragmentedText.add(new StyledFragment(dt.getName(), attributeMap.getAttributeSet("DoctypeName")));

    String publicId = dt.getPublicId();
    if (publicId != null) {
      //Insert PUBLIC
      fragmentedText.add(new StyledFragment(" PUBLIC ", attributeMap.getAttributeSet("DoctypeIDName")));
      //Insert "
      fragmentedText.add(new StyledFragment("\"", attributeMap.getAttributeSet("Operator")));
      //Insert external Id
      fragmentedText.add(new StyledFragment(publicId, attributeMap.getAttributeSet("DoctypeIDValue")));
      //Insert "
      fragmentedText.add(new StyledFragment("\"", attributeMap.getAttributeSet("Operator")));
    }

    String systemId = dt.getSystemId();
    if (systemId != null) {
      // A system id after a public id needs no keyword, only the quoted value after it.
      if (publicId == null) {
        //Insert SYSTEM
        fragmentedText.add(new StyledFragment(" SYSTEM", attributeMap.getAttributeSet("DoctypeIDName")));
      }
      //Insert  "
      fragmentedText.add(new StyledFragment(" \"", attributeMap.getAttributeSet("Operator")));
      //Insert external Id
      fragmentedText.add(new StyledFragment(systemId, attributeMap.getAttributeSet("DoctypeIDValue")));
      //Insert "
      fragmentedText.add(new StyledFragment("\"", attributeMap.getAttributeSet("Operator")));
    }

    //Insert the >
    fragmentedText.add(new StyledFragment(">", attributeMap.getAttributeSet("Operator")));
  }
}
