/*
 * Builds a settings panel, kept as one lazily created shared instance, with up to three sections
 * for local print logging, PMS notification and debug logging; configuration flags choose which
 * sections appear. loadSettings copies a DirectorSettings object into the widgets, validateInput
 * checks them and can create missing directories, and saveSettings copies the widget values back
 * into a DirectorSettings object. Each checkbox, button and the level combo box is wired to a
 * listener object that is handed this tab. testPmsNotification builds a sample document, runs a
 * notification task on the calling thread with any unsaved dialog settings applied, and reports
 * the outcome in a message box.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.DestinationList;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.IntegerRangeField;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.common.util.PathConverter;
import com.sollavik.focus.director.PmsNotificationTask;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The DirectorLogTab class contains UI components relating to the storing of logged information in the Director configuration.
 */
public class DirectorLogTab extends JPanel {
public static final long serialVersionUID = 1L;

/**
 * When true, loadSettings disables the editable widgets whatever the loaded values are.
 */
protected boolean readOnly = false;

protected LocalizedStrings uistrings;

/**
 * Shared instance set by getInstance; the browse action also uses it as the parent of its
 * directory chooser.
 */
protected static DirectorLogTab instance;

/**
 * Created lazily by getLevelComboBox and never reset, so a rebuild reuses the same box, its items
 * and its listener.
 */
JComboBox levelComboBox;
/**
 * Built by createBrowseAction, which must run before createDebugLogPanel because the directory
 * button is constructed from this action.
 */
private Action browseAction;
JTextField debugLogDirectoryTextField;
IntegerRangeField fileSizeField;
IntegerRangeField totalSizeField;

private JCheckBox enablePMSCheckBox;
private JLabel     schemeLabel;
private JLabel     addressLabel;
private JComboBox  schemeComboBox;
private JTextField addressTextField;
private JButton    testPMSButton;

private JCheckBox enablePrintLogCheckBox;
private JTextField printLogDirectoryTextField;
private JButton browseForPrintLogDirectoryButton;
private JLabel printLogDirectoryLabel;

/**
 * The constructor is called from the getInstance method when the instance of this class is first requested
 */
protected DirectorLogTab() {
    super();
    buildLayout();
}
/**
 * Builds the layout and UI components. It is invoked from the constructor, and from the public
 * rebuild method to enable the panel contents to be rebuilt without creating a new instance.
 */
private void buildLayout() {
    // Clearing the panel first lets rebuild call this again without adding a second copy of every
    // section.
    this.removeAll();
    // The strings must be loaded before any panel is created, because every label and border title
    // is read from them.
    initUiStrings();
    createBrowseAction();
    
    JPanel printLogPanel = createPrintLogPanel();
    JPanel pmsPanel = createPmsPanel();
    JPanel debugLogPanel = createDebugLogPanel();
    
    printLogPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    pmsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    debugLogPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    
    // The box layout is set after the three panels are built because createDebugLogPanel also sets
    // this panel's layout; setting it here makes the vertical box layout the one in effect.
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
    // Every section defaults to visible. If reading the store throws, any flag not yet read keeps
    // this default, so a failure on the first read shows all three sections.
    boolean showPrintLog = true;
    boolean showPms = true;
    boolean showDebugLog = true;
    
    try {
        showPrintLog = ConfigManager.getStore().getBoolean(ConfigSettings.enablePrintLoggingPanel);
        showPms = ConfigManager.getStore().getBoolean(ConfigSettings.enablePMSPanel);
        showDebugLog = ConfigManager.getStore().getBoolean(ConfigSettings.enableDebugLogPanel);
    }
    catch (Throwable t) { }
    
    // Glue is added before and after each visible section, so spare height is shared out between
    // the sections instead of collecting at the bottom.
    this.add(Box.createVerticalGlue());
    
    if (showPrintLog) {
        this.add(printLogPanel);
        this.add(Box.createVerticalGlue());
    }
    
    if (showPms) {
        this.add(pmsPanel);
        this.add(Box.createVerticalGlue());
    }
    
    if (showDebugLog) {
        this.add(debugLogPanel);
        this.add(Box.createVerticalGlue());
    }
}

/**
 * Create the pmsPanel
 * @return pmsPanel
 */
private JPanel createPmsPanel() {
// One constraints object is reused for every component, so each field keeps its last value until
// it is set again; that is why gridwidth, weightx and fill are reset before the later components.
GridBagLayout layout = new GridBagLayout();
GridBagConstraints c = new GridBagConstraints();
    
    JPanel pmsPanel = new JPanel(layout);
    
    JLabel enablePMSLabel = new JLabel(uistrings.getString("EnablePMSNotificationLabel"));
    enablePMSCheckBox     = new JCheckBox();
    schemeLabel           = new JLabel(uistrings.getString("PMSNotificationSchemeLabel"));
    addressLabel          = new JLabel(uistrings.getString("PMSNotificationAddressLabel"));
    
    // The scheme is chosen here and kept apart from the address; saveSettings joins the two, and
    // loadSettings splits a stored URL back into them.
    schemeComboBox = new JComboBox();
    schemeComboBox.addItem("http://");
    schemeComboBox.addItem("https://");
    
    addressTextField = new JTextField(35);
    addressTextField.addMouseListener(ClipboardPopupListener.getInstance());
    
    testPMSButton = new JButton("Test");
    
    pmsPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(),uistrings.getString("PMSNotificationTitle")));
   
    c.insets = new Insets(2,2,2,2);
      
    c.anchor = GridBagConstraints.EAST;
    c.gridx = 0;
    c.gridy = 1;
    layout.setConstraints(enablePMSLabel,c);
    
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 1;
    layout.setConstraints(enablePMSCheckBox,c);

    /**** next row ****/
    
    c.anchor = GridBagConstraints.CENTER;
    c.gridx = 1;
    c.gridy = 2;
    layout.setConstraints(schemeLabel, c);
    
    c.anchor = GridBagConstraints.CENTER;
    c.gridx = 2;
    c.gridy = 2;
    c.gridwidth = 3;
    layout.setConstraints(addressLabel, c);

    /**** next row ****/

       c.anchor = GridBagConstraints.CENTER;
       c.gridx = 1;
       c.gridy = 3;
       c.gridwidth = 1;
       layout.setConstraints(schemeComboBox,c);
       
       c.anchor = GridBagConstraints.CENTER;
       c.gridx = 2;
       c.gridy = 3;
       c.gridwidth = 3;
       // The address field is the only component in this panel with horizontal weight, so it takes
       // any extra width when the panel widens.
       c.weightx = 1;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(addressTextField,c);
       
       c.anchor = GridBagConstraints.WEST;
       c.gridx = 6;
       c.gridy = 3;
       c.gridwidth = 1;
       // Weight and fill are cleared so the test button keeps its preferred size.
       c.weightx = 0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(testPMSButton,c);
       
    pmsPanel.add(enablePMSLabel);
    pmsPanel.add(enablePMSCheckBox);
    pmsPanel.add(schemeLabel);
    pmsPanel.add(addressLabel);
    pmsPanel.add(schemeComboBox);
    pmsPanel.add(addressTextField);
    pmsPanel.add(testPMSButton);
    
    enablePMSCheckBox.addActionListener(new PmsEnabledListener(this));

    testPMSButton.addActionListener(new TestPmsButtonListener(this));
    
    return pmsPanel;
}
/**
 * Enables or disables the scheme and address widgets and the test button to match the checkbox;
 * the checkbox itself is not changed. loadSettings also calls this so the widgets match freshly
 * loaded values.
 */
