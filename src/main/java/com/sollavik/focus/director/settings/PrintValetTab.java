package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.TableSorter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The PrintValetTab is the tab that allows customers to edit their Print Valet
 * configurations (port names).
 */
public class PrintValetTab extends JPanel {

	private static final long serialVersionUID = 1L;

	// implement as a singleton
	private static PrintValetTab instance;

	// these table items are set up again each time the layout is built
	JTable printValetTable;
	PrintValetTableModel printValetTableModel;
	TableSorter tableSorter;
	JScrollPane printValetScrollPane;
	JButton addPrintValetButton;
	JButton deletePrintValetsButton;
	JButton editPrintValetButton;

	// language(s) for RQM
	JTextField rqmDefaultLanguge;

	JTextField rqmDisplayableLanguages;

	// support PropertyListeners
	private PropertyChangeListener propertyListener;

	// built in Actions for the Table plus Buttons
	private Action addPrintValetAction;
	private Action editPrintValetAction;
	private Action deletePrintValetsAction;

	// Whether or not a restart is required
	private boolean restartRequired = false;

	/**
	 * Default constructor.
	 * 
	 */
	protected PrintValetTab() {
		propertyListener = new PrintValetPropertyListener(this);
		buildLayout();
	}

	/**
	 * Build the GUI for the tab.
	 * 
	 */
	private void buildLayout() {
		// Clears the children of a previous build so that reload() does not stack a second table
		// panel under the first.
		removeAll();

		JPanel tablePanel = createTablePanel();
		tablePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createVerticalGlue());
		add(tablePanel);
		add(Box.createVerticalGlue());

		// The table and every button are recreated by each build, so the key listener has to be
		// attached again to the new components.
		PrintValetKeyAdapter adapter = new PrintValetKeyAdapter(this);
		printValetTable.addKeyListener(adapter);
		addPrintValetButton.addKeyListener(adapter);
		editPrintValetButton.addKeyListener(adapter);
		deletePrintValetsButton.addKeyListener(adapter);

