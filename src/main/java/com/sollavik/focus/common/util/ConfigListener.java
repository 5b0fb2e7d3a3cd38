package com.sollavik.focus.common.util;

/**
 * Receives a notice from a ConfigNotifier whenever its settings have been saved or reloaded.
 */
public interface ConfigListener
{
    /**
     * @param source the notifier, normally the settings store itself
     * @param arg an optional argument of the notice; may be null
     */
    void update(ConfigNotifier source, Object arg);
}
