package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.notification.NotificationConnection;
import com.sollavik.focus.common.util.Base64;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.exceptions.ConfigKeyException;

/**
 * This class contains the connection settings for remote messaging.
 */
public class RemoteListenerSettings {
  /** True if the remote messaging settings are enabled */
  public boolean enabled = false;
  /** The address of the remote host */
  public String hostAddress = "127.0.0.1";
  /** The port on the remote host */
  public int hostPort = 443;
  /** True if SSL should be used */
  public boolean useSsl = true;
  /** Trust all SSL certificate definitions? */
  public boolean trustAllCerts = false;
  /** The password to use when connecting to the remote host */
  public String password = "password";

  /** True if CheckJobs is enabled */
  public boolean checkJobsEnabled = defaultCheckJobsEnabled();
  /** The port number used for Check Jobs */
  public int checkJobsPort = 631;
  /** True if client notification is enabled */
  public boolean clientNotificationEnabled = defaultClientNotificationEnabled();
  /** Client notification interval */
  public int clientNotificationInterval = NotificationConnection.DEFAULT_TIMEOUT;

  /** True if the network gateway is enabled */
  public boolean networkGatewayEnabled = false;
  /** The network gateway user name */
  public String networkGatewayUsername = "username";
  /** The network gateway password */
  public String networkGatewayPassword = "password";
  /** The index of the set of settings */
  public int settingsIndex = 0;

  /**
   * Defaults follow the product personality; the personality string must not be null.
   */
  public static boolean defaultCheckJobsEnabled() {
    return isCheckJobsAllowed(ServerSettings.getProductPersonality());
  }

  public static boolean isCheckJobsAllowed(String personality) {
    // CheckJobs is off for the Corporate, Enterprise and None personalities (any case) and on for
    // all others.
    if (personality.equalsIgnoreCase("Corporate") || personality.equalsIgnoreCase("Enterprise") ||
        personality.equalsIgnoreCase("None")) {
      return false;
    } else {
      return true;
    }
  }

  public static boolean defaultClientNotificationEnabled() {
    return isClientNotificationAllowed(ServerSettings.getProductPersonality());
  }

  public static boolean isClientNotificationAllowed(String personality) {
    // The "None" test ignores case, but the "Personal" prefix test is case-sensitive.
    if (personality.equalsIgnoreCase("None") || personality.startsWith("Personal")) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public String toString() {
    // This text omits the password and is also the input to hashCode.
    return "Enabled: " + enabled + " URL: " + getBaseUrl() + " trust all: " + trustAllCerts + " password: *suppressed*"
        + "Network Gateway Enabled: " + networkGatewayEnabled + " Network Gateway Username: " + networkGatewayUsername
        + " CheckJobs Enabled: " + checkJobsEnabled + " CheckJobs URL: " + getCheckJobsUrl()
        + " ClientNotification Enabled: " + clientNotificationEnabled + " Interval "
        + clientNotificationInterval;
  }

  /**
   * Emits a fixed element order; null gateway credentials are written as empty elements.
   */
  public String toXml() {
    StringBuilder sb = new StringBuilder();
    sb.append("<RemoteListener>");
    sb.append("\r\n");
    sb.append(TextUtil.element("enabled", enabled ? "true" : "false"));
    sb.append(TextUtil.element("hostAddress", hostAddress));
    sb.append(TextUtil.element("hostPort", Integer.toString(hostPort)));
    sb.append(TextUtil.element("trustAllSSLCerts", trustAllCerts ? "true" : "false"));
    sb.append(TextUtil.element("password", password));
    sb.append(TextUtil.element("enableNetworkGateway", networkGatewayEnabled ? "true" : "false"));
    sb.append(TextUtil.element("networkGatewayUsername",
        networkGatewayUsername == null ? "" : networkGatewayUsername));
    sb.append(TextUtil.element("networkGatewayPassword",
        networkGatewayPassword == null ? "" : networkGatewayPassword));
    sb.append(TextUtil.element("checkJobsEnabled", checkJobsEnabled ? "true" : "false"));
    sb.append(TextUtil.element("checkJobsPort", Integer.toString(checkJobsPort)));
    sb.append(TextUtil.element("clientNotificationEnabled",
        clientNotificationEnabled ? "true" : "false"));
    sb.append(TextUtil.element("clientNotificationInterval",
        Integer.toString(clientNotificationInterval)));
    sb.append("</RemoteListener>");
    return sb.toString();
  }

  public String toEncodedXml() {
    return (Base64.encode(this.toXml()));
  }

  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }

