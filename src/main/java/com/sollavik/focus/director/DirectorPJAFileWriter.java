package com.sollavik.focus.director;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.PeerEndpoint;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.SortComparator;
import com.sollavik.focus.common.XmppMessageQueue;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.jobs.JobStatusFilter;
import com.sollavik.focus.common.jobs.JobUpdateTask;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The director's job store. Jobs are kept in memory by job ID and as PJA files in the print-job
 * directory, from which they are reloaded at start. Changes marked for the cluster are passed to
 * the peers by a JobUpdateTask.
 */
public class DirectorPJAFileWriter extends JobManager {

    private static DirectorPJAFileWriter instance = null;

    private final Map<Integer, DocumentInfo> jobs = new HashMap<Integer, DocumentInfo>();

    // The status last passed to the peers for each job; a change that a peer sends back with the
    // same status is not passed on again.
    private final Map<Integer, Short> announced = new HashMap<Integer, Short>();

    /** When each pending job was last alerted by XMPP. */
    private final Map<Integer, Long> alerted = new HashMap<Integer, Long>();
    private long resynchTimestamp = 0;

    public static synchronized DirectorPJAFileWriter getInstance() {
        if (instance == null) {
            instance = new DirectorPJAFileWriter();
            // The first caller loads the job list from disk before the store is handed out.
            instance.resynchJobList();
        }
        return instance;
    }

    protected DirectorPJAFileWriter() {
    }

    @Override
    public boolean addJob(DocumentInfo pJob, boolean db, boolean viaConfigClient) {
        synchronized (jobs) {
            // A job with the same ID replaces the stored one.
            jobs.put(pJob.jobId, pJob);
            touch();
        }
        if (db) {
            writePJAFile(pJob);
        }
        if (viaConfigClient) {
            announce(pJob);
        }
        return true;
    }

    @Override
    public boolean updateJob(DocumentInfo pJob, boolean db, boolean viaConfigClient, boolean writeFile) {
        synchronized (jobs) {
            jobs.put(pJob.jobId, pJob);
            touch();
        }
        if (db || writeFile) {
            writePJAFile(pJob);
        }
        if (viaConfigClient) {
            announce(pJob);
        }
        return true;
    }

    /**
     * Returns false when the job is not in the store. With db the PJA file is deleted as well; the
     * peers are told of the removal with the removed status.
     */
    @Override
    public boolean removeJob(int jobId, boolean db, boolean viaConfigClient) {
        DocumentInfo job;
        synchronized (jobs) {
            job = jobs.remove(jobId);
            // The timestamp moves even when no job had that ID.
            touch();
        }
        if (job == null) {
            return false;
        }
        if (db && !job.deletePjaFile()) {
            return false;
        }
        if (viaConfigClient) {
            // The peers get a copy marked removed; the removed job itself keeps its status.
            DocumentInfo removed = new DocumentInfo(job);
            removed.status = DocumentInfo.STATUS_REMOVED;
            announce(removed);
        }
        return true;
    }

    @Override
    public boolean changeStatus(int jobId, Short status) {
        DocumentInfo job;
        synchronized (jobs) {
            job = jobs.get(jobId);
        }
        if (job == null) {
            return false;
        }
        // Changes the stored job in place, then writes its PJA file and announces it.
        job.status = status;
        return updateJob(job, true, true, true);
    }

    @Override
    public List<DocumentInfo> getJobs(boolean includePending) {
        List<DocumentInfo> list = new ArrayList<DocumentInfo>();
        synchronized (jobs) {
            for (DocumentInfo job : jobs.values()) {
                // Jobs marked for removal are left out unless includePending is set.
                if (includePending || !job.isMarkedForRemoval()) {
                    list.add(job);
                }
            }
        }
        return list;
    }

    @Override
    public int getJobCount() {
        synchronized (jobs) {
            return jobs.size();
        }
    }

    @Override
    public Map<Integer, DocumentInfo> getData() {
        synchronized (jobs) {
            // A copy, so callers may change the map without affecting the store; the jobs in it
            // are the stored objects.
            return new HashMap<Integer, DocumentInfo>(jobs);
        }
    }

