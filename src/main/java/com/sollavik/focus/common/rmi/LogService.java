package com.sollavik.focus.common.rmi;

import com.sollavik.focus.common.log.Level;

import java.rmi.RemoteException;

/**
 * Interface definition for a service that allows remote logging into the
 * service's log.
 * 
 */
public interface LogService extends FocusRMIInterface {
    void log(Level level, String message) throws RemoteException;

    /**
     * The Throwable itself travels over RMI, so it is serialized and its class has to be loadable
     * in the core.
     */
    void log(Level level, String message, Throwable throwable) throws RemoteException;
}