    if (other instanceof RemoteListenerSettings) {
      RemoteListenerSettings related = (RemoteListenerSettings) other;
      if (this.enabled != related.enabled) {
        return false;
      }
      // hostAddress, password and the gateway names are compared with equals, so a null in this
      // object throws NullPointerException.
      if (!hostAddress.equals(related.hostAddress)) {
        return false;
      }
      if (this.hostPort != related.hostPort) {
        return false;
      }
      if (this.useSsl != related.useSsl) {
        return false;
      }
      if (this.trustAllCerts != related.trustAllCerts) {
        return false;
      }
      if (!this.password.equals(related.password)) {
        return false;
      }
      if (this.checkJobsEnabled != related.checkJobsEnabled) {
        return false;
      }
      if (this.checkJobsPort != related.checkJobsPort) {
        return false;
      }
      if (this.clientNotificationEnabled != related.clientNotificationEnabled) {
        return false;
      }
      if (this.clientNotificationInterval != related.clientNotificationInterval) {
        return false;
      }

      if (this.networkGatewayEnabled != related.networkGatewayEnabled) {
        return false;
      }
      if (!this.networkGatewayUsername.equals(related.networkGatewayUsername)) {
        return false;
      }
      if (!this.networkGatewayPassword.equals(related.networkGatewayPassword)) {
        return false;
      }

      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // The hash comes from toString, which covers fields equals also checks, so equal objects hash
    // the same. useSsl is visible through the URL prefix.
    return toString().hashCode();
  }

  /**
   * Compares host address and ports to account for situations where most of the tested differences
   * are not important (username, password, enabled flag, etc.)
   *
   * @param other Another set of RemoteListenerSettings
   * @return True if the host address and ports are all the same
   */
  public boolean isSameEndpoint(RemoteListenerSettings other) {
    if (!this.hostAddress.equals(other.hostAddress)) {
      return false;
    }
    if (this.hostPort != other.hostPort) {
      return false;
    }
    if (this.useSsl != other.useSsl) {
      return false;
    }
    if (this.checkJobsPort != other.checkJobsPort) {
      return false;
    }

    return true;
  }

  public boolean isDuplicateOf(RemoteListenerSettings other) { return isSameEndpoint(other); }

  /** The hostname is the beginning portion of hostAddress, up to the first "/", if any */
  public String getHost() {
    // For example hostAddress "host.example/svc" gives host "host.example" and path "/svc".
    if (hostAddress.indexOf("/") > -1) {
      return (hostAddress.substring(0, hostAddress.indexOf("/")));
    } else {
      return hostAddress;
    }
  }

  /** The path is the remaining portion of hostAddress, starting at the first "/", if any */
  public String getPath() {
    if (hostAddress.indexOf("/") > -1) {
      return (hostAddress.substring(hostAddress.indexOf("/")));
    } else {
      return "";
    }
  }

  public String getBaseUrl() {
    return (useSsl ? "https://" : "http://") + getHost() + ":"
        + hostPort + getPath();
  }

  /**
   * The CheckJobs URL reuses the main host address and path, but substitutes the "Check Jobs" port
   * number.
   */
  public String getCheckJobsUrl() {
    // Always uses http, whatever useSsl is set to.
    return ("http://" + getHost() + ":" + checkJobsPort + getPath());
  }

  public void logDetailsAtFinest() {
    logDetails(Level.FINEST);
  }

  public void logDetails(Level logLevel) {
    Logger.log(logLevel, "RemoteListener details:");
    Logger.log(logLevel, "- isEnabled: " + enabled);
    Logger.log(logLevel, "- hostAddress: " + hostAddress);
    Logger.log(logLevel, "- hostPort: " + hostPort);
    Logger.log(logLevel, "- usesSSL: " + useSsl);
    Logger.log(logLevel, "- trustAllCerts: " + trustAllCerts);
    Logger.log(logLevel, "- password: *suppressed*");
    Logger.log(logLevel, "- checkJobsEnabled: " + checkJobsEnabled);
    Logger.log(logLevel, "- checkJobsPort: " + checkJobsPort);
    Logger.log(logLevel, "- clientNotificationEnabled: " + clientNotificationEnabled);
    Logger.log(logLevel, "- clientNotificationInterval: " + clientNotificationInterval);
    Logger.log(logLevel, "- enableNetworkGateway: " + networkGatewayEnabled);
    Logger.log(logLevel, "- networkGatewayUsername: " + networkGatewayUsername);
    Logger.log(logLevel, "- networkGatewayPassword: *suppressed*");
  }

