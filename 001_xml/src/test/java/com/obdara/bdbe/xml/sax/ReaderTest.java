/*
 * Checks BdXMLReader by turning SAX events into lines with Events. Lines from a stored document
 * are compared with the lines the JDK's parser gives for the file it was imported from, with and
 * without namespace processing. The DTD is imported into the database separately. The reader's
 * events for the database alone are compared with the JDK's events inside the external subset.
 * Other tests cover failures reported as BdXMLSAXParseException with an object path, and
 * BdXMLDocumentBuilder over stored documents.
 */
package com.obdara.bdbe.xml.sax;

import static org.junit.Assert.*;

import com.obdara.ObdaraIf;
import com.obdara.bdbe.BdbeAxis;
import com.obdara.bdbe.BdbeAxisFlags;
import com.obdara.bdbe.BdbeCursor;
import com.obdara.bdbe.BdbeDB;
import com.obdara.bdbe.BdbeObjectId;
import com.obdara.bdbe.BdbeSchema;
import com.obdara.bdbe.xml.BdXMLCursor;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLEnvironment;
import com.obdara.bdbe.xml.BdXMLErrorCodes;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.def.BdXMLDefConstants;
import com.obdara.bdbe.xml.def.BdXMLElementAttributes;
import com.obdara.bdbe.xml.dom.BdXMLDocumentBuilderFactory;
import com.obdara.bdbe.xml.sax.jni.BdXMLInputSourceImpl;
import com.obdara.bdbe.xml.util.BdXMLDBShared;
import com.obdara.bdbe.xml.util.BdXMLInputSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Stored documents and the database's DTD read back as SAX events (BdXMLReader) and as DOM
 * (BdXMLDocumentBuilder), against the JDK's parser on the original files.
 */
public class ReaderTest {
    /**
     * The external subset has a default value for x, a prefixed element name, an entity whose
     * value references another, an external parsed entity, and an unparsed entity with its
     * notation. ext.xml and p.gif appear only in declarations and are never referenced, so no such
     * files are written.
     */
    private static final String DTD = "<!ELEMENT r (#PCDATA|a|q:b)*>\n"
	    + "<!ATTLIST r id CDATA #REQUIRED x CDATA \"d\" y CDATA #IMPLIED>\n<!ELEMENT a EMPTY>\n"
	    + "<!ELEMENT q:b (a)*>\n<!ATTLIST q:b k CDATA #IMPLIED>\n<!ENTITY e \"hi &f; there\">\n"
	    + "<!ENTITY f \"F\">\n<!ENTITY ext SYSTEM \"ext.xml\">\n<!ENTITY pic SYSTEM \"p.gif\" NDATA gif>\n"
	    + "<!NOTATION gif PUBLIC \"-//G\" \"g\">\n";

