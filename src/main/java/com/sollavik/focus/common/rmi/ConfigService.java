package com.sollavik.focus.common.rmi;

import java.rmi.RemoteException;

/**
 * Interface definition for a service that allows remote access/management of
 * configuration data.
 * 
 */
public interface ConfigService extends FocusRMIInterface {
    String get(String name) throws RemoteException;

    void set(String key, String value) throws RemoteException;

    // set an array of values
    void setArray(String[] keys, String[] values) throws RemoteException;

    void remove(String name) throws RemoteException;

    void save() throws RemoteException;

    /**
     * ConfigServiceImpl maps this to ConfigManager.shutdown(), not to save(). The two are separate
     * calls, so do not expect one to do the other's job.
     */
    void flush() throws RemoteException;

    void load() throws RemoteException;

    boolean isReadOnly() throws RemoteException;

}
