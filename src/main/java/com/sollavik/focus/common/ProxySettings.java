package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.ProxyAutoConfig;

import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class stores and validates the proxy settings, enabling the management of HTTP proxy
 * applications.
 */
public class ProxySettings {
  /** The status of the attempt */
  public static String resolveStatus = "NOT TESTED";

  /** The name of the host */
  public static String proxyHost = "NOT TESTED";

  /** The address of the host */
  public static String proxyAddress = "NOT TESTED";

  /** proxy communication via HTTP */
  public static String httpTestResult = "NOT ATTEMPTED";
  /** proxy communication via HTTPS */
  public static String httpsTestResult = "NOT ATTEMPTED";

  /** True if the proxy is used */
  private boolean proxyEnabled = false;

  /** True if the proxy requires authentication */
  private boolean proxyAuthEnabled = false;

  /** The URL of the proxy to be used */
  private String proxyUrl;

  /** The port of the proxy */
  private int proxyPort;

  /** The proxy user */
  private String proxyUser;

  /** The proxy password */
  private String proxyPassword;

  /** HTTP/SOCKS (direct) - default HTTP */
  private Proxy.Type proxyType;

  /**
   * Starts disabled, with empty strings rather than null for URL, user and password, port 0 and
   * type HTTP, so getters return usable values before loadSettings runs.
   */
  public ProxySettings() {
    this.proxyEnabled = false;
    this.proxyAuthEnabled = false;
    this.proxyUrl = "";
    this.proxyPort = 0;
    this.proxyUser = "";
    this.proxyPassword = "";
    this.proxyType = Proxy.Type.HTTP;
  }

  /** True if the proxy is used */
  public boolean getProxyEnabled() {
    return this.proxyEnabled;
  }

  /**
   * Sets the Proxy Enabled flag.
   *
   * @param proxyEnabled True to enable the proxy
   */
  public void setProxyEnabled(boolean proxyEnabled) {
    this.proxyEnabled = proxyEnabled;
  }

  /**
   * Sets the flag indicating if the proxy requires authentication.
   *
   * @param requiresAuth True to enable proxy auth
   */
  public void setProxyAuthEnabled(boolean requiresAuth) {
    this.proxyAuthEnabled = requiresAuth;
  }

  /** True if the proxy requires authentication */
  public boolean getProxyAuthEnabled() {
    return this.proxyAuthEnabled;
  }

  /** The proxy password */
  public String getProxyPassword() {
    return this.proxyPassword;
  }

  /**
   * Sets the proxy password.
   *
   * @param proxyPassword the password string
   */
  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  /** The proxy user */
  public String getProxyUser() {
    return this.proxyUser;
  }

  /**
   * Sets the proxy user.
   *
   * @param proxyUser the user string
   */
  public void setProxyUser(String proxyUser) {
    this.proxyUser = proxyUser;
  }

  /** The proxy's port */
  public int getProxyPort() {
    return this.proxyPort;
  }

  /**
   * Sets the proxy port.
   *
   * @param proxyPort the port number
   */
  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  /** The proxy's URL */
  public String getProxyUrl() {
    return this.proxyUrl;
  }

  /**
   * Sets the proxy URL.
   *
   * @param proxyUrl the URI string
   */
  public void setProxyUrl(String proxyUrl) {
    this.proxyUrl = proxyUrl;
  }

  public Proxy.Type getProxyType() {
    return this.proxyType;
  }

  /**
   * Sets the proxy's type.
   *
   * @param proxyType Proxy type as defined in the Proxy enumeration
   */
  public void setProxyType(Proxy.Type proxyType) {
    this.proxyType = proxyType;
  }

