/*
 * Presents a modal Swing dialog for adding or editing one printer-port entry in a
 * PrintValetTableModel, and for deleting rows from it. The static show methods build the dialog,
 * fill it through resetFields or loadSettings, and show it. They re-show it until OK yields a port
 * that no other entry uses, then write the PrinterPortConfig back to the model. The OK and Cancel
 * actions set buttonPressed and dispose the dialog, which returns control to the waiting show
 * method. The enable checkbox and the USB/Ethernet radio buttons decide which controls are
 * enabled. readSettings collects the controls into a fresh PrinterPortConfig.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.DestinationList;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.director.release.SerialPortSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PrintValetDialog extends JDialog
{
    /**
     * Both texts are looked up once, when the class is initialised, from the same UI strings
     * bundle the rest of the dialog uses.
     */
    static final String badIpErrorText = DirectorSettings.getUIStrings().getString("BadIPErr");
    static final String badPortErrorText = DirectorSettings.getUIStrings().getString("BadPortErr");

    public static final long serialVersionUID = 1L;

    JCheckBox enablePrintValetCheckBox;
    JLabel ethernetConnectionLabel;
    JTextField ethernetTextField;
    JLabel usbConnectionLabel;
    JComboBox usbConnectionComboBox;
    JButton rescanButton;
    JButton idButton;
    JRadioButton usbRadioButton;
    JRadioButton ethernetRadioButton;
    private JLabel defaultLocaleLabel;
    private JComboBox defaultLocaleComboBox;
    private JLabel printerAssociationLabel;
    private JTextField printerAssociationField;
    private JTextArea printerAssociationDisplayField;
    private JButton printerAssociationButton;

    /**
     * Starts at 0, which equals JOptionPane.OK_OPTION. The OK action sets OK_OPTION, and the
     * Cancel action sets 1, before disposing. Window closing is routed to the Cancel action, so
     * the show methods can read this after setVisible returns.
     */
    int buttonPressed;
    PrintValetTableModel model;
    /**
     * Set by the show methods: -1 when adding, and the model row when editing.
     */
    int editIndex;
    Action okAction;
    Action cancelAction;

    /**
     * Stays null unless set elsewhere. When non-null, populateUsbPorts keeps this name in the port
     * list even if it was not detected.
     */
    String originalPortName = null;

    protected PrintValetDialog(DirectorSettingsDialog parent,
                               PrintValetTableModel model)
    {
        // true makes the dialog modal, so setVisible(true) in the show methods blocks until
        // dispose is called.
        super(parent, true);
        this.model = model;

        // The actions must exist before layoutDialog, because createButtonPanel builds the OK and
        // Cancel buttons from okAction and cancelAction.
        createActions();
        layoutDialog();

        // layoutDialog has already called pack, so the dialog has its real size when it is centred
        // on the parent.
        setLocationRelativeTo(parent);
        UIUtilities.enforceWindowSize(getSize(), this);
        setResizable(true);
    }


    public static void showAddDialog(DirectorSettingsDialog parent,
                                     PrintValetTableModel model)
    {
        PrintValetDialog dialog = new PrintValetDialog(parent, model);
        dialog.setTitle(DirectorSettings.getUIStrings().getString("AddPrintValetTitle"));
        // -1 marks the dialog as adding a new entry rather than editing a row.
        dialog.editIndex = -1;
	dialog.resetFields();

	PrinterPortConfig port;
	// Each pass blocks in the modal dialog. Cancel returns without touching the model. On OK, a
	// port that clashes with an existing entry shows a warning and the dialog is shown again with
	// the user's values still in place. Only a unique port breaks out and is added.
	while (true) {
	    dialog.setVisible(true);
	    if (dialog.buttonPressed != JOptionPane.OK_OPTION) {
	        return;
            }
	    // Reads the controls again after they passed validateInput; this fresh config is the one
	    // stored.
	    port = dialog.readSettings();
	    if (checkDuplicate(null, port, model)) {
		break;
	    }
	}
	model.addEntry(port);
    }

    public static void showEditDialog(DirectorSettingsDialog parent,
                                      PrintValetTableModel model,
                                      int row)
    {
        PrintValetDialog dialog = new PrintValetDialog(parent, model);
        dialog.setTitle(DirectorSettings.getUIStrings().getString("EditPrintValetTitle"));
        dialog.editIndex = row;
	// The same object reference is passed to checkDuplicate, which skips it by identity so an
	// unchanged port does not clash with its own row.
	PrinterPortConfig originalPort = model.getEntry(row);
	dialog.loadSettings(originalPort);

	PrinterPortConfig port;
	while (true) {
	    dialog.setVisible(true);
	    if (dialog.buttonPressed != JOptionPane.OK_OPTION) {
	        return;
            }
	    port = dialog.readSettings();
	    if (checkDuplicate(originalPort, port, model)) {
		break;
	    }
	}
	// Replaces the row in place, and only after the duplicate check has passed.
	model.setEntry(row, port);
    }

    
    // Returns true if no entry other than ignoreMe uses the same port; otherwise warns and returns false.
    private static boolean checkDuplicate(PrinterPortConfig ignoreMe, PrinterPortConfig checkMe,  
					  PrintValetTableModel model) {
	// The comparison port != ignoreMe uses reference identity, not equality. With ignoreMe null,
	// as in showAddDialog, every entry is checked.
	for (PrinterPortConfig port : model.getEntries()) {
	    if ((port != ignoreMe) && (checkMe.hasSamePortAs(port))) {
		// The warning is parented to a new, never-shown JFrame so that it carries the
		// director_down.gif icon, loaded relative to the DirectorSettingsDialog class.
		final ImageIcon icon = new ImageIcon(DirectorSettingsDialog.getInstance().getClass().getResource("director_down.gif"));
		JFrame f = new JFrame();
		f.setIconImage(icon.getImage());
		JOptionPane.showMessageDialog(f, 
		    DirectorSettings.getUIStrings().getString("DuplicatePrintValetErr"),
		    AppEnvironment.getPdsName(),
		    JOptionPane.WARNING_MESSAGE);
		return false;
	    }
	}

	return true;
    }

    
    /**
     * The wait cursor is set on the DirectorSettingsDialog singleton rather than on the parent
     * argument, which is not used here.
     */
    public static void deleteRows(DirectorSettingsDialog parent,
                                  PrintValetTableModel model,
                                  int[] rows)
    {
        DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Removes from the last index to the first, so each removal leaves the lower indices
        // valid. This holds when rows is in ascending order: for rows {1, 3}, row 3 goes first,
        // then row 1 still names the intended entry.
        for (int i = rows.length - 1; i > -1; i--)
        {
            model.removeEntry(rows[i]);
        }
        DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private void createActions()
    {
        okAction = new AbstractAction(DirectorSettings.getUIStrings().getString("OKButtonLabel"))
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // When validation fails, the dialog stays open; validateInput has already warned
                // the user and moved focus.
                if (validateInput() == false)
                {
                    return;
                }

                buttonPressed = JOptionPane.OK_OPTION;
                // Disposing ends the modal setVisible call in showAddDialog or showEditDialog,
                // which then reads buttonPressed. The same instance can be shown again if the
                // duplicate check fails.
                PrintValetDialog.this.dispose();
            }
        };

        cancelAction = new AbstractAction(DirectorSettings.getUIStrings().getString("CancelButtonLabel"))
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // 1 equals JOptionPane.CANCEL_OPTION. The show methods only test for OK_OPTION, so
                // any other value counts as cancel.
                buttonPressed = 1;
                PrintValetDialog.this.dispose();
            }
        };
    }

    /**
     * Validation works on a freshly read config, so it sees the same trimmed Ethernet value, with
     * the default port appended, that readSettings would store.
     */
    final boolean validateInput() {
        PrinterPortConfig config = readSettings();
        boolean result = true;

        // The status codes come from PrinterPortConfig. Code 1 gives the serial/USB port message
        // and code 2 the Ethernet message. Any other value passes validation.
        switch (config.getPortStatus()) {
        case 1:
            JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(),
                DirectorSettings.getUIStrings().getString("InvalidPrintValetPortErr"),
		AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
            // Focus only moves to the control that belongs to the selected connection type.
            // Otherwise the warning is shown without moving focus.
            if (usbRadioButton.isSelected()) {
                usbConnectionComboBox.requestFocus();
            }
            result = false;
            break;
        case 2:
            JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(),
                DirectorSettings.getUIStrings().getString("InvalidEthernetPrintValetPortErr"),
                AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
            // Selecting the whole text lets the user overwrite the rejected Ethernet value at
            // once.
            if (ethernetRadioButton.isSelected()) {
                ethernetTextField.requestFocus();
                ethernetTextField.selectAll();
            }
            result = false;
            break;
	}

        return result;
    }

    private PrinterPortConfig readSettings() {
	// Each call builds a new config from the current control state; nothing is cached between
	// calls.
	PrinterPortConfig config = new PrinterPortConfig();
	config.enabled = enablePrintValetCheckBox.isSelected();
        config.portName = getConnectionValue();
	config.defaultLanguage = getDefaultLocaleValue();
	config.printerAssociation = getPrinterAssociationValue();

	return config;
    }

    /**
     * The USB combo box is read whenever the Ethernet radio button is not selected. This includes
     * the case where the Ethernet controls were never added to the panel.
     */
    private String getConnectionValue() {
        if (ethernetRadioButton.isSelected()) {
            // This trims the text field in place as a side effect, so the user sees the cleaned
            // value the next time the dialog is shown.
            UIUtilities.cleanAndTrimTextField(ethernetTextField);
            return getEthernetPortValue();
	}
	return (String)usbConnectionComboBox.getSelectedItem();
    }

    private String getDefaultLocaleValue() {
	// The combo box holds display names. findLocaleByDisplayName turns the selection back into the
	// stored language value, and loadSettings goes the other way with getDisplayName2, so both
	// must use matching names.
	String displayName = (String)defaultLocaleComboBox.getSelectedItem();
	return LocaleUtils.findLocaleByDisplayName(displayName);
    }

    private String getPrinterAssociationValue() {
	// Reads the hidden field holding the raw association string, not the described text shown in
	// the text area.
	return printerAssociationField.getText();
    }

    private JPanel createButtonPanel()
    {
        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton(okAction);
        JButton cancelButton = new JButton(cancelAction);

        // Construct the layout.
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Add components.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5,0)));
        buttonPanel.add(cancelButton);

        okButton.setDefaultCapable(true);

        // Enter in any field triggers okAction, including its validation.
        getRootPane().setDefaultButton(okButton);

        return buttonPanel;
    }
    
    public void resetFields() {
        // The defaults for a new entry are enabled, a USB connection, and the "<all printers>"
        // association. The raw value goes into the hidden field and its localized description into
        // the text area.
        enablePrintValetCheckBox.setSelected(true);
	usbRadioButton.setSelected(true);
	enableUsbControls();
        printerAssociationField.setText("<all printers>");
        printerAssociationDisplayField.setText(describePrinters("<all printers>"));

        usbConnectionComboBox.requestFocus();
    }

    private JPanel createFieldsPanel()
    {
        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridBag = new GridBagLayout();
        JPanel panel;

        panel = new JPanel(gridBag);

        // Check box to enable/disable this Print Valet
        JLabel enablePrintValetLabel =
            new JLabel(DirectorSettings.getUIStrings().getString("EnablePrintValetLabel"));

        enablePrintValetCheckBox = new JCheckBox();

        ethernetConnectionLabel =
            new JLabel(DirectorSettings.getUIStrings().getString("EthernetConnectionLabel"));

        usbConnectionLabel =
            new JLabel(DirectorSettings.getUIStrings().getString("SerialUSBConnectionLabel"));

        // Combo box of available serial/USB ports
        usbConnectionComboBox = new JComboBox();

        // If the serial port support is loaded, populate the combo box with a
        // list of available serial ports.
        if (SerialPortSupport.isLoaded())
        {
            populateUsbPorts();
            usbConnectionComboBox.setEditable(false);
        }
        else
        {
            usbConnectionComboBox.removeAllItems();
            usbConnectionComboBox.setEditable(false);
        }

        ethernetTextField = new JTextField(20);
        ethernetTextField.addMouseListener(ClipboardPopupListener.getInstance());

        // Radio buttons for selecting USB/Serial port or specifying host name or IP address
        // and port of an Ethernet PrintValet.
        usbRadioButton = new JRadioButton();
        ethernetRadioButton = new JRadioButton();

        // Add the USB/ethernet radio buttons to the button group
        ButtonGroup selectionButtonGroup = new ButtonGroup();
        selectionButtonGroup.add(usbRadioButton);
        selectionButtonGroup.add(ethernetRadioButton);

        // Add a listener to toggle usb/ethernet text fields.
        usbRadioButton.addItemListener(new PrintValetSelectionItemListener(this));
	// Each radio button has a selection listener that switches between the USB and Ethernet
	// control groups.
	ethernetRadioButton.addItemListener(new PrintValetTypeItemListener(this));

        // Button to rescan and refresh the list of available serial/USB ports
        rescanButton = new JButton(DirectorSettings.getUIStrings().getString("RescanButtonLabel"));
        rescanButton.setMargin(new Insets(0, 1, 0, 1));

        // ID button
        idButton = new JButton(DirectorSettings.getUIStrings().getString("IDButtonLabel"));
        idButton.setMargin(new Insets(0, 1, 0, 1));

	// Default locale
        defaultLocaleLabel =
            new JLabel(DirectorSettings.getUIStrings().getString("PrintValetDefaultLocaleLabel"));
        defaultLocaleComboBox = new JComboBox();
	// One entry is added per supported locale, in the order of LocaleUtils.SUPPORTED_LOCALES.
	for (Locale locale : LocaleUtils.SUPPORTED_LOCALES) {
	    defaultLocaleComboBox.addItem(LocaleUtils.getDisplayName2(locale.toString()));
	}

	// Bottom Panel: Printer association
	printerAssociationLabel =
	    new JLabel(DirectorSettings.getUIStrings().getString("PrinterAssociationLabel"));
        // This field is never added to the panel. It only stores the raw association string that
        // readSettings saves and PrinterAssociationDialog edits.
        printerAssociationField = new JTextField(35);
        printerAssociationField.setEditable(false);
	// The three-row wrapping area shows the described association, one printer name per line.
	// Removing the highlighter stops selected text from being highlighted in this read-only view.
	printerAssociationDisplayField = new JTextArea(3, 35);
	printerAssociationDisplayField.setLineWrap(true);
	printerAssociationDisplayField.setWrapStyleWord(false);
	printerAssociationDisplayField.setBackground(Color.WHITE);
	printerAssociationDisplayField.setEditable(false);
	printerAssociationDisplayField.setHighlighter(null);
	// The vertical scrollbar is always shown and the horizontal one never, so long lists wrap and
	// scroll down instead of widening the dialog.
	JScrollPane sp =
	    new JScrollPane(printerAssociationDisplayField,
		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        printerAssociationButton = new JButton(DirectorSettings.getUIStrings().getString("PrinterAssociationButtonLabel"));
        printerAssociationButton.setMargin(new Insets(0, 1, 0, 1));

        // Position and arrange all components using a default instance of GridBagConstraints.
        constraints.insets = new Insets(1, 2, 1, 2);

        // Checkbox: Enable Print Valet
        constraints.gridx = 0;
        // Nothing is placed in rows 1 and 2, and GridBagLayout gives empty rows no height, so row
        // 3 appears directly under row 0.
        constraints.gridy = 0;
	constraints.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(enablePrintValetLabel, constraints);

        constraints.gridx = 1;
        constraints.gridy = 0;
	constraints.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(enablePrintValetCheckBox, constraints);

        // RadioButton/textField: Ethernet connection

        constraints.gridwidth = 2;
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(ethernetConnectionLabel, constraints);

        constraints.gridx = 1;
        constraints.gridy = 4;
        constraints.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(usbConnectionLabel, constraints);

        constraints.gridwidth = 1;
        constraints.gridx = 3;
        constraints.gridy = 3;
        constraints.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(ethernetRadioButton, constraints);

        constraints.gridx = 3;
        constraints.gridy = 4;
        constraints.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(usbRadioButton, constraints);

        // The Ethernet field spans columns 4–6, covering the width that the combo box and the two
        // buttons take in the USB row below.
        constraints.gridwidth = 3;
        constraints.gridx = 4;
        constraints.gridy = 3;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(ethernetTextField, constraints);

        // Combo-box: Serial/USB connection
        constraints.gridwidth = 1;
        constraints.gridx = 4;
        constraints.gridy = 4;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(usbConnectionComboBox, constraints);

        // Button: Rescan USB ports
        constraints.gridwidth = 1;
        constraints.gridx = 5;
        constraints.gridy = 4;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(rescanButton, constraints);

        // Button: ID USB devices
        constraints.gridwidth = 1;
        constraints.gridx = 6;
        constraints.gridy = 4;
        constraints.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(idButton, constraints);

	// Dropdown: Default locale
        constraints.gridwidth = 2;
        constraints.gridx = 1;
        constraints.gridy = 5;
	constraints.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(defaultLocaleLabel, constraints);

	constraints.gridwidth = 1;
        constraints.gridx = 4;
        constraints.gridy = 5;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(defaultLocaleComboBox, constraints);

	// Text field: Printer association
        constraints.gridwidth = 2;
        constraints.gridx = 1;
        constraints.gridy = 6;
	constraints.anchor = GridBagConstraints.EAST;
	constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(printerAssociationLabel, constraints);

	constraints.gridwidth = 1;
        constraints.gridx = 4;
        constraints.gridy = 6;
        constraints.anchor = GridBagConstraints.WEST;
	constraints.weightx = 1;
        // Only the association scroll pane has weighty 1, so extra height when the dialog is
        // resized goes to this row.
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(sp, constraints);

	// Button: Edit printer association
        constraints.gridwidth = 1;
        constraints.gridx = 5;
        constraints.gridy = 6;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 0;
        // weighty and fill are reset here so that the button does not inherit the stretching given
        // to the scroll pane.
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(printerAssociationButton, constraints);

        // Add components to the panel.
        panel.add(enablePrintValetLabel);
        panel.add(enablePrintValetCheckBox);

        // When Ethernet is not allowed, the Ethernet controls and the USB radio button are left
        // off the panel. The USB radio button still exists and is selected by resetFields, so the
        // connection is read from the combo box.
        if (isEthernetAllowed()) {
            panel.add(ethernetConnectionLabel);
            panel.add(ethernetRadioButton);
            panel.add(ethernetTextField);

            panel.add(usbRadioButton);
        }
        // idButton is placed in the layout and given a listener, but it is not added to the panel
        // here.
        panel.add(usbConnectionLabel);
        panel.add(usbConnectionComboBox);
        panel.add(rescanButton);
        panel.add(defaultLocaleLabel);
	panel.add(defaultLocaleComboBox);
        // When association is not allowed, the association row is left out. describePrinters and
        // the hidden field still run, so the stored association is kept unchanged.
        if (isPrinterAssociationAllowed()) {
            panel.add(printerAssociationLabel);
            panel.add(sp);
            panel.add(printerAssociationButton);
        }

        // Add listeners
        enablePrintValetCheckBox.addActionListener(new EnabledStateActionListener(this));
        rescanButton.addActionListener(new RefreshUsbPortsListener(this));
        idButton.addActionListener(new NotImplementedActionListener(this));
        printerAssociationButton.addActionListener(new EditPrinterAssociationListener(this));

        return panel;
    }

    private boolean isEthernetAllowed() {
        boolean ret;
        try {
            // Any Throwable from the configuration store, such as a missing store or setting,
            // falls back to the setting's declared default value.
            ret = ConfigManager.getStore().getBoolean(ConfigSettings.enableEthernetPrintValets);
        } catch (Throwable t) {
            ret = (Boolean)ConfigSettings.enableEthernetPrintValets.defaultValue;
        }

        return ret;
    }

    private boolean isPrinterAssociationAllowed() {
        boolean ret;
        try {
            // Any Throwable while reading the store falls back to the setting's declared default,
            // in the same way as isEthernetAllowed.
            ret = ConfigManager.getStore().getBoolean(ConfigSettings.enablePrinterAssociation);
        } catch (Throwable t) {
            ret = (Boolean)ConfigSettings.enablePrinterAssociation.defaultValue;
        }

        return ret;
    }

    final void editPrinterAssociation() {
	// The current connection value is passed in. For Ethernet this trims the text field and
	// appends the default port, as getConnectionValue does.
	PrinterAssociationDialog dlg =
	    new PrinterAssociationDialog(this, getConnectionValue(),
					 printerAssociationField.getText());
	dlg.setVisible(true);
	// Cancelling the association dialog leaves both the hidden field and the displayed description
	// unchanged.
	if (dlg.buttonPressed == JOptionPane.OK_OPTION) {
	    String assoc = dlg.getPrinterAssociation();
	    printerAssociationField.setText(assoc);
	    printerAssociationDisplayField.setText(describePrinters(assoc));
	    // Start displaying the list starting from the top.
	    printerAssociationDisplayField.setCaretPosition(0);
	}
    }
    
    /**
     * "<all printers>" and "<no printers>" are matched ignoring case and turned into localized
     * text. Any other value is split into aliases, mapped to their sollavikName, sorted, and
     * joined one per line with no trailing newline. An empty result is shown as the "no printers"
     * text. Every alias must resolve in DestinationList.
     */
    private String describePrinters(String assoc) {
	// Only these two markers are passed to LocaleUtils for localized text. Any other string is
	// treated as a list of aliases.
	if (assoc.equalsIgnoreCase("<all printers>")
	    || assoc.equalsIgnoreCase("<no printers>")) {
	    return LocaleUtils.getPrinterAssociationText(assoc);
	} else {
	    List<String> aliases = PrinterAssociationDialog.splitPrinterList(assoc);
	    List<String> printonNames = new ArrayList<String>();
	    for (String alias : aliases) {
		// Each alias must be known to DestinationList, because the returned destination is
		// dereferenced without a check.
		printonNames.add(DestinationList.getInstance().getDestination(alias).sollavikName);
	    }
	    // Sorting by display name, for example "Zeta" and "Alpha", gives "Alpha\nZeta".
	    Collections.sort(printonNames);
	    StringBuilder sb = new StringBuilder();
	    for (String printonName : printonNames) {
		sb.append(printonName).append("\n");
	    }
	    String result = sb.toString();
	    // Removes the single trailing newline left by the loop, so one name "Alpha" yields "Alpha"
	    // rather than "Alpha\n".
	    if (result.endsWith("\n")) {
		result = result.substring(0, result.length()-1);
	    }
	    // An empty alias list produces an empty string here, which is shown as the localized
	    // no-printers text.
	    if (result.length() == 0) {
		return LocaleUtils.getPrinterAssociationText("<no printers>");
	    }
	    return result;
	}
    }
    
    /**
     * Called from loadSettings and by the enable checkbox listener. The checkbox decides whether
     * anything is enabled, and the radio selection picks which connection group enableUsbControls
     * or enableEthernetControls turns on.
     */
    public void updateEnabledState()
    {
        boolean usePrintValets;

        if (enablePrintValetCheckBox.isSelected() == true)
        {
            enablePrintValetCheckBox.setSelected(true);
            usePrintValets = true;
        }
        else
        {
            enablePrintValetCheckBox.setSelected(false);
            usePrintValets = false;
        }

        // Enable these two components here.  Other components are enabled and disabled in
        // the helper methods enableUsbControls and enableEthernetControls.
        usbRadioButton.setEnabled(usePrintValets);
        ethernetRadioButton.setEnabled(usePrintValets);

        if (usePrintValets == true)
        {
            if (usbRadioButton.isSelected() == true)
            {
        	enableUsbControls();
            }
            else
            {
        	enableEthernetControls();
            }
        }
        else // Disable all dependent controls
        {
            usbConnectionLabel.setEnabled(false);
            usbConnectionComboBox.setEnabled(false);
            rescanButton.setEnabled(false);
            idButton.setEnabled(false);

            ethernetConnectionLabel.setEnabled(false);
            ethernetTextField.setEnabled(false);
        }

	// Default Locale.
        defaultLocaleLabel.setEnabled(usePrintValets);
        defaultLocaleComboBox.setEnabled(usePrintValets);

	// Bottom panel labels.
        printerAssociationLabel.setEnabled(usePrintValets);

	// PrinterAssociationDisplayField.
        printerAssociationField.setEnabled(usePrintValets);
        printerAssociationDisplayField.setEnabled(usePrintValets);
        // The text area is non-editable and keeps a white background when enabled. Its background
        // is swapped here so that it looks disabled when the Print Valet is off.
        Color bg = (usePrintValets == true) ? Color.WHITE : UIUtilities.getDisabledBackground();
        printerAssociationDisplayField.setBackground(bg);
        printerAssociationButton.setEnabled(usePrintValets);
    }

    /**
     * The USB and Ethernet groups are mutually exclusive: each enable method turns its own group
     * on and the other off. The radio buttons themselves are left to updateEnabledState.
     */
    final void enableEthernetControls()
    {
        usbConnectionLabel.setEnabled(false);
        usbConnectionComboBox.setEnabled(false);
        rescanButton.setEnabled(false);
        idButton.setEnabled(false);

        ethernetConnectionLabel.setEnabled(true);
        ethernetTextField.setEnabled(true);
    }

    final void enableUsbControls()
    {
        usbConnectionLabel.setEnabled(true);
        usbConnectionComboBox.setEnabled(true);
        rescanButton.setEnabled(true);
        idButton.setEnabled(true);

        ethernetConnectionLabel.setEnabled(false);
        ethernetTextField.setEnabled(false);
    }

    private String getEthernetPortValue()
    {
	// First, clean up any leading or trailing spaces.
        UIUtilities.cleanAndTrimTextField(ethernetTextField);
        String port = ethernetTextField.getText();

        // The host name or IP address is not verified here.  If no port number
        // is given, the default one is appended.
    	if (port.indexOf(":") == -1)
        {
        	port += ":" + 41; // assume the default port number
        }

        return port;
    }

    private void layoutDialog()
    {
        Container cp = getContentPane();
        JPanel fieldsPanel = createFieldsPanel();
        JPanel buttonPanel = createButtonPanel();

        cp.add(fieldsPanel, BorderLayout.CENTER);
        cp.add(buttonPanel, BorderLayout.SOUTH);

        // Lay out the content pane
        pack();
    }

    /**
     * Closing from the title bar runs the cancel action, which sets buttonPressed and disposes.
     * Only that event is kept from super, so the default close operation is not applied to it.
     */
    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            // Hitting the 'x' or 'Close' button from the titlebar => Cancel pressed
            cancelAction.actionPerformed(null);
        }
        else
        {
            super.processWindowEvent(e);
        }
    }

    public void loadSettings(PrinterPortConfig config) {

        // A colon marks an Ethernet entry. This matches getEthernetPortValue, which always leaves
        // a colon in Ethernet values, so saved Ethernet entries reload in Ethernet mode.
        if (config.portName.indexOf(":") > -1) {  // Ethernet
	    ethernetTextField.setText(config.portName);
	    ethernetRadioButton.setSelected(true);
	    enableEthernetControls();     // Turn on ethernet controls
	} else {  // USB Connection
            ethernetTextField.setText("");
	    // A non-editable JComboBox ignores setSelectedItem for an item not in its list. Adding the
	    // saved port first lets a port that is no longer detected still be shown and kept.
	    addUsbPortIfAbsent(config.portName);
	    usbConnectionComboBox.setSelectedItem(config.portName);

	    usbRadioButton.setSelected(true);
	    enableUsbControls(); // Turn on usb controls
	}
        // The checkbox is set before updateEnabledState, because that method reads it to enable or
        // disable the dependent controls.
        if (config.enabled) {
            enablePrintValetCheckBox.setSelected(true);
            updateEnabledState();
        } else {
            enablePrintValetCheckBox.setSelected(false);
            updateEnabledState();
        }
	// The stored language is converted to the same display-name form that the combo box was filled
	// with, otherwise nothing would be selected.
	defaultLocaleComboBox.setSelectedItem(LocaleUtils.getDisplayName2(config.defaultLanguage));
	printerAssociationField.setText(config.printerAssociation);
	printerAssociationDisplayField.setText(describePrinters(config.printerAssociation));
	// Start displaying the list starting from the top.
	printerAssociationDisplayField.setCaretPosition(0);

	// This runs after updateEnabledState and overrides it. While the configuration store reports
	// modifications, the port, locale, association and enable controls are disabled, so OK saves
	// the loaded values.
	if (ConfigManager.getStore().isModified()) {
            ethernetTextField.setEnabled(false);
            usbConnectionComboBox.setEnabled(false);
            ethernetRadioButton.setEnabled(false);
            usbRadioButton.setEnabled(false);
	    defaultLocaleComboBox.setEnabled(false);
	    printerAssociationField.setEnabled(false);
	    printerAssociationDisplayField.setEnabled(false);
	    printerAssociationButton.setEnabled(false);
	    enablePrintValetCheckBox.setEnabled(false);
	}
    }

    /**
     * Adds the USB/serial port names discovered at runtime to the combo box.
     */
    final void populateUsbPorts()
    {
    	// This method only appends items and never clears the combo box, so a caller refreshing
    	// the list must clear it first to avoid repeats.
    	List<String> ports = listSerialPorts();

        // Show a placeholder entry when no ports were detected.
        if (ports.size() == 0)
        {
            // The placeholder is added as an ordinary item, so it can be selected and returned by
            // getConnectionValue like a real port name.
            ports.add(DirectorSettings.getUIStrings().getString("NoPortsDetected"));
        }

        // Keep the original port name in the list even if it was not detected.
        if (originalPortName != null)
        {
            if (!ports.contains(originalPortName))
        	ports.add(originalPortName);
        }

        // Sorting after the additions places the placeholder and the kept original name in order
        // among the detected ports.
        Collections.sort(ports);

        // Populate the combo box
        for (String p : ports) {
            usbConnectionComboBox.addItem(p);
	}
    }
    
    private void addUsbPortIfAbsent(String port) {
	// A null port name adds nothing. Otherwise the name is added only when no existing item equals
	// it.
	if (port == null) {
	    return;
	}
	int count = usbConnectionComboBox.getItemCount();
	for (int i = 0; i < count; ++i) {
	    if (port.equals(usbConnectionComboBox.getItemAt(i))) {
		return;
	    }
	}

	usbConnectionComboBox.addItem(port);
    }

    /**
     * Queries for available serial ports on the system.
     *
     * @return the full list of serial ports
     */
    @SuppressWarnings("unchecked")
    private List<String> listSerialPorts()
    {
        List<String> ports = new ArrayList<String>();
        
        // Make sure the serial port support is loaded.
        if (!SerialPortSupport.isLoaded())
            SerialPortSupport.load();
        SerialPortSupport c = SerialPortSupport.getInstance();

        // Cache the value used to distinguish serial ports from other types.
        int portTypeSerial = -1;
        try {
            // gnu.io.CommPortIdentifier is reached only by reflection through SerialPortSupport.
            // If the PORT_SERIAL constant cannot be read, the filter below compares against -1.
            portTypeSerial = (Integer)c.getStaticField("gnu.io.CommPortIdentifier","PORT_SERIAL");
        } catch (Throwable e) { // Can't do this without access to the CommPortIdentifier class.
        }

        // The enumeration comes from the static CommPortIdentifier.getPortIdentifiers, invoked
        // reflectively with no arguments.
        Enumeration<Object> portList = (Enumeration<Object>)c.invokeStatic("gnu.io.CommPortIdentifier", "getPortIdentifiers", null);

        // Filter out the serial ports from the list
        while (portList.hasMoreElements()) {
            Object o = portList.nextElement();

            // Only add this as an option if it is a serial port
            if (((Integer)c.invoke(o, "getPortType", null)).intValue() == portTypeSerial) {
                ports.add((String)c.invoke(o, "getName", null));            
            }
        }

        return ports;
    }
}
