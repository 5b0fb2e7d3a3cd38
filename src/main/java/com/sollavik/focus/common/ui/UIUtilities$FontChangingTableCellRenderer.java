package com.sollavik.focus.common.ui;

import java.awt.Color;
import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

/**
 * A table renderer used in the file chooser details view. It builds a fresh FontChangingLabel on
 * every call, sized to the cell content's font.
 */
public class UIUtilities$FontChangingTableCellRenderer extends JLabel implements TableCellRenderer {
		final JFileChooser jfc;
		final Color normalForegroundColor;
		final Color normalBackgroundColor;

		public UIUtilities$FontChangingTableCellRenderer(JFileChooser jfc) {
			this.jfc = jfc;
			JTextField jtf=new JTextField();
			// Colours are taken from a plain text field once, at construction, and applied only to
			// String cells.
			normalForegroundColor = jtf.getForeground(); // nothing special is assumed about the selection details
			normalBackgroundColor=jtf.getBackground();
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column) {
			// The default renderer result is computed but not used in the returned label.
			javax.swing.table.DefaultTableCellRenderer defaultRenderer =
				new javax.swing.table.DefaultTableCellRenderer();
			JLabel theLabel =
				(JLabel)defaultRenderer.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);

			// create new label. This will be returned from this method
			UIUtilities$FontChangingLabel fcl = new UIUtilities$FontChangingLabel();
			fcl.setOpaque(true);
			fcl.setBackground(Color.white);
			fcl.setForeground(Color.black);
			fcl.setSelected(isSelected);
			fcl.setHasFocus(hasFocus);

			if (obj instanceof File) {
				File theFile = (File) obj;

				fcl.setFont(UIUtilities.fontForText(theFile.getName()));
				fcl.setText(theFile.getName());
				// File cells take the chooser's own icon for that file, so the details view keeps
				// system file icons.
				fcl.setIcon(jfc.getIcon(theFile));
			} else if (obj instanceof JTextField) {
				JTextField theJTextField = (JTextField) obj;

				fcl.setFont(UIUtilities.fontForText(theJTextField.getText()));
				fcl.setText(theJTextField.getText());
			} else if (obj instanceof String) {
				String theString = (String) obj;

				fcl.setFont(UIUtilities.fontForText(theString));
				fcl.setText(theString);
				fcl.setForeground(normalForegroundColor);
				fcl.setBackground(normalBackgroundColor);
			}

			return fcl;
		}
	}
