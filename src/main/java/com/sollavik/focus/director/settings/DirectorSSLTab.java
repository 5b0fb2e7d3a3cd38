package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.ui.CertInfoDialog;
import com.sollavik.focus.common.ui.CheckSslSettingsTask;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.InProgressDialog;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.CertificateInfo;
import com.sollavik.focus.common.util.CertificateSettings;
import com.sollavik.focus.common.util.GenerateSslCertificateTask;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.common.util.PathConverter;
import com.sollavik.focus.common.util.SslContextHolder;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * This JPanel displays the Director SSL Tab in "Advanced Settings" section of the
 * "Local Director Settings" Dialog.
 */
public class DirectorSSLTab extends JPanel {

  public static final long serialVersionUID = 1L;

  /**
   * The one and only instance of this dialog
   */
  static DirectorSSLTab instance = null;

  LocalizedStrings uistrings;

  // SSL Local Listener UI Components
  JCheckBox enableSSLLocalListenerCheckBox1;
  JCheckBox enableSSLLocalListenerCheckBox2;
  JCheckBox enableSSLLocalListenerCheckBox3;
  JTextField port1Text;
  JTextField port2Text;
  JTextField port3Text;

  // SSL RQM UI Components
  JCheckBox enableSSLRQMPortCheckBox;
  JTextField rqmPortTextField;

  // Key Store Components
  JTextField keyStoreFileTextField;
  JLabel keyStoreFileLabel;
  JButton browseButton;
  JButton generateNewButton;
  JPasswordField storePassPhrasePasswordField;
  JLabel storePassPhraseLabel;

  // Key Properties Components
  JTextField keyNameTextField;
  JLabel keyNameLabel;
  JPasswordField keyPassPhrasePasswordField;
  JLabel keyPassPhraseLabel;

  private boolean generatedNewCertificate = false;  // A new certificate was created in this dialog

  /**
   * Constructor
   */
  protected DirectorSSLTab() {
    buildLayout();
  }

  /**
   * This routine builds the actual layout of components of this dialog.
   */
  private void buildLayout() {
    // removeAll lets refresh rebuild the layout from scratch. Every call creates new components
    // and listeners, so any references to the old fields become stale.
    removeAll();
    uistrings = DirectorSettings.getUIStrings();

    JPanel keystorePanel = buildKeystorePanel();
    JPanel localListenerPanel = buildLocalListenerPanel();
    JPanel rqmListenerPanel = buildRqmPanel();
    localListenerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    rqmListenerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    keystorePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(Box.createVerticalGlue());
    add(localListenerPanel);
    add(Box.createVerticalGlue());
    add(rqmListenerPanel);
    add(Box.createVerticalGlue());
    add(keystorePanel);
    add(Box.createVerticalGlue());

  }

  /**
   * This method gets the one and only instance of this class.
   */
  public static DirectorSSLTab getInstance() {
    // If the dialog hasn't been created yet, create it.
    if (instance == null) {
      // The instance is created lazily and without synchronization, so this is meant to be called
      // on one thread only, such as the Swing event thread.
      instance = new DirectorSSLTab();
    }
    return instance;
  }

  /**
   * This method rebuilds this dialog.
   */
  public void refresh() {
    buildLayout();
  }

