/*
 * Forwards the action to ConfigAuth.updateWpadState, which does the work; the listener holds only
 * the window reference.
 */
package com.sollavik.focus.tools.configAuth;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UpdateWpadStateActionListener implements ActionListener {
    final ConfigAuth configAuth;

    UpdateWpadStateActionListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        configAuth.updateWpadState();
    }
}
