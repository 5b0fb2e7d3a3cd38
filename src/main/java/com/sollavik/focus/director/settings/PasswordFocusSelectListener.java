/*
 * Selects the whole content of the dialog's passwordField when it gains focus, so typing replaces
 * the old value, and clears that selection when focus leaves.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class PasswordFocusSelectListener implements FocusListener {
	
		final SMBCredentialsDialog dialog;
		
		PasswordFocusSelectListener(final SMBCredentialsDialog dialog) {
			this.dialog = dialog;
		}
		
        public void focusGained(FocusEvent e) {
        	this.dialog.passwordField.selectAll();
        }
        /**
         * select(0, 0) leaves no selection and puts the caret at the start.
         */
        public void focusLost(final FocusEvent e) {
        	this.dialog.passwordField.select(0, 0);
        }
    }
