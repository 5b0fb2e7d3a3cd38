/*
 * Forwards the action to ConfigAuth.updateProxyFields, which does the work; the listener holds
 * only the window reference.
 */
package com.sollavik.focus.tools.configAuth;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UpdateProxyFieldsActionListener implements ActionListener {
    final ConfigAuth configAuth;

    UpdateProxyFieldsActionListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        configAuth.updateProxyFields();
    }
}
