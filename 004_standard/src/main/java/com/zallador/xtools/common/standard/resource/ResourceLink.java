/*
 * Exposes one shared ResourceBundle of texts, loaded once when the class initializes.
 */
package com.zallador.xtools.common.standard.resource;

import java.util.ResourceBundle;

/**
 * Central point of ResourceBundle access.
 */
public class ResourceLink {
  /**
   * If the bundle is missing, getBundle throws, so class initialization fails.
   */
  public static final ResourceBundle TEXT = ResourceBundle.getBundle("com.zallador.xtools.common.standard.resource.StandardTexts");
}
