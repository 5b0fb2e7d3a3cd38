/*
 * Handles the upgrade browse action by passing the ConfigAuth window, its upgradeFileField and the
 * title "Select Upgrade File" to UIUtilities.chooseFile, with the window as the first argument.
 */
package com.sollavik.focus.tools.configAuth;

import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BrowseUpgradeFileActionListener implements ActionListener {
    final ConfigAuth configAuth;

    BrowseUpgradeFileActionListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        UIUtilities.chooseFile(configAuth, configAuth.upgradeFileField, "Select Upgrade File");
    }
}