final void updatePmsEnabled() {
    boolean newVal = enablePMSCheckBox.isSelected();
    
    schemeLabel.setEnabled(newVal);
    addressLabel.setEnabled(newVal);
    schemeComboBox.setEnabled(newVal);
    addressTextField.setEnabled(newVal);
    testPMSButton.setEnabled(newVal);
}
/**
 * Runs synchronously on the calling thread: task.run is invoked directly rather than started on
 * another thread, so the wait cursor is shown until the task returns and the result dialog opens.
 */
final void testPmsNotification() {
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    
    //  Construct dummy test DocumentInfo object
    DocumentInfo doc = new DocumentInfo();
    doc.documentName = "Test Document";
    doc.userEmail = getUserEmail();
    doc.userUrl = "127.0.0.1";
    doc.pages = 1;
    doc.PTID = "0";
    doc.jobId = 0;
    doc.status = DocumentInfo.STATUS_PROCESSED;
    // System.currentTimeMillis returns milliseconds, so dividing by 1000 stores the time in whole
    // seconds.
    doc.timeProcessed = System.currentTimeMillis() / 1000;
    
    doc.pmsStatus = 1;
    doc.pmsClientUID = "PMS ClientUID Value";
    doc.pmsData = "PMS SessionMetaData Value";
    
    DestinationList destinations = DestinationList.getInstance();
    
    List selectedList = destinations.getDestinations();
    
    // With no destinations the document gets a fixed placeholder printer ID and a null
    // destination; otherwise the first destination in the list supplies both.
    if (selectedList == null || selectedList.size() == 0) {
        doc.sollavikID = "*test-printer-id*";
        doc.setDestination(null);
    }
    else {
        Destination first = (Destination)selectedList.get(0);
        doc.sollavikID = first.getPrinterId();
        doc.setDestination(first);
    }

    SettingsSession nonpersistentSettings = null;
    
    // If the director settings dialog has unsaved changes, apply them for the duration of the test.
    if (DirectorSettingsDialog.getInstance().hasUnsavedChanges()) {
        nonpersistentSettings = new SettingsSession();
        nonpersistentSettings.savePending();
    }
    
    //  Submit for PMS processing
    PmsNotificationTask task = new PmsNotificationTask(null, doc);
    
    // The pending settings are applied before this call and reverted only after it returns, so
    // they are in force just for the test and not after it.
    task.run();
    
    // Restore the original setting values if necessary
    if (nonpersistentSettings != null) {
        nonpersistentSettings.revertPending();
    }
    
    int status = task.getStatus();
    
    String response = null;
    boolean success = false;
    String message;

    // Only status 3 counts as success. Statuses 4, 5 and 6 have their own messages, and any other
    // final status is reported with its number; a status that is not final gives the current code
    // instead.
    if (task.isFinalStatus()) {
        switch(status) {
            case 4:
                message = "The PMSNotificationTask failed.";
                break;
            case 5:
                message = "The PMSNotificationTask failed to complete due to timeout.";
                break;
            case 6:
                message = "The PMSNotificationTask was aborted.";
                break;
            case 3:
                success = true;
                message = "The PMSNotificationTask completed successfully.";
                break;
            default:
                message = "The PMSNotificationTask completed with unexpected status code: " + status;
                break;
        }
    }
    else {
        message = "The PMSNotificationTask did not complete; current status code: " + status;
    }
    
    response = null;
    response = task.getResponseString();
    
    String msg;
    if (success) {
        msg = message;
    }
    else {
        msg = message;
    }
    
    // A response string is added to the message whether or not the task succeeded; success only
    // decides between the information icon and the error icon.
    if (response != null) {
        msg += "\n\nObtained response string:\n\n" + response;
    }
    
    // The cursor is put back before the dialog is shown, because showMessageDialog blocks until
    // the user closes it.
    setCursor(Cursor.getDefaultCursor());
    
    JOptionPane.showMessageDialog(this, msg, "Test PMS Notification", (success)?JOptionPane.INFORMATION_MESSAGE:JOptionPane.ERROR_MESSAGE);
}

