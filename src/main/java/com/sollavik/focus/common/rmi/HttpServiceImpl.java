/*
 * Forwards remote start, stop and status requests for HTTP servers to the HttpServerManager
 * singleton, with servers picked by integer id. None of these methods is synchronized, so
 * concurrent remote calls reach the manager without being serialized here.
 */
package com.sollavik.focus.common.rmi;

import com.sollavik.focus.common.webserver.HttpServerManager;

import java.rmi.RemoteException;

/**
 * Implementation of the HTTP service.
 * 
 */
public class HttpServiceImpl extends FocusRMIService implements HttpService {
    /**
     * Construct the HTTP service.
     * 
     * @throws RemoteException
     */
    public HttpServiceImpl() throws RemoteException {
    }

    @Override
    public void startRunning(int id) {
        HttpServerManager.getInstance().startServer(id);
    }

    @Override
    public void stopRunning(int id) {
        HttpServerManager.getInstance().stopServer(id);
    }

    @Override
    public void stopAll() {
        HttpServerManager.getInstance().stopAll();
    }

    @Override
    public boolean startAll() {
        // Returns the boolean from starting the configured servers unchanged.
        return HttpServerManager.getInstance().startConfiguredServers();
    }

    @Override
    public boolean isRunning(int id) {
        return HttpServerManager.getInstance().isRunning(id);
    }

    @Override
    public boolean isRunning() {
        // Without an id, this asks whether the manager has any servers at all rather than checking
        // each server's running state.
        return HttpServerManager.getInstance().hasServers();
    }
}
