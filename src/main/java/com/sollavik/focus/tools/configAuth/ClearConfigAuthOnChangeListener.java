/*
 * Calls updateGoButton and then clearConfigAuth on the shared ConfigAuth for insertions, removals
 * and attribute changes alike, doing the same work as ClearConfigAuthDocumentListener.
 */
package com.sollavik.focus.tools.configAuth;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ClearConfigAuthOnChangeListener implements DocumentListener {
    /**
     * Window whose methods the callbacks call; set once by the constructor and final, so it never
     * changes for the listener's lifetime.
     */
    final ConfigAuth configAuth;

    ClearConfigAuthOnChangeListener(ConfigAuth configAuth) {
        this.configAuth = configAuth;
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        configAuth.updateGoButton();
        configAuth.clearConfigAuth();
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        configAuth.updateGoButton();
        configAuth.clearConfigAuth();
    }
    
    @Override
    public void removeUpdate(DocumentEvent event) {
        configAuth.updateGoButton();
        configAuth.clearConfigAuth();
    }
}