  /** Loads the settings */
  public void loadSettings() {
    // Any failure while reading leaves the fields already assigned in place and the rest at their
    // earlier values; nothing is reported to the caller.
    try {
      ConfigSettings configStore = ConfigManager.getStore();
      this.proxyEnabled = configStore.getBoolean(ConfigSettings.httpProxyEnabled);
      // The auth flag is read from the httpProxyAutoDiscovery key, and saveSettings writes it back
      // to the same key, so the two stay paired.
      this.proxyAuthEnabled = configStore.getBoolean(ConfigSettings.httpProxyAutoDiscovery);
      Logger.log(Level.FINER, "HTTP Proxy enabled is: " + this.proxyEnabled);

      this.proxyUrl = configStore.getString(ConfigSettings.httpProxyURL);
      this.proxyPort = configStore.getInt(ConfigSettings.httpProxyPort);
      this.proxyUser = configStore.getString(ConfigSettings.proxyUserName);
      this.proxyPassword = configStore.getString(ConfigSettings.proxyPassword);
      String pType = configStore.getString(ConfigSettings.proxyType);

      // Any unrecognised or missing type string falls back to HTTP.
      this.proxyType = parseProxyType(pType);
      Logger.log(Level.FINER, "HTTP Proxy URL is: " + this.proxyUrl);
      Logger.log(Level.FINER, "HTTP Proxy Port is: " + this.proxyPort);
      Logger.log(Level.FINER, "HTTP Proxy User is: " + this.proxyUser);
      // The password is never written to the log; only a placeholder is.
      Logger.log(Level.FINER, "HTTP Proxy Password is: *suppressed*");
    } catch (Throwable t) {
    }
  }

  /**
   * Matching ignores case, so "socks" and "SOCKS" both give SOCKS; null or unknown text gives HTTP
   * because equalsIgnoreCase returns false for null.
   */
  private Proxy.Type parseProxyType(String type) {
    Proxy.Type result = Proxy.Type.HTTP;

    if (Proxy.Type.DIRECT.name().equalsIgnoreCase(type)) {
      result = Proxy.Type.DIRECT;
    } else if (Proxy.Type.HTTP.name().equalsIgnoreCase(type)) {
      result = Proxy.Type.HTTP;
    } else if (Proxy.Type.SOCKS.name().equalsIgnoreCase(type)) {
      result = Proxy.Type.SOCKS;
    }

    return result;
  }
  /**
   * Tests connectivity to the proxy by attempting to connect to a test site.
   *
   * @return the status of the test
   */
  private String testProxyConnection(boolean isHttps) {
    int status = 0;
    String curResult = "PROXY_TEST_FAILURE";
    String curUrl = "http://www.vendor.example";
    String webUserId = "";
    String webPassword = "";

    try {
      // Web credentials for the probe come from configuration; if the store cannot be read they
      // stay empty and the probe still runs.
      ConfigSettings configStore = ConfigManager.getStore();
      webUserId = configStore.getString(ConfigSettings.urlUserID);
      webPassword = configStore.getString(ConfigSettings.urlPassword);
    } catch (Throwable t) {
    }

    HttpClient httpclient = new HttpClient();
    String probeUrl;
    if (isHttps) {
      probeUrl = buildProbeUrl(curUrl, true);
    } else {
      probeUrl = buildProbeUrl(curUrl, false);
    }
    httpclient.setRequestMethod("GET");
    httpclient.setUrl(probeUrl);
    httpclient.setUsername(webUserId);
    httpclient.setPassword(webPassword);
    // Passing this object makes the probe go through the settings held here, not the saved ones,
    // so unsaved edits can be tested.
    httpclient.setProxySettings(this);
    try {
      httpclient.connect();
      status = httpclient.getResponseCode();
      if (status == 200) {
        curResult = "HTTP OK";
      } else if (status == 404) {
        curResult = "HTTP NOT FOUND";
      } else if ((status == 301) ||
          (status == 302) ||
          (status == 303)) {
        curResult = "HTTP Redirect";
      } else if (status == 401) {
        curResult = "HTTP UNAUTHORIZED";
      } else if (status == 500) {
        curResult = "HTTP INTERNAL ERROR";
      } else if (status == 407) {
        curResult = "HTTP PROXY AUTH";
      }
    } catch (Throwable t1) {
      // The status is still 0 only when the failure came before a response code was read.
      if (status == 0) {
        curResult = "PROXY TEST FAILURE";
      }
      return curResult;
    } finally {
      // Runs on both the normal and the exception path, so the handler is released even when the
      // early return is taken.
      HttpClient.cleanupHandler(httpclient);
    }
    return curResult;
  }

