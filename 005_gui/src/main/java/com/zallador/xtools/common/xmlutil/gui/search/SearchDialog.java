package com.zallador.xtools.common.xmlutil.gui.search;

import com.zallador.common.resourceutilities.DefaultXMLResourceBundleFailureHandler;
import com.zallador.common.resourceutilities.XMLResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Search Dialog.
 * 
 * This Dialog implementation provides the ability to search for a given string
 * within a given TextSearchable.
 * 
 */
public class SearchDialog extends JDialog {

    /** Name of properties file with the localized messages. */
    protected static final String MESSAGES =
        "com.zallador.xtools.common.xmlutil.gui.search.resources.messages";

    /**
     * This key is not used by any method in this class.
     */
    protected static final String EXCEPTION_OCCURRED = "ExceptionOccurred";

    protected static final String SEARCH_STRING_NOT_FOUND =
        "searchStringNotFound";

    protected static final String END_OF_FILE = "endOfFilePassed";

    protected static final String BEGIN_OF_FILE = "beginOfFilePassed";

    /** Name of properties file with the localized strings. */
    protected static final String RESOURCE =
        "com.zallador.xtools.common.xmlutil.gui.search.resources.searchdialog";

    /** Key prefix for the dialog itself. */
    protected static final String SEARCH_DIALOG = "searchDialog";

    /** Key for the title of the dialog. */
    protected static final String SEARCH_DIALOG_TITLE = "searchDialogTitle";

    /** Key for the label of the find text field. */
    protected static final String SEARCH_FOR = "searchFor";

    /** Key for the title of the options panel. */
    protected static final String OPTIONS = "options";

    /** Key for the label of the case sensitivity checkbox. */
    protected static final String CASE_SENSITIVE = "caseSensitive";

    /** Key for the label of the forward search button. */
    protected static final String FIND_NEXT = "findNext";

    /** Key for the label of the backward search button. */
    protected static final String FIND_PREVIOUS = "findPrevious";

    /** Key for the label of the close button. */
    protected static final String CLOSE = "close";

    /** Suffix for the name of a GUI elements accessible name. */
    public static final String ACCESSIBLE_NAME_SUFFIX = "_accessibleName";

    /** Suffix for the name of a GUI elements accessible description. */
    public static final String ACCESSIBLE_DESCRIPTION_SUFFIX =
        "_accessibleDescription";

    /** Suffix for the name of a GUI elements mnemonic. */
    public static final String MNEMONIC_SUFFIX = "_mnemonic";

    /** Size of the insets. */
    protected static final int INSETS = 5;

    /**
     * Default failure handler for ui components using the
     * XMLResourceBundle.getBundle() method.
     */
    protected static final DefaultXMLResourceBundleFailureHandler FAILURE_HANDLER =
        new DefaultXMLResourceBundleFailureHandler();


    /**
     * Stays null until setTextSearchable is called, and the find actions do nothing while it is
     * null.
     */
    protected TextSearchable textSearchable = null;

    /**
     * The only matcher owned by this dialog. The checkbox listener changes its case mode in place,
     * so later searches use the new setting.
     */
    protected DefaultTextMatcher textMatcher = null;

    protected JCheckBox caseSensitiveCheckbox = null;

    protected JTextField searchTextField = null;


    /**
     * Construct modeless searcher, as child of dialog.
     * 
     * @param owner parent for the searcher
     */
    public SearchDialog(Dialog owner) {

        // The title is looked up before super runs, so this lookup is static and does not use the
        // dialog instance.
        this(owner, getStringResource(RESOURCE, SEARCH_DIALOG_TITLE));
    }

    /**
     * Construct modeless searcher, as child of dialog.
     * 
     * @param owner parent for the searcher
     * @param title the window title for the dialog
     */
    public SearchDialog(Dialog owner, String title) {
        // false makes the dialog modeless, so the owner window stays usable while searching.
        super(owner, title, false);
        initGui();
    }

    /**
     * Construct modeless searcher, as child of frame.
     * 
     * @param owner parent for the searcher
     */
    public SearchDialog(Frame owner) {

        this(owner, getStringResource(RESOURCE, SEARCH_DIALOG_TITLE));
    }

    /**
     * Construct modeless searcher, as child of frame.
     * 
     * @param owner parent for the searcher
     * @param title the window title for the dialog
     */
    public SearchDialog(Frame owner, String title) {
        super(owner, title, false);
        initGui();
    }

    /**
     * Gets the text searched.
     * 
     * @return the text searchable
     */
    public TextSearchable getTextSearchable() {
        return textSearchable;
    }

    /**
     * Sets the text to search.
     * 
     * @param textSearchableIn the text searchable
     */
    public void setTextSearchable(TextSearchable textSearchableIn) {
        this.textSearchable = textSearchableIn;
    }

    /**
     * initGui.
     */
    protected void initGui() {

        // Each label, mnemonic and description below is a key in the RESOURCE bundle. It is built
        // from a base key plus the suffix constants.
        getAccessibleContext().
         setAccessibleDescription(getAccessibleDescription(SEARCH_DIALOG));

        this.textMatcher = new DefaultTextMatcher();

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(INSETS, INSETS, INSETS, INSETS));
        this.getContentPane().add(mainPanel);

