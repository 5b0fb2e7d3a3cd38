/*
 * Table model over a list of DataFormatEntry rows, showing each entry's enabled flag, MIME type
 * name and code in columns 0 to 2. getData hands out the live list, and setData replaces it
 * without firing events, so DataFormatsDialog fires fireTableDataChanged itself after a query.
 */
package com.sollavik.focus.director.settings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DataFormatsTableModel extends AbstractTableModel {
    public static final long serialVersionUID = 1L;
	private List<DataFormatEntry> data = new ArrayList<DataFormatEntry>();

    @Override
	public int getColumnCount() {
    	return 3;
    }

    @Override
	public int getRowCount() {
        return data.size();
    }

    @Override
	public Class<?> getColumnClass(int column) {
    	switch(column) {
    	case 0:
    		return Boolean.class;
    	case 1:
    		return String.class;
    	case 2:
    		return Short.class;
    	default:
    		return String.class;
    	}
    }

    @Override
	public String getColumnName(int column) {
    	switch(column) {
    	case 0:
    		return "Enabled";
    	case 1:
    		return "Mime Type";
    	case 2:
    		return "Format Code";
    	default:
    		return "Enabled";
    	}
    }

    @Override
	public Object getValueAt(int row, int column) {
    	// A row beyond the list throws IndexOutOfBoundsException, and an unknown column yields
    	// null.
    	DataFormatEntry e = data.get(row);

    	switch(column) {
    	case 0:
    		return e.enabled;
    	case 1:
    		return e.name;
    	case 2:
    		return e.code;
    	default:
    		return null;
    	}
    }

    @Override
	public boolean isCellEditable(int row, int column) {
    	boolean result = false;

    	switch(column) {
    	case 0:
    		result = true;
    		break;
    	default:
    		result = false;
    	}

    	return result;
    }

    @Override
	public void setValueAt(Object aValue, int row, int column) {
    	DataFormatEntry e = data.get(row);

    	switch(column) {
    	case 0:
    		// The cast relies on column 0 holding a Boolean, as getColumnClass declares. The entry
    		// is changed in place, so the set below stores the same object back.
    		e.enabled = (Boolean)aValue;
    		break;
    	case 1:
    		e.name = (String)aValue;
    		break;
    	case 2:
    		e.code = (Short)aValue;
    		break;
    	}

    	this.data.set(row, e);
		fireTableCellUpdated(row, column);
    }

	public List<DataFormatEntry> getData() {
		return data;
	}

	public List<DataFormatEntry> getEntries() { return getData(); }

	public void setData(List<DataFormatEntry> data) {
		this.data = data;
	}
}
