/*
 * Builds the Swing panel for the security section of the settings dialog: up to four bordered
 * sections for administrator credentials, licensing, data encryption and a GUI password, each
 * shown or hidden by a config flag. loadSettings fills the controls from a DirectorSettings
 * instance, collectSettings copies them back, and validateSettings checks them with dialogs before
 * a save. The RSA key pair lives in four private strings that loadSettings, generation and
 * deletion replace and collectSettings copies out. A one-second timer re-detects the encryption
 * library and refreshes the encryption controls. Build the layout before loading, and stop the
 * timer before a reload.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.TimeStamp;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pts.PtidFetcher;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.InProgressDialog;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.exceptions.PTSException;
import com.sollavik.serialnumber.SerialNumber;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 This class defines the security tab of the Settings dialog.
 */
public class SecurityTab extends JPanel implements ActionListener {
	public static final long serialVersionUID = 1L;

	/**
	 * Localized label source, fetched again on every build; all panel builders read from it, so it
	 * must be set before they run.
	 */
	LocalizedStrings	uistrings;

	/**
	 * Created lazily by getInstance; reload rebuilds this same object rather than replacing it.
	 */
	private static SecurityTab sharedInstance;

	// Periodically re-detects the encryption library and refreshes the encryption controls.
	protected javax.swing.Timer	updateGUITimer;

	/**
	 * Editable only when the config flag allows it; getSerialNumber reads it cleaned, uppercased
	 * and trimmed.
	 */
	JTextField		serialNumberTextField;

	// Data encryption unit private storage.
	private String	rsaPrivateKey;

	/**
	 * Replaced together with the private key by generation, set to "NULL" by deletion, and copied
	 * out unchanged by collectSettings.
	 */
	private String	rsaPublicKey;

	/**
	 * The string "NULL", not Java null, means no key pair; the Delete action is enabled only when
	 * this is neither null nor "NULL".
	 */
	private String	rsaKeyPairTimestamp;

	/**
	 * Takes the generation task's key tag, or "Baltimore" after the pair is deleted.
	 */
	private String	rsaPrivateKeyFormat;

	/**
	 * When the checkbox is set, both fields must match and hold at least six characters; only the
	 * first field is saved.
	 */
	private JPasswordField	GUIPasswordField, GUIPassword2Field;

	private JLabel			GUIPasswordLabel, GUIPassword2Label;

	/**
	 * Created by getGUIPasswordCheckBox; go through that method so the box exists and carries its
	 * action listener.
	 */
	JCheckBox		GUIPasswordCheckBox;

	private JLabel		useDataEncryptionLabel;

	/**
	 * Holds the localized texts for Never, Optionally and Always; collectSettings converts the
	 * selection with getSecurityPolicyKey before storing it.
	 */
	private JComboBox	encryptionPolicyComboBox;

	private JLabel		encryptionAlgorithmIDLabel;

	/**
	 * Filled lazily from the server key-size flags; with a single entry the algorithm row is left
	 * out of the panel.
	 */
	private JComboBox	encryptionAlgorithmIDComboBox;

	/**
	 * Key length in bits of the pair now held, compared by isKeyLengthMatchingPolicy with the
	 * selected algorithm's length; set from the saved algorithm on load or the chosen one after
	 * generation, and reset to 0 on deletion.
	 */
	private int			configuredKeyLength = 0;

	private JLabel		rsaKeyPairLabel;

	/**
	 * Shows the "None" text or the description from formatKeyDescription; its background turns
	 * yellow when the length check fails.
	 */
	private JTextField	rsaKeyPairTimestampField;

	private JButton		generateKeyPair;

	private JButton		deleteKeyPair;

	/**
	 * The buttons are built around these actions, so enabling or disabling an action does the same
	 * to its button.
	 */
	private Action		generateKeyPairAction, deleteKeyPairAction;

	/**
	 * Read from config on each build; when false the status label is not added and
	 * updateTimerState never starts the timer.
	 */
	boolean			enableEncryptionLibraryStatusComponent	= false;

	private Icon		encryptionLibraryIcon;

	private JLabel		dataEncryptionLibraryLabel;

	/**
	 * Its click is handled by an ApplySettingsListener on this tab.
	 */
	private JButton		dataEncryptionLibraryCheckButton;

	/**
	 * Also gates server authentication: validateAdministrator returns true without calling
	 * authenticate when this is false.
	 */
	boolean			enableCredentialsPanel					= true;

	JLabel			administratorIDLabel;

	JTextField		administratorIDField;

	JLabel			administratorPassword1Label;

	/**
	 * The second password field exists only for the match check in doAdminPasswordsMatch.
	 */
	JPasswordField	administratorPassword1Field;

	JLabel			administratorPassword2Label;

	JPasswordField	administratorPassword2Field;

	/**
	 * Constructor
	 */
	protected SecurityTab() {
		super();
		// Builds every panel now, so the fields used by loadSettings and collectSettings exist
		// before either runs.
		buildLayout();
	}

