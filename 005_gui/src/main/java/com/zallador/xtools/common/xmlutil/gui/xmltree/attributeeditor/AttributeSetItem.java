package com.zallador.xtools.common.xmlutil.gui.xmltree.attributeeditor;

/**
 * Used internally to insert a mapping between an attribute set key (e.g. "typePanel")
 * to the display name (e.g. "Type"), which usually also shows up in a tab.
 */
public class AttributeSetItem implements Comparable
{
  /** The key of the attribute set, e.g. "typePanel". */
  protected String attributeSetKey = null;
  
  /** The display name of the attribute set, e.g. "Type". */
  protected String attributeSetDisplayName = null;
  
  /**
   * Constructor.
   * @param attributeSetKey used to identify the attributes within an attribute map.
   * @param attributeSetDisplayName the display name shown in the gui.
   */
  public AttributeSetItem(String attributeSetKey, String attributeSetDisplayName)
  {
    this.attributeSetKey = attributeSetKey;
    this.attributeSetDisplayName = attributeSetDisplayName;
  }
  
  /**
   * Returns the key that identifies the attribute set.
   * @return the key that identifies the attribute set.
   */
  public String getAttributeSetKey()
  {
    return attributeSetKey;
  }

  /**
   * Returns the name that will be displayed in the tab.
   * @return the name that will be displayed in the tab.
   */
  public String getAttributeSetDisplayName()
  {
    return attributeSetDisplayName;
  }

  /**
   * Delegating to getAttributeSetDisplayName.compareTo().
   */
  public int compareTo(Object o)
  {
    // Ordering is by display name, not key, so sorted items follow the names shown on the tabs. A
    // null display name throws here.
    return getAttributeSetDisplayName().compareTo(((AttributeSetItem)o).getAttributeSetDisplayName());
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object o)
  {
    if (o instanceof AttributeSetItem)
    {
      // Equality and hashCode both use only the display name. Two items with different keys but
      // the same name are equal, so a set keeps only one of them.
      return ((AttributeSetItem)o).getAttributeSetDisplayName().equals(getAttributeSetDisplayName());
    }
    else
    {
      return false;
    }
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode()
  {
    return getAttributeSetDisplayName().hashCode();
  }

  /**
   * Returns the displayed name.
   * @return the displayed name.
   */
  public String toString() 
  {
    return getAttributeSetDisplayName();
  }
}
