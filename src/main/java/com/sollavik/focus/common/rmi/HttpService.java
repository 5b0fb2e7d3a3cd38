package com.sollavik.focus.common.rmi;

import java.rmi.RemoteException;

/**
 * Interface definition for a service that allows remote start/stop of
 * HTTP servers.
 * 
 */
public interface HttpService extends FocusRMIInterface {
    void startRunning(int id) throws RemoteException;

    void stopRunning(int id) throws RemoteException;

    void stopAll() throws RemoteException;

    /**
     * Reports success as a boolean, while the per-id start and stop calls return nothing.
     */
    boolean startAll() throws RemoteException;

    boolean isRunning(int id) throws RemoteException;

    /**
     * With no id, this covers the whole server set rather than one server.
     */
    boolean isRunning() throws RemoteException;
}