/**
 * Returns the administrator ID from the configuration store. If the store cannot be reached or the
 * read throws, the built-in default is kept.
 */
private String getUserEmail() {
    String userEmail = "admin@pds";

    try {
        userEmail = ConfigManager.getStore().getString(ConfigSettings.administratorID);
    }
    catch (Throwable t) {
        // If can't fetch email address, just use the default
    }

    return userEmail;
}

/**
 * Create the printLogPanel
 * @return printLogPanel
 */

private JPanel createPrintLogPanel() {
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    
    JPanel printLogPanel = new JPanel(layout);
    
    //contents
    JLabel enableLocalPrintLogLabel = new JLabel(uistrings.getString("EnableLocalPrintLogLabel"));
    enablePrintLogCheckBox     = new JCheckBox();
    
    // Unlike the debug log section, this browse button gets a plain listener instead of a shared
    // Action.
    browseForPrintLogDirectoryButton = new JButton(uistrings.getString("ElipsesLabel"));
    browseForPrintLogDirectoryButton.setMargin(new Insets(0, 1, 0, 1));
    printLogDirectoryLabel = new JLabel(uistrings.getString("LocalPrintLogDirectory"));
    
    printLogDirectoryTextField = new JTextField(35);
    printLogDirectoryTextField.addMouseListener(ClipboardPopupListener.getInstance());
    
    printLogPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(),uistrings.getString("PrintLogLabel")));
   
    c.insets = new Insets(2,2,2,2);
      
    c.anchor = GridBagConstraints.EAST;
    c.gridx = 0;
    c.gridy = 0;
    layout.setConstraints(enableLocalPrintLogLabel,c);
    
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 0;
    layout.setConstraints(enablePrintLogCheckBox,c);

    /**** next row ****/
    
    c.anchor = GridBagConstraints.EAST;
    c.gridx = 0;
    c.gridy = 1;
    layout.setConstraints(printLogDirectoryLabel,c);
    
    // This row's constraints stay at gridwidth 3, weight 1 and horizontal fill until the browse
    // button resets them, so the directory field stretches and the button does not.
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 1;
    c.gridy = 1;
    c.gridwidth = 3;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    layout.setConstraints(printLogDirectoryTextField, c);
    
    // Browse Button
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 5;
    c.gridy = 1;
    c.gridwidth = 1;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    layout.setConstraints(browseForPrintLogDirectoryButton, c);

    printLogPanel.add(enableLocalPrintLogLabel);
    printLogPanel.add(enablePrintLogCheckBox);
    printLogPanel.add(printLogDirectoryLabel);
    printLogPanel.add(printLogDirectoryTextField);
    printLogPanel.add(browseForPrintLogDirectoryButton);
    
    browseForPrintLogDirectoryButton.addActionListener(new BrowsePrintLogListener(this));
    enablePrintLogCheckBox.addActionListener(new PrintLogEnabledListener(this));

    return printLogPanel;
}

