package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.NewIntegerRangeSpinner;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Panel for the QoS settings, shared through getInstance(). Every component is rebuilt by
 * rebuildLayout(), so values have to be pushed in again with loadSettings() after each build.
 */
public class QoSTab extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Singleton instance of this panel. */
	private static QoSTab instance = null;

	/** Checkbox used to enable or disable QoS feature. */
	JCheckBox enableQoSCheckBox;

	/** Radio button used to select the default QoS server URL. */
	JRadioButton defaultQoSURLRadioButton;

	/** Radio button used to select a custom QoS server URL. */
	JRadioButton customQoSURLRadioButton;

	/** Field used to store alternate QoS server URL. */
	JTextField customURLField;

	/**
	 * Field providing QoS update interval (in minutes). Value must be between 5 and 1440 minutes.
	 */
	NewIntegerRangeSpinner qosUpdateIntervalField;

	/** Label identifying the QoS server URL settings. */
	JLabel qosServerURLLabel;

	/** Label on same line as defaultQoSURLRadioButton showing corresponding default URL. */
	JLabel defaultURLLabel;

	/** Label identifying the qosUpdateIntervalField. */
	JLabel qosUpdateIntervalLabel;

	/** Label showing the units of the qosUpdateIntervalField. */
	JLabel qosUpdateIntervalUnitsLabel;

	/** Label identifying the Report Printer Status checkbox. */
	JLabel enablePrinterStatusReportingLabel;

	/** Checkbox used to enable or disable PrinterStatusReporting. */
	JCheckBox enablePrinterStatusReportingCheckBox;

	/**
	 * Singleton constructor of this class.
	 */
	protected QoSTab() {
		// Builds the layout right away so all component fields exist before loadSettings(),
		// saveSettings() or updateEnabledState() can be called.
		rebuildLayout();
	}

	/**
	 * Rebuilds the entire panel, clears out any existing components, and creates new ones.
	 * This panel is made up of outer panel containing a titled border, and an inner panel with all
	 * of the appropriate components.
	 */
	private void rebuildLayout() {

		// Remove any existing components from this panel.
		removeAll();

		// createPanel() assigns new objects to every component field. Anything still holding an
		// earlier component is left with a stale one, and listeners are attached only to the new
		// components.
		JPanel qosPanel = createPanel();
		qosPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Build up the final panel, and add the outer panel to it.
		QoSTab.this.setLayout(new BoxLayout(QoSTab.this, BoxLayout.Y_AXIS));
		// Glue above and below the panel keeps it centred vertically in this BoxLayout.
		QoSTab.this.add(Box.createVerticalGlue());
		QoSTab.this.add(qosPanel);
		QoSTab.this.add(Box.createVerticalGlue());
	}

	/**
	 * Lazy instance creation method.
	 * 
	 * @return The singleton instance of this Panel.
	 */
	public static QoSTab getInstance() {

		// There is no locking here, so call this from one thread only, such as the Swing event
		// thread.
		if (null == instance) {
			instance = new QoSTab();
		}

		return instance;
	}

	/**
	 * Reload the panel.
	 */
	public void reload() {
		// Throws away the current components, so any unsaved edits are lost. The new components
		// start at their defaults (interval 15, no radio button selected) until loadSettings()
		// runs again.
		rebuildLayout();
	}

	/**
	 * Create the panel which holds the various QoS settings. The entire display is made up of a grid
	 * bag layout. The rows (and optionally the components in that row) of this display are:
	 * <ol>
	 * <li>Leader label using: {@link #enableQoSCheckBox}.</li>
	 * <li>Leader label using: {@link #qosServerURLLabel}, {@link #defaultQoSURLRadioButton} and
	 * {@link #customQoSURLRadioButton} fields.</li>
	 * <li>Leader label using: {@link #qosUpdateIntervalLabel} and {@link #qosUpdateIntervalField}
	 * fields.</li>
	 * <li>Leader label using: {@link #enablePrinterStatusReportingLabel} and
	 * {@link #enablePrinterStatusReportingCheckBox} fields.</li>
	 * </ol>
	 * 
	 * @return The panel which has been built.
	 */
	private JPanel createPanel() {
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		JPanel panel = new JPanel(gridbag);

		// Create the label for the ENABLE QOS checkbox and the actual checkbox.
		JLabel enableQosLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableQoSLabel"));
		enableQoSCheckBox = new JCheckBox();

		// Create a series of components used to hold the QoS Server URL settings.
		qosServerURLLabel = new JLabel(DirectorSettings.getUIStrings().getString("QoSServerURLLabel"));
		defaultURLLabel = new JLabel(DirectorSettings.getUIStrings().getString("QoSServerURLDefaultLabel"));
		defaultQoSURLRadioButton = new JRadioButton();
		customQoSURLRadioButton = new JRadioButton();

		ButtonGroup urlRadioButtonGroup = new ButtonGroup();
		urlRadioButtonGroup.add(defaultQoSURLRadioButton);
		urlRadioButtonGroup.add(customQoSURLRadioButton);

		// 35 columns is only the preferred width. The grid constraints below also let the field
		// stretch horizontally.
		customURLField = new JTextField(35);

		// Create the components holding the QoS update interval field.
		qosUpdateIntervalLabel = new JLabel(DirectorSettings.getUIStrings().getString("QoSUpdateInterval"));

		// Initial value 15, allowed range 5 to 1440 minutes, step 1. The last argument is the
		// localized warning text.
		qosUpdateIntervalField = new NewIntegerRangeSpinner(15, 5, 1440, 1, DirectorSettings
				.getUIStrings().getString("BadQoSUpdateIntervalWarning"));

		qosUpdateIntervalUnitsLabel = new JLabel(DirectorSettings.getUIStrings().getString("MinutesLabel"));

		// Populate the "Report Printer Status" checkbox
		enablePrinterStatusReportingLabel = new JLabel(DirectorSettings.getUIStrings().getString(
				"ReportPrinterStatusLabel"));
		enablePrinterStatusReportingCheckBox = new JCheckBox();

		// Create the titled border which surrounds the entire panel.
		panel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(), DirectorSettings
				.getUIStrings().getString("QoSPanelLabel")));

		// One constraints object is reused for every component. GridBagLayout.setConstraints
		// copies it, so each block must reset every field it relies on before the next call.
		c.insets = new Insets(1, 2, 1, 2);

		// Rows are numbered from 0. Column 0 is used only by the enable label, so the later rows
		// are indented under it.
		int rowNum = 0; // keeps track of where we are in the grid
		// Row 1
		c.gridx = 0;
		c.gridy = rowNum;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(enableQosLabel, c);

		c.gridx = 1;
		c.gridy = rowNum;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(enableQoSCheckBox, c);

		rowNum++;

		// Row 2
		c.gridx = 1;
		c.gridy = rowNum;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(qosServerURLLabel, c);

		c.gridx = 2;
		c.gridy = rowNum;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(defaultQoSURLRadioButton, c);

		c.gridx = 3;
		c.gridy = rowNum;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(defaultURLLabel, c);

		rowNum++;

		// Row 3
		c.gridx = 2;
		c.gridy = rowNum;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(customQoSURLRadioButton, c);

		c.gridx = 3;
		c.gridy = rowNum;
		// A width of 3 with weightx 1.0 gives the URL field all spare horizontal space. It is the
		// only component with a non-zero weight.
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(customURLField, c);

		rowNum++;

		// Row 4
		c.gridx = 1;
		c.gridy = rowNum;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(qosUpdateIntervalLabel, c);

		c.gridx = 2;
		c.gridy = rowNum;
		// The spinner spans columns 2 and 3, so the units label goes in column 4.
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(qosUpdateIntervalField, c);

		c.gridx = 4;
		c.gridy = rowNum;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(qosUpdateIntervalUnitsLabel, c);

		rowNum++;

		// Row 5
		c.gridx = 1;
		c.gridy = rowNum;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(enablePrinterStatusReportingLabel, c);

		c.gridx = 2;
		c.gridy = rowNum;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(enablePrinterStatusReportingCheckBox, c);

		panel.add(enableQosLabel);
		panel.add(enableQoSCheckBox);

		// The URL rows and the printer status row are added only in dev or QA environments.
		// Elsewhere their constraints are still set, and their components are still created,
		// updated and read by saveSettings(), but they are never shown.
		if (AppEnvironment.getInstance().isDevOrQa()) {
			panel.add(qosServerURLLabel);
			panel.add(defaultQoSURLRadioButton);
			panel.add(defaultURLLabel);
			panel.add(customQoSURLRadioButton);
			panel.add(customURLField);
		}

		panel.add(qosUpdateIntervalLabel);
		panel.add(qosUpdateIntervalField);
		panel.add(qosUpdateIntervalUnitsLabel);
		if (AppEnvironment.getInstance().isDevOrQa()) {
			panel.add(enablePrinterStatusReportingLabel);
			panel.add(enablePrinterStatusReportingCheckBox);
		}

		// ACTION: enableQoSCheckbox.
		enableQoSCheckBox.addActionListener(new QoSTabEnabledStateListener(this));

		// ACTION: defaultQoSURLRadioButton
		defaultQoSURLRadioButton.addActionListener(new QoSTabURLFieldsListener(this));

		// ACTION: customQoSURLRadioButton
		customQoSURLRadioButton.addActionListener(new QoSTabURLFieldsAltListener(this));

		return panel;
	}

	/**
	 * Update the enabled/disabled state of the various components on this panel based on the state of
	 * the {@link #enableQoSCheckBox} field. All labels and other input fields will be enabled or
	 * disabled accordingly.
	 */
	final void updateEnabledState() {
		// Reads the checkbox state, so it must run after the checkbox has been set, as
		// loadSettings() does.
		boolean isQoSEnabled = enableQoSCheckBox.isSelected();

		qosServerURLLabel.setEnabled(isQoSEnabled);
		defaultQoSURLRadioButton.setEnabled(isQoSEnabled);
		// The default URL label and the custom field are enabled only when QoS is on and their own
		// radio button is selected.
		defaultURLLabel.setEnabled(isQoSEnabled && defaultQoSURLRadioButton.isSelected());
		customQoSURLRadioButton.setEnabled(isQoSEnabled);
		customURLField.setEnabled(isQoSEnabled && customQoSURLRadioButton.isSelected());

		qosUpdateIntervalLabel.setEnabled(isQoSEnabled);
		qosUpdateIntervalField.setEnabled(isQoSEnabled);
		qosUpdateIntervalUnitsLabel.setEnabled(isQoSEnabled);
		enablePrinterStatusReportingLabel.setEnabled(isQoSEnabled);
		enablePrinterStatusReportingCheckBox.setEnabled(isQoSEnabled);
	}

	/**
	 * @return Returns the proper URL for the default QoS server.
	 */
	private String getDefaultQoSURL() {
		String environmentLabel = AppEnvironment.getInstance().getEnvironmentLabel().toLowerCase();
		String baseUrl = (String) ConfigSettings.qoSURL.defaultValue;
		int protocolIndex = baseUrl.indexOf("://");
		return baseUrl.substring(0, protocolIndex + 3)
				+ (environmentLabel.length() > 0 ? environmentLabel + "-" : "")
				+ baseUrl.substring(protocolIndex + 3);
	}

	/**
	 * Update the appropriate fields based on the state of the customQoSURLRadioButton. If custom URL
	 * field is selected then activate the input field and deactivate the corresponding default URL
	 * label and vice versa.
	 */
	final void updateURLFields() {
		if (defaultQoSURLRadioButton.isSelected()) {
			defaultURLLabel.setEnabled(true);
			customURLField.setEnabled(false);
		} else {
			defaultURLLabel.setEnabled(false);
			customURLField.setEnabled(true);
		}
	}

	/**
	 * Load the QoS Settings.
	 * 
	 * @param settings
	 *          Settings to load.
	 */
	public void loadSettings(DirectorSettings settings) {
		enableQoSCheckBox.setSelected(settings.enableQoSFeature);
		qosUpdateIntervalField.setIntValue(settings.qosUpdateInterval);

		// Set the checkbox for the QoS Server URL based on whether the "qosURL" field matches the
		// default for this DIRECTOR environment OR if this is NOT a director DEV or QA build.
		if (settings.qosURL.equals(getDefaultQoSURL())
				|| !AppEnvironment.getInstance().isDevOrQa()) {
			// Outside dev or QA the default is always selected, so saveSettings() replaces any
			// stored custom URL with the computed default.
			defaultQoSURLRadioButton.setSelected(true);
		} else {
			customQoSURLRadioButton.setSelected(true);
		}

		// The stored URL is copied into the custom field even when the default is selected, so
		// switching to custom starts from the current value.
		customURLField.setText(settings.qosURL);

		// The retrieved settings indicates whether we are currently reporting printer status to the
		// QoS server.
		enablePrinterStatusReportingCheckBox.setSelected(settings.enablePrinterStatusReporting);

		// Must follow the selection changes above, because it reads them.
		updateEnabledState();
	}

	/**
	 * Save the QoS Settings.
	 * 
	 * @param settings
	 *          Settings to save.
	 */
	public void saveSettings(DirectorSettings settings) {
		settings.enableQoSFeature = enableQoSCheckBox.isSelected();
		settings.qosUpdateInterval = qosUpdateIntervalField.getIntValue();

		// The default URL is recomputed at save time, so it follows the current environment label.
		if (defaultQoSURLRadioButton.isSelected()) {
			settings.qosURL = getDefaultQoSURL();
		} else {
			settings.qosURL = customURLField.getText();
		}

		settings.enablePrinterStatusReporting = enablePrinterStatusReportingCheckBox.isSelected();
	}

	/**
	 * @return Returns true if it is an acceptable situation for the custom URL field to not have a
	 *         valid URL, or the URL entered is a valid formatted URL. Else false is returned.
	 */
	private boolean isCustomURLValid() {
		// A custom URL is checked only when QoS is on and the custom radio button is selected.
		if (enableQoSCheckBox.isSelected() == false) {
			// If QoS is disabled, then NO QoS server is being contacted and thus
			// a check for a custom URL that could be questionable should not
			// be performed.
			return true;
		} else if (defaultQoSURLRadioButton.isSelected()) {
			// If the default URL radio button is selected then we don't have
			// to worry about having a bad Custom URL because it is not going to
			// be used.
			return true;
		}

		String url = customURLField.getText();

		// Try to construct a new URL object from the specified string
		// this will throw an exception if the format is invalid.
		try {
			// This is only a syntax check by java.net.URL. An empty string or a protocol unknown
			// to the JVM fails, and no connection is attempted.
			new URL(url);
			return true;
		} catch (MalformedURLException malFormMurlEx) {
			return false;
		}
	}

	/**
	 * Validate settings
	 * 
	 * @return Returns true if the QoS Panel has valid settings, else false.
	 */
	public boolean validateSettings() {
		if (enableQoSCheckBox.isSelected()) {
			if (!isCustomURLValid()) {
				JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), DirectorSettings
						.getUIStrings().getString("BadQoSURLErr"), AppEnvironment.getPdsName(),
						JOptionPane.ERROR_MESSAGE);
				// Brings this tab forward and selects the custom URL so the user lands on the bad
				// field. setSelected fires no ActionEvent, so the radio button listeners do not
				// run here.
				AdvancedSettingsTab.getInstance().selectTab(this);
				customQoSURLRadioButton.setSelected(true);
				customURLField.requestFocus();
				customURLField.selectAll();
				return false;
			}

			// Valid thus far...
			return true;
		} else {
			return true;
		}
	}
}
