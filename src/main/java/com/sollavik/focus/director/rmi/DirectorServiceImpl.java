/*
 * Serves the director service inside the core by passing each call to the process's JobManager,
 * DestinationList or StartDirector singleton. Job results are copied into new collections before
 * they are returned. shutdown runs on its own thread so that the remote call can answer first.
 */
package com.sollavik.focus.director.rmi;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.DestinationList;
import com.sollavik.focus.common.rmi.FocusRMIService;
import com.sollavik.focus.director.StartDirector;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the director service, over the core's job store and destination list.
 */
public class DirectorServiceImpl extends FocusRMIService implements DirectorService {

    public static final long serialVersionUID = 1L;

    /**
     * Construct the director service.
     * 
     * @throws RemoteException
     */
    public DirectorServiceImpl() throws RemoteException {
    }

    @Override
    public List<DocumentInfo> getDocumentList() {
        // A shallow copy: the list is new, but the DocumentInfo objects are the store's own until
        // RMI serializes them.
        return new ArrayList<DocumentInfo>(JobManager.getInstance().getJobs(true));
    }

    @Override
    public Map<Integer, DocumentInfo> getJobs() {
        return new HashMap<Integer, DocumentInfo>(JobManager.getInstance().getData());
    }

    /**
     * Takes the job off the list.
     */
    @Override
    public boolean removeJob(int jobId) {
        return JobManager.getInstance().removeJob(jobId, true, true);
    }

    /**
     * Deletes the job's data file, then the job.
     */
    @Override
    public boolean deleteJob(int jobId) {
        JobManager store = JobManager.getInstance();
        // An unknown ID returns false without touching the store.
        DocumentInfo job = store.getData().get(Integer.valueOf(jobId));
        if (job == null) {
            return false;
        }
        // Short-circuit: if the data file cannot be removed, the job stays on the list and false
        // is returned.
        return store.removeJobDataFile(job) && store.removeJob(jobId, true, true);
    }

    @Override
    public void saveDestination(Destination destination) {
        // Keyed by the destination's own sollavikName, whereas replaceDestination uses the old
        // name it is given.
        DestinationList.getInstance().replaceDestination(destination.sollavikName, destination);
    }

    @Override
    public void replaceDestination(String oldName, Destination destination) {
        DestinationList.getInstance().replaceDestination(oldName, destination);
    }

    @Override
    public void reload() {
        DestinationList.getInstance().reload();
    }

    @Override
    public void applySettings() {
        StartDirector.getInstance().applySettings();
    }

    @Override
    public void applyNonLocalSettings() {
        StartDirector.getInstance().applyNonLocalSettings();
    }

    /**
     * Stops the core once this call has returned.
     */
    @Override
    public void shutdown() {
        // Running StartDirector's shutdown here instead would keep the remote caller waiting while
        // the core it is talking to stops.
        Thread stopper = new Thread(new Runnable() {
            public void run() {
                StartDirector.getInstance().shutdown();
            }
        }, "DirectorShutdownThread");
        stopper.start();
    }
}