	private void buildLayout() {
		// Clearing first lets reload rebuild into this same panel without stacking the old
		// sections under the new ones.
		this.removeAll();
		uistrings = DirectorSettings.getUIStrings();
		// A new timer is made on every build; reload stops the old one first, since nothing else
		// keeps a reference to it.
		createUpdateTimer();

		try {
			// Must be read before createDataEncryptionPanel runs, because that method decides from
			// it whether to add the library status label.
			enableEncryptionLibraryStatusComponent = ConfigManager.getStore().getBoolean(ConfigSettings.ENABLE_ENCRYPTION_LIBRARY_STATUS);
		} catch (Throwable doh) {
			// keep the default
		}

		// All four panels are built even when hidden, because loading, collecting and validation
		// use their fields whether or not they are shown.
		JPanel credentialsPanel = createCredentialsPanel();
		JPanel licensingPanel = createLicensingPanel();
		JPanel dataEncryptionPanel = createDataEncryptionPanel();
		JPanel GUIPasswordPanel = createGUIPasswordPanel();

		// Reset to true so that a failed read below keeps the default rather than a value left
		// over from an earlier build.
		enableCredentialsPanel = true;

		boolean enableLicensingPanel = true;
		boolean enableDataEncryptionPanel = true;
		boolean enableGUIPasswordPanel = true;

		try {
			// The four reads share one try, so a throw stops the remaining reads: a failing
			// licensing read leaves the data encryption and GUI password flags true, while the
			// credentials flag keeps the value it already read.
			enableCredentialsPanel = ConfigManager.getStore().getBoolean(ConfigSettings.ENABLE_CREDENTIALS_PANEL);
			enableLicensingPanel = ConfigManager.getStore().getBoolean(ConfigSettings.ENABLE_LICENSING_PANEL);
			enableDataEncryptionPanel = ConfigManager.getStore().getBoolean(ConfigSettings.ENABLE_DATA_ENCRYPTION_PANEL);
			enableGUIPasswordPanel = ConfigManager.getStore().getBoolean(ConfigSettings.ENABLE_GUI_PASSWORD_PANEL);
		} catch (Throwable doh) {
			// keep the defaults
		}

		// Vertical glue before and after each shown section spreads the spare height evenly around
		// them.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(Box.createVerticalGlue());

		if (enableCredentialsPanel) {
			this.add(credentialsPanel);
			this.add(Box.createVerticalGlue());
		}

		if (enableLicensingPanel) {
			this.add(licensingPanel);
			this.add(Box.createVerticalGlue());
		}

		if (enableDataEncryptionPanel) {
			this.add(dataEncryptionPanel);
			this.add(Box.createVerticalGlue());
		}

		if (enableGUIPasswordPanel) {
			this.add(GUIPasswordPanel);
			this.add(Box.createVerticalGlue());
		}

		this.addFocusListener(new SecurityTabFocusListener(this));
	}

	/**
	 * Singleton accessor method.
	 * 
	 * @return the singleton instance of the SecurityTab
	 */
	public static SecurityTab getInstance() {
		// The check and the creation are not synchronized, so call this from one thread only, such
		// as the Swing event thread.
		if (sharedInstance == null) {
			sharedInstance = new SecurityTab();
		}
		return sharedInstance;
	}

	public void reload() {
		// Stops the current timer before buildLayout replaces the field with a new one.
		updateGUITimer.stop();
		buildLayout();
	}

	private void createKeyPairActions() {
		// The button label comes from uistrings, so this must run after buildLayout has set it.
		generateKeyPairAction = new AbstractAction(uistrings.getString("CreateButtonLabel")) {
			private static final long	serialVersionUID	= 1L;

			public void actionPerformed(ActionEvent e) {
				// The Create button uses the seeded path, generateRSAKeyPairFromRandom, not
				// generateRSAKeyPair.
				generateRSAKeyPairFromRandom();
			}
		};

		deleteKeyPairAction = new AbstractAction(uistrings.getString("DeleteButtonLabel")) {
			private static final long	serialVersionUID	= 1L;

			public void actionPerformed(ActionEvent e) {
				deleteRSAKeyPair();
			}
		};
		// When the config store reports modifications, both key actions start out disabled.
		if (ConfigManager.getStore().isModified()) {
			generateKeyPairAction.setEnabled(false);
			deleteKeyPairAction.setEnabled(false);
		}
	}

