/*
 * Keeps the Go button in step with a field's text by calling updateGoButton on each of the three
 * document callbacks, with no other side effect.
 */
package com.sollavik.focus.tools.configAuth;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FieldDocumentListener implements DocumentListener {
    final ConfigAuth configAuth;

    FieldDocumentListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        configAuth.updateGoButton();
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        configAuth.updateGoButton();
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        configAuth.updateGoButton();
    }
}
