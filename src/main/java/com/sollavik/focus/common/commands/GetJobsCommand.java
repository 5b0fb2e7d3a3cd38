/*
 * Answers a job-listing request. It gathers jobs from the job store and filters each one by owner,
 * recipient, credentials or release code, completion state and age. It sorts the result by
 * sortField and renders it as a plain parameter string, a buffered XML document or an XML stream.
 * Each of the three output methods first runs checkCredentials(). On a director core it may then
 * trigger a collector rescan, and it queries every entry of printerURI when that array is
 * non-empty, otherwise printerName alone. getRequestString builds the client side of the same
 * command from the values given to the setters.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.SortComparator;
import com.sollavik.focus.common.jobs.JobQuery;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Holds the request's filter values. The printer, credential, release-code and scan-wait values
 * used below come from the superclass chain.
 */
public class GetJobsCommand extends JobsCommand {
    private String  jobOwner        = null;
    private String  jobRecipient    = null;
    /**
     * Null applies no completion filter. "completed", in any case, keeps only completed jobs, and
     * any other non-null text keeps only jobs that are not completed.
     */
    private String  whichJobs       = null;
    /**
     * Only the exact string "true" limits the listing to the caller's own jobs. Any other non-null
     * value skips the credential checks, and null applies the credential or release-code checks
     * described in acceptJob().
     */
    private String  myJobs          = null;
    /**
     * Kept as text and parsed separately by each output method and by getRequestString. Null or
     * unparseable text means no cap, and a negative number becomes zero.
     */
    private String  limit           = null;
    /**
     * In seconds. A positive value rejects jobs received fewer than this many seconds ago, and
     * zero or a negative value disables the check.
     */
    private int     jobAge          = 0;
    /**
     * Passed to a new SortComparator in both listing paths, so the single-printer and
     * multi-printer results follow the same order.
     */
    private String  sortField       = null;
    
    //    ***************************
    //    ******* Member Methods *******
    //    ***************************
    
    public void setJobOwner(String jobOwner) {
        this.jobOwner = jobOwner;
    }
    
    public String getJobOwner() {
        return this.jobOwner;
    }
    
    public void setJobRecipient(String jobRecipient){
        this.jobRecipient = jobRecipient;
    }
    
    /**
     * Returns the jobRecipient field, which getRequestString() sends under the jobRecipient
     * parameter name.
     */
    public String getJobRecipient(){
        return this.jobRecipient;
    }
    
    public void setWhichJobs(String whichJobs) {
        this.whichJobs = whichJobs;
    }
    
    public String getWhichJobs() {
        return this.whichJobs;
    }
    
    public void setMyJobs(String myJobs) {
        this.myJobs = myJobs;
    }
    
    public String getMyJobs() {
        return this.myJobs;
    }
    
    public void setLimit(String limit) {
        this.limit = limit;
    }
    
    public String getLimit() {
        return this.limit;
    }
    
    public void setJobAge(int seconds) {
        this.jobAge = seconds;
    } // age in seconds
    
    public int getJobAge() {
        return this.jobAge;
    }
    
    public void setSortField(String sortField) {
       this.sortField = sortField;
    }
    
    public String getSortField() {
       return this.sortField;
    }
    
