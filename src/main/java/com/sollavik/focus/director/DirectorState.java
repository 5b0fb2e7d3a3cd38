package com.sollavik.focus.director;

import com.sollavik.focus.common.config.ConfigManager;

/**
 * Tells the settings program whether the director's settings may be edited: they may not while
 * the configuration store reports changes made outside this program, the state in which the
 * settings tabs show their controls read-only.
 */
public class DirectorState {

    private static DirectorState instance = null;

    private DirectorState() {
    }

    public static synchronized DirectorState getInstance() {
        if (instance == null) {
            instance = new DirectorState();
        }
        return instance;
    }

    /**
     * Returns true unless the configuration store has been modified.
     */
    public boolean isEditable() {
        // The store's modified flag alone decides; editing is refused while it reports changes
        // made outside this program.
        return !ConfigManager.getStore().isModified();
    }
}
