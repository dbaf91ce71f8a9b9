/*
 * Shows documents already held in memory instead of reading them from a database: their names on
 * the left and the selected document's XML tree on the right. Each MobileDocument appears in the
 * list through its toString, which gives its name. A selection change puts that object's DOM
 * document into the XMLTree.
 */
package com.zallador.mobile.xplorer;

import com.zallador.xtools.common.xmlutil.gui.xmltree.XMLTree;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeViewer
        extends JPanel
        implements TreeSelectionListener {

    protected JSplitPane splitPane = null;
    protected JTree listTree = null;
    protected XMLTree xmlTree = null;
    protected MobileDocument[] mobileDocuments = null;


    /**
     * Create a <code>TreeViewer</code> instance.<br>
     *
     * @param mobileDocuments the list of documents to be displayed.
     */
    public TreeViewer(MobileDocument[] mobileDocuments) {
        super(new BorderLayout());
        this.mobileDocuments = mobileDocuments;
        initGUI();

    }


    protected void initGUI() {
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        add(splitPane, BorderLayout.CENTER);

        // Each array element becomes a child of a hidden root, and that node's user object is the
        // MobileDocument itself.
        listTree = new JTree(mobileDocuments);
        listTree.getSelectionModel().addTreeSelectionListener(this);
        splitPane.setTopComponent(listTree);

        xmlTree = new XMLTree();
        splitPane.setBottomComponent(xmlTree);

    }


    /* (non-Javadoc)
     * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
     */
    public void valueChanged(TreeSelectionEvent tse) {
        TreePath treePath = tse.getNewLeadSelectionPath();
        if (treePath == null) {
            // A cleared selection leaves no lead path, so the XML pane is emptied.
            xmlTree.setRootNode(null);
        } else {
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode) treePath.getLastPathComponent();
            // The cast relies on every visible node holding a MobileDocument, which the array
            // constructor of the list tree provides.
            xmlTree.setRootNode(
                ((MobileDocument)node.getUserObject()).getDocument());
        }

    }
}
