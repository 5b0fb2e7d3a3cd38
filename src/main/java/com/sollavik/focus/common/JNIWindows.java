package com.sollavik.focus.common;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.File;

/**
 * This class was primarily created for passing functionality between Java and
 * the Windows OS.
 * 
 */
public class JNIWindows {

    // This is the key where all of the application details are located
    public static final String PDS_KEY = "Software\\SollaVik Corporation\\Print Delivery Station";
    public static final String PDH_KEY = "Software\\SollaVik Corporation\\Print Delivery Hub";
    public static final String DRPRINT_KEY = "Software\\SollaVik Corporation\\Dr. Print";
    public static final String DRTIFF_KEY = "Software\\SollaVik Corporation\\Dr. TIFF";
    public static final String DREMF_KEY = "Software\\SollaVik Corporation\\Dr. EMF";
    public static final String DRURF_KEY = "Software\\SollaVik Corporation\\Dr. URF";
    public static final String RENDERDOC_KEY = "Software\\SollaVik Corporation\\RenderDoc";
    // Legacy registry keys for the same applications
    public static final String SPICER_DRPRINT_KEY = "Software\\Spicer Corporation\\Dr. Print";
    public static final String SPICER_DRTIFF_KEY = "Software\\Spicer Corporation\\Dr. TIFF";
    public static final String SPICER_DREMF_KEY = "Software\\Spicer Corporation\\Dr. EMF";
    public static final String SPICER_DRURF_KEY = "Software\\Spicer Corporation\\Dr. URF";
    // This is the key where all of the LPR Queue application details are located
    public static final String LRSQ_KEY = "Software\\Levi, Ray & Shoup, Inc.\\LRSQueue";
    // This is the name that we have for the two system tray applications
    public static final String DIRECTOR_TRAY = "DirectorSystemTrayWrapper";
    public static final String LISTENER_TRAY = "ListenerSystemTrayWrapper";
    public static final String REQUIRED_JRE_VERSION = "1.6.0";
    // This is the name for the listener service
    public static final String LISTENERSERVICE = "Print Delivery Hub";
    // This is the name for the director service
    public static final String DIRECTORSERVICE = "Print Delivery Station";
    // Message Boxes Types
    public static final int INFORMATION = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;
    // Boolean value that indicates whether or not the JNI library was loaded
    public static boolean libraryOK = false;
    private static boolean skipLibrary = false;

    static {
        // The guard only matters if this block runs again; a static initializer runs once per
        // class load, so in practice both flags start false here.
        if (!skipLibrary && !libraryOK) {
            if (AppEnvironment.isWindows()) {
                try {
                    // Load order is library path first, then the application working directory,
                    // then the process's current directory; the first success wins and later
                    // attempts are skipped.
                    System.loadLibrary("ServiceDLL");
                    libraryOK = true;
                } catch (UnsatisfiedLinkError e) {
                    try {
                        System.load(AppEnvironment.getWorkingDirectory() + File.separator + "ServiceDLL.dll");
                        libraryOK = true;
                    } catch (UnsatisfiedLinkError ule) {
                        try {
                            /*
                             * try to load the ServiceDLL located in the current working directory of the process
                             */
                            System.load(System.getProperty("user.dir") + File.separator + "ServiceDLL.dll");
                            libraryOK = true;
                        } catch (UnsatisfiedLinkError ule2) {
                            // After every attempt fails, skipLibrary is set and libraryOK stays
                            // false, so callers should check libraryOK before relying on native
                            // behaviour.
                            skipLibrary = true;
                        }
                    }
                }
            } else {
                // On any non-Windows platform no load is attempted, so libraryOK is always false
                // there.
                skipLibrary = true;
            }
        }
    }

    /**
     * Get the value of a registry key
     * 
     * @param subKey
     *            key to return value for
     * @return value
     */
    public static String getRegistryKey(String subKey, String valName) {
        // GetRegistryKey always returns null, so callers must handle a null value whatever key is
        // asked for.
        return GetRegistryKey(subKey, valName);
    }

    /**
     * This body returns null without reading the registry.
     */
    private static String GetRegistryKey(String subKey, String valName) {
        return null;
    }

    /**
     * Set the value of a given registry key
     * 
     * @param subKey
     *            key to set
     * @param value
     *            value
     */
    public static int setRegistryKey(String subKey, String valName, String value) {
        // SetRegistryKey always returns 0, so the result cannot tell success from failure.
        return SetRegistryKey(subKey, valName, value);
    }

    private static int SetRegistryKey(String subKey, String valName, String value) {
        return 0;
    }

    /**
     * Close a specified Window
     * 
     * @param hwndName
     *            The name of the window (title) to close
     */
    public static int closeWindow(String hwndName) {
        // CloseWindow always returns 0, whatever the title.
        return CloseWindow(hwndName);
    }

