/*
 * Forwards the action to ConfigAuth.updateUpgradeFields, which does the work; the listener holds
 * only the window reference.
 */
package com.sollavik.focus.tools.configAuth;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UpdateUpgradeFieldsActionListener implements ActionListener {
    final ConfigAuth configAuth;

    UpdateUpgradeFieldsActionListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        configAuth.updateUpgradeFields();
    }
}