  private String buildProbeUrl(String targetUrl, boolean isHttps) {
    StringBuffer probeUrl = new StringBuffer();
    probeUrl.append("http");
    if (isHttps) {
      probeUrl.append("s");
    }
    probeUrl.append("://");
    if (targetUrl.indexOf("://") != -1) {
      probeUrl.append(targetUrl.substring(targetUrl.indexOf("://")+3));
    } else {
      probeUrl.append(targetUrl);
    }
    return (probeUrl.toString());
  }

  /**
   * Attempts to resolve the proxy
   */
  public void resolveProxyHost() {
    UrlParser url = null;
    try {
      String protocol = "http";
      // Port 443 alone selects https for the parsed URL; every other port, including 8443, uses
      // http.
      if (this.proxyPort == 443) {
        protocol = protocol + "s";
      }
      // If the URL cannot be parsed, url stays null and the whole resolve step is skipped, leaving
      // the status fields unchanged.
      url = new UrlParser(protocol + "://" + this.proxyUrl + ":" + this.proxyPort);
    } catch (Exception e) {}

    // attempt to resolve proxy's IP address
    try {
      if (url != null) {
        InetAddress address = InetAddress.getByName(this.proxyUrl);
        if (address != null) {
          this.resolveStatus = "OK";
          this.proxyHost = address.getHostName();
          this.proxyAddress = address.getHostAddress();

          // When reverse lookup yields no name, getHostName returns the address text, so the host
          // name from the configured URL is shown instead.
          if (this.proxyHost.equals(this.proxyAddress)) {
            this.proxyHost = url.getHost();
          }

          // now test proxy communication using HTTP and HTTPS
          this.httpTestResult = this.testProxyConnection(false);
          // Both probes run only after the host resolves; each may block for the duration of a
          // connection attempt.
          this.httpsTestResult = this.testProxyConnection(true);
        }
      }
    } catch (Throwable t) {
      this.resolveStatus = "Unable to find proxy!";
      this.proxyHost = this.proxyUrl;
      this.proxyAddress = "Unable to resolve proxy!";

      // proxy not resolved, so connection not possible
      this.httpTestResult = "PROXY TEST FAILURE";
      this.httpsTestResult = "PROXY TEST FAILURE";
    }
  }

  // Tests Web Proxy Automatic Discovery.
  public void testProxyDiscovery() {
    // The outcome is reported through resolveStatus only.
    if (ProxyAutoConfig.getInstance().autoConfigure()) {
      this.resolveStatus = "Communication via Web Proxy Automatic Discovery succeeded!";
    } else
      this.resolveStatus = "Communication via Web Proxy Automatic Discovery failed!";
  }

