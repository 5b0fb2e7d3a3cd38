package com.sollavik.focus.common.ui;

import java.awt.Color;
import java.awt.Component;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A cell renderer that shows each file with its name, in a font suited to
 * that name, and the file chooser's icon, in black on a white background.
 */
class FileChooserCellRenderer implements ListCellRenderer {
	/**
	 * Cells are always drawn with this list, not the one passed in at paint time.
	 */
	final JFileChooser fileChooser;
	final JList list;
	public FileChooserCellRenderer(JFileChooser fileChooser, JList list) {
		this.fileChooser = fileChooser;
		this.list = list;
	}

	public Component getListCellRendererComponent(JList list, 
												  Object value,
												  int index,
												  boolean isSelected,
												  boolean cellHasFocus) {
		
		DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
		JLabel l = (JLabel)dlcr.getListCellRendererComponent(this.list,
															 value,
															 index,
															 isSelected,
															 cellHasFocus);
		UIUtilities.FontChangingLabel fcl = new UIUtilities.FontChangingLabel();
		fcl.setOpaque(true);
		// Fixed black on white whatever the look and feel; selection is reported through
		// setSelected instead.
		fcl.setBackground(Color.white);
		fcl.setForeground(Color.black);

		fcl.setSelected(isSelected);
		fcl.setHasFocus(cellHasFocus);

		// Other values give an empty label.
		if (value instanceof File) {
			File f = (File)value;
			fcl.setFont(UIUtilities.fontForText(f.getName()));
			fcl.setText(f.getName());
			fcl.setIcon(fileChooser.getIcon(f));
		}

		return fcl;
	}
}
