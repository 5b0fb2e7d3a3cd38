package com.sollavik.focus.common.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the ConfigListeners of a settings store and tells each of them of a change.
 */
public class ConfigNotifier
{
    /**
     * Copy-on-write: a listener added during notifyListeners is not called in that pass, because
     * the loop runs over a snapshot.
     */
    private final List<ConfigListener> listeners = new CopyOnWriteArrayList<ConfigListener>();

    public void addListener(ConfigListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Calls update(this, arg) on every listener, in the order they were added.
     */
    protected void notifyListeners(Object arg)
    {
        for (ConfigListener listener : listeners)
        {
            listener.update(this, arg);
        }
    }
}
