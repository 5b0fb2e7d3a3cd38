package com.sollavik.focus.common.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Generic service providing IsInterfaceUp check.
 * 
 */
public class FocusRMIService extends UnicastRemoteObject {
    /**
     * Constructs a FocusRMIService.
     * 
     * @throws RemoteException
     */
    protected FocusRMIService() throws RemoteException {
        // The no-argument UnicastRemoteObject constructor exports the object on an anonymous port,
        // so it can take calls once constructed.
        super();
    }

    // methods implementing the FocusRMIInterface
    /**
     * Returns if the interface is still up.
     * 
     * @return Whether the interface is up.
     */
    public boolean isInterfaceUp() {
        // Any reply at all shows the object is exported and reachable. A failure reaches the
        // caller as a RemoteException.
        return true;
    }
}
