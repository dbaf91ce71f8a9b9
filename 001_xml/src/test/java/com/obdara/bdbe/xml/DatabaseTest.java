/*
 * Exercises the native XML database through its public calls. Each test creates a database file in
 * a per-test temporary folder, imports documents from files or strings, walks them with a document
 * cursor, and often closes and reopens the file to see what persisted. Refusals are checked by
 * comparing the caught BdXMLException's error code with a BdXMLErrorCodes constant. The cases are
 * missing, foreign and duplicate files, duplicate or malformed documents, exclusive opens and
 * read-only opens.
 */
package com.obdara.bdbe.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

/**
 * Databases, import and document cursors through the native environment.
 */
public class DatabaseTest {
    /**
     * JUnit makes a fresh folder for each test and removes it afterwards, so the tests can reuse
     * database file names.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every database in these tests is created and opened through this one environment object.
     */
    private final BdXML bdxml = BdXMLEnvironment.getNativeEnvironment();

    /**
     * Resolves a bare name against the temporary folder; the file need not exist, which the
     * missing-database case relies on.
     */
    private String path(String name) {
	return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Flags 0 and 0L make a plain create, which fails with ERROR_BDXML_DB_EXISTS if the file is
     * already there.
     */
    private BdXMLDB create(String name) throws Exception {
	return bdxml.createXMLDatabase(path(name), 0, 0L);
    }

    /**
     * Starts with selectFirst and advances while selectNext returns true; an empty database gives
     * an empty list because selectFirst returns false.
     */
    private static List<String> names(BdXMLDB db) throws Exception {
	List<String> names = new ArrayList<String>();
	BdXMLCursor cursor = db.lookupDocuments();
	for (boolean on = cursor.selectFirst(); on; on = cursor.selectNext()) {
	    names.add(cursor.getName());
	}
	return names;
    }

    /**
     * Callers only pass exceptions already caught as BdXMLException; the cast lets the helper take
     * any Exception.
     */
    private static int code(Exception e) {
	return ((BdXMLException) e).getErrorCode();
    }

    @Test
    public void importedDocumentsOutliveCloseAndDeletedOnesDoNot() throws Exception {
	File a = tmp.newFile("a.xml"), b = tmp.newFile("b.xml");
	Files.writeString(a.toPath(), "<a/>");
	Files.writeString(b.toPath(), "<?xml version=\"1.0\"?>\n<b><c x=\"1\"/></b>");
	BdXMLDB db = create("round.db");
	// importXML returns a cursor on the new document, so getName gives back the name it was stored
	// under.
	assertEquals("a", db.importXML(a.getPath(), "a").getName());
	// The name holds a non-ASCII letter and a surrogate pair, checking that names survive storage
	// and reopening unchanged.
	db.importXML(b.getPath(), "b\u00fc\ud83d\ude00");
	assertEquals(List.of("a", "b\u00fc\ud83d\ude00"), names(db));
	// lookupDocument gives a cursor on one named document, and deleteDocument removes that
	// document through it.
	db.lookupDocument("a").deleteDocument();
	assertEquals(List.of("b\u00fc\ud83d\ude00"), names(db));
	db.close();

	// After reopening, the deletion has persisted along with the import, and lookupDocument
	// returns null for the deleted name rather than throwing.
	db = bdxml.openXMLDatabase(path("round.db"), 0);
	assertEquals(List.of("b\u00fc\ud83d\ude00"), names(db));
	assertNotNull(db.lookupDocument("b\u00fc\ud83d\ude00"));
	assertNull(db.lookupDocument("a"));
	db.close();
    }

    @Test
    public void cursorMovesStopAtBothEnds() throws Exception {
	BdXMLDB db = create("moves.db");
	// A cursor over an empty database still exists, but it has no first position.
	BdXMLCursor empty = db.lookupDocuments();
	assertNotNull(empty);
	assertFalse(empty.selectFirst());
	for (String n : new String[] { "x", "y", "z" }) {
	    db.importXMLFromBuffer("<" + n + "/>", n);
	}
	BdXMLCursor cursor = db.lookupDocuments();
	assertTrue(cursor.selectLast());
	assertEquals("z", cursor.getName());
	// Moving back from z lands on y, which is then deleted; the cursor stays usable and selectNext
	// still reaches z.
	assertTrue(cursor.selectPrevious());
	cursor.deleteDocument();
	assertTrue(cursor.selectNext());
	assertEquals("z", cursor.getName());
	assertFalse(cursor.selectNext());
	// A cursor from lookupDocument covers only x, so selectNext fails past it; that failed move
	// does not lose the position, since selectPrevious returns to x.
	BdXMLCursor single = db.lookupDocument("x");
	assertTrue(single.selectFirst());
	assertFalse(single.selectNext());
	assertTrue(single.selectPrevious());
	assertEquals("x", single.getName());
	db.close();
    }

    @Test
    public void openAndCreateRefusals() throws Exception {
	try {
	    bdxml.openXMLDatabase(path("missing.db"), 0);
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_DB_NOT_FOUND, code(e));
	}
	// A file that exists but holds plain XML is refused as NOT_XMLDATABASE, not as DB_NOT_FOUND.
	Files.writeString(tmp.newFile("other.xml").toPath(), "<html/>");
	try {
	    bdxml.openXMLDatabase(path("other.xml"), 0);
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_NOT_XMLDATABASE, code(e));
	}
	create("twice.db").close();
	try {
	    create("twice.db");
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_DB_EXISTS, code(e));
	}
	// CREATE_ALWAYS lets the create replace the existing file; TRACK, OR-ed in as a bit, makes
	// isTracked report true.
	BdXMLDB db = bdxml.createXMLDatabase(path("twice.db"),
		BdXMLCreateFlags.BDXML_CR_CREATE_ALWAYS | BdXMLCreateFlags.BDXML_CR_TRACK, 0L);
	assertTrue(db.isTracked());
	db.close();
    }

    @Test
    public void importRefusals() throws Exception {
	BdXMLDB db = create("import.db");
	db.importXMLFromBuffer("<a/>", "doc");
	try {
	    db.importXMLFromBuffer("<b/>", "doc");
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_DOCUMENT_EXISTS, code(e));
	}
	try {
	    db.importXMLFromBuffer("<a>\n <b>\n</a>", "bad");
	    fail();
	} catch (SAXParseException e) {
	    assertEquals(3, e.getLineNumber());
	}
	// The failed import leaves nothing behind under its name.
	assertNull(db.lookupDocument("bad"));
	assertNull(db.lookupDocument("unknown"));
	db.close();
    }

    @Test
    public void aCloseThatChangedNothingKeepsTheOtherOpensWork() throws Exception {
	BdXMLDB db = create("lib.db");
	db.importXMLFromBuffer("<book/>", "book");
	db.close();
	// Both opens share the file; first adds a document and closes, then second closes without
	// changes, and the reopen shows that second's close did not discard first's import.
	BdXMLDB first = bdxml.openXMLDatabase(path("lib.db"), 0);
	BdXMLDB second = bdxml.openXMLDatabase(path("lib.db"), 0);
	first.importXMLFromBuffer("<extra/>", "extra");
	first.close();
	second.close();
	db = bdxml.openXMLDatabase(path("lib.db"), 0);
	assertEquals(List.of("book", "extra"), names(db));
	db.close();
    }

    @Test
    public void anExclusiveOpenAndAnyOtherOpenRefuseEachOther() throws Exception {
	create("ex.db").close();
	// Each row is {first open flags, second open flags}: a plain open refuses a later exclusive
	// one, and an exclusive open refuses a later read-only one.
	int[][] orders = { { 0, BdXMLOpenFlags.BDXML_OF_EXCLUSIVE },
		{ BdXMLOpenFlags.BDXML_OF_EXCLUSIVE, BdXMLOpenFlags.BDXML_OF_READONLY } };
	for (int[] flags : orders) {
	    BdXMLDB open = bdxml.openXMLDatabase(path("ex.db"), flags[0]);
	    try {
		bdxml.openXMLDatabase(path("ex.db"), flags[1]);
		fail();
	    } catch (BdXMLException e) {
		assertEquals(BdXMLErrorCodes.ERROR_BDXML_CONCURRENCY_CONFLICT, code(e));
	    }
	    open.close();
	    // Once the first open is closed, the same second open succeeds, so the refusal came from
	    // the live open.
	    bdxml.openXMLDatabase(path("ex.db"), flags[1]).close();
	}
    }

    @Test
    public void readOnlyDatabaseRefusesChanges() throws Exception {
	BdXMLDB db = create("ro.db");
	db.importXMLFromBuffer("<a/>", "a");
	db.close();
	// Both the import and the delete on a read-only open fail with READ_ONLY, and neither takes
	// effect.
	db = bdxml.openXMLDatabase(path("ro.db"), BdXMLOpenFlags.BDXML_OF_READONLY);
	try {
	    db.importXMLFromBuffer("<b/>", "b");
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_READ_ONLY, code(e));
	}
	try {
	    db.lookupDocument("a").deleteDocument();
	    fail();
	} catch (BdXMLException e) {
	    assertEquals(BdXMLErrorCodes.ERROR_BDXML_READ_ONLY, code(e));
	}
	assertEquals(List.of("a"), names(db));
	db.close();
    }
}
