package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.SettingsList;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.XmppClient;
import com.sollavik.focus.common.crypto.AuthEncoder;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.IntegerRangeField;
import com.sollavik.focus.common.ui.NewIntegerRangeSpinner;
import com.sollavik.focus.common.ui.TableSorter;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.director.DirectorState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jivesoftware.smack.XMPPException;

public class ListenerCommunicationTab extends JPanel {
    public static final long serialVersionUID = 1L;

    /**
     * Singleton instance.
     */
    private static ListenerCommunicationTab instance;

    /**
     * Controls the display of the local communication panel.
     */
    boolean enableLocalListenerPanel = true;

    /**
     * Controls the display of the "remote" listener communciation panel.
     */
    boolean enableRemoteListenerPanel = true;

    /**
     * Controls the display of the XMPP listener communication panel.
     */
    boolean enableXMPPListenerPanel = false;

    /**
     * "Default IPP Port" label.
     */
    JLabel defaultIPPPortLabel;

    /**
     * Text field holding the default IPP port number.
     */
    JTextField defaultIPPPortTextField;

    /**
     * "Additional Port 1" label.
     */
    JLabel additional1PortLabel;

    /**
     * Text field holding the port number of the primary additional port.
     */
    JTextField additional1PortTextField;

    /**
     * "Additional Port 2" label.
     */
    JLabel additional2PortLabel;

    /**
     * Text field holding the port number of the secondary additional port.
     */
    JTextField additional2PortTextField;

    /**
     * Message to be utilized to describe range validation errors associated with
     * the local listener port text fields.
     */
    static final String badPortMessage = DirectorSettings.getUIStrings().getString("BadPortErr");

    /**
     * Check box to enable server-wide local listeneres or turn them off.
     */
    JCheckBox localCommCheckBox;

    /**
     * Enable/Disable the Default IPP Port Listener setting.
     */
    JCheckBox defaultIPPPortCheckBox;

    /**
     * Enable/Disable the Additional Port 1 listener.
     */
    JCheckBox additional1PortCheckBox;

    /**
     * Enable/Disable the Additional Port 2 listener.
     */
    JCheckBox additional2PortCheckBox;

    /**
     * True if the LPD listener panel is to be displayed.
     */
    public boolean enableLPDListenerPanel;

    /**
     * Check box to enable local LPD listener or turn it off.
     */
    JCheckBox enableLPDCheckBox;

    /**
     * The "Enable" label associated with enableLPDCheckBox.
     */
    JLabel enableLPDLabel;

    /**
     * Label for the enableAPICheckBox.
     */
    JLabel enableAPILabel;

    /**
     * Check box to enable local API or turn it off.
     */
    JCheckBox enableAPICheckBox;

    /**
     * Label for the enableFAPIAuthenticationCheckBox.
     */
    JLabel enableFAPIAuthenticationLabel;

    /**
     * Flag for requiring basic authentication before allowing access to the
     * Focus API.
     */
    JCheckBox enableFAPIAuthenticationCheckBox;

    /**
     * Label for communication interval spinner.
     */
    JLabel communicationIntervalLabel;

    /**
     * spinner control for choosing the remote listener polling interval.
     */
    NewIntegerRangeSpinner pollingIntervalSpinner;

    /**
     * Label for the units of measure used by the polling interval spinner.
     */
    JLabel intervalUnitLabel;

    /**
     * Label for the automatic polling checkbox.
     */
    JLabel automaticPollingLabel;

    /**
     * Checkbox for determining if automatic polling is enabled.
     */
    JCheckBox automaticPollingCheckBox;

    boolean doUpdate = false;

    /**
     * Table to display the remote listeners.
     */
    JTable remoteListenerTable;

    /**
     * Table model for the remote listener table.
     */
    RemoteListenerTableModel remoteListenerTableModel;

    /**
     * Helper object for enhancing the table model.
     */
    TableSorter tableSorter;

    /**
     * Scroll pane for remote listener table.
     */
    JScrollPane remoteListenerScrollPane;

    /**
     * "Add" button.
     */
    JButton addButton;

    /**
     * "Delete" button.
     */
    JButton deleteButton;

    /**
     * "Edit" button.
     */
    JButton editButton;

    /**
     * The Add action.
     */
    private Action addAction;

    /**
     * The Edit action.
     */
    private Action editAction;

    /**
     * The Delete action.
     */
    private Action deleteAction;

    /**
     * Label for enselv xmpp listener check box.
     */
    JLabel enableXMPPListenerLabel;

    /**
     * Check box to enable xmpp listener.
     */
    JCheckBox enableXMPPListenerCheckBox;

    /**
     * Label for XMPP server name field.
     */
    JLabel xmppServerNameLabel;

    /**
     * XMPP server name field.
     */
    JTextField xmppServerNameField;

    /**
     * Label for XMPP server port field.
     */
    JLabel xmppServerPortLabel;

    /**
     * XMPP server port field.
     */
    NewIntegerRangeSpinner xmppServerPortField;

    /**
     * Label for XMPP account password field.
     */
    JLabel xmppPasswordLabel;

    /**
     * XMPP account password.
     */
    JPasswordField xmppPasswordField;

    /**
     * Button to test the connection to the XMPP server.
     */
    JButton xmppTestButton;

    /**
     * Property listener for responding to changes in Windows metrics.
     */
    private PropertyChangeListener propertyListener = new RemoteListenerChangeListener(this);

    /**
     * Constructor.
     */
    protected ListenerCommunicationTab() {
	// All child panels and fields are created inside rebuildLayout(), so they exist before any
	// other method of this tab is used.
	rebuildLayout();
    }

    private void rebuildLayout() {
	// rebuildLayout() runs again on refresh(), so old children are removed first and every panel
	// and field is created anew. Values previously loaded by apply() are then gone until apply()
	// runs again.
	removeAll();

	JPanel localPanel = createLocalPanel();
	JPanel lpdPanel = createLpdPanel();
	JPanel remoteListenerPanel = createRemoteListenerPanel();
	JPanel xmppPanel = createXmppPanel();

	localPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	lpdPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	remoteListenerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	xmppPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

	// Any failure reading the panel flags is ignored; the flags then keep their current values.
	try {
	    this.enableLocalListenerPanel = ConfigManager.getStore().getBoolean(ConfigSettings.enableLocalListenerPanel);
	    this.enableLPDListenerPanel = ConfigManager.getStore().getBoolean(ConfigSettings.enableLPDListenerPanel);
	    this.enableRemoteListenerPanel = ConfigManager.getStore().getBoolean(ConfigSettings.enableRemoteListenerPanel);
	    this.enableXMPPListenerPanel = ConfigManager.getStore().getBoolean(ConfigSettings.enableXMPPListenerPanel);
	} catch (Throwable t) {
	}

	// Vertical glue before and after each shown panel spreads the free height evenly between them.
	this.add(Box.createVerticalGlue());

	if (this.enableLocalListenerPanel) {
	    this.add(localPanel);
	    this.add(Box.createVerticalGlue());
	}

	if (this.enableLPDListenerPanel) {
	    this.add(lpdPanel);
	    this.add(Box.createVerticalGlue());
	}

	if (this.enableRemoteListenerPanel) {
	    this.add(remoteListenerPanel);
	    this.add(Box.createVerticalGlue());
	}

	if (this.enableXMPPListenerPanel) {
	    this.add(xmppPanel);
	    this.add(Box.createVerticalGlue());
	}

	// This runs on every rebuild, and the same listener is added to the toolkit again each time.
	registerPropertyListeners();
    }

