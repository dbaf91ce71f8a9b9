/*
 * Runs DOM Level 3 XPath on a Document view of a stored document and compares the results with
 * javax.xml.xpath over a JDK-parsed DOM of the same file. setUp writes lib.xml, imports it into a
 * fresh x.db and parses it again with the JDK; tearDown closes the database after each test. Nodes
 * are compared as "name=value" lines and other results as plain values. The tests also check
 * result types, iterator invalidation and error codes.
 */
package com.obdara.bdbe.xml.xpath;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathException;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathNamespace;
import org.w3c.dom.xpath.XPathResult;

import com.obdara.ObdaraIf;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLEnvironment;

/**
 * DOM Level 3 XPath on a stored document, checked against the JDK's javax.xml.xpath on the same file.
 */
public class XPathTest {
    /**
     * lib and shelf are in the default namespace urn:lib; book and title use prefix b. There are
     * six elements: lib, two books, two titles and shelf.
     */
    private static final String XML = "<lib xmlns='urn:lib' xmlns:b='urn:book'>"
	+ "<b:book id='1'><b:title>Alpha</b:title></b:book>"
	+ "<b:book id='2'><b:title>Beta</b:title></b:book><shelf n='3'/></lib>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BdXMLDB db;
    private Document doc;       // stored
    private Document jdkDoc;    // parsed by the JDK
    /**
     * The JDK's evaluator, used as the reference for each stored-side result.
     */
    private XPath jdk;

    @Before
    public void setUp() throws Exception {
	File file = tmp.newFile("lib.xml");
	Files.writeString(file.toPath(), XML);
	db = BdXMLEnvironment.getNativeEnvironment().createXMLDatabase(new File(tmp.getRoot(), "x.db").getPath(), 0, 0L);
	doc = (Document) db.importXML(file.getPath(), "lib").inspect(ObdaraIf.OBDARA_IF_DOM_DOCUMENT);
	DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
	f.setNamespaceAware(true);
	jdkDoc = f.newDocumentBuilder().parse(file);
	jdk = XPathFactory.newInstance().newXPath();
	// Only prefix b maps to a URI. Unprefixed names in XPath 1.0 match only names with no
	// namespace, so the expressions use * for lib and shelf.
	jdk.setNamespaceContext(new NamespaceContext() {
	    public String getNamespaceURI(String prefix) { return "b".equals(prefix) ? "urn:book" : null; }
	    public String getPrefix(String uri) { return null; }
	    public Iterator<String> getPrefixes(String uri) { return null; }
	});
    }

    @After
    public void tearDown() {
	db.close();
    }

    private XPathResult eval(String expr, XPathNSResolver resolver, short type) {
	// doc is both the evaluator and the context node. Passing null as the result object makes a
	// new result on each call.
	return (XPathResult) ((XPathEvaluator) doc).evaluate(expr, doc, resolver, type, null);
    }

    private static List<String> names(List<Node> nodes) {
	List<String> names = new ArrayList<String>();
	for (Node n : nodes) {
	    // An attribute gives "id=1", an element "b:book=null".
	    names.add(n.getNodeName() + "=" + n.getNodeValue());
	}
	return names;
    }

    private static List<Node> snapshot(XPathResult r) {
	List<Node> nodes = new ArrayList<Node>();
	for (int i = 0; i < r.getSnapshotLength(); i++) {
	    nodes.add(r.snapshotItem(i));
	}
	return nodes;
    }

    private List<String> jdkNames(String expr) throws Exception {
	NodeList list = (NodeList) jdk.evaluate(expr, jdkDoc, XPathConstants.NODESET);
	List<Node> nodes = new ArrayList<Node>();
	for (int i = 0; i < list.getLength(); i++) {
	    nodes.add(list.item(i));
	}
	return names(nodes);
    }

    @Test
    public void valuesByExpressionOrConversionMatchTheJdk() throws Exception {
	XPathResult r = eval("count(//*)", null, XPathResult.ANY_TYPE);
	assertEquals(XPathResult.NUMBER_TYPE, r.getResultType());
	assertEquals((Double) jdk.evaluate("count(//*)", jdkDoc, XPathConstants.NUMBER), r.getNumberValue(), 0);
	r = eval("string(/*/*[2])", null, XPathResult.ANY_TYPE);
	assertEquals(XPathResult.STRING_TYPE, r.getResultType());
	assertEquals("Beta", r.getStringValue());
	assertEquals(jdk.evaluate("string(/*/*[2])", jdkDoc), r.getStringValue());
	// The node-set against a number is true if any id exceeds 1, and id 2 does.
	r = eval("//@id > 1", null, XPathResult.ANY_TYPE);
	assertEquals(XPathResult.BOOLEAN_TYPE, r.getResultType());
	assertEquals(jdk.evaluate("//@id > 1", jdkDoc, XPathConstants.BOOLEAN), r.getBooleanValue());
	// a node-set asked for as a value is converted
	assertEquals(jdk.evaluate("//@n", jdkDoc, XPathConstants.NUMBER), eval("//@n", null, XPathResult.NUMBER_TYPE).getNumberValue());
	assertEquals(jdk.evaluate("/*/*", jdkDoc), eval("/*/*", null, XPathResult.STRING_TYPE).getStringValue());
	assertFalse(eval("//nothing", null, XPathResult.BOOLEAN_TYPE).getBooleanValue());
    }

