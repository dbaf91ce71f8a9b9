/*
 * Tests three groups of database operations: serialising stored documents and DOM nodes to strings
 * or files, importing, exporting and dropping DTD declarations, and transactions with begin,
 * upgrade, end and abort. Stored documents are reached as DOM nodes by calling a cursor's inspect
 * with the DOM document interface id. Exported text is parsed back with the JDK's namespace-aware
 * parser, so checks compare nodes for equality instead of exact text. One test installs a
 * process-wide SecurityManager and removes it in a finally block.
 */
package com.obdara.bdbe.xml;

import static org.junit.Assert.*;

import com.obdara.ObdaraIf;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Export of stored documents, the database's DTD and transactions through the native environment.
 */
public class ExportDtdTransactionTest {
    /**
     * The sample has a namespace prefix, an escaped ampersand in an attribute, a character outside
     * the BMP, a comment and nested elements, and export must keep each of them.
     */
    private static final String XML = "<r xmlns:p=\"urn:p\" a=\"1&amp;2\">"
	    + "<p:c>t\u00e9\ud83d\ude00</p:c><!--n--><d><e/></d></r>";

    /**
     * The DTD declares an element with an attribute list holding ID, defaulted and implied
     * attributes, a general entity, a parameter entity, a general entity that uses it, and a
     * notation; several of these are looked for by name after export or drop.
     */
    private static final String DTD = "<!ELEMENT r (c)*>\n<!ATTLIST r id ID #REQUIRED lang CDATA \"en\""
	    + " note CDATA #IMPLIED>\n<!ELEMENT c (#PCDATA)>\n<!ENTITY e \"v\">\n<!ENTITY % p \"P\">\n"
	    + "<!ENTITY f \"%p;\">\n<!NOTATION n SYSTEM \"n.exe\">\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BdXML bdxml = BdXMLEnvironment.getNativeEnvironment();

    private String path(String name) {
	return new File(tmp.getRoot(), name).getPath();
    }

    private BdXMLDB create(String name) throws Exception {
	return bdxml.createXMLDatabase(path(name), 0, 0L);
    }

    /**
     * normalizeDocument merges adjacent text nodes, so isEqualNode does not depend on how the
     * parser split the text.
     */
    private static Document parse(InputSource in) throws Exception {
	DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
	f.setNamespaceAware(true);
	Document doc = f.newDocumentBuilder().parse(in);
	doc.normalizeDocument();
	return doc;
    }

