/*
 * Base for job stores: subclasses hold the job list and its persistence, and this class builds
 * queries on top of the abstract getJobs(boolean). getInstance returns whichever subclass
 * PJAFileWriterLocator picks at run time. Counting, filtering and ID listing all start from
 * getJobs(false), then match, count or sort that list. Ordered results are sorted with a
 * SortComparator on requestid. readPJAFile and writePJAFile load and save a job's PJA file and
 * report failures only through the log.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.jobs.JobFilter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class JobManager {

    protected String printJobDir = "";

    /**
     * May return null when the locator cannot load or call its chosen class.
     */
    public static JobManager getInstance() {
        return PJAFileWriterLocator.getPJAFileWriter();
    }

    public abstract boolean addJob(DocumentInfo pJob, boolean db, boolean viaConfigClient);

    public abstract boolean updateJob(DocumentInfo pJob, boolean db, boolean viaConfigClient, boolean writeFile);

    public abstract boolean removeJob(int jobId, boolean db, boolean viaConfigClient);

    public abstract void resynchJobList();

    public abstract void alertXMPPClients();

    public abstract long getResynchTimestamp();

    public abstract void processConfigChange();

    public abstract int getJobCount();

    /**
     * Counts jobs whose completed flag equals the argument, so the counts for true and false add
     * up to the size of getJobs(false).
     */
    public int getJobCount(boolean completed) {
        int count = 0;
        for (DocumentInfo j : getJobs(false)) {
            if (j.isCompleted() == completed) {
                count++;
            }
        }
        return count;
    }

    public abstract boolean changeStatus(int jobId, Short status);

    public abstract List<DocumentInfo> getJobs(boolean includePending);

    /**
     * Returns the first match under the requestid sort, or null when the filter is null or nothing
     * matches.
     */
    public DocumentInfo getJob(JobFilter filter) {
        if (filter == null) {
            return null;
        }
        List<DocumentInfo> jobs = getJobs(filter, true);
        if (jobs == null || jobs.size() == 0) {
            return null;
        }
        return jobs.get(0);
    }

    /**
     * A null filter yields an empty list, not every job.
     */
    public List<DocumentInfo> getJobs(JobFilter filter, boolean ordered) {
        if (filter == null) {
            return new ArrayList<DocumentInfo>();
        }
        List<DocumentInfo> jobs = getJobs(false);
        List<DocumentInfo> jobsMatch = new ArrayList<DocumentInfo>();
        for (DocumentInfo nextJob : jobs) {
            if (filter.matches(nextJob)) {
                jobsMatch.add(nextJob);
            }
        }
        if (ordered) {
            SortComparator sortByJobID = new SortComparator("requestid");
            Collections.sort(jobsMatch, sortByJobID);
        }
        return jobsMatch;
    }

    /**
     * Every filter must match. The first filter narrows the list, and each job left is then
     * checked against the rest, stopping at the first filter it fails. Example with filters A and
     * B: a job matching A but not B is removed.
     */
    public List<DocumentInfo> getJobs(JobFilter[] filters, boolean ordered) {
        if (filters == null || filters.length == 0) {
            return new ArrayList<DocumentInfo>();
        }

        // Get job list filtered by first filter in array, then iterate over
        // remaining filters and remove irrelevant remnants.
        List<DocumentInfo> jobs = getJobs(filters[0], false);
        if (jobs == null || jobs.size() == 0) {
            return new ArrayList<DocumentInfo>();
        }
        if (filters.length > 1) {
            Iterator<DocumentInfo> iter = jobs.iterator();
            while (iter.hasNext()) {
                DocumentInfo nextJob = iter.next();
                boolean match = true;
                for (int i = 1; i < filters.length && match; i++) {
                    JobFilter nextFilter = filters[i];
                    if (!nextFilter.matches(nextJob)) {
                        match = false;
                    }
                }
                if (!match) {
                    iter.remove();
                }
            }
        }
        if (ordered) {
            SortComparator sortByJobID = new SortComparator("requestid");
            Collections.sort(jobs, sortByJobID);
        }
        return jobs;
    }

    public int[] getJobIDs() {
        return getJobIDs(true);
    }

    /**
     * IDs keep the getJobs(false) order unless ordered is true, in which case they are sorted
     * ascending.
     */
    public int[] getJobIDs(boolean ordered) {
        Collection<DocumentInfo> theList = getJobs(false);
        int[] ids = new int[theList.size()];
        int iIdx = 0;
        for (DocumentInfo documentInfo : theList) {
            ids[iIdx++] = documentInfo.jobId;
        }
        if (ordered) {
            Arrays.sort(ids);
        }
        return ids;
    }

    public abstract Map<Integer, DocumentInfo> getData();

    public boolean removeJobDataFile(DocumentInfo job) {
        return job.deleteDataFile();
    }

    public abstract void resynchCluster(boolean checkForDeadPeer, boolean purgeDuplicates);

    /**
     * Any exception while loading is logged at FINER and turned into false, so callers see only
     * success or failure.
     */
    protected boolean readPJAFile(DocumentInfo job) {
        Logger.log(Level.FINER, "This is readPJAFile( " + job.jobId + " )");
        Object saxHandler = null;
        try {
            job.loadFromFile(job.getPjaFile());
            return true;
        }
        catch (Exception e) {
            Logger.log(Level.FINER, "Unable to read PJA file with name: " + e.getMessage(), e);
            return false;
        }
        finally {
            saxHandler = null;
        }
    }

    /**
     * Nothing is written unless the spoolLocally setting is on and the job's status is not
     * STATUS_NOT_PERSISTED. Write errors are logged at FINE and not rethrown.
     */
    protected void writePJAFile(DocumentInfo job) {
        try {
            boolean fSpoolLocallyEnabled = ConfigManager.getStore().getBoolean(ConfigSettings.spoolLocally);
            if (fSpoolLocallyEnabled && job.status != DocumentInfo.STATUS_NOT_PERSISTED.shortValue()) {
                job.saveToFile(job.getPjaFile());
            }
        }
        catch (Exception e) {
            Logger.log(Level.FINE, "Unable to write PJA file with name: " + e.getMessage(), e);
        }
    }
}
