/*
 * Subclass that adds nothing and makes the shared resource locator available under this package.
 */
package com.zallador.xtools.common.standard.util;

public class ResourceLocator extends com.zallador.common.resourceutilities.ResourceLocator  {
}
