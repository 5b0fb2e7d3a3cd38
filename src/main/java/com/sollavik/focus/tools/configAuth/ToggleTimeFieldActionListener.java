/*
 * Flips timeField between enabled and disabled on each action by reading its current state, so the
 * listener keeps nothing itself and two actions restore it.
 */
package com.sollavik.focus.tools.configAuth;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleTimeFieldActionListener implements ActionListener {
    final ConfigAuth configAuth;

    ToggleTimeFieldActionListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        configAuth.timeField.setEnabled(!configAuth.timeField.isEnabled());
    }
}