  /**
   * Loads the RemoteListener settings into the object
   *
   * @param indexNumber Index number of RemoteListener settings to be loaded
   */
  public void loadSettings(int indexNumber) throws ConfigKeyException {
    ConfigSettings configStore = ConfigManager.getStore();

    // Attempt to load a RemoteListener settings set using the index number provided
    try {
      enabled = configStore.getBooleanFlag(ConfigSettings.remoteComm, indexNumber);
      hostPort = configStore.getIntOrDefault(ConfigSettings.directPort, indexNumber);
      hostAddress = configStore.getStringAt(ConfigSettings.proxyServerIP, indexNumber);
      useSsl = configStore.getBooleanFlag(ConfigSettings.proxyUsesSSL, indexNumber);
      trustAllCerts =
          configStore.getBooleanFlag(ConfigSettings.remoteListenerTrustAllCerts, indexNumber);
      password = configStore.getStringAt(ConfigSettings.password, indexNumber);
      checkJobsEnabled =
          configStore.getBooleanFlag(ConfigSettings.checkJobsServiceEnabled, indexNumber);
      checkJobsPort = configStore.getIntOrDefault(ConfigSettings.checkJobsServicePort, indexNumber);
      clientNotificationEnabled =
          configStore.getBooleanFlag(ConfigSettings.enableClientNotification, indexNumber);
      clientNotificationInterval =
          configStore.getIntOrDefault(ConfigSettings.clientNotificationTimeout, indexNumber);
      // A failure on a gateway key falls back to its default instead of failing the whole load.
      try {
        networkGatewayEnabled =
            configStore.getBooleanFlag(ConfigSettings.enableNetworkGateway, indexNumber);
      } catch (Throwable t) {
        networkGatewayEnabled = (Boolean) ConfigSettings.enableNetworkGateway.defaultValue;
      }
      try {
        networkGatewayUsername =
            configStore.getStringAt(ConfigSettings.networkGatewayUsername, indexNumber);
      } catch (Throwable t) {
        networkGatewayUsername = (String) ConfigSettings.networkGatewayUsername.defaultValue;
      }
      try {
        networkGatewayPassword =
            configStore.getStringAt(ConfigSettings.networkGatewayPassword, indexNumber);
      } catch (Throwable t) {
        networkGatewayPassword = (String) ConfigSettings.networkGatewayPassword.defaultValue;
      }
      // If everything succeeded, we can store the settings index
      settingsIndex = indexNumber;
      logDetailsAtFinest();
    } catch (ConfigKeyException ce) {
      /*
       * If loading the indexed settings fails and no settings set has been loaded before, fall
       * back to the non-indexed (legacy) settings.
       */
      if (settingsIndex != 0) {
        Logger.log(Level.FINER, "While loading CheckJobsServiceSettings( " + settingsIndex
            + " ), caught exception: " + ce.getClass().getName() + "; " + ce.getMessage());
        throw ce;
      }
      // Load the legacy settings.
      try {
        enabled = configStore.getBoolean(ConfigSettings.remoteComm);
        hostPort = configStore.getInt(ConfigSettings.directPort);
        hostAddress = configStore.getString(ConfigSettings.proxyServerIP);
        useSsl = configStore.getBoolean(ConfigSettings.proxyUsesSSL);
        trustAllCerts = configStore.getBoolean(ConfigSettings.remoteListenerTrustAllCerts);
        password = configStore.getString(ConfigSettings.password);
        checkJobsEnabled = configStore.getBoolean(ConfigSettings.checkJobsServiceEnabled);
        checkJobsPort = configStore.getInt(ConfigSettings.checkJobsServicePort);
        clientNotificationEnabled =
            configStore.getBoolean(ConfigSettings.enableClientNotification);
        clientNotificationInterval =
            configStore.getInt(ConfigSettings.clientNotificationTimeout);
        try {
          networkGatewayEnabled = configStore.getBoolean(ConfigSettings.enableNetworkGateway);
        } catch (Throwable t) {
          networkGatewayEnabled = (Boolean) ConfigSettings.enableNetworkGateway.defaultValue;
        }
        try {
          networkGatewayUsername = configStore.getString(ConfigSettings.networkGatewayUsername);
        } catch (Throwable t) {
          networkGatewayUsername = (String) ConfigSettings.networkGatewayUsername.defaultValue;
        }
        try {
          networkGatewayPassword = configStore.getString(ConfigSettings.networkGatewayPassword);
        } catch (Throwable t) {
          networkGatewayPassword = (String) ConfigSettings.networkGatewayPassword.defaultValue;
        }
        // If everything succeeded, we can store the settings index
        settingsIndex = indexNumber;
        logDetailsAtFinest();
      } catch (ConfigKeyException ce2) {
        // An exception was thrown on the attempt to load a legacy file: report this exception and
        // we're done.
        Logger.log(Level.FINER, "While loading CheckJobsServiceSettings( " + settingsIndex
            + " ), caught exception: " + ce.getClass().getName() + "; " + ce.getMessage());
        throw ce2;
      }
    }
  }