    /**
     * getDocumentsInfo() must check all the printers and return a list of all matching jobs.
     */
    public DocumentInfo[] getDocumentsInfo() {
        Logger.log(Level.FINEST,"This is getDocumentsInfo( void )");
        
        // With no printer list this returns an empty array. The single-printer overload returns
        // null in the matching case, so callers test for both.
        if (printerURI == null) {
            Logger.log(Level.FINER,"printerURI is null, so there can be no jobs for this command; returning empty job list");
            DocumentInfo[] empty = new DocumentInfo[0];
            return empty;
        }
        
        // Keyed by jobId, so a job found under more than one printer URI is listed once, and a
        // later duplicate replaces the earlier entry.
        Map<Integer,DocumentInfo> docMap = new HashMap<Integer,DocumentInfo>();
        
        for (String thisPrinter : printerURI) {
            if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
                Logger.log(Level.FINER, "Looking for jobs for printer: " + thisPrinter);
            }
            // The overload has already filtered and sorted its list. The acceptJob() check below
            // runs again before the merge, and the per-printer order is lost in the map.
            DocumentInfo[] list = getDocumentsInfo(thisPrinter);
            if (list == null) {
                // no jobs for this printer; nothing to do!
                Logger.log(Level.FINER, "thisPrinter has no jobs!");
            } else {
                Logger.log(Level.FINER, "thisPrinter has some jobs, count: " + list.length);
                for (int i = 0; i < list.length; i++) {
                    if (acceptJob(list[i])) {
                        docMap.put(list[i].jobId, list[i]);
                    } else {
                        Logger.log(Level.FINER, "Did not accept job for reporting: " + list[i].jobId);
                    }
                }
            }
        } // end of for (printers)
        
