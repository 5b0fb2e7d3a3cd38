/*
 * Guards the enable-reprints checkbox with a yes/no prompt: when an action leaves the box ticked
 * the user is asked, and any answer other than Yes, including closing the prompt, unticks it
 * again. Unticking never prompts.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import com.sollavik.focus.common.AppEnvironment;

class ConfirmReprintsActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    ConfirmReprintsActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        int result = JOptionPane.YES_OPTION;

        if (parentDialog.enableReprintsCheckBox.isSelected()) {

            // Ask for confirmation before enabling reprints...
            result = JOptionPane.showConfirmDialog(DirectorSettingsDialog.getInstance(), PrinterInfoDialog.uiStrings.getString("ConfirmReprintsFeature"),
                    AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION);

            if (result != JOptionPane.YES_OPTION) {
                // Not confirmed, so leave reprints disabled.
                parentDialog.enableReprintsCheckBox.setSelected(false);
            }
        }

        // Runs whether the box was confirmed, declined or unticked, so the reprint controls always
        // follow the box's final state.
        parentDialog.updateReprintFields();
    }
}