  // Looks up the proxies that automatic discovery reports for a set of destinations.
  public void discoverProxies() {
    // The auto-config state is reset first so each discovery run starts fresh rather than reusing
    // an earlier result.
    ProxyAutoConfig.getInstance().reset();
    List<UrlParser> urlsToTest = new ArrayList<UrlParser>();

    Set<String> thePacProxies = new HashSet<String>();
    try {
      String siteLabel = AppEnvironment.getInstance().getSiteLabel();
      if (siteLabel.length() > 0) {
        siteLabel = siteLabel + "-";
      }
      // Add the service endpoints to the list of sites to test
      urlsToTest.add(new UrlParser("http://" + siteLabel + "www.vendor.example"));
      urlsToTest.add(new UrlParser("https://" + siteLabel + "secure1.vendor.example"));
      urlsToTest.add(new UrlParser("https://" + siteLabel + "spool1.spooler.example"));

      // Add further public sites when running on an internal host.
      if (isInternalHost()) {
        urlsToTest.add(new UrlParser("http://www.google.com"));
        urlsToTest.add(new UrlParser("http://www.ibm.com"));
        urlsToTest.add(new UrlParser("http://www.microsoft.com"));
        urlsToTest.add(new UrlParser("http://www.sun.com"));
      }

      Set<UrlParser> parsedPacProxies = new HashSet<UrlParser>();
      for (UrlParser targetUrl : urlsToTest) {
        Logger.log(Level.CONFIG, "Attempting to locate proxy for destination: " + targetUrl.toUrlString());
        List<String> proxies =
            ProxyAutoConfig.parsePacProxies(ProxyAutoConfig.getInstance().findProxyForUrl(
                targetUrl.toUrlString(), targetUrl.getHost()));

        for (String s : proxies) {
          // DIRECT entries mean no proxy and are left out of the candidate sets.
          if (!"DIRECT".equalsIgnoreCase(s)) {
            thePacProxies.add(s);
            try {
              // A bare "host:port" entry needs a scheme before it can be parsed; if that fails the
              // entry is tried as a full URL, and otherwise dropped.
              parsedPacProxies.add(new UrlParser("http://" + s));
            } catch (Exception e) {
              // ignore because s might already be a URL
              try {
                parsedPacProxies.add(new UrlParser(s));
              } catch (Exception e_new) {
                // ignore - we've done the best we can
              }
            }
          }
        }
      }

      // The count relies on UrlParser equality in a HashSet, which the log text hedges as
      // "apparently unique".
      if (parsedPacProxies.size() > 0) {
        Logger.log(Level.CONFIG, "Located " + parsedPacProxies.size()
            + (parsedPacProxies.size() == 1 ? " proxy." : " (apparently unique) proxies."));
        for (UrlParser pp : parsedPacProxies) {
          Logger.log(Level.CONFIG, "Candidate proxy: " + pp.toUrlString());
        }
      } else {
        Logger.log(
            Level.CONFIG,
            "No proxies were located; this may mean that a transparent proxy is active on your network or that a proxy is not required.");
      }

      if (parsedPacProxies.size() > 0) {
        int proxyCount = 0;
        StringBuilder proxyList = new StringBuilder();
        for (UrlParser pp : parsedPacProxies) {
          String proxyAddressOrHostname = pp.getHost();
          // A proxy with no explicit port is shown with 80, e.g. "proxy.example" becomes
          // "proxy.example:80".
          int proxyPort = (pp.getPort() == -1 ? 80 : pp.getPort());
          if (proxyCount++ > 0) {
            proxyList.append("; ");
          }
          proxyList.append(proxyAddressOrHostname + ":" + proxyPort);
        }
        // The result reuses the static proxyHost field as a "; "-separated host:port list, e.g.
        // "a:8080; b:80"; order follows HashSet iteration and is not stable.
        this.proxyHost = proxyList.toString();
      } else {
        this.proxyHost = "No proxy located!";
      }
    } catch (Exception e) {
      // ignore exceptions from URL parsing
    }
  }

  /**
   * If the local host cannot be resolved, "localhost" is used, which never matches the suffixes,
   * so the host is treated as not internal.
   */
  private boolean isInternalHost() {
    UrlParser urlparser = null;
    String hostName = null;
    try {
      hostName = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException uhe) {
      hostName = "localhost";
    }

    return hostName.endsWith("internal.example") || hostName.endsWith("vendor-dev.example");
  }

  /**
   * Saves the proxy settings
   */
  public void saveSettings() {
    // Writes every field, then saves the file; the fields go in the same key pairing loadSettings
    // reads.
    ConfigSettings configStore = ConfigManager.getStore();

    configStore.setBooleanValue(ConfigSettings.httpProxyEnabled, this.proxyEnabled);
    configStore.setBooleanValue(ConfigSettings.httpProxyAutoDiscovery, this.proxyAuthEnabled);
    configStore.setStringValue(ConfigSettings.httpProxyURL, this.proxyUrl);
    configStore.setIntOption(ConfigSettings.httpProxyPort, this.proxyPort);
    configStore.setStringValue(ConfigSettings.proxyUserName, this.proxyUser);
    configStore.setStringValue(ConfigSettings.proxyPassword, this.proxyPassword);
    configStore.setStringValue(ConfigSettings.proxyType, this.proxyType.name());
    configStore.save();

    // Earlier test results no longer describe the saved settings, so they are cleared back to
    // their initial values.
    this.resetTestResults();
  }

  private static void resetTestResults() {
    resolveStatus = "NOT TESTED";
    proxyHost = "NOT TESTED";
    proxyAddress = "NOT TESTED";
    httpTestResult = "NOT ATTEMPTED";
    httpsTestResult = "NOT ATTEMPTED";
  }
}
