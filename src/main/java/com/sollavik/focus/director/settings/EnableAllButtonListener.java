/*
 * Applies the enable-all button's current label to every non-null data format entry except octet
 * stream, setting it enabled, disabled or toggled to match. EnableAllModifierKeyListener changes
 * that label while modifier keys are held. A label that matches none of the three changes nothing,
 * and the table is repainted once afterwards.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.JobAttributeCodes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EnableAllButtonListener implements ActionListener {

	final DataFormatsDialog dialog;
	
	EnableAllButtonListener(DataFormatsDialog dialog) {
		this.dialog = dialog;
	}
	
	
	public void actionPerformed(ActionEvent e) {
		for (DataFormatEntry dfe : dialog.dataFormatsTableModel.getEntries()) {
            if (dfe != null  &&  dfe.code != JobAttributeCodes.FORMAT_OCTET_STREAM) {
                String text = dialog.enableAllButton.getText();
        
                if (text.equals(DirectorSettings.getUIStrings().a("EnableAllLabel"))) {
                    dfe.enabled = true;
                }
                else if (text.equals(DirectorSettings.getUIStrings().a("DisableAllLabel"))) {
                    dfe.enabled = false;
                }
                else if (text.equals(DirectorSettings.getUIStrings().a("ToggleAllLabel"))) {
                	dfe.enabled = !dfe.enabled;
                }
            }
        }
		dialog.dataFormatsTable.repaint();
	}
}
