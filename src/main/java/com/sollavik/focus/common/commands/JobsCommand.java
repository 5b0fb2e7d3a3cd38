package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.Credentials;

import java.util.StringTokenizer;

/**
 * Subclass of <code>FocusCommand</code> that has fields relating to
 * commands that act on one or more jobs.
 **/
public abstract class JobsCommand extends FocusCommand {

   /** A constant to define an ID of an invalid job; the
        <code>jobURI</code> held no parsable numeric jobID. **/
   public final static Integer INVALID_JOB_ID = new Integer(-1);

   /** A constant to define an invalid printer; the
        <code>jobURI</code> was malformed. **/
   public final static String INVALID_PRINTER_URI = "<invalid printer uri>";

   /** Array of jobURI Strings identifying the jobs to operate upon.
   Individual jobURI's have the following syntax:
   <printerPath>/job-<jobID> **/
   protected String[] jobURI;

   /** Array of printer URI strings (<printerPath>). **/
   protected String[] printerURI;

   /** Array of job IDs corresponding to jobURI. Where a jobURI is
   malformed such that no jobID can be parsed out,
   <code>JobsCommand.INVALID_JOB_ID</code> is entered into
   the array. **/
   protected Integer[] jobID;

   /** Array of PTIDs corresponding to the given jobs. **/
   protected String[] PTID;

   /** The name of the printer that is the source of jobIDs. **/
   protected String printerName;

   /**
    * Empty argument constructor.
    */
   public JobsCommand() {
      jobURI = null;
      printerURI = null;
      jobID = null;
      PTID = null;
   }

   /**
    * Creates the command from job URIs; printer URIs and job IDs
    * are parsed out of them.
    * 
    * @param jobURI contains job URIs
    */
   public JobsCommand(String[] jobURI) {

      // The array is kept as given, not copied. printerURI and jobID are derived from this same
      // array, so index i in all three arrays refers to the same job.
      this.jobURI = jobURI;
      PTID = null;

      // For example, "/printers/p1/job-42" gives the printer URI "/printers/p1" and the job ID 42.
      printerURI = parsePrinterURIs(jobURI);
      jobID = parseJobIDs(jobURI);
   }


   /**
    * Constructor to create a <code>JobsCommand</code> from
    * printer URIs and job numbers.
    * 
    * @param printerURI the printerURIs to contruct a command from
    * @param jobID the jobIDs that correspond to the printerURIs
    */
   public JobsCommand(String[] printerURI, Integer[] jobID) {
      this.printerURI = printerURI;
      this.jobID = jobID;
      PTID = null;

      // This is the reverse of the parse above: "/printers/p1" with 7 gives "/printers/p1/job-7".
      jobURI = formatJobURIs(printerURI, jobID);
   }


   /**
    * Constructor to create a <code>JobsCommand</code> from PTIDs
    * and credentials.
    * 
    * @param PTID a String array of ids
    * @param credentials the credentials for the command
    */
   public JobsCommand(String[] PTID, Credentials credentials) {
      // In this form jobURI is never set, so jobs are identified only by PTID.
      super(credentials);
      printerURI = null;
      jobID = null;
      this.PTID = PTID;
   }


   /**
    * Return <code>jobURI</code> to client.
    * 
    * @return String[] of jobURIs
    */
   public String[] getJobURIs() {
      return jobURI;
   }


   /**
    * Return <code>printerURI</code> to client.
    * 
    * @return String[] of printer URIs
    */
   public String[] getPrinterURIs() {
      return printerURI;
   }


   /**
    * Return <code>jobID</code> to client.
    * 
    * @return Integer[] - a list of job IDs
    */
   public Integer[] getJobIDs() {
      return jobID;
   }


   /**
    * Return <code>PTID</code> to client.
    * 
    * @return String[] ids for jobs
    */
   public String[] getPTIDs() {
      return PTID;
   }


   /**
    * Get the name of the source of jobIDs.
    * 
    * @return String - source of jobIDs
    */
   public String getPrinterName() {
      return printerName;
   }


   /**
    * Set the name of the source of jobIDs.
    * 
    * @param printerName the printer name to set
    */
   public void setPrinterName(String printerName) {
      this.printerName = printerName;
   }


   /**
    * Set the printerURIs. Keep in mind that jobURI's
    * will not be reconstructed in this case.
    * 
    * @param printerURI a String array of printer uris
    */
   public void setPrinterURIs(String[] printerURI) {
      // jobURI and jobID are left as they were, so after this call the three arrays may no longer
      // describe the same jobs.
      this.printerURI = printerURI;
   }


   /**
    * Returns a String containing a semicolon delimited list
    * of all printer URIs in this job command.
    * 
    * @return String, or null if there are no printer URIs
    */
   public String getPrinterNames() {
      if (printerURI == null) {
         return null;
      }

      // 32 characters per URI is only a starting capacity; the builder grows as needed.
      StringBuilder names = new StringBuilder(printerURI.length * 32);

      // The separator goes only between entries, so an empty array gives "" rather than null.
      for (int i = 0; i < printerURI.length; i++) {
         if (i > 0) {
            names.append(";");
         }
         names.append(printerURI[i]);
      }

      return names.toString();
   }


   /**
    * Returns a String containing a semicolon delimited list
    * of the given printer URIs.
    * 
    * @param printerURIs a String array of printer URIs
    * @return String, or null if printerURIs is null
    */
   public static String getPrinterNames(String[] printerURIs) {
      if (printerURIs == null) {
         return null;
      }

      StringBuilder names = new StringBuilder(printerURIs.length * 32);

      for (int i = 0; i < printerURIs.length; i++) {
         if (i > 0) {
            names.append(";");
         }
         names.append(printerURIs[i]);
      }

      return names.toString();
   }


