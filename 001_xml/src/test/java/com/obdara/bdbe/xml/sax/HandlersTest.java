/*
 * Compares documents stored through SAX handler objects, made by a BdXMLDB or BdXML, with
 * documents stored by importXML. Both sides are exported as text or walked as DOM for the
 * comparison. A JDK SAX parser, or a BdXMLReader over a stored document, drives each handler. Each
 * test makes its own h.db in the temporary folder, and the last test reopens that file read-only.
 */
package com.obdara.bdbe.xml.sax;

import static org.junit.Assert.*;

import com.obdara.ObdaraIf;
import com.obdara.bdbe.xml.BdXML;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLEnvironment;
import com.obdara.bdbe.xml.BdXMLErrorCodes;
import com.obdara.bdbe.xml.BdXMLException;
import com.obdara.bdbe.xml.BdXMLOpenFlags;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.ContentHandler;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.DTDHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Import, export and DTD-drop handlers fed by the JDK's SAX parser.
 */
public class HandlersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BdXML bdxml = BdXMLEnvironment.getNativeEnvironment();

    /**
     * The sample carries what the handlers must keep: nested internal entities, one containing
     * markup; escaped characters in attributes and text; a prefixed and a default namespace;
     * CDATA; a PI; comments inside and outside the DTD; and element, attribute-list, entity and
     * notation declarations that the drop test removes in part.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<!DOCTYPE r [\n"
	+ "<!ELEMENT r (#PCDATA|e|p:q)*>\n<!ELEMENT e (#PCDATA)>\n"
	+ "<!ATTLIST r a CDATA #IMPLIED b (x|y) #REQUIRED>\n"
	+ "<!ENTITY t \"text\">\n<!ENTITY n \"a&t;<e>y</e>z\">\n"
	+ "<!NOTATION g SYSTEM \"g.txt\">\n<!-- in the DTD -->\n]>\n<!-- before -->\n"
	+ "<r a=\"1 &amp; &lt;2&gt;&quot;&apos;\" b=\"x\" xmlns:p=\"urn:p\">\n"
	+ "  <e>t&n;u &n;&t;</e>\n  <e>&t;&amp;x &lt; y&gt;&quot;&apos;</e>\n  <p:q p:at=\"v\" xmlns=\"urn:d\"><w/></p:q>\n"
	+ "  <![CDATA[c<d]]>\n  <?pi some data?>\n  <!-- c -->\n</r>\n";

    private File file(String name, String text) throws Exception {
	// Files.writeString truncates an existing file of the same name, so a test can reuse a name
	// such as "in.xml".
	File f = new File(tmp.getRoot(), name);
	Files.writeString(f.toPath(), text);
	return f;
    }

    private BdXMLDB create() throws Exception {
	// Every call uses the same path h.db, so each test creates one database, and the read-only
	// test reopens it by that path.
	return bdxml.createXMLDatabase(new File(tmp.getRoot(), "h.db").getPath(), 0, 0L);
    }

    /** The JDK parser's events of f go to handler, as each kind of handler it is. */
    private static void parse(File f, Object handler) throws Exception {
	SAXParserFactory factory = SAXParserFactory.newInstance();
	factory.setNamespaceAware(true);
	XMLReader reader = factory.newSAXParser().getXMLReader();
	// With this standard SAX feature off, system identifiers reach the handler as written, not
	// resolved against the file's URI.
	reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
	// A handler that is not a ContentHandler gets only DTD, lexical and declaration events.
	if (handler instanceof ContentHandler) {
	    reader.setContentHandler((ContentHandler) handler);
	}
	// This cast is unconditional, so every handler passed here must implement DTDHandler.
	reader.setDTDHandler((DTDHandler) handler);
	reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
	reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
	reader.parse(f.toURI().toString());
    }

    private BdXMLImportHandler importHandler(BdXMLDB db, String name) throws Exception {
	BdXMLImportHandler handler = (BdXMLImportHandler) db.createImportHandler();
	// The name must be set before parsing; the handler stores what it receives under it.
	handler.setDocumentName(name);
	return handler;
    }

    private String text(BdXMLDB db, String name) throws Exception {
	File out = new File(tmp.getRoot(), name + ".out");
	// Each document is written to "<name>.out" in the temporary root and read back, so the text
	// comparisons cover the export format too.
	db.lookupDocument(name).exportXML(out.getPath());
	return Files.readString(out.toPath());
    }

    private String dtd(BdXMLDB db) throws Exception {
	File out = new File(tmp.getRoot(), "dtd.out");
	db.exportDTD(out.getPath());
	return Files.readString(out.toPath());
    }

    @Test
    public void importHandlerStoresWhatImportXMLStores() throws Exception {
	File in = file("in.xml", XML);
	BdXMLDB db = create();
	db.importXML(in.getPath(), "parsed");
	parse(in, importHandler(db, "handled"));
	assertEquals(text(db, "parsed"), text(db, "handled"));
	// Besides the exported text, the DOM trees are compared node by node, including node types and
	// attribute lists.
	assertEquals(dom(document(db, "parsed")), dom(document(db, "handled")));

	// The importXML argument true and setPreserveWhiteSpace(true) are paired. The assertNotEquals
	// shows that keeping the sample's indentation changes the stored document from the default
	// import.
	db.importXML(in.getPath(), "parsed kept", true);
	BdXMLImportHandler keeping = importHandler(db, "handled kept");
	keeping.setPreserveWhiteSpace(true);
	parse(in, keeping);
	assertEquals(text(db, "parsed kept"), text(db, "handled kept"));
	assertNotEquals(text(db, "parsed"), text(db, "handled kept"));
	db.close();
    }

    @Test
    public void exportHandlerWritesAFileThatParsesToTheSameDocument() throws Exception {
	File in = file("in.xml", XML), out = new File(tmp.getRoot(), "exported.xml");
	// The exported file is imported again, and the two stored documents are compared by their
	// exports, not by the file's bytes.
	parse(in, bdxml.createExportHandler(out.getPath()));
	BdXMLDB db = create();
	db.importXML(in.getPath(), "parsed");
	db.importXML(out.getPath(), "exported");
	assertEquals(text(db, "parsed"), text(db, "exported"));
	db.close();
	try {
	    // A null path is refused at creation with NullPointerException.
	    bdxml.createExportHandler(null);
	    fail();
	} catch (NullPointerException e) {
	}
    }

    @Test
    public void readerIntoExportHandlerWritesTheStoredDocument() throws Exception {
	File out = new File(tmp.getRoot(), "read.xml");
	BdXMLDB db = create();
	// the reader declares an internal entity from its text and references only
	db.importXML(file("in.xml", XML.replace("<e>y</e>", "")).getPath(), "parsed");
	// BdXMLReader takes the lexical and declaration handlers through its own setters instead of
	// SAX properties.
	BdXMLReader reader = (BdXMLReader) new BdXMLSAXParserFactory().newSAXParser().getXMLReader();
	Object handler = bdxml.createExportHandler(out.getPath());
	reader.setContentHandler((ContentHandler) handler);
	reader.setLexicalHandler((LexicalHandler) handler);
	reader.setDeclHandler((DeclHandler) handler);
	reader.parse((InputSource) db.lookupDocument("parsed").inspect(ObdaraIf.OBDARA_IF_SAX_INPUTSOURCE));
	db.importXML(out.getPath(), "read");
	// Only the root elements are compared, not the prolog or the DTD.
	assertEquals(root(db, "parsed"), root(db, "read"));
	db.close();
    }

    private static Document document(BdXMLDB db, String name) throws Exception {
	// inspect with OBDARA_IF_DOM_DOCUMENT gives a DOM Document view of the stored document.
	return (Document) db.lookupDocument(name).inspect(ObdaraIf.OBDARA_IF_DOM_DOCUMENT);
    }

    private String root(BdXMLDB db, String name) throws Exception {
	return bdxml.exportXML(document(db, name).getDocumentElement());
    }

    /** Each node's type, name and value as the DOM gives them, with its attributes and children. */
    private static String dom(Node node) {
	// For an element r with no attributes and no children the result is "1r=null[]". Attributes
	// come before children inside the brackets, and the loop condition covers getAttributes
	// returning null for nodes that are not elements.
	StringBuilder b = new StringBuilder().append(node.getNodeType()).append(node.getNodeName())
	    .append('=').append(node.getNodeValue()).append('[');
	NamedNodeMap attributes = node.getAttributes();
	for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
	    b.append(dom(attributes.item(i)));
	}
	for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
	    b.append(dom(child));
	}
	return b.append(']').toString();
    }

    @Test
    public void dtdDropHandlerRemovesWhatItIsToldOf() throws Exception {
	BdXMLDB db = create();
	parse(file("in.xml", XML), importHandler(db, "d"));
	String before = dtd(db);
	for (String decl : new String[] { "<!ELEMENT e", "ATTLIST r a", "ENTITY n", "NOTATION g",
		"<!ELEMENT r", "ATTLIST r b", "ENTITY t" }) {
	    // Whitespace is collapsed before the search. All seven declarations, with r's two
	    // attributes checked one by one, are in the stored DTD before anything is dropped.
	    assertTrue(decl, before.replaceAll("\\s+", " ").contains(decl));
	}
	Object drop = db.createDTDDropHandler();
	// The drop file declares only n and g, and the parse feeds those declarations to the handler.
	parse(file("drop.xml", "<!DOCTYPE r [<!ENTITY n 'x'><!NOTATION g SYSTEM 'y'>]><r/>"), drop);
	// as BdXMLReader reports a stored DTD: no content model, no attribute type
	((DeclHandler) drop).elementDecl("e", null);
	((DeclHandler) drop).attributeDecl("r", "a", null, "#IMPLIED", null);
	String after = dtd(db).replaceAll("\\s+", " ");
	for (String decl : new String[] { "<!ELEMENT e", "ATTLIST r a", "ENTITY n", "NOTATION g" }) {
	    // The four declarations the handler was told of are gone. r's declaration, its attribute b
	    // and entity t remain, so attributes are dropped one at a time, not by whole list.
	    assertFalse(decl, after.contains(decl));
	}
	for (String decl : new String[] { "<!ELEMENT r", "ATTLIST r b", "ENTITY t" }) {
	    assertTrue(decl, after.contains(decl));
	}
	db.close();
    }

    @Test
    public void aStoredNameOrAReadOnlyDatabaseIsRefusedAsImportXMLRefusesIt() throws Exception {
	File in = file("in.xml", XML);
	BdXMLDB db = create();
	db.importXML(in.getPath(), "a");
	// refusal keeps importXML's exception so the handler's message can be compared with it.
	BdXMLException refusal = null;
	try {
	    db.importXML(in.getPath(), "a");
	} catch (BdXMLException e) {
	    refusal = e;
	}
	try {
	    parse(in, importHandler(db, "a"));
	    fail();
	} catch (SAXException e) {
	    // The SAXException wraps the BdXMLException, which e.getException() gives back with its
	    // error code.
	    BdXMLException cause = (BdXMLException) e.getException();
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_DOCUMENT_EXISTS, cause.getErrorCode());
	    assertEquals(refusal.getMessage(), e.getMessage());
	}
	db.close();

	// The same file opened read-only must refuse an import through a handler.
	db = bdxml.openXMLDatabase(new File(tmp.getRoot(), "h.db").getPath(), BdXMLOpenFlags.BDXML_OF_READONLY);
	try {
	    parse(in, importHandler(db, "b"));
	    fail();
	} catch (SAXException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_READ_ONLY, ((BdXMLException) e.getException()).getErrorCode());
	}
	// The refused import leaves no document named "b".
	assertNull(db.lookupDocument("b"));
	db.close();
    }
}
