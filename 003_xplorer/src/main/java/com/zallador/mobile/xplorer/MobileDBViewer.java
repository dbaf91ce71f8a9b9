/*
 * Shows the documents of one database side by side: their names on the left and the XML tree of
 * the selected one on the right. initGUI fills the name list once from the accessor's
 * getDocumentNames. Each selection change then makes valueChanged load that name's document
 * through getDocument and put it into the XMLTree. Database errors from either step are shown as a
 * stack-trace dialog rather than thrown.
 */
package com.zallador.mobile.xplorer;

import com.obdara.bdbe.xml.BdXMLException;
import com.zallador.xtools.common.xmlutil.gui.xmltree.XMLTree;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class MobileDBViewer
        extends JPanel
        implements TreeSelectionListener {

    protected JSplitPane splitPane = null;
    protected JTree listTree = null;
    protected XMLTree xmlTree = null;
    protected MobileDBAccessor accessor = null;


    /**
     * Create a <code>MobileDBViewer</code> instance.<br>
     *
     * @param accessor the accessor of the database to be displayed.
     */
    public MobileDBViewer(MobileDBAccessor accessor) {
        super(new BorderLayout());
        this.accessor = accessor;
        initGUI();

    }


    protected void initGUI() {
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        add(splitPane, BorderLayout.CENTER);

        try {
        // A JTree built from an array hides its root and makes one child node per name, so each
        // node's user object is the name string itself.
        listTree = new JTree(accessor.getDocumentNames());

        } catch (BdXMLException bdxmle) {
            displayException(bdxmle);
            // The viewer is still built, with an empty list.
            listTree = new JTree(new String[0]);
        }
        listTree.getSelectionModel().addTreeSelectionListener(this);
        // In a horizontal split the top component is the left pane and the bottom component the
        // right one.
        splitPane.setTopComponent(new JScrollPane(listTree));

        xmlTree = new XMLTree();
        splitPane.setBottomComponent(new JScrollPane(xmlTree));

    }


    /* (non-Javadoc)
     * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
     */
    public void valueChanged(TreeSelectionEvent tse) {
        TreePath treePath = tse.getNewLeadSelectionPath();
        // The lead path is null when the selection is cleared, and the document pane is emptied to
        // match.
        if (treePath == null) {
            xmlTree.setRootNode(null);
        } else {
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode) treePath.getLastPathComponent();
            // Each lookup makes the accessor release its previous cursor; a name with no matching
            // document gives null, which also empties the pane.
            try {
                xmlTree.setRootNode(
                      accessor.getDocument((String) node.getUserObject())
                );
            } catch (BdXMLException bdxmle) {
                displayException(bdxmle);
            }
        }

    }


    /**
     * This method will display the exception passed to it.
     *
     * @param e exception to be handled.
     */
    public void displayException(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        JOptionPane.showMessageDialog(this, trace.toString());

    }

}