    /**
     * The document has a comment and a PI before the root, a default and a prefixed namespace, a
     * prefixed attribute, x given over its default, and &e;, which expands &f; in turn. It also
     * has CDATA, and a q:b element that undeclares the default namespace with xmlns="".
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<!-- c0 -->\n<!DOCTYPE r SYSTEM \"t.dtd\">\n"
	    + "<?p0 d0?>\n<r xmlns=\"urn:d\" xmlns:q=\"urn:q\" id=\"1\" x=\"2\" q:z=\"3\">t &e; u<a/>"
	    + "<![CDATA[<c>]]><!--c1--><?p1 d1?>\n<q:b xmlns=\"\" k=\"v\"> <a/> </q:b>&f;</r>\n";

    /**
     * Only an internal subset, used with a database into which no DTD was imported.
     */
    private static final String INTERNAL = "<!DOCTYPE r [\n<!ENTITY g \"G\">\n<!-- dc -->\n"
	    + "<!NOTATION n SYSTEM \"n\">\n]>\n<r>&g;</r>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The events as lines, modulo what the stored model does not keep: content models and
     * attribute types of declarations, attribute local names without namespace processing (the
     * JDK gives the qualified name where SAX says ""), and how text is cut into characters calls
     * (text is one line, written at the next event other than endEntity: the JDK reports an
     * entity's trailing text after its endEntity).
     */
    static class Events extends DefaultHandler2 {
	/**
	 * One entry per event, in order, ending with "end" once done is called.
	 */
	final List<String> lines = new ArrayList<String>();
	/**
	 * Characters not yet written as a "text" line.
	 */
	final StringBuilder text = new StringBuilder();
	/**
	 * When false, attribute local names are written as empty strings.
	 */
	final boolean ns;
	/**
	 * fatalError collects here without rethrowing, so a test sees both the reported exception and
	 * the one parse throws.
	 */
	final List<SAXParseException> fatal = new ArrayList<SAXParseException>();

	Events(boolean ns) {
	    this.ns = ns;
	}

	void add(String line) {
	    // Pending text stays pending across endEntity. With pending "F" and then endEntity f, the
	    // line "endEntity f" is added first, and "F" joins any later characters into one text line
	    // at the next other event.
	    if (text.length() > 0 && !line.startsWith("endEntity ")) {
		lines.add("text " + text);
		text.setLength(0);
	    }
	    lines.add(line);
	}

	public void characters(char[] ch, int start, int length) {
	    text.append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) {
	    // Whitespace the parser calls ignorable joins the same text, so the two parsers need not
	    // agree on which runs are ignorable.
	    text.append(ch, start, length);
	}

	public void startDocument() {
	    add("startDocument");
	}

	public void endDocument() {
	    add("endDocument");
	}

	public void startPrefixMapping(String prefix, String uri) {
	    add("startPrefixMapping " + prefix + "=" + uri);
	}

	public void endPrefixMapping(String prefix) {
	    add("endPrefixMapping " + prefix);
	}

	public void startElement(String uri, String local, String qName, Attributes atts) {
	    StringBuilder line = new StringBuilder("startElement " + uri + " " + local + " " + qName);
	    for (int i = 0; i < atts.getLength(); i++) {
		// With namespaces on, attribute x="2" gives " |x|x|CDATA=2", since its URI is "" and its
		// type comes from the DTD.
		line.append(" " + atts.getURI(i) + "|" + (ns ? atts.getLocalName(i) : "") + "|" + atts.getQName(i)
			+ "|" + atts.getType(i) + "=" + atts.getValue(i));
	    }
	    add(line.toString());
	}

	public void endElement(String uri, String local, String qName) {
	    add("endElement " + uri + " " + local + " " + qName);
	}

	public void processingInstruction(String target, String data) {
	    add("pi " + target + " " + data);
	}

	public void comment(char[] ch, int start, int length) {
	    add("comment " + new String(ch, start, length));
	}

	public void startCDATA() {
	    add("startCDATA");
	}

	public void endCDATA() {
	    add("endCDATA");
	}

	public void startEntity(String name) {
	    add("startEntity " + name);
	}

	public void endEntity(String name) {
	    add("endEntity " + name);
	}

	public void startDTD(String name, String publicId, String systemId) {
	    add("startDTD " + name + " " + publicId + " " + systemId);
	}

	public void endDTD() {
	    add("endDTD");
	}

	public void elementDecl(String name, String model) {
	    add("elementDecl " + name);
	}

	public void attributeDecl(String eName, String aName, String type, String mode, String value) {
	    // For x in the DTD this gives "attributeDecl r x null d": a default value has no mode, and
	    // the type is left out.
	    add("attributeDecl " + eName + " " + aName + " " + mode + " " + value);
	}

	public void internalEntityDecl(String name, String value) {
	    add("internalEntityDecl " + name + " " + value);
	}

	public void externalEntityDecl(String name, String publicId, String systemId) {
	    add("externalEntityDecl " + name + " " + publicId + " " + systemId);
	}

	public void notationDecl(String name, String publicId, String systemId) {
	    add("notationDecl " + name + " " + publicId + " " + systemId);
	}

	public void unparsedEntityDecl(String name, String publicId, String systemId, String notation) {
	    add("unparsedEntityDecl " + name + " " + publicId + " " + systemId + " " + notation);
	}

	public void fatalError(SAXParseException e) {
	    fatal.add(e);
	}

	List<String> done() {
	    // "end" goes through add, so text still pending is flushed before it. The live list is
	    // returned.
	    add("end");
	    return lines;
	}
    }

    private File write(String name, String text) throws Exception {
	File f = new File(tmp.getRoot(), name);
	Files.writeString(f.toPath(), text);
	return f;
    }

    private BdXMLDB create(String name) throws Exception {
	String path = new File(tmp.getRoot(), name).getPath();
	return BdXMLEnvironment.getNativeEnvironment().createXMLDatabase(path, 0, 0L);
    }

    private static List<String> jdk(File file, boolean ns) throws Exception {
	SAXParserFactory factory = SAXParserFactory.newInstance();
	factory.setNamespaceAware(ns);
	XMLReader reader = factory.newSAXParser().getXMLReader();
	Events events = new Events(ns);
	// System identifiers stay as written, such as "t.dtd" and "ext.xml", so they can match the
	// reader's.
	reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
	reader.setProperty("http://xml.org/sax/properties/lexical-handler", events);
	reader.setProperty("http://xml.org/sax/properties/declaration-handler", events);
	reader.setContentHandler(events);
	reader.setDTDHandler(events);
	reader.parse(file.toURI().toString());
	return events.done();
    }

    private static BdXMLReader reader(Events events, boolean ns) throws Exception {
	BdXMLReader reader = (BdXMLReader) new BdXMLSAXParserFactory().newSAXParser().getXMLReader();
	reader.setFeature("http://xml.org/sax/features/namespaces", ns);
	// With namespaces off, prefixes are reported, so xmlns declarations arrive as attributes, as
	// the non-namespace-aware JDK parser reports them.
	reader.setFeature("http://xml.org/sax/features/namespace-prefixes", !ns);
	reader.setContentHandler(events);
	reader.setDTDHandler(events);
	reader.setLexicalHandler(events);
	reader.setDeclHandler(events);
	// Fatal errors are collected in events.fatal instead of being thrown by the handler.
	reader.setErrorHandler(events);
	return reader;
    }

    private static List<String> stored(InputSource source, boolean ns) throws Exception {
	Events events = new Events(ns);
	reader(events, ns).parse(source);
	return events.done();
    }

    private static InputSource source(BdXMLCursor cursor) throws Exception {
	return (InputSource) cursor.inspect(ObdaraIf.OBDARA_IF_SAX_INPUTSOURCE);
    }

    @Test
    public void storedDocumentsAndTheDtdGiveTheJdkParsersEvents() throws Exception {
	write("t.dtd", DTD);
	File xml = write("t.xml", XML), internal = write("u.xml", INTERNAL);
	BdXMLDB db = create("t.db");
	// The DTD is imported before the document. The true argument to importXML is the one
	// HandlersTest pairs with keeping whitespace, and the JDK's lines include every whitespace
	// run.
	db.importDTD(new File(tmp.getRoot(), "t.dtd").getPath());
	BdXMLCursor doc = db.importXML(xml.getPath(), "t", true);
	for (boolean ns : new boolean[] { true, false }) {
	    assertEquals(jdk(xml, ns), stored(source(doc), ns));
	}

	List<String> dtd = jdk(xml, true);
	// The JDK reports the external subset between "startEntity [dtd]" and "endEntity [dtd]". That
	// slice, both ends included, is what the reader must give for the database alone.
	dtd = new ArrayList<String>(dtd.subList(dtd.indexOf("startEntity [dtd]"), dtd.indexOf("endEntity [dtd]") + 1));
	dtd.add("end");
	// A BdXMLInputSourceImpl built on the database object itself reads only its DTD.
	assertEquals(dtd, stored(new BdXMLInputSourceImpl(((BdXMLDBShared) db).getDatabase()), true));

	// The reader brackets the database's DTD as "[dtd]" in every doctype, here an empty one.
	BdXMLDB other = create("u.db");
	List<String> events = stored(source(other.importXML(internal.getPath(), "u", true)), true);
	// remove takes out the first occurrence and returns whether it found one. The && removes the
	// end line only if the start line was there.
	assertTrue(events.remove("startEntity [dtd]") && events.remove("endEntity [dtd]"));
	assertEquals(jdk(internal, true), events);
    }

    @Test
    public void failuresReachTheErrorHandlerWithTheObjectsPath() throws Exception {
	BdXMLDB db = create("e.db");
	BdXMLCursor cursor = db.importXMLFromBuffer("<p:r xmlns:p=\"urn:r\"><s/></p:r>", "e");
	// The cast gives access to getUnknown further down.
	BdXMLInputSource source = (BdXMLInputSource) source(cursor);

	// A handler's failure after the children were walked is wrapped with the path of its object.
	final IllegalStateException failure = new IllegalStateException();
	Events events = new Events(true) {
	    public void endElement(String uri, String local, String qName) {
		// With namespaces on, local is "r" for the root p:r. The inner s ends normally.
		if (local.equals("r")) {
		    throw failure;
		}
	    }
	};
	try {
	    reader(events, true).parse((InputSource) source);
	    fail();
	} catch (BdXMLSAXParseException e) {
	    // The exception reported to the ErrorHandler is the same object parse throws, and it keeps
	    // the handler's exception as its cause.
	    assertEquals(List.of(e), events.fatal);
	    assertSame(failure, e.getException());
	    // The path uses qualified names, so the root shows as "/p:r".
	    assertEquals("/p:r", e.getPath());
	}

	// A namespace map is an object of a class the reader does not walk.
	BdbeCursor document = (BdbeCursor) source.getUnknown();
	// In a snapshot of the document's children the first one is the root element.
	BdbeCursor root = document.lookupObjectsByAxis(BdbeAxis.BDBE_AXIS_CHILD, BdbeAxisFlags.BDBE_AX_SNAPSHOT);
	assertTrue(root.selectFirst());
	BdbeDB bdbe = document.getDatabase();
	BdbeObjectId oid = new BdbeObjectId();
	oid.dbid = bdbe.getInstanceId();
	// The root's ELEMENT_ATTRIBUTES_NAMESPACE attribute holds the local id of its namespace map.
	// Together with the database's instance id it forms the object id looked up in the
	// namespace-map class.
	oid.loid = root.getAttributeInt(BdXMLElementAttributes.ELEMENT_ATTRIBUTES_NAMESPACE);
	BdbeCursor map = bdbe.lookupObject(((BdbeSchema) bdbe).getClass(BdXMLDefConstants.NAMESPACEMAPCLASSNAME), oid);
	events = new Events(true);
	try {
	    reader(events, true).parse(new BdXMLInputSourceImpl(map));
	    fail();
	} catch (BdXMLSAXParseException e) {
	    assertEquals(List.of(e), events.fatal);
	    BdXMLException cause = (BdXMLException) e.getException();
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_WRONG_NODE_TYPE, cause.getErrorCode());
	    // An object of a class the reader does not walk is named by its class and URI, not by a
	    // slash path.
	    assertEquals("NAMESPACEMAP urn:r", e.getPath());
	}
    }