/**
 * Hands the directory field to the shared chooser helper, which receives the field itself and so
 * can write the chosen path into it.
 */
public void browsePrintLogDirectory() {
    UIUtilities.chooseDirectory(this, 
    							printLogDirectoryTextField,
    							uistrings.getString("SelectPrintLogDirectoryLabel"));
}

/**
 * Mirrors updatePmsEnabled for the print log widgets: label, directory field and browse button
 * follow the checkbox.
 */
final void updatePrintLogEnabled() {
    boolean newVal = enablePrintLogCheckBox.isSelected();
    
    printLogDirectoryLabel.setEnabled(newVal);
    printLogDirectoryTextField.setEnabled(newVal);
    browseForPrintLogDirectoryButton.setEnabled(newVal);
}

/**
 * Create the logPanel
 * @return logPanel
 */

private JPanel createDebugLogPanel() {
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    JPanel logPanel = new JPanel(layout);
    
    //contents
    JLabel logLevelLabel = new JLabel(uistrings.getString("LogLevelLabel"));
    JLabel outputDirectoryLabel = new JLabel(uistrings.getString("OutputDirectoryLabel"));
    JLabel fileSizeLabel = new JLabel(uistrings.getString("MaximumFileSizeLabel"));
    JLabel totalSizeLabel = new JLabel(uistrings.getString("TotalSizeLimitLabel"));
    JLabel kbLabel = new JLabel(uistrings.getString("KBLabel"));
    JLabel mbLabel = new JLabel(uistrings.getString("MBLabel"));

    // The button is built from browseAction, so createBrowseAction has to have run before this
    // method.
    JButton directoryButton = new JButton(browseAction);
    directoryButton.setMargin(new Insets(0, 1, 0, 1));
    
    fileSizeField = new IntegerRangeField(4,4,AppEnvironment.getErrorMessage("LogSizeErr"), "1", 1, 4096);
    fileSizeField.addMouseListener(ClipboardPopupListener.getInstance());
    fileSizeField.addFocusListener(createSizeFocusListener());
    
    // Both size fields are set up the same way and share the same error message, and each gets its
    // own focus listener instance.
    totalSizeField = new IntegerRangeField(4,4,AppEnvironment.getErrorMessage("LogSizeErr"), "1", 1, 4096);
    totalSizeField.addMouseListener(ClipboardPopupListener.getInstance());
    totalSizeField.addFocusListener(createSizeFocusListener());
    
    debugLogDirectoryTextField = new JTextField(35);
    debugLogDirectoryTextField.addMouseListener(ClipboardPopupListener.getInstance());
   
    JPanel fileSizePanel = new JPanel(new BorderLayout());
    fileSizePanel.add("West", fileSizeField);
    fileSizePanel.add("East", kbLabel);
    
    JPanel totalSizePanel = new JPanel(new BorderLayout());
    totalSizePanel.add("West", totalSizeField);
    totalSizePanel.add("East", mbLabel);

    logPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(),uistrings.getString("StandardLabel")));

    // This sets the layout of the tab itself, not of logPanel; buildLayout replaces it with a box
    // layout after this method returns.
    this.setLayout(layout);
    c.insets = new Insets(3,3,3,3);
      
    c.gridx = 1;
    c.gridy = 1;
    // The anchor stays EAST for the next three label rows because the reused constraints are not
    // changed until the combo box, so all four labels line up on the right.
    c.anchor = GridBagConstraints.EAST;
    layout.setConstraints(logLevelLabel,c);

    c.gridx = 1;
    c.gridy = 2;
    layout.setConstraints(outputDirectoryLabel,c);

    c.gridx = 1;
    c.gridy = 3;
    layout.setConstraints(fileSizeLabel,c);

    c.gridx = 1;
    c.gridy = 4;
    layout.setConstraints(totalSizeLabel,c);

    c.gridx = 2;
    c.gridy = 1;
    c.anchor = GridBagConstraints.WEST;
    // getLevelComboBox returns the same box on both calls, so the constraints set here apply to
    // the component added below.
    layout.setConstraints(getLevelComboBox(),c);

    c.gridx = 2;
    c.gridy = 2;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    layout.setConstraints(debugLogDirectoryTextField,c);

    c.gridx = 2;
    c.gridy = 3;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    layout.setConstraints(fileSizePanel,c);

    c.gridx = 2;
    c.gridy = 4;
    layout.setConstraints(totalSizePanel,c);

    c.gridx = 3;
    c.gridy = 2;
    layout.setConstraints(directoryButton, c);

    logPanel.add(logLevelLabel);
    logPanel.add(outputDirectoryLabel);
    logPanel.add(fileSizeLabel);
    logPanel.add(totalSizeLabel);
    logPanel.add(getLevelComboBox());
    logPanel.add(debugLogDirectoryTextField);
    logPanel.add(fileSizePanel);
    logPanel.add(totalSizePanel);
    logPanel.add(directoryButton);
    
    return logPanel;
}