        // Returns a zero-length array rather than null when every printer came back empty or every
        // job was rejected.
        if (docMap.size() == 0) {
            DocumentInfo[] empty = new DocumentInfo[0];
            return empty;
        }
        // HashMap iteration order is arbitrary, so the merged values must be sorted again to give
        // one ordered list across printers.
        List<DocumentInfo> tempList = new ArrayList<DocumentInfo>(docMap.values());
        Collections.sort(tempList, new SortComparator(sortField));
        DocumentInfo[] allJobs = tempList.toArray(new DocumentInfo[0]);
        return allJobs;
    }
    
    /**
     * Fetches the jobs of one printer ("*" or an empty name for all printers), filters them through acceptJob() and
     * returns them sorted, or null when there are none.
     */
    public DocumentInfo[] getDocumentsInfo(String searchPrinter) {
        // Sent jobs are left out of named-printer queries. The all-printers call below passes
        // false for the same purpose.
        boolean includeSent = false; 
        
        Logger.log(Level.FINEST,"Getting DocumentsInfo for printer: " + searchPrinter);
        
        if (searchPrinter == null) {
            Logger.log(Level.FINER, "Printer name is null, so no documents can match; returning null job list.");
            return null;
        }
        
        List<DocumentInfo> allJobs = null;
        // "*" or an empty name uses the getJobs overload without a query, covering every printer.
        if (searchPrinter.equals("*") || searchPrinter.equals("")) {
            // All printers.
            allJobs = PJAFileWriterLocator.getPJAFileWriter().getJobs(false);
        } else {
            JobQuery printerQuery = new JobQuery(searchPrinter);
            allJobs = PJAFileWriterLocator.getPJAFileWriter().getJobs(printerQuery, includeSent);
        }
        
        // Null is returned when the store yields null or an empty list. This differs from the case
        // where filtering later removes every job, which yields a zero-length array.
        if (allJobs == null || allJobs.size() == 0) {
            // no jobs for this printer; return null job list
            Logger.log(Level.FINER, "Could not fetch any documents; returning null job list.");
            return null;
        }
        
        // we'll log number of jobs only when level is finer...
        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
           Logger.log(Level.FINER, "first search matched some documents, count: " + allJobs.size());
        }
        
        // Removal goes through the iterator so the list can shrink while it is being walked. On a
        // director core only the request filters apply, while other cores also require a data
        // file.
        if (AppEnvironment.isDirectorCore()) {
            Iterator<DocumentInfo> jobs = allJobs.iterator();
            
            // remove jobs that don't pass the job list filters
            while (jobs.hasNext()) {
                DocumentInfo currJob = jobs.next();
                if (acceptJob(currJob) == false) {
                    jobs.remove();
                }
            }
        } else {
            // also drop jobs without a data file
            Iterator<DocumentInfo> jobs = allJobs.iterator();
            while (jobs.hasNext()) {
                DocumentInfo currJob = jobs.next();
                if (acceptJob(currJob) == false || currJob.hasDataFile() == false) {
                    jobs.remove();
                }
            }
        }
        
        // Sorting after filtering means only the jobs being returned are compared.
        Collections.sort(allJobs, new SortComparator(sortField));
        DocumentInfo[] jobArray = allJobs.toArray(new DocumentInfo[0]);
        return jobArray;
    }
    
    /**
     * Decides whether one job is reported and returns false at the first failed check. myJobs
     * selects one of three identity checks, and every path that passes then applies the whichJobs
     * and jobAge filters.
     */
    private boolean acceptJob(DocumentInfo doc) {
        if (this.myJobs != null) {
            // The comparison is exact and case-sensitive, so "TRUE" or "yes" fall into the else
            // branch, which makes no credential check.
            if (myJobs.equals("true")) {
                Logger.log(Level.FINEST,"my-jobs is TRUE");
                // specific to this user
                String userName = credentials.username;
                // An absent or empty user name rejects every job, so myJobs=true without a user
                // name lists nothing.
                if (userName == null || userName.length() == 0) {
                    return false;
                } else {
                    if (!doc.userEmail.equals(userName)) return false;
                }
            } else {
                Logger.log(Level.FINEST,"my-jobs is FALSE");
                // match the given jobOwner/jobRecipient, if present
                if (this.jobOwner != null && this.jobOwner.length() > 0) {
                    if (!this.jobOwner.equals(doc.userEmail)) return false;
                }
                if (this.jobRecipient != null && this.jobRecipient.length() > 0) {
                    if (!this.jobRecipient.equals(doc.deliverToID)) return false;
                }
                // No credential check is made in this branch. On a director core the job must
                // still match the release code.
                if (AppEnvironment.isDirectorCore()) {
                    if (!doc.matchesRecipient(releaseCode)) return false;
                }
            }
        } else {
            Logger.log(Level.FINEST,"my-jobs was not sent.");
            // match the given jobOwner/jobRecipient, if present
            if (this.jobOwner != null && this.jobOwner.length() > 0) {
                if (!this.jobOwner.equals(doc.userEmail)) return false;
            }
            if (this.jobRecipient != null && this.jobRecipient.length() > 0) {
                if (!this.jobRecipient.equals(doc.deliverToID)) return false;
            }
            
            // either user/pwd, or releaseCode if present
            if (this.releaseCode == null || releaseCode.length() == 0) {
                if (!validateCredentials()) {
                    return false;
                }
            }
            else if (credentials != null && credentials.hasBothFields()) {
                if (!validateCredentials() || !doc.matchesRecipient(releaseCode)) {
                    return false;
                }
            }
            else if (!doc.matchesRecipient(releaseCode)) {
                return false;
            }
        }
        
        if(AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)){
        	Logger.log(Level.FINEST, "which-jobs is: " + this.whichJobs);
        }
        // For example, whichJobs="Completed" keeps only completed jobs because case is ignored,
        // while whichJobs="pending" or any other non-null text keeps only jobs that are not
        // completed.
        if (this.whichJobs != null && this.whichJobs.equalsIgnoreCase("completed") && !doc.isCompleted()) {
            return false;
        } else if (this.whichJobs != null && !this.whichJobs.equalsIgnoreCase("completed") && doc.isCompleted()) {
            return false;
        }
        
        // For example, jobAge=300 rejects a job received 120 seconds ago and accepts one received
        // 300 seconds ago or earlier.
        if (this.jobAge > 0 && doc.getSecondsSinceReceived() < this.jobAge) {
            return false;
        }
        
        // if we make it to there, then accept job to report
        return true;
    }
    
    // COMMAND.PROCESS()
    @Override
    protected void processPlain() {
    	// check the credentials first...
        String response = checkCredentials();
        // A non-null result names a config entry whose plain response becomes the whole reply, and
        // nothing else is appended.
        if (response != null) {
            responseString = AppEnvironment.getConfigObject(response).toPlainResponse();
            return;
        }
        
        StringBuilder buffer = new StringBuilder(4096); // arbitrarily 4k, will grow if needed
        // IPP commands skip this validateCredentials() call, though acceptJob() may still call it
        // for each job when no release code is set.
        if (!this.getIsIPPCommand() && !validateCredentials()) {
            buffer.append(AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse());
        } else {
            // On a director, ask the collector to rescan when a job-scan-wait value was given.
            if (AppEnvironment.isDirectorCore() && this.jobScanWait > -1) {
                triggerCollectorRescan(this.jobScanWait, this.releaseCode);
            }
            
            // With printer URIs, query all of them; otherwise only the named printer.
            DocumentInfo[] jobList = null;
            // An empty printerURI array is treated like a null one, so only printerName is
            // queried.
            if (printerURI != null && printerURI.length > 0) {
                jobList = getDocumentsInfo();
            } else {
                jobList = getDocumentsInfo(printerName);
            }
            
            // now, if there were no jobs, just return an empty job response
            if (jobList == null || jobList.length == 0) {
                // Fields in this plain format are joined with '?', as in return_code=0?num_jobs=0.
                buffer.append("return_code=0");
                buffer.append("?num_jobs=0");
            }
            else {
                // some jobs were returned
                
                // determine max number of jobs to return; take all if not set
                Logger.log(Level.FINEST,"about to get limit value...");
                // For example, with 12 jobs, limit="5" lists 5, while limit=null or "abc" throws
                // NumberFormatException in parseInt and lists all 12. limit="-3" becomes 0, giving
                // num_jobs=0 and no job entries.
                int maxNumJobs = 0;
                try {
                    maxNumJobs = Integer.parseInt(this.limit);
                } catch (NumberFormatException e) {
                    maxNumJobs = jobList.length;
                }
                if (maxNumJobs < 0) maxNumJobs = 0;
                
                if(AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)){
                	Logger.log(Level.FINEST, "using limit: " + limit);
                	Logger.log(Level.FINEST, "using limitVal: " + maxNumJobs);
                }
                
                buffer.append("return_code=0");
                // num_jobs reports the number of entries actually appended, which is the smaller
                // of the job count and the limit.
                int numToAppend = jobList.length > maxNumJobs ? maxNumJobs : jobList.length;
                buffer.append("?num_jobs=");
                buffer.append(numToAppend);
                // Each job's text comes from toParamStringWithSuffix, which receives the job's
                // zero-based position.
                for (short i = 0; i < jobList.length && i < maxNumJobs; i++) {
                    buffer.append(jobList[i].toParamStringWithSuffix(i));
                }
            }
        }
        
        responseString = buffer.toString();
    }
    
    // COMMAND.PROCESS()
    @Override
    protected void processXML() {
        // the XML response is always UTF-8
        responseEncoding = "utf-8";
        // Any exception in the body is logged only, leaving responseString as it was before this
        // call. responseEncoding is already set at that point.
        try {
            Logger.log(Level.FINEST,"This is processXML...");
            StringBuilder buffer = new StringBuilder(4096);
            buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

            Logger.log(Level.FINEST,"about to validateCredentials()...");
            // The declaration is appended before the credential check, so an error element from
            // addErrorResponseXML follows it in the same buffer.
            String response = checkCredentials();
            if (response == null) {
                // On a director, ask the collector to rescan when a job-scan-wait value was given.
                if (AppEnvironment.isDirectorCore() && this.jobScanWait > -1) {
                    triggerCollectorRescan(this.jobScanWait, this.releaseCode);
                }
                
                // With printer URIs, query all of them; otherwise only the named printer.
                DocumentInfo[] jobList = null;
                if (printerURI != null && printerURI.length > 0) {
                    jobList = getDocumentsInfo();
                } else {
                    jobList = getDocumentsInfo(printerName);
                }
                
                // The empty reply is a root element named after commandName that holds only
                // numJobs set to 0.
                if (jobList == null || jobList.length == 0) {
                    // no jobs
                    buffer.append("<");
                    buffer.append(commandName);
                    buffer.append(" ");
                    buffer.append(getServerVersionAttribute());
                    buffer.append(" returnCode=\"0\">");
                    buffer.append("\r\n");
                    buffer.append("  <numJobs>0</numJobs>");
                    buffer.append("\r\n");
                    buffer.append("</");
                    buffer.append(commandName);
                    buffer.append(">");
                } else {
                    Logger.log(Level.FINER,"In GetJobsCommand.processXML(), documentList.length is: " + jobList.length);
                    
                    // check the limit, if present
                    Logger.log(Level.FINEST,"limit string is: " + this.limit);
                    // The limit rules match processPlain: unparseable or null text lists every
                    // job, and a negative value lists none.
                    int maxNumJobs = 0;
                    try {
                        maxNumJobs = Integer.parseInt(this.limit);
                    } catch (NumberFormatException e) {
                        maxNumJobs = jobList.length;
                    }
                    if (maxNumJobs < 0) maxNumJobs = 0;

                    if(AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)){
                    	Logger.log(Level.FINEST, "using limit: " + limit);
                    	Logger.log(Level.FINEST, "using limitVal: " + maxNumJobs);
                    }

                    // some jobs returned
                    buffer.append("<");
                    buffer.append(commandName);
                    buffer.append(" ");
                    buffer.append(getServerVersionAttribute());
                    buffer.append(" returnCode=\"0\" >");
                    buffer.append("\r\n");
                    // numJobs carries the count actually listed, not the full number of matches.
                    buffer.append(TextUtil.formatXMLElement("numJobs", Integer.toString(jobList.length > maxNumJobs ? maxNumJobs : jobList.length)));
                    
                    Logger.log(Level.FINER,"reporting some jobs, count: " + maxNumJobs);
                    
                    // Each JobInfo carries its zero-based index and the data-version attribute for
                    // that job. Its inner fields are written by JobCommand.formatJobAttributesXML.
                    for (int i = 0; i < jobList.length && i < maxNumJobs; i++) {
                        buffer.append("<JobInfo index=\"");
                        buffer.append(i);
                        buffer.append("\" ");
                        buffer.append(getDataVersionAttribute(jobList[i]));
                        buffer.append(">");
                        buffer.append("\r\n");
                        
                        // add all fields inside tag
                        JobCommand.formatJobAttributesXML(buffer, jobList[i]);

                        buffer.append("</JobInfo>");
                        buffer.append("\r\n");
                    }
                    
                    buffer.append("</");
                    buffer.append(commandName);
                    buffer.append(">");
                    buffer.append("\r\n");
                }
            } else {
                addErrorResponseXML(commandName, response, buffer);
            }
            
            responseString = buffer.toString();
            Logger.log(Level.FINEST, "leaving processXML.");
            
        } catch (Exception e) {
            Logger.log(Level.FINER,"During GetJobsCommand.processXML(), caught exception: " + e.getClass().getName() + " - " + e.getMessage());
        }
    }


    @Override
    public String getRequestString() {
        // A command ID is set before it is read into the commandID parameter.
        setCommandID();
        StringBuilder buffer = new StringBuilder(1024);
        buffer.append("fcsAPIfunc=" + this.commandName);
        buffer.append(this.appendParameter("clientSWVer", this.serverVersion));
        buffer.append(this.appendParameter("commandID", this.getCommandID().toString()));
        // Only printerName is sent as printerURI. The printerURI array used by the listing methods
        // is not included.
        if(this.getPrinterName() != null && this.getPrinterName().length() > 0){
        	buffer.append(this.appendParameter("printerURI", this.getPrinterName()));
        }
        if(this.getJobOwner() != null && this.getJobOwner().length() > 0){
            buffer.append(this.appendParameter("jobOwner", this.getJobOwner()));
        }
        if(this.getJobRecipient() != null && this.getJobRecipient().length() > 0){
            buffer.append(this.appendParameter("jobRecipient", this.getJobRecipient()));
        }
        if(this.getMyJobs() != null && this.getMyJobs().length() > 0){
            buffer.append(this.appendParameter("myJobs", this.getMyJobs()));
        }
        if(this.getWhichJobs() != null && this.getWhichJobs().length() > 0){
            buffer.append(this.appendParameter("whichJobs", this.getWhichJobs()));
        }
        if(this.getCredentials() != null){
            if(this.getCredentials().username != null && this.getCredentials().username.length() > 0){
                // The user name and password pass through safeURLEncoder. The other values are
                // appended as given.
                buffer.append(this.appendParameter("userName", safeURLEncoder(this.getCredentials().username)));
            }
            if(this.getCredentials().password != null && this.getCredentials().password.length() > 0){
                buffer.append(this.appendParameter("password", safeURLEncoder(this.getCredentials().password)));
            }
        }
        if(this.getReleaseCode() != null && this.getReleaseCode().length() > 0){
            buffer.append(this.appendParameter("releaseCode", this.getReleaseCode()));
        }
        // ippCommand is always sent, as either "true" or "false".
        buffer.append(this.appendParameter("ippCommand", this.getIsIPPCommand() ? "true" : "false"));
        // For example, limit "10" sends limit=10, while null, "0", "-2" or "abc" leave the limit
        // parameter out.
        int limitValue = 0;
    	try {
    		limitValue = Integer.parseInt(this.limit);
    	} catch (NumberFormatException e) {
    		// ignore and use zero as default
    	}
        if(limitValue > 0){
            buffer.append(this.appendParameter("limit", this.limit));
        }
        // A timeout of zero or less is not sent.
        if(this.timeout > 0){
            buffer.append(this.appendParameter("timeout", Integer.toString(this.timeout)));
        }
        return buffer.toString();
    }


    /**
     * streamResponse
     * 
     * Streams the XML response through the given OutputStream, including optional HTTP headers. Encoding 2 wraps the
     * output in GZIP; any encoding other than 0 or 2 is treated as 0 (none).
     */
    public void streamResponse(boolean includeHeader, String httpVersion, String command, boolean keepAliveEnabled, boolean chunked, OutputStream out, int enc, String contentCharset) throws IOException {
        Logger.log(Level.FINEST,"This is streamResponse.");
        
        // check encoding is supported: 0 = none, 2 = gzip
        int encoding = enc;
        // The normalized value, not enc, is what reaches the header writer, so the header and the
        // body agree on the encoding.
        if (enc != 0 && enc != 2) {
            // force no encoding
            encoding = 0;
        }
        
        // write-out the header, if present
        if (includeHeader) {
            HttpUtil.writeResponseHeader(httpVersion, command, chunked, out, encoding, contentCharset);
            // The blank line ends the HTTP header block before the body starts.
            out.write("\r\n".getBytes());
        }
        
        // if we're going to be sending compressed output, wrap the original output stream
        OutputStream actual = out;
        if (encoding == 2) {
            // Only the body is compressed. The headers above were written to the raw stream before
            // this wrapper existed.
            actual = new GZIPOutputStream(out, 32768);
        }
        
        try {
            // first, write the header information, with encoding set as UTF-8
    		actual.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
    		
    		Logger.log(Level.FINEST,"about to validateCredentials()...");
            // Credentials are checked only after the header and the XML declaration are written,
            // so an error still arrives as a normal XML body.
            String response = checkCredentials();
            if (response == null) {
                
                // On a director, ask the collector to rescan when a job-scan-wait value was given.
                if (AppEnvironment.isDirectorCore() && this.jobScanWait > -1) {
                    triggerCollectorRescan(this.jobScanWait, this.releaseCode);
                }
                
                // With printer URIs, query all of them; otherwise only the named printer.
                DocumentInfo[] jobList = null;
                if (printerURI != null && printerURI.length > 0) {
                    jobList = getDocumentsInfo();
                } else {
                    jobList = getDocumentsInfo(printerName);
                }
                
                if (jobList == null || jobList.length == 0) {
                    // no jobs
                    actual.write("<".getBytes());
                    actual.write(commandName.getBytes());
                    actual.write(" ".getBytes());
                    actual.write(getServerVersionAttribute().getBytes());
                    actual.write(" returnCode=\"0\">".getBytes());
                    actual.write("\r\n".getBytes());
                    actual.write("  <numJobs>0</numJobs>".getBytes());
                    actual.write("\r\n".getBytes());
                    actual.write("</".getBytes());
                    actual.write(commandName.getBytes());
                    actual.write(">".getBytes());
                } else {
                    Logger.log(Level.FINER,"In GetJobsCommand.streamResponse(), documentList.length is: " + jobList.length);
                    
                    // check the limit, if present
                    Logger.log(Level.FINEST,"limit string is: " + this.limit);
                    int maxNumJobs = 0;
                    try {
                        maxNumJobs = Integer.parseInt(this.limit);
                    } catch (NumberFormatException e) {
                        maxNumJobs = jobList.length;
                    }
                    if (maxNumJobs < 0) maxNumJobs = 0;

                    if(AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)){
                    	Logger.log(Level.FINEST, "using limit: " + limit);
                    	Logger.log(Level.FINEST, "using limitVal: " + maxNumJobs);
                    }

                    // some jobs returned
                    actual.write("<".getBytes());
                    actual.write(commandName.getBytes());
                    actual.write(" ".getBytes());
                    actual.write(getServerVersionAttribute().getBytes());
                    actual.write(" returnCode=\"0\" >".getBytes());
                    actual.write("\r\n".getBytes());
                    actual.write(TextUtil.formatXMLElement("numJobs", Integer.toString(jobList.length > maxNumJobs ? maxNumJobs : jobList.length)).getBytes());
                    
                    Logger.log(Level.FINER,"reporting some jobs, count: " + maxNumJobs);
                    
                    // Each job is written inside a JobInfo element carrying its index and
                    // data-version attribute.
                    for (int i = 0; i < jobList.length && i < maxNumJobs; i++) {
                        actual.write("<JobInfo index=\"".getBytes());
                        actual.write(Integer.toString(i).getBytes());
                        actual.write("\" ".getBytes());
                        actual.write(getDataVersionAttribute(jobList[i]).getBytes());
                        actual.write(">".getBytes());
                        actual.write("\r\n".getBytes());
                        // Job content is encoded explicitly as UTF-8. The other writes use
                        // getBytes() without a charset, which applies the platform default.
                        actual.write(jobList[i].toDisplayString().getBytes("utf-8"));
                        actual.write("</JobInfo>".getBytes());
                        actual.write("\r\n".getBytes());
                        // Flushing after each JobInfo pushes each job toward the client as it is
                        // written, not only at the end.
                        actual.flush();
                    }
                    
                    actual.write("</".getBytes());
                    actual.write(commandName.getBytes());
                    actual.write(">".getBytes());
                    actual.write("\r\n".getBytes());
                }
            } else {
                // return the error
            	StringBuilder buffer = new StringBuilder(128);
                addErrorResponseXML(commandName, response, buffer);
                actual.write(buffer.toString().getBytes());
            }
            
            actual.flush();
            // Closing the GZIP wrapper finishes the compressed data. The raw stream is then closed
            // as well.
            if (encoding == 2) {
                actual.close();
            }
            out.close();
            
        } catch (Exception e) {
            // Exceptions inside the body are logged rather than rethrown. A failure while writing
            // the header happens before this try block and propagates as an IOException.
            Logger.log(Level.FINER,"During GetJobsCommand.streamResponse(), caught Exception: " + e.getClass().getName() + " - " + e.getMessage());
        }

        Logger.log(Level.FINEST, "streamResponse done.");
    }
    
}
