package com.zallador.xtools.common.xmlutil.gui.xmltree.attributeeditor.resources;

import com.zallador.common.resourceutilities.DefaultXMLResourceBundleFailureHandler;
import com.zallador.common.resourceutilities.XMLResourceBundle;

/**
 * Convenience class accesing the AttributeEditor Resources.
 * For detailed documentation on resource bundles in general refer
 * to com.zallador.common.resourceutilities.XMLResourceBundle.
 * All resources are provided here as static resource constants.
 */
public class AttributeEditorResource
{
  /** The name of the resource file */
  public static final String RESOURCE = "com.zallador.xtools.common.xmlutil.gui.xmltree.attributeeditor.resources.attributeeditor"; 
  
  ////////////////////
  // GUI components //
  ////////////////////
  
  /** The name of the modal dialog containing an AttributeEditor. * */
  public static final String ATTRIBUTE_EDITOR_DIALOG = "attributeEditorDialog";
  
  /** Resource key of the type panel. * */
  public static final String TYPE_PANE = "typePanel";
  
  /** Resource key of the reset to default action. * */
  public static final String RESET_TO_DEFAULT = "resetToDefault";
  
  /** Resource key of the color panel. * */
  public static final String COLOR_PANE = "colorPanel";
  
  /** Resource key of the style panel. * */
  public static final String STYLE_PANE = "stylePanel";
  
  /** Resource key of the plain style. * */
  public static final String PLAIN = "plain";
  
  /** Resource key of the bold style. * */
  public static final String BOLD = "bold";
  
  /** Resource key of the italic style. * */
  public static final String ITALIC = "italic";
  
  /** Resource key of the preview panel. * */
  public static final String PREVIEW_PANE = "previewPanel";
  
  /** Resource key of the OK button. * */
  public static final String OK = "ok";
  
  /** Resource key of the Cancel button. * */
  public static final String CANCEL = "cancel";
  
  /** Resource key of the Apply button. * */
  public static final String APPLY = "apply";

//////////////////////////
// ACCESIBILITY SUPPORT //
//////////////////////////
  
  /** Resource name suffix indicating the accessible name of a GUI component * */
  public static final String ACCESSIBLE_NAME_SUFFIX = "_accessibleName"; 
  
  /** Resource name suffix indicating the accessible description of a GUI component * */
  public static final String ACCESSIBLE_DESCRIPTION_SUFFIX = "_accessibleDescription"; 
  
  /** Resource name suffix indicating the mnemonic for a GUI component * */
  public static final String MNEMONIC_SUFFIX = "_mnemonic"; 
  
  /** The failure handler used when loading the resource bundle. * */
  public static final DefaultXMLResourceBundleFailureHandler FAILURE_HANDLER = new DefaultXMLResourceBundleFailureHandler();

  /**
    * Returns the resource value indicated by the key.
    * @param key the name of the resource, e.g. OK
    * @return the resource value indicated by the key.
    */
  public static String getString(String key)
  {
    // The bundle is looked up on every call with no local caching. Failures go to FAILURE_HANDLER,
    // with null for both middle arguments.
    XMLResourceBundle bundle = (XMLResourceBundle)XMLResourceBundle.getBundle(RESOURCE, null, null, FAILURE_HANDLER);
    return bundle.getString(key);
  }
  
  /**
    * Returns the accesible name of the GUI component indicated by the key.
    * @param key the name of the resource, e.g. OK
    * @return the resource value indicated by the key.
    */
  public static String getAccessibleName(String key)
  {
    // The key is built by appending a suffix, e.g. OK gives "ok_accessibleName".
    return getString(key + ACCESSIBLE_NAME_SUFFIX);
  }

  /**
    * Returns the accesible description of the GUI component indicated by the key.
    * @param key the name of the resource, e.g. OK
    * @return the resource value indicated by the key.
    */
  public static String getAccessibleDescription(String key)
  {
    return getString(key + ACCESSIBLE_DESCRIPTION_SUFFIX);
  }

  /**
    * Returns the mnemonic of the GUI component indicated by the key.
    * @param key the name of the resource, e.g. OK
    * @return the resource value indicated by the key.
    */
  public static char getMnemonic(String key)
  {
    // Only the first character is used, e.g. a value "OK" under "ok_mnemonic" yields 'O'. An empty
    // resource value throws StringIndexOutOfBoundsException.
    return getString(key + MNEMONIC_SUFFIX).charAt(0);
  }
}