    /**
     * @return The singleton instance.
     */
    public static ListenerCommunicationTab getInstance() {
	// Lazy creation with no synchronization; getInstance() is expected to be called on one thread
	// only.
	if (instance == null) {
	    instance = new ListenerCommunicationTab();
	}
	return instance;
    }

    /**
     * Rebuild contents
     */
    public void refresh() {
	rebuildLayout();
    }

    /* The names callers use for the members that do the work. */

    public void rebuild() { refresh(); }

    public void loadSettings(DirectorSettings settings) { apply(settings); }

    public void saveSettings(DirectorSettings settings) { collect(settings); }

    public boolean requiresRestart(DirectorSettings settings) { return hasChanges(settings); }

    final void updatePollingState() { updatePollingStates(); }

    final void updateSelectionState() { updateButtonStates(); }

    /**
     * Create a panel to hold tools for managing remote listeners.
     * 
     * @return A "Remote Listener" panel.
     */
    private JPanel createRemoteListenerPanel() {
	JPanel listenerPanel = new JPanel(new BorderLayout());

	remoteListenerScrollPane = new JScrollPane();
	remoteListenerTableModel = new RemoteListenerTableModel();
	tableSorter = new TableSorter(remoteListenerTableModel);
	remoteListenerTable = new JTable(tableSorter) {
	    private static final long serialVersionUID = 1L;

	    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		// Each rendered cell copies the table's enabled state, so a disabled table also looks
		// disabled.
		component.setEnabled(isEnabled());
		return component;
	    }
	};
	tableSorter.installHeaderListener(remoteListenerTable.getTableHeader());
	// The table starts sorted on column 1 with sorting status 1.
	tableSorter.setSortingStatus(1, 1);
	remoteListenerTable.getTableHeader().setReorderingAllowed(false);
	remoteListenerTable.getSelectionModel().addListSelectionListener(createSelectionListener());
	remoteListenerTable.addMouseListener(createTableMouseListener());
	remoteListenerScrollPane.getViewport().add(remoteListenerTable, null);
	remoteListenerScrollPane.setPreferredSize(new Dimension(300, 50));

	listenerPanel.add(remoteListenerScrollPane, BorderLayout.CENTER);

	JPanel listenerButtonPanel = new JPanel();
	createActions();
	addButton = new JButton(this.addAction);
	editButton = new JButton(this.editAction);
	deleteButton = new JButton(this.deleteAction);

	listenerButtonPanel.add(addButton);
	listenerButtonPanel.add(editButton);
	listenerButtonPanel.add(deleteButton);

	JPanel pollingPanel = createPollingPanel();