    private static int CloseWindow(String hwndName) {
        return 0;
    }

    /**
     * Inform system tray that a new job has been received
     * 
     * @param domain
     *            true if domain mode is enabled; false otherwise
     */
    public static void newJobReceived(boolean domain) {
    }

    /**
     * Report Listener Status
     * 
     * @param run
     *            true if currently running; false otherwise
     */
    public static void reportListenerStatus(boolean run) {
    }

    /**
     * Stop Listener Icon
     * 
     * @param domain
     *            true if domain is enabled; false otherwise
     */
    public static void stopListenerIcon(boolean domain) {
    }

    /**
     * Report Director Status
     * 
     * @param run
     *            true if currently running; false otherwise
     */
    public static void reportDirectorStatus(boolean run) {
    }

    /**
     * Stop Director Icon
     * 
     * @param domain
     *            true if currently running; false otherwise
     */
    public static void stopDirectorIcon(boolean domain) {
    }

    /**
     * Get the list of printers that the Windows operating system knows about
     * 
     * @return The lpd style list of printers
     */
    public static String getPrinterList() {
        // GetPrinterList always returns an empty string, so callers parsing this list must accept
        // an empty result.
        return GetPrinterList();
    }

    private static String GetPrinterList() {
        return "";
    }

    /**
     * Get a list of printers on a specified Windows print server
     * 
     * @param hostName
     * @return
     */
    public static String getPrinterList(String hostName) {
        // GetPrintersOnServer returns an empty string for any host name, including null.
        return GetPrintersOnServer(hostName);
    }

    private static String GetPrintersOnServer(String hostName) {
        return "";
    }

    /**
     * Get a list of Windows print servers that the operating system knows about
     * 
     * @return
     */
    public static String getPrintServerList() {
        return GetPrintServerList();
    }

    /**
     * Unlike the other native-style helpers, this one is public, so it can be called directly as
     * well as through getPrintServerList.
     */
    public static String GetPrintServerList() {
        return "";
    }

    /**
     * Post a print job to the Windows operating system to print to the specified printer
     * 
     * @param printerName
     *            The printer to submit to
     * @param filename
     *            The name of the file to print
     * @param user
     *            The name of the user submitting the print job
     * @param document
     *            The document to print
     * @param documentFlags
     *            The document flags
     * @return The status of the print submission
     */
    public static int submitPrintJob(String printerName, String filename, String user, String document, int documentFlags) {
        // SubmitPrintJob always returns 0, so a 0 status does not confirm that anything was
        // printed.
        return SubmitPrintJob(printerName, filename, user, document, documentFlags);
    }

    private static int SubmitPrintJob(String printerName, String filename, String user, String document, int documentFlags) {
        return 0;
    }

    /**
     * Display a message box to the end user
     * 
     * @param title
     *            The title of the message
     * @param message
     *            The contents of the message
     * @param popup
     *            True to popup the message for the user, false to just log and display later
     */
    public static void sendMessage(int messageCode, String title, String message, boolean popup) {
        // This overload passes 0 as the process id.
        SendMessage(messageCode, 0, title, message, popup);
    }

    public static void sendMessage(int messageCode, int processId, String title, String message, boolean popup) {
        SendMessage(messageCode, processId, title, message, popup);
    }

    /**
     * The int result is ignored by both public sendMessage overloads.
     */
    private static int SendMessage(int messageCode, int processId, String title, String message, boolean popup) {
        return 0;
    }

    /**
     * Debug logging to the system log.
     * 
     * @param message
     */
    public static final void debugLog(String message) {
        Logger.log(Level.FINE, message);
    }

    /**
     * Abort the printer search
     * 
     */
    public static void abortNetworkScan() {
        // abortGetPrinterList has an empty body, so this call has no effect.
        abortGetPrinterList();
    }

    private static void abortGetPrinterList() {
    }

    /**
     * Get the hardware identifier of the application
     * 
     * @return The hardware key of the application
     */
    public static String getHWKey() {
        // We only support this method on Windows
        if (!AppEnvironment.isWindows()) {
            // Callers must accept null on every non-Windows platform.
            return null;
        }

        String key = null;

        // A configured client id takes priority, and the hardware key is computed only when no
        // client id is set.
        if (AppEnvironment.getInstance().getClientId() == null) {
            key = com.sollavik.focus.common.util.AddressValidator.getHardwareKey();
        } else {
            key = AppEnvironment.getInstance().getClientId();
        }

        // The key is written to the log at FINER level.
        Logger.log(Level.FINER, "Obtained hardware key: " + key);

        return key;
    }
}
