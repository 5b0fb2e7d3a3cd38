/*
 * Declares the remote calls the director core offers to the settings program over RMI. Every
 * method throws RemoteException, through which RMI reports a failed call across the process
 * boundary.
 */
package com.sollavik.focus.director.rmi;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.rmi.FocusRMIInterface;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Interface definition for the director core's service: its job store and destinations, applying
 * changed settings, and stopping the core.
 */
public interface DirectorService extends FocusRMIInterface {
    List<DocumentInfo> getDocumentList() throws RemoteException;

    Map<Integer, DocumentInfo> getJobs() throws RemoteException;

    /**
     * removeJob only takes the job off the store. deleteJob also deletes the job's data file and
     * fails if either step fails.
     */
    boolean removeJob(int jobId) throws RemoteException;

    boolean deleteJob(int jobId) throws RemoteException;

    void saveDestination(Destination destination) throws RemoteException;

    void replaceDestination(String oldName, Destination destination) throws RemoteException;

    void reload() throws RemoteException;

    void applySettings() throws RemoteException;

    void applyNonLocalSettings() throws RemoteException;

    void shutdown() throws RemoteException;
}