/**
 * Each call makes a new listener, so the two size fields do not share one.
 */
private FocusListener createSizeFocusListener() {
    return new SizeFieldFocusListener(this);
}
/**
 * Returns a combo box containing the names of the log levels used by the Director,
 * for display to the user. The user's selected level is retrieved for use as the actual
 * level setting using the LocaleUtils getLogLevelKey method.
 * @return the combo box used to display and select among the log levels
 */
private JComboBox getLevelComboBox() {
    // Items hold the localized display text, not level keys; saveSettings and validateInput turn
    // the selected text back into a key through LocaleUtils.getLogLevelKey.
    if (levelComboBox == null) {
        
        levelComboBox = new JComboBox();
        // The displayed names are obtained from the logging level keys.
        levelComboBox.addItem(LocaleUtils.getLogLevelText("OFF"));
        levelComboBox.addItem(LocaleUtils.getLogLevelText("SEVERE"));
        levelComboBox.addItem(LocaleUtils.getLogLevelText("WARNING"));
        levelComboBox.addItem(LocaleUtils.getLogLevelText("INFO"));
        levelComboBox.addItem(LocaleUtils.getLogLevelText("CONFIG"));
        levelComboBox.addItem(LocaleUtils.getLogLevelText("FINE"));
        
        // QA and DEV have the ability to use even more detailed debug logging levels
        if (AppEnvironment.getInstance().getEnvironmentLabel() != null 
                && (AppEnvironment.getInstance().getEnvironmentLabel().equals("DEV") || AppEnvironment.getInstance().getEnvironmentLabel().equals("QA"))) {
            levelComboBox.addItem(LocaleUtils.getLogLevelText("FINER"));
            levelComboBox.addItem(LocaleUtils.getLogLevelText("FINEST"));
        }
        
        levelComboBox.addActionListener(new LevelSelectionListener(this));
    }
    return levelComboBox;
}
/**
 * Defines the action taken when the user clicks on the Select LOG Directory button,
 * and places it as a local member variable for reuse.
 */
