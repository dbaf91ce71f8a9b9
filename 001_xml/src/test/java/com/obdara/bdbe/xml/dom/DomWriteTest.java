/*
 * Builds and edits documents through the native DOM, checks the results after closing and
 * reopening the database, and checks which DOMException code each refused operation raises. xml()
 * renders a subtree as text by reading it back through the DOM itself, so comparisons see exactly
 * what the native DOM reports. expect() runs an action that must fail with a given DOMException
 * code. Each test uses its own database at the path set before it.
 */
package com.obdara.bdbe.xml.dom;

import static org.junit.Assert.*;

import com.obdara.ObdaraIf;
import com.obdara.bdbe.xml.BdXML;
import com.obdara.bdbe.xml.BdXMLCursor;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLEnvironment;
import com.obdara.bdbe.xml.BdXMLOpenFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Creating and changing documents through the native DOM, and the DOM errors it raises.
 */
public class DomWriteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BdXML bdxml = BdXMLEnvironment.getNativeEnvironment();
    private String path;

    @Before
    public void path() {
	// The file is created by each test, since the temporary folder starts empty.
	path = new File(tmp.getRoot(), "dom.db").getPath();
    }

    private static Document doc(BdXMLDB db, String name) throws Exception {
	return (Document) db.lookupDocument(name).inspect(ObdaraIf.OBDARA_IF_DOM_DOCUMENT);
    }

    /** The subtree as XML text read through the DOM, attributes in map order. */
    private static String xml(Node n) {
	// Text, CDATA, comments and processing instructions are leaves; every other node is rendered
	// as an element without escaping, and an empty element still gets a separate closing tag, as
	// in <c></c>.
	switch (n.getNodeType()) {
	case Node.TEXT_NODE:
	    return n.getNodeValue();
	case Node.CDATA_SECTION_NODE:
	    return "<![CDATA[" + n.getNodeValue() + "]]>";
	case Node.COMMENT_NODE:
	    return "<!--" + n.getNodeValue() + "-->";
	case Node.PROCESSING_INSTRUCTION_NODE:
	    return "<?" + n.getNodeName() + " " + n.getNodeValue() + "?>";
	}
	StringBuilder s = new StringBuilder("<" + n.getNodeName());
	NamedNodeMap attrs = n.getAttributes();
	for (int i = 0; i < attrs.getLength(); i++) {
	    s.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(attrs.item(i).getNodeValue()).append('"');
	}
	s.append('>');
	for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
	    s.append(xml(c));
	}
	return s.append("</").append(n.getNodeName()).append('>').toString();
    }

    /**
     * Any other exception propagates and fails the test; a normal return fails with the expected
     * code in the message.
     */
    private static void expect(int code, Runnable r) {
	try {
	    r.run();
	    fail("no DOMException " + code);
	} catch (DOMException e) {
	    assertEquals(code, e.code);
	}
    }

    @Test
    public void createdAndEditedDocumentsReadBackAfterReopen() throws Exception {
	BdXMLDB db = bdxml.createXMLDatabase(path, 0, 0L);
	db.importXMLFromBuffer("<r><a x=\"1\" y=\"2\">hello world</a><b/><c/></r>", "imported");

	// The doctype comes from the database, and createDocument takes it along with the root's
	// namespace and qualified name.
	DocumentType type = db.createDocumentType("b:book", "-//T//DTD Book//EN", "book.dtd");
	Document made = db.createDocument("urn:b", "b:book", type, "made");
	try {
	    // A second document named made is refused with a runtime exception that is not a
	    // DOMException.
	    db.createDocument(null, "again", null, "made");
	    fail();
	} catch (RuntimeException e) {
	    assertFalse(e instanceof DOMException);
	}
	// A document created without a name is usable, but it is not listed after reopening, where
	// only imported and made appear.
	assertEquals("loose", db.createDocument(null, "loose", null).getDocumentElement().getNodeName());
	Element book = made.getDocumentElement();
	Element chapter = made.createElementNS("urn:b", "b:chapter");
	assertSame(chapter, book.appendChild(chapter));
	// One call sets a namespace declaration as an attribute in the xmlns namespace, the next a
	// prefixed attribute in urn:n; the read-back shows xmlns:n added for it.
	chapter.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:q", "urn:q");
	chapter.setAttributeNS("urn:n", "n:no", "1");
	chapter.appendChild(made.createTextNode("Once"));
	DocumentFragment front = made.createDocumentFragment();
	front.appendChild(made.createComment("front"));
	front.appendChild(made.createProcessingInstruction("pi", "x"));
	// Inserting a fragment moves its children in front of chapter and returns the fragment, which
	// is now empty.
	assertSame(front, book.insertBefore(front, chapter));
	assertNull(front.getFirstChild());
	book.appendChild(made.createCDATASection("<&>"));

	Document imported = doc(db, "imported");
	Element r = imported.getDocumentElement();
	Element a = (Element) r.getFirstChild();
	// z is added and x removed, and y keeps its place, so the map reads y then z.
	a.setAttribute("z", "3");
	a.removeAttribute("x");
	// splitText(5) keeps hello in the old node and returns a new node holding the rest, including
	// its leading space.
	Text rest = ((Text) a.getFirstChild()).splitText(5);
	assertEquals("hello", a.getFirstChild().getNodeValue());
	Node c = r.getLastChild();
	// c is already a child of r, so inserting it into a moves it between the two text halves; r's
	// last child is then b, which is removed.
	assertSame(c, a.insertBefore(c, rest));
	Node b = r.getLastChild();
	assertSame(b, r.removeChild(b));
	// importNode deep-copies a into made, so a itself stays in imported.
	book.appendChild(made.importNode(a, true));
	String edited = "<r><a y=\"2\" z=\"3\">hello<c></c> world</a></r>";
	assertEquals(edited, xml(r));
	db.close();

	db = bdxml.openXMLDatabase(path, 0);
	List<String> names = new ArrayList<String>();
	BdXMLCursor cursor = db.lookupDocuments();
	for (boolean on = cursor.selectFirst(); on; on = cursor.selectNext()) {
	    names.add(cursor.getName());
	}
	// Only the two named documents are listed, in this order.
	assertEquals(List.of("imported", "made"), names);
	assertEquals(edited, xml(doc(db, "imported").getDocumentElement()));
	made = doc(db, "made");
	type = made.getDoctype();
	assertEquals("b:book", type.getName());
	assertEquals("-//T//DTD Book//EN", type.getPublicId());
	assertEquals("book.dtd", type.getSystemId());
	book = made.getDocumentElement();
	assertEquals("urn:b", book.getNamespaceURI());
	assertEquals("urn:b", book.getElementsByTagNameNS("urn:b", "chapter").item(0).getNamespaceURI());
	// The root gains an xmlns:b declaration for its prefix, and the copy of a comes last.
	assertEquals("<b:book xmlns:b=\"urn:b\"><!--front--><?pi x?>"
		+ "<b:chapter xmlns:q=\"urn:q\" xmlns:n=\"urn:n\" n:no=\"1\">Once</b:chapter>"
		+ "<![CDATA[<&>]]><a y=\"2\" z=\"3\">hello<c></c> world</a></b:book>", xml(book));
	db.close();
    }

    @Test
    public void domErrors() throws Exception {
	BdXMLDB db = bdxml.createXMLDatabase(path, 0, 0L);
	db.importXMLFromBuffer("<r><a y=\"2\">t\ud83d\ude00xt</a><b/></r>", "d");
	db.importXMLFromBuffer("<other/>", "o");
	Document d = doc(db, "d"), o = doc(db, "o");
	Element r = d.getDocumentElement(), a = (Element) r.getFirstChild(), b = (Element) r.getLastChild();
	Text t = (Text) a.getFirstChild();

	// A document takes one element child and no text, and an element cannot take its own ancestor
	// or an attribute as a child.
	expect(DOMException.HIERARCHY_REQUEST_ERR, () -> d.appendChild(d.createElement("second")));
	expect(DOMException.HIERARCHY_REQUEST_ERR, () -> a.appendChild(r));
	expect(DOMException.HIERARCHY_REQUEST_ERR, () -> d.appendChild(d.createTextNode("x")));
	expect(DOMException.HIERARCHY_REQUEST_ERR, () -> a.appendChild(d.createAttribute("x")));
	// t is r's grandchild, not its child, so removing it or inserting before it fails with
	// NOT_FOUND.
	expect(DOMException.NOT_FOUND_ERR, () -> r.removeChild(t));
	expect(DOMException.NOT_FOUND_ERR, () -> r.insertBefore(d.createElement("n"), t));
	// y belongs to a, not b, and nope is absent, so both removals fail with NOT_FOUND.
	expect(DOMException.NOT_FOUND_ERR, () -> b.removeAttributeNode(a.getAttributeNode("y")));
	expect(DOMException.NOT_FOUND_ERR, () -> a.getAttributes().removeNamedItem("nope"));
	// A node from another stored document is refused unless it goes through importNode first.
	expect(DOMException.WRONG_DOCUMENT_ERR, () -> r.appendChild(o.getDocumentElement()));
	expect(DOMException.INVALID_CHARACTER_ERR, () -> d.createElement("1a"));
	expect(DOMException.INVALID_CHARACTER_ERR, () -> a.setAttribute("a b", "v"));
	// Two colons, a prefix with no namespace, the xml prefix bound to another URI and the xmlns
	// prefix outside its namespace each raise NAMESPACE_ERR.
	expect(DOMException.NAMESPACE_ERR, () -> d.createElementNS("urn:x", "p:q:r"));
	expect(DOMException.NAMESPACE_ERR, () -> d.createAttributeNS(null, "p:a"));
	expect(DOMException.NAMESPACE_ERR, () -> a.setAttributeNS("urn:x", "xml:a", "v"));
	expect(DOMException.NAMESPACE_ERR, () -> a.setAttributeNS("urn:x", "xmlns:p", "v"));
	// The attribute node still belongs to a, so setting it on b fails.
	expect(DOMException.INUSE_ATTRIBUTE_ERR, () -> b.setAttributeNode(a.getAttributeNode("y")));
	// Inside a read-only transaction DOM changes are refused, and endTransaction allows them
	// again.
	db.beginTransaction(true);
	expect(DOMException.NO_MODIFICATION_ALLOWED_ERR, () -> a.setAttribute("z", "1"));
	db.endTransaction();
	// offsets count UTF-16 units: the surrogate pair is two
	expect(DOMException.INDEX_SIZE_ERR, () -> t.splitText(6));
	expect(DOMException.INDEX_SIZE_ERR, () -> t.deleteData(-1, 1));
	// Units 1 and 2 are exactly the surrogate pair, so deleting them leaves txt.
	t.deleteData(1, 2);
	assertEquals("txt", t.getData());
	assertEquals("<r><a y=\"2\">txt</a><b></b></r>", xml(r));
	db.close();

	// On a read-only open every change is refused, and the content is as it was at close.
	db = bdxml.openXMLDatabase(path, BdXMLOpenFlags.BDXML_OF_READONLY);
	Element ro = doc(db, "d").getDocumentElement();
	expect(DOMException.NO_MODIFICATION_ALLOWED_ERR, () -> ro.setAttribute("z", "1"));
	expect(DOMException.NO_MODIFICATION_ALLOWED_ERR, () -> ro.removeChild(ro.getFirstChild()));
	assertEquals("<r><a y=\"2\">txt</a><b></b></r>", xml(ro));
	db.close();
    }
}
