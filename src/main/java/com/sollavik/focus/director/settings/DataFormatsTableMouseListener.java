/*
 * Handles mouse input on the dialog's data formats table, reading and writing cells through the
 * dialog's table sorter and finding columns by their header names. A double click flips the
 * selected row's Enabled value, except when the config store is read-only or the row holds the
 * octet-stream format. A mouse release selects the row under the pointer and prints that row's
 * MIME type and enabled state to standard output.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.config.ConfigManager;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DataFormatsTableMouseListener extends MouseAdapter {

	final DataFormatsDialog dialog;
	
	DataFormatsTableMouseListener(DataFormatsDialog dialog) {
		this.dialog = dialog;
	}

	
	 public void mouseClicked(MouseEvent e) {
         
         if (e.getClickCount() == 2  &&  !ConfigManager.getStore().isReadOnly()) {
             int selectedRow = dialog.dataFormatsTable.getSelectedRow();
             // With no row selected the handler returns here, so the parse below only ever sees a
             // valid row index.
             if (selectedRow == -1) {
                 return;
             }
             int columnIndex = dialog.tableSorter.findColumn("Format Code");
             // This parses the selected row, which is known to be a valid row at this point.
             short formatCode = Short.parseShort(dialog.tableSorter.getValueAt(selectedRow, columnIndex).toString());
             
             // can never uncheck the octet row
             if (selectedRow != -1  &&  formatCode != JobAttributeCodes.FORMAT_OCTET_STREAM) {
            	 int col = dialog.tableSorter.findColumn("Enabled");
            	 Boolean old = null;
            	 Object value = dialog.tableSorter.getValueAt(selectedRow, col);
            	 if (value instanceof Boolean) {
            		 old = (Boolean) value;
            		 // Flips the Boolean and fires a full data-changed event so the table redraws;
            		 // a cell value that is not a Boolean is left unchanged.
            		 dialog.tableSorter.setValueAt(old.booleanValue() ? Boolean.FALSE : Boolean.TRUE, selectedRow, col);
            		 dialog.tableSorter.fireTableDataChanged();
            	 }
             }
         }
     }

	@Override
	public void mouseReleased(MouseEvent e) {
		 int x = e.getX();
	        int y = e.getY();
	    	        
	        Point p = new Point(x, y);
	        
	        // rowAtPoint returns -1 when the release is outside every row, and in that case
	        // nothing is printed or selected.
	        int row = dialog.dataFormatsTable.rowAtPoint(p);
	        if (row != -1) {
		        int mimeIndex = dialog.tableSorter.findColumn("Mime Type");
		        int enIndex = dialog.tableSorter.findColumn("Enabled");
		        
		        Object mime = dialog.tableSorter.getValueAt(row, mimeIndex);
		        Object en = dialog.tableSorter.getValueAt(row, enIndex);
		        String e1 = ((Boolean)en).booleanValue() ? "Enabled" : "Disabled";
		        	        
		        System.out.println(mime.toString() + " - " + e1);
		       
		        // Selects just this row; mouseClicked runs after the release and reads this
		        // selection through getSelectedRow.
		        dialog.dataFormatsTable.setRowSelectionInterval(row, row);
	        }
	}
}