    /**
     * Rebuilds the job list from the PJA files in the print-job directory. A file that cannot be
     * read is left where it is and skipped.
     */
    @Override
    public void resynchJobList() {
        printJobDir = ServerSettings.getPrintJobDirectory();
        Map<Integer, DocumentInfo> loaded = new HashMap<Integer, DocumentInfo>();
        // listFiles gives null when the directory is missing or unreadable, which loads an empty
        // list.
        File[] files = new File(printJobDir).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (!name.endsWith(".PJA")) {
                    continue;
                }
                DocumentInfo job = new DocumentInfo();
                try {
                    // The name without ".PJA" is the job ID. Example: "123.PJA" is job 123; a name
                    // that is not a number is skipped.
                    job.jobId = Integer.parseInt(name.substring(0, name.length() - 4));
                }
                catch (NumberFormatException e) {
                    continue;
                }
                if (readPJAFile(job)) {
                    loaded.put(job.jobId, job);
                }
            }
        }
        synchronized (jobs) {
            // The new list replaces the old one in a single locked step, so readers never see it
            // half loaded.
            jobs.clear();
            jobs.putAll(loaded);
            touch();
        }
        Logger.log(Level.FINE, "Loaded " + loaded.size() + " jobs from: " + printJobDir);
    }

    /**
     * The time, in milliseconds, of the last change to the job list.
     */
    @Override
    public long getResynchTimestamp() {
        return resynchTimestamp;
    }

    /**
     * Reloads the job list when the print-job directory setting has changed.
     */
    @Override
    public void processConfigChange() {
        // printJobDir is set by resynchJobList, which getInstance runs on creation.
        if (!printJobDir.equals(ServerSettings.getPrintJobDirectory())) {
            resynchJobList();
        }
    }

    /**
     * Queues an XMPP message, naming the job, to the printer of each pending job not yet alerted,
     * and again every XMPPRenotificationInterval seconds while XMPPEnableRenotification is on.
     */
    @Override
    public void alertXMPPClients() {
        if (!ConfigManager.getStore().getBoolean(ConfigSettings.enableXMPPListener)) {
            return;
        }
        String server = ConfigManager.getStore().getString(ConfigSettings.xmppListenerServerName);
        long renotifyMillis = ConfigManager.getStore().getBoolean(ConfigSettings.xmppEnableRenotification)
            ? ConfigManager.getStore().getInt(ConfigSettings.xmppRenotificationInterval) * 1000L : Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        synchronized (alerted) {
            Map<Integer, Long> stillPending = new HashMap<Integer, Long>();
            for (DocumentInfo job : getJobs(new JobStatusFilter(DocumentInfo.PENDING_STATUS.shortValue()), true)) {
                Long last = alerted.get(job.jobId);
                if (last == null || now - last >= renotifyMillis) {
                    XmppMessageQueue.getInstance().enqueue(job.sollavikID, server, job.getJobPath());
                    last = now;
                }
                stillPending.put(job.jobId, last);
            }
            // Only jobs still pending are remembered, so a job that leaves pending and comes back
            // is alerted at once.
            alerted.clear();
            alerted.putAll(stillPending);
        }
    }

    /**
     * Sends every job to each enabled peer whose job list is older than this one, skipping peers
     * that do not answer when checkForDeadPeer is set. With purgeDuplicates, of several jobs that
     * are the same job only the one with the lowest ID is kept.
     */
    @Override
    public void resynchCluster(boolean checkForDeadPeer, boolean purgeDuplicates) {
        if (purgeDuplicates) {
            List<DocumentInfo> all = getJobs(true);
            // Sorted by request ID so that, of several copies of the same job, the first in that
            // order is kept and later ones are removed along with their data files.
            Collections.sort(all, new SortComparator("requestid"));
            List<DocumentInfo> kept = new ArrayList<DocumentInfo>();
            for (DocumentInfo job : all) {
                boolean duplicate = false;
                for (DocumentInfo other : kept) {
                    if (job.isSameJob(other)) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) {
                    Logger.log(Level.FINE, "Removing duplicate job with ID: " + job.jobId);
                    removeJobDataFile(job);
                    removeJob(job.jobId, true, true);
                } else {
                    kept.add(job);
                }
            }
        }

        for (PeerEndpoint peer : JobUpdateTask.loadPeers()) {
            if (!peer.isEnabled()) {
                continue;
            }
            if (checkForDeadPeer && !peer.isAlive()) {
                Logger.log(Level.FINE, "Peer at: " + peer.getUrl() + " is not answering; skipping resynch.");
                continue;
            }
            // Only peers whose job list is older than this one get the jobs; every job is sent,
            // whether marked for removal or not.
            if (peer.getResynchTimestamp() < resynchTimestamp) {
                for (DocumentInfo job : getJobs(true)) {
                    JobUpdateTask.notifyPeer(peer, job);
                }
            }
        }
    }

    private void touch() {
        resynchTimestamp = System.currentTimeMillis();
    }

    private void announce(DocumentInfo job) {
        synchronized (announced) {
            // The status is recorded even when no update follows; an update goes out only when the
            // status differs from the last one passed on.
            Short last = announced.put(job.jobId, job.status);
            if (last != null && last.shortValue() == job.status) {
                return;
            }
        }
        AsynchronousDispatcher.getInstance().submit(new JobUpdateTask(job, null));
    }
}
