package com.sollavik.focus.director.settings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import com.sollavik.focus.common.util.LocaleUtils;

/**
 * Defines a basic table model for printer port data. Stores data in a list and
 * exposes methods for performing CRUD operations on the data.
 */
public class PrintValetTableModel extends AbstractTableModel {

	public static final long serialVersionUID = 1L;

	private List<PrinterPortConfig> data = new ArrayList<PrinterPortConfig>();

	@Override
	public int getColumnCount() {
		// Fixed at three columns: enabled, port name and default language.
		return 3;
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return Boolean.class;
		default:
			return String.class;
		}
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return DirectorSettings.getUIStrings().getString(
					"PrintValetEnabledLabel");
		case 1:
			return DirectorSettings.getUIStrings().getString(
					"PrintValetPortNameLabel");
		case 2:
			return DirectorSettings.getUIStrings().getString(
					"PrintValetDefaultLanguageLabel");
		default:
			return DirectorSettings.getUIStrings().getString(
					"PrintValetEnabledLabel");
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// An out-of-range rowIndex throws IndexOutOfBoundsException from the list.
		PrinterPortConfig cfg = data.get(rowIndex);

		switch (columnIndex) {
		case 0:
			return cfg.enabled;
		case 1:
			return cfg.portName;
		case 2:
			// The language column shows a display name, while setValueAt on column 2 stores the
			// raw value it is given.
			return LocaleUtils.getDisplayName2(cfg.defaultLanguage);
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0:
			// Only the enabled flag can be edited in the table; all other fields change through
			// the dialogs.
			return true; // allow inline editing of enabled flag
		default:
			return false;
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		PrinterPortConfig cfg = data.get(rowIndex);

		switch (columnIndex) {
		case 0:
			// A null value here throws NullPointerException when it is unboxed into the primitive
			// flag.
			cfg.enabled = (Boolean) aValue;
			break;
		case 1:
			cfg.portName = (String) aValue;
			break;
		case 2:
			cfg.defaultLanguage = (String) aValue;
			break;
		default:
			// do nothing
		}

		// Sets back the same object the list already holds; the notification on the next line is
		// what refreshes the view.
		data.set(rowIndex, cfg);
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	/**
	 * Add an entry to the table.
	 * 
	 * @param config
	 *            A PrinterPortConfig.
	 */
	public void addEntry(PrinterPortConfig config) {
		data.add(config);
		// Appends the entry as the last row and reports that single index as inserted.
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}

	/**
	 * Get the entry at the specified row.
	 * 
	 * @param row
	 *            The row for which the entry will be returned.
	 * @return A PrinterPortConfig.
	 */
	public PrinterPortConfig getEntry(int row) {
		return data.get(row);
	}

	public void removeEntry(int row) {
		data.remove(row);
		fireTableRowsDeleted(row, row);
	}

	public void setEntry(int row, PrinterPortConfig config) {
		data.set(row, config);
		fireTableRowsUpdated(row, row);
	}

	public List<PrinterPortConfig> getEntries() {
		// Returns the live list rather than a copy, so callers that change it bypass table events.
		return data;
	}

	public void setEntries(List<PrinterPortConfig> printerPortList) {
		// Stores the caller's list itself and fires no event, so the caller has to trigger a
		// resort or repaint afterwards.
		this.data = printerPortList;
	}
}
