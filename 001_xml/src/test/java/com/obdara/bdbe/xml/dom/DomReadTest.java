/*
 * Checks the read side of the native DOM against the JDK parser. Setup writes one sample file,
 * imports it into a fresh database, closes and reopens the database, and inspects the stored
 * document as a DOM Document, while the JDK parses the same file without expanding entity
 * references. compare walks both trees in step, checking node descriptions, attributes, doctype
 * content, character data and every parent and sibling link. Further tests compare element lookups
 * by name and namespace, and probe empty lists, absent nodes and out-of-range offsets; the
 * database opened in setup is closed after each test.
 */
package com.obdara.bdbe.xml.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdara.ObdaraIf;
import com.obdara.bdbe.xml.BdXMLCreateFlags;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;

/** A stored document read through the native DOM, checked against the JDK's DOM of its file. */
public class DomReadTest {

    /**
     * The internal subset declares parsed and unparsed entities, a notation and an ID attribute
     * list; the body has a comment and a processing instruction before the root, prefixed and
     * default namespaces, entity references in text and attributes, a CDATA section, xml:lang and
     * an element that unsets the default namespace.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE r:root [\n"
        + "<!ENTITY who \"W\u00f6rld \uD834\uDD1E\">\n"
        + "<!ENTITY sep \"&#x2D;&gt;\">\n"
        + "<!NOTATION gif PUBLIC \"-//GIF//EN\" \"viewer\">\n"
        + "<!ENTITY logo SYSTEM \"logo.gif\" NDATA gif>\n"
        + "<!ATTLIST item id ID #IMPLIED>\n"
        + "]>\n"
        + "<!-- top -->\n"
        + "<?app run=\"1\"?>\n"
        + "<r:root xmlns:r=\"urn:r\" xmlns=\"urn:d\" r:a=\"x &sep; y\" plain=\"p\">\n"
        + "  <item id=\"i1\">Hello &who;!</item>\n"
        + "  <![CDATA[<raw> & ]]>\n"
        + "  <r:item id=\"i2\" xml:lang=\"en\"><x:in xmlns:x=\"urn:x\"><none/></x:in></r:item>\n"
        + "  <empty xmlns=\"\"/>\n"
        + "</r:root>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The native database and its stored document are set before each test, together with the
     * JDK's parse of the same file.
     */
    private BdXMLDB db;
    private Document ours;
    private Document jdk;