        JPanel centerPanel = new JPanel(new BorderLayout(INSETS, INSETS));
        mainPanel.add(centerPanel, BorderLayout.CENTER);

        JPanel searchForPanel = new JPanel(new BorderLayout(INSETS, 0));
        searchForPanel.setBorder(new EmptyBorder(0, INSETS, 0, INSETS));
        centerPanel.add(searchForPanel, BorderLayout.NORTH);

        JLabel searchForLabel = new JLabel(getStringResource(SEARCH_FOR));
        searchForLabel.setDisplayedMnemonic(getMnemonic(SEARCH_FOR));
        searchForLabel.getAccessibleContext().
         setAccessibleDescription(getAccessibleDescription(SEARCH_FOR));
        searchForPanel.add(searchForLabel, BorderLayout.WEST);

        this.searchTextField = new JTextField(15);
        this.searchTextField.setToolTipText(getAccessibleDescription(SEARCH_FOR));
        searchForLabel.setLabelFor(this.searchTextField);

        searchForPanel.add(this.searchTextField, BorderLayout.CENTER);

        JPanel optionsPanel = new JPanel(new BorderLayout());
        centerPanel.add(optionsPanel, BorderLayout.CENTER);
        optionsPanel.setBorder(new EmptyBorder(0, 0, 0, INSETS));

        JPanel caseSensitivePanel = new JPanel();
        caseSensitivePanel.setLayout(new BoxLayout(caseSensitivePanel,
            BoxLayout.Y_AXIS));
        optionsPanel.add(caseSensitivePanel, BorderLayout.CENTER);
        caseSensitivePanel.setBorder(new TitledBorder(getStringResource(OPTIONS)));

