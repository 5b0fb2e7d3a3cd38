/*
 * On action, sets the admin password field to a fixed default string and then empties
 * configAuthField, touching no other field of the window.
 */
package com.sollavik.focus.tools.configAuth;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetPasswordFieldsActionListener implements ActionListener {
    final ConfigAuth configAuth;

    ResetPasswordFieldsActionListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        configAuth.adminPasswordField.setText("password");
        configAuth.configAuthField.setText("");
    }
}
