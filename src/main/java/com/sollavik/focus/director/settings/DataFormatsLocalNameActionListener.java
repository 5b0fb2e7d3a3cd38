/*
 * On each action event, asks the DataFormatsDialog to query formats for the text currently in its
 * printer local name field.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataFormatsLocalNameActionListener implements ActionListener {

	final DataFormatsDialog dialog;
	
	DataFormatsLocalNameActionListener(DataFormatsDialog dialog) {
		this.dialog = dialog;
	}
	
	
	public void actionPerformed(ActionEvent e) {
		dialog.queryFormats(dialog.printerLocalNameField.getText());
	}
}