    @Test
    public void documentBuilderGivesTheStoredDocument() throws Exception {
	BdXMLDB db = create("b.db");
	// A second document is imported first, so the builder must read the cursor's document and not
	// any other.
	db.importXMLFromBuffer("<r id=\"1\"/>", "b");
	BdXMLCursor cursor = db.importXMLFromBuffer("<s><t/></s>", "c");
	Document document = new BdXMLDocumentBuilderFactory().newDocumentBuilder().parse(source(cursor));
	assertEquals("s", document.getDocumentElement().getNodeName());
	assertEquals("t", document.getDocumentElement().getFirstChild().getNodeName());
	// Reading the document through the builder leaves it stored under its name.
	assertEquals("c", db.lookupDocument("c").getName());
    }

    @Test
    public void aNewDocumentBuilderKeepsTheDocumentsOfEarlierOnes() throws Exception {
	BdXMLDocumentBuilderFactory factory = new BdXMLDocumentBuilderFactory();
	Document document = factory.newDocumentBuilder().getDOMImplementation().createDocument(null, "r", null);
	// A second builder is made after the first one's document exists, and that earlier document
	// must still answer.
	factory.newDocumentBuilder().getDOMImplementation();
	assertEquals("r", document.getDocumentElement().getNodeName());
    }
}