        this.caseSensitiveCheckbox = new JCheckBox(
          getStringResource(CASE_SENSITIVE));
        this.caseSensitiveCheckbox.setMnemonic(getMnemonic(CASE_SENSITIVE));
        this.caseSensitiveCheckbox.getAccessibleContext().
         setAccessibleDescription(getAccessibleDescription(CASE_SENSITIVE));
        // The checkbox starts from the matcher's default, true, so the GUI and the matcher agree
        // before any click.
        this.caseSensitiveCheckbox.setSelected(this.textMatcher.
         isCaseSensitive());
        this.caseSensitiveCheckbox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                textMatcher.setCaseSensitive(caseSensitiveCheckbox.isSelected());
            }
        });
        caseSensitivePanel.add(this.caseSensitiveCheckbox);

        // Three rows for the three buttons, stacked with INSETS spacing between them.
        JPanel buttonPanel = new JPanel(new GridLayout(3, 0, 0, INSETS));
        buttonPanel.setBorder(new EmptyBorder(0, INSETS, 0, 0));
        mainPanel.add(buttonPanel, BorderLayout.EAST);

        AbstractButton findNextButton = new JButton(getStringResource(FIND_NEXT));
        findNextButton.setMnemonic(getMnemonic(FIND_NEXT));
        findNextButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                findNext();
            }
        });
        buttonPanel.add(findNextButton);

        AbstractButton findPreviousButton = new JButton(
          getStringResource(FIND_PREVIOUS));
        findPreviousButton.setMnemonic(getMnemonic(FIND_PREVIOUS));
        findPreviousButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                findPrevious();
            }
        });
        buttonPanel.add(findPreviousButton);

        AbstractButton closeButton = new JButton(getStringResource(CLOSE));
        closeButton.setMnemonic(getMnemonic(CLOSE));
        closeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        buttonPanel.add(closeButton);

        // pack sizes the dialog to its content, so it must come after every component is added.
        pack();
    }

    /**
     * The search wraps once. If the search misses, the user is told, the position moves to the
     * start of the text, and the search runs one more time. "Not found" is reported only when the
     * second try also misses.
     */
    protected void findNext() {
        if (this.textSearchable != null) {
            boolean found = this.textSearchable.searchNext(
              this.searchTextField.getText(), this.textMatcher);
            if (!(found)) {
                this.displayMessage(END_OF_FILE);
                this.textSearchable.resetPosition(true);

                // Okay, attempt one more find.
                found = this.textSearchable.searchNext(
                  this.searchTextField.getText(), this.textMatcher);
                if (!(found)) {
                    this.displayMessage(SEARCH_STRING_NOT_FOUND,
                      this.searchTextField.getText());
                }
            }
        }
    }

    /**
     * This mirrors findNext but wraps to the end of the text. The final message uses the same
     * SEARCH_STRING_NOT_FOUND key.
     */
    protected void findPrevious() {
        if (this.textSearchable != null) {
            boolean found = this.textSearchable.searchPrevious(
              this.searchTextField.getText(), this.textMatcher);
            if (!(found)) {
                this.displayMessage(BEGIN_OF_FILE);
                this.textSearchable.resetPosition(false);

                // Okay, attempt one more find.
                found = this.textSearchable.searchPrevious(
                  this.searchTextField.getText(), this.textMatcher);

                if (!(found)) {
                    this.displayMessage(SEARCH_STRING_NOT_FOUND,
                      this.searchTextField.getText());
                }
            }
        }
    }

    /**
     * Displays a non-parameterized message from the MESSAGES resource bundle.
     * 
     * @param messageKey Key of message to display.
     */
    protected void displayMessage(String messageKey) {

        // The cast picks the array overload, which is needed because a bare null would match both
        // overloads.
        displayMessage(messageKey, (String[]) null);
    }

    /**
     * Displays a message from the MESSAGES resource bundle.
     * 
     * @param messageKey Key of message to display.
     * @param arg Argument to message to display.
     */
    protected void displayMessage(String messageKey, String arg) {
        String messageText = getStringResource(MESSAGES, messageKey);
        displayText(messageText, arg);
    }

    /**
     * Displays a message from the MESSAGES resource bundle.
     * 
     * @param messageKey Key of message to display.
     * @param args Arguments to message to display.
     */
    protected void displayMessage(String messageKey, String[] args) {

        String messageText = getStringResource(MESSAGES, messageKey);
        displayText(messageText, args);
    }

    /**
     * Displays a non-parameterized message. The message text is presented in a
     * message dialog.
     * 
     * @param text Text to display.
     */
    protected void displayText(String text) {
        displayText(text, (String[]) null);
    }

    /**
     * Displays a parameterized message. The message text is presented in a
     * message dialog.
     * 
     * @param text Text to display.
     * @param arg Replacement-text argument used in MessageFormat
     *            pattern-replacement.
     */
    protected void displayText(String text, String arg) {
        // A null single argument shows the text unformatted instead of passing an array holding
        // null to MessageFormat.
        if (arg != null) {
            String[] args = new String[] {arg};
            displayText(text, args);
        } else {
            displayText(text, (String[]) null);
        }
    }

    /**
     * Displays a parameterized message. The message text is presented in a
     * message dialog.
     * 
     * @param text Text to display.
     * @param args Array of replacement-text arguments used in MessageFormat
     *            pattern-replacement.
     */
    protected void displayText(String text, String[] args) {

        String messageText = text;

        // The text goes through MessageFormat only when arguments are given, so quotes and braces
        // in a message with no arguments show as written.
        if (args != null) {
            MessageFormat messageFormat = new MessageFormat(messageText);
            messageText = messageFormat.format(args);
        }

        // The message dialog is modal and has this search dialog as its parent. The wrap steps in
        // findNext and findPrevious wait until it is closed.
        JOptionPane.showMessageDialog(this, messageText, "",
          JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Find the resource string given by the resourceKey in the the resource
     * bundle given by resourceBundleName and returns the string.
     * 
     * @param resourceBundleName The resource bundle that contains the named
     *            class
     * @param resourceKey Name of resource
     * @return String resource as a String
     */
    public static String getStringResource(String resourceBundleName, String resourceKey) {

        XMLResourceBundle resourceBundle = null;

        // The bundle is fetched again on every lookup, with null in the two middle arguments.
        // Failures go to the shared FAILURE_HANDLER.
        resourceBundle = (XMLResourceBundle)XMLResourceBundle.getBundle(resourceBundleName, null, null,
          FAILURE_HANDLER);

        return resourceBundle.getString(resourceKey);
    }

    /**
     * getStringResource.
     * 
     * @param resourceKey String
     * @return String
     */
    public static String getStringResource(String resourceKey) {
        return getStringResource(RESOURCE, resourceKey);
    }

    /**
     * getAccessibleName.
     * 
     * @param resourceKey String
     * @return String
     */
    public static String getAccessibleName(String resourceKey) {
        // For example, SEARCH_FOR becomes the key "searchFor_accessibleName".
        return getStringResource(resourceKey + ACCESSIBLE_NAME_SUFFIX);
    }

    /**
     * getAccessibleDescription.
     * 
     * @param resourceKey String
     * @return String
     */
    public static String getAccessibleDescription(String resourceKey) {
        return getStringResource(resourceKey + ACCESSIBLE_DESCRIPTION_SUFFIX);
    }

    /**
     * getMnemonic.
     * 
     * @param resourceKey String
     * @return char
     */
    public static char getMnemonic(String resourceKey) {
        // Only the first character of the resource is used, and an empty value makes charAt throw.
        return getStringResource(resourceKey + MNEMONIC_SUFFIX).charAt(0);
    }

    /* Test main for Search Dialog. */

    /**
     * main.
     * 
     * @param argv String[]
     */
    public static void main(String[] argv) {
        // This demo frame exits the JVM when closed, so the dialog goes away with it.
        JFrame parent = new JFrame();
        parent.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JTextArea textArea = new JTextArea();
        parent.getContentPane().add(textArea);
        parent.setSize(200, 300);
        parent.setVisible(true);

        SearchDialog searchDialog = new SearchDialog(parent);
        searchDialog.setTextSearchable(
          new JTextComponentTextSearcher(textArea));
        searchDialog.setVisible(true);
    }
}