  /**
   * This routine builds the keystore panel.
   * 
   * @return the keystore panel.
   */
  private JPanel buildKeystorePanel() {
    GridBagLayout panelLayout = new GridBagLayout();
    JPanel onScreenPanel = new JPanel(panelLayout);
    GridBagConstraints c = new GridBagConstraints();

    keyStoreFileLabel = new JLabel(uistrings.getString("KeystoreFileLabel"));
    keyStoreFileTextField = new JTextField(30);
    keyStoreFileTextField.addMouseListener(ClipboardPopupListener.getInstance());
    browseButton = new JButton(uistrings.getString("ElipsesLabel"));
    browseButton.setMargin( new Insets(0, 1, 0, 1) );

    generateNewButton = new JButton(uistrings.getString("CreateCertificateLabel"));
    generateNewButton.setMargin( new Insets(0, 1, 0, 1) );

    storePassPhrasePasswordField = new JPasswordField(30);
    storePassPhraseLabel = new JLabel(uistrings.getString("KeystorePassphraseLabel"));

    keyNameLabel = new JLabel(uistrings.getString("KeyNameLabel"));
    keyNameTextField = new JTextField(30);
    keyNameTextField.addMouseListener(ClipboardPopupListener.getInstance());

    keyPassPhrasePasswordField = new JPasswordField(30);
    keyPassPhraseLabel = new JLabel(uistrings.getString("KeyPassphraseLabel"));

    onScreenPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(), uistrings
        .getString("SSLCertificateKeystoreLabel")));

    c.insets = new Insets(1, 2, 1, 2);
    // Row 1
    // keyStoreFile
    c.gridx = 1;
    c.gridy = 1;
    c.anchor = GridBagConstraints.EAST;
    panelLayout.setConstraints(keyStoreFileLabel, c);

    c.gridx = 2;
    c.gridy = 1;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;

    panelLayout.setConstraints(keyStoreFileTextField, c);

    // Browse button
    c.gridx = 4;
    c.gridy = 1;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0.0;
    c.fill = GridBagConstraints.NONE;
    panelLayout.setConstraints(browseButton, c);

    // Create Certificate button
    c.gridx = 5;
    c.gridy = 1;
    c.anchor = GridBagConstraints.EAST;
    panelLayout.setConstraints(generateNewButton, c);

    // Row 2
    // Key Store PassPhrase
    c.gridx = 1;
    c.gridy = 2;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.EAST;
    panelLayout.setConstraints(storePassPhraseLabel, c);

    c.gridx = 2;
    c.gridy = 2;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    panelLayout.setConstraints(storePassPhrasePasswordField, c);

    // Row 3
    // Key Name
    c.gridx = 1;
    c.gridy = 3;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    panelLayout.setConstraints(keyNameLabel, c);

    c.gridx = 2;
    c.gridy = 3;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    panelLayout.setConstraints(keyNameTextField, c);

    // Row 4
    // SSL Key PassPhrase
    c.gridx = 1;
    c.gridy = 4;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    panelLayout.setConstraints(keyPassPhraseLabel, c);

    c.gridx = 2;
    c.gridy = 4;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    panelLayout.setConstraints(keyPassPhrasePasswordField, c);

    // Add everything onScreen
    onScreenPanel.add(keyStoreFileLabel);
    onScreenPanel.add(keyStoreFileTextField);
    onScreenPanel.add(browseButton);
    onScreenPanel.add(generateNewButton);

    onScreenPanel.add(storePassPhrasePasswordField);
    onScreenPanel.add(storePassPhraseLabel);
    onScreenPanel.add(keyNameTextField);
    onScreenPanel.add(keyNameLabel);
    onScreenPanel.add(keyPassPhrasePasswordField);
    onScreenPanel.add(keyPassPhraseLabel);


    // ///////////////////////////////////////////////////////////
    // Add the Listeners
    // ///////////////////////////////////////////////////////////

    browseButton.addActionListener(new BrowseActionListener(this));

    generateNewButton.addActionListener(new GenerateCertificateActionListener(this));

    return onScreenPanel;

  }

  /**
   * This routine builds the remote queue monitor port panel.
   * 
   * @return the remote queue monitor panel.
   */
  private JPanel buildRqmPanel() {
    GridBagLayout panelLayout = new GridBagLayout();
    JPanel onScreenPanel = new JPanel(panelLayout);
    GridBagConstraints c = new GridBagConstraints();

    // Set up for remote queue monitor port panel here
    JLabel enableSSLRQMPortLabel = new JLabel(uistrings.getString("EnableSSLLabel"));
    enableSSLRQMPortCheckBox = new JCheckBox();
    rqmPortTextField = new JTextField(5);
    rqmPortTextField.addMouseListener(ClipboardPopupListener.getInstance());
    JLabel rqmPortLabel = new JLabel(uistrings.getString("PortLabel"));

    onScreenPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(), uistrings
        .getString("RemoteQueueMonitorLabel")));

    c.insets = new Insets(1, 2, 1, 2);

    // Row 0
    c.gridx = 3;
    c.gridy = 1;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.CENTER;
    panelLayout.setConstraints(rqmPortLabel, c);

    // Row 1
    // Enable RQM SSL
    c.gridx = 1;
    c.gridy = 2;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.EAST;
    panelLayout.setConstraints(enableSSLRQMPortLabel, c);

    c.gridx = 2;
    c.gridy = 2;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.WEST;
    panelLayout.setConstraints(enableSSLRQMPortCheckBox, c);

    // RQM Port
    c.gridx = 3;
    c.gridy = 2;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.CENTER;
    panelLayout.setConstraints(rqmPortTextField, c);

    onScreenPanel.add(rqmPortLabel);
    onScreenPanel.add(enableSSLRQMPortCheckBox);
    onScreenPanel.add(enableSSLRQMPortLabel);
    onScreenPanel.add(rqmPortTextField);

    // ///////////////////////////////////////////////////////////
    // Add the Listeners (UI Functionality)
    // ///////////////////////////////////////////////////////////

    enableSSLRQMPortCheckBox.addActionListener(new SslTabActionListener(this));

    return onScreenPanel;

  }

  /**
   * This routine builds the local listener panel.
   * 
   * @return the local listener panel.
   */
  private JPanel buildLocalListenerPanel() {
    GridBagLayout panelLayout = new GridBagLayout();
    JPanel onScreenPanel = new JPanel(panelLayout);
    GridBagConstraints c = new GridBagConstraints();

    // Set up for Local Listeners panel information here
    // EnableSSLDefaultPortLabel
    JLabel enableSSLDefaultPortLabel = new JLabel(uistrings.getString("EnableSSLDefaultPortLabel"));
    enableSSLLocalListenerCheckBox1 = new JCheckBox();
    port1Text = new JTextField(5);
    port1Text.addMouseListener(ClipboardPopupListener.getInstance());

    // EnableSSLAdditionalPort1Label
    JLabel enableSSLAdditionalPort1Label = new JLabel(uistrings.getString("EnableSSLAdditionalPort1Label"));
    enableSSLLocalListenerCheckBox2 = new JCheckBox();
    port2Text = new JTextField(5);
    port2Text.addMouseListener(ClipboardPopupListener.getInstance());

    // EnableSSLAdditionalPort2Label
    JLabel enableSSLAdditionalPort2Label = new JLabel(uistrings.getString("EnableSSLAdditionalPort2Label"));
    enableSSLLocalListenerCheckBox3 = new JCheckBox();
    port3Text = new JTextField(5);
    port3Text.addMouseListener(ClipboardPopupListener.getInstance());

    JLabel portLabel = new JLabel("Port");
    onScreenPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(), uistrings
        .getString("LocalListenerLabel")));

    c.insets = new Insets(1, 2, 1, 2);
    // Row 0
    c.gridx = 3;
    c.gridy = 1;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.CENTER;
    panelLayout.setConstraints(portLabel, c);

    // Row 1
    // enableSSLDefaultPortLabel
    c.gridx = 1;
    c.gridy = 2;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.EAST;
    panelLayout.setConstraints(enableSSLDefaultPortLabel, c);

    c.gridx = 2;
    c.gridy = 2;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.WEST;
    panelLayout.setConstraints(enableSSLLocalListenerCheckBox1, c);

    c.gridx = 3;
    c.gridy = 2;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.CENTER;
    panelLayout.setConstraints(port1Text, c);

    // Row 2
    // enableSSLAdditionalPort1Label
    c.gridx = 1;
    c.gridy = 3;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.EAST;
    panelLayout.setConstraints(enableSSLAdditionalPort1Label, c);

    c.gridx = 2;
    c.gridy = 3;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.WEST;
    panelLayout.setConstraints(enableSSLLocalListenerCheckBox2, c);

    c.gridx = 3;
    c.gridy = 3;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.CENTER;
    panelLayout.setConstraints(port2Text, c);

    // Row 3
    // enableSSLAdditionalPort2Label
    c.gridx = 1;
    c.gridy = 4;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.EAST;
    panelLayout.setConstraints(enableSSLAdditionalPort2Label, c);

    c.gridx = 2;
    c.gridy = 4;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.WEST;
    panelLayout.setConstraints(enableSSLLocalListenerCheckBox3, c);

    c.gridx = 3;
    c.gridy = 4;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.CENTER;
    panelLayout.setConstraints(port3Text, c);

    // Add everything onScreen
    onScreenPanel.add(portLabel);
    onScreenPanel.add(enableSSLLocalListenerCheckBox1);
    onScreenPanel.add(enableSSLDefaultPortLabel);
    onScreenPanel.add(port1Text);
    onScreenPanel.add(enableSSLLocalListenerCheckBox2);
    onScreenPanel.add(enableSSLAdditionalPort1Label);
    onScreenPanel.add(port2Text);
    onScreenPanel.add(enableSSLLocalListenerCheckBox3);
    onScreenPanel.add(enableSSLAdditionalPort2Label);
    onScreenPanel.add(port3Text);

    // ///////////////////////////////////////////////////////////
    // Add the Listeners (UI Functionality)
    // ///////////////////////////////////////////////////////////

    enableSSLLocalListenerCheckBox1.addActionListener(new SslTabActionListener(this));

    enableSSLLocalListenerCheckBox2.addActionListener(new SslTabActionListener(this));

    enableSSLLocalListenerCheckBox3.addActionListener(new SslTabActionListener(this));

    return onScreenPanel;

  }

  /**
   * This routine makes the fields on the form enabled or disabled.
   */
  final void updateEnabledState() {
    boolean sslEnabled = false;
    // The keystore fields are enabled if any of the four SSL checkboxes is selected.
    if (enableSSLLocalListenerCheckBox1.isSelected() || enableSSLLocalListenerCheckBox2.isSelected()
        || enableSSLLocalListenerCheckBox3.isSelected() || enableSSLRQMPortCheckBox.isSelected()) {
      sslEnabled = true;
    }

    // Turn on or off the Keystore Panel fields
    keyStoreFileLabel.setEnabled(sslEnabled);
    keyStoreFileTextField.setEnabled(sslEnabled);
    browseButton.setEnabled(sslEnabled);
    storePassPhrasePasswordField.setEnabled(sslEnabled);
    storePassPhraseLabel.setEnabled(sslEnabled);
    keyNameTextField.setEnabled(sslEnabled);
    keyNameLabel.setEnabled(sslEnabled);
    keyPassPhrasePasswordField.setEnabled(sslEnabled);
    keyPassPhraseLabel.setEnabled(sslEnabled);

    // Turn off the Listener Panel fields
    port1Text.setEnabled(false);
    port2Text.setEnabled(false);
    port3Text.setEnabled(false);

    // Turn of the RQM Panel fields
    rqmPortTextField.setEnabled(false);

    // Only offer certificate creation when keytool is available
    if (isKeytoolAvailable()) {
      generateNewButton.setEnabled(sslEnabled);
    } else {
      // When keytool cannot be found, the button is hidden rather than only disabled, and it stays
      // hidden until the layout is rebuilt.
      generateNewButton.setVisible(false);
      generateNewButton.setEnabled(false);
    }

  }

  /**
   * This looks for keytool in java.home/bin and then in java.home/jre/bin, using "keytool.exe"
   * only on Windows. Any error during the check counts as keytool being unavailable.
   */
  private boolean isKeytoolAvailable() {
    try {
      // First, check for keytool in the bin folder of java.home
      String javaHomepath = System.getProperty("java.home");
      String keytoolname = "keytool.exe";

      if (!AppEnvironment.isWindows()) {
        keytoolname = "keytool";
      }

      File keytool = new File(javaHomepath + File.separator + "bin", keytoolname);
      if (keytool.exists()) {
        return true;
      } else {
        // Then check the jre\bin folder below java.home
        File keytool2 = new File(javaHomepath + File.separator + "jre" + File.separator + "bin",
            keytoolname);
        if (keytool2.exists()) {
          return true;
        }
        return false;
      }
    } catch (Throwable e) {
      return false;
    }

  }

  /**
   * This method takes a directory settings object and initializes the dialog with the settings
   * from that object.
   * 
   * @param dirSettings The settings to use to initialize the dialog.
   */
  public void loadSettings(DirectorSettings dirSettings) {
    keyStoreFileTextField.setText(dirSettings.keyStoreFile);

    storePassPhrasePasswordField.setText(dirSettings.keyStorePassPhrase);

    keyNameTextField.setText(dirSettings.keyName);

    keyPassPhrasePasswordField.setText(dirSettings.keyPassPhrase);

    // The RQM SSL checkbox is stored in the enableSSLLocalPort setting.
    enableSSLRQMPortCheckBox.setSelected(dirSettings.enableSSLLocalPort);
    enableSSLLocalListenerCheckBox1.setSelected(dirSettings.enableSSLLocalListener1);
    enableSSLLocalListenerCheckBox2.setSelected(dirSettings.enableSSLLocalListener2);
    enableSSLLocalListenerCheckBox3.setSelected(dirSettings.enableSSLLocalListener3);

    port1Text.setText(Integer.toString(dirSettings.defaultIPPPort));
    port2Text.setText(Integer.toString(dirSettings.additional1Port));
    port3Text.setText(Integer.toString(dirSettings.additional2Port));
    rqmPortTextField.setText(Integer.toString(dirSettings.rqmPort));

    // Enabled state must be set after the checkboxes are loaded, since it depends on their
    // selection.
    updateEnabledState();

    // Disable all fields if this Director is remote
    if (ConfigManager.getStore().isRemote()) {

      keyStoreFileTextField.setEnabled(false);
      browseButton.setEnabled(false);
      generateNewButton.setEnabled(false);
      storePassPhrasePasswordField.setEnabled(false);
      keyNameTextField.setEnabled(false);
      keyPassPhrasePasswordField.setEnabled(false);
      enableSSLRQMPortCheckBox.setEnabled(false);
      enableSSLLocalListenerCheckBox1.setEnabled(false);
      enableSSLLocalListenerCheckBox2.setEnabled(false);
      enableSSLLocalListenerCheckBox3.setEnabled(false);
      port1Text.setEnabled(false);
      port2Text.setEnabled(false);
      port3Text.setEnabled(false);
      rqmPortTextField.setEnabled(false);
    }
  }

  /**
   * If we are creating certificates, then the default ports should match the ones from the
   * Listeners Tab
   */
  public void syncPortsFromListenerTab() {
    port1Text.setText(ListenerCommunicationTab.getInstance().defaultIPPPortTextField.getText());
    port2Text.setText(ListenerCommunicationTab.getInstance().additional1PortTextField.getText());
    port3Text.setText(ListenerCommunicationTab.getInstance().additional2PortTextField.getText());
  }

  /**
   * Local listener port texts are not written back; only the RQM port is saved, and non-numeric
   * text in that field throws NumberFormatException.
   */
  public void saveSettings(DirectorSettings dirSettings) {
    Logger.log(Level.FINER, "This is DirectorSSLTab.collect().");

    dirSettings.keyStoreFile = getKeyStoreFile();
    dirSettings.keyStorePassPhrase = getKeyStorePassPhrase();
    dirSettings.keyName = getKeyName();
    dirSettings.keyPassPhrase = getKeyPassPhrase();
    dirSettings.enableSSLLocalPort = enableSSLRQMPortCheckBox.isSelected();
    dirSettings.enableSSLLocalListener1 = enableSSLLocalListenerCheckBox1.isSelected();
    dirSettings.enableSSLLocalListener2 = enableSSLLocalListenerCheckBox2.isSelected();
    dirSettings.enableSSLLocalListener3 = enableSSLLocalListenerCheckBox3.isSelected();
    
    UIUtilities.cleanAndTrimTextField(rqmPortTextField);
    dirSettings.rqmPort = Integer.valueOf(rqmPortTextField.getText()).intValue();

    Logger.log(Level.FINER, "... DirectorSSLTab.collect() is completing.");
  }


  /***************************************************************************************************************************************************************************
   * Public accessors
   **************************************************************************************************************************************************************************/
  public String getKeyStoreFile() {
    UIUtilities.cleanAndTrimTextField(keyStoreFileTextField);
    String str = PathConverter.normalize(keyStoreFileTextField.getText().trim());

    // An empty keystore path is turned into the placeholder "NONE", and other checks test for that
    // value.
    if (str.equals("")) {
      return "NONE";
    } else {
      return str;
    }
  }

  public String getKeyStorePassPhrase() {
    UIUtilities.cleanTextField(storePassPhrasePasswordField);
    return new String(storePassPhrasePasswordField.getPassword());
  }

  public String getKeyPassPhrase() {
    UIUtilities.cleanTextField(keyPassPhrasePasswordField);
    return new String(keyPassPhrasePasswordField.getPassword());
  }

  public String getKeyName() {
    UIUtilities.cleanAndTrimTextField(keyNameTextField);
    return new String(keyNameTextField.getText().trim());
  }

  public boolean hasChanges(DirectorSettings origDirSettings) {

    boolean changed = false;

    boolean keyStoreFileChanged = keyStoreFileChanged(origDirSettings);
    boolean anySSLEnabled = anySSLEnabled();

    // If any types of SSL have been enabled:
    // (then we assume the user has at least done something with certificates)
    // And if the key attributes have changed
    //    OR if we generated a new certificate:
    // Then this tab has changed
    changed = anySSLEnabled & (keyStoreFileChanged | generatedNewCertificate);
    
    // SSL specific:
    // If the RQM SSL has been enabled and the RQM port has changed, then this tab has changed
    boolean changedRqmPort = enableSSLRQMPortCheckBox.isSelected() & rqmPortChanged(origDirSettings);

    // If the RQM Enable Port option has changed, then this tab has changed
    boolean changedRqmPortFlag = rqmFlagChanged(origDirSettings);

    // If any Local SSL port has changed, then this tab has changed
    boolean changedLocalPorts = localPortsChanged(origDirSettings);

    // If any of the Local SSL Enable flags have changed, then this tab has changed
    boolean changedLocalListenerFlags = localListenerFlagsChanged(origDirSettings);

    // The four flags are ORed into the result computed above, so any single one marks this tab as
    // changed.
    changed |= changedRqmPort || changedLocalPorts || changedRqmPortFlag
        || changedLocalListenerFlags;

    return changed;

  }

  /**
   * @return true if any SSL has been enabled
   */
  private boolean anySSLEnabled() {
    return enableSSLRQMPortCheckBox.isSelected() || enableSSLLocalListenerCheckBox1.isSelected()
        || enableSSLLocalListenerCheckBox2.isSelected()|| enableSSLLocalListenerCheckBox3.isSelected();
  }

  private boolean keyStoreFileChanged(DirectorSettings origDirSettings) {
    // If keyStoreFile has changed
    boolean keyStoreFileChanged = false;
    if (!getKeyStoreFile().equals(origDirSettings.keyStoreFile)) {
      keyStoreFileChanged = true;
    }
    return keyStoreFileChanged;
  }

  private boolean localPortsChanged(DirectorSettings origDirSettings) {
    // If any listener port has changed:
    
    // If the given port has changed AND the listener is enabled,
    // then return true to indicate this tab has changed
    
    boolean changedLocalPort1 = enableSSLLocalListenerCheckBox1.isSelected() && !port1Text.getText().equals(Integer.toString(origDirSettings.defaultIPPPort));
    boolean changedLocalPort2 = enableSSLLocalListenerCheckBox2.isSelected() && !port2Text.getText().equals(Integer.toString(origDirSettings.additional1Port));
    boolean changedLocalPort3 = enableSSLLocalListenerCheckBox3.isSelected() && !port3Text.getText().equals(Integer.toString(origDirSettings.additional2Port));
    boolean changedLocalPorts = changedLocalPort1 || changedLocalPort2 || changedLocalPort3;
    
    return changedLocalPorts;
  }

  private boolean localListenerFlagsChanged(DirectorSettings origDirSettings) {
    // If any local listener "enable" flag has changed:
    
    // If any of the given flags (determined by selection state) is different
    // than the same flag in the original settings,
    // then return true to indicate this tab has changed
    
    boolean changedLocalListenerFlag1 = enableSSLLocalListenerCheckBox1.isSelected() != origDirSettings.enableSSLLocalListener1;
    boolean changedLocalListenerFlag2 = enableSSLLocalListenerCheckBox2.isSelected() != origDirSettings.enableSSLLocalListener2;
    boolean changedLocalListenerFlag3 = enableSSLLocalListenerCheckBox3.isSelected() != origDirSettings.enableSSLLocalListener3;
    return changedLocalListenerFlag1 || changedLocalListenerFlag2 || changedLocalListenerFlag3;
  }

  private boolean rqmFlagChanged(DirectorSettings origDirSettings) {
    // if the RQM Enable Port option has changed, return true
    return enableSSLRQMPortCheckBox.isSelected() != origDirSettings.enableSSLLocalPort;
  }

  private boolean rqmPortChanged(DirectorSettings origDirSettings) {

    // True if the RQM port value has changed
    return !rqmPortTextField.getText().equals(Integer.toString(origDirSettings.rqmPort));
  }

  public boolean validateSettings() {
    boolean rc = true;

    if (anySSLEnabled()) {
      // Validation when enabling default SSL Port
      String errmsg = "";
      boolean passed = true;

      // First, test access to the keystore and private key.
      if (getKeyStoreFile() != null && !getKeyStoreFile().equals("")
          && !getKeyStoreFile().equals("NONE")) {

        InProgressDialog inProgressDialog =
            new InProgressDialog(DirectorSettingsDialog.getInstance(), uistrings
                .getString("CheckingSSLSettingsMessage"));
        CertificateSettings settings =
            new CertificateSettings(getKeyStoreFile(), getKeyStorePassPhrase(), getKeyName(), getKeyPassPhrase());
        CheckSslSettingsTask task = new CheckSslSettingsTask(inProgressDialog, settings);
        AsynchronousDispatcher.getInstance().submit(task);
        // setVisible blocks until the check task closes the dialog, so the status read below
        // reflects the finished check.
        inProgressDialog.setVisible(true);

        // Only status 4 counts as a failure; any other status lets validation continue to the port
        // checks.
        if (task.getStatus() == 4) {
          errmsg = task.getStatusMessage();
          passed = false;
        }

      } else {
        errmsg = uistrings.getString("YouMustSpecifyKeystoreFileMessage");
        passed = false;
      }

      // Bail out if we found a problem with the keystore or keyname

      if (!passed) {
        // An empty or null task message falls back to the generic SSL error text; otherwise the
        // detail is appended after a blank line.
        if (errmsg == null || errmsg.equals("")) {
          errmsg = uistrings.getString("SSLConfigErr");
        } else {
          errmsg = uistrings.getString("SSLConfigErr") + "\n\n" + errmsg;
        }
        JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), errmsg,
            AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
        AdvancedSettingsTab.getInstance().selectTab(this);

        // Return validation failure.
        return false;

      }

      // Bump down then exit if we find a port conflict.
      // Setup
      String portVal = rqmPortTextField.getText();
      // collectSettings is used so that the ports entered on other tabs are compared before they
      // are saved.
      DirectorSettings ds = DirectorSettingsDialog.getInstance().collectSettings();

      // Check for conflict of the port value with Local Listener ports
      if (isPortUsedByListener(portVal, ds)) {
        JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), uistrings
            .getString("LocalListenerPortConflict3Err"), AppEnvironment.getPdsName(),
            JOptionPane.WARNING_MESSAGE);
        AdvancedSettingsTab.getInstance().selectTab(this);
        rqmPortTextField.requestFocus();
        rqmPortTextField.selectAll();
        return false;
      }

      if (isPortUsedByInternal(portVal, ds)) {
        String errorMsg =
            uistrings.getString("PortConflictErr")
                + DirectorSettingsDialog.getInstance().collectSettings().formatInternalPorts() + ".";
        JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), errorMsg,
            AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
        AdvancedSettingsTab.getInstance().selectTab(this);
        rqmPortTextField.requestFocus();
        rqmPortTextField.selectAll();
        return false;
      }

      // Inform user if we find a well-known port
      // let them select another.
      try {
        int port = Integer.parseInt(portVal);
        // For ports 1 to 1023, the user's answer decides the result right away.
        if (port > 0 && port < 1024) {
          if (!DirectorSettingsDialog.getInstance().confirmWellKnownPort()) {
            return false;
          } else {
            return true;
          }

        } else if (port > 65535) {

          JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), uistrings
              .getString("BadPortErr"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
          AdvancedSettingsTab.getInstance().selectTab(this);
          rqmPortTextField.requestFocus();
          rqmPortTextField.selectAll();
          return false;
        }

      } catch (NumberFormatException e) {

        JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), uistrings
            .getString("BadPortErr"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
        AdvancedSettingsTab.getInstance().selectTab(this);
        rqmPortTextField.requestFocus();
        rqmPortTextField.selectAll();
        return false;
      }

    }

    return rc;
  }

  /**
   * Checks if the Remote Port is used by a Local Listener
   */
  private boolean isPortUsedByListener(String portval, DirectorSettings ds) {

    // Only a problem if our Local Comm is turned on
    // Check the port value to see if it conflicts with Local Listener Ports

    if (ds.localComm) {

      boolean localListener1IsChecked = ds.defaultIPPPortEnabled;
      boolean localListener2IsChecked = ds.additional1PortEnabled;
      boolean localListener3IsChecked = ds.additional2PortEnabled;

      if (localListener1IsChecked && portval.equals(String.valueOf(ds.defaultIPPPort))) {
        return true;
      } else if (localListener2IsChecked && portval.equals(String.valueOf(ds.additional1Port))) {
        return true;
      } else if (localListener3IsChecked && portval.equals(String.valueOf(ds.additional2Port))) {
        return true;
      }

    }

    return false;
  }

  /**
   * Checks if the Remote Port is used by an internal Local Listener IPC port Or if it conflicts
   * with the internal QM (Queue Monitor) port for incoming connections from RQM
   */
  private boolean isPortUsedByInternal(String portval, DirectorSettings ds) {
    // Check the port value to see if it conflicts with the internal IPC port
    // Or the RQM (QM port)

    if (portval.equals(String.valueOf(ds.ipcPort))
        || portval.equals(String.valueOf(ds.localQueueMonitorPort))) {
      return true;
    }

    return false;
  }

  /**
   * Handle the case when the user presses the "Create Certificate" button to create a new key
   * store.
   */
  final void onGenerateNewCertificate() {

    // Nothing is shown or deleted unless the keystore name, key name and both passphrases are
    // valid.
    if (!validateCertificateInputs()) {
      return;
    }

    // Show the dialog with certificate information
    CertificateInfo certificateInfo = null;
    CertInfoDialog certInfoDialog = null;

    SslContextHolder sslInfo = new SslContextHolder();
    // If the current keystore loads, its distinguished name pre-fills the certificate dialog;
    // otherwise the dialog receives null.
    if (sslInfo.loadCertificate(newCertTask())) {
      String dnName = sslInfo.getDistinguishedName();
      certificateInfo = new CertificateInfo(dnName);
    }
    CertificateInfo newCertificateInfo = showCertInfo(certificateInfo);

    // Continue with Certificate operation if user pressed "OK" on dialog
    if (newCertificateInfo != null) {

      generateKeystore(newCertificateInfo);
    }

  }

  private boolean validateCertificateInputs() {
    // Check that the values are present and the passphrases have at least 6 characters
    String msg = null;

    // "NONE" is the value getKeyStoreFile returns for an empty field, so this check means no
    // keystore was entered.
    if (getKeyStoreFile().equals("NONE")) {
      msg = uistrings.getString("YouMustSpecifyKeystoreFileMessage");

    } else if (getKeyStorePassPhrase().length() < 6) {
      msg = uistrings.getString("PassphraseTooShortErr");

    } else if (getKeyName().length() == 0) {
      msg = uistrings.getString("YouMustSpecifyKeyNameMessage");

    } else if (getKeyPassPhrase().length() < 6) {
      msg = uistrings.getString("PassphraseTooShortErr");
    }

    if (msg != null) {
      JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), msg, AppEnvironment
          .getPdsName(), JOptionPane.WARNING_MESSAGE);
      return false;
    }

    return true;
  }

  private void generateKeystore(CertificateInfo certificateInfo) {

    // Clean up the Keystore file name.
    // If there is no path information on Keystore, put it in the
    // program data directory.
    String ksf = getKeyStoreFile();
    File f = new File(ksf);
    // A bare name with no separator is placed in the program data directory; a name with any
    // separator is kept as typed, so a relative path like "certs/ks.jks" stays relative to the
    // working directory.
    if (f.getPath().indexOf(File.separator) == -1) {
      // put it in the standard place.
      String progDataDirName = AppEnvironment.getProgramDataDirectory();
      f = new File(progDataDirName, ksf);
    }
    // Display back the fully qualified file name to the user
    keyStoreFileTextField.setText(f.getAbsolutePath());

    // Delete key store if it exists
    File keyStoreX = new File(getKeyStoreFile());

    if (keyStoreX.exists()) {
      // If the keystore already exists, ask user what to do
      int responseHow =
          JOptionPane.showConfirmDialog(getInstance(),
              uistrings.getString("BackupKeystorePrompt"), AppEnvironment.getPdsName(),
              JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

      // Closing the prompt counts as cancel, so the existing keystore is left untouched and no
      // certificate is generated.
      if (responseHow == JOptionPane.CLOSED_OPTION || responseHow == JOptionPane.CANCEL_OPTION) {
        // Take no action.
        return;
      } else if (responseHow == JOptionPane.YES_OPTION) {
        // Continue to rename/backup the old file here.

        // If the keystore backup file already exists, try to delete it
        File keyStoreBackupX = new File(getKeyStoreFile() + ".bak");
        if (keyStoreBackupX.exists()) {

          // The result of this delete is ignored; if the old backup cannot be removed, the rename
          // below may keep failing and end in the backup-failed message.
          keyStoreBackupX.delete();
          keyStoreBackupX = null;

          // Recreate backup
          keyStoreBackupX = new File(getKeyStoreFile() + ".bak");
        }

        boolean xDelstatus = false;
        // This retries for up to 150 attempts with a 100 ms sleep, about 15 seconds in all, before
        // giving up, because the file may still be held open for a short while.
        for (int i = 0; i < 150; i++) {
          if (keyStoreX.renameTo(keyStoreBackupX)) {
            xDelstatus = true;
            break;
          } else {
            // Request gc and sleep 100ms before retrying
            System.gc();
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
            }
          }

        }

        if (!xDelstatus) {
          // The old keystore could not be backed up

          JOptionPane.showMessageDialog(getInstance(), uistrings
              .getString("BackupKeystoreFailedErr"), AppEnvironment.getPdsName(),
              JOptionPane.ERROR_MESSAGE);
          // Returning here means the old keystore remains in place and no new certificate is
          // generated.
          return;
        }

      } else {

        // User must have answered "NO", Do not perform backup.
        // Delete instead, then continue below

        boolean xDelstatus = false;
        // This uses the same 150 × 100 ms retry budget as the backup rename, but deletes the file
        // outright, so the old keystore cannot be recovered afterwards.
        for (int i = 0; i < 150; i++) {
          if (keyStoreX.delete()) {
            xDelstatus = true;
            break;
          } else {
            // Request gc and sleep 100ms before retrying
            System.gc();
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
            }
          }

        }

        if (!xDelstatus) {
          // The old keystore could not be deleted

          JOptionPane.showMessageDialog(getInstance(), uistrings
              .getString("DeleteKeystoreFailedErr"), AppEnvironment.getPdsName(),
              JOptionPane.ERROR_MESSAGE);
          // Returning here leaves the old keystore in place and generatedNewCertificate unchanged.
          return;
        }

      }

    }

    // At this point, we have either deleted the old keystore
    // or renamed (backed up) the old keystore
    // Either way we can create a new one and proceed
    CertificateSettings certificatetask2 = newCertTask();
    InProgressDialog modalStatusDialog =
        new InProgressDialog(DirectorSettingsDialog.getInstance(), uistrings
            .getString("GeneratingSSLCertificateMessage"));

    modalStatusDialog.pack();

    GenerateSslCertificateTask task =
        new GenerateSslCertificateTask(modalStatusDialog, certificatetask2, certificateInfo);
    AsynchronousDispatcher.getInstance().submit(task);
    // The in-progress dialog is shown modally after the task is submitted, so this call blocks
    // until the dialog is closed; the task status is read only after that.
    modalStatusDialog.setVisible(true);

    // A status of 3 is treated as success here, while validateSettings treats a status of 4 from
    // CheckSslSettingsTask as failure.
    if (task.getStatus() == 3) {
      // Put up info dialog saying it was created

      JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), uistrings
          .getString("SSLCertificateCreatedOK"), AppEnvironment.getPdsName(),
          JOptionPane.INFORMATION_MESSAGE);

      // This flag makes hasChanges report a change whenever any SSL option is enabled, even if the
      // keystore path text is the same as before. It is never reset while this instance exists.
      generatedNewCertificate = true;
    } else {
      String errtext = uistrings.getString("SSLCertificateCreationErr");
      JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), errtext,
          AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
      Logger.log(Level.INFO, "Unable to create SSL certificate, returnCode is: "
          + task.getResult());
    }

  }

  private CertificateSettings newCertTask() {
    return new CertificateSettings(getKeyStoreFile(), getKeyStorePassPhrase(), getKeyName(), getKeyPassPhrase());
  }

  private CertificateInfo showCertInfo(CertificateInfo certificateInfo) {
    CertInfoDialog certInfoDialog =
        new CertInfoDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings(),
            certificateInfo);

    certInfoDialog.setVisible(true);

    // Only buttonPressed == 1 is taken as confirmation; any other value, including closing the
    // dialog, cancels generation in onGenerateNewCertificate.
    if (certInfoDialog.buttonPressed == 1) {
      return certInfoDialog.getCertInfo();
    }

    return null;
  }
}
