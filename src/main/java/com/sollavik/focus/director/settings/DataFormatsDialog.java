/*
 * Shows a modal table of every known data format, each with a checkbox, so the user can tick the
 * formats a printer accepts; the ticked codes become a semicolon-separated string. The constructor
 * builds the actions first and then the panels. loadPrinter parses the printer's format string
 * into one entry per known format and fills DataFormatsTableModel, and queryFormats can replace
 * those entries with what the device reports over IPP. Cell rendering and editability read the
 * same model through tableSorter and the shared config store: a read-only store locks every row,
 * and the octet-stream row is always highlighted and never editable. OK closes only after
 * confirmClose agrees, and getSelectedFormatCodes builds the result from the ticked entries.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.ZeroConfManager;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.IPPPrinter;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.destination.RenderingPrinter;
import com.sollavik.focus.common.ui.TableSorter;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.DelimitedTokenizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This dialog gets called when a user decides to edit either a single printer
 * or multiple printers. Eventually, it returns a semicolon-separated list of
 * formats.
 */
public class DataFormatsDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Fixed at construction; when true, buildNoticePanel leaves the printer name, local name and
	 * query row empty, though those widgets are still created because other methods use them.
	 */
	private boolean editMultiple = false;
	/**
	 * Set by loadPrinter and read by confirmClose, so loadPrinter must run before OK is pressed.
	 */
	private Printer printer;

	JTextField printerNameField;
	JTextField printerLocalNameField;
	JButton queryPrinterButton;
	JTextArea renderingPrinterNote;

	JTable dataFormatsTable;
	DataFormatsTableModel dataFormatsTableModel;
	TableSorter tableSorter;
	JScrollPane tableFormatsScrollPane;
	JButton enableAllButton;

	boolean oldBoolVal = false;
	/**
	 * 0 after OK closes the dialog, 1 after Cancel.
	 */
	int buttonPressed;

	Action okAction;
	Action cancelAction;

	/**
	 * Background for rows whose format is ticked, and for the octet-stream row; prepareRenderer
	 * pairs it with bold text.
	 */
	final static Color highlightColor = new Color(224, 255, 224);

	/**
	 * Constructor
	 * @param parent the owning settings dialog
	 * @param edit true = edit multiple printers, false = edit single printer
	 */
	public DataFormatsDialog(DirectorSettingsDialog parent, boolean edit) {
		super(parent, true);
		this.editMultiple = edit;
		// createActions must run first because buildButtonPanel wraps okAction and cancelAction in
		// buttons.
		createActions();
		buildContents();
		this.setLocationRelativeTo(parent);
		UIUtilities.enforceWindowSize(this.getSize(), this);
		this.setResizable(true);
	}

	private void buildContents() {
		this.setTitle(DirectorSettings.getUIStrings().getString(
				"DataFormatsDialogTitle"));
		Container cp = this.getContentPane();
		// The content pane stays hidden while the three panels are added and the window is packed,
		// then it is shown.
		cp.setVisible(false);

		// Order matters: buildButtonPanel attaches a key listener to dataFormatsTable and
		// queryPrinterButton, which the two earlier builders create.
		JPanel noticePanel = buildNoticePanel();
		JPanel mainPanel = buildTablePanel();
		JPanel buttonPanel = buildButtonPanel();

		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));

		// Glue above, between and below the panels spreads any extra vertical space evenly when
		// the dialog is resized.
		cp.add(Box.createVerticalGlue());
		cp.add(noticePanel);
		cp.add(Box.createVerticalGlue());
		cp.add(mainPanel);
		cp.add(Box.createVerticalGlue());
		cp.add(buttonPanel);
		cp.add(Box.createVerticalGlue());

		this.pack();
		cp.setVisible(true);

	}

	/**
	 * Build a panel with instructions, followed by a panel with Printer Name
	 * and Local name, with a button next to Local Name for querying.
	 *
	 * @return the combined panel
	 */
	private JPanel buildNoticePanel() {
		// Build the top panel -- instructions
		GridBagLayout gbl = new GridBagLayout();
		JPanel panel = new JPanel(gbl);
		JTextArea boilerPlate = new JTextArea(DirectorSettings.getUIStrings().getString(
				"DataFormatsBoilerplate"));
		// Styled to blend with the panel: same background, wrapping at word boundaries, and no
		// keyboard focus.
		boilerPlate.setPreferredSize(new Dimension(550, 30));
		boilerPlate.setBackground(panel.getBackground());
		boilerPlate.setWrapStyleWord(true);
		boilerPlate.setLineWrap(true);
		boilerPlate.setFocusable(false);

		JTextArea formatCodeZeroText = new JTextArea(
				DirectorSettings.getUIStrings().getString("FormatCodeZeroText"));
		formatCodeZeroText.setPreferredSize(new Dimension(550, 15));
		formatCodeZeroText.setBackground(panel.getBackground());
		formatCodeZeroText.setWrapStyleWord(true);
		formatCodeZeroText.setLineWrap(true);
		formatCodeZeroText.setFocusable(false);

		Component vs1 = Box.createVerticalStrut(1);
		Component vs2 = Box.createVerticalStrut(5);
		Component vs3 = Box.createVerticalStrut(5);
		// Each component gets its own row in column 1; the struts add 1- and 5-pixel gaps, and
		// only the two text areas stretch horizontally.
		int row = 0;
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1, 2, 1, 2);
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(vs1, gbc);

		row++;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(boilerPlate, gbc);

		row++;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(vs2, gbc);

		row++;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(formatCodeZeroText, gbc);

		row++;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(vs3, gbc);

		panel.add(vs1);
		panel.add(boilerPlate);
		panel.add(vs2);
		panel.add(formatCodeZeroText);
		panel.add(vs3);

		// Now build the printer panel -- the panel with Printer name, Local
		// name, and query button

		gbl = new GridBagLayout();
		JPanel printerPanel = new JPanel(gbl);
		JLabel printerNameLabel = new JLabel(DirectorSettings.getUIStrings().getString(
				"SollaVikIDLabel"));
		// Both fields are display-only; loadPrinter fills them from the printer's name and device.
		printerNameField = new JTextField(35);
		printerNameField.setEditable(false);
		printerNameField.setEnabled(false);
		printerNameField.setFocusable(false);
		JLabel printerLocalNameLabel = new JLabel(
				DirectorSettings.getUIStrings().getString("LocalNameLabel"));
		printerLocalNameField = new JTextField(35);
		printerLocalNameField.setEditable(false);
		printerLocalNameField.setEnabled(false);
		printerLocalNameField.setFocusable(false);
		queryPrinterButton = new JButton(DirectorSettings.getUIStrings().getString(
				"QueryFormatsButtonLabel"));
		queryPrinterButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createBevelBorder(BevelBorder.RAISED), BorderFactory
						.createEmptyBorder(1, 2, 1, 2)));
		queryPrinterButton.setToolTipText(DirectorSettings.getUIStrings().getString(
				"QueryFormatsButtonToolTip"));
		// This sets the delay on the shared ToolTipManager, so the 5-second dismiss delay applies
		// to every tooltip in the application, not only this button.
		ToolTipManager.sharedInstance().setDismissDelay(5000);

		renderingPrinterNote = new JTextArea();
		renderingPrinterNote.setBackground(panel.getBackground());
        renderingPrinterNote.setWrapStyleWord(true);
        renderingPrinterNote.setLineWrap(true);
        renderingPrinterNote.setFocusable(false);

		row = 0;
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(printerNameLabel, gbc);

		// The field spans columns 2 to 4, the query button sits in column 6 on the local-name row,
		// and the note below spans columns 1 to 7.
		gbc.gridwidth = 3;
		gbc.gridx = 2;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(printerNameField, gbc);

		row++;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(printerLocalNameLabel, gbc);

		gbc.gridwidth = 3;
		gbc.gridx = 2;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(printerLocalNameField, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 6;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(queryPrinterButton, gbc);

		row++;
		gbc.gridwidth = 7;
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(renderingPrinterNote, gbc);
		
		// In multiple-printer mode the printer panel stays empty, yet the listeners below are
		// still attached to the unused button.
		if (!editMultiple) {
			printerPanel.add(printerNameLabel);
			printerPanel.add(printerNameField);
			printerPanel.add(printerLocalNameLabel);
			printerPanel.add(printerLocalNameField);
			printerPanel.add(queryPrinterButton);
			printerPanel.add(renderingPrinterNote);
		}

		queryPrinterButton.addActionListener(new DataFormatsLocalNameActionListener(this));

		// Now put the instructions panel and the printer panel together
		gbl = new GridBagLayout();
		JPanel outerPanel = new JPanel(gbl);

		gbc = new GridBagConstraints();
		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(panel, gbc);
		outerPanel.add(panel);

		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(printerPanel, gbc);
		outerPanel.add(printerPanel);

		return outerPanel;

	}

	private JPanel buildTablePanel() {
		GridBagLayout gridbag = new GridBagLayout();
		JPanel outerPanel = new JPanel(gridbag);
		GridBagConstraints gbc = new GridBagConstraints();

		JScrollPane tableFormatsScrollPane = new JScrollPane();
		dataFormatsTableModel = new DataFormatsTableModel();
        tableSorter = new TableSorter(dataFormatsTableModel);
        // The table's model is the sorter, so the overrides below pass their row index straight to
        // tableSorter.getValueAt. They find columns by the header names DataFormatsTableModel
        // returns.
        dataFormatsTable = new JTable(tableSorter) {
        	private static final long serialVersionUID = 1L;
        	
        	@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				// When the whole table is disabled (read-only store, see loadPrinter), each cell
				// starts out disabled; the checks below then set the enabled state per cell.
				if (!isEnabled())
					c.setEnabled(false);

				String columnName = this.getColumnName(column);
				int colEnabled = tableSorter.findColumn("Enabled");

				// Rows whose format is enabled are highlighted
				Boolean val = (Boolean)tableSorter.getValueAt(row, colEnabled);

				int colFormatCode = tableSorter.findColumn("Format Code");
				Short fmtCode = (Short)tableSorter.getValueAt(row, colFormatCode);
				// disable Application/octet-stream type
				if (fmtCode == JobAttributeCodes.FORMAT_OCTET_STREAM) {
					// The octet-stream row is always drawn as ticked, whatever its stored flag,
					// and its checkbox is greyed out. Every other cell is greyed only when the
					// config store is read-only.
					val = true;
					if (columnName.equals("Enabled")) {
						c.setEnabled(false);
					} else {
						c.setEnabled(!ConfigManager.getStore().isReadOnly());
					}
				} else {
					c.setEnabled(!ConfigManager.getStore().isReadOnly());
				}

				// Highlighted rows get bold text on highlightColor; the others get plain text on
				// white.
				if (val) {
					c.setFont(UIUtilities.boldFont);
					c.setBackground(highlightColor);
					c.setForeground(Color.black);
				} else {
					c.setFont(UIUtilities.plainFont);
					c.setBackground(Color.white);
					c.setForeground(Color.black);
				}

				// Set alignment for values only, not headers
				TableCellRenderer tcr = this.getCellRenderer(row, column);
				if (tcr instanceof DefaultTableCellRenderer) {
					((DefaultTableCellRenderer)tcr).setHorizontalAlignment(SwingConstants.CENTER);
				}

				return c;
			}
        	
        	// Only the Enabled checkbox is editable, and only when the config store is writable
        	// and the row is not octet-stream. This narrows DataFormatsTableModel.isCellEditable,
        	// which allows column 0 unconditionally.
        	@Override
        	public boolean isCellEditable(int row, int column) {
				String columnName = this.getColumnName(column);
				boolean result = false;

				int colFormatCode = tableSorter.findColumn("Format Code");
				Short fmtCode = (Short)tableSorter.getValueAt(row, colFormatCode);

				if (columnName.equals("Enabled")) {
					if (fmtCode == JobAttributeCodes.FORMAT_OCTET_STREAM) {
						result = false;
					} else {
						result = !ConfigManager.getStore().isReadOnly();
					}
				}
				
				return result;
        	}
        };
        tableSorter.setTableHeader(dataFormatsTable.getTableHeader());
        // Sort on column 2 (Format Code)
        tableSorter.setSortingStatus(2, 1);
        tableSorter.setSortingEnabled(false);
        tableFormatsScrollPane.getViewport().add(dataFormatsTable, null);
        tableFormatsScrollPane.setPreferredSize(new Dimension(500, 440));

        dataFormatsTable.addMouseListener(createTableMouseListener());

		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(tableFormatsScrollPane, gbc);

		outerPanel.add(tableFormatsScrollPane);

		return outerPanel;
	}

	/**
	 * Factory for the table's mouse listener, called once from buildTablePanel.
	 */
	public MouseAdapter createTableMouseListener() {
		return new DataFormatsTableMouseListener(this);
	}

	private JPanel buildButtonPanel() {
		JPanel panel = new JPanel();

		enableAllButton = new JButton(DirectorSettings.getUIStrings().getString(
				"EnableAllLabel"));
		enableAllButton.setPreferredSize(new Dimension(65, 20));
		enableAllButton.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createBevelBorder(BevelBorder.RAISED), BorderFactory
				.createEmptyBorder(1, 2, 1, 2)));

		JButton ok = new JButton(okAction);
		JButton cancel = new JButton(cancelAction);

		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		panel.add(enableAllButton);
		panel.add(Box.createHorizontalGlue());
		panel.add(ok);
		panel.add(Box.createRigidArea(new Dimension(5, 0)));
		panel.add(cancel);

		// make ok the default button
		ok.setDefaultCapable(true);
		// Pressing Enter triggers okAction, which still goes through confirmClose.
		this.getRootPane().setDefaultButton(ok);

		enableAllButton.addActionListener(new EnableAllButtonListener(this));

		// One listener instance is registered on the table and all four buttons, so key events
		// reach it whichever of these has focus.
		EnableAllModifierKeyListener korner = new EnableAllModifierKeyListener(this);
		dataFormatsTable.addKeyListener(korner);
		enableAllButton.addKeyListener(korner);
		ok.addKeyListener(korner);
		cancel.addKeyListener(korner);
		queryPrinterButton.addKeyListener(korner);

		return panel;
	}

	private void createActions() {
		okAction = new AbstractAction("OK") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// The dialog closes only when confirmClose returns true; otherwise it stays open
				// with its edits.
				boolean allowed = confirmClose();
				if (allowed) {
					buttonPressed = 0;
					DataFormatsDialog.this.dispose();
				}
			}
		};

		cancelAction = new AbstractAction("Cancel") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Cancel skips confirmClose and closes at once. The table edits remain in the
				// model, so getSelectedFormatCodes would still report them.
				buttonPressed = 1;
				DataFormatsDialog.this.dispose();
			}
		};
	}

	public void loadPrinter(Printer p) {
		this.printer = p;
		printerNameField.setText(p.sollavikName);
		printerLocalNameField.setText(p.device);
		// Every known format becomes a row, and those listed in the printer's format string are
		// ticked.
		List<DataFormatEntry> entryList = parseFormatCodes(p.getFormatsString());
		// setData swaps the list without firing a table event.
		dataFormatsTableModel.setData(entryList);

		adjustColumnWidths();

		// With a read-only config store the whole table is disabled, and prepareRenderer and
		// isCellEditable also block edits.
		if (ConfigManager.getStore().isReadOnly()) {
			dataFormatsTable.setEnabled(false);
		}

		// Query is offered only for zeroconf or IP devices, the two kinds queryFormats tries to
		// resolve to an address.
		if (!canQueryFormats(p)) {
			queryPrinterButton.setVisible(false);
		}
		
		// The note is shown only for plain devices when a PDF rendering app is available; its text
		// depends on RenderingPrinter's install check.
		if (p.isPlainDevice() && RenderingPrinter.isRenderingAppAvailable(JobAttributeCodes.FORMAT_PDF)) {
			if (RenderingPrinter.isDrPrintInstalled()) {
				renderingPrinterNote.setText(DirectorSettings.getUIStrings().getString("DrPrintDetected"));
			} else {
				renderingPrinterNote.setText(DirectorSettings.getUIStrings().getString("RenderingAppDetected"));
			}
			renderingPrinterNote.setVisible(true);
		} else {
			renderingPrinterNote.setVisible(false);
		}
	}

	private boolean canQueryFormats(Printer p) {
		boolean result = false;
		if (p.isZeroconfDevice() || p.isIpDevice()) {
			result = true;
		}

		return result;
	}

	public String getSelectedFormatCodes() {
		StringBuilder formats = new StringBuilder();
		List<DataFormatEntry> data = dataFormatsTableModel.getData();
		// Sorts the model's own list in place, since getData returns it directly, so the table
		// rows are reordered too; the order follows DataFormatEntry's natural ordering.
		Collections.sort(data);

		for (DataFormatEntry e : data) {
			if (e == null) {
				continue;
			}
			// Each ticked code is followed by a semicolon: ticked entries with codes 3 and 7 give
			// "3;7;", and with nothing ticked the result is an empty string.
			if (e.enabled == true) {
				formats.append(e.code).append(";");
			}
		}

		return formats.toString();
	}

	/**
	 * Given a string with elements separated by the delimiter of ';', parse the
	 * string and return a list of all known formats / mime types as
	 * DataFormatEntry objects. All elements that correspond to string elements
	 * in the parsed list should have their 'enabled' attribute set to true.
	 *
	 * @param formatCodes
	 * @return the list of all known format entries
	 */
	private List<DataFormatEntry> parseFormatCodes(String formatCodes) {
		List<DataFormatEntry> entryList = createAllEntries();

		// The literal "<all formats>" ticks every known format without tokenizing.
		if ("<all formats>".equals(formatCodes)) {
			// if <all formats> was specified, set every element to be enabled
			for (DataFormatEntry e : entryList) {
				e.enabled = true;
			}
			return entryList;
		}

		DelimitedTokenizer tokenizer = new DelimitedTokenizer(";", formatCodes);

		String code = null;
		while ((code = tokenizer.nextToken()) != null) {
			// Each token must be a decimal short, and a non-numeric token throws
			// NumberFormatException out of this method. Codes outside KNOWN_FORMATS are ignored,
			// and a repeated code just sets the same flag again.
			Short nextCode = Short.parseShort(code);
			if (JobAttributeCodes.KNOWN_FORMATS.contains(nextCode)) {
				DataFormatEntry entry = findEntry(nextCode, entryList);
				if (entry == null) {
					continue;
				}
				entry.enabled = true;
			}
		}

		return entryList;
	}

	/**
	 * Form a list of all known data format codes, all disabled.
	 *
	 * @return the list of entries
	 */
	private List<DataFormatEntry> createAllEntries() {
		List<DataFormatEntry> list = new ArrayList<DataFormatEntry>();
		for (Short st : JobAttributeCodes.KNOWN_FORMATS) {
			// Rows follow KNOWN_FORMATS' iteration order. The name is whatever FORMAT_MIME_TYPES
			// maps the code to, or null when the code has no mapping.
			list.add(new DataFormatEntry(st, false, JobAttributeCodes.FORMAT_MIME_TYPES.get(st)));
		}

		return list;
	}

	private DataFormatEntry findEntry(Short code, List<DataFormatEntry> entryList) {
		for (DataFormatEntry e : entryList) {
			// Linear scan that returns the first entry with an equal code, or null. Short.equals
			// compares values, so boxed codes from parseShort match.
			if (e.code.equals(code)) {
				return e;
			}
		}

		return null;
	}

    /**
     * Widths go by view column index: 75 for the checkbox, 350 for the MIME type, and 100 for the
     * format code or any further column.
     */
    private void adjustColumnWidths() {
        for (int i = 0; i < dataFormatsTable.getColumnModel().getColumnCount(); i++) {
        	TableColumn column = dataFormatsTable.getColumnModel().getColumn(i);
        	if (i == 0) {
        		column.setPreferredWidth(75);
        	} else if (i == 1) {
        		column.setPreferredWidth(350);
        	} else {
            	column.setPreferredWidth(100);
        	}
        }
    }

    /*
     * DataFormatsDialog must already be built (after constructor is called)
     * in order for this method to function properly.
     */
    final void queryFormats(String device) {
		// call out to query the device and get the supported formats
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	// The wait cursor set above is reset on both outcomes before the modal message appears.
    	Set<Short> formats = null;

    	// A zeroconf URI is resolved through ZeroConfManager only when discovery is enabled on the
    	// ZeroConf tab; otherwise the original string is tested as it is.
    	String queryDeviceUrl = device;
    	if (Destination.isZeroconfUri(device) && ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected()) {
    		queryDeviceUrl = ZeroConfManager.getInstance().findPrinterUrl(Destination.stripScheme(device));
    	}

		// Formats are queried over IPP only when the resolved string is an IP address; in every
		// other case formats stays null and the warning path runs.
		if (Destination.isIpAddress(queryDeviceUrl)) {
			IPPPrinter ippPrinter = new IPPPrinter();
			ippPrinter.device = device;
			formats = ippPrinter.discoverSupportedFormats(0L);
		}

		// verify formats
		if (formats == null || formats.size() == 0) {
			// A null result and an empty result are treated alike: the table is left unchanged and
			// a warning names the device.
			String message = DirectorSettings.getUIStrings().getString(
						"UnableToObtainFormatListMessage1") + "\n\n"
						+ device + "\n\n"
						+ DirectorSettings.getUIStrings().getString("UnableToObtainFormatListMessage2");

			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), message,
					AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
		} else {
			// The reported set is turned back into a format string and reparsed, so formats
			// outside KNOWN_FORMATS are dropped and every row is rebuilt. fireTableDataChanged is
			// needed because setData fires nothing.
			List<DataFormatEntry> entryList = parseFormatCodes(Destination.formatsToString(formats));
			dataFormatsTableModel.setData(entryList);
			dataFormatsTableModel.fireTableDataChanged();
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(),
					DirectorSettings.getUIStrings().getString("SuccessfullyObtainedFormatListMessage"),
					AppEnvironment.getPdsName(), JOptionPane.INFORMATION_MESSAGE);
		}
    }
    
    final boolean confirmClose() {
    	// Confirmation is asked only when the printer is a plain device, a PDF rendering app is
    	// available and PDF is ticked; in all other cases closing is allowed.
    	if (printer.isPlainDevice() && RenderingPrinter.isRenderingAppAvailable(JobAttributeCodes.FORMAT_PDF) 
    			&& isFormatEnabled(JobAttributeCodes.FORMAT_PDF)) {
    		String message = "";

    		if(RenderingPrinter.isDrPrintInstalled()) {
    			message = DirectorSettings.getUIStrings().getString("ConfirmPDFWithoutDrPrint");
    		} else {
    			message = DirectorSettings.getUIStrings().getString("ConfirmPDFWithoutRenderingApp");
    		}
    		int result = JOptionPane.showOptionDialog(
    				DirectorSettingsDialog.getInstance(),
    				message,
    				AppEnvironment.getPdsName(),
    				JOptionPane.YES_NO_OPTION,
    				JOptionPane.WARNING_MESSAGE,
    				null,
    				null,
    				null);

    		// Only an explicit Yes allows closing; No or dismissing the prompt returns false and
    		// keeps the dialog open.
    		if (result == JOptionPane.YES_OPTION) {
    			return true;
    		} else {
    			return false;
    		}
    	}

    	return true;
    }
    
    private boolean isFormatEnabled(Short fmt) {
    	// Reads the current model, so checkbox changes not yet saved count; a format absent from
    	// the list counts as not ticked.
    	DataFormatEntry entry = findEntry(fmt, dataFormatsTableModel.getData());
    	if (entry == null) {
    		return false;
    	}

    	return entry.enabled;
    }
}
