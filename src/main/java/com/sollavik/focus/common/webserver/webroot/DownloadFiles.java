/*
 * Downloads upgrade files over HTTP into an "upgrade" folder under the program data directory and
 * then reads the upgrade information file from that folder. The constructor fixes the base URL
 * once. It takes the scheme and host from UpgradeInfo's download URL when that URL has "://",
 * otherwise it uses the built-in path behind https, and a configured automatic upgrade URL other
 * than "NONE" replaces the result. doDownload streams one file to a ".tmp" file and renames it
 * into place. parsePDSInfo reads from the working directory that doDownload sets, so a download
 * must come first. The byte count and the HTTP client are kept in fields so that
 * getCurrentFileSize and closeConnection can act on the latest download.
 */
package com.sollavik.focus.common.webserver.webroot;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.director.PDSInfoParser;
import com.sollavik.focus.director.UpgradeInfo;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * DownloadFiles downloads upgrade files from the upgrade site to the local machine,
 * then parses the downloaded upgrade information.
 *
 */
public class DownloadFiles {
  /**
   * Built once when the class loads, with the lowercased product code name as the last path
   * segment, and used only when UpgradeInfo gives no download URL with a scheme.
   */
  private static final String PDS_DOWNLOAD_PATH = "www.vendor.example/download/focus_"
      + AppEnvironment.getInstance().getProductCodeName().toLowerCase() + "/";

  private String transactionURL;
  private String userName;
  private String password;

  private String workingDirectory = "";

  /**
   * Reset to 0 at the start of each download and sent as the request content length. Only a
   * positive value lets a download that ends in an exception keep its file.
   */
  int originalFileSize;
  /**
   * Grows by each chunk read during doDownload, so getCurrentFileSize reports progress.
   */
  int bytesAccumulated = 0;

  private UpgradeInfo upgradeInfo = null;
  private HttpClient httpClient = null;

  /**
   * Creates a new instance DownloadFile.
   *
   */
  public DownloadFiles() {
    upgradeInfo = new UpgradeInfo();
    String gs_PDS_BETA_SITE = "";
    String prefix = "https://";
    Logger.log(Level.FINER, "DownloadFile site modifier is: " + AppEnvironment.getInstance().getSiteLabel());
    String sitetext = "";
    // A label such as "Beta" becomes "beta-", which is placed between the scheme and the host.
    if (AppEnvironment.getInstance().getSiteLabel() != null && AppEnvironment.getInstance().getSiteLabel().length() > 0) {
      sitetext = AppEnvironment.getInstance().getSiteLabel().toLowerCase() + "-";
    }
    String site = "";
    if ((upgradeInfo.getDownloadUrl() != null) && (upgradeInfo.getDownloadUrl().length() > 0) && (upgradeInfo.getDownloadUrl().indexOf("://") > -1)) {
      int hasHTTP = upgradeInfo.getDownloadUrl().indexOf("://");
      prefix = upgradeInfo.getDownloadUrl().substring(0, hasHTTP + 3);
      site = upgradeInfo.getDownloadUrl().substring(hasHTTP + 3);    // extra three for the "://"
    }
    else {
      site = DownloadFiles.PDS_DOWNLOAD_PATH;
    }

    transactionURL = prefix + sitetext + site;

    // a configured upgrade URL overrides the computed one
    String pdsURL = null;
    try {
      pdsURL = ConfigManager.getStore().getString(ConfigSettings.automaticUpgradeURL);
    } catch (ConfigKeyException e) {
    } catch (Throwable t) {
      AppEnvironment.shutdown(false);
    }

    // A null value, which also results when a missing key is swallowed above, or the value "NONE",
    // keeps the computed URL.
    if ((pdsURL != null) && ("NONE".equals(pdsURL) == false)) {
      transactionURL = pdsURL;
    }

    // Both credentials are required. A missing key is logged and shuts the application down.
    try {
      userName = ConfigManager.getStore().getString(ConfigSettings.urlUserID);
      password = ConfigManager.getStore().getString(ConfigSettings.urlPassword);
    }
    catch (ConfigKeyException e) {
      Logger.log(Level.FINER, e.getMessage(), e);
      AppEnvironment.shutdown(false);
    }
  }

