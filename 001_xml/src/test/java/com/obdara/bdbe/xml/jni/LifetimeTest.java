/*
 * Tests when the native-backed wrappers stop working. Each test builds a database file in a JUnit
 * temporary folder, imports one small document, and then releases or closes wrappers in a set
 * order. It checks the outcome by reading the implementation field cObjectID and by expecting
 * IllegalStateException on use. The order of the release calls is what each test checks, so
 * reordering them changes the test's meaning.
 */
package com.obdara.bdbe.xml.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.obdara.bdbe.xml.BdXMLCreateFlags;
import com.obdara.bdbe.xml.BdXMLCursor;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLEnvironment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Lifetime rules of the wrappers: a released wrapper refuses use, and a database stays open until
 * its BdXMLDB is released or closed.
 */
public class LifetimeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BdXMLDBImpl create(File file) throws Exception {
		// The cast to BdXMLDBImpl exposes cObjectID and release() to the tests. tmp.newFile() has
		// already created the file, and the create flag is given that existing path.
		return (BdXMLDBImpl)BdXMLEnvironment.getEnvironment().createXMLDatabase(
				file.getPath(), BdXMLCreateFlags.BDXML_CR_CREATE_ALWAYS, 0L);
	}

	private static void assertReleased(BdXMLCursor cursor) throws Exception {
		// A released cursor has a zero cObjectID, and any call on it, here getName, must throw
		// IllegalStateException. Reaching fail means the wrapper still acted.
		assertEquals(0L, ((BdXMLCursorImpl)cursor).cObjectID);
		try {
			cursor.getName();
			fail("released cursor was used");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void releasingTheLastCursorLeavesAHeldDatabaseOpen() throws Exception {
		BdXMLDBImpl db = create(tmp.newFile());
		BdXMLCursor cursor = db.importXMLFromBuffer("<a/>", "doc");
		cursor.release();
		assertReleased(cursor);

		// db still holds the database after its only cursor was released, so it can open a new
		// cursor on the same stored document.
		cursor = db.lookupDocument("doc");
		assertEquals("doc", cursor.getName());
		cursor.release();
		// With no cursor left, releasing db leaves the database wrapper itself refusing use.
		db.release();
		try {
			db.lookupDocuments();
			fail("released database was used");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void releasedDatabaseClosesWithItsLastCursor() throws Exception {
		BdXMLDBImpl db = create(tmp.newFile());
		BdXMLCursor cursor = db.importXMLFromBuffer("<a/>", "doc");
		BdXMLCursor other = db.lookupDocument("doc");
		// getXMLDatabase hands back the very object db, so the two release calls below both land
		// on one wrapper.
		BdXMLDB same = ((BdXMLCursorImpl)cursor).getXMLDatabase();
		assertSame(db, same);
		((BdXMLDBImpl)same).release();
		db.release();

		other.release();
		// After both releases the remaining cursor still reads its document, so open cursors keep
		// the database open.
		assertEquals("doc", cursor.getName());
		cursor.release();
		// Only once the last cursor is released does the database's cObjectID drop to zero.
		assertEquals(0L, db.cObjectID);
	}

	@Test
	public void closingTheDatabaseReleasesWhatIsLiveOnItAndWritesIt() throws Exception {
		File file = tmp.newFile();
		BdXMLDBImpl db = create(file);
		BdXMLCursor cursor = db.importXMLFromBuffer("<a/>", "doc");
		db.close();
		// close released the cursor without cursor.release() being called.
		assertEquals(0L, ((BdXMLCursorImpl)cursor).cObjectID);

		// Reopening with flags 0 and finding "doc" shows that close wrote the import to the file.
		BdXMLDB reopened = BdXMLEnvironment.getEnvironment().openXMLDatabase(file.getPath(), 0);
		cursor = reopened.lookupDocument("doc");
		assertEquals("doc", cursor.getName());
		reopened.close();
	}
}
