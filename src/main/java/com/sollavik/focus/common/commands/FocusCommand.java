/*
 * Base class for commands: a subclass builds its outgoing request with getRequestString, and on
 * receipt process() runs processPlain for IPP commands or processXML otherwise, and either one is
 * expected to fill responseString. After processing, process() wakes any thread waiting on
 * signalObject and then drops it, so each instance signals only once. Static helpers build
 * '&'-delimited request parameters, XML error documents whose attributes come from config entries
 * keyed by error name, and the server version attribute. checkCredentials and validateCredentials
 * apply different authentication rules on director, director-core and other nodes. commandID is
 * one static counter shared by every command instance.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.crypto.CryptoUtil;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;

public abstract class FocusCommand {
  
  private final static String DELIMITER = "&";
  
  /**
   * Upper bound on collector rescan waits: setJobScanWait rejects values at or above it, and
   * triggerCollectorRescan lowers larger intervals to it.
   */
  private static final int MAX_WAIT_INTERVAL = 60 * 1000; // 1 minute
  /**
   * Subclasses trigger a collector rescan only when jobScanWait is greater than this value.
   */
  public static final int DEFAULT_WAIT_INTERVAL = -1; // don't wait
  
  public static final String FAPI_SUCCESS_MESSAGE = "return_code=0";
  
  /**
   * Base of the ID returned by getPeerID. When the username check is enabled, it is also one of
   * the two accepted username prefixes.
   */
  private static final String PEER_PREFIX = "peer";
  private static final String TEST_PREFIX = "NONE";
  // Set to true to also require that the username starts with the peer or test prefix.
  private static final boolean ENFORCE_USERNAME_CHECK = false;
  
  protected String commandName;
  // Shared by all commands; wraps back to 1 before reaching Integer.MAX_VALUE.
  protected static Integer commandID = 0;
  protected Credentials credentials = null;
  protected Credentials endUserCredentials = null;
  protected boolean isIPPCommand = false;
  /**
   * Stored exactly as given; nothing here converts or uses it.
   */
  protected int timeout = 0;
  protected String clientSWVer = null;
  protected String clientSWName = null;
  
  protected static String serverVersion = AppEnvironment.getInstance().getFullVersion();
  
  /**
   * Static initializers run in textual order, so serverVersion is already set here, and
   * getServerVersionAttribute builds the value because this field is still null at that point.
   */
  private static String serverVersionAttribute = getServerVersionAttribute();
  
  protected int jobScanWait = DEFAULT_WAIT_INTERVAL;
  
  // The output from process(). For XML RPC calls use getCommandResponse().
  protected String responseString;
  protected String responseEncoding;
  
  protected String releaseCode = "";
  
  /**
   * Monitor that process() notifies once and then sets to null, so a waiter has to be synchronized
   * on it before process() finishes.
   */
  protected Object signalObject = new Object();
  
  public FocusCommand() {
    credentials = null;
    endUserCredentials = null;
    isIPPCommand = false;
    responseString = "";
    // getClass() gives the runtime subclass, so the name comes from the concrete command, not from
    // this base class.
    setCommandName();
  }
  
  public
  
  FocusCommand(Credentials ntAuthCredentials) {
    credentials = ntAuthCredentials;
    endUserCredentials = null;
    isIPPCommand = false;
    responseString = "";
    setCommandName();
  }
  
  protected synchronized
  
  void setCommandID() {
    // Example: if commandID is 2147483646, it becomes 1 instead of 2147483647, so the increment
    // never overflows.
    if (commandID >= Integer.MAX_VALUE - 1) {
      commandID = 1;
    } else {
      commandID = commandID + 1;
    }
  }
  
  /**
   * Sets the command name to the simple class name without the package name
   * and the 'Command' suffix.
   */
  protected
  
  void setCommandName() {
    // Example: com.sollavik.focus.common.commands.GetJobCommand becomes GetJobCommand after the
    // last '.', then GetJob after the 7-character suffix is removed.
    String commandName = getClass().getName();
    int p = commandName.lastIndexOf(".");
    if (p > -1) {
      commandName = commandName.substring(p + 1);
    }
    if (commandName.endsWith("Command")) {
      commandName = commandName.substring(0, commandName.length() - 7);
    }
    this.commandName = commandName;
  }
  
  /**
   * Subclasses build an 'fcsAPIfunc=<name>' prefix followed by appendParameter pieces, as
   * GetJobCommand does.
   */
  public abstract String getRequestString();
  
  synchronized
  
  public
  
  Integer getCommandID() {
    return commandID;
  }
  
  public
  
  Credentials getCredentials() {
    return credentials;
  }
  
  public
  
  void setCredentials(Credentials ntAuthCredentials) {
    credentials = ntAuthCredentials;
  }
  
  public
  
  Credentials getEndUserCredentials() {
    return endUserCredentials;
  }
  
  public
  
  void setEndUserCredentials(Credentials ntAuthCredentials) {
    endUserCredentials = ntAuthCredentials;
  }
  
  public
  
  boolean getIsIPPCommand() {
    return isIPPCommand;
  }
  
  public
  
  void setIsIPPCommand(boolean isIPP) {
    isIPPCommand = isIPP;
  }
  
  public
  
  void setTimeout(int hours) {
    timeout = hours;
  }
  
  public
  
  int getTimeout() {
    return timeout;
  }
  
  public
  
  void setClientSWVer(String clientSWVersion) {
    clientSWVer = clientSWVersion;
  }
  
  public
  
  void setClientSWName(String name) {
    clientSWName = name;
  }
  
  public
  
  int getJobScanWait() {
    return jobScanWait;
  }
  
  public
  
  void setJobScanWait(int milliseconds) {
    // Values outside 0..59999 are ignored and the previous wait stays, so this setter cannot set
    // the wait back to -1.
    if (milliseconds > -1 && milliseconds < MAX_WAIT_INTERVAL) {
      jobScanWait = milliseconds;
    }
  }
  
  public
  
  void setReleaseCode(String releaseCode) {
    this.releaseCode = releaseCode;
  }
  
  public
  
  String getReleaseCode() {
    return releaseCode;
  }
  
  abstract
  
  protected void processPlain();
  
  abstract
  
  protected void processXML();
  
  public
  
  void process() {
    if (isIPPCommand) {
      processPlain();
    } else {
      processXML();
    }
    // The monitor is cleared after notifying, so a second process() on the same instance does not
    // notify again.
    if (signalObject != null) {
      synchronized (signalObject) {
        signalObject.notifyAll();
      }
      signalObject = null;
    }
  }
  
  public
  
  String getResponse() {
    return responseString;
  }
  
  public
  
  String getResponseEncoding() {
    // If the subclass set no encoding, us-ascii is reported.
    if (responseEncoding == null) {
      return "us-ascii";
    } else {
      return responseEncoding;
    }
  }
  
  /**
   * Static function to verify NTAuth username/password credentials.
   */
  public static
  
  boolean validateCredentials(Credentials ntAuthCredentials) {
    Logger.log(Level.FINER, "This is validateCredentials().");
    
    boolean result = false;
    // On a director core, the username/password pair is checked against the user list.
    if (AppEnvironment.isDirectorCore()) {
      UserList userList = new UserList();
      result = userList.checkPassword(ntAuthCredentials.username,
          ntAuthCredentials.password);
      Logger.log(Level.FINER, "UserList says credentials are: " + result);
      
    } else {
      // On other nodes, null credentials or null fields are rejected. After that, any username
      // passes if its password equals the value from getPeerPassword.
      if (ntAuthCredentials == null || ntAuthCredentials.username == null ||
          ntAuthCredentials.password == null) {
        Logger.log(Level.FINER, "... credentials (or values) are null?!");
        return false;
      }
      String password = getPeerPassword();
      result = ntAuthCredentials.password.equals(password);
    }
    return result;
  }
  
  /**
   * Validates the credentials of this command.
   * @return true if credentials are valid, false if not
   */
  protected
  
  boolean validateCredentials() {
    if (credentials != null) {
      // On a director core, the end-user check must pass as well. In this class it always returns
      // true.
      if (AppEnvironment.isDirectorCore()) {
        return validateCredentials(credentials) && validateEndUserCredentials(endUserCredentials);
      } else {
        return validateCredentials(credentials);
      }
    } else {
      Logger.log(Level.FINER, "credentials are null, so validateCredentials() is false");
    }
    return false;
  }
  
  public
  
  boolean validateEndUserCredentials(Credentials ntAuthCredentials) {
    // Accepts anything, including null. Subclasses can override it to check end users.
    return true;
  }
  
  protected
  
  boolean validateEndUserCredentials() {
    // Unlike the instance validateCredentials path, missing end-user credentials fail here.
    return endUserCredentials == null ? false : validateEndUserCredentials(endUserCredentials);
  }
  
  public
  
  String getCommandResponse() {
    // Each call runs process() again and overwrites responseString.
    process();
    return responseString;
  }
  
  public
  
  byte[] getCommandResponseBytes() {
    // The constructors set responseString to "", so the first call here always runs processing.
    // Later calls reuse the stored response.
    if (responseString == null || responseString.length() == 0) {
      getCommandResponse();
    }
    if (responseString == null) {
      return null;
    } else {
      if (getResponseEncoding() == null) {
        return responseString.getBytes();
      } else {
        // An encoding name the JVM does not know falls back to the platform default charset.
        try {
          return responseString.getBytes(getResponseEncoding());
        } catch (UnsupportedEncodingException e) {
          return responseString.getBytes();
        }
      }
    }
  }
  
  public static
  
  String getServerVersionAttribute() {
    // Built lazily. The result has the form SWVer="<full version>" and is cached for every later
    // call.
    if (serverVersionAttribute == null) {
      if (serverVersion == null) {
        serverVersion = AppEnvironment.getInstance().getFullVersion();
      }
      serverVersionAttribute = "SWVer=\"" + serverVersion + "\"";
    }
    return serverVersionAttribute;
  }
  
  public static
  
  String getDataVersionAttribute(DocumentInfo docInfo) {
    // dataVersion="integer"
    StringBuilder version = new StringBuilder();
    version.append("dataVersion=\"");
    // A null docInfo gives dataVersion="0". A version of 5 gives dataVersion="5".
    if (docInfo == null) {
      version.append("0\"");
    } else {
      version.append(docInfo.version);
      version.append("\"");
    }
    return version.toString();
  }
  
  // Command-request string processing functions.
  
  /**
   * Common function to append parameter and value, delimited with '&'.
   * No URLEncoding is performed.
   */
  public static
  
  String appendParameter(String parameter, String value) {
    // A null or empty value drops the parameter completely. For example, ("jobID", "7") gives
    // "&jobID=7", but ("jobID", "") gives "".
    if (value == null || value.length() == 0) {
      return "";
    }
    // The extra 1 in the capacity leaves room for the '=' sign.
    StringBuilder pv = new StringBuilder(parameter.length() + value.length() + DELIMITER.length() + 1);
    pv.append(DELIMITER);
    pv.append(parameter);
    pv.append("=");
    pv.append(value);
    return pv.toString();
  }
  
  public static
  
  String appendEncryptedParameter(String parameter, String value) {
    if (value == null || value.length() == 0) {
      return "";
    }
    // The empty check runs before encryption, so nothing is encrypted for an empty value.
    return appendParameter(parameter, CryptoUtil.encryptStringSafe(value));
  }
  
  // Common XML response construction strings.
  
  /**
   * Returns a complete XML error response document for the given command
   * and error key.
   */
  public static
  
  String formatErrorResponseXML(String commandName, String key) {
    StringBuilder result = new StringBuilder();
    // XML prolog plus CRLF. After that comes the single self-closing error element.
    result.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
    result.append("\r\n");
    addErrorResponseXML(commandName, key, result);
    return result.toString();
  }
  
  public static
  
  void addErrorResponseXML(String commandName, String key, StringBuilder buffer) {
    try {
      // Produces an element such as <GetJob SWVer="..." attrs />, where attrs are the XML
      // attributes of the config object for key. If an exception is thrown partway through,
      // whatever was already appended stays in the buffer.
      buffer.append("<" + commandName);
      buffer.append(" ");
      buffer.append(getServerVersionAttribute());
      buffer.append(" ");
      // The error attributes are looked up by key.
      buffer.append(AppEnvironment.getConfigObject(key).getXmlAttributes());
      buffer.append(" " + "/>");
    } catch (Exception e) {
    }
  }
  
  protected
  
  boolean clientSupportsEncryption() {
    // Defaults to false here.
    return false;
  }
  
  public static
  
  String safeURLEncoder(String target) {
    // If encoding throws, the input is returned unchanged.
    try {
      return URLEncoder.encode(target, "UTF-8");
    } catch (UnsupportedEncodingException javanolaugh) {
    } catch (Exception whatsUrEncodeDeal) {
    }
    return target;
  }
  
  public static
  
  String safeURLDecoder(String target) {
    try {
      // If decoding throws, for example because of a malformed '%' sequence, the input is returned
      // unchanged.
      return URLDecoder.decode(target, "UTF-8");
    } catch (UnsupportedEncodingException javanolaugh) {
    } catch (Exception whatsUrDecodeDeal) {
    }
    return target;
  }
  
  /**
   * If the director is monitoring queues seperately this Method will trigger
   * the Collector thread to do a rescan. It will wait up to the amount of time
   * passed in before returning.
   * 
   * @param interval Maximum time, in milliseconds, to wait before returning
   */
  protected
  
  void triggerCollectorRescan(int interval) {
    triggerCollectorRescan(interval, null);
  }
  
  /**
   * If the director is monitoring queues separately this Method will trigger
   * the Collector thread to do a rescan. It will wait up to the amount of time
   * passed in before returning, or until another collector scan results because
   * of this call.
   * 
   * @param interval Maximum time, in milliseconds, to wait before returning
   * @param collectorURI - passed on to the collector's rescan
   */
  protected
  
  void triggerCollectorRescan(int interval, String collectorURI) {
    // Limit the time we're willing to wait.
    if (interval > MAX_WAIT_INTERVAL) {
      interval = MAX_WAIT_INTERVAL;
    }
    // Only a director core triggers a rescan; on other nodes this method does nothing.
    if (AppEnvironment.isDirectorCore()) {
      try {
        // CollectorThread is looked up by reflection to avoid a compile-time reference.
        Class<?> ct = Class.forName("com.sollavik.focus.director.CollectorThread");
        Method getInstanceMethod = ct.getMethod("getInstance", (Class[]) null);
        Method triggerRescanMethod = ct.getMethod("triggerRescan", new Class[] {
            Integer.TYPE, String.class });
        // getInstance is static, so it is invoked with a null receiver. If it returns null, no
        // rescan is requested.
        Object ctObj = getInstanceMethod.invoke(null, (Object[]) null);
        if (ctObj != null) {
          // The boxed interval matches the int parameter (Integer.TYPE) that was looked up above.
          triggerRescanMethod.invoke(ctObj, new Object[] { new Integer(interval), collectorURI });
        }
      } catch (ClassNotFoundException e) {
      } catch (NoSuchMethodException e) {
      } catch (InvocationTargetException e) {
      } catch (IllegalAccessException e) {
      }
    }
  }
  
  protected
  
  String checkCredentials() {
    String errorCode = null;
    // Returns the config key of the error, or null when the caller may go on. On a director, a
    // release code alone passes this check, and the caller must then validate the release code
    // itself.
    if (AppEnvironment.isDirector()) {
      if ((credentials == null || !credentials.hasBothFields()) &&
          (releaseCode == null || releaseCode.length() == 0)) {
        Logger.log(Level.FINER, "No credentials or releaseCode were supplied!");
        return "FAPIAuthenticationRequired";
      }
      // Will validate credentials if present.
      else if (credentials != null && credentials.hasBothFields() &&
          ((ENFORCE_USERNAME_CHECK && !credentials.username.startsWith(PEER_PREFIX) &&
          !credentials.username.startsWith(TEST_PREFIX)) || !validateCredentials())) {
        Logger.log(Level.FINER, "credentials were supplied, but they're wrong!");
        return "FAPIPermissionDenied";
      }
    } else {
      // Non-director nodes have no release-code path, so both credential fields are always
      // required.
      if (credentials == null || !credentials.hasBothFields()) {
        Logger.log(Level.FINER, "No credentials were supplied!");
        return "FAPIAuthenticationRequired";
      }
      // Will validate credentials if present.
      else if (credentials != null && credentials.hasBothFields() && (!validateCredentials())) {
        Logger.log(Level.FINER, "credentials were supplied, but they're wrong!");
        return "FAPIPermissionDenied";
      }
    }
    return errorCode;
  }
  
  public static
  
  String getPeerID() {
    // Gives "peer" on most nodes, or "peer-<listenerID>" on a listener core. If the config lookup
    // fails, the result stays "peer".
    String result = PEER_PREFIX;
    if (AppEnvironment.isListenerCore()) {
      try {
        String listenerID = ConfigManager.getStore().getValue(ConfigSettings.listenerID);
        result = result + "-" + listenerID;
      } catch (Throwable t) {
      }
    }
    return result;
  }
  
  public static
  
  String getPeerPassword() {
    // On a listener core, the configured password replaces the built-in default. If the config
    // lookup fails, the default is kept.
    String result = "password";
    if (AppEnvironment.isListenerCore()) {
      try {
        result = ConfigManager.getStore().getValue(ConfigSettings.password);
      } catch (Throwable t) {
      }
    }
    return result;
  }
}
