/*
 * Tests ProductInformation against a jar written at run time: the product string and
 * implementation version from its manifest, the component names and versions from a build sequence
 * entry inside it, and the rejection of more than one argument by main.
 */
package com.zallador.xtools.common.standard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zallador.xtools.common.standard.resource.ResourceLink;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class ProductInformationTest {

  @Test
  public void readsManifestAndComponentVersionsOfAJarOnTheClassPath() throws Exception {
    // a folder on the test class path whose name holds a space and ".jar"
    File classes = new File(ProductInformationTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // ProductInformation is given this folder and jar name as a relative path; a space and an
    // inner ".jar" in the folder name must not stop it being found.
    File folder = new File(classes, "product files.jar.d");
    File jar = new File(folder, "tool.jar");
    folder.mkdir();
    Manifest manifest = new Manifest();
    Attributes main = manifest.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.put(Attributes.Name.SPECIFICATION_TITLE, "XTools");
    main.put(Attributes.Name.SPECIFICATION_VERSION, "1.2");
    main.put(Attributes.Name.SPECIFICATION_VENDOR, "Zallador");
    main.put(Attributes.Name.IMPLEMENTATION_VERSION, "1.2.0.345");
    main.putValue("Build-Time", "12 Dec 2005 17:15:28 GMT");
    try {
      JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
      out.putNextEntry(new ZipEntry("META-INF/buildsequence_tool.xml"));
      // The entry name carries the jar's base name; each version splits at its first hyphen into
      // name and dotted version, so "gui-2-0-1" gives gui and 2.0.1, and the element with no
      // version is expected to be skipped, as the map holds only two entries.
      out.write("<seq><c version=\"xml-1-2\"/><c version=\"gui-2-0-1\"/><c/></seq>".getBytes("UTF-8"));
      out.close();

      ProductInformation information = new ProductInformation("product files.jar.d/tool.jar");
      assertEquals("XTools Version 1.2 (c) 2005 Zallador", information.getProductInformationString(null));
      assertEquals("1.2.0.345", information.getImplementationVersion());
      Map components = new HashMap();
      components.put("xml", "1.2");
      components.put("gui", "2.0.1");
      assertEquals(components, information.getComponentNamesAndVersions());
    } finally {
      // The jar goes first, as File.delete removes a directory only when it is empty.
      jar.delete();
      folder.delete();
    }
  }

  @Test
  public void mainTakesAtMostOneArgument() throws Exception {
    try {
      ProductInformation.main(new String[] {"a.jar", "b.jar"});
      fail("two arguments accepted");
    } catch (IllegalArgumentException expected) {
      // The message is the text resource under MAINARGS, so a wording change there does not break
      // the test.
      assertEquals(ResourceLink.TEXT.getString("MAINARGS"), expected.getMessage());
    }
  }
}