  /**
   * Downloads the given file from the upgrade site into the working directory.
   *
   * Return value indicates success
   */
  public boolean doDownload(String file2Get) {
    Logger.log(Level.FINER, "Starting download file task.");
    upgradeInfo.setRequestedFile(file2Get);
    // Recomputed on every call, so parsePDSInfo reads from the directory of the most recent
    // download.
    workingDirectory = AppEnvironment.getProgramDataDirectory() + File.separator + "upgrade";

    // Builds the request URL from the base URL kept in the field, so every call starts from the
    // same base.
    String requestURL = transactionURL;
    if (requestURL.endsWith("/")) {
    } else {
      requestURL += "/"; // Check for missing path character to stay sane.
    }

    // The file name is appended exactly as given, so it must already be a valid URL path segment.
    requestURL += file2Get;

    // Remove any leftover temporary file.
    File downloadDirectory = new File(workingDirectory);
    File downloadTempFile = new File(workingDirectory, file2Get + ".tmp");
    boolean successfulInit = true;
    // A stale temporary file is removed only when the directory already exists. A new directory
    // cannot hold one.
    if (downloadDirectory.exists()) {
      if (downloadTempFile.exists()) {
        // Always delete the temporary file. If there is a temporary file this should
        // always be bad and be wiped out for a new start.
        downloadTempFile.delete();
      }
    } else {
      downloadDirectory.mkdirs();
    }
    originalFileSize = 0;
    bytesAccumulated = 0;
    InputStream is = null;
    OutputStream tempOut = null;
    try {
      Logger.log(Level.FINER, "transactionURL is: " + requestURL);
      httpClient = new HttpClient(requestURL, "");

      httpClient.setRequestMethod("GET");
      httpClient.setUsername(userName);
      httpClient.setPassword(password);
      httpClient.setContentLength(originalFileSize);
      httpClient.connect();
      // Any status other than 200 makes the download fail without reading a body.
      if (httpClient.getResponseCode() == 200) {
        Logger.log(Level.FINEST, "About to read from InputStream()...");
        is = null;
        // content encoding 2 is gzip
        if (httpClient.getContentEncoding() == 2) {
          is = new GZIPInputStream(httpClient.getInputStream(), 32768);
        } else {
          is = new BufferedInputStream(httpClient.getInputStream(), 32768);
        }
        tempOut = new BufferedOutputStream(new FileOutputStream(downloadTempFile), 32768);
        // Stream the contents of the file to disk.
        int bytesRead = 0;
        byte[] buff = new byte[1024];
        // Reads 1024-byte chunks until read returns -1, which marks the end of the stream.
        while (-1 != (bytesRead = is.read(buff))) {
          bytesAccumulated += bytesRead;
          tempOut.write(buff, 0, bytesRead);
          Logger.log(Level.FINEST, "Received bytes, count: " + bytesRead);
        }
        Logger.log(Level.FINEST, "... reached end of InputStream().");

        // A failure while closing the input is ignored because the data has already been written.
        // A failure in flush or close marks the download as failed, because buffered bytes may not
        // have reached the disk.
        try {
          if (is != null) {
            is.close();
          }
        } catch (Throwable ex) {
        }
        try {
          if (tempOut != null) {
            tempOut.flush();
          }
        } catch (Exception e) {
          successfulInit = false;
        }
        try {
          if (tempOut != null) {
            tempOut.close();
          }
        } catch (Exception e) {
          successfulInit = false;
        }
        if (successfulInit) {
          // rename the downloadTempFile to be the file2Get.
          File oldFile2Get = new File(downloadDirectory, file2Get);
          // The old target is deleted first because File.renameTo may fail when the destination
          // exists, depending on the platform.
          if (oldFile2Get.exists()) {
            oldFile2Get.delete();
          }
          successfulInit = downloadTempFile.renameTo(new File(downloadDirectory, file2Get));
        }
      } else {
        successfulInit = false;
      }
    } catch (Exception ex) {
      // After an exception, the temporary file is kept only when a positive expected size was
      // received in full, for example 5000 of 5000 bytes. Anything else is a failure.
      if (originalFileSize > 0 && bytesAccumulated == originalFileSize) {
        // the whole file arrived, so keep it
        try {
          if (tempOut != null) {
            tempOut.flush();
          }
        } catch (Exception f) {
        }
        try {
          if (tempOut != null) {
            tempOut.close();
          }
        } catch (Exception f) {
        }
        try {
          File oldFile2Get = new File(downloadDirectory, file2Get);
          if (oldFile2Get.exists()) {
            oldFile2Get.delete();
          }
          successfulInit = downloadTempFile.renameTo(new File(downloadDirectory, file2Get));
        } catch (Exception e) {
          Logger.log(Level.FINE, "While renaming temporary download file, caught exception: "
              + e.getClass().getName() + ": " + e.getMessage());
          successfulInit = false;
        }

      } else {
        Logger.log(Level.FINE, "DownloadFile has FAILED: " + ex.getMessage());
        Logger.log(Level.FINER, "Exception class is: " + ex.getClass().getName());
        Logger.log(Level.FINER, "Exception: " + ex.toString());
        successfulInit = false;
      }
    } finally {
      // Releases the connection and removes the temporary file. After a successful rename the
      // temporary file no longer exists, so only leftovers from failed downloads are deleted.
      HttpUtil.cleanupHandler(httpClient);
      try {
        if (downloadTempFile != null) {
          if (downloadTempFile.exists()) {
            downloadTempFile.delete();
          }
        }
      } catch (Exception e) {
      }
    }
    return successfulInit;
  }

