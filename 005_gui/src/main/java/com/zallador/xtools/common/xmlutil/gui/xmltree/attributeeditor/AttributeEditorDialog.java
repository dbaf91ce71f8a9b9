package com.zallador.xtools.common.xmlutil.gui.xmltree.attributeeditor;

import com.zallador.xtools.common.xmlutil.gui.xmltree.AttributeMap;
import com.zallador.xtools.common.xmlutil.gui.xmltree.XMLTree;
import com.zallador.xtools.common.xmlutil.gui.xmltree.attributeeditor.resources.AttributeEditorResource;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A dialog that contains an AttributeEditor along with OKButton, a CancelButton and optionally
 * an ApplyButton. Logic supporting the behaviour of the apply button has to be added by adding an ActionListener.
 * The edited AttributeMap contained in the AttributeEditorDialog can be obtained via
 * getAttributeMap() during the listener, or after the dialog is closed. To check whether the
 * cancel button was pressed, the method isCanceled() can be evaluated.
 *
 * <p>Most important methods: {@link #getAttributeMap()}</p>
 */
@SuppressWarnings("serial")

public class AttributeEditorDialog extends JDialog implements ActionListener 
{
  /** Insets for the components. */
  protected static final int INSETS = 5;
  
  /** The editor shown in the center of the dialog. */
  protected AttributeEditor atttributeEditor = null;
  
  /** The OK button. */
  protected JButton okButton = null; 
  
  /** The Cancel button. */
  protected JButton cancelButton = null;
  
  /** The Apply button. */
  protected JButton applyButton = null;

  /* The ActionListener to which the applies will be delegated. */
  protected ActionListener applyListener = null;
  
  /* Flag to indidate whether the dialog was canceled */
  protected boolean canceled = false;
  
  /**
   * Modal dialog with no default map and no apply listener, so no Apply button is shown.
   */
  public AttributeEditorDialog(Frame aParent, String title, AttributeMap initialAttributeMap) 
    throws ParserConfigurationException, SAXException, IOException
  {
    this(aParent, title, initialAttributeMap, null);
  }
  
  /**
   * Same as the Frame variant, but owned by another dialog.
   */
  public AttributeEditorDialog(Dialog aParent, String title, AttributeMap initialAttributeMap) 
    throws ParserConfigurationException, SAXException, IOException
  {
    this(aParent, title, initialAttributeMap, null);
  }
  
  /**
   * Modal dialog with defaults but no Apply button.
   */
  public AttributeEditorDialog(Frame aParent, String title, AttributeMap initialAttributeMap, AttributeMap defaultAttributeMap) 
    throws ParserConfigurationException, SAXException, IOException
  {
    this(aParent, title, initialAttributeMap, defaultAttributeMap, null);
  }

  public AttributeEditorDialog(Dialog aParent, String title, AttributeMap initialAttributeMap, AttributeMap defaultAttributeMap) 
    throws ParserConfigurationException, SAXException, IOException
  {
    this(aParent, title, initialAttributeMap, defaultAttributeMap, null);
  }

  /**
   * Modal dialog. A non-null applyListener adds an Apply button whose presses are forwarded to it.
   */
  public AttributeEditorDialog(
    Frame aParent, 
    String title, 
    AttributeMap initialAttributeMap, 
    AttributeMap defaultAttributeMap,
    ActionListener   applyListener
    ) 
    throws ParserConfigurationException, SAXException, IOException
  {
    this(aParent, title, true, initialAttributeMap, defaultAttributeMap, applyListener);
  }

  public AttributeEditorDialog(
    Dialog aParent, 
    String title, 
    AttributeMap initialAttributeMap, 
    AttributeMap defaultAttributeMap,
    ActionListener   applyListener
    ) 
    throws ParserConfigurationException, SAXException, IOException
 {
   this(aParent, title, true, initialAttributeMap, defaultAttributeMap, applyListener);
 }
  
  /**
   * Every constructor ends here or in its Dialog twin. The editor is built during construction, so
   * parser and I/O failures reach the caller.
   */
  public AttributeEditorDialog(
    Frame aParent, 
    String title, 
    boolean isModal,
    AttributeMap initialAttributeMap, 
    AttributeMap defaultAttributeMap,
    ActionListener   applyListener
    ) 
    throws ParserConfigurationException, SAXException, IOException
  {
    super(aParent, title, isModal);
    init(initialAttributeMap, defaultAttributeMap,applyListener);
  }

  public AttributeEditorDialog(
    Dialog aParent, 
    String title, 
    boolean isModal,
    AttributeMap initialAttributeMap, 
    AttributeMap defaultAttributeMap,
    ActionListener   applyListener
    ) 
    throws ParserConfigurationException, SAXException, IOException
  {
    super(aParent, title, isModal);
    init(initialAttributeMap, defaultAttributeMap,applyListener);
  }

  /**
   * The listener must be stored before initGUI, because initGUI reads it to decide whether to
   * create the Apply button.
   */
  protected void init(
    AttributeMap initialAttributeMap, 
    AttributeMap defaultAttributeMap,
    ActionListener applyListener
    ) throws IOException, SAXException, ParserConfigurationException
  {
    this.applyListener = applyListener;
    initGUI(initialAttributeMap, defaultAttributeMap);
  }
  
  protected void initGUI(AttributeMap initialAttributeMap, AttributeMap defaultAttributeMap) 
    throws ParserConfigurationException, SAXException, IOException
  {
    getContentPane().setLayout(new BorderLayout());
    // The two maps go to the editor unchanged. getAttributeMap later returns the editor's current
    // state, not necessarily initialAttributeMap.
    atttributeEditor = new AttributeEditor(initialAttributeMap, defaultAttributeMap);
    getContentPane().add(atttributeEditor, BorderLayout.CENTER);
    JPanel tPanel = new JPanel(new BorderLayout());
    // The top gap of 10 separates the buttons from the editor. The other three sides use INSETS.
    tPanel.setBorder(
      new EmptyBorder(10, INSETS, INSETS, INSETS)
      );
    getContentPane().add(tPanel, BorderLayout.SOUTH);
    Container buttonPanel = new Box(BoxLayout.X_AXIS);
    tPanel.add(buttonPanel, BorderLayout.CENTER);
    // Glue on both ends of the row keeps the buttons centred in the panel.
    buttonPanel.add(Box.createHorizontalGlue());
    okButton = new JButton(AttributeEditorResource.getString(AttributeEditorResource.OK));
    okButton.setMnemonic(AttributeEditorResource.getMnemonic(AttributeEditorResource.OK));
    okButton.addActionListener(this);
    buttonPanel.add(okButton);
    buttonPanel.add(Box.createHorizontalStrut(INSETS));
    cancelButton = new JButton(AttributeEditorResource.getString(AttributeEditorResource.CANCEL));
    cancelButton.setMnemonic(AttributeEditorResource.getMnemonic(AttributeEditorResource.CANCEL));
    cancelButton.addActionListener(this);
    buttonPanel.add(cancelButton);
    
    // The Apply button exists only when a listener was given at construction. Otherwise
    // applyButton stays null.
    if (getApplyListener() != null)
    {
      buttonPanel.add(Box.createHorizontalStrut(INSETS));
      applyButton = new JButton(AttributeEditorResource.getString(AttributeEditorResource.APPLY));
      applyButton.setMnemonic(AttributeEditorResource.getMnemonic(AttributeEditorResource.APPLY));
      applyButton.addActionListener(this);
      buttonPanel.add(applyButton);
    }
    buttonPanel.add(Box.createHorizontalGlue());
    // The dialog is sized to its content, and no location is set here.
    pack();
  }
  
  /**
    * Invoked when an action occurs.
    *
    * @param   anActionEvent  The action event to process.
    */
  public void actionPerformed(ActionEvent anActionEvent)
  {
    // Dispatch compares identity with the button fields. If applyButton is null, an event with a
    // null source would match it, and applyPressed would then do nothing because the listener is
    // null.
    if (anActionEvent.getSource() == okButton)
      okPressed(anActionEvent);
    else if (anActionEvent.getSource() == cancelButton)
      cancelPressed(anActionEvent);
    else if (anActionEvent.getSource() == applyButton)
      applyPressed(anActionEvent);
  }
  
  /**
    * Shows or hides the dialog.
    * 
    * @param visible whether to show or hide dialog
    */
  public void setVisible(boolean visible) 
  {
    // Reset on each show, so a dialog reused after Cancel reports isCanceled() false until Cancel
    // is pressed again.
    if (visible)
    {
      canceled = false;
    }
    super.setVisible(visible);
  }
  
  /**
    *
    * @param anActionEvent  The action event to process.
    */
  protected void okPressed(ActionEvent anActionEvent)
  {
    // OK only hides the dialog and leaves canceled false. Edits stay in the editor for
    // getAttributeMap.
    setVisible(false);
  }
  
  /**
    *
    * @param anActionEvent  The action event to process.
    */
  protected void cancelPressed(ActionEvent anActionEvent)
  {
    // The flag must be set before hiding. For a modal dialog, setVisible(false) releases the
    // caller's blocked setVisible(true), and the caller then reads isCanceled().
    canceled = true;
    setVisible(false);
  }
  
  /**
    *
    * @param anActionEvent  The action event to process.
    */
  protected void applyPressed(ActionEvent anActionEvent)
  {
    // This does not hide the dialog or change canceled. The listener reads the current state
    // through getAttributeMap.
    if (getApplyListener() != null)
      getApplyListener().actionPerformed(anActionEvent);
  }

  public ActionListener getApplyListener()
  {
    return this.applyListener;
  }
  
  /**
    * @return the edited map dependand on the current state of the AttributeEditorDialog.
    * This map can be evaluated after the dialog is closed or can be accessed from within
    * an apply listener.
    */
  public AttributeMap getAttributeMap()
  {
    // This reflects the editor at the moment of the call, so it also returns edits after Cancel.
    // Callers must check isCanceled() themselves.
    return atttributeEditor.getAttributeMap();
  }
  
  /**
    * @return the AttributeMap representing the defaults.
    */
  public AttributeMap getDefaultAttributeMap()
  {
    return atttributeEditor.getDefaultAttributeMap();
  }

  /**
   * True only if Cancel was pressed since the last setVisible(true). Closing the window by other
   * means leaves it false.
   */
  public boolean isCanceled()
  {
    return canceled;
  }
  
  
  /**
    * Main method for testing the class. Both AttributeMaps are printed to system out
    * after the dialog is closed.
    * @param args the command line parameters
    */
  public static void main(String[] args)
  {
    try
    {
      JFrame f = new JFrame();
      f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      
      final XMLTree tree = new XMLTree(); 
      f.getContentPane().add(tree);
      f.setVisible(true);
      
      final AttributeMap initialAttributeMap = new AttributeMap();
      
      // A one-element array lets the anonymous listener reach the dialog, which is assigned only
      // after the listener is created.
      final AttributeEditorDialog dialogReference[] = new AttributeEditorDialog[1];
      ActionListener anApplyListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          System.out.println("apply pressed");
          System.out.println(dialogReference[0].getAttributeMap());
          
          tree.setAttributeMap(dialogReference[0].getAttributeMap());
        }
      };
      final AttributeEditorDialog dialog = 
        new AttributeEditorDialog(
          f, 
          "Edit", 
          (AttributeMap)initialAttributeMap.clone(), 
          new AttributeMap(), 
          anApplyListener);
      dialogReference[0] = dialog;
      
      
      // The frame's tree shares the preview root node with the editor. Apply then pushes the
      // edited map into that tree.
      tree.setRootNode(dialog.atttributeEditor.previewXMLTree.getRootNode());
      tree.expandAll();
  
      f.pack();
      // The dialog is modal, so this blocks until OK or Cancel hides it. The lines below run only
      // after it closes.
      dialog.setVisible(true);
      
      
      AttributeMap editedAttributeMap = dialog.getAttributeMap();
      System.out.println("originalMap: " + initialAttributeMap);
      System.out.println("editedMap: " + editedAttributeMap);
      System.out.println("canceled: " + dialog.isCanceled());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  


}