private void createBrowseAction() {
    // The action captures uistrings and the debug directory field when it runs, not when it is
    // created, so after a rebuild it writes to the current field.
    browseAction = new AbstractAction(uistrings.getString("ElipsesLabel")) {
        @Override
        public void actionPerformed(ActionEvent ae) {
            
            UIUtilities.chooseDirectory(instance, 
                    debugLogDirectoryTextField, 
                    uistrings.getString("SelectLogDirectoryLabel"));
        }
    };
}
/**
 * Populates the fields in the log settings panel from the given settings.
 * @param data the DirectorSettings object containing all of the settings fields to be 
 *             displayed on settings tab UI panels
 */
public void loadSettings(DirectorSettings data) {
    // The stored level key is turned into display text before selection; if the text is not one of
    // the items, for example a FINER key outside DEV or QA, the selection is left unchanged.
    getLevelComboBox().setSelectedItem(LocaleUtils.getLogLevelText(data.logLevel));
    
    // load the field with the log directory setting
    debugLogDirectoryTextField.setText(data.logDir);
    // load the size settings
    fileSizeField.setText(new Integer(data.logFileSize).toString());
    totalSizeField.setText(new Integer(data.logTotalSize).toString());
    
    // Load the PMS notification URL
    enablePMSCheckBox.setSelected(data.enablePMSNotification);
    // Both helpers call startsWith on the stored URL, so pmsNotificationURL must not be null here.
    schemeComboBox.setSelectedItem(getSchemeFromUrl(data.pmsNotificationURL));
    addressTextField.setText(stripSchemeFromUrl(data.pmsNotificationURL));
    // The checkbox-driven enabling runs before the lock-down below, so when the store is modified
    // or the tab is read-only the disabling wins.
    updatePmsEnabled();

    
    enablePrintLogCheckBox.setSelected(data.enablePrintLogging);
    printLogDirectoryTextField.setText(data.printLoggingDirectory);
    updatePrintLogEnabled();


    // When the configuration store reports modifications, or readOnly is set, the editable widgets
    // are disabled so the loaded values cannot be edited.
    if (ConfigManager.getStore().isModified() || readOnly) {
        getLevelComboBox().setEnabled(false);
        debugLogDirectoryTextField.setEnabled(false);
        fileSizeField.setEnabled(false);
        totalSizeField.setEnabled(false);
        enablePMSCheckBox.setEnabled(false);
        addressTextField.setEnabled(false);
        enablePrintLogCheckBox.setEnabled(false);
        schemeComboBox.setEnabled(false);
        addressTextField.setEnabled(false);
        enablePrintLogCheckBox.setEnabled(false);
        printLogDirectoryTextField.setEnabled(false);
    }
}

private String getSchemeFromUrl(String url){
    if (url.startsWith("http://")) return "http://";
    if (url.startsWith("https://")) return "https://";
    return "http://";
}

private String stripSchemeFromUrl(String url){
    if (url.startsWith("http://")) return stripSchemeFromUrl(url.substring(7));
    if (url.startsWith("https://")) return stripSchemeFromUrl(url.substring(8));
    return url;
}

/**
 * The three text fields are trimmed in place first, so the widgets themselves show the trimmed
 * text after saving.
 */