    @Test
    public void nodeSetsComeAsIteratorSnapshotOrFirstNode() throws Exception {
	// The union adds shelf, lib's last child, to every attribute node.
	String expr = "//@*|/*/*[last()]";
	XPathResult it = eval(expr, null, XPathResult.ANY_TYPE);
	// ANY_TYPE gives an unordered iterator for a node-set, yet the nodes are expected in the JDK's
	// order.
	assertEquals(XPathResult.UNORDERED_NODE_ITERATOR_TYPE, it.getResultType());
	List<Node> nodes = new ArrayList<Node>();
	for (Node n = it.iterateNext(); n != null; n = it.iterateNext()) {
	    nodes.add(n);
	}
	assertEquals(jdkNames(expr), names(nodes));
	assertFalse(it.getInvalidIteratorState());

	XPathResult snap = eval(expr, null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE);
	assertEquals(jdkNames(expr), names(snapshot(snap)));
	// An index equal to the snapshot length is past its end and gives null.
	assertNull(snap.snapshotItem(snap.getSnapshotLength()));

	Node first = eval(expr, null, XPathResult.FIRST_ORDERED_NODE_TYPE).getSingleNodeValue();
	assertEquals(jdkNames(expr).get(0), names(List.of(first)).get(0));
	// An empty node-set gives a null single node, not an error.
	assertNull(eval("//nothing", null, XPathResult.ANY_UNORDERED_NODE_TYPE).getSingleNodeValue());

	// a change to the document invalidates an iterator, not a snapshot
	it = eval(expr, null, XPathResult.ORDERED_NODE_ITERATOR_TYPE);
	// Adding an attribute to lib changes the document after the iterator was made.
	doc.getDocumentElement().setAttribute("new", "1");
	assertTrue(it.getInvalidIteratorState());
	try {
	    it.iterateNext();
	    fail();
	} catch (DOMException e) {
	    assertEquals(DOMException.INVALID_STATE_ERR, e.code);
	}
	// The snapshot taken before the change still gives the old nodes, without the new attribute.
	assertEquals(jdkNames(expr), names(snapshot(snap)));
    }

    @Test
    public void prefixesResolveThroughTheResolver() throws Exception {
	XPathEvaluator ev = (XPathEvaluator) doc;
	// A resolver made on lib knows the prefixes declared there, so b resolves and the undeclared x
	// gives null.
	XPathNSResolver resolver = ev.createNSResolver(doc.getDocumentElement());
	assertEquals("urn:book", resolver.lookupNamespaceURI("b"));
	assertNull(resolver.lookupNamespaceURI("x"));
	// The attribute's string "2" compares equal to the number 2, so this selects the second book's
	// title, "Beta".
	String expr = "//b:book[@id=2]/b:title";
	XPathResult r = (XPathResult) ev.createExpression(expr, resolver).evaluate(doc, XPathResult.STRING_TYPE, null);
	assertEquals(jdk.evaluate(expr, jdkDoc), r.getStringValue());
	assertEquals(jdkNames("//b:title"), names(snapshot(eval("//b:title", resolver, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE))));
    }

    @Test
    public void namespaceNodesKnowTheirOwner() {
	// The namespace axis from lib gives a node for prefix b whose value is its URI and whose owner
	// is lib.
	Node ns = eval("/*/namespace::b", null, XPathResult.FIRST_ORDERED_NODE_TYPE).getSingleNodeValue();
	assertEquals(XPathNamespace.XPATH_NAMESPACE_NODE, ns.getNodeType());
	assertEquals("urn:book", ns.getNodeValue());
	assertEquals("lib", ((XPathNamespace) ns).getOwnerElement().getNodeName());
    }

    @Test
    public void errorsCarryTheirCodes() {
	try {
	    // The missing closing parenthesis makes the expression invalid.
	    eval("count(//*", null, XPathResult.ANY_TYPE);
	    fail();
	} catch (XPathException e) {
	    assertEquals(XPathException.INVALID_EXPRESSION_ERR, e.code);
	}
	try {
	    ((XPathEvaluator) doc).createExpression("//b:book", null);
	    fail();
	} catch (DOMException e) {
	    assertEquals(DOMException.NAMESPACE_ERR, e.code);
	}
	try {
	    // A NUMBER_TYPE result has no string value to give.
	    eval("count(//*)", null, XPathResult.ANY_TYPE).getStringValue();
	    fail();
	} catch (XPathException e) {
	    assertEquals(XPathException.TYPE_ERR, e.code);
	}
	try {
	    // A number cannot be returned as a node snapshot, so evaluation itself fails.
	    eval("count(//*)", null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE);
	    fail();
	} catch (XPathException e) {
	    assertEquals(XPathException.TYPE_ERR, e.code);
	}
    }
}
