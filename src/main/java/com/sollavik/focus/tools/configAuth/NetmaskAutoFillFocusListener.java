/*
 * When focus leaves a field, fills an empty fixed IP netmask field with a default chosen from the
 * first value of a valid fixed IP address. A netmask the user already entered is left as is, and
 * gaining focus does nothing.
 */
package com.sollavik.focus.tools.configAuth;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import com.sollavik.focus.common.util.AddressValidator;

class NetmaskAutoFillFocusListener implements FocusListener {
    final ConfigAuth configAuth;

    NetmaskAutoFillFocusListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void focusGained(FocusEvent e) { }

    @Override
    public void focusLost(FocusEvent e) {
        // Snoop the fixed IP address field to see if we can guess the netmask...
        if (AddressValidator.isValidAddress(configAuth.fixedIPAddressField.getText()) && configAuth.fixedIPNetmaskField.getText().length()==0) {
            int[] ipValues = AddressValidator.parseAddress(configAuth.fixedIPAddressField.getText());
            if (ipValues[0] < 128) {
                configAuth.fixedIPNetmaskField.setText("255.0.0.0");
            } else if (ipValues[0] < 192) {
                configAuth.fixedIPNetmaskField.setText("255.255.0.0");
            } else {
                configAuth.fixedIPNetmaskField.setText("255.255.255.0");
            }
        }
    }
}
