/*
 * Holds one shared client for the director core's RMI service, which it finds by name on the
 * loopback address. getInstance creates the client on first use and, on every call, probes the
 * service and repeats the lookup if the probe fails. The other methods forward each call to the
 * stub, so each is a remote round trip that can throw RemoteException.
 */
package com.sollavik.focus.director.rmi;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.RemoteServiceClient;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.Printer;

import java.io.IOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The settings program's client of the director core's service, on this host at the IPCPort of
 * RMIAccess.properties.
 */
public class Director extends RemoteServiceClient {
    private static Director uniqueInstance = null;
    private DirectorService service;

    protected Director() throws IOException, NotBoundException {
    }

    @Override
    protected boolean initRemoteObject() throws IOException, NotBoundException {
        // Only the local host is asked. The name must match the one the core binds, or
        // NotBoundException is thrown.
        service = (DirectorService) Naming.lookup("rmi://127.0.0.1:" + getPort() + "/FocusDirectorService");
        // Failures arrive as exceptions, so the result is always true.
        return true;
    }

    /**
     * Probes the service and looks it up again on any failure, so a restarted core is picked up.
     */
    public static synchronized Director getInstance() throws IOException, NotBoundException {
        if (uniqueInstance == null) {
            uniqueInstance = new Director();
        }
        try {
            // Only whether the probe throws matters; its result is ignored. A failed new lookup
            // throws to the caller, and the next getInstance call tries again.
            uniqueInstance.service.isInterfaceUp();
        } catch (RemoteException e) {
            uniqueInstance.initRemoteObject();
        }
        return uniqueInstance;
    }

    /**
     * Looks the service up again, as after the core has been restarted.
     */
    public void reconnect() throws IOException, NotBoundException {
        initRemoteObject();
    }

    public List<DocumentInfo> getDocumentList() throws RemoteException {
        return service.getDocumentList();
    }

    public Map<Integer, DocumentInfo> getJobs() throws RemoteException {
        return service.getJobs();
    }

    public Map<Integer, DocumentInfo> getPrintJobs() throws RemoteException {
        return getJobs();
    }

    public boolean removeJob(int jobId) throws RemoteException {
        return service.removeJob(jobId);
    }

    /**
     * Unlike removeJob, the core first deletes the job's data file as well.
     */
    public boolean deleteJob(int jobId) throws RemoteException {
        return service.deleteJob(jobId);
    }

    public void saveDestination(Destination destination) throws RemoteException {
        service.saveDestination(destination);
    }

    public void pushPrinter(Printer printer) throws RemoteException {
        saveDestination(printer);
    }

    public void replaceDestination(String oldName, Destination destination) throws RemoteException {
        service.replaceDestination(oldName, destination);
    }

    public void reload() throws RemoteException {
        service.reload();
    }

    public void applySettings() throws RemoteException {
        service.applySettings();
    }

    public void applyNonLocalSettings() throws RemoteException {
        service.applyNonLocalSettings();
    }

    /**
     * The core stops on its own thread, so this call can return before the core is down.
     */
    public void shutdown() throws RemoteException {
        service.shutdown();
    }
}
