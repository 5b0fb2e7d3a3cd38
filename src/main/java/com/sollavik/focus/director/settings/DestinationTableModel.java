package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.destination.Destination;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This object implements the AbstractTableModel and manages the destinations rendered in the
 * JTable of PrinterListTab: one row per destination, showing its name and its device (local
 * name). Rows are reached under two sets of names, getDestination/setDestination/... and
 * getRow/setRow/..., which do the same.
 */
public class DestinationTableModel<T extends Destination> extends AbstractTableModel
{
	public static final long serialVersionUID = 1L;

	/**
	 * Holds the list given to setData without copying it, so changes here show up in that list.
	 */
	List<T> data = new ArrayList<T>();

	@Override
	public int getColumnCount()
	{
		return 2;
	}

	@Override
	public int getRowCount()
	{
		return data.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return String.class;
	}

	@Override
	public String getColumnName(int column)
	{
		// Column must be 0 or 1.
		String[] columns = new String[2];
		columns[0] = DirectorSettings.getUIStrings().getString("SollaVikIDColumn");
		columns[1] = DirectorSettings.getUIStrings().getString("LocalNameColumn");

		return columns[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int colIndex)
	{
		T destination = data.get(rowIndex);
		if (colIndex == 0)
		{
			return destination.sollavikName;
		}
		else
		{
			// Any column other than 0 shows the device.
			return destination.device;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		// Cells are read-only, so rows change only through the add, set and remove methods.
		return false;
	}

	public void addDestination(T destination)
	{
		data.add(destination);
		// Adding appends, so the new row index is size minus 1.
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}

	public T getDestination(int row)
	{
		return data.get(row);
	}

	public void removeDestination(int row)
	{
		// The row must be a valid index. Removing shifts the later rows up by one, and
		// fireTableRowsDeleted(row, row) tells the table so.
		data.remove(row);
		fireTableRowsDeleted(row, row);
	}

	public void setDestination(int row, T destination)
	{
		// Replaces the object at that row, and only that row is redrawn.
		data.set(row, destination);
		fireTableRowsUpdated(row, row);
	}

	public List<T> getData()
	{
		// Returns the live list, not a copy.
		return data;
	}

	public void setData(List<T> destinations)
	{
		// After setData the table reads everything again. A null list would fail at the next
		// getRowCount.
		this.data = destinations;
		fireTableDataChanged();
	}

	/**
	 * These row methods only forward to the destination methods, so any change in behaviour
	 * belongs there.
	 */
	public void addRow(T destination) { addDestination(destination); }

	public T getRow(int row) { return getDestination(row); }

	public void removeRow(int row) { removeDestination(row); }

	public void setRow(int row, T destination) { setDestination(row, destination); }
}
