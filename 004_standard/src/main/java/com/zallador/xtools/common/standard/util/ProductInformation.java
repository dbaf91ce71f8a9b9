/*
 * Reads product and build details from a jar: its main manifest attributes and, if present, an XML
 * entry that lists component names and versions. Each constructor picks the jar in one of three
 * ways: from a system property, from a given class-path resource name, or as the jar that holds a
 * given class. readFromJarFile then loads the manifest, builds the entry name from resource-bundle
 * text and the jar's base file name, parses that entry into componentNamesAndVersions and closes
 * the jar. The getters look up manifest attributes by names taken from the text bundle, and
 * getProductInformationString formats a one-line summary from them.
 */
package com.zallador.xtools.common.standard.util;

import com.zallador.common.instrumentation.contract.Postcondition;
import com.zallador.common.instrumentation.contract.Precondition;
import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.xtools.common.standard.resource.ResourceLink;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProductInformation {
  /**
   * Contract checks run only when enabled for this class. Both flags are fixed once, when the
   * class is initialized.
   */
  private static final boolean PRE_CHECK = Precondition.isEnabled(ProductInformation.class);
  private static final boolean POST_CHECK = Postcondition.isEnabled(ProductInformation.class);
  private static Logger logger = LoggerFactory.getLogger(ProductInformation.class.getName());

  /**
   * System property that names a jar resource; when it is set, the no-argument constructor reads
   * that jar instead of the one holding this object's class.
   */
  protected static final String PRODUCTJARFILE_PROPERTY =
    "com.zallador.xtools.productjarfile";

  /**
   * Starts empty and is replaced by readFromJarFile, so every getter returns null when no jar was
   * read.
   */
  protected Attributes manifestAttributes;
  /**
   * Maps each component name to its version string. storeNameAndVersion fills it, and a failed
   * parse empties it.
   */
  protected Map componentNamesAndVersions;

  /**
   * Accepts at most one argument, a jar resource name; with none, it inspects the jar that holds
   * this class. The summary goes to standard error.
   */
  public static void main(String[] args) throws IllegalArgumentException, ClassNotFoundException, FileNotFoundException, IOException {
    if (args != null && args.length > 1) {
      throw new IllegalArgumentException(ResourceLink.TEXT.getString(
                                           "MAINARGS"));
    }

    String jarFileName = null;

    if (args != null && args.length == 1) {
      jarFileName = args[0];
    }

    ProductInformation productInformation;

    // If the class is not packed in a jar, nothing is read and the summary fields format as null.
    if (jarFileName == null) {
      productInformation = new ProductInformation(ClassLoader.getSystemClassLoader().loadClass(
                                                    "com.zallador.xtools.common.standard.util.ProductInformation"));
    } else {
      productInformation = new ProductInformation(jarFileName);
    }

    System.err.println(productInformation.getProductInformationString(null));
  }

  /**
   * Uses this object's runtime class, so a subclass instance is located by the subclass's own
   * class file.
   */
  public ProductInformation() throws FileNotFoundException, IOException {
    componentNamesAndVersions = new HashMap();
    manifestAttributes = new Attributes();

    String productJarFile = System.getProperty(PRODUCTJARFILE_PROPERTY);

    if (productJarFile == null) {
      readFromJarFile(getJarFile(this.getClass()));
    } else {
      readFromJarFile(getJarFile(productJarFile));
    }
  }

  public ProductInformation(String productJarFile) throws FileNotFoundException, IOException {
    if (PRE_CHECK) {
      Precondition.check("jarName is not null", productJarFile != null);
    }

    componentNamesAndVersions = new HashMap();
    manifestAttributes = new Attributes();
    readFromJarFile(getJarFile(productJarFile));
  }

  /**
   * When the class is not inside a jar, getJarFile returns null, nothing is read and both
   * collections stay empty.
   */
  public ProductInformation(Class productClass) throws FileNotFoundException, IOException {
    if (PRE_CHECK) {
      Precondition.check("classInJar is not null", productClass != null);
    }

    componentNamesAndVersions = new HashMap();
    manifestAttributes = new Attributes();

    JarFile productJarFile = getJarFile(productClass);

    if (productJarFile != null) {
      readFromJarFile(productJarFile);
    }
  }

  protected JarFile getJarFile(String jarFileName) throws FileNotFoundException, IOException {
    if (PRE_CHECK) {
      Precondition.check("jarName is not null", jarFileName != null);
    }

    // The name is resolved as a system class-loader resource, so it is relative to the class path,
    // not the working directory.
    URL jarURL = ClassLoader.getSystemClassLoader().getResource(jarFileName);

    if (jarURL == null) {
      throw new FileNotFoundException(jarFileName);
    }

    // URI.getPath decodes escapes such as %20 back to a space before the file is opened locally.
    return new JarFile(URI.create(jarURL.toString()).getPath());
  }

  /**
   * Finds the class file as a resource through this object's class loader. If the URL has a '!'
   * separator, the text between "jar:" and '!' is taken as the jar's file URL; a class loaded from
   * a directory has no '!', so null is returned.
   */
  protected JarFile getJarFile(Class c) throws FileNotFoundException, IOException {
    if (PRE_CHECK) {
      Precondition.check("classInJar is not null", c != null);
    }

    JarFile productPackageJar = null;
    String className = c.getName();
    String resourceClassName = className.replace('.', '/') + ".class";
    URL url = this.getClass().getClassLoader().getResource(
                                    resourceClassName);
    if (url == null) {
      throw new FileNotFoundException(resourceClassName);
    }

    int bindex = url.toExternalForm().indexOf('!');

    if (bindex != -1) {
      // For example, jar:file:/lib/x.jar!/a/B.class yields file:/lib/x.jar, whose path /lib/x.jar
      // is opened.
      String filename = url.toExternalForm().substring("jar:".length(),
                                                       bindex);
      productPackageJar = new JarFile(URI.create(filename).getPath());

      if (logger.isLoggable(Level.FINE)) {
        logger.fine(
          "ProductInformation", "getJarFile(class)", "class, jar-file:",
          new Object[]{c.getName() , productPackageJar.getName() });
      }
    } else {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("ProductInformation", "getJarFile(class)",
                    "The class is not in a jar-file!",
                    new Object[]{c.getName() });
      }
    }

    return productPackageJar;
  }

  protected void readFromJarFile(JarFile productPackageFile) throws IOException {
    if (PRE_CHECK) {
      Precondition.check("jarFile is not null", productPackageFile != null);
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.fine("ProductInformation", "readFromJarFile", "jar file:",
                  new Object[]{productPackageFile.getName() });
    }

    String jarName = productPackageFile.getName();
    manifestAttributes = productPackageFile.getManifest().getMainAttributes();

    if (logger.isLoggable(Level.FINE)) {
      logger.fine("ProductInformation", "readFromJarFile",
                  "Manifest entries read",
                  new Object[]{manifestAttributes.entrySet() });
    }

    // The base name starts after the last separator. With separator '/', "/lib/tools.jar" gives
    // lastSlash 4 and startFileName 5.
    int lastSlash = jarName.lastIndexOf(System.getProperty("file.separator"));
    int startFileName = 0;

    if (lastSlash == -1) {
      startFileName = 0;
    } else {
      startFileName = lastSlash + 1;
    }

    // The base name ends at the first occurrence of the bundle's extension text after that start.
    // If the text is absent, endFileName is -1 and substring throws
    // StringIndexOutOfBoundsException.
    int endFileName = jarName.indexOf(ResourceLink.TEXT.getString("DOTJAR"), startFileName);
    String baseName = jarName.substring(startFileName, endFileName);

    String entryName = ResourceLink.TEXT.getString("METAINF") + "/"
                       + ResourceLink.TEXT.getString("BUILDSEQUENCEPREFIX")
                       + baseName
                       + ResourceLink.TEXT.getString("BUILDSEQUENCESUFFIX");
    // A missing entry is not an error; the component map simply stays empty.
    ZipEntry entry = productPackageFile.getEntry(entryName);

    if (entry != null) {
      readComponentInfos(productPackageFile.getInputStream(entry));
    }
    // Closing the jar also closes the entry's stream.
    productPackageFile.close();
  }

  /**
   * Reads the stream as UTF-8 XML and, for each direct child element of the root with a non-empty
   * version attribute, stores that attribute's value. Text, comments and deeper elements are
   * ignored. A configuration, parse or read failure empties the whole map, so the results of a
   * failed parse are not kept.
   */
  protected void readComponentInfos(InputStream is) {
    try {
      InputSource input = new InputSource(new InputStreamReader(is, "UTF-8"));
      DocumentBuilderFactory factory =
        DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(input);
      Element root = doc.getDocumentElement();

      // now get all Nodes, one level below the root.
      NodeList children = root.getChildNodes();

      // for each node of the children nodes
      String versionAttribute = ResourceLink.TEXT.getString("VERSIONATTRIBUTE");

      for (int i = 0; i < children.getLength(); i++) {
        Node childNode = children.item(i);

        // if node is an Element
        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
          Element component = (Element) childNode;

          // consistency check
          if (!component.getAttribute(versionAttribute).equals("")) {
            String nameAndVersion = component.getAttribute(
                                      versionAttribute);

            if (logger.isLoggable(Level.FINE)) {
              logger.fine("ProductInformation", "readComponentInfos",
                          "component version read:",
                          new Object[]{nameAndVersion });
            }

            storeNameAndVersion(nameAndVersion);
          } else {
            if (logger.isLoggable(Level.FINE)) {
              logger.fine(
                "ProductInformation", "readComponentInfos",
                "buildSequence is not valid, could not read a version attribute");
            }
          }
        }
      }
    } catch (ParserConfigurationException pce) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.severe("ProductInformation", "readComponentInfos",
                      "exception occured, clear component infos",
                      new Object[]{pce.toString() });
      }

      componentNamesAndVersions.clear();
    } catch (SAXException se) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.severe("ProductInformation", "readComponentInfos",
                      "exception occured, clear component infos",
                      new Object[]{se.toString() });
      }

      componentNamesAndVersions.clear();
    } catch (IOException ioe) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.severe("ProductInformation", "readComponentInfos",
                      "exception occured, clear component infos",
                      new Object[]{ioe.toString() });
      }

      componentNamesAndVersions.clear();
    }
  }

  /**
   * Splits at the first occurrence of the bundle delimiter. The name is the text before it, and
   * the version is the text one character after it. Each occurrence of the delimiter's first
   * character in the version is then replaced by the first character of the replacement text. With
   * no delimiter, the whole string is the name and the version is empty. If the delimiter were '-'
   * and the replacement '.', "core-1-2" would give name core and version 1.2. A repeated name
   * overwrites the earlier version.
   */
  protected void storeNameAndVersion(String nameAndVersion) {
    if (nameAndVersion == null) {
      return;
    }

    String name = "";
    String version = "";
    String delimiter = ResourceLink.TEXT.getString("VERSIONDELIMITER");
    int nvIndex = nameAndVersion.indexOf(delimiter);

    if (nvIndex == -1) {
      name = nameAndVersion;
    } else {
      name = nameAndVersion.substring(0, nvIndex);
      version = nameAndVersion.substring(nvIndex + 1);
    }

    version = version.replace(delimiter.charAt(0),
                              ResourceLink.TEXT.getString(
                                "VERSIONDELIMITERNEW").charAt(0));
    componentNamesAndVersions.put(name, version);
  }

  /**
   * Returns the field itself, so changes made by the caller affect this object.
   */
  public Map getComponentNamesAndVersions() {
    return componentNamesAndVersions;
  }

  public String getJarFileName() {
    // Each of these getters reads one main manifest attribute whose name comes from the text
    // bundle, and returns null when the jar lacks it.
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString("JARNAME")));
  }

  public String getSpecificationTitle() {
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString(
                                           "SPECTITLE")));
  }

  public String getSpecificationVersion() {
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString(
                                           "SPECVERSION")));
  }

  public String getSpecificationVendor() {
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString(
                                           "SPECVENDOR")));
  }

  public String getImplementationTitle() {
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString(
                                           "IMPLTITLE")));
  }

  public String getImplementationVersion() {
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString(
                                           "IMPLVERSION")));
  }

  public String getImplementationVendor() {
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString(
                                           "IMPLVENDOR")));
  }

  public String getBuildTime() {
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString(
                                           "BUILDTIME")));
  }

  public String getBuildSequenceId() {
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString(
                                           "BUILDSEQUENCEID")));
  }

  public String getBuildName() {
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString(
                                           "BUILDNAME")));
  }

  public String getBuildRoot() {
    return manifestAttributes.getValue(new Attributes.Name(
                                         ResourceLink.TEXT.getString(
                                           "BUILDROOT")));
  }

  /**
   * A null componentName falls back to the specification title. The name, version, year and vendor
   * are passed as pattern arguments 0 to 3, and the year may be null.
   */
  public String getProductInformationString(String componentName) {
    String name;

    if (componentName == null) {
      name = getSpecificationTitle();
    } else {
      name = componentName;
    }

    return MessageFormat.format(ResourceLink.TEXT.getString("PRINTLINE"), name,
                                getSpecificationVersion(),
                                getBuildTimeYear(getBuildTime()),
                                getSpecificationVendor());
  }

  /**
   * Returns the third space-separated field, which is the text between the second and third
   * spaces. For example, "a b c d" gives "c". "a b c" gives null because there is no third space,
   * and a null input also gives null.
   */
  public String getBuildTimeYear(String buildTime) {
    String year = null;

    if (buildTime != null) {
      int first = buildTime.indexOf(' ');

      if (first != -1) {
        int second = buildTime.indexOf(' ', first + 1);

        if (second != -1) {
          int third = buildTime.indexOf(' ', second + 1);

          if (third != -1) {
            year = buildTime.substring(second + 1, third);
          }
        }
      }
    }

    return year;
  }
}