		// Each call adds the same listener again for these desktop properties, so every reload()
		// adds another registration.
		registerCaptionListeners();
	}

	/**
	 * Lazily creates the single shared tab on first call; there is no synchronization, so the
	 * first call is expected on the Swing event thread.
	 */
	public static PrintValetTab getInstance() {
		if (instance == null) {
			instance = new PrintValetTab();
		}
		return instance;
	}

	/**
	 * Rebuild the tab's layout.
	 * 
	 */
	public void reload() {
		buildLayout();
	}

	/**
	 * Load the upper portion of the panel (the Table which holds the Print
	 * Valet information).
	 * 
	 * @return A JPanel with the table and buttons.
	 */
	private JPanel createTablePanel() {
		JPanel tablePanel = new JPanel(new BorderLayout());

		// This local shadows the field of the same name, which therefore stays null; the scroll
		// pane is reachable only through the panel.
		JScrollPane printValetScrollPane = new JScrollPane();

		printValetTableModel = new PrintValetTableModel();
		tableSorter = new TableSorter(printValetTableModel);

		// The table views the sorter rather than the model directly, so any view row index must be
		// mapped through tableSorter.modelIndex before it is used on the model.
		printValetTable = new JTable(tableSorter) {
			private static final long serialVersionUID = 1L;

			@Override
			public Component prepareRenderer(TableCellRenderer r, int vr, int vc) {
				Component component = super.prepareRenderer(r, vr, vc);

				// Makes cell rendering follow the table's own enabled flag, so a table disabled
				// for shutdown also paints its cells disabled.
				component.setEnabled(this.isEnabled());

				return component;
			}
		};
		tableSorter.setTableHeader(printValetTable.getTableHeader());
		// Sorts by the port-name column (index 1) when the table is first built.
		tableSorter.setSortingStatus(1, 1);

		printValetTable.getSelectionModel().addListSelectionListener(
				createSelectionListener());

		printValetScrollPane.getViewport().add(printValetTable, null);

		// add a MouseListener
		printValetTable.addMouseListener(createMouseListener());

		// allow multiple rows to be selected
		printValetTable.setSelectionMode(2);

		// the tab's built in Actions
		createActions();

		addPrintValetButton = new JButton(addPrintValetAction);
		addPrintValetButton.setPreferredSize(new Dimension(75, 25));
		editPrintValetButton = new JButton(editPrintValetAction);
		editPrintValetButton.setPreferredSize(new Dimension(75, 25));
		deletePrintValetsButton = new JButton(deletePrintValetsAction);
		deletePrintValetsButton.setPreferredSize(new Dimension(75, 25));

		JPanel southPanel = new JPanel();
		southPanel.add(addPrintValetButton);
		southPanel.add(editPrintValetButton);
		southPanel.add(deletePrintValetsButton);

		// language(s) for RQM
		rqmDefaultLanguge = new JTextField();
		rqmDisplayableLanguages = new JTextField();

		tablePanel.setBorder(BorderFactory.createTitledBorder(
				new EtchedTopLineBorder(), DirectorSettings.getUIStrings()
						.getString("PrintValetLabel")));
		tablePanel.add(printValetScrollPane, BorderLayout.CENTER);
		tablePanel.add(southPanel, BorderLayout.SOUTH);

		return tablePanel;
	}

	public void createActions() {
		addPrintValetAction = new AbstractAction(DirectorSettings.getUIStrings()
				.getString("AddButtonLabel")) {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				openAddDialog();
			}
		};

		editPrintValetAction = new AbstractAction(DirectorSettings.getUIStrings()
				.getString("EditButtonLabel")) {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				openEditDialog(getSelectedModelRow());
			}
		};
		// Edit and delete start disabled because nothing is selected yet; updateActionStates()
		// turns them on later.
		editPrintValetAction.setEnabled(false);

		deletePrintValetsAction = new AbstractAction(DirectorSettings.getUIStrings()
				.getString("DeleteButtonLabel")) {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// The same action serves two purposes and branches on the button's current
				// caption; whichever branch runs, the caption is reset to the delete text
				// afterwards.
				if (deletePrintValetsButton
						.getText()
						.equalsIgnoreCase(
								DirectorSettings.getUIStrings().getString(
										"ToggleText"))) {
					toggleRows(getSelectedModelRows());
				} else if (deletePrintValetsButton
						.getText()
						.equalsIgnoreCase(
								DirectorSettings.getUIStrings().getString(
										"DeleteText"))) {
					openDeleteDialog(getSelectedModelRows());
				}
				deletePrintValetsButton.setText(DirectorSettings.getUIStrings()
						.getString("DeleteText"));

				updateActionStates();
			}
		};
		deletePrintValetsAction.setEnabled(false);
	}

	public void setDefaultLanguage(String language) {
		// Writes the language into the live model entries, not into copies; the table is not told
		// of the change until it next repaints.
		List<PrinterPortConfig> entries = printValetTableModel.getEntries();
		for (PrinterPortConfig ppc : entries) {
			ppc.defaultLanguage = language;
		}
		rqmDefaultLanguge.setText(language);
	}

	public void setDisplayableLanguages(String languages) {
		rqmDisplayableLanguages.setText(languages);
	}

	/**
	 * Open the dialog to add or view a printer port entry.
	 * 
	 */
	final void openAddDialog() {
		PrintValetDialog.showAddDialog(DirectorSettingsDialog.getInstance(),
				printValetTableModel);
	}

	/**
	 * Open the dialog to edit or view a printer port entry.
	 * 
	 */
	final void openEditDialog(int rowNum) {
		PrintValetDialog.showEditDialog(DirectorSettingsDialog.getInstance(),
				printValetTableModel, rowNum);
	}

	/**
	 * Delete printer port entries from the table.
	 * 
	 */
	private void openDeleteDialog(final int[] rowNums) {
		PrintValetDialog.deleteRows(DirectorSettingsDialog.getInstance(),
				printValetTableModel, rowNums);
	}

	/**
	 * Toggle the enabled flag of the specified rows.
	 * 
	 */
	private void toggleRows(final int[] rowNums) {
		// make sure the configuration isn't read-only
		if (!ConfigManager.getInstance().isReadOnly()) {
			// Indexes here are model rows, as getSelectedModelRows() returns. Column 0 goes
			// through setValueAt so that listeners are notified of each flip.
			for (int index : rowNums) {
				PrinterPortConfig entry = printValetTableModel
						.getEntry(index);
				printValetTableModel.setValueAt(!entry.enabled, index, 0);
			}
		}
	}

	/**
	 * Create a ListSelectionListener for the printer port list.
	 * 
	 */
	private ListSelectionListener createSelectionListener() {
		return new PrintValetSelectionListener(this);
	}

	/**
	 * Create a MouseListener for the printer port list.
	 * 
	 */
	public MouseAdapter createMouseListener() {
		return new PrintValetMouseAdapter(this);
	}

	/**
	 * Return the model index of the selected row.
	 * 
	 */
	final int getSelectedModelRow() {
		// With no selection, getSelectedRow() returns -1, and the mapping that results for -1 is
		// decided by the sorter.
		return tableSorter.modelIndex(printValetTable.getSelectedRow());
	}

	/**
	 * Return the model indexes of selected rows.
	 * 
	 */
	final int[] getSelectedModelRows() {
		int[] viewRows = printValetTable.getSelectedRows();
		int[] modelRows = new int[viewRows.length];

		for (int i = 0; i < viewRows.length; i++) {
			int row = viewRows[i];
			modelRows[i] = tableSorter.modelIndex(row);
		}

		// Model indexes come back in ascending order whatever order the view is sorted in, so
		// callers can rely on that ordering.
		Arrays.sort(modelRows);
		return modelRows;
	}

	/**
	 * Update the enabled state of the tab actions, based on the state of data.
	 * 
	 */
	final void updateActionStates() {
		// Counts only the selection; whether the store is shut down overrides the count entirely.
		int selectedRowCount = printValetTable.getSelectedRows().length;

		// if the printer port is shutdown disable all of the action buttons
		if (ConfigManager.getStore().isShutdown()) {
			addPrintValetAction.setEnabled(false);
			deletePrintValetsAction.setEnabled(false);
			editPrintValetAction.setEnabled(false);
		} else { // the port is running
			// if no rows are selected
			if (selectedRowCount == 0) {
				addPrintValetAction.setEnabled(true);
				deletePrintValetsAction.setEnabled(false);
				editPrintValetAction.setEnabled(false);
			}
			// if one row is selected
			else if (selectedRowCount == 1) {
				addPrintValetAction.setEnabled(true);
				deletePrintValetsAction.setEnabled(true);
				editPrintValetAction.setEnabled(true);
			}
			// if more than one row is selected
			else {
				addPrintValetAction.setEnabled(true);
				deletePrintValetsAction.setEnabled(true);
				editPrintValetAction.setEnabled(false);
			}
		}
	}

	/**
	 * Load the Print Valet settings into the table using the provided settings.
	 * Also set the state of tab buttons based on whether the port is running
	 * and how many rows are selected.
	 * 
	 * @param loadSettings
	 */
	public void loadSettings(final DirectorSettings loadSettings) {
		// The model takes the settings list itself, so edits made in the table change
		// loadSettings.printValetList directly.
		printValetTableModel.setEntries(loadSettings.printValetList);

		// Sets column 0's current sorting status again, presumably so the sorter re-sorts the
		// newly loaded rows.
		tableSorter.setSortingStatus(0,
				tableSorter.getSortingStatus(0));

		// language(s) for RQM
		rqmDefaultLanguge.setText(loadSettings.rqmDefaultLanguage);
		rqmDisplayableLanguages.setText(loadSettings.rqmDisplayableLanguages);

		// Widths must be applied after the model is loaded; columns 0, 1 and 2 get 75, 275 and 150
		// pixels.
		fitColumnWidths();
		updateActionStates();

		// if the printer port is shutdown disable the entire table
		if (ConfigManager.getStore().isShutdown()) {
			printValetTable.setEnabled(false);

			addPrintValetAction.setEnabled(false);
			deletePrintValetsAction.setEnabled(false);
			editPrintValetAction.setEnabled(false);

		}
	}

	/**
	 * Fit column widths to reduce white space.
	 * 
	 */
	private void fitColumnWidths() {
		for (int i = 0; i < printValetTable.getColumnModel().getColumnCount(); i++) {
			TableColumn column = printValetTable.getColumnModel().getColumn(i);

			if (i == 0) {
				column.setPreferredWidth(75);
			} else if (i == 1) {
				column.setPreferredWidth(275);
			} else {
				column.setPreferredWidth(150);
			}
		}
	}

	/**
	 * Collect the Print Valet table into the provided DirectorSettings.
	 * 
	 * @param saveSettings
	 */
	public void saveSettings(final DirectorSettings saveSettings) {
		Logger.log(Level.FINER, "This is PrintValetTab.collect().");
		// Hands over the model's live list, so the settings object and the table share one list
		// from here on.
		saveSettings.printValetList = printValetTableModel.getEntries();
		saveSettings.rqmDefaultLanguage = rqmDefaultLanguge.getText();
		saveSettings.rqmDisplayableLanguages = rqmDisplayableLanguages
				.getText();
		Logger.log(Level.FINER, "... PrintValetTab.collect() is completing.");
	}

	/**
	 * Return whether a restart is required.
	 * 
	 */
	public boolean requiresRestart(DirectorSettings origSettings) {
		// The original settings are ignored and the flag is never changed here, so this currently
		// always returns false.
		return restartRequired;
	}

	/**
	 * Return whether this section of the UI is supported.
	 * 
	 */
	public boolean isSupported() {
		return true;
	}

	/**
	 * Notify this section of the UI that a printer has been removed.
	 * 
	 */
	public void removePrinter(Printer printer) {
		// Remove the printer from the list of associated printers
		List<PrinterPortConfig> printerNames = printValetTableModel.getEntries();

		for (PrinterPortConfig ppc : printerNames) {
			String assoc = ppc.printerAssociation;
			// The contains() check is a substring test, so it can match inside longer names; the
			// exact-match remove() calls below decide what is actually dropped.
			if (assoc.contains(printer.sollavikName)
					|| assoc.contains(printer.sollavikNumber)) {
				List<String> currLst = PrinterAssociationDialog.splitPrinterList(ppc.printerAssociation);
				currLst.remove(printer.sollavikName);
				currLst.remove(printer.sollavikNumber);

				// Survivors are sorted and joined with ';'. For example, "B;A;X" with X removed
				// becomes "A;B".
				Collections.sort(currLst);
				StringBuilder printersWithCommas = new StringBuilder();
				int printerCount = 0;
				for (String str : currLst) {
					printersWithCommas.append(str).append(";");
					printerCount++;
				}

				// When no printers are left, the association becomes the placeholder text instead
				// of an empty string.
				if (printerCount == 0) {
					ppc.printerAssociation = "<no printers>";
				} else {
					String printers = printersWithCommas.toString();
					if (printers.endsWith(";")) {
						printers = printers.substring(0, printers.length() - 1);
					}
					ppc.printerAssociation = printers;
				}
			}
		}
	}

	// listen for changes to the window frame metrics
	private void registerCaptionListeners() {
		// Any change to these caption or border metrics notifies propertyListener.
		Toolkit.getDefaultToolkit()
				.addPropertyChangeListener("win.frame.captionHeight",
						propertyListener);
		Toolkit.getDefaultToolkit().addPropertyChangeListener(
				"win.frame.captionButtonHeight", propertyListener);
		Toolkit.getDefaultToolkit().addPropertyChangeListener(
				"win.frame.captionButtonWidth", propertyListener);
		Toolkit.getDefaultToolkit().addPropertyChangeListener(
				"win.frame.sizingBorderWidth", propertyListener);
	}
}