public void saveSettings(DirectorSettings data) {
    Logger.log(Level.FINER, "This is DirectorLogTab.collect().");
    
    // Trim the text fields before reading them.
    UIUtilities.cleanAndTrimTextField(debugLogDirectoryTextField);
    UIUtilities.cleanAndTrimTextField(addressTextField);
    UIUtilities.cleanAndTrimTextField(printLogDirectoryTextField);
    
    // The selected display text is mapped back to its level key, the reverse of the lookup in
    // loadSettings.
    data.logLevel = LocaleUtils.getLogLevelKey(getLevelComboBox().getSelectedItem().toString());

    if (AppEnvironment.isWindows()) {
        // On Windows the normalized path is written back into the field, so the field and the
        // saved setting agree.
        debugLogDirectoryTextField.setText(PathConverter.normalize(debugLogDirectoryTextField.getText()));
    }
    
    data.logDir = debugLogDirectoryTextField.getText();
    // Integer.parseInt throws NumberFormatException if a size field holds text that is not an
    // integer, and in that case the remaining settings are not copied.
    data.logFileSize = Integer.parseInt(fileSizeField.getText());
    data.logTotalSize = Integer.parseInt(totalSizeField.getText());
    
    data.enablePMSNotification = enablePMSCheckBox.isSelected();
    data.pmsNotificationURL = (String)schemeComboBox.getSelectedItem() + stripSchemeFromUrl(addressTextField.getText());

    data.enablePrintLogging = enablePrintLogCheckBox.isSelected();
    if (AppEnvironment.isWindows()) {
        printLogDirectoryTextField.setText(PathConverter.normalize(printLogDirectoryTextField.getText()));
    }
    
    data.printLoggingDirectory = printLogDirectoryTextField.getText();
    
    Logger.log(Level.FINER, "... DirectorLogTab.collect() is completing.");
    
}
/**
 * Trims the field in place as a side effect, so calling this also cleans the field's text.
 */
private boolean directoryExists(JTextField field) {
    return (new File(UIUtilities.cleanAndTrimTextField(field).getText())).isDirectory();
}
/**
 * The dialog uses the platform default Yes/No buttons. Any answer but Yes, including closing the
 * dialog, which returns -1, selects this tab and leaves the field's text selected for correction.
 */
private boolean confirmMissingDirectory(JTextField field) {
    String message = uistrings.getString("LogDirectoryExistenceErr");
    
    int choice = JOptionPane.showOptionDialog(this.getOwnerDialog(), message,
            AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, null, null);

    if (choice != 0) { // if user clicked anything other than the Yes button
        addToAdvancedSettings(this);
        field.requestFocus();
        field.selectAll();
        return false;
    }
    
    return true;
}
/**
 * mkdirs also creates missing parent directories. It returns false when nothing could be created,
 * for example when the path names an existing file, and a SecurityException is turned into false
 * as well.
 */
private boolean createDirectory(JTextField field) {
    try {
        return (new File(UIUtilities.cleanAndTrimTextField(field).getText())).mkdirs();
    }
    catch (SecurityException e) {
        return false;
    }
}
/**
 * this method verifies that the user-selected log directories exist and that a PMS
 * notification address is given when PMS notification is enabled.
 */
