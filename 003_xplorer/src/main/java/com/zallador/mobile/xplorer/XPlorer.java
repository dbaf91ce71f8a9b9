package com.zallador.mobile.xplorer;

import com.obdara.bdbe.xml.BdXMLException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A simple Obdara Mobile XML database viewer.<br>
 */
public class XPlorer {

    /**
     * The chosen database file name is appended to this prefix to form the window title.
     */
    protected static final String TITLE = "Tamino Mobile DB Viewer - ";


    protected JFrame applicationFrame = null;
    protected MobileDBAccessor accessor = null;
    protected MobileDBViewer viewer = null;


    /**
     * Create a <code>XPlorer</code> instance.<br>
     */
    public XPlorer() {
        // Get the application frame
        applicationFrame = new JFrame();
        // Closing the window ends the JVM; nothing here calls accessor.close() first.
        applicationFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Let the user select the database to be opened
        File databaseFile = getDatabaseFile(getApplicationFrame());
        // A cancelled dialog yields null, so the application exits before opening anything.
        if (databaseFile == null) System.exit(0);

        // Create the Mobile DB viewer components
        try {

            // Open the database
            accessor = new MobileDBAccessor(databaseFile);

            // Add the mobile document viewer to the application
            viewer = new MobileDBViewer(accessor);
            // The viewer added without a constraint fills the centre of the content pane's
            // BorderLayout.
            applicationFrame.getContentPane().add(viewer);

            // Show the application and resize it as necessary
            applicationFrame.setSize(500, 300);
            // Only the file name goes into the title, not the full path.
            applicationFrame.setTitle(TITLE + databaseFile.getName());
            // Unlike MobileXPlorer the frame is not centred, so its placement is left to the
            // platform default.
            applicationFrame.setVisible(true);
        } catch (BdXMLException bdxmle) {
            // The modal dialog shows the trace first; the exit status is then 0, the same as for a
            // cancelled choice.
            displayException(bdxmle, getApplicationFrame());
            System.exit(0);
        }

    }


    /**
     * Get the application frame.<br>
     *
     * @return the application frame.
     */
    public JFrame getApplicationFrame() {
        return applicationFrame;

    }


    /**
     * Get the file denoting the database to be browsed.<br>
     * Using a file chooser dialog the user will be presented a simple
     * view on the file system to choose from.
     *
     * @param parentFrame the calling application frame.
     *
     * @return the file denoting the database.
     */
    public File getDatabaseFile(JFrame parentFrame) {
        // Create the apprpriate file chooser
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open database file");
        // The filter decides which files the chooser lists.
        fileChooser.setFileFilter(new MobileDBFileFilter());

        // Let the user select the file; a cancelled dialog gives null, even after a file was clicked
        if (fileChooser.showOpenDialog(parentFrame) != JFileChooser.APPROVE_OPTION) return null;

        // Return the selected file
        return fileChooser.getSelectedFile();

    }


    /**
     * This method will display the exception passed to it.<br>
     *
     * @param e exception to be handled.
     * @param parentFrame the calling application frame.
     */
    public void displayException(Exception e, JFrame parentFrame) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        JOptionPane.showMessageDialog(parentFrame, trace.toString());

    }


    /**
     * Tamino mobile database viewer.<br>
     *
     * @param args the array of start up arguments.
     */
    public static void main(String[] args) {
        // Create a new instance of the Mobile XML Viewer
        new XPlorer();

    }
    
}
