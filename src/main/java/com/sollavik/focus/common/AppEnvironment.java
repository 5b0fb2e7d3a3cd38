/*
 * Holds process-wide environment facts and services for the Listener and Director VMs. These cover
 * the locale and localized text, the working and program-data directories, OS and VM-role checks,
 * and version, license and help-URL values read from the ConfigManager store. It also handles
 * local IP lookup, sequence numbers and a busy-slot counter. Most state is static and cached on
 * first use, while the single instance comes from getInstance, whose first call sets DNS cache
 * lifetimes and verifies that the working directory is writable. Every exit path goes through
 * shutdownWithError, which flushes configuration, picks an exit code, may show an error dialog in
 * a GUI VM and ends in System.exit.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.ui.InProgressDialog;
import com.sollavik.focus.common.ui.MessageDialog;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.ErrorMessages;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.exceptions.ConfigKeyException;
import com.sollavik.serialnumber.SerialNumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class AppEnvironment
{
   /**
    * Starts at the LocaleUtils default and changes only through setLocale. It drives
    * getCommonText, getErrorMessage, getConfigObject and TimeStamp.getLocalizedDateTime.
    */
   private static Locale locale = LocaleUtils.DEFAULT_LOCALE;

   /**
    * Loaded once at class initialization with the JVM default locale, not with the locale field,
    * so later setLocale calls change neither this bundle nor the three names built from it below.
    */
   public static final TextResourceBundle uiStrings = (TextResourceBundle)
      TextResourceBundle.getBundle("com.sollavik.focus.common.UIStringsBundle", Locale.getDefault());

   /**
    * Fixed when the class loads; getPdsName instead looks the name up in the current locale on
    * every call.
    */
   public static final String pdsName = uiStrings.getText("PDSName");
   public static final String pdhName = uiStrings.getText("PDHName");
   public static final String drPrintName = uiStrings.getText("DrPrintName");
   
   public static final ResourceBundle errMsgBundle = ResourceBundle.getBundle(
      "com.sollavik.focus.common.ErrMsgBundle", Locale.getDefault());
   /**
    * Kept between 0 and 20 by acquireSlot and releaseSlot; hasCapacity reads it.
    */
   private int busyCount = 0;
   /**
    * Shared by all callers of nextSequence; the first value handed out is 1.
    */
   private static int sequenceCounter = 1;
   /**
    * Set by runWithBusyDialog. When it is true, shutdownWithError logs a programmatic shutdown and
    * forces the normal exit path with code 0.
    */
   public static boolean shuttingDown = false;
   private static boolean configValid = true;

   /**
    * Computed once by getProductCodeName and then reused; it is static, so a later version change
    * in the store is not seen.
    */
   private static String productCode = null;

   /**
    * Both directory paths are resolved lazily on first request and never recomputed afterwards.
    */
   private static String workingDirectory = null;
   private static String programDataDirectory = null;
   
   private String serverHost = null;
   private String clientId = null;

   private boolean offline = false;

   private String licenseKey = null;
   
   private String siteLabel = null;
   /**
    * Holds the upper-case labels that setSiteLabel accepts. The check upper-cases its input first,
    * so the comparison is case-insensitive.
    */
   private static final Set<String> validSiteLabels = new HashSet<String>();
   static
   {
       validSiteLabels.add("DEV");
       validSiteLabels.add("QA");
       validSiteLabels.add("INT");
       validSiteLabels.add("NEW");
       validSiteLabels.add("PROD");   // Effectively "" for the above calls.
   }
   
   private String helpVersion = null;
   
   private static AppEnvironment instance;

   /**
    * Runs only through getInstance. A failure to set a security property is swallowed so
    * construction continues, but an unwritable working directory ends the process through
    * shutdownWithError.
    */
   protected AppEnvironment()
   {
      try {
	      // Set the DNS cache lifetimes.
	      Security.setProperty("networkaddress.cache.ttl", "15");
	      // Values are in seconds: successful lookups are cached for 15 seconds, and a negative
	      // lifetime of 0 means failed lookups are not cached, so the next lookup asks again.
	      Security.setProperty("networkaddress.cache.negative.ttl", "0");
      }
      catch (Exception ex) {
    	  // Ignored.
      }
      
      // Truth checks.
      checkWorkingDirectoryWritable();
   }
   
   public static Locale getLocale()
   {
      return(locale);
   }

   /**
    * An unsupported locale is silently ignored and the previous one stays. Otherwise the
    * JOptionPane default changes too, so later option dialogs follow the new locale.
    */
   public static void setLocale(Locale newLocale)
   {
      if (LocaleUtils.isSupportedLocale(newLocale)) {
         locale = newLocale;
         JOptionPane.setDefaultLocale(locale);
      }
   }

   /**
    * Resolves the key in the "Common" strings with the current locale on each call, so unlike the
    * static name fields it follows setLocale.
    */
   public static String getCommonText(String key)
   {
      return(LocalizedStrings.getString(key, "Common", locale));
   }

   public static String getPdsName()
   {
      return(getCommonText("PDSName"));
   }

   public static String getPdhName()
   {
      return(getCommonText("PDHName"));
   }

   public static String getDrPrintName()
   {
	   return(getCommonText("DrPrintName"));
   }

   public static String getErrorMessage(String key)
   {
      return(ErrorMessages.getMessage(key, locale));
   }

   /**
    * Fetches the entry from the error-message bundle of the current locale and casts it; an entry
    * of another type throws ClassCastException.
    */
   public static ReturnStatus getConfigObject(String key)
   {
      return((ReturnStatus)ErrorMessages.getMessageBundle(locale).getObject(key));
   }

   /**
    * Get an instance of this class.
    * @return An instance of this class.
    */
   public static final AppEnvironment getInstance()
   {
      // The first call runs the constructor, whose working-directory check can exit the process
      // before anything is returned.
      if (instance == null) {
         instance = new AppEnvironment();
      }
      return instance;
   }

   /**
    * Get the system working directory.
    * @return The full path to the working directory.
    */
   public static String getWorkingDirectory()
   {
	   // The order is the working.directory.path property, then user.dir, then "./". The result is
	   // cached, so changing those properties after the first call has no effect.
	   if (workingDirectory == null) {
		   workingDirectory = System.getProperty("working.directory.path");
		   if (workingDirectory == null) {
			   workingDirectory = System.getProperty("user.dir");
		   }
		   
		   if (workingDirectory == null) {
		      workingDirectory = "./";
		   }
	   }

      return(workingDirectory);
   }
  
   public static String getProgramDataDirectory()
   {
	   // On a Windows version that isVersionVistaOrLater accepts, the registry value is tried
	   // first and then ALLUSERSPROFILE plus a fixed subpath. On any other OS, or when both are
	   // missing, the path falls back to getWorkingDirectory.
	   if (programDataDirectory == null) {
		   if (AppEnvironment.isWindowsVistaOrLater()) {
			   // Fetch the Program Data Directory path...
			   programDataDirectory = JNIWindows.getRegistryKey(
					   "Software\\SollaVik Corporation\\Print Delivery Station",
					   "Program Data Directory");
			   
			   if (programDataDirectory == null) {
				   // An unset or empty variable is skipped, so no path is built from a blank
				   // prefix.
				   String allUsersProfile = System.getenv("allusersprofile");
				   if ((allUsersProfile != null) && (allUsersProfile.length() > 0)) {
					   programDataDirectory = allUsersProfile + File.separator + 
					       "SollaVik Corporation\\PDS\\client";
				   }
			   }
		   }
		   if (programDataDirectory == null) {
			   programDataDirectory = getWorkingDirectory();
		   }
	   }

	   return(programDataDirectory);
   }

   // Alias for getProgramDataDirectory:
   public static String getAppDataDirectory()
   {
	   return(getProgramDataDirectory());
   }

   /**
    * Get a name describing the current vm core.
    * @return Core name.
    */
   public static String getVmName()
   {
      // Returns "" rather than null when vm.name is unset, so the role checks below compare safely
      // and all return false.
      if (System.getProperty("vm.name") != null)
      {
         return(System.getProperty("vm.name"));
      }

      return("");
   }
   
   public static String getOsName()
   {
	   return(System.getProperty("os.name"));
   }
   
   public static boolean isWindows()
   {	   
	   String osName = getOsName();
	   
	   if (osName == null) {
		   return(false);
	   }
	   
	   // Any os.name starting with "Windows" counts.
	   if (osName.startsWith("Windows")) {
		   return(true);
	   }
	   
	   return(false);
   }
   
   public static boolean isWindowsVistaOrLater()
   {
	   String osName = getOsName();
	   
	   if (osName == null) {
		   return(false);
	   }
	   
	   // Only names containing "Vista", "Windows 7" or "Windows Server 2008" return true; any
	   // other Windows name, such as "Windows XP", returns false.
	   if (osName.startsWith("Windows")) {
		   if (osName.indexOf("Vista") != -1) {
			   return(true);
		   }
		   else if (osName.indexOf("Windows 7") != -1) {
			   return(true);
		   }
		   else if (osName.indexOf("Windows Server 2008") != -1) {
			   return(true);
		   }
		   else {
			   return(false);			   
		   }
	   }
	   
	   return(false);
   }

   public static boolean isWindowsOs()
   {
	   return(isWindows());
   }
   
   public static boolean isListener()
   {
      // Roles come from exact, case-sensitive matches on vm.name, and the Listener check accepts
      // both the core and the GUI variant.
      return(getVmName().equals("ListenerCore") || getVmName().equals("ListenerGUI"));
   }

   public static boolean isListenerCore()
   {
      return(getVmName().equals("ListenerCore"));
   }

   public static boolean isListenerGui()
   {
      return(getVmName().equals("ListenerGUI"));
   }

   public static boolean isDirector()
   {
      return(getVmName().equals("DirectorCore") || getVmName().equals("DirectorGUI"));
   }

   public static boolean isDirectorCore()
   {
      return(getVmName().equals("DirectorCore"));
   }
   
   public static boolean isDirectorGui()
   {
      return(getVmName().equals("DirectorGUI"));
   }
   
   public static void showBusyDialog(JDialog targetDialog)
   {
      runWithBusyDialog(targetDialog);
   }

   public static void showWaitDialog(JDialog targetDialog)
   {
      runWithBusyDialog(targetDialog);
   }

   /**
    * Setting shuttingDown first makes the final shutdown log as programmatic and exit with code 0.
    * The restart task is handed the dialog as its listener, and once setVisible returns the
    * process exits through shutdown(true). showBusyDialog and showWaitDialog both delegate here.
    */
   public static void runWithBusyDialog(JDialog targetDialog)
   {
      // Mark the coming shutdown as programmatic.

      shuttingDown = true;

      InProgressDialog inProgressDialog = new InProgressDialog(targetDialog,
            uiStrings.getText("WorkingPleaseWaitMessage"),false, false);

      // Kick off an asynchronous restart...
      RestartServiceTask restartServiceTask = new RestartServiceTask(inProgressDialog);
      // Submitted before the dialog is shown, so the restart runs while the dialog is on screen
      // and reports back to it through taskComplete.
      AsynchronousDispatcher.getInstance().submit(restartServiceTask);

      inProgressDialog.setVisible(true);

      // Once the dialog returns, shut down.
      shutdown(true);
   }

   public synchronized static void shutdown(boolean normal)
   {
      shutdownWithError(normal, null);
   }
   
   /**
    * If the configuration flush throws, the process exits at once with code 0 and skips logging
    * and dialogs. Otherwise the exit code is 0 for normal or 1 for abnormal, and a GUI VM with an
    * exception may refine it to 2, 3 or 4. The method never returns, because every path ends in
    * System.exit.
    */
   public synchronized static void shutdownWithError(boolean normal, Throwable ex)
   {
      try
      {
		  ConfigManager.getStore().flush();
      }
      catch (Throwable th) {
          // Exit at once if the flush fails:
          System.exit(0);
      }

      // This starting value is always replaced before System.exit is reached.
      int exitCode = -1;

      if (shuttingDown) {
         Logger.log(Level.SEVERE, "The system is being shut down programmatically.");
         normal = true;
      }

      // The trace is logged only when the configured level passes isAtLeast(FINER); getLogLevel
      // yields OFF on configuration errors. With no exception supplied, a Throwable is thrown and
      // caught purely to capture the current call stack.
      if (getLogLevel().isAtLeast(Level.FINER)) {
         Throwable th = ex;
         if (th == null) {
            // Gen a stack trace so we have SOME trace.
            try {
               throw new Throwable("Exiting with unspecified Throwable!");
            }
            catch (Throwable nth) {
               th = nth;
            }
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         th.printStackTrace(new PrintStream(baos));
         Logger.log(Level.FINER, baos.toString());
      }

      if (normal) {
         Logger.log(Level.SEVERE, "The system is being shut down normally: " + AppEnvironment.getVmName());
         exitCode = 0;
      }
      else {
         exitCode = 1;
      }


      // Only want to make an effort to expose information through the simple
      // MessageDialog for the GUI VMs:

      if (!normal && (isListenerGui() || isDirectorGui()) && ex != null) {
         // Reached only on an abnormal exit of a GUI VM with an exception. The title uses pdsName
         // and switches to pdhName for the Listener GUI.
         String title = AppEnvironment.pdsName;

         if (isListenerGui()) {
            title = AppEnvironment.pdhName;
         }

         TextResourceBundle serviceStrings = null;
         JFrame frame = new JFrame();
         ImageIcon image = null;

         try
         {
            if (isDirectorGui()) {
               // The service-control class is loaded by name only to locate its "down" icon and
               // strings bundle. If it is absent, the process exits with the current code and
               // shows no dialog.
               Class serviceControlClass = Class.forName("com.sollavik.focus.director.servicecontrol.DirectorServiceControl");
               image = new ImageIcon(serviceControlClass.getResource("director_down.gif"));
               serviceStrings = (TextResourceBundle)TextResourceBundle.getBundle("com.sollavik.focus.director.servicecontrol.UIStringsBundle",
                     Locale.getDefault());
            }
            else {
               Class serviceControlClass = Class.forName("com.sollavik.focus.listener.servicecontrol.ListenerServiceControl");
               image = new ImageIcon(serviceControlClass.getResource("listener_down.gif"));
               serviceStrings = (TextResourceBundle)TextResourceBundle.getBundle("com.sollavik.focus.listener.servicecontrol.UIStringsBundle",
                     Locale.getDefault());
            }
         }
         catch (ClassNotFoundException cnex)
         {
            // Once more with feeling, good-bye...
            System.exit(exitCode);
         }

         String msg = "";
         String detail = "";

         if (ex != null) {
            detail = ex.getMessage();

            // Falls back to the exception's class when the message is null or empty; for example,
            // a NullPointerException without a message gives "class
            // java.lang.NullPointerException". The detail is then stripped of control characters
            // and wrapped at 80 columns.
            if ((detail == null) || (detail.length() == 0)) {
               detail = ex.getClass().toString();
            }

            if (detail == null) {
               detail = "";
            }
         }
         detail = UIUtilities.wrapText(UIUtilities.stripControlChars(detail), 80);

         // RemoteException gives code 2 with a message and no detail. UnsatisfiedLinkError and I/O
         // failures give code 3 with the detail appended when it is not empty. Anything else gives
         // code 4 with the detail and the class, and prints the stack trace to standard error.
         if (ex instanceof RemoteException) {
            msg = uiStrings.getText("CouldNotStartUI");
            exitCode = 2;
         }
         else if (ex instanceof UnsatisfiedLinkError ||
        		  ex instanceof FileNotFoundException ||
        		  ex instanceof IOException) {
            msg = uiStrings.getText("UnableToStartUI");

            if (detail.length() > 0) {
               msg = msg + "\n\n" + detail;
            }

            exitCode = 3;
         }
         else {
            msg = uiStrings.getText("UnexpectedErrorUI");
            msg = msg + "\n\n" + detail + "\n\n" + ex.getClass();

            ex.printStackTrace();
            exitCode = 4;
         }

         // The look and feel is installed before the dialog is built; the new, unshown JFrame only
         // serves as the dialog's owner.
         UIUtilities.installLookAndFeel();

         MessageDialog md = new MessageDialog(frame, image, msg, title, 0);
         md.showDialog();
      }

      System.exit(exitCode);
   }

   /**
    * A non-empty site label always wins. Otherwise the configured help host name is mapped to INT,
    * DEV, NEW or QA, and any other host or a missing key gives "", which means production.
    */
   public String getEnvironmentLabel()
   {
      if ((getSiteLabel() != null) && (getSiteLabel().length() > 0)) {
         return(getSiteLabel());
      }
      
      String retVal = "";
      
      try {
         String helpHostName = ConfigManager.getStore().getString(ConfigSettings.helpHostName);
         
         if (helpHostName.equals("int-help.example")) {
            retVal = "INT";
         }
         else if (helpHostName.equals("dev-help.example")) {
            retVal = "DEV";
         }
         else if (helpHostName.equals("new-help.example")) {
             retVal = "NEW";
         }
         else if (helpHostName.equals("qa-help.example")) {
            retVal = "QA";
         }
      } catch (ConfigKeyException e) {
         // Treat as production.
         retVal = "";
      }
      
      return(retVal);
   }
   
   public boolean isDev()
   {
      return("DEV".equalsIgnoreCase(getEnvironmentLabel()));
   }

   public boolean isQa()
   {
      return("QA".equalsIgnoreCase(getEnvironmentLabel()));
   }

   public boolean isDevOrQa()
   {
      return(isDev() || isQa());
   }
   
   /**
    * Any label other than DEV or QA, including INT and NEW, counts as production. For example,
    * "INT" fails both isDev and isQa, so the method returns true. The empty-label check can only
    * set the result to true, never to false.
    */
   public boolean isProduction()
   {
      // Default to production unless we explicitly check false
      boolean retVal = !isDev() && !isQa();
      
      String siteLabel = AppEnvironment.getInstance().getEnvironmentLabel();
      if ((siteLabel == null) || (siteLabel.length() == 0)) {
    	  // No environment label means production.
    	  retVal = true;
      }
      
      return(retVal);
   }
   
   /**
    * Build the help URL from the configured help host and the version.
    * @return The help URL.
    */
   public synchronized String getHelpUrl()
   {
      String helpUrl = null;
      
	  try {
	      String helpHostName = ConfigManager.getStore().getString(ConfigSettings.helpHostName);
        
          helpUrl = "http://" + helpHostName;
	      
          String version = getVersion();
          int posDot = version.indexOf('.');
          
          if (posDot > -1) {
             String maj = version.substring(0,posDot);
             String min = version.substring(posDot+1);

             helpUrl += "/help/FocusHelp" + maj + "_" + min + "/";
          }
          else {
             // Should never happen, but just in case:
             helpUrl += "/help/FocusHelp2_6/";
          }
       } catch (ConfigKeyException e) {
          helpUrl = "http://help.example/help/FocusHelp2_6/";
       }
       
       return(helpUrl);
   }

   public String getProductCodeName()
   {
	   // The code is derived once from the version prefix and cached. Prefixes are matched in
	   // order with startsWith, so "1.10" matches "1.1". A version such as "2.6" that matches no
	   // prefix, or any exception, gives "PDS".
	   if (productCode == null) {
		   try 
		   {
			   String version = getVersion();

			   if (version.startsWith("1.0")) {
				   // PDE
				   productCode = "PDE";
			   }
			   else if (version.startsWith("1.1")) {
				   // PDA
				   productCode = "PDA";
			   }
			   else if (version.startsWith("1.9")) {
				   // PD9
				   productCode = "PD9";
			   }
			   else if (version.startsWith("2.0")) {
				   // FPE
				   productCode = "FPE";
			   }
			   else if (version.startsWith("2.5")) {
				   // PD9 (2.5)
				   productCode = "PD9";
			   }
			   else if (version.startsWith("2.7")) {
				   // PD9 (2.7)
				   productCode = "PD9";
			   }
			   else if (version.startsWith("2.9")) {
				   // PD9 (2.9)
				   productCode = "PD9";
			   }
			   else {
				   productCode = "PDS";
			   }	         
		   }
		   catch (Throwable th) {
			   // Just in case...
			   productCode = "PDS";
		   }
	   }

	   return(productCode);
   }

   public String getVersion()
   {
      try 
      {
  		 // The stored value carries a two-character build suffix, which is cut off, so "1.9AA"
  		 // becomes "1.9". A null value, a value of two characters or fewer, or any failure gives
  		 // "1.8".
  		 String longVersion = ConfigManager.getStore().getString(ConfigSettings.softwareVersion);
         String trimmedVersion = null;

         if ((longVersion == null) || (longVersion.length() <= 2)) {
        	 trimmedVersion = "1.8";  // Default assumption if not set.
        	 return(trimmedVersion);
         }

         trimmedVersion = longVersion.substring(0, longVersion.length()-2);
         return(trimmedVersion);
      } catch (ConfigKeyException e) 
      {
    	  return("1.8"); // Default assumption.
      } catch (Throwable th) {
    	  return("1.8");
      }
   }

   // Sample source format would be "1.8AA" or "1.9AA"

   public String getFullVersion()
   {
      try {
		 // Returns the stored value unchanged, suffix included, or "1.8AA" on any failure.
		 String fullVersion = ConfigManager.getStore().getString(ConfigSettings.softwareVersion);
		 return(fullVersion);
	  } catch (ConfigKeyException e) {
		  return("1.8AA");
	  } catch (Throwable th) {
		  return("1.8AA");
	  }
   }


   /*
   ** isLicenseValid()
   ** @return boolean returns whether the configured serial number is valid
   ** and the version is not outdated
     */

   public boolean isLicenseValid()
   {
      // The serial number is checked before the version. Any Throwable from either check calls
      // shutdown(false), which exits the process.
      try 
      {
         // First check the serial number:
         if (!SerialNumber.verify(this.getSerialNumber())) {
            return(false);
         }

         // Then check version outdated:
         if (isVersionOutdated()) {
        	return(false);
        }

        return(true);
      } catch (Throwable th) {
    	  AppEnvironment.shutdown(false);
          return(true);
      }
   }

   /**
    * Check whether this version is older than the required version.
    * @return true if this version is outdated.
    */

   public boolean isVersionOutdated()
   {
      // A stored "NULL" means no version is required. Otherwise the two version strings are
      // compared as strings, so a current "1.8" against a required "1.9" compares negative and
      // counts as outdated. A missing key exits the process through shutdown(false).
      String outdatedVersion = "NULL";

      try {
	      outdatedVersion = ConfigManager.getStore().getString(ConfigSettings.requiredVersion);

	      if (outdatedVersion.equals("NULL")) {
	         return(false);
	      }

	      outdatedVersion = formatVersion(outdatedVersion);
      } catch (ConfigKeyException e) {
	      shutdown(false);
      }

	   return(getVersion().compareTo(outdatedVersion) < 0);
   }

   /**
    * A stored "NULL" means no newer release is known. Both values pass through formatVersion and
    * are compared as strings, and the result is true when the configured current version sorts
    * after this one. A missing key is logged at FINER and ends the process through
    * shutdown(false).
    */
   public boolean isVersionNewer()
   {
      String currentVersion = null;
      String myVersion = null;

      try {
    	  currentVersion = ConfigManager.getStore().getString(ConfigSettings.currentVersion);

         if (currentVersion.equals("NULL")) {
            return(false);
         }

         currentVersion = formatVersion(currentVersion);
         myVersion = formatVersion(ConfigManager.getStore().getString(ConfigSettings.softwareVersion));
      } catch (ConfigKeyException e) {
          Logger.log(Level.FINER, e.getMessage(), e);
	      shutdown(false);
      }

      return(currentVersion.compareTo(myVersion) > 0);
   }

   /**
    * Returns "1" only when the given version sorts after this installation's full version, both
    * formatted first. For example, "1.9AA" against "1.8AA" gives "1"; equal or older versions give
    * "0".
    */
   public String getVersionFlag(String pdsVersion)
   {
      String thisVersion = formatVersion(getFullVersion());
      String retVal = "0";

      if (formatVersion(pdsVersion).compareTo(thisVersion) > 0) {
         retVal = "1";
      }

      return(retVal);
   }

   /**
    * Any failure, including a missing key, gives "NONE".
    */
   public static String getSerialNumber()
   {
      try {
	      return(ConfigManager.getStore().getString(ConfigSettings.directorSerialNumber));
      }
      catch (ConfigKeyException e) {
         return("NONE");
      } catch (Throwable th) {
    	  return("NONE");
      }
   }

   /**
    * A null label is ignored. A recognized label other than PROD is stored in its original case,
    * so "qa" is kept as "qa" and isQa still matches it through equalsIgnoreCase. PROD is accepted
    * but leaves the current label unchanged, and an unknown label is logged at CONFIG and dropped.
    */
   public void setSiteLabel(String label)
   {
      if (label != null) {
         if (AppEnvironment.validSiteLabels.contains(label.toUpperCase())) {
            if (!label.equalsIgnoreCase("PROD")) this.siteLabel = label;
         }
         else {
            Logger.log(Level.CONFIG, "Unrecognized site label: " + label + "; ignoring.");
         }
      }
   }
   
   public String getSiteLabel()
   {
      // Never returns null, so callers can test length directly.
      return((this.siteLabel == null) ? "" : this.siteLabel);
   }
   
   public void setServerHost(String host)
   {
      serverHost = host;
   }
   
   public String getServerHost()
   {
      return(serverHost);
   }
   
   public void setClientId(String id)
   {
      clientId = id;
   }
   
   public String getClientId()
   {
      return(clientId);
   }

   /**
    * Returns "*unknown ip*" at once if the network check fails. Otherwise it makes up to three
    * attempts: the canonical-name and host-name queries there only log, because their results are
    * overwritten, and a successful getHostAddress returns immediately. When local-host resolution
    * fails and a fixed address is enabled, that address is returned with "*" appended.
    */
   public String getIpAddress()
   {
      String retVal = "*unknown ip*";

      // We don't even ask for IP if it's not even plugged in; possible exception...

      if (!SystemUtils.checkNetworkCable()) {
         // OK, go no further...
         Logger.log(Level.SEVERE, "Request to check IP Address aborted since the network cable appears to be unplugged or else the network is dead.");
         return(retVal);
      }

      Logger.log(Level.FINE, "About to query local host for IP Address...");

      // Attempt i is followed by a pause of 250 × (i + 1) ms, that is 250, 500 and then 750 ms.
      // The last pause comes before the final return.
      for (int i=0; i < 3; i++) {
          String tempAddress = retVal;

          try {
             Logger.log(Level.FINE, "Querying local host for canonical host name...");
             tempAddress = java.net.InetAddress.getLocalHost().getCanonicalHostName();
             Logger.log(Level.FINE, "... canonical host name is: " + tempAddress);
          } catch (java.net.UnknownHostException ex)
          {
             Logger.log(Level.FINE, "Query for canonical host name failed due to: " + ex.getClass().getName() + ": " + ex.getMessage());
          }

          try {
             Logger.log(Level.FINE, "Querying local host for host name...");
             tempAddress = java.net.InetAddress.getLocalHost().getHostName();
             Logger.log(Level.FINE, "... host name is: " + tempAddress);
          } catch (java.net.UnknownHostException ex)
          {
             Logger.log(Level.FINE, "Query for host name failed due to: " + ex.getClass().getName() + ": " + ex.getMessage());
          }

          try {
             Logger.log(Level.FINE, "About to query local host for IP Address...");

             InetAddress localAddress = java.net.InetAddress.getLocalHost();
             tempAddress = localAddress.getHostAddress();

             Logger.log(Level.FINE, "... IP Address is: " + tempAddress);
             retVal = tempAddress;

             return(retVal);  // Good exit point.
          } catch (UnknownHostException ex)
          {
             Logger.log(Level.INFO, "Query for local host IP Address failed due to: " + ex.getClass().getName() + ": " + ex.getMessage());

             try {
                // A missing fixed-IP key is ignored, and the loop goes on to the next attempt.
                if (ConfigManager.getStore().getBoolean(ConfigSettings.fixedIPAddressEnabled)) {
                   retVal = ConfigManager.getStore().getString(ConfigSettings.fixedIPAddress);

                   // A star appended to the address marks a configured fixed IP address.

                   Logger.log(Level.FINE, "Query for local host IP Address returning configured Fixed IP Address: " + retVal);
                   retVal += "*";

                   return(retVal);
                }
             }
             catch (ConfigKeyException e) {
                // Ignored.
             }
          }

          try {
             Thread.sleep(250 * (i + 1));
          }
          catch (InterruptedException iex) {
             // Ignored.
          }
      }

      Logger.log(Level.FINE, "Query for local host IP Address returning: " + retVal);

      return(retVal);
   }

   public synchronized void setLicenseKey(String key)
   {
      licenseKey = key;
   }

   public String getLicenseKeyText()
   {
      if (licenseKey == null) {
         return("License *unknown*");
      }
      else {
         return(licenseKey);
      }
   }

   /**
    * Set whether the app is running offline.
    * @param val true if app is offline, false otherwise. 
    */
   public void setOffline(boolean val)
   {
      offline = val;
   }

   /**
    * Determine whether the app is running offline.
    * @return true if app is running offline, false otherwise.
    */
   public boolean isOffline()
   {
      return offline;
   }

   /**
    * Get the configured logging level.
    * @return Level to which the system is configured to log.
    */
   public static Level getLogLevel()
   {
      // Any failure reading or parsing the level gives Level.OFF.
      try {
		  return(Level.getLevel(ConfigManager.getStore().getString(ConfigSettings.logLevel)));
      } catch (ConfigKeyException e) {
          Logger.log(Level.FINER, e.getMessage(), e);
	      return(Level.OFF);
	  } catch (Throwable th) {
	      return(Level.OFF);
	  }
   }
   
   /**
    * Returns the spoolLocally flag, or true when it cannot be read.
    */
   public boolean isPolicyEnabled()
   {
      try {
         return(ConfigManager.getStore().getBoolean(ConfigSettings.spoolLocally));
      } catch (ConfigKeyException e) {
         // Falls through to the default.
      } catch (Throwable th) {
    	  // Falls through to the default.
      }
      
      return(true);
   }

   public String getPocVersionString()
   {
	   String fullVersion = getFullVersion();
	   
	   // Format example: POC PDE 1.0 XJ
	   
	   String version = fullVersion.substring(0, fullVersion.length() - 2);
	   // The last two characters are the build and the rest is the version, so "1.0xj" becomes
	   // version "1.0" and build "XJ" after upper-casing.
	   String build = fullVersion.substring(fullVersion.length() - 2);
	   
	   return("POC " + getProductCodeName() + " " + version + " " + build.toUpperCase());
	   
   }

   public String getVersionString()
   {
      return(getPocVersionString());
   }

   /**
    * The product personality shapes the Director; the Listener does not use it.
    */
   public static boolean isPersonalityUnused()
   {
      // Returns true for both Listener VMs and false everywhere else.
      return(isListener());
   }

   /**
    * Set false when the stored configuration could not be read in full.
    */
   public static void setConfigValid(boolean valid)
   {
      configValid = valid;
   }

   /**
    * Creates a temporary file in the working directory and checks that it can be written. Any
    * failure goes to shutdownWithError(false, ex), which exits with a nonzero code and, in a GUI
    * VM, may show a dialog. The finally block removes the file and ignores any error while doing
    * so.
    */
   private void checkWorkingDirectoryWritable()
   {
      File tempFile = null;

      try {
	      tempFile = File.createTempFile("tempFile", ".tmp", new File(getWorkingDirectory()));

          // Additional truth test.
	      if (!tempFile.canWrite()) {
	          throw new IOException("Unable to create/write file in working directory:  " + getWorkingDirectory());
	      }
      }
      catch (Throwable ex) {
    	  // Any failure here shuts the system down with the error:
    	  AppEnvironment.shutdownWithError(false, ex);
      }
      finally {
    	 if (tempFile != null && tempFile.exists()) {
    		 try {
    			 tempFile.delete();
    		 }
    		 catch (Exception ex) {
                 // Eat failures.
    		 }
    	 }
      }    	  
   }

   /**
    * Returns the next sequence number, wrapping back to 1.
    * @return The next sequence number.
    */
   synchronized public static int nextSequence()
   {
      // Resets once the counter reaches Integer.MAX_VALUE, so that value is never returned and the
      // increment cannot overflow. After MAX_VALUE − 1 is returned, the next call returns 1.
      if (sequenceCounter >= Integer.MAX_VALUE) {
         sequenceCounter = 1;
      }
      return(sequenceCounter++);
   }
   
   /**
    * Counts at most 20 slots, and further calls beyond that are silently ignored; releaseSlot
    * never goes below 0. Each acquire needs a matching release, or capacity stays consumed.
    */
   synchronized public void acquireSlot()
   {
      if (busyCount < 20) {
         busyCount++;
      }
   }
   
   synchronized public void releaseSlot()
   {
      if (busyCount > 0) {
         busyCount--;
      }
   }
   
   /**
    * Reports capacity while 15 or fewer slots are taken, so counts from 16 to 20 read as full.
    */
   synchronized public boolean hasCapacity()
   {
      return(busyCount <= 15);
   }
   
   public static boolean isSupported()
   {
      return(true);
   }

   public void setHelpVersion(String val)
   {
      helpVersion = val;
   }
   
   public String getHelpVersion()
   {
      return(helpVersion);
   }
   
   /**
    * "NULL" in any case and any dotted string come back unchanged. Otherwise a dot is inserted
    * before the last three characters, so "1104" becomes "1.104". Undotted input must be non-null
    * and at least three characters long, or substring throws.
    */
   public static String formatVersion(String fullVersion)
   {
      if (fullVersion.equalsIgnoreCase("NULL")) {
         return(fullVersion);
      }
      if (fullVersion.indexOf('.') > -1) {
    	  return(fullVersion);
      }
      // Format example: 1104 or 1106
      String major = fullVersion.substring(0, fullVersion.length() - 3);
      String minor = fullVersion.substring(fullVersion.length() - 3);
      
      return(major + "." + minor);
   }

   // Prints a timestamped message in DEV and QA environments.
   public static void logDebug(String message)
   {
      // Output goes to standard output only in DEV or QA. Each call may construct the singleton
      // and reads the environment label twice.
      if (getInstance().isDev() || getInstance().isQa()) {
         String fullMessage = timestamp() + " " + message;
         System.out.println(fullMessage);
      }
   }

   private static String timestamp()
   {
      // A new formatter is built on every call because SimpleDateFormat instances are not
      // thread-safe to share.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

      Date currentTime = new Date(System.currentTimeMillis());

      return(formatter.format(currentTime));
   }
}