    private static Document parse(String xml) throws Exception {
	return parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Asks the named document's cursor for its DOM document interface; the node is used here only
     * while db is open.
     */
    private static Node stored(BdXMLDB db, String name) throws Exception {
	return (Node) db.lookupDocument(name).inspect(ObdaraIf.OBDARA_IF_DOM_DOCUMENT);
    }

    private static int code(BdXMLException e) {
	return e.getErrorCode();
    }

    @Test
    public void storedDocumentExportsToStringAndFilesThatParseBack() throws Exception {
	BdXMLDB db = create("export.db");
	db.importXMLFromBuffer(XML, "x");
	Document expected = parse(XML);

	// exportXML returns text when given only a node and writes a file when also given a path, and
	// a cursor's exportXML writes its whole document; all three parse back equal to the source.
	assertTrue(parse(bdxml.exportXML(stored(db, "x"))).isEqualNode(expected));
	bdxml.exportXML(stored(db, "x"), path("node.xml"));
	assertTrue(parse(new InputSource(path("node.xml"))).isEqualNode(expected));
	db.lookupDocument("x").exportXML(path("cursor.xml"));
	assertTrue(parse(new InputSource(path("cursor.xml"))).isEqualNode(expected));
	// A subtree declares the namespaces it uses.
	Node c = ((Document) stored(db, "x")).getDocumentElement().getFirstChild();
	// The root's first child is p:c, because the sample has no whitespace between tags.
	assertEquals("<p:c xmlns:p=\"urn:p\">t\u00e9\ud83d\ude00</p:c>", bdxml.exportXML(c));

	// A path inside a folder that does not exist makes the export throw IOException.
	try {
	    bdxml.exportXML(stored(db, "x"), path("missing/x.xml"));
	    fail();
	} catch (IOException expectedFailure) {
	}
	db.close();
    }

    @Test
    public void exportsAskTheSecurityManagerToWrite() throws Exception {
	final BdXMLDB db = create("denied.db");
	db.importXMLFromBuffer(XML, "x");
	final Node node = stored(db, "x");
	final String denied = path("denied.xml");
	// Each entry runs one of the three file exports, and all of them target the same denied path.
	Callable[] exports = {
	    () -> { bdxml.exportXML(node, denied); return null; },
	    () -> { db.lookupDocument("x").exportXML(denied); return null; },
	    () -> { db.exportDTD(denied); return null; } };
	// The manager refuses only a write permission on exactly the denied path and allows everything
	// else, so the rest of the test runs normally.
	System.setSecurityManager(new SecurityManager() {
	    public void checkPermission(Permission p) {
		if (p.equals(new FilePermission(denied, "write"))) {
		    throw new SecurityException(p.toString());
		}
	    }
	});
	try {
	    for (Callable export : exports) {
		try {
		    export.call();
		    fail();
		} catch (SecurityException expected) {
		}
	    }
	} finally {
	    // Runs even when an assertion in the loop fails, so later tests do not run under this
	    // manager.
	    System.setSecurityManager(null);
	}
	// The refusal came before any file was created.
	assertFalse(new File(denied).exists());
	db.close();
    }

    @Test
    public void indentIndentsNestedElementsBySpaces() throws Exception {
	BdXMLDB db = create("indent.db");
	db.importXMLFromBuffer("<r><c><e/></c></r>", "x");
	String flat = bdxml.exportXML(stored(db, "x"));
	// With no indent the tree is written on one line followed by a newline; the message argument
	// shows the actual text if the check fails.
	assertTrue(flat, flat.endsWith("<r><c><e/></c></r>\n"));
	// The int argument is the indent width: each nesting level adds three spaces, and every
	// element starts on its own line.
	String indented = bdxml.exportXML(stored(db, "x"), 3);
	assertTrue(indented, indented.endsWith("<r>\n   <c>\n      <e/>\n   </c>\n</r>\n"));
	// With width 1 the cursor export indents c by one space and e by two.
	db.lookupDocument("x").exportXML(path("x.xml"), 1);
	assertTrue(Files.readString(new File(path("x.xml")).toPath()).contains("\n <c>\n  <e/>"));
	db.close();
    }

    @Test
    public void importedDtdIsKeptExportedAndDropped() throws Exception {
	File other = tmp.newFile("other.dtd");
	// The second DTD adds element d and redeclares r's id attribute and entity e with a different
	// value.
	Files.writeString(other.toPath(),
		"<!ELEMENT d EMPTY>\n<!ATTLIST r id ID #REQUIRED>\n<!ENTITY e \"w\u00e9\">");
	BdXMLDB db = create("dtd.db");
	db.importDTDFromBuffer(DTD);
	// The imports add up: declarations from the buffer and from the file are both kept in the
	// database.
	db.importDTD(other.getPath());
	db.close();

	db = bdxml.openXMLDatabase(path("dtd.db"), 0);
	db.exportDTD(path("all.dtd"));
	String all = Files.readString(new File(path("all.dtd")).toPath());
	assertTrue(all, all.contains("<!ELEMENT d EMPTY>") && all.contains("<!NOTATION n SYSTEM \"n.exe\""));
	// The JDK reads the reopened, exported DTD: the entity imported last wins, the default is applied.
	Files.writeString(new File(path("doc.xml")).toPath(),
		"<!DOCTYPE r SYSTEM \"all.dtd\"><r id=\"i\">&e;&f;</r>");
	// doc.xml names all.dtd by a relative system id, which resolves next to doc.xml in the same
	// folder; &f; expands through %p to P.
	Document doc = parse(new InputSource(path("doc.xml")));
	assertEquals("w\u00e9P", doc.getDocumentElement().getTextContent());
	assertEquals("en", doc.getDocumentElement().getAttribute("lang"));

	// Dropping by the file's path removes d, the id attribute and entity e, none of which remains
	// from either source. Element c and attribute note from the buffer DTD stay.
	db.dropDTD(other.getPath());
	db.exportDTD(path("rest.dtd"));
	String rest = Files.readString(new File(path("rest.dtd")).toPath());
	assertFalse(rest,
		rest.contains("<!ELEMENT d") || rest.contains(" id ") || rest.contains("<!ENTITY e "));
	assertTrue(rest, rest.contains("<!ELEMENT c (#PCDATA)>") && rest.contains(" note CDATA #IMPLIED"));

	// With no argument every declaration is dropped, so the export writes an empty file.
	db.dropDTD();
	db.exportDTD(path("none.dtd"));
	assertEquals(0, new File(path("none.dtd")).length());
	db.close();
    }

    @Test
    public void malformedDtdGivesParseExceptionWithItsLine() throws Exception {
	BdXMLDB db = create("bad.db");
	try {
	    db.importDTDFromBuffer("<!ELEMENT r (c)*>\n<!ELEMENT c (#PCDATA)");
	    fail();
	} catch (SAXParseException e) {
	    assertEquals(2, e.getLineNumber());
	}
	db.close();
    }

    @Test
    public void abortRestoresDeletedDocumentAndEndKeepsImportedOne() throws Exception {
	BdXMLDB db = create("tx.db");
	db.importXMLFromBuffer(XML, "x");
	// false starts a writable transaction; inside it the delete is already visible to lookups.
	db.beginTransaction(false);
	db.lookupDocument("x").deleteDocument();
	db.importDTDFromBuffer(DTD);
	assertNull(db.lookupDocument("x"));
	// Abort undoes both changes: the document returns with the same content, and the DTD export is
	// empty.
	db.abortTransaction();
	assertTrue(parse(bdxml.exportXML(stored(db, "x"))).isEqualNode(parse(XML)));
	db.exportDTD(path("aborted.dtd"));
	assertEquals(0, new File(path("aborted.dtd")).length());

	db.beginTransaction(false);
	db.importXMLFromBuffer("<y/>", "y");
	db.endTransaction();
	// Written at the end of the transaction, before close.
	BdXMLDB second = bdxml.openXMLDatabase(path("tx.db"), BdXMLOpenFlags.BDXML_OF_READONLY);
	assertNotNull(second.lookupDocument("y"));
	second.close();
	db.close();
	db = bdxml.openXMLDatabase(path("tx.db"), 0);
	assertNotNull(db.lookupDocument("y"));
	assertNotNull(db.lookupDocument("x"));
	db.close();
    }

    @Test
    public void transactionErrorCodes() throws Exception {
	BdXMLDB db = create("codes.db");
	try {
	    // With no transaction active, end, abort and upgrade each fail with NO_TRANSACTION.
	    db.endTransaction();
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_NO_TRANSACTION, code(e));
	}
	try {
	    db.abortTransaction();
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_NO_TRANSACTION, code(e));
	}
	try {
	    db.upgradeTransaction();
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_NO_TRANSACTION, code(e));
	}
	// true starts a read-only transaction: a second begin fails with TRANSACTION_ACTIVE, and
	// writes fail with READ_ONLY until upgradeTransaction makes it writable.
	db.beginTransaction(true);
	try {
	    db.beginTransaction(false);
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_TRANSACTION_ACTIVE, code(e));
	}
	try {
	    db.importXMLFromBuffer("<z/>", "z");
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_READ_ONLY, code(e));
	}
	db.upgradeTransaction();
	db.importXMLFromBuffer("<z/>", "z");
	db.endTransaction();
	db.close();

	// On a read-only open only a read-only transaction can begin, and it cannot be upgraded.
	db = bdxml.openXMLDatabase(path("codes.db"), BdXMLOpenFlags.BDXML_OF_READONLY);
	try {
	    db.beginTransaction(false);
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_READ_ONLY, code(e));
	}
	db.beginTransaction(true);
	try {
	    db.upgradeTransaction();
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_READ_ONLY, code(e));
	}
	db.close();

	// A persistency flag passed as the open flags turns off transactions, so begin fails with
	// NOT_SUPPORTED.
	db = bdxml.openXMLDatabase(path("codes.db"), BdXMLPersistencyFlags.BDXML_PF_NO_TRANSACTIONS);
	try {
	    db.beginTransaction(false);
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_NOT_SUPPORTED, code(e));
	}
	db.close();
    }
}
