/*
 * Relabels the dialog's enable-all button while modifier keys are held: Control shows the
 * disable-all label and Shift shows the toggle-all label. The two flags record which keys are
 * down, so releasing one key falls back to the other key's label, or to enable-all when neither is
 * held.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnableAllModifierKeyListener extends KeyAdapter {

	final DataFormatsDialog dialog;
	boolean ctrlPressed = false;
	boolean shiftPressed = false;
	
	EnableAllModifierKeyListener(DataFormatsDialog dialog) {
		this.dialog = dialog;
	}
	
	
	 public void keyPressed(KeyEvent e) {
         if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
             ctrlPressed = true;
             dialog.enableAllButton.setText(DirectorSettings.getUIStrings().a("DisableAllLabel"));
         }
         else if (e.getKeyCode() == KeyEvent.VK_SHIFT){
        	 shiftPressed = true;
        	 dialog.enableAllButton.setText(DirectorSettings.getUIStrings().a("ToggleAllLabel"));
         }
     }

    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
            ctrlPressed = false;
            // With both keys held, releasing Control shows toggle-all again because shiftPressed
            // is still true.
            dialog.enableAllButton.setText(DirectorSettings.getUIStrings().a(shiftPressed ? "ToggleAllLabel" : "EnableAllLabel"));
        }
        else if (e.getKeyCode() == KeyEvent.VK_SHIFT){
       	 	shiftPressed = false;
       	 	dialog.enableAllButton.setText(DirectorSettings.getUIStrings().a(ctrlPressed ? "DisableAllLabel" : "EnableAllLabel"));
        }
    }
}