public boolean validateInput() {
    
    // directoryExists runs before the checkbox test, so the print log field is trimmed even when
    // print logging is off; the missing-directory prompt appears only when it is on.
    if (!directoryExists(printLogDirectoryTextField) && enablePrintLogCheckBox.isSelected()) {
        // user selected a non-existent directory
        if (!confirmMissingDirectory(printLogDirectoryTextField)) {
            return false;
        }
        
        if (!createDirectory(printLogDirectoryTextField)) {
            JOptionPane.showMessageDialog(this.getOwnerDialog(),
                            uistrings.getString("LogDirectoryCreateErr"),
                                AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
            addToAdvancedSettings(this);
            printLogDirectoryTextField.requestFocus();
            printLogDirectoryTextField.selectAll();
            return false;
        }
    }
    
    // The comparison is against the level key of the displayed text, ignoring case. The debug
    // directory is skipped only when that key is "OFF".
    if (!directoryExists(debugLogDirectoryTextField)
            && !LocaleUtils.getLogLevelKey(getLevelComboBox().getSelectedItem().toString()).equalsIgnoreCase("OFF")) {
        // user selected a non-existent directory
        if (!confirmMissingDirectory(debugLogDirectoryTextField)) {
            return false;
        }
        
        if (!createDirectory(debugLogDirectoryTextField)) {
            JOptionPane.showMessageDialog(this.getOwnerDialog(),
                            uistrings.getString("LogDirectoryCreateErr"),
                                AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
            addToAdvancedSettings(this);
            debugLogDirectoryTextField.requestFocus();
            debugLogDirectoryTextField.selectAll();
            return false;
        }
    }
    
    // Only emptiness is checked here: any non-empty address, whatever its form, passes and ends
    // validation with true.
    if (enablePMSCheckBox.isSelected()) {
        if (addressTextField.getText().length() > 0) {
            return true;
        }
        else {
            // PMS notification is enabled, yet the user has not specified a URL
            JOptionPane.showMessageDialog(this.getOwnerDialog(),
                            uistrings.getString("BadPMSNotificationURLErr"),
                            AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
            addToAdvancedSettings(this);
            addressTextField.requestFocus();
            addressTextField.selectAll();
            return false;
        }
    }
    
    return true;
}



/**
 * Changes only whether the checkbox can be used, not whether it is ticked, and leaves the
 * directory widgets alone.
 */
public void setPrintLogEnabled(boolean enabled) {
    enablePrintLogCheckBox.setEnabled(enabled);
}



public void setPrintLogDirectory(String directory) {
    printLogDirectoryTextField.setText(directory);
}
/**
 * Sets the value of the debug log level, matching one of the
 * debug log level names displayed in the log settings tab combo box.  
 * @param logLevelString the level of logging desired
 */
public void setLogLevel(String logLevelString) {
    // Matches against the displayed level text, not the level key, so the caller must pass the
    // localized name. When nothing matches, the selection stays as it was and nothing is logged.
    try {
        int items = levelComboBox.getItemCount();
        for (int i=0; i<items; i++) {
            // An item that is not a String makes the cast throw; the catch below logs that and
            // ignores the request.
            if (((String)levelComboBox.getItemAt(i)).equals(logLevelString)){
                levelComboBox.setSelectedIndex(i);
            return;
            }
        }
    }
    catch (Exception e) {
        Logger.log(Level.CONFIG, "Encountered unexpected debugLog level setting: " + logLevelString + "; ignoring.");
    }
}
/**
 * Stores the name of the log file directory used to
 * identify the location in which the captured debug logs are saved.
 * @param outputDirectory the local directory used to store the captured debug information.
 */
public void setDebugLogDirectory(String outputDirectory) {
    debugLogDirectoryTextField.setText(outputDirectory);
}
/**
 * Retrieves the single instance of this class, creating it if this is the first
 * time it has been invoked.
 * @return the single instance of the DirectorLogTab
 */
public static DirectorLogTab getInstance() {
    // The first call runs the constructor and so builds every widget; later calls return the same
    // panel.
    if (instance == null) {
        instance = new DirectorLogTab();
    }
    return instance;
}
/**
 * Rebuilds the layout of this panel.
 * This wraps the private overall layout builder.
 */
public void rebuild() {
    // Rebuilding reloads the UI strings and creates new section widgets, so any values shown
    // before have to be loaded again with loadSettings.
    this.buildLayout();
}
/**
 * Fetches the UI strings from the director settings.
 */
protected void initUiStrings() {
    uistrings = DirectorSettings.getUIStrings();
}

/**
 * Selects the given panel in the advanced settings tab.
 * @param whichPanel the panel to select
 */
protected void addToAdvancedSettings(JPanel whichPanel) {
    // Brings this tab to the front before an error dialog so the user sees the field being
    // flagged.
    AdvancedSettingsTab.getInstance().selectTab(whichPanel);
}
/**
 * Returns the dialog used as the owner of message dialogs.
 */
protected JDialog getOwnerDialog() {
    // Message dialogs are parented on the shared settings dialog rather than on this panel.
    return DirectorSettingsDialog.getInstance();
}
}