    @Before
    public void storeReopenAndParse() throws Exception {
        File xml = folder.newFile("doc.xml");
        Files.write(xml.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        String path = new File(folder.getRoot(), "test.bdbe").getAbsolutePath();
        // CREATE_ALWAYS replaces any file already at the path.
        BdXMLDB created = BdXMLEnvironment.getNativeEnvironment().createXMLDatabase(
            path, BdXMLCreateFlags.BDXML_CR_CREATE_ALWAYS, 0L);
        created.importXML(xml.getAbsolutePath(), "doc", true);
        created.close();

        // The tests read the document through a fresh open of the file, not through the handle
        // used for the import.
        db = BdXMLEnvironment.getNativeEnvironment().openXMLDatabase(path, 0);
        ours = (Document) db.lookupDocument("doc").inspect(ObdaraIf.OBDARA_IF_DOM_DOCUMENT);

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Without expansion, the JDK tree keeps entity reference nodes, and the stored tree must
        // match them node for node.
        f.setExpandEntityReferences(false);
        jdk = f.newDocumentBuilder().parse(xml);
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void wholeDocumentReadsAsTheJdkDomReadsIt() {
        compare(jdk, ours, "");
    }

    private static void compare(Node want, Node got, String path) {
        // path builds up node names from the root, so every failure message says where the trees
        // differ.
        path += "/" + want.getNodeName();
        // describe packs type, name, namespace, local name, prefix and value into one string, so
        // one assertion compares them all.
        assertEquals(path, describe(want), describe(got));
        if (want instanceof Element) {
            compareAttributes((Element) want, (Element) got, path);
        } else if (want instanceof DocumentType) {
            compareDoctype((DocumentType) want, (DocumentType) got, path);
        } else if (want instanceof CharacterData) {
            assertEquals(path, ((CharacterData) want).getLength(), ((CharacterData) got).getLength());
            assertEquals(path, ((CharacterData) want).getData(), ((CharacterData) got).getData());
        } else if (want instanceof ProcessingInstruction) {
            assertEquals(path, ((ProcessingInstruction) want).getTarget(), ((ProcessingInstruction) got).getTarget());
            assertEquals(path, ((ProcessingInstruction) want).getData(), ((ProcessingInstruction) got).getData());
        }
        if (want.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            return;   // the JDK gives entity references no children, the stand-in its entity's text
        }
        assertEquals(path, want.hasChildNodes(), got.hasChildNodes());
        NodeList w = want.getChildNodes();
        NodeList g = got.getChildNodes();
        assertEquals(path, w.getLength(), g.getLength());
        Node previous = null;
        // Each child is checked both by list index and through links: first child, next and
        // previous siblings, and parent must be the same nodes the list returns.
        for (int i = 0; i < w.getLength(); i++) {
            Node child = g.item(i);
            compare(w.item(i), child, path);
            if (previous == null) {
                assertTrue(path, child.equals(got.getFirstChild()));
            } else {
                assertTrue(path, child.equals(previous.getNextSibling()));
                assertTrue(path, previous.equals(child.getPreviousSibling()));
            }
            assertTrue(path, got.equals(child.getParentNode()));
            previous = child;
        }
        // A node with no children must report a null lastChild; otherwise lastChild is the last
        // child in the list.
        assertTrue(path, previous == null ? got.getLastChild() == null : previous.equals(got.getLastChild()));
    }

    private static String describe(Node n) {
        // Absent parts print as null, so a node with no namespace only matches another node with
        // none.
        return n.getNodeType() + " " + n.getNodeName() + " {" + n.getNamespaceURI() + "}" + n.getLocalName()
            + " " + n.getPrefix() + " = " + n.getNodeValue();
    }

    private static void compareAttributes(Element want, Element got, String path) {
        NamedNodeMap w = want.getAttributes();
        NamedNodeMap g = got.getAttributes();
        assertEquals(path, want.hasAttributes(), got.hasAttributes());
        assertEquals(path, w.getLength(), g.getLength());
        // Walks the native map and finds each JDK attribute by qualified name, so the two maps may
        // order attributes differently; because the lengths are equal and names are distinct, the
        // match is one-to-one.
        for (int i = 0; i < g.getLength(); i++) {
            Attr a = (Attr) g.item(i);
            String at = path + "/@" + a.getName();
            Attr b = (Attr) w.getNamedItem(a.getName());
            assertEquals(at, describe(b), describe(a));
            assertEquals(at, b.getValue(), a.getValue());
            // Every attribute here, namespace declarations included, is written in the source, so
            // each must report specified.
            assertTrue(at, a.getSpecified());
            assertTrue(at, got.equals(a.getOwnerElement()));
            assertTrue(at, a.equals(g.getNamedItem(a.getName())));
            // A null namespace becomes the empty string for the NS lookups, and the native DOM
            // must treat that as no namespace.
            String ns = b.getNamespaceURI() == null ? "" : b.getNamespaceURI();
            assertTrue(at, a.equals(g.getNamedItemNS(ns, b.getLocalName())));
            assertTrue(at, a.equals(got.getAttributeNodeNS(ns, b.getLocalName())));
            assertTrue(at, a.equals(got.getAttributeNode(b.getName())));
            assertEquals(at, b.getValue(), got.getAttribute(b.getName()));
            assertEquals(at, b.getValue(), got.getAttributeNS(ns, b.getLocalName()));
            assertTrue(at, got.hasAttribute(b.getName()) && got.hasAttributeNS(ns, b.getLocalName()));
        }
    }

    private static void compareDoctype(DocumentType want, DocumentType got, String path) {
        assertEquals(path, want.getName(), got.getName());
        assertEquals(path, want.getPublicId(), got.getPublicId());
        assertEquals(path, want.getSystemId(), got.getSystemId());
        // The internal subset is checked only for the two declarations with the most structure,
        // not as an exact string.
        String subset = got.getInternalSubset();
        assertTrue(subset, subset.contains("<!ENTITY logo SYSTEM \"logo.gif\" NDATA gif>")
            && subset.contains("<!NOTATION gif PUBLIC \"-//GIF//EN\" \"viewer\""));
        // Entities and then notations are paired by name, and their ids are compared through
        // ids().
        for (NamedNodeMap[] maps : new NamedNodeMap[][] {{want.getEntities(), got.getEntities()},
                {want.getNotations(), got.getNotations()}}) {
            assertEquals(path, maps[0].getLength(), maps[1].getLength());
            for (int i = 0; i < maps[1].getLength(); i++) {
                Node a = maps[1].item(i);
                assertEquals(path, ids(maps[0].getNamedItem(a.getNodeName())), ids(a));
            }
        }
    }

    private static String ids(Node n) {
        // Entities report public id, system id and notation name; any other node is cast as a
        // notation.
        if (n instanceof Entity) {
            Entity e = (Entity) n;
            return e.getPublicId() + " " + e.getSystemId() + " " + e.getNotationName();
        }
        return ((Notation) n).getPublicId() + " " + ((Notation) n).getSystemId();
    }

    @Test
    public void lookupsFindWhatTheJdkFinds() {
        // A one-element query is a tag name; a two-element query is a namespace and a local name,
        // including wildcard and empty-namespace cases.
        String[][] queries = {{"*"}, {"item"}, {"r:item"}, {"*", "*"}, {"urn:d", "item"}, {"*", "item"}, {"", "empty"}, {"urn:r", "*"}};
        for (String[] q : queries) {
            assertEquals(q[0], names(jdk, q), names(ours, q));
        }
        // The ATTLIST makes id an ID for item, so getElementById finds the first item, which is
        // also the first item element below the root.
        Element item = ours.getElementById("i1");
        assertTrue(item.equals(ours.getDocumentElement().getElementsByTagName("item").item(0)));
        assertNull(ours.getElementById("i2"));   // the ATTLIST names item, not r:item
        assertTrue(ours.equals(item.getOwnerDocument()));
        assertTrue(ours.equals(ours.getDoctype().getParentNode()));

        // Feature names match regardless of case, and a null version is accepted, while XML
        // version 3.0 is reported unsupported.
        assertTrue(db.hasFeature("XML", "2.0") && db.hasFeature("core", null));
        assertTrue(item.isSupported("Core", "1.0"));
        assertFalse(item.isSupported("XML", "3.0"));

        // the entity's text holds a character outside the BMP: offsets count UTF-16 units
        CharacterData text = (CharacterData) item.getFirstChild().getNextSibling().getFirstChild();
        // The item's children are text, the who reference and text again; the reference's child
        // holds the entity's text.
        assertEquals("W\u00f6rld \uD834\uDD1E", text.getData());
        // The letters and the space give 6 units, and the surrogate pair adds 2, for a total of 8.
        assertEquals(8, text.getLength());
        // From offset 6 a count of 5 is clipped to the 2 units that remain, and offset 8, equal to
        // the length, gives an empty string instead of an error.
        assertEquals("\uD834\uDD1E", text.substringData(6, 5));
        assertEquals("", text.substringData(8, 1));
    }

    /** Names of the elements found in the document and below its root element. */
    private static List<String> names(Document doc, String[] q) {
        // Each query runs on the document and then on the root, with a bar after each list; the
        // document's list can include the root itself, while the root's list holds only its
        // descendants.
        List<String> names = new ArrayList<String>();
        Element root = doc.getDocumentElement();
        for (NodeList list : q.length == 1
                ? new NodeList[] {doc.getElementsByTagName(q[0]), root.getElementsByTagName(q[0])}
                : new NodeList[] {doc.getElementsByTagNameNS(q[0], q[1]), root.getElementsByTagNameNS(q[0], q[1])}) {
            for (int i = 0; i < list.getLength(); i++) {
                // Pairing name with namespace tells a prefixed match apart from an unprefixed one
                // with the same local name.
                names.add(list.item(i).getNodeName() + "@" + list.item(i).getNamespaceURI());
            }
            names.add("|");
        }
        return names;
    }

    @Test
    public void emptyListsAndAbsentNodes() {
        // none is the innermost element, with no children, attributes or following sibling.
        Element empty = (Element) ours.getElementsByTagName("none").item(0);
        assertEquals(0, empty.getChildNodes().getLength());
        assertEquals(0, empty.getAttributes().getLength());
        assertNull(empty.getAttributes().item(0));
        assertFalse(empty.hasAttributes() || empty.hasChildNodes());
        assertNull(empty.getFirstChild());
        assertNull(empty.getNextSibling());
        assertEquals(0, empty.getElementsByTagName("*").getLength());

        Element root = ours.getDocumentElement();
        assertNull(root.getAttributeNode("missing"));
        assertNull(root.getAttributeNodeNS("urn:r", "missing"));
        assertEquals("", root.getAttribute("missing"));
        // r:a is in urn:r, so no-namespace lookups of a miss it; unprefixed plain takes no default
        // namespace, so looking it up in urn:d misses too.
        assertEquals("", root.getAttributeNS("", "a"));
        assertFalse(root.hasAttribute("a") || root.hasAttributeNS("urn:d", "plain"));
        assertNull(root.getAttributes().getNamedItemNS("", "a"));
        // The root has four attributes counting its two namespace declarations, so both -1 and 4
        // are out of range and give null.
        assertNull(root.getAttributes().item(-1));
        assertNull(root.getAttributes().item(4));
        assertNull(root.getChildNodes().item(99));
        // The root's first child is the whitespace text before item, and a non-element node
        // returns null for getAttributes.
        assertNull(root.getFirstChild().getAttributes());
        // An attribute has no parent node; the element it belongs to comes from getOwnerElement.
        assertNull(((Attr) root.getAttributes().item(0)).getParentNode());

        assertNull(ours.getOwnerDocument());
        assertNull(ours.getParentNode());
        assertNull(ours.getElementById("missing"));
        assertEquals(0, ours.getElementsByTagName("missing").getLength());
        // The doctype has no children and no attribute map, and an NS lookup on its entity map
        // finds nothing even for the declared who.
        assertEquals(0, ours.getDoctype().getChildNodes().getLength());
        assertNull(ours.getDoctype().getAttributes());
        assertNull(ours.getDoctype().getEntities().getNamedItem("missing"));
        assertNull(ours.getDoctype().getEntities().getNamedItemNS("", "who"));

        // The doctype's next sibling is the top comment, whose data is 5 units long, so offset -1,
        // offset 7 and count -1 each raise INDEX_SIZE_ERR.
        CharacterData comment = (CharacterData) ours.getDoctype().getNextSibling();
        for (int[] bad : new int[][] {{-1, 1}, {7, 0}, {0, -1}}) {
            try {
                comment.substringData(bad[0], bad[1]);
                fail(bad[0] + "," + bad[1]);
            } catch (DOMException e) {
                assertEquals(DOMException.INDEX_SIZE_ERR, e.code);
            }
        }
    }
}
