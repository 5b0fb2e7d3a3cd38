package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.destination.OrderedDestination;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This object implements the AbstractTableModel and manages the printers rendered in the JTable of
 * PrinterAssociationDialog: one row per printer, showing its name and a check box that tells
 * whether the printer is associated with the Print Valet (the shared flag of the row).
 */
public class DestinationAssociationTableModel<T extends OrderedDestination> extends AbstractTableModel
{
	public static final long serialVersionUID = 1L;

	/**
	 * Holds the list given to setData without copying it; the dialog reads the flags back from it.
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
		// The Boolean column is drawn and edited as a check box.
		if (columnIndex == 1)
		{
			return Boolean.class;
		}
		return String.class;
	}

	@Override
	public String getColumnName(int column)
	{
		// Column must be 0 or 1.
		String[] columns = new String[2];
		columns[0] = DirectorSettings.getUIStrings().getString("SollaVikIDColumn");
		columns[1] = DirectorSettings.getUIStrings().getString("EnabledColumn");

		return columns[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int colIndex)
	{
		// Column 0 gives the name and any other column gives the shared flag as a Boolean, which
		// matches getColumnClass.
		T od = data.get(rowIndex);
		if (colIndex == 0)
		{
			return od.destination.sollavikName;
		}
		else
		{
			return Boolean.valueOf(od.shared);
		}
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		// Only the check box can be changed.
		return col == 1;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int colIndex)
	{
		// Writes to column 0 are ignored, and isCellEditable never offers them. The value must be
		// a Boolean as the check box editor supplies it; a null value throws when it is unboxed.
		if (colIndex == 1)
		{
			data.get(rowIndex).shared = ((Boolean) value).booleanValue();
			// Firing after the write makes the table repaint the cell from the updated flag.
			fireTableCellUpdated(rowIndex, colIndex);
		}
	}

	public List<T> getData()
	{
		// Returns the live list, not a copy.
		return data;
	}

	public void setData(List<T> destinations)
	{
		// Replaces the whole list, and fireTableDataChanged makes the JTable read every row and
		// the row count again.
		this.data = destinations;
		fireTableDataChanged();
	}
}
