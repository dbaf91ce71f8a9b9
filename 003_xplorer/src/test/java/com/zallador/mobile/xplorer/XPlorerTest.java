/*
 * Tests the database browser: the accessor that lists and reads documents of a database file, the
 * viewer when listing fails, both start classes when the file chooser is cancelled, the chooser's
 * file filter and the tree viewer's selection. Database tests build a fresh file in a per-test
 * temporary folder. Modal dialogs are answered by a daemon thread that polls for a showing dialog
 * and acts on its first component in the event thread. The exit test installs a security manager
 * that turns System.exit into an exception carrying the exit status.
 */
package com.zallador.mobile.xplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdara.bdbe.xml.BdXMLCreateFlags;
import com.obdara.bdbe.xml.BdXMLDB;
import com.obdara.bdbe.xml.BdXMLEnvironment;
import com.obdara.bdbe.xml.BdXMLException;
import com.zallador.xtools.common.xmlutil.gui.xmltree.CommentTreeNode;
import com.zallador.xtools.common.xmlutil.gui.xmltree.DocumentTypeTreeNode;
import com.zallador.xtools.common.xmlutil.gui.xmltree.ElementTreeNode;
import com.zallador.xtools.common.xmlutil.gui.xmltree.XMLTree;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.security.Permission;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XPlorerTest {

    /**
     * One document holding a doctype, a top-level comment and one element, so the tree check can
     * see all three kinds of top-level node.
     */
    private static final String BOOK =
        "<!DOCTYPE book [<!ELEMENT book ANY>]><!-- notes --><book id=\"b1\">text</book>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates the database with the create-always flag under the temporary folder, which JUnit
     * deletes after each test, imports BOOK as "book" and an empty element as "note", and closes
     * it before returning the file.
     */
    private File makeDatabase() throws Exception {
        File file = new File(folder.getRoot(), "test.bdbe");
        BdXMLDB db = BdXMLEnvironment.getNativeEnvironment().createXMLDatabase(
              file.getAbsolutePath(), BdXMLCreateFlags.BDXML_CR_CREATE_ALWAYS, 0L);
        db.importXMLFromBuffer(BOOK, "book");
        db.importXMLFromBuffer("<note/>", "note");
        db.close();
        return file;
    }

    /**
     * Returns the classes of the root's children from the second on; for BOOK the expected result
     * is doctype, comment, element.
     */
    private static Class[] rootChildKinds(XMLTree tree) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        Class[] kinds = new Class[root.getChildCount() - 1];
        // child 0 is the "<?xml version?>" line the tree adds itself
        for (int i = 1; i < root.getChildCount(); i++) {
            kinds[i - 1] = root.getChildAt(i).getClass();
        }
        return kinds;
    }

    @Test
    public void accessorListsNamesAndShowsWholeDocument() throws Exception {
        MobileDBAccessor accessor = new MobileDBAccessor(makeDatabase());
        try {
            assertArrayEquals(new String[] {"book", "note"}, accessor.getDocumentNames());
            Document book = accessor.getDocument("book");
            assertEquals("b1", book.getDocumentElement().getAttribute("id"));
            // An unknown document name is expected to give null rather than throw.
            assertNull(accessor.getDocument("missing"));

            // the doctype and the top-level comment of a database document are shown too
            XMLTree tree = new XMLTree();
            tree.setRootNode(book);
            assertArrayEquals(new Class[] {DocumentTypeTreeNode.class, CommentTreeNode.class,
                ElementTreeNode.class}, rootChildKinds(tree));
        } finally {
            accessor.close();
        }
    }

    /** Once a dialog opens on a component of the kind, acts on that component in the event thread. */
    private static <T> void answer(final Class<T> kind, final Consumer<T> action) {
        // Polls up to 400 times, 50 ms apart, so about 20 s, then ends without acting.
        Thread thread = new Thread(() -> {
            for (int tries = 0; tries < 400; tries++) {
                for (Window window : Window.getWindows()) {
                    // a dialog still being built has no root pane, so only a showing one is asked
                    Container pane = window instanceof JDialog && window.isShowing() ? ((JDialog) window).getContentPane() : null;
                    if (pane != null && pane.getComponentCount() > 0
                        && kind.isInstance(pane.getComponent(0))) {
                        // Swing components are touched only on the event thread; a modal dialog
                        // keeps that thread's events running while the test thread is blocked in
                        // it, so the action runs.
                        SwingUtilities.invokeLater(() -> action.accept(kind.cast(pane.getComponent(0))));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread that never finds its dialog cannot keep the JVM running after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void viewerIsBuiltWhenListingFails() throws Exception {
        // Listing throws, driving the viewer down its failure path; the answer thread presses OK
        // on the error box, and the viewer must still be built, with an empty list of zero rows.
        MobileDBAccessor accessor = new MobileDBAccessor(makeDatabase()) {
            public String[] getDocumentNames() throws BdXMLException {
                throw new BdXMLException("listing failed");
            }
        };
        try {
            answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.OK_OPTION));
            assertEquals(0, new MobileDBViewer(accessor).listTree.getRowCount());
        } finally {
            accessor.close();
        }
    }

    @Test
    public void cancellingTheChooserAfterClickingADatabaseEnds() throws Exception {
        final File database = makeDatabase();
        // The empty checkPermission allows every other action, so only the exit check changes
        // behaviour while the manager is installed.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                // the frames' EXIT_ON_CLOSE asks too; only System.exit is refused
                for (StackTraceElement caller : new Throwable().getStackTrace()) {
                    if (caller.getMethodName().equals("exit")) {
                        throw new SecurityException("exit " + status);
                    }
                }
            }
        });
        try {
            // Each start class in turn shows a chooser, which the answer thread fills with the
            // database and then cancels; each is expected to call System.exit(0), seen here as the
            // SecurityException naming status 0.
            for (Runnable start : new Runnable[] {XPlorer::new, MobileXPlorer::new}) {
                answer(JFileChooser.class, chooser -> {
                    chooser.setSelectedFile(database);
                    chooser.cancelSelection();
                });
                try {
                    start.run();
                    fail("the database was opened");
                } catch (SecurityException expected) {
                    assertEquals("exit 0", expected.getMessage());
                }
            }
        } finally {
            // Removing the manager restores normal exits, and disposing every window, frames of
            // both starts included, leaves no windows for later tests.
            System.setSecurityManager(null);
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        }
    }

    @Test
    public void fileFilterListsDirectoriesAndDatabases() {
        MobileDBFileFilter filter = new MobileDBFileFilter();
        // Directories pass whatever their name; database files pass by extension, checked after
        // lower-casing the name.
        assertTrue(filter.accept(folder.getRoot()));
        assertTrue(filter.accept(new File("data.bdbe")));
        assertFalse(filter.accept(new File("data.xml")));
    }

    @Test
    public void treeViewerShowsSelectedDocument() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(BOOK)));
        // A new viewer shows no document until a list row is selected; selecting row 0 puts that
        // document's DOM into the XML tree.
        TreeViewer viewer = new TreeViewer(new MobileDocument[] {new MobileDocument("book", doc)});
        assertNull(viewer.xmlTree.getRootNode());
        viewer.listTree.setSelectionRow(0);
        assertEquals(doc, viewer.xmlTree.getRootNode());
    }
}