   /**
    * Parse the semicolon delimited set of printer URIs into an array.
    * A leading '/' is stripped from each entry.
    * 
    * @param uriList a semicolon delimited String of uri's to parse
    * @return String[] - the array of printer URIs
    */
   public static String[] getPrinterURIs(String uriList) {
      // Null or empty input gives a zero-length array, never null.
      if ((uriList == null) || (uriList.length() == 0)) {
         return new String[0];
      }

      String[] printerUris = null;

      // With no ';' the whole string is one entry and the tokenizer is not used.
      if (uriList.indexOf(";") > -1) {
         // StringTokenizer skips empty tokens, so "a;;b" gives two entries. countTokens()
         // therefore sizes the array exactly.
         StringTokenizer st = new StringTokenizer(uriList, ";", false);
         printerUris = new String[st.countTokens()];

         int i = 0;

         while (st.hasMoreTokens()) {
            String nextToken = st.nextToken().trim();
            // Each token is trimmed before its leading '/' is removed, and only one '/' is
            // removed.
            printerUris[i++] = (nextToken.length() > 0 && nextToken.charAt(0) == '/') ? nextToken.substring(1) : nextToken;
         }
      } else {
         printerUris = new String[1];
         // Here the '/' is checked before trimming, so " /a" keeps its slash, unlike the same
         // value in the multi-entry branch.
         printerUris[0] = (uriList.charAt(0) == '/') ? uriList.substring(1).trim() : uriList.trim();
      }

      return printerUris;
   }


   /**
    * Parse a JobsCommand array of jobURIs, and return an array of printerURI's.
    * NOTE: No validation of these URI's is performed for existence.
    *
    * @param  urlsToParse the job URIs to parse
    * @return String[] the printer URIs, one per job URI
    */
   protected String[] parsePrinterURIs(String[] urlsToParse) {
      if ((urlsToParse == null) || (urlsToParse.length == 0)) {
         return new String[0];
      }

      String[] printerUris = new String[urlsToParse.length];
      int length = urlsToParse.length;

      for (int i = 0; i < length; i++) {
         if (urlsToParse[i].length() > 0) {
            // lastIndexOf is used so a printer path that itself contains "/job-" keeps it:
            // "a/job-1/job-2" gives the printer "a/job-1".
            int jobLoc = urlsToParse[i].lastIndexOf("/job-");
            if (jobLoc < 0) {
               printerUris[i] = INVALID_PRINTER_URI;
            } else {
               printerUris[i] = urlsToParse[i].substring(0, urlsToParse[i].lastIndexOf("/job-"));
            }
         } else {
            printerUris[i] = INVALID_PRINTER_URI;
         }
      }

      return printerUris;
   }


   /**
    * Parse a JobsCommand array of jobURIs, and return an array of jobID's.
    * NOTE: Validation of the jobURI isn't performed exhaustively; it is
    * checked to see if <code>"/job-"</code> appears in the <code>String</code>.
    * If not, then an <code>INVALID_JOB_ID</code> is parsed for that jobID.
    *
    * @param  urlsToParse the job URIs to parse
    * @return Integer[] the job IDs, one per job URI
    */
   protected Integer[] parseJobIDs(String[] urlsToParse) {
      if ((urlsToParse == null) || (urlsToParse.length == 0)) {
         return new Integer[0];
      }

      Integer[] jobIds = new Integer[urlsToParse.length];
      int length = urlsToParse.length;

      for (int i = 0; i < length; i++) {
         if (urlsToParse[i].length() > 0) {
            // This matches the split in parsePrinterURIs, so the printer URI and the ID of an
            // entry come from the same "/job-".
            int jobLoc = urlsToParse[i].lastIndexOf("/job-");
            if (jobLoc < 0) {
               jobIds[i] = INVALID_JOB_ID;
            } else {
               try {
                  // 5 is the length of "/job-". "p/job-42" gives 42. "p/job-" and "p/job-x" throw
                  // NumberFormatException and become INVALID_JOB_ID below.
                  jobIds[i] = new Integer(urlsToParse[i].substring(urlsToParse[i].lastIndexOf("/job-") + 5));
               } catch (Exception e) {
                  jobIds[i] = INVALID_JOB_ID;
               }
            }
         } else {
            jobIds[i] = INVALID_JOB_ID;
         }
      }

      return jobIds;
   }


   /**
    * Format a JobsCommand array of printerURIs, and jobID's to return an
    * array of job URI's. NOTE: printerURIs and jobID's must both exist and have
    * the same number of elements in order to construct jobURI's. If either condition
    * is not met, an empty array is returned.
    * 
    * @param  printerUris the printer uris to format
    * @param  jobIds the job IDs to format
    * @return String[] - results of formatting
    */
   protected String[] formatJobURIs(String[] printerUris, Integer[] jobIds) {

      // A null array or a length mismatch gives an empty array, not null, so callers get no
      // partial pairing.
      if ((printerUris == null) || (jobIds == null)) {
         return new String[0];
      }

      if (printerUris.length != jobIds.length) {
         return new String[0];
      }

      int length = printerUris.length;
      String[] jobUris = new String[length];

      for (int i = 0; i < length; i++) {
         jobUris[i] = printerUris[i] + "/job-" + jobIds[i].toString().trim();
      }

      return jobUris;
   }
}
