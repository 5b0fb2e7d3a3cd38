/*
 * Exposes the shared ConfigManager singleton over RMI, forwarding each remote call to the same
 * instance. Every ConfigService method here except isReadOnly is synchronized on this service
 * object, so calls made through it run one at a time. They are not serialized against code that
 * uses ConfigManager directly.
 */
package com.sollavik.focus.common.rmi;

import com.sollavik.focus.common.config.ConfigManager;

import java.rmi.RemoteException;

/**
 * Implementation of a configuration service, that allows retrieval and edit of
 * global configuration data.
 * 
 */
public class ConfigServiceImpl extends FocusRMIService implements ConfigService {

    public static final long serialVersionUID = 1L;

    /**
     * Construct a ConfigServiceImpl object.
     * 
     * @throws RemoteException
     */
    public ConfigServiceImpl() throws RemoteException {
    }

    @Override
    public synchronized String get(String key) {
        return ConfigManager.getInstance().getValue(key);
    }

    @Override
    public synchronized void set(String key, String value) {
        ConfigManager.getInstance().setValue(key, value);
    }

    // synchronized set an array of values
    @Override
    public synchronized void setArray(String[] keys, String[] values) {
        // The keys and values arrays are passed through unchanged, so ConfigManager decides how
        // the two arrays are matched up.
        ConfigManager.getInstance().setValues(keys, values);
    }

    @Override
    public synchronized void remove(String key) {
        ConfigManager.getInstance().removeValue(key);
    }

    @Override
    public synchronized void save() {
        ConfigManager.getInstance().save();
    }

    @Override
    public synchronized void flush() {
        // A remote flush is served by ConfigManager's shutdown, not by its save.
        ConfigManager.getInstance().shutdown();
    }

    @Override
    public synchronized void load() {
        ConfigManager.getInstance().reload();
    }

    /**
     * Not synchronized, so this can run while another remote call holds the service lock.
     */
    @Override
    public boolean isReadOnly() {
        return ConfigManager.getInstance().isReadOnly();
    }

}