  /**
   * Saves the RemoteListener settings
   *
   * @param indexNumber Index number of RemoteListener settings
   */
  public void saveSettings(int indexNumber, boolean saveFile) {
    ConfigSettings configStore = ConfigManager.getStore();

    // Create an appropriate setting in the configuration file for remote listener communication
    configStore.setBooleanAt(ConfigSettings.remoteComm, this.enabled, indexNumber);
    configStore.setIntAt(ConfigSettings.directPort, this.hostPort, indexNumber);
    configStore.setStringAt(ConfigSettings.proxyServerIP, this.hostAddress, indexNumber);
    configStore.setBooleanAt(ConfigSettings.proxyUsesSSL, this.useSsl, indexNumber);
    configStore.setBooleanAt(ConfigSettings.remoteListenerTrustAllCerts, this.trustAllCerts, indexNumber);
    configStore.setStringAt(ConfigSettings.password, this.password, indexNumber);
    configStore.setBooleanAt(ConfigSettings.checkJobsServiceEnabled, this.checkJobsEnabled, indexNumber);
    configStore.setStringAt(ConfigSettings.checkJobsServiceIP, this.hostAddress, indexNumber);
    configStore.setIntAt(ConfigSettings.checkJobsServicePort, this.checkJobsPort, indexNumber);
    configStore.setBooleanAt(ConfigSettings.enableClientNotification, clientNotificationEnabled, indexNumber);
    configStore.setIntAt(ConfigSettings.clientNotificationTimeout, clientNotificationInterval, indexNumber);
    configStore.setBooleanAt(ConfigSettings.enableNetworkGateway, this.networkGatewayEnabled, indexNumber);
    configStore.setStringAt(ConfigSettings.networkGatewayUsername, this.networkGatewayUsername, indexNumber);
    configStore.setStringAt(ConfigSettings.networkGatewayPassword, this.networkGatewayPassword, indexNumber);

    if (saveFile) {
      configStore.save();
    }
    // The index is updated even when the file is not saved.
    settingsIndex = indexNumber;
  }

  /**
   * Clears the indexed RemoteListener settings set.
   *
   * @param indexNumber Index number of checkJobs settings to be deleted
   * @param saveFile save the file if true, otherwise don't
   */
  public static void clearSettings(int indexNumber, boolean saveFile) {
    ConfigSettings configStore = ConfigManager.getStore();
    configStore.loadFile(ConfigSettings.remoteComm.name + indexNumber);
    configStore.loadFile(ConfigSettings.directPort.name + indexNumber);
    configStore.loadFile(ConfigSettings.proxyServerIP.name + indexNumber);
    configStore.loadFile(ConfigSettings.proxyUsesSSL.name + indexNumber);
    configStore.loadFile(ConfigSettings.remoteListenerTrustAllCerts.name + indexNumber);
    configStore.loadFile(ConfigSettings.password.name + indexNumber);
    configStore.loadFile(ConfigSettings.checkJobsServiceEnabled.name + indexNumber);
    configStore.loadFile(ConfigSettings.checkJobsServiceIP.name + indexNumber);
    configStore.loadFile(ConfigSettings.checkJobsServicePort.name + indexNumber);
    configStore.loadFile(ConfigSettings.enableClientNotification.name + indexNumber);
    configStore.loadFile(ConfigSettings.clientNotificationTimeout.name + indexNumber);
    configStore.loadFile(ConfigSettings.enableNetworkGateway.name + indexNumber);
    configStore.loadFile(ConfigSettings.networkGatewayUsername.name + indexNumber);
    configStore.loadFile(ConfigSettings.networkGatewayPassword.name + indexNumber);
    if (saveFile) {
      configStore.save();
    }
  }

  /**
   * Validates the settings. Based on the error code, it is possible to determine which field has an
   * error.
   *
   * @return An error code indicating which field has an error
   */
  public int validate() {
    if (!isValidHost(hostAddress)) {
      return 1;
    }

    if (!isValidPort(hostPort)) {
      return 2;
    }

    if (!isValidPassword(password)) {
      return 3;
    }

    if (checkJobsEnabled) {
      if (!isValidPort(checkJobsPort)) {
        return 4;
      }
    }

    return 0;
  }

  private static boolean isValidHost(String hostname) {

    if (hostname == null || hostname.length() == 0) {
      return false;
    } else {
      try {
        UrlParser theParser = new UrlParser("http://"+hostname);
        if(theParser.getHost().equals("0.0.0.0")) return false;;
      } catch (Exception e) {
        return false;
      }
    }
    return true;
  }


  private static boolean isValidPassword(String password) {
    // A null password throws here rather than returning false.
    if (password.length() >= 6) {
      return true;
    }
    return false;
  }

  private static boolean isValidPort(int port) {
    // Accepts 1 to 65535.
    return ((port > 0) && (port < 65536));
  }
}