	JPanel results = new JPanel(new BorderLayout());
	results.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(),
		DirectorSettings.getUIStrings().getString("RemoteListenerLabel")));
	results.add(pollingPanel, BorderLayout.NORTH);
	results.add(listenerPanel, BorderLayout.CENTER);
	results.add(listenerButtonPanel, BorderLayout.SOUTH);

	return results;
    }

    /**
     * Create the add, edit, and delete actions.
     */
    public void createActions() {
	addAction = new AbstractAction(DirectorSettings.getUIStrings().getString("AddButtonLabel")) {
	    private static final long serialVersionUID = 1L;

	    public void actionPerformed(ActionEvent e) {
		addListener();
		updateButtonStates();
	    }
	};
	editAction = new AbstractAction(DirectorSettings.getUIStrings().getString("EditButtonLabel")) {
	    private static final long serialVersionUID = 1L;

	    public void actionPerformed(ActionEvent e) {
		editListener(getSelectedListenerIndex());
	    }
	};
	// Edit and Delete start disabled because no row is selected when the actions are created.
	this.editAction.setEnabled(false);
	deleteAction = new AbstractAction(DirectorSettings.getUIStrings().getString("DeleteButtonLabel")) {
	    private static final long serialVersionUID = 1L;

	    public void actionPerformed(ActionEvent e) {
		deleteListeners(getSelectedListenerIndices());
		updateButtonStates();
	    }
	};
	this.deleteAction.setEnabled(false);
    }

    /**
     * Set the button state.
     */
    final void updateButtonStates() {
	int amountOfRowsSelected = remoteListenerTable.getSelectedRows().length;

	// While the configuration store reports modifications the remote listener list cannot be
	// changed at all.
	if (ConfigManager.getStore().isModified()) {
	    this.addAction.setEnabled(false);
	    this.deleteAction.setEnabled(false);
	    this.editAction.setEnabled(false);
	} else {
	    // At most 10 remote listeners can be added. Example: with 10 rows the Add action is
	    // disabled until one is deleted.
	    if (this.remoteListenerTableModel.getRowCount() < 10) {
		this.addAction.setEnabled(true);
	    } else {
		this.addAction.setEnabled(false);
	    }

	    if (amountOfRowsSelected == 0) {
		this.deleteAction.setEnabled(false);
	    } else {
		this.deleteAction.setEnabled(true);
	    }

	    // Edit works on exactly one row; Delete accepts any non-empty selection.
	    if (amountOfRowsSelected == 1) {
		this.editAction.setEnabled(true);
	    } else {
		this.editAction.setEnabled(false);
	    }
	}
    }

    /**
     * @return A list selection listener for the remote listener table.
     */
    private ListSelectionListener createSelectionListener() {
	return new ListenerCommunicationTabSelectionListener(this);
    }

    /**
     * @return The listener for double-click events on the table.
     */
    public MouseAdapter createTableMouseListener() {
	return new CommunicationTabMouseListener(this);
    }

    /**
     * Return the index of the selected listener.
     * 
     * @return The index or -1 if none was available.
     */
    final int getSelectedListenerIndex() {
	if (remoteListenerTable.getSelectedRow() == -1) {
	    return -1;
	}

	// Selected rows are view indices in the sorted table and must be mapped to model indices
	// before use with the table model.
	return this.tableSorter.getModelIndex(this.remoteListenerTable.getSelectedRow());
    }

    /**
     * Return a list of indices for selected (highlighted) listeners in the table.
     * 
     * @return Selected listener indices.
     */
    final int[] getSelectedListenerIndices() {
	int[] rowIndices = remoteListenerTable.getSelectedRows();
	int[] modelIndices = new int[rowIndices.length];
	for (int i = 0; i < rowIndices.length; i++) {
	    modelIndices[i] = this.tableSorter.getModelIndex(rowIndices[i]);
	}
	// Model indices are returned in ascending order whatever the sort order of the view.
	Arrays.sort(modelIndices);
	return modelIndices;
    }

    /**
     * Add a new remote listener.
     */
    final void addListener() {
	RemoteListenerDialog.showAddDialog(DirectorSettingsDialog.getInstance(), this.remoteListenerTableModel);
    }

    /**
     * Edit the remote listener located at the specified index.
     * 
     * @param index Index of remote listener to edit.
     */
    final void editListener(int index) {
	// -1 means no row is selected, in which case nothing is done.
	if (index != -1) {
	    RemoteListenerDialog.showEditDialog(DirectorSettingsDialog.getInstance(), this.remoteListenerTableModel, index);
	}
    }

    /**
     * Delete the remote listeners located at the specified indices.
     * 
     * @param indices Indices of remote listeners to delete.
     */
    private void deleteListeners(int[] indices) {
	RemoteListenerDialog.deleteListeners(DirectorSettingsDialog.getInstance(), this.remoteListenerTableModel, indices);
    }

    /**
     * Make sure there is enough room to view the whole table.
     */
    private void setColumnWidths() {
	for (int i = 0; i < this.remoteListenerTable.getColumnModel().getColumnCount(); i++) {
	    TableColumn tableColumn = this.remoteListenerTable.getColumnModel().getColumn(i);
	    switch (i) {
	    case 0:
		tableColumn.setPreferredWidth(20);
		break;
	    case 1:
		tableColumn.setPreferredWidth(275);
		break;
	    case 2:
		tableColumn.setPreferredWidth(35);
		break;
	    case 3:
		tableColumn.setPreferredWidth(35);
		break;
	    default:
		tableColumn.setPreferredWidth(100);
		break;
	    }

	}

    }

    /**
     * Create a "Local Listener" panel.
     * 
     * @return A Local Listener panel.
     */
    private JPanel createLocalPanel() {
	GridBagConstraints gbc = new GridBagConstraints();
	GridBagLayout gbl = new GridBagLayout();
	JPanel localPanel = new JPanel(gbl);

	JLabel enableLabel1 = new JLabel(DirectorSettings.getUIStrings().getString("EnableLabel"));
	this.localCommCheckBox = new JCheckBox();

	this.defaultIPPPortCheckBox = new JCheckBox();
	this.additional1PortCheckBox = new JCheckBox();
	this.additional2PortCheckBox = new JCheckBox();

	JLabel enableLabel2 = new JLabel(DirectorSettings.getUIStrings().getString("EnableLabel"));
	this.defaultIPPPortLabel = new JLabel(DirectorSettings.getUIStrings().getString("DefaultIPPPortLabel"));
	this.additional1PortLabel = new JLabel(DirectorSettings.getUIStrings().getString("AdditionalPort1Label"));
	this.additional2PortLabel = new JLabel(DirectorSettings.getUIStrings().getString("AdditionalPort2Label"));
	// Port fields accept whole numbers from 1 to 65535, at most 5 characters.
	this.defaultIPPPortTextField = new IntegerRangeField(5, 5, badPortMessage, "", 1, 65535);
	this.defaultIPPPortTextField.addMouseListener(ClipboardPopupListener.getInstance());
	this.additional1PortTextField = new IntegerRangeField(5, 5, badPortMessage, "", 1, 65535);
	this.additional1PortTextField.addMouseListener(ClipboardPopupListener.getInstance());
	this.additional2PortTextField = new IntegerRangeField(5, 5, badPortMessage, "", 1, 65535);
	this.additional2PortTextField.addMouseListener(ClipboardPopupListener.getInstance());

	this.enableAPILabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableAPILabel"));
	this.enableAPICheckBox = new JCheckBox();

	// This label text is fixed in English rather than read from the UI strings.
	this.enableFAPIAuthenticationLabel = new JLabel("Require Basic Authentication for Focus API");
	this.enableFAPIAuthenticationCheckBox = new JCheckBox();

	localPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(), DirectorSettings.getUIStrings()
		.getString("LocalListenerLabel")));

	// Place components in panel.
	gbc.insets = new Insets(1, 2, 1, 2);
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.anchor = GridBagConstraints.EAST;
	gbl.setConstraints(enableLabel1, gbc);
	gbc.gridx = 1;
	gbc.gridy = 0;
	gbc.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(this.localCommCheckBox, gbc);
	gbc.gridx = 1;
	gbc.gridy = 1;
	gbc.anchor = GridBagConstraints.EAST;
	gbl.setConstraints(this.defaultIPPPortLabel, gbc);
	gbc.gridx = 1;
	gbc.gridy = 2;
	gbl.setConstraints(this.additional1PortLabel, gbc);
	gbc.gridx = 1;
	gbc.gridy = 3;
	gbl.setConstraints(this.additional2PortLabel, gbc);
	gbc.gridx = 2;
	gbc.gridy = 1;
	gbl.setConstraints(this.defaultIPPPortTextField, gbc);
	gbc.gridx = 2;
	gbc.gridy = 2;
	gbl.setConstraints(this.additional1PortTextField, gbc);
	gbc.gridx = 2;
	gbc.gridy = 3;
	gbl.setConstraints(this.additional2PortTextField, gbc);
	gbc.gridx = 3;
	gbc.gridy = 0;
	gbc.anchor = GridBagConstraints.CENTER;
	gbl.setConstraints(enableLabel2, gbc);
	gbc.gridx = 3;
	gbc.gridy = 1;
	gbl.setConstraints(this.defaultIPPPortCheckBox, gbc);
	gbc.gridx = 3;
	gbc.gridy = 2;
	gbl.setConstraints(this.additional1PortCheckBox, gbc);
	gbc.gridx = 3;
	gbc.gridy = 3;
	gbl.setConstraints(this.additional2PortCheckBox, gbc);
	gbc.gridx = 1;
	gbc.gridy = 5;
	gbc.anchor = GridBagConstraints.EAST;
	gbl.setConstraints(this.enableAPILabel, gbc);
	gbc.gridx = 2;
	gbc.gridy = 5;
	gbc.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(this.enableAPICheckBox, gbc);
	gbc.gridx = 1;
	gbc.gridy = 6;
	gbc.anchor = GridBagConstraints.EAST;
	gbl.setConstraints(this.enableFAPIAuthenticationLabel, gbc);
	gbc.gridx = 2;
	gbc.gridy = 6;
	gbc.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(this.enableFAPIAuthenticationCheckBox, gbc);

	localPanel.add(enableLabel1);
	localPanel.add(this.localCommCheckBox);
	localPanel.add(enableLabel2);
	localPanel.add(this.defaultIPPPortLabel);
	localPanel.add(this.defaultIPPPortTextField);
	localPanel.add(this.defaultIPPPortCheckBox);
	localPanel.add(this.additional1PortLabel);
	localPanel.add(this.additional1PortTextField);
	localPanel.add(this.additional1PortCheckBox);
	localPanel.add(this.additional2PortLabel);
	localPanel.add(this.additional2PortTextField);
	// The authentication label and check box are added after the API controls,
	// using the constraints given above.
	localPanel.add(this.additional2PortCheckBox);
	localPanel.add(this.enableAPILabel);
	localPanel.add(this.enableAPICheckBox);
	localPanel.add(this.enableFAPIAuthenticationLabel);
	localPanel.add(this.enableFAPIAuthenticationCheckBox);

	this.localCommCheckBox.addActionListener(new CommunicationTabRefreshListener(this));
	this.defaultIPPPortCheckBox.addActionListener(new ListenerCommunicationRefreshAction(this));
	this.additional1PortCheckBox.addActionListener(new ListenerCommunicationResetAction(this));
	this.additional2PortCheckBox.addActionListener(new ListenerCommunicationRefreshListener(this));
	this.enableAPICheckBox.addActionListener(new ListenerCommunicationTestListener(this));

	return localPanel;
    }

    /**
     * Set the enable state of the API and FAPI authentication controls.
     */
    final void updateApiControls() {
	boolean state = this.enableAPICheckBox.isSelected();
	this.enableFAPIAuthenticationLabel.setEnabled(state);
	this.enableFAPIAuthenticationCheckBox.setEnabled(state);
    }

    /**
     * Create the panel for Focus LPD enabling.
     * 
     * @return The panel
     */
    private JPanel createLpdPanel() {
	GridBagLayout gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();

	JPanel lpdPanel = new JPanel(gbl);

	this.enableLPDLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableLabel"));
	this.enableLPDCheckBox = new JCheckBox();

	lpdPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(), DirectorSettings.getUIStrings().getString(
		"FocusLPDLabel")));

	// Place components in panel.
	gbc.insets = new Insets(0, 4, 0, 4);
	gbc.anchor = GridBagConstraints.EAST;
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbl.setConstraints(this.enableLPDLabel, gbc);
	gbc.gridx = 1;
	gbc.gridy = 0;
	gbl.setConstraints(this.enableLPDCheckBox, gbc);

	lpdPanel.add(this.enableLPDLabel);
	lpdPanel.add(this.enableLPDCheckBox);

	return lpdPanel;
    }

    /**
     * Create a panel to control the polling interval.
     * 
     * @return The polling interval panel.
     */
    private JPanel createPollingPanel() {
	GridBagConstraints gbc = new GridBagConstraints();
	GridBagLayout gbl = new GridBagLayout();
	JPanel pollingPanel = new JPanel(gbl);

	this.automaticPollingLabel = new JLabel(DirectorSettings.getUIStrings().getString("AutomaticPollingLabel"));
	this.automaticPollingCheckBox = new JCheckBox();

	this.communicationIntervalLabel = new JLabel(DirectorSettings.getUIStrings().getString("CommunicationIntervalLabel"));
	// The polling interval ranges from 1 to 1440 minutes, starting at 1 with a step of 1; 1440
	// minutes is one day.
	this.pollingIntervalSpinner = new NewIntegerRangeSpinner(1, 1, 1440, 1, DirectorSettings.getUIStrings().getString(
		"BadPollRateErr"));
	this.pollingIntervalSpinner.addMouseMotionListener(ClipboardPopupListener.getInstance());

	this.intervalUnitLabel = new JLabel(DirectorSettings.getUIStrings().getString("MinutesLabel"));

	// Place components in panel.
	gbc.insets = new Insets(1, 3, 1, 3);
	// The labels span columns 1 to 3 so the check box and spinner line up in column 4, with the
	// unit label in column 5.
	gbc.gridwidth = 3;
	gbc.gridx = 1;
	gbc.gridy = 1;
	gbc.anchor = GridBagConstraints.EAST;
	gbl.setConstraints(this.automaticPollingLabel, gbc);
	gbc.gridwidth = 1;
	gbc.gridx = 4;
	gbc.gridy = 1;
	gbc.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(this.automaticPollingCheckBox, gbc);
	gbc.gridwidth = 3;
	gbc.gridx = 1;
	gbc.gridy = 2;
	gbc.anchor = GridBagConstraints.EAST;
	gbl.setConstraints(this.communicationIntervalLabel, gbc);
	gbc.gridwidth = 1;
	gbc.gridx = 4;
	gbc.gridy = 2;
	gbc.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(this.pollingIntervalSpinner, gbc);
	gbc.gridwidth = 1;
	gbc.gridx = 5;
	gbc.gridy = 2;
	gbc.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(this.intervalUnitLabel, gbc);

	pollingPanel.add(this.automaticPollingLabel);
	pollingPanel.add(this.automaticPollingCheckBox);
	pollingPanel.add(this.communicationIntervalLabel);
	pollingPanel.add(this.pollingIntervalSpinner);
	pollingPanel.add(this.intervalUnitLabel);

	this.automaticPollingCheckBox.addActionListener(new AutomaticPollingListener(this));

	return pollingPanel;
    }

    /**
     * Creates the panel for XMPP listeners.
     * 
     * @return The panel.
     */
    public JPanel createXmppPanel() {
	GridBagConstraints gbc = new GridBagConstraints();
	GridBagLayout gbl = new GridBagLayout();
	JPanel xmppPanel = new JPanel(gbl);

	this.enableXMPPListenerLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableXMPPListenerLabel"));
	this.enableXMPPListenerCheckBox = new JCheckBox();
	this.xmppServerNameLabel = new JLabel(DirectorSettings.getUIStrings().getString("XMPPServerNameLabel"));
	this.xmppServerNameField = new JTextField(35);
	this.xmppServerNameField.addMouseListener(ClipboardPopupListener.getInstance());
	this.xmppServerPortLabel = new JLabel(DirectorSettings.getUIStrings().getString("XMPPServerPortLabel"));
	// The XMPP port spinner covers 1 to 65535 and starts at 1.
	this.xmppServerPortField = new NewIntegerRangeSpinner(1, 1, 65535, 1, DirectorSettings.getUIStrings().getString(
		"BadPortErr"));
	this.xmppServerPortField.addMouseMotionListener(ClipboardPopupListener.getInstance());
	this.xmppPasswordLabel = new JLabel(DirectorSettings.getUIStrings().getString("XMPPPasswordLabel"));
	this.xmppPasswordField = new JPasswordField(35);
	this.xmppTestButton = new JButton(DirectorSettings.getUIStrings().getString("XMPPTestButtonLabel"));

	xmppPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(), DirectorSettings.getUIStrings().getString(
		"XMPPListenerLabel")));

	// Place components in panel.
	gbc.insets = new Insets(1, 3, 1, 3);
	gbc.gridx = 1;
	gbc.gridy = 1;
	gbc.anchor = GridBagConstraints.EAST;
	gbl.setConstraints(this.enableXMPPListenerLabel, gbc);

	gbc.gridx = 2;
	gbc.gridy = 1;
	gbc.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(this.enableXMPPListenerCheckBox, gbc);

	gbc.gridx = 1;
	gbc.gridy = 2;
	gbc.anchor = GridBagConstraints.EAST;
	gbl.setConstraints(this.xmppServerNameLabel, gbc);

	gbc.gridx = 2;
	gbc.gridy = 2;
	gbc.anchor = GridBagConstraints.WEST;
	// The server name and password fields stretch horizontally and take the extra width; the other
	// cells keep their preferred size.
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbc.weighty = 0.0;
	gbl.setConstraints(this.xmppServerNameField, gbc);

	gbc.gridx = 1;
	gbc.gridy = 3;
	gbc.anchor = GridBagConstraints.EAST;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0.0;
	gbc.weighty = 0.0;
	gbl.setConstraints(this.xmppServerPortLabel, gbc);

	gbc.gridx = 2;
	gbc.gridy = 3;
	gbc.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(this.xmppServerPortField, gbc);

	gbc.gridx = 1;
	gbc.gridy = 4;
	gbc.anchor = GridBagConstraints.EAST;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0.0;
	gbl.setConstraints(this.xmppPasswordLabel, gbc);

	gbc.gridx = 2;
	gbc.gridy = 4;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbl.setConstraints(this.xmppPasswordField, gbc);

	gbc.gridx = 3;
	gbc.gridy = 2;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.gridheight = 3;
	gbc.gridwidth = 1;
	gbc.fill = GridBagConstraints.VERTICAL;
	gbc.weightx = 0.0;
	gbc.weighty = 0.0;
	gbl.setConstraints(this.xmppTestButton, gbc);

	xmppPanel.add(this.enableXMPPListenerLabel);
	xmppPanel.add(this.enableXMPPListenerCheckBox);
	xmppPanel.add(this.xmppServerNameLabel);
	xmppPanel.add(this.xmppServerNameField);
	xmppPanel.add(this.xmppServerPortLabel);
	xmppPanel.add(this.xmppServerPortField);
	xmppPanel.add(this.xmppPasswordLabel);
	xmppPanel.add(this.xmppPasswordField);
	xmppPanel.add(this.xmppTestButton);

	this.enableXMPPListenerCheckBox.addActionListener(new ListenerCommunicationRefreshListener2(this));
	this.xmppTestButton.addActionListener(new XmppTestListener(this));
	return xmppPanel;
    }

    /**
     * Alter the enablement attributes of the XMPP Listener controls depending on
     * the state of the "XMPP Listener Enabled" check box.
     */
    final void updateXmppControls() {
	boolean state = enableXMPPListenerCheckBox.isSelected();
	this.xmppServerNameLabel.setEnabled(state);
	this.xmppServerNameField.setEnabled(state);
	this.xmppServerPortLabel.setEnabled(state);
	this.xmppServerPortField.setEnabled(state);
	this.xmppPasswordLabel.setEnabled(state);
	this.xmppPasswordField.setEnabled(state);
	this.xmppTestButton.setEnabled(state);
    }

    /**
     * Test the connection to the XMPP server.
     */
    final void testXmppConnection() {
	this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	XmppClient client = new XmppClient();
	client.setHost(xmppServerNameField.getText().trim());
	client.setPort(xmppServerPortField.getIntValue());
	// The account id is made unique by encoding the current time, so repeated tests do not reuse a
	// name; the test logs in with creation allowed and is expected to remove the account again on
	// disconnect.
	String randomId = "xmpp-test-printerid-" + AuthEncoder.encode("" + System.currentTimeMillis() + "-examplevendor");
	client.setAccountId(randomId);
	client.setPassword(this.getXmppPassword());
	// Reconnection is turned off so that a failed test ends at once instead of retrying in the
	// background.
	client.setReconnectionAllowed(false);

	String message = null;
	int result = 0;

	try {
	    client.connect();
	    client.loginAllowingCreation(true);

	    if (client.isAuthenticated()) {
		result = JOptionPane.INFORMATION_MESSAGE;
		message = DirectorSettings.getUIStrings().getString("XMPPTestConnectionOK");
	    } else {
		result = JOptionPane.ERROR_MESSAGE;
		message = DirectorSettings.getUIStrings().getString("XMPPTestConnectionFailedAuthentication");
	    }
	} catch (XMPPException xmppEx) {
	    result = JOptionPane.ERROR_MESSAGE;
	    message = DirectorSettings.getUIStrings().getString("XMPPTestConnectionFailed");
	    // getMessage() may be null for some exceptions; in that case this length check would throw
	    // out of the catch block.
	    if (xmppEx.getMessage().length() > 0) {
		message += DirectorSettings.getUIStrings().getString("XMPPTestConnectionDetailedMessage")
			+ xmppEx.getMessage();
	    }
	} catch (Throwable t) {
	    result = JOptionPane.ERROR_MESSAGE;
	    message = DirectorSettings.getUIStrings().getString("XMPPTestConnectionFailed");
	} finally {
	    // Make sure the test account gets deleted from the server. Ignore any
	    // exceptions that might result from closing the connection.
	    try {
		client.setDeleteAccountOnExit(true);
		client.disconnect();
	    } catch (Throwable t) {
	    }
	}

	// The wait cursor is reset before the dialog is shown. A Throwable escaping the catch blocks
	// above would skip this reset.
	this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	// Only a successful authentication shows an information dialog; every failure, including the
	// error result, is shown as a warning.
	JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), message, AppEnvironment.getPdsName(), result == JOptionPane.INFORMATION_MESSAGE ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Save localCommunications configuration settings to the settings object.
     * 
     * @param settings The DirectorSettings object to get settings.
     */
    public void collect(DirectorSettings settings) {
	Logger.log(Level.FINER, "This is ListenerCommunicationTab.collect().");

	settings.localComm = isLocalCommSelected();
	settings.defaultIPPPort = getDefaultPort();
	settings.defaultIPPPortEnabled = isDefaultPortSelected();
	settings.additional1Port = getAdditional1Port();
	settings.additional1PortEnabled = isAdditional1Selected();
	settings.additional2Port = getAdditional2Port();
	settings.additional2PortEnabled = isAdditional2Selected();
	settings.enableFAPIServer = this.enableAPICheckBox.isSelected();
	// The authentication box maps to the type "Basic" when checked and "NONE" otherwise; apply()
	// treats any value other than "NONE" as checked.
	settings.FAPIAuthenticationType = this.enableFAPIAuthenticationCheckBox.isSelected() ? "Basic"
		: "NONE";
	settings.lpdPortEnabled = this.enableLPDCheckBox.isSelected();
	settings.automaticPollingEnabled = this.automaticPollingCheckBox.isSelected();
	settings.pollingRate = this.getPollingRate();
	settings.remoteListenerList = new SettingsList(this.remoteListenerTableModel.getListeners());

	settings.enableXMPPListener = this.enableXMPPListenerCheckBox.isSelected();
	settings.xmppServerName = this.xmppServerNameField.getText().trim();
	settings.xmppServerPort = ((Integer) this.xmppServerPortField.getValue()).intValue();
	settings.xmppPassword = this.getXmppPassword();

	Logger.log(Level.FINER, "... ListenerCommuncationTab.collect() is completing.");
    }

    /**
     * Load the localCommunications settings to the GUI objects.
     * 
     * @param settings The DirectorSettings object to supply settings.
     */
    public void apply(DirectorSettings settings) {
	String defaultPortString = Integer.toString(settings.defaultIPPPort);
	this.defaultIPPPortTextField.setText(defaultPortString);
	String additional1PortString = Integer.toString(settings.additional1Port);
	this.additional1PortTextField.setText(additional1PortString);
	String additional2PortString = Integer.toString(settings.additional2Port);
	this.additional2PortTextField.setText(additional2PortString);
	this.localCommCheckBox.setSelected(settings.localComm);
	// Each port check box is restored before its own state update, and the local communications
	// box before all of them, because each update reads the local box to decide whether its text
	// field is enabled.
	updateLocalPortStates();
	this.defaultIPPPortCheckBox.setSelected(settings.defaultIPPPortEnabled);
	updateDefaultPortState();
	this.additional1PortCheckBox.setSelected(settings.additional1PortEnabled);
	updateAdditional1PortState();
	this.additional2PortCheckBox.setSelected(settings.additional2PortEnabled);
	updateAdditional2PortState();
	this.enableAPICheckBox.setSelected(settings.enableFAPIServer);
	// FAPIAuthenticationType must not be null here, or equals() on it throws.
	this.enableFAPIAuthenticationCheckBox.setSelected(!settings.FAPIAuthenticationType.equals("NONE"));
	// Run again after the API box is set, since the earlier updates ran while the API box still
	// held its previous value.
	updateListenerEnabledStates(this.localCommCheckBox.isSelected() && this.enableAPICheckBox.isSelected());
	this.enableLPDCheckBox.setSelected(settings.lpdPortEnabled);
	this.automaticPollingCheckBox.setSelected(settings.automaticPollingEnabled);
	this.pollingIntervalSpinner.setIntValue(settings.pollingRate);
	updatePollingStates();
	this.remoteListenerTableModel.setListeners(settings.remoteListenerList.getItems());
	// Re-applying the current sort status of column 0 makes the sorter reorder the newly loaded
	// listener rows.
	this.tableSorter.setSortingStatus(0, this.tableSorter.getSortingStatus(0));
	this.setColumnWidths();
	this.enableXMPPListenerCheckBox.setSelected(settings.enableXMPPListener);
	this.xmppServerNameField.setText(settings.xmppServerName);
	this.xmppServerPortField.setIntValue(settings.xmppServerPort);
	this.xmppPasswordField.setText(settings.xmppPassword);
	this.updateXmppControls();

	// When the configuration store reports modifications, every editable control is disabled after
	// the values are loaded, so the tab becomes read-only. This must run last, because the update
	// calls above re-enable controls.
	if (ConfigManager.getStore().isModified()) {
	    this.defaultIPPPortTextField.setEnabled(false);
	    this.additional1PortTextField.setEnabled(false);
	    this.additional2PortTextField.setEnabled(false);
	    this.localCommCheckBox.setEnabled(false);
	    this.defaultIPPPortCheckBox.setEnabled(false);
	    this.additional1PortCheckBox.setEnabled(false);
	    this.additional2PortCheckBox.setEnabled(false);
	    this.enableAPICheckBox.setEnabled(false);
	    this.enableFAPIAuthenticationCheckBox.setEnabled(false);
	    this.enableLPDCheckBox.setEnabled(false);
	    this.automaticPollingCheckBox.setEnabled(false);
	    this.pollingIntervalSpinner.setEnabled(false);
	    this.remoteListenerTable.setEnabled(false);
	    this.enableXMPPListenerCheckBox.setEnabled(false);
	    this.xmppServerNameField.setEnabled(false);
	    this.xmppServerPortField.setEnabled(false);
	    this.xmppPasswordField.setEnabled(false);
	}
    }

    /**
     * Update the state of the local listener configuration controls depending on
     * the state of the "Local Communications" check box.
     */
    public void updateLocalPortStates() {
	boolean enabled = false;

	if (this.localCommCheckBox.isSelected()) {
	    enabled = true;
	    this.localCommCheckBox.setSelected(true);
	} else {
	    this.localCommCheckBox.setSelected(false);
	}

	this.defaultIPPPortLabel.setEnabled(enabled);
	this.defaultIPPPortTextField.setEnabled(enabled);
	this.additional1PortLabel.setEnabled(enabled);
	this.additional1PortTextField.setEnabled(enabled);
	this.additional2PortLabel.setEnabled(enabled);
	this.additional2PortTextField.setEnabled(enabled);
	this.defaultIPPPortCheckBox.setEnabled(enabled);
	updateDefaultPortState();
	this.additional1PortCheckBox.setEnabled(enabled);
	updateAdditional1PortState();
	this.additional2PortCheckBox.setEnabled(enabled);
	updateAdditional2PortState();
	this.enableAPILabel.setEnabled(enabled);
	// The authentication label and box follow both the local communications box and the API box;
	// with local communications off they stay disabled whatever the API box holds.
	this.enableFAPIAuthenticationLabel.setEnabled(enabled && this.enableAPICheckBox.isSelected());
	this.enableFAPIAuthenticationCheckBox.setEnabled(enabled && this.enableAPICheckBox.isSelected());
	// This call can re-enable the API controls set just above, because it also requires at least
	// one listener port to be enabled.
	updateListenerEnabledStates(enabled);
    }

    /**
     * Update the state of the default IPP port controls depending on the state of
     * the "Default IPP Port" check box and the "Local Communications" check box.
     */
    public void updateDefaultPortState() {
	if (this.defaultIPPPortCheckBox.isSelected() && this.localCommCheckBox.isSelected()) {
	    this.defaultIPPPortTextField.setEnabled(true);
	} else {
	    this.defaultIPPPortTextField.setEnabled(false);
	}
	updateListenerEnabledStates(this.localCommCheckBox.isSelected());
    }

    /**
     * Update the state of the first additional listener controls depending on the
     * state of the "Additional Port 1" check ox and the "Local Communications"
     * check box.
     */
    public void updateAdditional1PortState() {
	if (this.additional1PortCheckBox.isSelected() && this.localCommCheckBox.isSelected()) {
	    this.additional1PortTextField.setEnabled(true);
	} else {
	    this.additional1PortTextField.setEnabled(false);
	}
	updateListenerEnabledStates(this.localCommCheckBox.isSelected());
    }

    /**
     * Update the state of the second additional listener controls depending on the
     * state of the "Additional Port 2" check ox and the "Local Communications"
     * check box.
     */
    public void updateAdditional2PortState() {
	if (this.additional2PortCheckBox.isSelected() && this.localCommCheckBox.isSelected()) {
	    this.additional2PortTextField.setEnabled(true);
	} else {
	    this.additional2PortTextField.setEnabled(false);
	}
	updateListenerEnabledStates(this.localCommCheckBox.isSelected());
    }

    /**
     * Update the state of the listener dependent controls.
     * 
     * @param enabled True if local communications are enabled.
     */
    public void updateListenerEnabledStates(boolean enabled) {
	// The API controls are usable only when local communications are on and at least one of the
	// three listener ports is enabled. LPD needs only local communications.
	if (enabled && (isDefaultPortSelected() || isAdditional1Selected() || isAdditional2Selected())) {
	    this.enableAPICheckBox.setEnabled(true);
	    this.enableFAPIAuthenticationLabel.setEnabled(true);
	    this.enableFAPIAuthenticationCheckBox.setEnabled(true);
	    this.enableAPILabel.setEnabled(true);
	} else {
	    this.enableAPICheckBox.setEnabled(false);
	    this.enableFAPIAuthenticationLabel.setEnabled(false);
	    this.enableFAPIAuthenticationCheckBox.setEnabled(false);
	    this.enableAPILabel.setEnabled(false);
	}

	if (enabled) {
	    this.enableLPDCheckBox.setEnabled(true);
	    this.enableLPDLabel.setEnabled(true);
	} else {
	    this.enableLPDCheckBox.setEnabled(false);
	    this.enableLPDLabel.setEnabled(false);
	}
    }

    /**
     * Update the state of the timer controls.
     */
    final void updatePollingStates() {
	// Also requiring isEnabled() keeps the interval controls disabled while the whole tab is
	// read-only, even if polling is checked.
	boolean enabled = this.automaticPollingCheckBox.isSelected() && this.automaticPollingCheckBox.isEnabled();
	this.communicationIntervalLabel.setEnabled(enabled);
	this.pollingIntervalSpinner.setEnabled(enabled);
	this.intervalUnitLabel.setEnabled(enabled);
	updateButtonStates();
    }

    /**
     * @return The current value of the default port field.
     */
    private int getDefaultPort() {
	UIUtilities.cleanAndTrimTextField(this.defaultIPPPortTextField);
	String defaultIPPPort = this.defaultIPPPortTextField.getText();
	// An empty default port field falls back to 631, so collect() and the conflict checks still
	// get a number. Example: a blank field yields 631.
	if (defaultIPPPort.equals("")) {
	    defaultIPPPort = "631";
	}
	return Integer.parseInt(defaultIPPPort);
    }

    /**
     * @return The current value of the additional 1 port field.
     */
    private int getAdditional1Port() {
	UIUtilities.cleanAndTrimTextField(this.additional1PortTextField);
	// Unlike the default port there is no fallback here; an empty or non-numeric field makes
	// Integer.parseInt throw NumberFormatException.
	int additional1Port = Integer.parseInt(this.additional1PortTextField.getText());
	return additional1Port;
    }

    /**
     * @return The current value of the additional 2 port field.
     */
    private int getAdditional2Port() {
	UIUtilities.cleanAndTrimTextField(this.additional2PortTextField);
	int additional2Port = Integer.parseInt(this.additional2PortTextField.getText());
	return additional2Port;
    }

    /**
     * @return The polling rate, in minutes.
     */
    private int getPollingRate() {
	Integer rate = (Integer) this.pollingIntervalSpinner.getValue();
	return rate.intValue();
    }

    /**
     * @return True if the "Local Communications" enable check box is selected.
     *         False otherwise.
     */
    final boolean isLocalCommSelected() {
	return this.localCommCheckBox.isSelected();
    }

    /**
     * @return True if the "Default IPP Port" enable check box is selected. False
     *         otherwise.
     */
    private boolean isDefaultPortSelected() {
	return this.defaultIPPPortCheckBox.isSelected();
    }

    /**
     * @return True if the "Additional Listener 1" enable check box is selected.
     *         False otherwise.
     */
    private boolean isAdditional1Selected() {
	return this.additional1PortCheckBox.isSelected();
    }

    /**
     * @return True if the "Additional Listener 2" enable check box is selected.
     *         False otherwise.
     */
    private boolean isAdditional2Selected() {
	return this.additional2PortCheckBox.isSelected();
    }

    /**
     * @return The first port text field that conflicts with a port in the saved
     *         settings or null if no conflicts are detected. The fields are
     *         checked in the same order as they appear in the UI.
     */
    private JTextField findConflictingPortField() {
	try {
	    // Fresh settings are loaded on every check so the comparison is against what is saved, not
	    // against the values currently being edited.
	    DirectorSettings settings = new DirectorSettings();
	    settings.load();

	    // The saved ipc, rqm and local queue monitor ports are each compared against the three
	    // local listener ports, in that order; only enabled listeners with local communications on
	    // count. The first match wins, so the field returned is the first conflicting one in UI
	    // order for the first internal port hit.
	    if (settings.ipcPort == getDefaultPort() && isDefaultPortSelected() && isLocalCommSelected()) {
		return this.defaultIPPPortTextField;
	    } else if (settings.ipcPort == getAdditional1Port() && isAdditional1Selected() && isLocalCommSelected()) {
		return this.additional1PortTextField;
	    } else if (settings.ipcPort == getAdditional2Port() && isAdditional2Selected() && isLocalCommSelected()) {
		return this.additional2PortTextField;
	    } else if (settings.rqmPort == getDefaultPort() && isDefaultPortSelected() && isLocalCommSelected()) {
		return this.defaultIPPPortTextField;
	    } else if (settings.rqmPort == getAdditional1Port() && isAdditional1Selected() && isLocalCommSelected()) {
		return this.additional1PortTextField;
	    } else if (settings.rqmPort == getAdditional2Port() && isAdditional2Selected() && isLocalCommSelected()) {
		return this.additional2PortTextField;
	    } else if (settings.localQueueMonitorPort == getDefaultPort() && isDefaultPortSelected() && isLocalCommSelected()) {
		return this.defaultIPPPortTextField;
	    } else if (settings.localQueueMonitorPort == getAdditional1Port() && isAdditional1Selected() && isLocalCommSelected()) {
		return this.additional1PortTextField;
	    } else if (settings.localQueueMonitorPort == getAdditional2Port() && isAdditional2Selected() && isLocalCommSelected()) {
		return this.additional2PortTextField;
	    } else {
		return null;
	    }
	} catch (Throwable t) {
	    return null;
	}
    }

    /**
     * Determine if there is a conflict caused by multiple local listeneres running
     * on the same port.
     * 
     * @return The text field that presents the conflict or null.
     */
    private JTextField findLocalPortConflictField() {
	// Check default listener.
	if (isLocalCommSelected() && isDefaultPortSelected() && isAdditional1Selected()
		&& getDefaultPort() == getAdditional1Port()) {
	    return this.additional1PortTextField;
	} else if (isLocalCommSelected() && isDefaultPortSelected() && isAdditional2Selected()
		&& getDefaultPort() == getAdditional2Port()) {
	    return this.additional2PortTextField;
	} else if (isLocalCommSelected() && isAdditional1Selected() && isAdditional2Selected()
		&& getAdditional1Port() == getAdditional2Port()) {
	    return this.additional2PortTextField;
	} else if (this.enableLPDListenerPanel && this.enableLPDCheckBox.isSelected()) {
	    // Now check 515 conflicts, if necessary.
	    if (isLocalCommSelected() && isAdditional1Selected() && getAdditional1Port() == 515) {
		return this.additional1PortTextField;
	    } else if (isLocalCommSelected() && isAdditional2Selected() && getAdditional2Port() == 515) {
		return this.additional2PortTextField;
	    }
	}

	return null;
    }

    /**
     * Compares the local port settings; the comparison results are not reported.
     * 
     * @return Always false.
     * @param settings The current applied settings.
     */
    private boolean hasLocalPortChanges(DirectorSettings settings) {
	// Each flag below compares one local listener setting with the applied settings, but none of
	// them feeds the return value.
	boolean localComm = this.localCommCheckBox.isSelected();
	boolean localCommChanged = settings.localComm != localComm;
	boolean defaultPort = settings.defaultIPPPort != getDefaultPort();
	// An additional port counts as changed when its enable state differs, or when it is enabled in
	// both and the port number differs; a port number edited while the box is unchecked is not a
	// change.
	boolean additional1Port = !((settings.additional1PortEnabled == additional1PortCheckBox.isSelected())
		&& ((!additional1PortCheckBox.isSelected()) || (settings.additional1Port == getAdditional1Port())));
	boolean additional2Port = !((settings.additional2PortEnabled == additional2PortCheckBox.isSelected())
		&& ((!additional2PortCheckBox.isSelected()) || (settings.additional2Port == getAdditional2Port())));
	boolean enabledLPDChanged = settings.lpdPortEnabled != enableLPDCheckBox.isSelected();
	
	// Local port changes are not reported as pending changes.
	return false;
    }

    /**
     * @return Always false.
     * @param settings The current applied settings.
     */
    private boolean hasPendingChanges(DirectorSettings settings) {
	return false;
    }
    
    /**
     * The char array from the password field is turned into a String here, so both collect() and
     * the change check compare and store the password as a String; the array itself is not cleared
     * afterwards.
     */
    private String getXmppPassword() { return new String(this.xmppPasswordField.getPassword()); } 

    /**
     * @return True if there are XMPP changes pending, False if there are not. If
     *         the Director is not editable, no comparisions are made and False is
     *         returned. This is to accommodate the read-only state of the XMPP
     *         controls.
     * @param settings The current applied settings.
     */
    private boolean hasXmppChanges(DirectorSettings settings) {
	// Starts as true so that if the editable state cannot be read, the XMPP fields are still
	// compared rather than silently reported as unchanged.
	boolean result = true;

	try {
	    result = DirectorState.getInstance().isEditable();
	} catch (Throwable t) {
	    result = true;
	}

	// When the Director is not editable the XMPP controls are read-only, so no comparison is made
	// and the method falls through to false.
	if (result) {
	    if (this.enableXMPPListenerCheckBox.isSelected() != settings.enableXMPPListener) {
		return true;
	    } else if (!this.xmppServerNameField.getText().equals(settings.xmppServerName)) {
		return true;
	    } else if (((Integer) this.xmppServerPortField.getValue()).intValue() != settings.xmppServerPort) {
		return true;
	    } else if (!this.getXmppPassword().equals(settings.xmppPassword)) {
		return true;
	    }
	}

	return false;
    }

    /**
     * @return True if there are changes, False if there are not.
     * @param settings The current applied settings.
     */
    public boolean hasChanges(DirectorSettings settings) {
	// hasLocalPortChanges() and hasPendingChanges() both always return false, so the result of
	// hasChanges() is decided by the XMPP comparison alone.
	boolean localChanges = hasLocalPortChanges(settings);
	boolean pendingChanges = hasPendingChanges(settings);
    boolean xmppChanges = hasXmppChanges(settings);
	return localChanges || pendingChanges || xmppChanges;
    }

    /**
     * Make sure all the parameters are correct and usable.
     * 
     * @return True if settings validated, False if they did not.
     */
    public boolean validateSettings() {
	Logger.log(Level.FINEST, "This is ListenerCommunicationTab.validateSettings()");

	// An additional port left empty passes its field (empty is its default text) but has no
	// number to save, so it is refused here.
	for (JTextField portField : new JTextField[] { this.additional1PortTextField, this.additional2PortTextField }) {
	    if (portField.getText().trim().length() == 0) {
		JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), badPortMessage, AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
		AdvancedSettingsTab.getInstance().selectTab(this);
		portField.requestFocus();
		return false;
	    }
	}

	// Conflicts with the saved internal ports are checked first, so only one warning dialog is
	// shown per validation even when several kinds of conflict exist.
	if (!validateAgainstSettings()) {
	    return false;
	}
	JTextField localPortConflictField = findLocalPortConflictField();

	if (localPortConflictField != null) {
	    Logger.log(Level.FINEST, "Complaining about local Listener");
	    Logger.log(Level.FINEST, "The field is: " + localPortConflictField.getName());

	    String message = DirectorSettings.getUIStrings().getString("LocalListenerPortConflictErr");
	    if (this.enableLPDListenerPanel) {
		message = DirectorSettings.getUIStrings().getString("LocalListenerPortConflict2Err");
	    }
	    JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), message, AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
	    AdvancedSettingsTab.getInstance().selectTab(this);
	    localPortConflictField.requestFocus();
	    localPortConflictField.selectAll();
	    return false;
	}

	if (!validateRemoteListeners()) {
	    return false;
	}

	// XMPP settings are validated only when the XMPP panel is shown; with the panel hidden its
	// fields are never checked, whatever the check box state.
	if (this.enableXMPPListenerPanel && !validateXmppSettings()) {
	    return false;
	}

	Logger.log(Level.FINEST, "... ListenerCommunicationTab.validateSettings() returning TRUE.");

	return true;
    }

    /**
     * Make sure all the XMPP-related settings are valid.
     * 
     * @return True if settings are valid and acceptable.
     */
    final boolean validateXmppSettings() {
	if (this.enableXMPPListenerCheckBox.isSelected()) {
	    if (this.xmppServerNameField.getText().length() == 0) {
		JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(),
			DirectorSettings.getUIStrings().getString("InvalidXMPPServerNameErr"),
			AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
		AdvancedSettingsTab.getInstance().selectTab(this);
		this.xmppServerNameField.requestFocus();
		this.xmppServerNameField.selectAll();
		return false;
	    }

	    if (this.xmppPasswordField.getPassword().length == 0) {
		JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(),
			DirectorSettings.getUIStrings().getString("InvalidXMPPPasswordErr"),
			AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
		AdvancedSettingsTab.getInstance().selectTab(this);
		this.xmppPasswordField.requestFocus();
		this.xmppPasswordField.selectAll();
		return false;
	    }
	}
	return true;
    }

    /**
     * Compare the constructed DirectorSettings with the actual DirectorSettings
     * and return false if a conflict is discovered.
     * 
     * @return True if no conflicts present and the dialog can OK out.
     */
    private boolean validateAgainstSettings() {
	JTextField portConflictField = findConflictingPortField();

	if (portConflictField != null) {
	    Logger.log(Level.FINEST, "The field is: " + portConflictField.getName());

	    String message = DirectorSettings.getUIStrings().getString("PortConflictErr")
		    + DirectorSettingsDialog.getInstance().collectSettings().formatInternalPorts() + ".";
	    JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), message, AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
	    AdvancedSettingsTab.getInstance().selectTab(this);
	    portConflictField.requestFocus();
	    portConflictField.selectAll();
	    return false;
	}

	return true;
    }

    /**
     * Check the remote listener table and make sure it holds settings that can be
     * used to register the server.
     * 
     * @return True if there is something acceptable in the table, False if there
     *         is not.
     */
    private boolean validateRemoteListeners() {
	int enabledListenerCount = 0;
	for (RemoteListenerSettings listener : this.remoteListenerTableModel.getListeners()) {
	    if (listener.enabled) {
		enabledListenerCount++;
	    }
	}

	// Automatic polling with no enabled remote listener is refused. Answering Yes clears the
	// automatic polling box but still returns false, so the user must confirm the dialog again
	// with the corrected state.
	if (enabledListenerCount == 0 && this.automaticPollingCheckBox.isSelected()) {
	    if (JOptionPane.showConfirmDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString(
		    "NoRemoteListenersWarning"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
		return false;
	    } else {
		AdvancedSettingsTab.getInstance().selectTab(this);
		this.automaticPollingCheckBox.setSelected(false);
		return false;
	    }
	}

	return true;
    }

    private void registerPropertyListeners() {
	// The same listener is registered for four Windows frame metrics.
	Toolkit.getDefaultToolkit().addPropertyChangeListener("win.frame.captionHeight", this.propertyListener);
	Toolkit.getDefaultToolkit().addPropertyChangeListener("win.frame.captionButtonHeight", this.propertyListener);
	Toolkit.getDefaultToolkit().addPropertyChangeListener("win.frame.captionButtonWidth", this.propertyListener);
	Toolkit.getDefaultToolkit().addPropertyChangeListener("win.frame.sizingBorderWidth", this.propertyListener);
    }
}
