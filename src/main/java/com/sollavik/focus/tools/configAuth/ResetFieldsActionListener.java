/*
 * Forwards the action to ConfigAuth.resetFields, which does the resetting; the listener holds only
 * the window reference.
 */
package com.sollavik.focus.tools.configAuth;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetFieldsActionListener implements ActionListener {
    final ConfigAuth configAuth;

    ResetFieldsActionListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        configAuth.resetFields();
    }
}