  /**
   *
   * @return
   *      The full path to the working directory.
   */
  public String getWorkingDirectory() {
    return workingDirectory;
  }

  /**
   * Parses the downloaded upgrade information file and saves the available version.
   *
   * @return the upgrade information, or null if it could not be parsed.
   */
  public UpgradeInfo parsePDSInfo() {
    UpgradeInfo pdsUpgradeInfo = null;
    String file2Parse = upgradeInfo.getInfoFileName();
    Logger.log(Level.CONFIG, "About to parse " + file2Parse + "...");
    FileInputStream is = null;
    try {
      PDSInfoParser pdsData = new PDSInfoParser();
      is = new FileInputStream(new File(workingDirectory, upgradeInfo.getInfoFileName()));
      TextUtil.parse(is, pdsData);
      // Closed here on success, and closed again in finally in case parsing threw. A second close
      // of a FileInputStream has no effect.
      is.close();
      if (pdsData.getData() == null) {
        Logger.log(Level.CONFIG, "Parsing " + file2Parse + " encountered empty data file?!");
      } else {
        Logger.log(Level.CONFIG, "Successfully parsed " + file2Parse + "; about to check for PDS upgrade information...");
        pdsUpgradeInfo = pdsData.getData().getUpgradeInfo();
        if (pdsUpgradeInfo == null) {
          Logger.log(Level.CONFIG, "Unable to parse PDS upgrade info?!");
        } else {
          String possibleNewPDSVersion = pdsUpgradeInfo.getVersion();
          Logger.log(Level.CONFIG, "Parsed PDS upgrade info; obtained available version: " + possibleNewPDSVersion);

          try {
            // Only a non-empty version is stored as the current version and saved. If the save
            // fails, the failure is logged and the parsed info is still returned.
            if (possibleNewPDSVersion != null && possibleNewPDSVersion.length() > 0) {
              ConfigManager.getStore().setString(ConfigSettings.currentVersion, possibleNewPDSVersion);
              ConfigManager.getStore().save();
            }
          } catch (Exception e) {
            Logger.log(Level.FINE, "Unable to save current software version info; exception: " + e.getMessage());
          }
        }
      }

    } catch (Exception ex) {
      Logger.log(Level.FINE, "While parsing PDS upgrade information, caught exception: " + ex.getClass().getName() + ": " + ex.getMessage());
    } finally {

      if (is != null) {
        try {
          is.close();
        } catch (Throwable t) {
        }
      }
    }

    // Null when the file cannot be read or parsed, when the parser yields no data, or when the
    // data holds no upgrade info.
    return pdsUpgradeInfo;
  }

  /**
   * closes the HTTP Connections.
   *
   *
   */
  public void closeConnection() {
    // Releases the client of the most recent doDownload call.
    HttpUtil.cleanupHandler(httpClient);
  }

  /**
   * Returns the current file size.
   *
   * @return number of bytes downloaded so far.
   */
  public long getCurrentFileSize() {
    // The int byte counter widened to long.
    return bytesAccumulated;
  }
}
