/*
 * Runs the save action as a chain of checks in fixed order (hardware ID, passwords, fixed IP,
 * proxy, then upgrade file) and calls writeConfigFile only when all of them pass. The first
 * failure shows an error dialog titled with shortTitle and returns, so later checks are skipped.
 * The fixed IP, proxy and upgrade checks return the offending component or null; a non-null one
 * gets focus and, if it is a text field, has its text selected.
 */
package com.sollavik.focus.tools.configAuth;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import com.sollavik.focus.common.util.AddressValidator;

class ValidateAndSaveActionListener implements ActionListener {
    final ConfigAuth configAuth;

    ValidateAndSaveActionListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // do some validation before saving!
        // The hardware ID and the Super Admin password must be valid...
        if (!configAuth.isHardwareIdValid()) {
            JOptionPane.showMessageDialog(configAuth, "Invalid Hardware ID value; the Hardware ID must be exactly 12 hexadecimal characters.", configAuth.shortTitle, JOptionPane.ERROR_MESSAGE);
            // Each failed check returns at once, so the user sees one error at a time.
            return;
        }

        if (!configAuth.arePasswordsValid()) {
            JOptionPane.showMessageDialog(configAuth, "Invalid Super Admin Password value; it must be at least 6 characters.", configAuth.shortTitle, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // validateFixedIP reports the failing field; the generic message is narrowed only for the
        // DNS1 and gateway fields, and any other field keeps it.
        Component targetComponent = configAuth.validateFixedIP();
        if (targetComponent != null) {
            targetComponent.requestFocus();
            String errorMsg = "Invalid or incomplete Fixed IP data encountered!";
            if (targetComponent == configAuth.fixedIPDNS1Field) {
                if (configAuth.isDnsEmpty()) {
                    errorMsg = "At least one of the DNS Server fields must be populated!";
                }
            } else if (targetComponent == configAuth.fixedIPGatewayField) {
                // Gateway text is checked for format first, then for reachability from the fixed
                // IP and netmask; if both pass, the generic message stays.
                if (!AddressValidator.isValidAddress(configAuth.fixedIPGatewayField.getText())) {
                    errorMsg = "Invalid Gateway IP Address encountered!";
                } else if (!AddressValidator.isGatewayReachable(configAuth.fixedIPAddressField.getText(),
                    configAuth.fixedIPNetmaskField.getText(), configAuth.fixedIPGatewayField.getText())) {
                    errorMsg = "Unable to reach the Gateway IP Address!  Please check your\n" +
                            "Fixed IP and Netmask values or change the Gateway IP Address.";
                }
            }
            // Here focus is requested before selection, while the proxy and upgrade branches
            // select before testing for null; instanceof is false for null, so selecting first
            // needs no separate null check.
            if (targetComponent instanceof JTextField) {
                ((JTextField)targetComponent).selectAll();
            }
            JOptionPane.showMessageDialog(configAuth, errorMsg, configAuth.shortTitle, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Next validate the HTTP Proxy fields...
        targetComponent = configAuth.validateProxyFields();
        if (targetComponent instanceof JTextField) {
            ((JTextField)targetComponent).selectAll();
        }
        if (targetComponent != null) {
            targetComponent.requestFocus();
            JOptionPane.showMessageDialog(configAuth, "When HTTP Proxy is enabled and WPAD is disabled, the Proxy URL must be specified!", configAuth.shortTitle, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Finally validate the upgrade fields...
        targetComponent = configAuth.validateUpgradeFile();
        if (targetComponent instanceof JTextField) {
            ((JTextField)targetComponent).selectAll();
        }
        if (targetComponent != null) {
            targetComponent.requestFocus();
            JOptionPane.showMessageDialog(configAuth, "When upgrade is enabled, you must specify an upgrade file!", configAuth.shortTitle, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // If we make it past all the validation, then go ahead and save the configurationAuth file...
        configAuth.writeConfigFile();
    }
}