	/**
	 * Creates the timer that periodically refreshes the encryption controls.
	 */
	protected void createUpdateTimer() {
		// Fires every 1000 ms on the event thread and calls this tab's actionPerformed; it is
		// created stopped and started only by updateTimerState.
		updateGUITimer = new Timer(1000, this);
		// A zero initial delay makes the first check run as soon as the timer starts.
		updateGUITimer.setInitialDelay(0);
		// Coalescing merges ticks that queue up while a refresh is slow, so checks do not pile up.
		updateGUITimer.setCoalesce(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Detection runs first so that updateEncryptionControls reads the fresh libraryFound flag.
		CipherKeySizes.getInstance().detectLibrary();
		updateEncryptionControls();
	}

	public void deleteRSAKeyPair() {
		// Any answer but Yes, including closing the dialog, returns with the key pair untouched.
		if (JOptionPane.showConfirmDialog(DirectorSettingsDialog.getInstance(), uistrings.getString("ConfirmDeleteRSAKeyPair"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}

		// Loading, the Delete enable check and isKeyPairMatchingPolicy all test for this "NULL"
		// string marker.
		rsaPrivateKey = "NULL";
		rsaPublicKey = "NULL";
		rsaKeyPairTimestamp = "NULL";
		rsaPrivateKeyFormat = "Baltimore";
		rsaKeyPairTimestampField.setText("None");
		// The policy drops to Never together with the keys, which disables the algorithm and key
		// controls in the refresh below.
		getEncryptionPolicyComboBox().setSelectedItem(LocaleUtils.getSecurityPolicyText("Never"));

		// Reset the UI control state.
		configuredKeyLength = 0;
		// After the reset the timestamp is "NULL", so this refresh turns the Delete action off.
		updateEncryptionControls();

		return;
	}

	public boolean generateRSAKeyPair() {
		// The wait cursor stays on until setVisible returns; the task results are read right after
		// that return.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		InProgressDialog dialog = new InProgressDialog(DirectorSettingsDialog.getInstance(), uistrings.getString("GeneratingKeyPairMessage"));
		// A null seed here, unlike the collected seed passed by generateRSAKeyPairFromRandom.
		KeyPairGenerationTask task = new KeyPairGenerationTask(dialog, null);
		// The key size follows the algorithm selected now, and the same lookup sets
		// configuredKeyLength after success.
		task.setKeySize(CipherKeySizes.getKeyLength(getEncryptionAlgorithmID()));
		AsynchronousDispatcher.getInstance().submit(task);

		dialog.setVisible(true);

		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		// Status 4 returns false and leaves the stored keys as they were; any other status stores
		// the task's results.
		if (task.getStatus() == 4) {
			return false;
		}

		configuredKeyLength = CipherKeySizes.getKeyLength(getEncryptionAlgorithmID());
		this.rsaPrivateKey = task.getPrivateKey();
		this.rsaPublicKey = task.getPublicKey();
		// The task identifier doubles as the pair's timestamp and is parsed by TimeStamp for
		// display.
		rsaKeyPairTimestamp = task.getIdentifier();
		rsaPrivateKeyFormat = task.getKeyTag();

		TimeStamp timeStamp = new TimeStamp(rsaKeyPairTimestamp);
		rsaKeyPairTimestampField.setText(formatKeyDescription(configuredKeyLength, timeStamp));

		setEncryptionPolicy("Optionally");

		updateEncryptionControls();

		return true;
	}

	public boolean generateRSAKeyPairFromRandom() {
		// A null seed returns false before the cursor, the dialog or any key field changes.
		byte[] randomSeed = CollectRandom.collectSeed(DirectorSettingsDialog.getInstance());

		if (randomSeed == null) {
			// No seed was collected.
			return false;
		}

		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		InProgressDialog dialog = new InProgressDialog(DirectorSettingsDialog.getInstance(), uistrings.getString("GeneratingKeyPairMessage"));
		// The collected seed goes to the task that generates the pair.
		KeyPairGenerationTask task = new KeyPairGenerationTask(dialog, randomSeed);
		task.setKeySize(CipherKeySizes.getKeyLength(getEncryptionAlgorithmID()));
		AsynchronousDispatcher.getInstance().submit(task);

		dialog.setVisible(true);

		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		// Only status 3 stores the new keys; any other status returns false and keeps the previous
		// pair. Unlike generateRSAKeyPair, this path leaves the encryption policy as it is.
		if (task.getStatus() == 3) {
			configuredKeyLength = CipherKeySizes.getKeyLength(getEncryptionAlgorithmID());
			this.rsaPrivateKey = task.getPrivateKey();
			this.rsaPublicKey = task.getPublicKey();
			rsaKeyPairTimestamp = task.getIdentifier();;
			rsaPrivateKeyFormat = task.getKeyTag();

			TimeStamp timeStamp = new TimeStamp(rsaKeyPairTimestamp);
			rsaKeyPairTimestampField.setText(formatKeyDescription(configuredKeyLength, timeStamp));

			updateEncryptionControls();

			return true;
		}

		return false;
	}

	private JPanel createCredentialsPanel() {
		// Labels sit in column 1 anchored east and fields in column 2 anchored west; one
		// constraints object is reused, so each row overwrites the values set for the row before.
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		JPanel panel = new JPanel(layout);
		administratorIDLabel = new JLabel(uistrings.getString("AdministratorIDLabel"));
		administratorPassword1Label = new JLabel(uistrings.getString("AdministratorPasswordLabel"));
		administratorPassword2Label = new JLabel(uistrings.getString("ReEnterAdministratorPasswordLabel"));

		// The ID and both password fields are 35 columns wide.
		administratorIDField = new JTextField(35);
		administratorPassword1Field = new JPasswordField(35);
		administratorPassword2Field = new JPasswordField(35);
		JButton verifyCredentialsButton = new JButton(uistrings.getString("VerifyCredentialsLabel"));

		panel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(),
				uistrings.getString("CredentialsLabel")));

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(3, 3, 3, 3);

		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(administratorIDLabel, constraints);

		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(administratorIDField, constraints);

		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(administratorPassword1Label, constraints);

		constraints.gridx = 2;
		constraints.gridy = 2;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(administratorPassword1Field, constraints);

		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(administratorPassword2Label, constraints);

		constraints.gridx = 2;
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(administratorPassword2Field, constraints);

		constraints.gridx = 1;
		// A gridwidth of 2 lets the verify button span both columns; it is set last, so the
		// earlier rows keep width 1.
		constraints.gridwidth = 2;
		constraints.gridy = 4;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(verifyCredentialsButton, constraints);

		panel.add(administratorIDLabel);
		panel.add(administratorIDField);
		panel.add(administratorPassword1Label);
		panel.add(administratorPassword1Field);
		panel.add(administratorPassword2Label);
		panel.add(administratorPassword2Field);
		panel.add(verifyCredentialsButton);

		// This button checks the credentials on demand through VerifyAdminCredentialsListener,
		// apart from the check that validateAdministrator runs.
		verifyCredentialsButton.addActionListener(new VerifyAdminCredentialsListener(this));

		return panel;
	}

	/**
	 * Authenticate and return null if okay or the error message if not.
	 * @param credentials setup from the settings info
	 * @return null if okay, error message otherwise
	 */
	final String authenticate(Credentials credentials) {
		String result = null;

		// The fetch itself is the credential check: it either returns normally or throws
		// PTSException.
		PtidFetcher fetcher = new PtidFetcher(credentials);

		try {
			fetcher.fetch();
			// Credentials are stored in the dialog's session only when they are non-null and the
			// fetch succeeded.
			if (credentials != null) {
				DirectorSettingsDialog.getInstance().session.setCredentials(credentials);
			}
			result = null;
		} catch (PTSException e) {
			String errorString = e.getMessage();

			// An exception without a message yields only the generic communication error.
			if (errorString == null) {
				result = AppEnvironment.getErrorMessage("PTSCommunicationErr").toString();
			} else if (errorString.startsWith("PTS ERROR: ")) {
				// Server-reported errors lose their prefix, so "PTS ERROR: bad password" becomes
				// "bad password".
				result = errorString.substring("PTS ERROR: ".length());
			} else {
				// Any other message follows the generic error after a blank line, written with
				// CRLF line breaks.
				result = AppEnvironment.getErrorMessage("PTSCommunicationErr").toString() + "\r\n\r\n" + errorString;
			}
		}

		return result;
	}

	private JPanel createLicensingPanel() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		JPanel panel = new JPanel(layout);
		JLabel layoutLabel = new JLabel(uistrings.getString("SerialNumberLabel"));
		JButton serialnumButton = new JButton(uistrings.getString("ObtainSerialNumberButtonLabel"));

		panel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(),
				uistrings.getString("LicensingLabel")));

		serialNumberTextField = new JTextField(15);

		boolean enableEditing = true;

		try {
			// If reading the flag throws, the field stays editable.
			enableEditing = ConfigManager.getStore().getBoolean(ConfigSettings.ENABLE_SERIAL_NUMBER_EDITING);
		} catch (Throwable doh) {
			// keep the default
		}

		serialNumberTextField.setEditable(enableEditing);

		// The clipboard popup and the key listener are attached only to an editable field.
		if (enableEditing) {
			serialNumberTextField.addMouseListener(ClipboardPopupListener.getInstance());

			serialNumberTextField.addKeyListener(new SerialNumberKeyListener(this));
		}

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(3, 3, 3, 3);

		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(layoutLabel, constraints);

		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(serialNumberTextField, constraints);

		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(serialnumButton, constraints);

		panel.add(layoutLabel);
		panel.add(serialNumberTextField);

		serialnumButton.addActionListener(new OpenHelpPageListener(this));

		// The button is disabled when the config store reports modifications.
		if (ConfigManager.getStore().isModified()) {
			serialnumButton.setEnabled(false);
		}

		return panel;
	}

	public String getSerialNumber() {
		// The field is cleaned and trimmed through UIUtilities before reading; the text is then
		// uppercased and trimmed, so " ab12 " gives "AB12".
		UIUtilities.cleanAndTrimTextField(serialNumberTextField);
		return serialNumberTextField.getText().toUpperCase().trim();
	}

	private JPanel createDataEncryptionPanel() {
		GridBagLayout layout = new GridBagLayout();
		JPanel panel = new JPanel(layout);
		GridBagConstraints constraints = new GridBagConstraints();

		useDataEncryptionLabel = new JLabel(uistrings.getString("UseDataEncryptionLabel"));
		encryptionAlgorithmIDLabel = new JLabel("Encryption Algorithm");

		// The first status comes from the last detection; updateEncryptionControls replaces the
		// icon and text later.
		if (CipherKeySizes.getInstance().libraryFound) {
			encryptionLibraryIcon = getOkIcon();
			dataEncryptionLibraryLabel = new JLabel("Data Encryption Library found.", encryptionLibraryIcon, SwingConstants.CENTER);
		} else {
			encryptionLibraryIcon = UIManager.getIcon("OptionPane.warningIcon");
			dataEncryptionLibraryLabel = new JLabel("Data Encryption Library not found.", encryptionLibraryIcon, SwingConstants.CENTER);
		}

		dataEncryptionLibraryCheckButton = new JButton("Recheck");
		// A small fixed size and a 10-point font keep the Recheck button on the status row.
		dataEncryptionLibraryCheckButton.setPreferredSize(new Dimension(65, 20));
		dataEncryptionLibraryCheckButton.setMargin(new Insets(0, 1, 0, 1));
		dataEncryptionLibraryCheckButton.setFont(new Font("tahoma", Font.PLAIN, 10));

		// Instantiate the action here.
		createKeyPairActions();
		// The actions must exist before the buttons are built around them.
		generateKeyPair = new JButton(generateKeyPairAction);
		deleteKeyPair = new JButton(deleteKeyPairAction);

		rsaKeyPairLabel = new JLabel(uistrings.getString("RSAKeyPairLabel"));
		// The field is 23 columns wide when the description includes the bit count, which happens
		// only when there are algorithm choices, and 15 otherwise.
		rsaKeyPairTimestampField = new JTextField(hasEncryptionAlgorithmChoices() ? 23 : 15);
		// The colour check reads rsaKeyPairLabel's background, which is why the label is created
		// just above.
		updateTimestampFieldColor();

		// Pads the text inside the etched border.
		Border paddingBorder = BorderFactory.createEmptyBorder(1, 3, 1, 3);

		// An etched outline with 1-pixel vertical and 3-pixel horizontal padding inside it.
		CompoundBorder border = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), paddingBorder);
		rsaKeyPairTimestampField.setBorder(border);

		panel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(),
				uistrings.getString("DataEncryptionLabel")));

		constraints.insets = new Insets(3, 3, 3, 3);

		// Row 0 puts the status label across columns 1 to 3 and the Recheck button in column 4.
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(dataEncryptionLibraryLabel, constraints);

		constraints.gridx = 4;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(dataEncryptionLibraryCheckButton, constraints);

		// Row 1 holds a 10-pixel strut that separates the status row from the controls.
		Component spacerVertical = Box.createVerticalStrut(10);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(spacerVertical, constraints);

		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(useDataEncryptionLabel, constraints);

		constraints.gridx = 2;
		constraints.gridy = 2;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(getEncryptionPolicyComboBox(), constraints);

		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.EAST;
		// Weights and fill are set to their defaults here so the later rows start from known
		// values.
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		layout.setConstraints(encryptionAlgorithmIDLabel, constraints);

		constraints.gridx = 2;
		constraints.gridy = 3;
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(getEncryptionAlgorithmIDComboBox(), constraints);

		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(rsaKeyPairLabel, constraints);

		constraints.gridx = 2;
		constraints.gridy = 4;
		constraints.gridwidth = 3;
		// The timestamp field stretches across three columns; fill goes back to NONE for the two
		// buttons below it.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(rsaKeyPairTimestampField, constraints);

		constraints.gridx = 2;
		constraints.gridy = 5;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.NONE;
		layout.setConstraints(generateKeyPair, constraints);

		constraints.gridx = 3;
		constraints.gridy = 5;
		layout.setConstraints(deleteKeyPair, constraints);

		// The status label gets constraints either way but is added only when the config flag is
		// set.
		if (enableEncryptionLibraryStatusComponent) {
			panel.add(dataEncryptionLibraryLabel);
		}
		panel.add(spacerVertical);
		panel.add(useDataEncryptionLabel);
		panel.add(getEncryptionPolicyComboBox());
		// The algorithm row is added only when there is more than one algorithm to pick from.
		if (hasEncryptionAlgorithmChoices()) {
			panel.add(encryptionAlgorithmIDLabel);
			panel.add(encryptionAlgorithmIDComboBox);
		}
		panel.add(rsaKeyPairLabel);
		panel.add(rsaKeyPairTimestampField);
		panel.add(generateKeyPair);
		panel.add(deleteKeyPair);

		dataEncryptionLibraryCheckButton.addActionListener(new ApplySettingsListener(this));

		return panel;
	}

	/**
	 * The base algorithm is always added, so the count is at least one; this is true only with two
	 * or more.
	 */
	private boolean hasEncryptionAlgorithmChoices() {
		return getEncryptionAlgorithmIDComboBox().getItemCount() > 1;
	}

	final void updateTimestampFieldColor() {
		// Yellow flags a key length that differs from the selected algorithm, for example
		// configuredKeyLength 2048 with a 3072-bit algorithm selected; with policy Never or a
		// single algorithm the field keeps the label's background.
		rsaKeyPairTimestampField.setBackground((isKeyLengthMatchingPolicy() || !hasEncryptionAlgorithmChoices()) ? rsaKeyPairLabel.getBackground() : Color.yellow);
	}

	private ImageIcon getOkIcon() {
		// Loads ok_icon.png from beside this class and scales it to 32 by 32 pixels, making a new
		// icon on every call.
		return new ImageIcon(new ImageIcon(this.getClass().getResource("ok_icon.png")).getImage().getScaledInstance(32, 32, Image.SCALE_SMOOTH));
	}

	/**
	 * Updates the properties of and visibility of all encryption-related controls 
	 * based on availability of the data encryption library and the most recently selected 
	 * encryption policy.
	 */
	public void updateEncryptionControls() {
		// libraryFound is re-read on every call, so a timer tick that detects the library updates
		// this section.
		if (CipherKeySizes.getInstance().libraryFound) {
			dataEncryptionLibraryLabel.setIcon(getOkIcon());
			dataEncryptionLibraryLabel.setText("Data Encryption Library found.");
			dataEncryptionLibraryLabel.setVisible(true);
			dataEncryptionLibraryCheckButton.setVisible(true);

			useDataEncryptionLabel.setEnabled(true);
			getEncryptionPolicyComboBox().setEnabled(true);

			boolean noEncryption = getEncryptionPolicyComboBox().getSelectedItem().equals("Never");

			// The algorithm, key pair and Create controls are enabled unless the policy text
			// equals Never.
			encryptionAlgorithmIDLabel.setEnabled(!noEncryption);
			encryptionAlgorithmIDComboBox.setEnabled(!noEncryption);

			rsaKeyPairLabel.setEnabled(!noEncryption);
			rsaKeyPairTimestampField.setEnabled(!noEncryption);
			updateTimestampFieldColor();

			generateKeyPairAction.setEnabled(!noEncryption);
			boolean enabled = !noEncryption;
			// Delete also needs a stored pair: a timestamp that is neither null nor "NULL".
			enabled &= (rsaKeyPairTimestamp != null && !rsaKeyPairTimestamp.equals("NULL"));
			deleteKeyPairAction.setEnabled(enabled);
		} else {
			// Without the library every encryption control is disabled, and the timestamp field
			// loses any yellow warning.
			dataEncryptionLibraryLabel.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
			dataEncryptionLibraryLabel.setText("Data Encryption Library not found.");
			dataEncryptionLibraryLabel.setVisible(true);
			dataEncryptionLibraryCheckButton.setVisible(true);

			useDataEncryptionLabel.setEnabled(false);
			getEncryptionPolicyComboBox().setEnabled(false);

			encryptionAlgorithmIDLabel.setEnabled(false);
			encryptionAlgorithmIDComboBox.setEnabled(false);

			rsaKeyPairLabel.setEnabled(false);

			rsaKeyPairTimestampField.setEnabled(false);
			rsaKeyPairTimestampField.setBackground(rsaKeyPairLabel.getBackground());

			generateKeyPairAction.setEnabled(false);
			deleteKeyPairAction.setEnabled(false);
		}
	}

	private JComboBox getEncryptionAlgorithmIDComboBox() {
		if (encryptionAlgorithmIDComboBox == null) {
			encryptionAlgorithmIDComboBox = new JComboBox();
			// The prototype value fixes the box's width regardless of which names are added.
			encryptionAlgorithmIDComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXX");

			// ID 2 is always offered, so the box has at least one entry.
			encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(2));

			// Each further algorithm is offered only when its key sizes are enabled.
			if (ServerSettings.getEnable192BitAESKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(4));
			}

			if (ServerSettings.getEnable256BitAESKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(5));
			}

			if (ServerSettings.getEnable2048BitRSAKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(6));
			}

			// The combined IDs need both of their flags, so ID 7 appears only when the 192-bit AES
			// and 2048-bit RSA flags are both on.
			if (ServerSettings.getEnable192BitAESKeys() && ServerSettings.getEnable2048BitRSAKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(7));
			}

			if (ServerSettings.getEnable256BitAESKeys() && ServerSettings.getEnable2048BitRSAKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(8));
			}

			if (ServerSettings.getEnable3072BitRSAKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(9));
			}

			if (ServerSettings.getEnable192BitAESKeys() && ServerSettings.getEnable3072BitRSAKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(10));
			}

			if (ServerSettings.getEnable256BitAESKeys() && ServerSettings.getEnable3072BitRSAKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(11));
			}

			if (ServerSettings.getEnable4096BitRSAKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(12));
			}

			if (ServerSettings.getEnable192BitAESKeys() && ServerSettings.getEnable4096BitRSAKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(13));
			}

			if (ServerSettings.getEnable256BitAESKeys() && ServerSettings.getEnable4096BitRSAKeys()) {
				encryptionAlgorithmIDComboBox.addItem(CipherKeySizes.getAlgorithmName(14));
			}

			// Added after the items, so selecting the first item during the build does not fire
			// the refresh listener.
			encryptionAlgorithmIDComboBox.addActionListener(new SecurityTabRefreshListener(this));
		}
		return encryptionAlgorithmIDComboBox;
	}

	private JComboBox getEncryptionPolicyComboBox() {
		if (encryptionPolicyComboBox == null) {
			encryptionPolicyComboBox = new JComboBox();
			// Items are added in the order Never, Optionally, Always; the first one added, Never,
			// becomes the initial selection.
			encryptionPolicyComboBox.addItem(LocaleUtils.getSecurityPolicyText("Never"));
			encryptionPolicyComboBox.addItem(LocaleUtils.getSecurityPolicyText("Optionally"));
			encryptionPolicyComboBox.addItem(LocaleUtils.getSecurityPolicyText("Always"));
			// An item listener fires on selection changes, including those made by loadSettings
			// and deleteRSAKeyPair.
			encryptionPolicyComboBox.addItemListener(new SecurityTabItemListener(this));
		}
		return encryptionPolicyComboBox;
	}

	final JCheckBox getGUIPasswordCheckBox() {
		if (GUIPasswordCheckBox == null) {
			GUIPasswordCheckBox = new JCheckBox();
			// Only user clicks fire this action listener; setSelected does not, which is why
			// loadSettings calls updateGUIPasswordFields itself.
			GUIPasswordCheckBox.addActionListener(new GuiPasswordCheckListener(this));
		}
		return GUIPasswordCheckBox;
	}

	final void updateGUIPasswordFields() {
		// Both password fields and their labels follow the checkbox; call this only after
		// createGUIPasswordPanel has created them.
		boolean useGUIPassword = getGUIPasswordCheckBox().isSelected();

		GUIPasswordField.setEnabled(useGUIPassword);
		GUIPasswordLabel.setEnabled(useGUIPassword);
		GUIPassword2Field.setEnabled(useGUIPassword);
		GUIPassword2Label.setEnabled(useGUIPassword);
	}

	private JPanel createGUIPasswordPanel() {
		GridBagLayout layout = new GridBagLayout();
		JPanel panel = new JPanel(layout);
		GridBagConstraints constraints = new GridBagConstraints();

		JLabel requireGUIPasswordLabel = new JLabel(uistrings.getString("RequireGUIPasswordLabel"));
		GUIPasswordLabel = new JLabel(uistrings.getString("GUIPasswordLabel"));
		GUIPasswordField = new JPasswordField(15);
		GUIPassword2Label = new JLabel(uistrings.getString("ReEnterGUIPasswordLabel"));
		GUIPassword2Field = new JPasswordField(15);

		// Called here so the checkbox exists before its constraints are set.
		getGUIPasswordCheckBox();

		panel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(),
				uistrings.getString("GUIPasswordSectionLabel")));

		constraints.insets = new Insets(3, 3, 3, 3);

		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(requireGUIPasswordLabel, constraints);

		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(GUIPasswordLabel, constraints);

		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(GUIPassword2Label, constraints);

		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(getGUIPasswordCheckBox(), constraints);

		constraints.gridx = 2;
		constraints.gridy = 2;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(GUIPasswordField, constraints);

		constraints.gridx = 2;
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(GUIPassword2Field, constraints);

		panel.add(requireGUIPasswordLabel);
		panel.add(GUIPasswordLabel);
		panel.add(GUIPassword2Label);
		panel.add(getGUIPasswordCheckBox());
		panel.add(GUIPasswordField);
		panel.add(GUIPassword2Field);

		return panel;
	}

	/**
	 * Initialize the tab with the provided settings configuration.
	 * 
	 * @param settings a DirectorSettings instance
	 */
	public void loadSettings(DirectorSettings settings) {
		// Needs buildLayout to have run, so that every field read here exists.
		serialNumberTextField.setText(settings.directorSerialNumber);

		GUIPasswordField.setText(settings.guiPassword);
		GUIPassword2Field.setText(settings.guiPassword);
		getGUIPasswordCheckBox().setSelected(settings.requireGUIPassword);

		// Various data encryption controls
		getEncryptionAlgorithmIDComboBox().setSelectedItem(CipherKeySizes.getAlgorithmName(settings.encryptionAlgorithmID));

		// Describes the stored pair: this is taken from the saved algorithm, and changing the
		// algorithm box later does not alter it.
		configuredKeyLength = CipherKeySizes.getKeyLength(settings.encryptionAlgorithmID);

		getEncryptionPolicyComboBox().setSelectedItem(LocaleUtils.getSecurityPolicyText(settings.encryptionPolicy));

		// The saved timestamp must be non-null; "NULL" shows the localized None text.
		if (settings.rsaKeyPairTimestamp.equals("NULL")) {
			rsaKeyPairTimestampField.setText(uistrings.getString("RSAKeyPairTimestampNone"));
			rsaKeyPairTimestamp = "NULL";
		} else {
			TimeStamp timeStamp = new TimeStamp(settings.rsaKeyPairTimestamp);
			rsaKeyPairTimestampField.setText(formatKeyDescription(configuredKeyLength, timeStamp));
			// Stored in the form TimeStamp.toString gives, which is what collectSettings writes
			// back.
			rsaKeyPairTimestamp = timeStamp.toString();
		}

		this.rsaPrivateKey = settings.rsaPrivateKeyString;
		this.rsaPublicKey = settings.rsaPublicKeyString;
		this.rsaPrivateKeyFormat = settings.rsaPrivateKeyFormat;

		// Add the credentials to the GUI.
		administratorIDField.setText(settings.administratorID);
		administratorPassword1Field.setText(settings.administratorPassword);
		administratorPassword2Field.setText(settings.administratorPassword);

		// These refreshes run after every value is set, because they read the checkbox, the policy
		// and the timestamp loaded above.
		updateGUIPasswordFields();
		updateEncryptionControls();

		// With a modified config store, the listed controls are disabled after the refreshes so
		// that those calls do not override it.
		if (ConfigManager.getStore().isModified()) {
			serialNumberTextField.setEnabled(false);
			GUIPasswordField.setEnabled(false);
			GUIPassword2Field.setEnabled(false);
			getGUIPasswordCheckBox().setEnabled(false);
			// disable encryption components
			getEncryptionPolicyComboBox().setEnabled(false);
			rsaKeyPairTimestampField.setEnabled(false);
			administratorIDField.setEnabled(false);
			administratorPassword1Field.setEnabled(false);
			administratorPassword2Field.setEnabled(false);
			generateKeyPairAction.setEnabled(false);
			deleteKeyPairAction.setEnabled(false);
		}
	}

	private String formatKeyDescription(int keyBits, TimeStamp timeStamp) {
		// With algorithm choices a 2048-bit key reads "2048 " plus the BitsLabel text plus " - "
		// and the local date and time; otherwise only the date and time appear.
		if (hasEncryptionAlgorithmChoices()) {
			return keyBits + " " + uistrings.getString("BitsLabel") + " - " + timeStamp.getLocalizedDateTime();
		}
		return timeStamp.getLocalizedDateTime();
	}

	/**
	 * Copies the various setting values from the tab to the passed instance.
	 *  
	 * @param settings a DirectorSettings instance
	 */
	public void collectSettings(DirectorSettings settings) {
		Logger.log(Level.FINER, "This is SecurityTab.collect().");
		// The ID field is cleaned and trimmed, the password fields only cleaned, before anything
		// is read.
		UIUtilities.cleanAndTrimTextField(administratorIDField);
		UIUtilities.cleanTextField(administratorPassword1Field);
		UIUtilities.cleanTextField(administratorPassword2Field);

		String serial = this.getSerialNumber().trim();
		// An empty serial is written into the field as "NONE", so the field and the saved value
		// both show NONE.
		if (serial == null || (serial != null && serial.length() == 0)) {
			serialNumberTextField.setText("NONE");
		}

		// Read again after the possible "NONE" write.
		settings.directorSerialNumber = this.getSerialNumber();
		settings.requireGUIPassword = getGUIPasswordCheckBox().isSelected();
		settings.guiPassword = getGUIPassword();

		// Various data encryption controls
		settings.encryptionAlgorithmID = getEncryptionAlgorithmID();

		// The policy key is stored, not the localized text in the box.
		settings.encryptionPolicy = LocaleUtils.getSecurityPolicyKey(getEncryptionPolicy());

		// Key material is copied exactly as held, "NULL" markers included.
		settings.rsaPrivateKeyString = this.rsaPrivateKey;
		settings.rsaPublicKeyString = this.rsaPublicKey;
		settings.rsaKeyPairTimestamp = this.rsaKeyPairTimestamp;
		settings.rsaPrivateKeyFormat = this.rsaPrivateKeyFormat;

		settings.administratorID = administratorIDField.getText().trim();
		// Only the first password field is saved; validation checks that it matches the second.
		settings.administratorPassword = new String(administratorPassword1Field.getPassword());

		Logger.log(Level.FINEST, "SecurityTab.collect() returning adminID: " + settings.administratorID);
		Logger.log(Level.FINER, "... SecurityTab.collect() is completing.");
	}

	/**
	 * Update timer state based on UI tab visibility.
	 */
	public void updateTimerState() {
		// The timer runs only while both this tab and the AdvancedSettingsTab are visible and the
		// status component is enabled; any other visibility stops it.
		if (AdvancedSettingsTab.getInstance().isVisible() && this.isVisible()) {
			if (updateGUITimer != null && enableEncryptionLibraryStatusComponent) {
				updateGUITimer.start();
			}
		} else {
			if (updateGUITimer != null) {
				updateGUITimer.stop();
			}
		}
	}

	/**
	 * Stops the periodic detection that occurs in case a required library has been installed
	 * while the Director Settings dialog is running.
	 */
	public void stopUpdateTimer() {
		if (updateGUITimer != null) {
			updateGUITimer.stop();
		}
	}

	private String getGUIPassword() {
		// Each call cleans the field through UIUtilities before reading it.
		UIUtilities.cleanTextField(GUIPasswordField);
		return new String(GUIPasswordField.getPassword());
	}

	private String getGUIPassword2() {
		UIUtilities.cleanTextField(GUIPassword2Field);
		return new String(GUIPassword2Field.getPassword());
	}

	public int getEncryptionAlgorithmID() {
		// Maps the selected algorithm name back to its ID through CipherKeySizes.
		return CipherKeySizes.getAlgorithmId((String) getEncryptionAlgorithmIDComboBox().getSelectedItem());
	}

	public String getEncryptionPolicy() {
		// Returns the localized text; callers convert it with getSecurityPolicyKey where a policy
		// key is needed.
		return getEncryptionPolicyComboBox().getSelectedItem().toString();
	}

	private boolean isKeyPairMatchingPolicy() {
		// Passes when the policy key is Never or the held private key is anything other than
		// "NULL".
		if (LocaleUtils.getSecurityPolicyKey(getEncryptionPolicy()).equals("Never") || !rsaPrivateKey.equals("NULL")) {
			return true;
		}
		return false;
	}

	private boolean isKeyLengthMatchingPolicy() {
		// Passes when the policy key is Never or the selected algorithm's key length equals
		// configuredKeyLength.
		if (LocaleUtils.getSecurityPolicyKey(getEncryptionPolicy()).equals("Never") || CipherKeySizes.getKeyLength(getEncryptionAlgorithmID()) == configuredKeyLength) {
			return true;
		}
		return false;
	}

	public boolean isSerialNumberValid() {
		return com.sollavik.serialnumber.SerialNumber.verify(getSerialNumber());
	}

	private boolean doAdminPasswordsMatch() {
		String pwd1 = new String(administratorPassword1Field.getPassword());
		String pwd2 = new String(administratorPassword2Field.getPassword());
		Logger.log(Level.FINER, "Comparing the administrator passwords.");
		return pwd1.equals(pwd2);
	}

	private boolean isAdminPasswordLongEnough() {
		// Counts the characters in the first field; six is the minimum, the same as for the GUI
		// password.
		return (administratorPassword1Field.getPassword().length >= 6);
	}

	private boolean hasAdministratorID() {
		return (administratorIDField.getText().length() > 0);
	}

	/**
	 * Set the value of the administrator ID field.
	 * 
	 * @param administratorID
	 */
	public void setAdministratorID(String administratorID) {
		administratorIDField.setText(administratorID);
	}

	/**
	 * Set the value of the administrator password fields.
	 * 
	 * @param administratorPassword
	 */
	public void setAdministratorPassword(String administratorPassword) {
		administratorPassword1Field.setText(administratorPassword);
		administratorPassword2Field.setText(administratorPassword);
	}

	/**
	 * Validate the data in each of the fields.
	 * 
	 * @return true  if the settings are valid, false if not
	 */
	public boolean validateSettings() {
		// An invalid serial is only a warning, and only when the collected personality is not
		// "None": Yes continues, any other answer returns to the selected serial field.
		if (!isSerialNumberValid() && !DirectorSettingsDialog.getInstance().collectSettings().personality.equalsIgnoreCase("None")) {
			if (JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), AppEnvironment.getErrorMessage("SerialNumberValidationErr").toString(), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) != JOptionPane.YES_OPTION) {
				AdvancedSettingsTab.getInstance().selectTab(this);
				serialNumberTextField.requestFocus();
				serialNumberTextField.selectAll();
				return false;
			}
		}

		// RSA key pair generation policy check; confirming the warning continues validation.
		if (!isKeyPairMatchingPolicy()) {
			// Confirming the warning continues with the GUI password and administrator checks
			// below.
			if (JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), uistrings.getString("RSAPolicyKeypairMismatchErr"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) != JOptionPane.YES_OPTION) {
				AdvancedSettingsTab.getInstance().selectTab(this);
				generateKeyPair.requestFocus();
				return false;
			}
		} else if (!isKeyLengthMatchingPolicy()) {
			// As with the key pair check, a Yes here continues with the remaining validation.
			if (JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), uistrings.getString("RSAKeyLengthMismatchErr"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) != JOptionPane.YES_OPTION) {
				AdvancedSettingsTab.getInstance().selectTab(this);
				generateKeyPair.requestFocus();
				return false;
			}
		}

		// Length and match for the GUI password are checked only when the checkbox is set.
		if (getGUIPasswordCheckBox().isSelected() && getGUIPassword().length() < 6) {
			JOptionPane.showMessageDialog(this, uistrings.getString("GUIPasswordTooShortErr"), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
			AdvancedSettingsTab.getInstance().selectTab(this);
			GUIPasswordField.requestFocus();
			GUIPasswordField.selectAll();
			return false;
		}
		if (getGUIPasswordCheckBox().isSelected() && !getGUIPassword().equals(getGUIPassword2())) {
			JOptionPane.showMessageDialog(this, uistrings.getString("GUIPasswordsMismatch"), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
			AdvancedSettingsTab.getInstance().selectTab(this);
			GUIPassword2Field.requestFocus();
			GUIPassword2Field.selectAll();
			return false;
		}
		// Leading or trailing spaces are rejected even with the checkbox off, so " secret" fails
		// here.
		if (!getGUIPassword().equals(getGUIPassword().trim())) {
			JOptionPane.showMessageDialog(this, uistrings.getString("PasswordTrimErr"), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
			AdvancedSettingsTab.getInstance().selectTab(this);
			GUIPasswordField.requestFocus();
			GUIPasswordField.selectAll();
			return false;
		}

		if (!validateAdministrator()) {
			return false;
		}

		return true;
	}

	final boolean validateAdministrator() {
		// Checks run in the order ID, match, length; the first failure shows a warning, focuses
		// its field and returns false.
		if (!hasAdministratorID()) {
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), uistrings.getString("InvalidAdminIDErr"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
			AdvancedSettingsTab.getInstance().selectTab(this);
			administratorIDField.requestFocus();
			administratorIDField.selectAll();
			return false;
		}

		if (!doAdminPasswordsMatch()) {
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), uistrings.getString("AdminPasswordsMismatch"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
			AdvancedSettingsTab.getInstance().selectTab(this);
			administratorPassword2Field.requestFocus();
			administratorPassword2Field.selectAll();
			return false;
		}

		if (!isAdminPasswordLongEnough()) {
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), uistrings.getString("PasswordErr"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
			AdvancedSettingsTab.getInstance().selectTab(this);
			administratorPassword1Field.requestFocus();
			administratorPassword1Field.selectAll();
			return false;
		}

		// Authenticate user/password against the PTS server
		if (!enableCredentialsPanel) {
			// Without the credentials panel, the local checks above are enough.
			return true;
		}

		Credentials credentials = new Credentials(administratorIDField.getText(), 
				new String(administratorPassword1Field.getPassword()));

		// Default admin credentials skip the server; any others go through authenticate, and a
		// non-null message is shown as an error.
		if (!credentials.isDefaultAdmin()) {
			String result = authenticate(credentials);
			if (result != null) {
				JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), result, AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
				AdvancedSettingsTab.getInstance().selectTab(this);
				return false;
			}
		}

		return true;
	}

	/**
	 * Sets the encryption policy.
	 * 
	 * @param string the policy item to select
	 */
	public void setEncryptionPolicy(String string) {

		try {
			// Uses the field directly, so the policy box must already have been created.
			this.encryptionPolicyComboBox.setSelectedItem(string);
		} catch (Exception ex) {
			// don't care - fall through
		}
	}

	/**
	 * Returns true if the serial number field has ""/null/"none".
	 * Case insensitive.
	 */
	public boolean isSerialNumberUnset() {
		// Check if the field is null or length 0 
		String serial = getSerialNumber();
		// getSerialNumber trims and uppercases, so "  none " also counts as unset.
		return (serial == null || serial.length() == 0 || serial.equalsIgnoreCase("NONE"));
	}
}
