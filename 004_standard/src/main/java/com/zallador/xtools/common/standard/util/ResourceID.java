/*
 * Holds a base name and an id, compared as a pair. Equality needs both parts to be non-null and
 * equal, while the hash uses only the id.
 */
package com.zallador.xtools.common.standard.util;

public class ResourceID {
  private String baseName;
  private String id;

  public ResourceID() {
    baseName = null;
    id = null;
  }

  public ResourceID(String baseName, String id) {
    this.baseName = baseName;
    this.id = id;
  }

  /**
   * Same as setBaseName; the file name and the base name are one field.
   */
  public void setFileName(String baseName) {
    this.baseName = baseName;
  }
  public void setBaseName(String baseName) {
    this.baseName = baseName;
  }

  public void setID(String id) {
    this.id = id;
  }

  public String getFileName() {
    return baseName;
  }

  public String getBaseName() {
    return baseName;
  }

  public String getID() {
    return id;
  }

  /**
   * Equal objects share an id, so hashing by the id alone agrees with equals; a null id hashes to
   * a fixed value.
   */
  public int hashCode() {
    return id != null ? id.hashCode() : 321;
  }

  /**
   * An argument that is not a ResourceID fails the cast and gives false. An instance with a null
   * part equals nothing, not even itself.
   */
  public boolean equals(Object o) {
    try {
      ResourceID resID = (ResourceID)o;
      if (isValid() && resID.isValid()) {
        return id.equals(resID.getID()) && baseName.equals(resID.getBaseName());
      } else {
        return false;
      }
    } catch (ClassCastException e) {
      return false;
    }
  }

  public boolean isValid() {
    return id!=null && baseName!=null;
  }
}
