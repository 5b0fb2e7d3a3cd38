package com.sollavik.focus.common.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Common interface for all RMI services.
 * 
 */
public interface FocusRMIInterface extends Remote {
    /**
     * Returns if the interface is still up.
     * 
     * @return whether the interface is up
     * @throws RemoteException
     */
    boolean isInterfaceUp() throws RemoteException;

}
