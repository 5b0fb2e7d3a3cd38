/*
 * Holds a server's editable configuration as public fields copied from the shared configuration
 * store, plus static getters that each read one key straight from that store. An instance is
 * filled by load(), changed by callers, compared against another snapshot with equals(), and
 * written back by save(). Proxy and peer settings have their own load, write and compare helpers,
 * which load(), save() and equals() call. Every instance method fetches the store into the config
 * field the first time it needs it. Subclasses supply the status report and the defaults for each
 * personality.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ServerSettings
{
   private static final long                serialVersionUID      = 1L;

   public static final String               PERSONALITY_BASIC     = "Basic";
   public static final String               PERSONALITY_BUSINESS  = "Business";
   public static final String               PERSONALITY_CAMPUS    = "Campus";
   public static final String               PERSONALITY_COMPLETE  = "Complete";
   public static final String               PERSONALITY_CORPORATE = "Corporate";
   public static final String               PERSONALITY_DEFAULT   = "Default";
   public static final String               PERSONALITY_ENTERPRISE = "Enterprise";
   public static final String               PERSONALITY_HOSPITALITY = "Hospitality";
   public static final String               PERSONALITY_NONE      = "None";
   public static final String               PERSONALITY_PERSONAL  = "Personal";
   public static final String 			    PERSONALITY_PERSONAL4TEST = "Personal4Test";
   /**
    * Because the field is final, only the reference is fixed. The static block below fills the
    * list once, when the class initialises, with the eleven personality names in declaration
    * order. isPersonalityRecognized scans this list, so a personality missing from it is reported
    * as unknown even if it has a constant.
    */
   public static final List<String>         personalityList       = new ArrayList<String>();



   public static final String               INVALID_SERIAL_NUMBER = "NONE";

   /**
    * Store that every instance method reads and writes. It starts null and is filled from
    * ConfigManager.getStore() by whichever of load, save or the proxy and peer helpers runs first.
    * A subclass can assign its own store beforehand, and the null checks then leave that store in
    * place.
    */
   protected ConfigSettings                 config;

   // UI Setup
   public String                            userLocaleCode;
   public boolean                           enableXMPPListenerPanel;

   // Log Options
   public String                            logLevel;
   public String                            logDir;
   public int                               logFileSize;
   public int                               logTotalSize;
   public boolean                           logEncrypted;

   // IPP Settings
   public int                               defaultIPPPort;
   public boolean                           defaultIPPPortEnabled;
   public int                               additional1Port;
   public boolean                           additional1PortEnabled;
   public int                               additional2Port;
   public boolean                           additional2PortEnabled;
   public String                            IPPAuthenticationType;

   public boolean                           enableAbandonedJobPurge;
   public int                               abandonedJobPurgeInterval;
   public boolean                           enableAbandonedJobLogging;
   // Proxy Settings
   public boolean                           httpProxyAutoDiscoveryEnabled;
   public boolean                           httpProxyEnabled;
   public String                            httpProxyURL;
   public int                               httpProxyPort;
   public String                            httpProxyUserName;
   public String                            httpProxyPassword;

   // Additional Options
   public boolean                           lpdPortEnabled;
   public boolean                           enableMaximumJobSizeLimit;
   public int                               maximumJobSizeLimit;

   // General Server Settings
   public int                               minThreads;
   public int                               maxThreads;
   public int                               idleTime;
   public int                               socketShutdownDelay;
   public int                               socketBacklog;
   public boolean                           rejectDuplicateJobs;
   public boolean                           acceptJobsFromPWCOnly;

   public boolean                           enableObtainPTIDIfMissingControls;
   public boolean                           obtainPTIDIfMissing;
   public boolean                           enableCompressionPolicyControls;
   public String                            compressionPolicy;

   public int                               tcpServerBufferSizeMB;

   public boolean                           enableDownloadPacingFeature;
   
   public String                            keyStoreFile;
   public String                            keyStorePassPhrase;
   public String                            keyName;
   public String                            keyPassPhrase;
   
   public boolean                           fixedIPAddressEnabled;
   public String                            fixedIPAddress;
   public String                            fixedIPNetmask;
   public String                            fixedIPGateway;
   public String                            fixedIPDNS1;
   public String                            fixedIPDNS2;
   public String                            fixedIPDNS3;
   public String                            fixedIPDomainName;
   /**
    * Not loaded from a user edit. save() overwrites it with a fresh TimeStamp each time, and
    * equals() does not compare it, so two snapshots that differ only in save time still compare
    * equal.
    */
   protected String                         settingsTimestamp;

   // XMPP Settings
   public boolean                           enableXMPPListener;
   public String                            xmppServerName;
   public int                               xmppServerPort;
   public String                            xmppPassword;

   // Peer Setup
   public List<PeerEndpoint>                peerList;
   /**
    * Count read from the numOfPeers key. It can be larger than peerList.size(): if reading a peer
    * entry fails partway through, loadPeerList keeps the stored count but only the peers it read
    * before the failure.
    */
   public int                               numOfPeers;

   // QoS Settings
   public boolean                           enableQoSFeature;
   public String                            qosURL;
   public int                               qosUpdateInterval;

   // Printer monitoring settings
   public boolean                           enablePrinterStatusReporting;

   //general settings
   public String                            personality;

   public boolean                           enableUILanguageTab;

   static
   {
      // The order here fixes the order in which isPersonalityRecognized checks names. The lookup
      // ignores case, so the order does not change its result, only how many comparisons it makes.
      personalityList.add(PERSONALITY_BASIC);
      personalityList.add(PERSONALITY_BUSINESS);
      personalityList.add(PERSONALITY_CAMPUS);
      personalityList.add(PERSONALITY_COMPLETE);
      personalityList.add(PERSONALITY_CORPORATE);
      personalityList.add(PERSONALITY_DEFAULT);
      personalityList.add(PERSONALITY_ENTERPRISE);
      personalityList.add(PERSONALITY_HOSPITALITY);
      personalityList.add(PERSONALITY_NONE);
      personalityList.add(PERSONALITY_PERSONAL);
      personalityList.add(PERSONALITY_PERSONAL4TEST);
   }

   /**
    * Case-insensitive linear search of personalityList. For example, "campus" matches
    * PERSONALITY_CAMPUS and returns true, while "Unknown" checks all eleven entries and returns
    * false. A null argument returns false, because String.equalsIgnoreCase returns false for null,
    * so callers need not guard against it.
    */
   public static boolean isPersonalityRecognized(String personality)
   {
      for (String knownPersonality : personalityList)
      {
         if (knownPersonality.equalsIgnoreCase(personality))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Fills every field from the store in one pass. A ConfigKeyException from any getBoolean,
    * getInt or getString call propagates and leaves the fields after it holding their previous
    * values. The peer list is read last and handles its own key errors, so those never reach the
    * caller.
    */
   public void load() throws ConfigKeyException, IOException
   {
      if (config == null)
      {
         // Lazy fetch of the store. Each instance method repeats this check so that it works
         // whether or not load() ran first.
         config = ConfigManager.getStore();
      }

      enableUILanguageTab = config.getBoolean(ConfigSettings.enableUILanguageTab);

      // The locale comes from RmiAccessStore, not the config store. save() writes it back only in
      // the two GUI environments, so a change made elsewhere is not persisted.
      userLocaleCode = RmiAccessStore.getInstance().getProperty("UserLocaleCode");

      // Read as stored, without checking it against personalityList. A caller that needs a known
      // value can test it with isPersonalityRecognized.
      personality = config.getString(ConfigSettings.productPersonality);

      enableXMPPListenerPanel = config.getBoolean(ConfigSettings.enableXMPPListenerPanel);

      defaultIPPPort = config.getInt(ConfigSettings.defaultPort);
      defaultIPPPortEnabled = config.getBoolean(ConfigSettings.defaultPortEnabled);
      additional1Port = config.getInt(ConfigSettings.port1);
      additional1PortEnabled = config.getBoolean(ConfigSettings.port1Active);
      additional2Port = config.getInt(ConfigSettings.port2);
      additional2PortEnabled = config.getBoolean(ConfigSettings.port2Active);

      logLevel = config.getString(ConfigSettings.logLevel);
      logDir = config.getString(ConfigSettings.logDirectory);
      logFileSize = config.getInt(ConfigSettings.logFileSize);
      logTotalSize = config.getInt(ConfigSettings.logTotalSize);
      logEncrypted = config.getBoolean(ConfigSettings.logEncrypted);

      // Delegates to loadProxySettings, which reads the same six proxy keys that
      // setProxySettingsWithoutSave and saveProxySettings write, so load and save stay symmetric
      // for the proxy block.
      loadProxySettings();

      lpdPortEnabled = config.getBoolean(ConfigSettings.lpdPortEnabled);

      enableMaximumJobSizeLimit = config.getBoolean(ConfigSettings.enableMaximumJobSizeLimit);
      maximumJobSizeLimit = config.getInt(ConfigSettings.maximumJobSize);

      minThreads = config.getInt(ConfigSettings.minThread);
      maxThreads = config.getInt(ConfigSettings.maxThread);
      idleTime = config.getInt(ConfigSettings.idletime);
      socketShutdownDelay = config.getInt(ConfigSettings.socketShutdownDelay);
      socketBacklog = config.getInt(ConfigSettings.serverSocketBacklog);
      tcpServerBufferSizeMB = config.getInt(ConfigSettings.tcpServerBufferSizeMB);

      enableDownloadPacingFeature = config.getBoolean(ConfigSettings.enableDownloadPacingFeature);

      enableXMPPListener = config.getBoolean(ConfigSettings.enableXMPPListener);
      xmppServerName = config.getString(ConfigSettings.xmppListenerServerName);
      xmppServerPort = config.getInt(ConfigSettings.xmppListenerServerPort);
      xmppPassword = config.getString(ConfigSettings.xmppPassword);

      rejectDuplicateJobs = config.getBoolean(ConfigSettings.rejectDuplicateJobs);
      acceptJobsFromPWCOnly = config.getBoolean(ConfigSettings.acceptJobsFromPWCOnly);

      enableCompressionPolicyControls = config.getBoolean(ConfigSettings.enableCompressionPolicyControls);
      compressionPolicy = config.getString(ConfigSettings.compressionPolicy);

      enableObtainPTIDIfMissingControls = config.getBoolean(ConfigSettings.enableObtainPTIDIfMissingControls);
      obtainPTIDIfMissing = config.getBoolean(ConfigSettings.obtainPTIDIfMissing);
      
      keyStoreFile = config.getString(ConfigSettings.keyStoreFile);
      keyStorePassPhrase = config.getString(ConfigSettings.keyStorePassPhrase);
      keyName = config.getString(ConfigSettings.keyName);
      keyPassPhrase = config.getString(ConfigSettings.keyPassPhrase);

      fixedIPAddressEnabled = config.getBoolean(ConfigSettings.fixedIPAddressEnabled);
      fixedIPAddress = config.getString(ConfigSettings.fixedIPAddress);
      fixedIPNetmask = config.getString(ConfigSettings.fixedIPNetmask);
      fixedIPGateway = config.getString(ConfigSettings.fixedIPGateway);
      fixedIPDNS1 = config.getString(ConfigSettings.fixedIPDNS1);
      fixedIPDNS2 = config.getString(ConfigSettings.fixedIPDNS2);
      fixedIPDNS3 = config.getString(ConfigSettings.fixedIPDNS3);
      fixedIPDomainName = config.getString(ConfigSettings.fixedIPDomainName);
      
      settingsTimestamp = config.getString(ConfigSettings.settingsTimestamp);

      abandonedJobPurgeInterval = config.getInt(ConfigSettings.abandonedJobPurgeInterval);
      enableAbandonedJobPurge = config.getBoolean(ConfigSettings.enableAbandonedJobPurge);
      enableAbandonedJobLogging = config.getBoolean(ConfigSettings.enableAbandonedJobLogging);

      enableQoSFeature = config.getBoolean(ConfigSettings.enableQoSFeature);
      qosURL = config.getString(ConfigSettings.qoSURL);
      qosUpdateInterval = config.getInt(ConfigSettings.qoSUpdateInterval);

      enablePrinterStatusReporting = config.getBoolean(ConfigSettings.enablePrinterStatusReporting);

      // Must stay after the other reads. loadPeerList catches ConfigKeyException itself and may
      // mark the whole configuration invalid, which should not stop the scalar fields above from
      // loading.
      loadPeerList();
   }

   /**
    * Writes every field back into the store through its setters. This method never calls
    * config.save(), unlike saveProxySettings. The argument is the snapshot from before the edit,
    * and savePeerList uses it only to learn how many peer entries existed before. It may be null.
    */
   public void save(ServerSettings saved) throws IOException
   {
      if (config == null)
      {
         config = ConfigManager.getStore();
      }

      config.setBooleanValue(ConfigSettings.enableUILanguageTab, enableUILanguageTab);
      // The locale lives in a separate RMI-backed store. It is written only when running as the
      // director or listener GUI, and that store is closed right after the write. Other
      // environments leave the stored locale unchanged.
      if (AppEnvironment.isDirectorGui() || AppEnvironment.isListenerGui())
      {
         RmiAccessStore.getInstance().setProperty("UserLocaleCode", userLocaleCode);
         RmiAccessStore.getInstance().closeStore();
      }

      // Written as is, with no check against personalityList, so any string a caller set is
      // stored.
      config.setStringValue(ConfigSettings.productPersonality, personality);
      config.setBooleanValue(ConfigSettings.enableXMPPListenerPanel, enableXMPPListenerPanel);

      config.setStringValue(ConfigSettings.logLevel, logLevel);
      config.setStringValue(ConfigSettings.logDirectory, logDir);
      config.setIntOption(ConfigSettings.logFileSize, logFileSize);
      config.setIntOption(ConfigSettings.logTotalSize, logTotalSize);
      config.setBooleanValue(ConfigSettings.logEncrypted, logEncrypted);

      // Each port number and its enabled flag go to separate keys. The four port setters are
      // written in pairs, and they are independent, so their order does not affect the stored
      // result.
      config.setIntOption(ConfigSettings.defaultPort, defaultIPPPort);
      config.setBooleanValue(ConfigSettings.defaultPortEnabled, defaultIPPPortEnabled);
      config.setIntOption(ConfigSettings.port1, additional1Port);
      config.setBooleanValue(ConfigSettings.port2Active, additional2PortEnabled);
      config.setIntOption(ConfigSettings.port2, additional2Port);
      config.setBooleanValue(ConfigSettings.port1Active, additional1PortEnabled);
      // Uses the variant that only stages the proxy keys. saveProxySettings would commit the store
      // partway through this method, before the rest of the fields had been written.
      setProxySettingsWithoutSave();
      config.setBooleanValue(ConfigSettings.lpdPortEnabled, lpdPortEnabled);

      config.setBooleanValue(ConfigSettings.enableMaximumJobSizeLimit, enableMaximumJobSizeLimit);
      config.setIntOption(ConfigSettings.maximumJobSize, maximumJobSizeLimit);

      config.setIntOption(ConfigSettings.minThread, minThreads);
      config.setIntOption(ConfigSettings.maxThread, maxThreads);
      config.setIntOption(ConfigSettings.idletime, idleTime);
      config.setIntOption(ConfigSettings.socketShutdownDelay, socketShutdownDelay);
      config.setIntOption(ConfigSettings.serverSocketBacklog, socketBacklog);
      config.setIntOption(ConfigSettings.tcpServerBufferSizeMB, tcpServerBufferSizeMB);

      config.setBooleanValue(ConfigSettings.enableDownloadPacingFeature, enableDownloadPacingFeature);

      config.setBooleanValue(ConfigSettings.enableXMPPListener, enableXMPPListener);
      config.setStringValue(ConfigSettings.xmppListenerServerName, xmppServerName);
      config.setIntOption(ConfigSettings.xmppListenerServerPort, xmppServerPort);
      config.setStringValue(ConfigSettings.xmppPassword, xmppPassword);

      config.setBooleanValue(ConfigSettings.rejectDuplicateJobs, rejectDuplicateJobs);
      config.setBooleanValue(ConfigSettings.acceptJobsFromPWCOnly, acceptJobsFromPWCOnly);

      config.setBooleanValue(ConfigSettings.enableCompressionPolicyControls, enableCompressionPolicyControls);
      config.setStringValue(ConfigSettings.compressionPolicy, compressionPolicy);

      config.setBooleanValue(ConfigSettings.enableObtainPTIDIfMissingControls, enableObtainPTIDIfMissingControls);
      config.setBooleanValue(ConfigSettings.obtainPTIDIfMissing, obtainPTIDIfMissing);
      
      config.setStringValue(ConfigSettings.keyStoreFile, keyStoreFile);
      config.setStringValue(ConfigSettings.keyStorePassPhrase, keyStorePassPhrase);
      config.setStringValue(ConfigSettings.keyName, keyName);
      config.setStringValue(ConfigSettings.keyPassPhrase, keyPassPhrase);

      config.setBooleanValue(ConfigSettings.fixedIPAddressEnabled, fixedIPAddressEnabled);
      config.setStringValue(ConfigSettings.fixedIPAddress, fixedIPAddress);
      config.setStringValue(ConfigSettings.fixedIPNetmask, fixedIPNetmask);
      config.setStringValue(ConfigSettings.fixedIPGateway, fixedIPGateway);
      config.setStringValue(ConfigSettings.fixedIPDNS1, fixedIPDNS1);
      config.setStringValue(ConfigSettings.fixedIPDNS2, fixedIPDNS2);
      config.setStringValue(ConfigSettings.fixedIPDNS3, fixedIPDNS3);
      config.setStringValue(ConfigSettings.fixedIPDomainName, fixedIPDomainName);

      // Stamps the settings with the current time on every save. The field is updated too, so this
      // instance reports the same timestamp as the store afterwards.
      settingsTimestamp=new TimeStamp().toString();
      config.setStringValue(ConfigSettings.settingsTimestamp, settingsTimestamp);
      
      config.setIntOption(ConfigSettings.abandonedJobPurgeInterval, abandonedJobPurgeInterval);
      config.setBooleanValue(ConfigSettings.enableAbandonedJobPurge, enableAbandonedJobPurge);
      config.setBooleanValue(ConfigSettings.enableAbandonedJobLogging, enableAbandonedJobLogging);

      config.setBooleanValue(ConfigSettings.enableQoSFeature, enableQoSFeature);
      config.setStringValue(ConfigSettings.qoSURL, qosURL);
      config.setIntOption(ConfigSettings.qoSUpdateInterval, qosUpdateInterval);

      config.setBooleanValue(ConfigSettings.enablePrinterStatusReporting, enablePrinterStatusReporting);

      // Peer entries are written last, because shrinking the list needs the earlier snapshot's
      // size to deal with the entries beyond the new end.
      savePeerList(saved);
   }

   /**
    * Overloads rather than overrides Object.equals, because the parameter type is ServerSettings.
    * Collections and other code that call equals(Object) get identity comparison instead. The
    * method returns false at the first differing field and returns true only when every checked
    * field matches, ending with the peer list check.
    */
   public boolean equals(ServerSettings serverSettings)
   {
      if (enableUILanguageTab != serverSettings.enableUILanguageTab)
         return false;

      // Every String comparison below calls equals on this instance's value, so those fields must
      // be non-null here. A null on the argument's side only makes the result false.
      if (!userLocaleCode.equals(serverSettings.userLocaleCode))
         return false;

      // ***************************
      // * General
      // ***************************
      if (!(personality.equalsIgnoreCase(serverSettings.personality)))
         return (false);

      // ***************************
      // * Log Settings
      // ***************************
      if (!logLevel.equals(serverSettings.logLevel))
         return false;
      if (!logDir.equals(serverSettings.logDir))
         return false;
      if (logFileSize != serverSettings.logFileSize)
         return false;
      if (logTotalSize != serverSettings.logTotalSize)
         return false;
      if (logEncrypted != serverSettings.logEncrypted)
         return false;

      // ***************************
      // * IPP Settings
      // ***************************
      if (defaultIPPPort != serverSettings.defaultIPPPort)
         return false;
      if (defaultIPPPortEnabled != serverSettings.defaultIPPPortEnabled)
         return false;

      if (additional1Port != serverSettings.additional1Port)
         return false;
      if (additional1PortEnabled != serverSettings.additional1PortEnabled)
         return false;

      if (additional2Port != serverSettings.additional2Port)
         return false;
      if (additional2PortEnabled != serverSettings.additional2PortEnabled)
         return false;

      // Delegates the six proxy fields; a true result from proxySettingsChanged means the
      // snapshots differ.
      if (proxySettingsChanged(serverSettings))
         return false;

      // ***************************
      // * Other Port Settings
      // ***************************
      if (lpdPortEnabled != serverSettings.lpdPortEnabled)
         return false;

      // ***************************
      // * Job Settings
      // ***************************
      if (enableMaximumJobSizeLimit != serverSettings.enableMaximumJobSizeLimit)
         return false;

      if (maximumJobSizeLimit != serverSettings.maximumJobSizeLimit)
         return false;

      // ***************************
      // * Server Settings
      // ***************************
      if (minThreads != serverSettings.minThreads)
         return false;
      if (maxThreads != serverSettings.maxThreads)
         return false;
      if (idleTime != serverSettings.idleTime)
         return false;
      if (socketShutdownDelay != serverSettings.socketShutdownDelay)
         return false;
      if (socketBacklog != serverSettings.socketBacklog)
         return false;
      if (tcpServerBufferSizeMB != serverSettings.tcpServerBufferSizeMB)
         return false;

      if (enableDownloadPacingFeature != serverSettings.enableDownloadPacingFeature)
         return false;

      if (enableXMPPListener != serverSettings.enableXMPPListener)
         return false;
      if (!xmppServerName.equals(serverSettings.xmppServerName))
         return false;
      if (xmppServerPort != serverSettings.xmppServerPort)
         return false;
      if (!xmppPassword.equals(serverSettings.xmppPassword))
         return false;

      if (rejectDuplicateJobs != serverSettings.rejectDuplicateJobs)
         return false;
      if (acceptJobsFromPWCOnly != serverSettings.acceptJobsFromPWCOnly)
         return false;

      if (enableCompressionPolicyControls != serverSettings.enableCompressionPolicyControls)
         return false;
      if (!compressionPolicy.equals(serverSettings.compressionPolicy))
         return false;

      if (enableObtainPTIDIfMissingControls != serverSettings.enableObtainPTIDIfMissingControls)
         return false;
      if (obtainPTIDIfMissing != serverSettings.obtainPTIDIfMissing)
         return false;

      if (!keyStoreFile.equals(serverSettings.keyStoreFile))
         return false;
      if (!keyStorePassPhrase.equals(serverSettings.keyStorePassPhrase))
         return false;
      if (!keyName.equals(serverSettings.keyName))
         return false;
      if (!keyPassPhrase.equals(serverSettings.keyPassPhrase))
         return false;

      if (fixedIPAddressEnabled != serverSettings.fixedIPAddressEnabled)
         return false;
      if (!fixedIPAddress.equals(serverSettings.fixedIPAddress))
         return false;
      if (!fixedIPNetmask.equals(serverSettings.fixedIPNetmask))
         return false;
      if (!fixedIPGateway.equals(serverSettings.fixedIPGateway))
         return false;
      if (!fixedIPDNS1.equals(serverSettings.fixedIPDNS1))
         return false;
      if (!fixedIPDNS2.equals(serverSettings.fixedIPDNS2))
         return false;
      if (!fixedIPDNS3.equals(serverSettings.fixedIPDNS3))
         return false;
      if (!fixedIPDomainName.equals(serverSettings.fixedIPDomainName))
         return false;

      if (enableAbandonedJobPurge != serverSettings.enableAbandonedJobPurge)
         return false;
      if (abandonedJobPurgeInterval != serverSettings.abandonedJobPurgeInterval)
         return false;
      if (enableAbandonedJobLogging != serverSettings.enableAbandonedJobLogging)
         return false;

      if (enableQoSFeature != serverSettings.enableQoSFeature)
         return false;
      if (!qosURL.equals(serverSettings.qosURL))
         return false;
      if (qosUpdateInterval != serverSettings.qosUpdateInterval)
         return false;

      if (enablePrinterStatusReporting != serverSettings.enablePrinterStatusReporting)
         return false;

      // Checked last because it logs and walks both lists. Its result is inverted because it
      // reports change rather than equality.
      if (peerListChanged(serverSettings))
         return false;

      return true;

   }

   /**
    * Reads the six proxy keys into the proxy fields. A missing key throws ConfigKeyException to
    * the caller, and load() lets it propagate.
    */
   protected void loadProxySettings() throws ConfigKeyException
   {

      if (config == null)
      {
         config = ConfigManager.getStore();
      }

      httpProxyAutoDiscoveryEnabled = config.getBoolean(ConfigSettings.httpProxyAutoDiscovery);
      httpProxyEnabled = config.getBoolean(ConfigSettings.httpProxyEnabled);

      httpProxyURL = config.getString(ConfigSettings.httpProxyURL);
      httpProxyPort = config.getInt(ConfigSettings.httpProxyPort);
      httpProxyUserName = config.getString(ConfigSettings.proxyUserName);
      httpProxyPassword = config.getString(ConfigSettings.proxyPassword);
   }

   /**
    * Stages the proxy fields in the store without committing. save() uses it, because that method
    * writes many other keys in the same pass.
    */
   protected void setProxySettingsWithoutSave()
   {

      if (config == null)
      {
         config = ConfigManager.getStore();
      }

      config.setBooleanValue(ConfigSettings.httpProxyAutoDiscovery, httpProxyAutoDiscoveryEnabled);
      config.setBooleanValue(ConfigSettings.httpProxyEnabled, httpProxyEnabled);

      config.setStringValue(ConfigSettings.httpProxyURL, httpProxyURL);
      config.setIntOption(ConfigSettings.httpProxyPort, httpProxyPort);
      config.setStringValue(ConfigSettings.proxyUserName, httpProxyUserName);
      config.setStringValue(ConfigSettings.proxyPassword, httpProxyPassword);
   }

   /**
    * Stores the proxy settings and saves the configuration immediately.
    */
   protected void saveProxySettings()
   {
      if (config == null)
      {
         config = ConfigManager.getStore();
      }

      // Same six writes as setProxySettingsWithoutSave. The difference is the config.save() call
      // that follows, which commits the store at once.
      config.setBooleanValue(ConfigSettings.httpProxyAutoDiscovery, httpProxyAutoDiscoveryEnabled);
      config.setBooleanValue(ConfigSettings.httpProxyEnabled, httpProxyEnabled);
      config.setStringValue(ConfigSettings.httpProxyURL, httpProxyURL);
      config.setIntOption(ConfigSettings.httpProxyPort, httpProxyPort);
      config.setStringValue(ConfigSettings.proxyUserName, httpProxyUserName);
      config.setStringValue(ConfigSettings.proxyPassword, httpProxyPassword);
      config.save();
   }

   /**
    * Reports true at the first proxy field that differs from the argument, checking
    * auto-discovery, enabled, URL, port, user name and password in that order. The String fields
    * of this instance must be non-null.
    */
   protected boolean proxySettingsChanged(ServerSettings ss)
   {
      if (httpProxyAutoDiscoveryEnabled != ss.httpProxyAutoDiscoveryEnabled)
      {
         return true;
      }
      if (httpProxyEnabled != ss.httpProxyEnabled)
      {
         return true;
      }
      if (!httpProxyURL.equals(ss.httpProxyURL))
      {
         return true;
      }
      if (httpProxyPort != ss.httpProxyPort)
      {
         return true;
      }
      if (!httpProxyUserName.equals(ss.httpProxyUserName))
      {
         return true;
      }
      if (!httpProxyPassword.equals(ss.httpProxyPassword))
      {
         return true;
      }

      return false;
   }

   /**
    * Overwrites the six proxy fields with those of the given snapshot and then commits them right
    * away through saveProxySettings. Afterwards both this instance and the store hold the
    * snapshot's proxy values, for example a port of 8080 from the snapshot replacing an edited
    * 3128.
    */
   protected void revertPendingProxyEdits(ServerSettings ss)
   {
      httpProxyAutoDiscoveryEnabled = ss.httpProxyAutoDiscoveryEnabled;
      httpProxyEnabled = ss.httpProxyEnabled;
      httpProxyURL = ss.httpProxyURL;
      httpProxyPort = ss.httpProxyPort;
      httpProxyUserName = ss.httpProxyUserName;
      httpProxyPassword = ss.httpProxyPassword;
      saveProxySettings();
   }

   /**
    * Subclasses build the text. The flag selects the longer form of the report.
    */
   public abstract String getServerStatusReport(boolean fullDetails);

   /**
    * Rebuilds peerList from indexed store keys. It never throws: key errors are caught here, so
    * the caller always ends up with a non-null, possibly shorter list.
    */
   protected void loadPeerList()
   {
      PeerEndpoint peer;

      if (config == null)
      {
         config = ConfigManager.getStore();
      }

      // The fields are reset before reading so that a missing count leaves an empty list and zero,
      // not the peers from an earlier load.
      numOfPeers = 0;
      peerList = new ArrayList();
      try
      {
         numOfPeers = config.getInt(ConfigSettings.numOfPeers);
      }
      catch (ConfigKeyException e)
      {
         // No count key means no peers. The list stays empty without logging and without marking
         // the configuration invalid.
         return;
      }

      try
      {
         // Each peer takes index idx from three parallel indexed keys (URI, trust flag, enabled
         // flag), the same layout savePeerList writes.
         for (int idx = 0; idx < numOfPeers; idx++)
         {
            peer = new PeerEndpoint();
            peer.setUrl(config.getStringAt(ConfigSettings.peerURI, idx));
            peer.setTrustAllSSLCerts(config.getBooleanFlag(ConfigSettings.peerTrustAllSSLCerts, idx));
            peer.setEnabled(config.getBooleanFlag(ConfigSettings.peerEnabled, idx));
            peerList.add(peer);
         }
      }
      catch (ConfigKeyException e)
      {
         // A missing per-index key ends the loop. Peers already read are kept and the
         // configuration is flagged invalid. For example, with numOfPeers at 3 and index 2
         // missing, peerList holds 2 peers while numOfPeers still says 3.
         Logger.log(Level.FINER, e.getMessage(), e);
         AppEnvironment.setConfigValid(false);
      }
   }

   /**
    * Writes peerList as three parallel arrays plus a count. peerList must be non-null, as load()
    * or loadPeerList leaves it. saved may be null, in which case the trimming step below is
    * skipped.
    */
   protected void savePeerList(ServerSettings saved)
   {
      if (config == null)
      {
         config = ConfigManager.getStore();
      }

      int insize;

      insize = peerList.size();
      String uriArray[] = new String[insize];
      boolean trustArray[] = new boolean[insize];
      boolean enabledArray[] = new boolean[insize];
      // Index idx of each array holds one peer, so the three arrays keep the same positions that
      // loadPeerList reads back by index.
      for (int idx = 0; idx < insize; idx++)
      {
         final PeerEndpoint peer = peerList.get(idx);
         uriArray[idx] = peer.getUrl();
         trustArray[idx] = peer.isTrustAllSSLCerts();
         enabledArray[idx] = peer.isEnabled();
      }
      config.setStringArrayValue(ConfigSettings.peerURI, uriArray);
      config.setBooleanArray(ConfigSettings.peerTrustAllSSLCerts, trustArray);
      config.setBooleanArray(ConfigSettings.peerEnabled, enabledArray);
      // The count is written after the arrays. loadPeerList reads exactly this many indices, so
      // entries past it are not read back into the list.
      config.setIntOption(ConfigSettings.numOfPeers, insize);

      // Runs only when the list shrank. For each index from the new size to the old size, it calls
      // loadFile with each per-peer key name suffixed by that index. For example, going from 3
      // peers to 1 visits indices 1 and 2, giving six calls.
      if (saved != null && insize < saved.peerList.size())
      {
         for (int idx = insize; idx < saved.peerList.size(); idx++)
         {
            config.loadFile(ConfigSettings.peerURI.key + idx);
            config.loadFile(ConfigSettings.peerTrustAllSSLCerts.key + idx);
            config.loadFile(ConfigSettings.peerEnabled.key + idx);
         }
      }
   }

   /**
    * Reports whether the two peer lists differ. Different sizes return true at once, and two empty
    * lists return false. Otherwise each peer here is looked up in the argument's list by trimmed
    * host, so order does not matter: [h1, h2] against [h2, h1] with matching fields gives false.
    */
   protected boolean peerListChanged(ServerSettings ss)
   {
      int srcSize;
      int targSize;

      srcSize = peerList.size();
      targSize = ss.peerList.size();
      if (srcSize != targSize)
      {
         Logger.log(Level.FINER, "Peer list has changed, different size.");
         return true;
      }
      // Sizes are equal at this point, so zero here means both lists are empty.
      if (srcSize == 0)
      {
         Logger.log(Level.FINER, "Peer list has not changed, zero length.");
         return false;
      }
      
      boolean found = false;
      PeerEndpoint srcPeer, targPeer = null;
      for (int peerIndex = 0; peerIndex < srcSize; peerIndex++)
      {
         found = false;
         srcPeer = peerList.get(peerIndex);
         // Linear search for the first argument peer with the same trimmed host. On a match,
         // targPeer keeps that peer for the field checks below. With duplicate hosts, only the
         // first match is compared.
         for (int idx = 0; idx < targSize; idx++)
         {
            targPeer = ss.peerList.get(idx);
            if (srcPeer.getHost().trim().equals(targPeer.getHost().trim()))
            {
               found = true;
               break;
            }
         }
         // Reached when no argument peer has this host, so the loop ended without finding one.
         if (!found)
         {
            Logger.log(Level.FINER, "peerList has changed:  peer not found.");
            return true;
         }
         // Trust flag, enabled flag, trimmed port and scheme are compared in that order, and the
         // first difference returns true. The port strings are trimmed, but the scheme strings are
         // compared as they are.
         if (srcPeer.isTrustAllSSLCerts() != targPeer.isTrustAllSSLCerts())
         {
            Logger.log(Level.FINER, "peerList has changed:  trustAllSSLCerts changed.");
            return true;
         }
         if (srcPeer.isEnabled() != targPeer.isEnabled())
         {
            Logger.log(Level.FINER, "peerList has changed:  enabled changed.");
            return true;
         }
         if (!srcPeer.getPort().trim().equals(targPeer.getPort().trim()))
         {
            Logger.log(Level.FINER, "peerList has changed:  port changed.");
            return true;
         }
         if (!srcPeer.getScheme().equals(targPeer.getScheme()))
         {
            Logger.log(Level.FINER, "peerList has changed:  scheme changed.");
            return true;
         }
      }
      // Every peer in this list found a host match with equal fields.
      Logger.log(Level.FINER, "peerList has not changed.");
      return false;
   }
   
   /**
    * The only shown effect is clearing the HTTP client's authenticator cache, so that the next
    * request authenticates again against the current settings, such as new proxy credentials.
    */
   public void applySettings()
   {
      // Reset the web server's authenticator cache.
      com.sollavik.focus.common.webserver.HttpClient.resetAuthenticatorCache();	
   }
   /**
    * This will set the defaults for whatever value has been set into personality.
    */
   public void setDefaultsForPersonality()
   {
      // Logs the current personality, then passes it to the abstract overload. The personality
      // field must already hold the intended value, for example from load() or a caller's edit.
      Logger.log(Level.FINER, "Setting defaults for software personality: " + this.personality);
      setDefaultsForPersonality(this.personality);
   }

   /**
    * Subclasses set field defaults for the given personality name. Nothing here checks the name
    * against personalityList before calling.
    */
   public abstract void setDefaultsForPersonality(String personality);
   
   /*
    * What follows are accessors for various settings.
    */

   /**
    * Get the stored user locale code.
    *
    * @return the user locale code object for Focus.
    */
   public static String getUserLocaleCode()
   {
      try
      {
         // The static getters below do not use an instance's config field. Each one reads the
         // store again through ConfigManager or RmiAccessStore on every call, so it reflects
         // whatever the store holds at that moment.
         return (RmiAccessStore.getInstance().getProperty("UserLocaleCode"));
      }
      catch (Throwable t)
      {
         // On any failure, including a missing RMI store, the default of the user language key is
         // returned, not a locale read from elsewhere.
         return (String)ConfigSettings.userLanguageCode.defaultValue;
      }
   }

   public static String getClientSWUID()
   {
      try
      {
         return (ConfigManager.getStore().getString(ConfigSettings.clientSWUID));
      }
      catch (Throwable t)
      {
         // As with most getters here, any Throwable, not only ConfigKeyException, is turned into
         // the key's declared default. The cast requires that default to be a String.
         return (String)ConfigSettings.clientSWUID.defaultValue;
      }
   }

   public static String getSerialNumber()
   {
      try
      {
         return (ConfigManager.getStore().getString(ConfigSettings.directorSerialNumber));
      }
      catch (Throwable t)
      {
         return (String)ConfigSettings.directorSerialNumber.defaultValue;
      }
   }
   
   public static String getPrintJobDirectory()
   {
      try
      {
         return (ConfigManager.getStore().getString(ConfigSettings.printJobDir));
      }
      catch (Throwable t)
      {
         // Unlike most getters, a failure returns an empty string rather than a declared default,
         // so callers must treat "" as "no directory".
         return ("");
      }
   }
   
   public static String getTempFileDirectory()
   {
      try
      {
         return (ConfigManager.getStore().getString(ConfigSettings.tempFileDirectory));
      }
      catch (Throwable t)
      {
         return ((String)ConfigSettings.tempFileDirectory.defaultValue);
      }
   }

   public static boolean getOverrideSoftwareNameForPWC()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.overrideSoftwareNameForPWC));
      }
      catch (Throwable t)
      {
         // A failure returns false outright instead of reading the key's declared default.
         return (false);
      }
   }

   public static String getCompressionPolicy()
   {
      try
      {
         return (ConfigManager.getStore().getString(ConfigSettings.compressionPolicy));
      }
      catch (Throwable t)
      {
         return (String)ConfigSettings.compressionPolicy.defaultValue;
      }
   }

   public static String getLogDirectory()
   {
      try
      {
         return (ConfigManager.getStore().getString(ConfigSettings.logDirectory));
      }
      catch (Throwable t)
      {
         // A failure returns null, so callers must check for null before using the path.
         return null;
      }
   }

   /**
    * Returns the enableMaximumJobSizeLimit option.
    *
    * @return enableMaximumJobSizeLimit option
    */
   public static boolean getEnableMaxJobSizeLimit()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableMaximumJobSizeLimit));
      }
      catch (Throwable t)
      {
         // The declared default is stored as an object, so it is cast to Boolean and unboxed. A
         // default of another type would throw ClassCastException from inside this catch block.
         return ((Boolean)ConfigSettings.enableMaximumJobSizeLimit.defaultValue).booleanValue();
      }
   }

   /**
    * Returns the maximumJobSizeLimit option.
    *
    * @return MaximumJobSizeLimit option
    */
   public static int getMaxJobSizeLimit()
   {
      try
      {
         return (ConfigManager.getStore().getInt(ConfigSettings.maximumJobSize));
      }
      catch (Throwable t)
      {
         // Same pattern for integer keys: the default is cast to Integer and unboxed. The cast
         // would fail if the key declared a non-Integer default.
         return ((Integer)ConfigSettings.maximumJobSize.defaultValue).intValue();
      }
   }

   /**
    * Returns whether the printer duplex control is enabled. Always true for a
    * listener.
    *
    * @return if the duplex option is allowed
    */
   public static boolean getEnablePrinterDuplexControl()
   {
      try
      {
         // isListener() is checked first, so a listener returns true without touching the store.
         // Otherwise the stored flag decides, and any failure falls back to the key's default.
         return ((AppEnvironment.isListener()) || (ConfigManager.getStore().getBoolean(ConfigSettings.enablePrinterDuplexControl)));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePrinterDuplexControl.defaultValue).booleanValue();
      }
   }

   /**
    * Returns whether the printer IPP authentication type control is enabled.
    * Always true for a listener.
    *
    * @return if the IPP Authentication Control is allowed
    */
   public static boolean getEnablePrinterIPPAuthenticationTypeControl()
   {
      try
      {
         // Same listener short-circuit as the duplex getter. Only non-listener processes consult
         // the stored flag or its default.
         return ((AppEnvironment.isListener()) || (ConfigManager.getStore().getBoolean(ConfigSettings.enablePrinterIPPAuthenticationTypeControl)));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePrinterIPPAuthenticationTypeControl.defaultValue).booleanValue();
      }
   }

   /**
    * Returns whether the printer colour control is enabled. Always true for a
    * listener.
    *
    * @return if the color option is allowed
    */
   public static boolean getEnablePrinterColourControl()
   {
      try
      {
         // A listener always returns true. Elsewhere the stored flag decides, with the declared
         // default as the fallback.
         return ((AppEnvironment.isListener()) || (ConfigManager.getStore().getBoolean(ConfigSettings.enablePrinterColourControl)));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePrinterColourControl.defaultValue).booleanValue();
      }
   }

   /**
    * Returns whether the reprints controls are enabled.
    *
    * @return if the reprints option is allowed
    */
   public static boolean getEnableReprintsControls()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableReprintsControls));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableReprintsControls.defaultValue).booleanValue();
      }
   }

   /**
    * Returns whether the PON IPP extension attributes are enabled.
    *
    * @return if the extension attributes are enabled
    */
   public static boolean getEnablePONIPPExtensionAttributes()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enablePONIPPExtensionAttributes));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePONIPPExtensionAttributes.defaultValue).booleanValue();
      }
   }

   /**
    * Returns the promiscuous mode setting.
    *
    * @return the promiscuous mode setting
    */
   public static boolean getPromiscuousMode()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enablePromiscuousMode));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePromiscuousMode.defaultValue).booleanValue();
      }
   }

   public static boolean getRejectDuplicateJobs()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.rejectDuplicateJobs));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.rejectDuplicateJobs.defaultValue).booleanValue();
      }
   }

   /**
    * Returns the file transfer buffer size.
    *
    * @return transfer buffer size in consecutive byte value
    */
   public static int getFileTransferBufferSize()
   {
      try
      {
         // Only ConfigKeyException falls back to the default here. Any other exception from the
         // store, including a RuntimeException, propagates to the caller, unlike the getters that
         // catch Throwable.
         return (ConfigManager.getStore().getInt(ConfigSettings.fileTransferBufferSize));
      }
      catch (ConfigKeyException ce)
      {
         return ((Integer)ConfigSettings.fileTransferBufferSize.defaultValue).intValue();
      }
   }

   public static boolean getEnableLocalPrinterNameEntry()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enablePrinterLocalNameEntry));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePrinterLocalNameEntry.defaultValue).booleanValue();
      }
   }

   public static boolean getEnablePrinterBindingType()
   {
      // True only when both the feature flag and the control flag are true. On a listener both
      // getters return true, so this returns true. Elsewhere a false from either stored flag, or
      // from its fallback, gives false.
      return (ServerSettings.getEnablePrinterBindingTypeFeature() && ServerSettings.getEnablePrinterBindingTypeControl());
   }

   public static boolean getEnablePrinterBindingTypeFeature()
   {
      try
      {
         // The listener short-circuit comes before the store read, so a listener never reaches the
         // catch block for this key.
         return ((AppEnvironment.isListener()) || (ConfigManager.getStore().getBoolean(ConfigSettings.enablePrinterBindingTypeFeature)));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePrinterBindingTypeFeature.defaultValue).booleanValue();
      }
   }

   public static boolean getEnablePrinterBindingTypeControl()
   {
      try
      {
         return ((AppEnvironment.isListener()) || (ConfigManager.getStore().getBoolean(ConfigSettings.enablePrinterBindingTypeControl)));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePrinterBindingTypeControl.defaultValue).booleanValue();
      }
   }

   public static boolean getEnablePrinterAnonymityControl()
   {
      try
      {
         // Listener processes always return true. Other processes read the anonymity control flag,
         // falling back to its declared default.
         return ((AppEnvironment.isListener()) || (ConfigManager.getStore().getBoolean(ConfigSettings.enablePrinterAnonymityControl)));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePrinterAnonymityControl.defaultValue).booleanValue();
      }
   }

   public static boolean getEnablePrinterPrivacyControl()
   {
      try
      {
         // Listener processes always return true. Other processes read the privacy control flag,
         // falling back to its declared default.
         return ((AppEnvironment.isListener()) || (ConfigManager.getStore().getBoolean(ConfigSettings.enablePrinterPrivacyControl)));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePrinterPrivacyControl.defaultValue).booleanValue();
      }
   }

   public static boolean getEnableDataFormatsControls()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableDataFormatsControls));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableDataFormatsControls.defaultValue).booleanValue();
      }
   }

   public static boolean getEnableZeroConfBrowsingFeature()
   {
      try
      {
         // Reads the enableZeroConfTab key, so its result follows that tab flag.
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableZeroConfTab));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableZeroConfTab.defaultValue).booleanValue();
      }
   }

   public static boolean getEnableZeroConfAdvertizingFeature()
   {
      try
      {
         // Also reads enableZeroConfTab, so on any store this returns the same value as
         // getEnableZeroConfBrowsingFeature.
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableZeroConfTab));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableZeroConfTab.defaultValue).booleanValue();
      }
   }

   public static boolean getEnableLocalMachinePrinterBrowsing()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableLocalMachinePrinterBrowsing));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableLocalMachinePrinterBrowsing.defaultValue).booleanValue();
      }
   }

   public static boolean getEnableNetworkPrinterBrowsing()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableNetworkPrinterBrowsing));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableNetworkPrinterBrowsing.defaultValue).booleanValue();
      }
   }

   public static boolean getEnableZeroConfPrinterBrowsing()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableZeroConfPrinterBrowsing));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableZeroConfPrinterBrowsing.defaultValue).booleanValue();
      }
   }

   public static boolean getEnableZeroConfAdvertizing()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableZeroConfAdvertizing));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableZeroConfAdvertizing.defaultValue).booleanValue();
      }
   }

   public static String getZeroConfBroadcastNetworkInterface()
   {
      try
      {
         // Returns the stored interface name, or the key's declared String default on any failure.
         return (ConfigManager.getStore().getString(ConfigSettings.zeroConfBroadcastNetworkInterface));
      }
      catch (Throwable t)
      {
         return ((String)ConfigSettings.zeroConfBroadcastNetworkInterface.defaultValue);
      }
   }

   public static boolean getEnableDocAPIPrinters()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableDocAPIPrinters));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableDocAPIPrinters.defaultValue).booleanValue();
      }
   }

   /**
    * This retrieves the default value for allowing the back-end to generate a
    * PTID.
    *
    * @return either True or False
    */
   public static boolean obtainPTIDIfMissing()
   {
      try
      {
         // Reads the stored value through ConfigManager, separate from any instance's
         // obtainPTIDIfMissing field, so unsaved edits on an instance are not seen here.
         return (ConfigManager.getStore().getBoolean(ConfigSettings.obtainPTIDIfMissing));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.obtainPTIDIfMissing.defaultValue).booleanValue();
      }
   }

   /**
    * This retrieves the maximum number of threads allowed to service IPP
    * requests.
    *
    * @return max threads
    */
   public static int getMaxThreads()
   {
      try
      {
         // Like the file-transfer getter, only ConfigKeyException is caught here; other exceptions
         // reach the caller.
         return (ConfigManager.getStore().getInt(ConfigSettings.maxThread));
      }
      catch (ConfigKeyException ce)
      {
         return ((Integer)ConfigSettings.maxThread.defaultValue).intValue();
      }
   }

   /**
    * This retrieves the minimum number of threads allowed to service IPP
    * requests.
    *
    * @return min threads
    */
   public static int getMinThreads()
   {
      try
      {
         return (ConfigManager.getStore().getInt(ConfigSettings.minThread));
      }
      catch (ConfigKeyException ce)
      {
         return ((Integer)ConfigSettings.minThread.defaultValue).intValue();
      }
   }

   /**
    * This retrieves the socket timeout value.
    *
    * @return socket timeout value
    */
   public static int getSocketTimeout()
   {
      try
      {
         // Reads the idletime key, the same key load() puts into idleTime, so the socket timeout
         // and the idle time are one stored value.
         return (ConfigManager.getStore().getInt(ConfigSettings.idletime));
      }
      catch (ConfigKeyException ce)
      {
         return ((Integer)ConfigSettings.idletime.defaultValue).intValue();
      }
   }

   /**
    * This retrieves the socket shutdown delay value.
    *
    * @return socket shutdown delay value;
    */
   public static int getSocketShutdownDelay()
   {
      try
      {
         return (ConfigManager.getStore().getInt(ConfigSettings.socketShutdownDelay));
      }
      catch (Throwable t)
      {
         return ((Integer)ConfigSettings.socketShutdownDelay.defaultValue).intValue();
      }
   }

   /**
    * This retrieves the value used for the ServerSocket backlog.
    *
    * @return server socket backlog value;
    */
   public static int getServerSocketBacklog()
   {
      try
      {
         return (ConfigManager.getStore().getInt(ConfigSettings.serverSocketBacklog));
      }
      catch (Throwable t)
      {
         return ((Integer)ConfigSettings.serverSocketBacklog.defaultValue).intValue();
      }
   }

   /**
    * This retrieves the value used for the Disable Nagle's Algorithm flag.
    *
    * @return disable nagle's algorithm flag state
    */
   public static boolean getDisableNagleAlgorithm()
   {
      try
      {
         // Only ConfigKeyException falls back to the default; other exceptions propagate.
         return (ConfigManager.getStore().getBoolean(ConfigSettings.disableNagleAlgorithm));
      }
      catch (ConfigKeyException ce)
      {
         return ((Boolean)ConfigSettings.disableNagleAlgorithm.defaultValue).booleanValue();
      }
   }

   /**
    * This retrieves the value used for the TCP In/Out Buffer size.
    *
    * @return TCP in/out buffer size
    */
   public static int getTcpServerBufferSizeMB()
   {
      try
      {
         // The value is returned as stored, in whatever unit the key holds. No conversion to bytes
         // happens here.
         return (ConfigManager.getStore().getInt(ConfigSettings.tcpServerBufferSizeMB));
      }
      catch (Throwable t)
      {
         return ((Integer)ConfigSettings.tcpServerBufferSizeMB.defaultValue).intValue();
      }
   }

   /**
    * This retrieves the value used to allow for IPP transfer slow down.
    *
    * @return boolean state of slow down flag
    */
   public static boolean getEnableDownloadPacingFeature()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableDownloadPacingFeature));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableDownloadPacingFeature.defaultValue).booleanValue();
      }
   }

   public static String getFAPIServerAuthenticationType()
   {
      try
      {
         return (ConfigManager.getStore().getString(ConfigSettings.fapiServerAuthenticationType));
      }
      catch (Throwable t)
      {
         return ((String)ConfigSettings.fapiServerAuthenticationType.defaultValue);
      }
   }

   public static boolean getEnablePONMemberAuthForIPP()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enablePONMemberAuthForIPP));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePONMemberAuthForIPP.defaultValue).booleanValue();
      }
   }

   public static boolean getEnablePONMemberAuthForFAPI()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enablePONMemberAuthForFAPI));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enablePONMemberAuthForFAPI.defaultValue).booleanValue();
      }
   }

   public static String getProductPersonality()
   {
      try
      {
         return (ConfigManager.getStore().getString(ConfigSettings.productPersonality));
      }
      catch (Throwable t)
      {
         // On failure, PERSONALITY_NONE ("None") is returned instead of the key's declared
         // default. That value is in personalityList, so isPersonalityRecognized accepts it.
         return ((String)ServerSettings.PERSONALITY_NONE);
      }
   }

   public static long getMinKeypadMessageDelay()
   {
      try
      {
         // The stored int is widened to long for the return type, and the fallback default is
         // widened the same way through Integer.longValue().
         return (ConfigManager.getStore().getInt(ConfigSettings.minKeypadMessageDelay));
      }
      catch (Throwable t)
      {
         return ((Integer)ConfigSettings.minKeypadMessageDelay.defaultValue).longValue();
      }
   }

   public static int getDOCAPIProcessingSlots()
   {
      try
      {
         return (ConfigManager.getStore().getInt(ConfigSettings.docAPIProcessingSlots));
      }
      catch (Throwable t)
      {
         return ((Integer)ConfigSettings.docAPIProcessingSlots.defaultValue).intValue();
      }
   }

   public static String getRSAPublicKeyString()
   {
      try
      {
         // Reads the rsaPublicKey key, the same one getPublicKey reads, so the two getters return
         // the same string.
         return (ConfigManager.getStore().getString(ConfigSettings.rsaPublicKey));
      }
      catch (Throwable t)
      {
         return ((String)ConfigSettings.rsaPublicKey.defaultValue);
      }
   }

   public static boolean getEnableTrustAllCertsControls()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableTrustAllCertsControls));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableTrustAllCertsControls.defaultValue).booleanValue();
      }
   }

   public static String getPublicKey()
   {
      try
      {
         return (ConfigManager.getStore().getString(ConfigSettings.rsaPublicKey));
      }
      catch (Throwable t)
      {
         return ((String)ConfigSettings.rsaPublicKey.defaultValue);
      }
   }

   public static String getEncryptionPolicy()
   {
      try
      {
         // Any Throwable is caught and the encryption policy key's declared String default is
         // returned.
         return (ConfigManager.getStore().getString(ConfigSettings.encryptionPolicy));
      }
      catch (Throwable ce)
      {
         return ((String)ConfigSettings.encryptionPolicy.defaultValue);
      }
   }

   public static int getEncryptionAlgorithmID()
   {
      try
      {
         // Returns the stored algorithm ID, or the declared Integer default on failure. No mapping
         // of the number is done here.
         return (ConfigManager.getStore().getInt(ConfigSettings.encryptionAlgorithmID));
      }
      catch (Throwable t)
      {
         return ((Integer)ConfigSettings.encryptionAlgorithmID.defaultValue).intValue();
      }
   }

   public static boolean getEnable192BitAESKeys()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enable192BitAESKeys));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enable192BitAESKeys.defaultValue).booleanValue();
      }
   }

   public static boolean getEnable256BitAESKeys()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enable256BitAESKeys));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enable256BitAESKeys.defaultValue).booleanValue();
      }
   }

   public static boolean getEnable2048BitRSAKeys()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enable2048BitRSAKeys));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enable2048BitRSAKeys.defaultValue).booleanValue();
      }
   }

   public static boolean getEnable3072BitRSAKeys()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enable3072BitRSAKeys));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enable3072BitRSAKeys.defaultValue).booleanValue();
      }
   }

   public static boolean getEnable4096BitRSAKeys()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enable4096BitRSAKeys));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enable4096BitRSAKeys.defaultValue).booleanValue();
      }
   }

   public static boolean getEnableQoSFeature()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enableQoSFeature));
      }
      catch (Throwable t)
      {
         return ((Boolean)ConfigSettings.enableQoSFeature.defaultValue).booleanValue();
      }
   }

   public static String getQoSURL()
   {
      try
      {
         return (ConfigManager.getStore().getString(ConfigSettings.qoSURL));
      }
      catch (Throwable t)
      {
         return ((String)ConfigSettings.qoSURL.defaultValue);
      }
   }

   public static int getQoSUpdateInterval()
   {
      try
      {
         // Reads the same key that load() puts into qosUpdateInterval, but directly from the
         // store, so only saved values are visible here.
         return (ConfigManager.getStore().getInt(ConfigSettings.qoSUpdateInterval));
      }
      catch (Throwable t)
      {
         return ((Integer)ConfigSettings.qoSUpdateInterval.defaultValue).intValue();
      }
   }
   
   public static boolean getEnablePrinterStatusReporting()
   {
      try
      {
         return (ConfigManager.getStore().getBoolean(ConfigSettings.enablePrinterStatusReporting));
      }
      catch (Throwable t)
      {
         // The last accessor follows the common pattern: read the flag from the store and, on any
         // Throwable, return the key's declared Boolean default.
         return ((Boolean)ConfigSettings.enablePrinterStatusReporting.defaultValue).booleanValue();
      }
   }
}
