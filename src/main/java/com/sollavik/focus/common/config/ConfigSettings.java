package com.sollavik.focus.common.config;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.TimeStamp;
import com.sollavik.focus.common.destination.BoundDestination.BINDING_TYPE;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.Destination.ANONYMITY_LEVEL;
import com.sollavik.focus.common.destination.Destination.DUPLEXING_TYPE;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;
import com.sollavik.focus.common.util.BaseSettings;
import com.sollavik.focus.common.util.ConfigKey;
import com.sollavik.focus.common.util.ConfigListener;
import com.sollavik.focus.exceptions.ConfigKeyException;

/**
 * Interface for reading and writing ConfigKey values from the config settings file.
 */
public interface ConfigSettings extends BaseSettings {
   /////////////////////////////////////////////////
   // Local printer configuration keys
   /////////////////////////////////////////////////

   /** The number of local printers which have been added to this PDH. */
   ConfigKey numOfPrinters = new ConfigKey("NumOfPrinters", 0);

   /** The type of authentication for connection to the printers. */
   ConfigKey printerNetworkAuth = new ConfigKey("PrinterNetworkAuth", "NONE");

   /** The URL of the printer */
   ConfigKey printerURL = new ConfigKey("PrinterURL", null);

   /** The name of the printer. */
   ConfigKey printerName = new ConfigKey("PrinterName", null);

   /** The Printer Target System (PTS) Printer ID (PTID) of the printer. */
   ConfigKey printerNumber = new ConfigKey("PrinterNumber", null);

   /** Indicates if the printer is bound to a user. */
   ConfigKey printerBound = new ConfigKey("PrinterBound", null);

   /** The level of confidentiality that we need to have for print jobs for this printer. */
   ConfigKey printerPrivacy = new ConfigKey("PrinterPrivacy", PRIVACY_LEVEL.AUTO.toString());

   /** The level of anonymity that we need to have for print jobs for this printer. */
   ConfigKey printerAnonymityLevel = new ConfigKey("PrinterAnonymityLevel", ANONYMITY_LEVEL.NONE.getLevel());

   /** The Common Rendering System (CRS) Vendor Seed to use when rendering data for this printer. */
   ConfigKey printerCRSVendorSeed = new ConfigKey("PrinterCRSVendorSeed", "NULL");

   /** Whether reprints should be allowed (may not work with all printers). */
   ConfigKey printerEnableReprints = new ConfigKey("PrinterEnableReprints", Boolean.FALSE);

   /** The maximum number of reprints that a user can make for a single job (if applicable). */
   ConfigKey printerMaxReprints = new ConfigKey("PrinterMaxReprints", 0);

   /** The interval in between reprints in seconds (if applicable). */
   ConfigKey printerReprintInterval = new ConfigKey("PrinterReprintInterval", 0);

   /** Whether or not this printer should print color or gray scale. */
   ConfigKey printerColour = new ConfigKey("PrinterColour", Boolean.FALSE);

   /** The binding type for jobs sent to the printer. */
   ConfigKey printerBindingType = new ConfigKey("PrinterBindingType",
         BINDING_TYPE.EXCLUSIVE.toString());

   /** The formats available on this printer. */
   ConfigKey printerMediaSizes = new ConfigKey("PrinterMediaSizes", Destination.defaultMediaSizes());

   /** The duplexing setting (if supported) of the printer. */
   ConfigKey printerDuplexing = new ConfigKey("PrinterDuplexing",
         DUPLEXING_TYPE.NOT_MANAGED.toString());

   /** The user authentication type required by the printer */
   ConfigKey printerAuthenticationType = new ConfigKey("PrinterAuthenticationType", "NONE");

   /** The data formats this printer supports for printing */
   ConfigKey printerFormatsSupported = new ConfigKey("PrinterFormatsSupported", null);

   /** Whether or not we should enable data format discover for this printer */
   ConfigKey printerEnableFormatDiscovery = new ConfigKey("PrinterEnableFormatDiscovery", Boolean.TRUE);

   /////////////////////////////////////////////////
   // Local printer configuration keys - Process Printers tab
   /////////////////////////////////////////////////

   /** Whether or not we should enable the Add Printer button on the Local Printers panel. */
   ConfigKey enableAddPrinterButton = new ConfigKey("EnableAddPrinterButton", Boolean.TRUE);

   /** Whether or not we should enable the Delete Printer button on the Local Printers panel. */
   ConfigKey enableDeletePrinterButton = new ConfigKey("EnableDeletePrinterButton", Boolean.TRUE);

   /**
    * Indicates if JRE should locally browse within JRE to find all installed printers (installed at
    * OS level)
    */
   ConfigKey enableLocalMachinePrinterBrowsing = new ConfigKey(
         "EnableLocalMachinePrinterBrowsing", Boolean.TRUE);

   /** Indicates if focus should do network scans to find remote printer queues. */
   ConfigKey enableNetworkPrinterBrowsing = new ConfigKey("EnableNetworkPrinterBrowsing",
         Boolean.TRUE);

   /**
    * Indicates if focus should do ZeroConf browsing scans on the network, to find local printer
    * queues.
    */
   ConfigKey enableZeroConfPrinterBrowsing = new ConfigKey("EnableZeroConfPrinterBrowsing",
         Boolean.FALSE);

   /** Indicates if the user can manually enter the local printer name */
   ConfigKey enablePrinterLocalNameEntry = new ConfigKey("EnablePrinterLocalNameEntry",
         Boolean.TRUE);

   /** Indicates if focus should expose the colour control in the GUI. */
   ConfigKey enablePrinterColourControl = new ConfigKey("EnablePrinterColourControl", Boolean.FALSE);

   /** Whether or not to show the duplex controls for a printer in the Focus GUI. */
   ConfigKey enablePrinterDuplexControl = new ConfigKey("EnablePrinterDuplexControl", Boolean.FALSE);

   /**
    * Indicates if focus should expose the IPP Authentication Type control in the GUI for Master
    * Printers.
    */
   ConfigKey enablePrinterIPPAuthenticationTypeControl = new ConfigKey(
         "EnablePrinterIPPAuthenticationTypeControl", Boolean.FALSE);

   /** Indicates if focus should expose the privacy control in the GUI. */
   ConfigKey enablePrinterPrivacyControl = new ConfigKey("EnablePrinterPrivacyControl", Boolean.TRUE);

   /** Indicates if focus should expose the anonymity control in the GUI. */
   ConfigKey enablePrinterAnonymityControl = new ConfigKey("EnablePrinterAnonymityControl",
         Boolean.FALSE);

   /** Indicates if focus should expose the reprints controls in the GUI. */
   ConfigKey enableReprintsControls = new ConfigKey("EnableReprintsControls", Boolean.TRUE);

   /** Indicates if printers can be marked as bound/managed spoolers. */
   ConfigKey enablePrinterBindingTypeFeature = new ConfigKey("EnablePrinterBindingTypeFeature",
         Boolean.FALSE);

   /** Indicates if focus should expose the printer binding type controls in the GUI. */
   ConfigKey enablePrinterBindingTypeControl = new ConfigKey("EnablePrinterBindingTypeControl",
         Boolean.FALSE);

   /** Indicates if focus should expose the data formats controls in the GUI. */
   ConfigKey enableDataFormatsControls = new ConfigKey("EnableDataFormatsControls", Boolean.FALSE);

   /////////////////////////////////////////////////
   // Application Part section
   /////////////////////////////////////////////////

   /** Indicates if focus should expose the listener tab in the GUI. */
   ConfigKey enableListenerTab = new ConfigKey("EnableListenerTab", Boolean.TRUE);

   /** Indicates if focus should expose the listener panel. */
   ConfigKey enableLocalListenerPanel = new ConfigKey("EnableLocalListenerPanel", Boolean.TRUE);

   /** Indicates if the Imaging Service should start additional listeners besides IPP */
   ConfigKey localComm = new ConfigKey("LocalComm", Boolean.FALSE);

   /**
    * Indicates the default port that the Imaging Service should use. The Imaging Service will
    * listen for IPP requests on this port.
    */
   ConfigKey defaultPort = new ConfigKey("DefaultPort", 631);

   /** Indicates if the defaultPort is used. */
   ConfigKey defaultPortEnabled = new ConfigKey("DefaultPortEnabled", Boolean.FALSE);

   /** Indicates if the defaultPort should be SSL enabled. */
   ConfigKey defaultPortSSLEnabled = new ConfigKey("DefaultPortSSLEnabled", Boolean.FALSE);

   /**
    * Indicates the 1st port number which will be used by the Imaging Service.
    */
   ConfigKey port1 = new ConfigKey("Port1", 80);

   /** Indicates if the 1st port is active. */
   ConfigKey port1Active = new ConfigKey("Port1Active", Boolean.FALSE);

   /** Indicates if the 1st port should be SSL enabled. */
   ConfigKey port1SSLEnabled = new ConfigKey("Port1SSLEnabled", Boolean.FALSE);

   /**
    * Indicates the 2nd port number which will be used by the Imaging Service.
    */
   ConfigKey port2 = new ConfigKey("Port2", 8080);

   /** Indicates if the 2nd port is active. */
   ConfigKey port2Active = new ConfigKey("Port2Active", Boolean.FALSE);

   /** Indicates if the 2nd port should be SSL enabled. */
   ConfigKey port2SSLEnabled = new ConfigKey("Port2SSLEnabled", Boolean.FALSE);

   /** Indicates the ID of the Imaging Service. */
   ConfigKey listenerID = new ConfigKey("ListenerID", "1");

   /** The listener ID, as the setting reported to other Directors. */
   ConfigKey directorSetting = listenerID;

   /**
    * Indicates whether the listener panel for the LPD Service should be shown on the Listener tab.
    */
   ConfigKey enableLPDListenerPanel = new ConfigKey("EnableLPDListenerPanel", Boolean.FALSE);

   /**
    * Indicates if Focus should acknowledge LPD protocol jobs to the sending LPD clients.
    */
   ConfigKey lpdPortEnabled = new ConfigKey("LPDPortEnabled", Boolean.FALSE);

   /** Indicates whether Focus should enable the FAPI server. */
   ConfigKey enableFAPIServer = new ConfigKey("EnableFAPIServer", Boolean.FALSE);

   /** Indicates the type of authentication to enable on the FAPI Server. */
   ConfigKey fapiServerAuthenticationType = new ConfigKey("FAPIServerAuthenticationType", "NONE");

   /**
    * Indicates if member authentication shall be enabled for the IPP protocol(s).
    */
   ConfigKey enablePONMemberAuthForIPP = new ConfigKey("EnablePONMemberAuthForIPP", Boolean.FALSE);

   /**
    * Indicates if member authentication shall be enabled for the FAPI protocol(s).
    */
   ConfigKey enablePONMemberAuthForFAPI = new ConfigKey("EnablePONMemberAuthForFAPI",
         Boolean.FALSE);

   /**
    * Indicates if Focus's IPP Server shall forward job ticket status notifications to the
    * Director.
    */
   ConfigKey enableClientNotificationServer = new ConfigKey("EnableClientNotificationServer",
         Boolean.TRUE);

   /** Indicates if focus should expose the remote listener panel in the GUI. */
   ConfigKey enableRemoteListenerPanel = new ConfigKey("EnableRemoteListenerPanel", Boolean.TRUE);

   /** Indicates if focus should expose the check jobs controls in the GUI. */
   ConfigKey enableCheckJobsControls = new ConfigKey("EnableCheckJobsControls", Boolean.FALSE);

   /**
    * Indicates if focus should enable automatic polling for print jobs.
    */
   ConfigKey automaticPollingEnabled = new ConfigKey("AutomaticPollingEnabled", Boolean.TRUE);

   /** Indicates the rate of polling for remote print jobs in seconds. */
   ConfigKey pollingRate = new ConfigKey("PollingRate", 10);

   /**
    * Indicates whether to send requests to the Director through a Proxy Server or directly using
    * TLS. A null string (the default) will let Focus make the decision.
    */
   ConfigKey remoteComm = new ConfigKey("RemoteComm", null);

   /** Displays the URL of the proxy server used by Focus. */
   ConfigKey proxyServerIP = new ConfigKey("ProxyServerIP", null);

   /**
    * Displays the port used for communication between Focus and the Director or Print Cluster
    * Server.
    */
   ConfigKey directPort = new ConfigKey("DirectPort", 443);

   /**
    * Indicates whether to use sever certificate verification and trusted certificates.
    */
   ConfigKey proxyUsesSSL = new ConfigKey("ProxyUsesSSL", null);

   /**
    * Indicates whether to trust all SSL certificates presented by other systems, or only
    * certificates issued by trusted certificate authorities.
    */
   ConfigKey remoteListenerTrustAllCerts = new ConfigKey("RemoteListenerTrustAllCerts",
         Boolean.FALSE);

   /** System login password for HTTP transport of IPP requests. */
   ConfigKey password = new ConfigKey("Password", null);

   /**
    * Indicates if the Check Jobs Service is to enable remote print job requests.
    */
   ConfigKey checkJobsServiceEnabled = new ConfigKey("CheckJobsServiceEnabled", null);

   /** Indicates the IP address of the Check Jobs Service. */
   ConfigKey checkJobsServiceIP = new ConfigKey("CheckJobsServiceIP", null);

   /** Indicates the Port number of the Check Jobs Service. */
   ConfigKey checkJobsServicePort = new ConfigKey("CheckJobsServicePort", null);

   /**
    * Indicates if this focus instance is configured to use a network gateway protected by
    * username and password
    */
   ConfigKey enableNetworkGateway = new ConfigKey("EnableNetworkGateway", Boolean.FALSE);

   /** Indicates the username to use with the network gateway. */
   ConfigKey networkGatewayUsername = new ConfigKey("NetworkGatewayUsername", "");

   /** Indicated the password to use with the network gateway. */
   ConfigKey networkGatewayPassword = new ConfigKey("NetworkGatewayPassword", "");

   /** Indicates the number of Remote Listeners which are configured in this PDH. */
   ConfigKey numOfRemoteListeners = new ConfigKey("NumOfRemoteListeners", 0);

   /** Indicates whether the client notification panel should be shown. */
   ConfigKey enableClientNotificationPanel = new ConfigKey("EnableClientNotificationPanel",
         Boolean.FALSE);

   /** Indicates whether Focus is to use the client notification service. */
   ConfigKey enableClientNotification = new ConfigKey("EnableClientNotification", Boolean.FALSE);

   /**
    * The socket timeout, in milliseconds, used by the Client Network Notification listeners.
    */
   ConfigKey clientNotificationTimeout = new ConfigKey("ClientNotificationTimeout", 60000);

   /**
    * The minimum socket timeout, in milliseconds, that is requested by the Client Network
    * Notification listeners.
    */
   ConfigKey clientNotificationMinTimeout = new ConfigKey("ClientNotificationMinTimeout", 30000);

   /**
    * The default socket timeout, in milliseconds, used by the Client Network Notification
    * listeners.
    */
   ConfigKey clientNotificationDefaultTimeout = new ConfigKey("ClientNotificationDefaultTimeout",
         60000);

   /** Indicates whether the user can set controls for Trust All Certificates. */
   ConfigKey enableTrustAllCertsControls = new ConfigKey("EnableTrustAllCertsControls",
         Boolean.FALSE);

   /** Indicates whether Focus XMPP Listener panel should be enabled. */
   ConfigKey enableXMPPListenerPanel = new ConfigKey("EnableXMPPListenerPanel", Boolean.FALSE);

   /** Indicates whether Focus should enable the XMPP Listener. */
   ConfigKey enableXMPPListener = new ConfigKey("EnableXMPPListener", Boolean.FALSE);

   /**
    * Indicates the name/URL of the XMPP Server to connect to.
    */
   ConfigKey xmppListenerServerName = new ConfigKey("XMPPListenerServerName", // spotless:off
         "msgc2.cloudprint.example"); // spotless:on

   /**
    * Indicates the port number used to communicate with the XMPP Server.
    */
   ConfigKey xmppListenerServerPort = new ConfigKey("XMPPListenerServerPort", 5222);

   /**
    * Indicates whether the printer name should be used as the XMPP Client
    */
   ConfigKey xmppClientUsePrinterName = new ConfigKey("XMPPClientUseSollavikName",
         Boolean.FALSE);

   /** Indicates the account ID used for XMPP communications. */
   ConfigKey xmppAccountID = new ConfigKey("XMPPAccountID", "pdh");

   /**
    * Indicates the password used for XMPP communications. The password is determined based on the
    * value set for the {@link #xmppAccountID}. If the AccountID is set to a PDS ID, then the
    * password corresponds to a the PDS system login (a.k.a. system passcode); otherwise the
    * password corresponds to a member login (a.k.a member passcode).
    */
   ConfigKey xmppPassword = new ConfigKey("XMPPPassword", "password");

   /**
    * Indicates the minimum time interval, in milliseconds, that the XMPP client should allow when
    * re-sending messages from restored queues.
    */
   ConfigKey xmppMinMessageInterval = new ConfigKey("XMPPMinMessageInterval", 2000);

   /**
    * Indicates the maximum time interval, in milliseconds, that the XMPP client should allow when
    * re-sending messages from restored queues.
    */
   ConfigKey xmppMaxHistoryInterval = new ConfigKey("XMPPMaxHistoryInterval", 15000);

   /** Indicates whether the XMPP client should resend notifications periodically. */
   ConfigKey xmppEnableRenotification = new ConfigKey("XMPPEnableRenotification", Boolean.FALSE);

   /**
    * Indicates the duration of time, in seconds, that the XMPP client should resend pending
    * message notifications.
    */
   ConfigKey xmppRenotificationInterval = new ConfigKey("XMPPRenotificationInterval", 600);

   // End of Application Part section

   // Imaging Service section

   /**
    * Indicates the name of the Imaging Services implementation, which will handle requests
    * submitted through the HTTP Listening Service.
    */
   ConfigKey ippServerImplementationName = new ConfigKey("IPPServerImplementationName", "IppServer4");

   /**
    * Indicates the user's preferred Locale, in the form of [language_code]_[country_code].
    */
   ConfigKey userLanguageCode = new ConfigKey("UserLanguageCode", "en_US");

   /**
    * The current GUI Personality. This value can be configured to change the look and feel of the
    * Focus GUI.
    */
   ConfigKey productPersonality = new ConfigKey("ProductPersonality", "Default");

   /** Indicates if focus should expose the import tab in the GUI. */
   ConfigKey enableImportTab = new ConfigKey("EnableImportTab", Boolean.TRUE);

   /** Indicates if focus should expose the printers tab in the GUI. */
   ConfigKey enablePrintersTab = new ConfigKey("EnablePrintersTab", Boolean.TRUE);

   /** Indicates if focus should expose the advanced tab in the GUI. */
   ConfigKey enableAdvancedTab = new ConfigKey("EnableAdvancedTab", Boolean.TRUE);

   /** Enables the UI Language tabbed panel */
   ConfigKey enableUILanguageTab = new ConfigKey("EnableUILanguageTab", Boolean.FALSE);

   /** Indicates the date when Focus was first installed */
   ConfigKey installTimestamp = new ConfigKey("InstallTimestamp", new TimeStamp().toString());

   /** Indicates the timestamp of the PTS when Focus was installed. */
   ConfigKey ptsTimestamp = new ConfigKey("PTSTimestamp", new TimeStamp().toString());

   /** Indicates the time when the user made changes to the settings */
   ConfigKey settingsTimestamp = new ConfigKey("SettingsTimestamp", new TimeStamp().toString());

   /** Indicates if Focus should expose the processing tab in the GUI. */
   ConfigKey enableProcessingTab = new ConfigKey("EnableProcessingTab", Boolean.TRUE);

   /** Indicates whether to spool jobs locally before sending them to the destination printer. */
   ConfigKey spoolLocally = new ConfigKey("SpoolLocally", Boolean.TRUE);

   /**
    * Indicates the directory which will be used to store print jobs before they are processed by
    * the Imaging Service.
    */
   ConfigKey printJobDir = new ConfigKey("PrintJobDir", null);

   /**
    * Default is Boolean.TRUE. The stored key name is "RunService", which differs in case from the
    * field name.
    */
   ConfigKey runService = new ConfigKey("RunService", Boolean.TRUE);

   /**
    * Indicates the Imaging Services 'kill switch' (Terminate Service). The Imaging Services will
    * check the state of this configuration value; when it is set to <em>true</em>, it will
    * terminate as soon as all in-progress print jobs have been processed.
    */
   ConfigKey killSwitch = new ConfigKey("KillSwitch", Boolean.FALSE);

   /**
    * Indicates the type of printing which will be performed by Focus.
    */
   ConfigKey printingType = new ConfigKey("PrintingType", "Automatic");

   /**
    * When true, the user is allowed to modify the printingType in the Focus GUI. When false, the
    * printingType is hidden.
    */
   ConfigKey manualPrintingTypePermitted = new ConfigKey("ManualPrintingTypePermitted", Boolean.TRUE);

   /**
    * Indicates the printing mode that should be used for printing.
    */
   ConfigKey printingMode = new ConfigKey("PrintingMode", "Normal");

   /**
    * The Port used for IPC mechanism between the single instance checking on startup and the
    * running instance of Focus.
    */
   ConfigKey ipcPort = new ConfigKey("IPCPort", 4999);

   /**
    * Indicates whether to create and use a local Client Listener to support the queue monitor
    * application.
    */
   ConfigKey enableLocalPort = new ConfigKey("EnableLocalPort", Boolean.TRUE);

   /**
    * Indicates the local Port used for communication with Focus.
    */
   ConfigKey localPort = new ConfigKey("LocalPort", 8181);

   /** Indicates if PrintValet2 has displayable languages other than the default language. */
   ConfigKey enableRQMMultiLang = new ConfigKey("EnableRQMMultiLang", Boolean.TRUE);

   /** List of comma separated ISO 639 language codes */
   ConfigKey rqmDisplayableLanguages = new ConfigKey("RQMDisplayableLanguages", "en");

   /** The ISO 639 code of the default language. */
   ConfigKey rqmDefaultLanguage = new ConfigKey("RQMDefaultLanguage", "en");

   /**
    * The amount of time, in milliseconds, that the Local Printing Task should sleep before
    * checking for print jobs.
    */
   ConfigKey sleepTime = new ConfigKey("SleepTime", 1000);

   /** Indicates the length of time Focus should wait between Document Maintenance Runs. */
   ConfigKey documentMaintenanceDelay = new ConfigKey("DocumentMaintenanceDelay", 500);

   /**
    * Indicates how long, in hours, completed print job histories are kept on the file system
    * before they are deleted.
    */
   ConfigKey hoursToKeepPrintJobHistory = new ConfigKey("HoursToKeepPrintJobHistory", 3);

   /** Enables failed jobs to be purged from the queues. */
   ConfigKey enableFailedJobPurge = new ConfigKey("EnableFailedJobPurge", Boolean.FALSE);

   /** Indicates how long, in hours, failed jobs are kept before they are purged. */
   ConfigKey failedJobPurgeInterval = new ConfigKey("FailedJobPurgeInterval", 1);

   /**
    * Enable the purge of jobs which expire and are never released from the Awaiting Activation
    * queue.
    */
   ConfigKey enableAbandonedJobPurge = new ConfigKey("EnableAbandonedJobPurge", Boolean.TRUE);

   /**
    * Indicates how long, in hours, jobs which expire and are never released from the Awaiting
    * Activation queue will be purged.
    */
   ConfigKey abandonedJobPurgeInterval = new ConfigKey("AbandonedJobPurgeInterval", 72);

   /**
    * Indicates whether abandoned jobs (ie. jobs that are never released from the Awaiting
    * Activation queue) should be logged before they are purged.
    */
   ConfigKey enableAbandonedJobLogging = new ConfigKey("EnableAbandonedJobLogging", Boolean.FALSE);

   /** Used to automatically recover previously failed print jobs. */
   ConfigKey enableFailedJobRetry = new ConfigKey("EnableFailedJobRetry", Boolean.FALSE);

   /** Indicates the number of times a job should be retried before failing. */
   ConfigKey failedJobRetryLimit = new ConfigKey("FailedJobRetryLimit", 3);

   /** Indicates how long to wait, in hours, before retrying failed jobs. */
   ConfigKey failedJobRetryInterval = new ConfigKey("FailedJobRetryInterval", 1);

   /**
    * Enable enforcement of a maximum print job size that we are willing to accept from the client.
    * When not set, there is no upper bound on the permitted job size.
    */
   ConfigKey enableMaximumJobSizeLimit = new ConfigKey("EnableMaximumJobSizeLimit", Boolean.FALSE);

   /** The limit of the maximum print job size that we are willing to accept for printing. */
   ConfigKey maximumJobSize = new ConfigKey("MaximumJobSize", 32);

   /** Indicates whether the Settings dialog has ever been run by a user. */
   ConfigKey settingsDialogHasRun = new ConfigKey("SettingsDialogHasRun", Boolean.FALSE);

   /** The ID that is assigned to the next print job received by this PDH. */
   ConfigKey nextJobID = new ConfigKey("NextJobID", 1);

   /**
    * Indicates whether to check for duplicate Job IDs in the jobs we receive from PWC and whether
    * to reject the duplicates.
    */
   ConfigKey rejectDuplicateJobs = new ConfigKey("RejectDuplicateJobs", Boolean.TRUE);

   /**
    * Indicates whether the PDH requires PWC. If it does, it should check the IPP attribute that
    * specifies the originating software name and accept the job if the name matches PWC. If the
    * software name does not match PWC, we should reject the job. If the attribute is not present,
    * we should reject the job.
    */
   ConfigKey acceptJobsFromPWCOnly = new ConfigKey("AcceptJobsFromPWCOnly", Boolean.TRUE);

   /**
    * Whether to override the software name that the Director expects to see for trusted PWC
    * clients. This overrides the {@link #acceptJobsFromPWCOnly} setting.
    */
   ConfigKey overrideSoftwareNameForPWC = new ConfigKey("OverrideSoftwareNameForPWC", Boolean.FALSE);

   /** Enables configuration of the Compression Policy setting */
   ConfigKey enableCompressionPolicyControls = new ConfigKey("EnableCompressionPolicyControls",
         Boolean.FALSE);

   /** How Should We Compress Our Data (Never, Always, or Optionally Compress) */
   ConfigKey compressionPolicy = new ConfigKey("CompressionPolicy", "Optionally");

   // PTID ////////////////////////////
   /** Enables configuration of the Obtain PTID If Missing setting. */
   ConfigKey enableObtainPTIDIfMissingControls = new ConfigKey("EnableObtainPTIDIfMissingControls",
         Boolean.FALSE);

   /**
    * Displays whether or not to obtain the PTID for the selected printer if it is missing. If
    * true, PDH connects to the Director to obtain PTID if it does not have a PTID. If false, does
    * not connect to the Director, instead uses the default PTID.
    */
   ConfigKey obtainPTIDIfMissing = new ConfigKey("ObtainPTIDIfMissing", Boolean.FALSE);

   /** Tell the print clusters to send us user and document attributes always. */
   ConfigKey enablePONIPPExtensionAttributes = new ConfigKey("EnablePONIPPExtensionAttributes",
         Boolean.TRUE);

   /** Indicates whether to use a static, fixed IP address on a physical network interface. */
   ConfigKey fixedIPAddressEnabled = new ConfigKey("FixedIPAddressEnabled", Boolean.FALSE);

   /** The fixed IP address to use when not using DHCP to dynamically set it. */
   ConfigKey fixedIPAddress = new ConfigKey("FixedIPAddress", "192.168.1.100");

   /** The fixed IP subnet netmask to use when not using DHCP to dynamically set it. */
   ConfigKey fixedIPNetmask = new ConfigKey("FixedIPNetmask", "255.255.0.0");

   /** The fixed IP gateway to use when not using DHCP to dynamically set it. */
   ConfigKey fixedIPGateway = new ConfigKey("FixedIPGateway", "192.168.0.1");

   /** The first fixed IP DNS server to use when not using DHCP to dynamically set it. */
   ConfigKey fixedIPDNS1 = new ConfigKey("FixedIPDNS1", "192.168.0.1");

   /** The second fixed IP DNS server to use when not using DHCP to dynamically set it. */
   ConfigKey fixedIPDNS2 = new ConfigKey("FixedIPDNS2", "");

   /** The third fixed IP DNS server to use when not using DHCP to dynamically set it. */
   ConfigKey fixedIPDNS3 = new ConfigKey("FixedIPDNS3", "");

   /** The DNS server domain name to use when not using DHCP to dynamically set it. */
   ConfigKey fixedIPDomainName = new ConfigKey("FixedIPDomainName", "");

   /**
    * Enables/disables the Proxy Panel tab, in case the user does not have access anyway to the
    * proxy server.
    */
   ConfigKey enableProxyTab = new ConfigKey("EnableProxyTab", Boolean.TRUE);

   /** Indicates whether to auto-discover the HTTP Proxy settings. */
   ConfigKey httpProxyAutoDiscovery = new ConfigKey("HTTPProxyAutoDiscovery", Boolean.FALSE);

   /** Indicates whether the user would like to use a Proxy. */
   ConfigKey httpProxyEnabled = new ConfigKey("HTTPProxyEnabled", Boolean.FALSE);

   /** Indicates the HTTP Proxy URL. */
   ConfigKey httpProxyURL = new ConfigKey("HTTPProxyURL", "proxy");

   /** Indicates the port number to be used for the HTTP Proxy. */
   ConfigKey httpProxyPort = new ConfigKey("HTTPProxyPort", 80);

   /** Indicates the username needed to access the HTTP Proxy. */
   ConfigKey proxyUserName = new ConfigKey("ProxyUserName", "");

   /** Indicates the password needed to access the HTTP Proxy. */
   ConfigKey proxyPassword = new ConfigKey("ProxyPassword", "");

   /** Indicates the type of this proxy */
   ConfigKey proxyType = new ConfigKey("ProxyType", "HTTP");

   /**
    * Enables/disables the Security Tab, in case user does not have the ability to change any of
    * the encryption settings.
    */
   ConfigKey enableSecurityTab = new ConfigKey("EnableSecurityTab", Boolean.TRUE);

   /** Enables/disables the Credentials Panel, if the user wishes to keep a certain setting. */
   ConfigKey enableCredentialsPanel = new ConfigKey("EnableCredentialsPanel", Boolean.FALSE);
   ConfigKey ENABLE_CREDENTIALS_PANEL = enableCredentialsPanel;

   /** Enables/disables the Licensing Panel, if the user wishes to keep a certain setting. */
   ConfigKey enableLicensingPanel = new ConfigKey("EnableLicensingPanel", Boolean.TRUE);
   ConfigKey ENABLE_LICENSING_PANEL = enableLicensingPanel;

   /** Enables/disables the serial number entry, if the user wishes to keep a certain setting. */
   ConfigKey enableSerialNumberEntry = new ConfigKey("EnableSerialNumberEntry", Boolean.TRUE);
   ConfigKey ENABLE_SERIAL_NUMBER_EDITING = enableSerialNumberEntry;

   /** The serial number of the director for this port handler. */
   ConfigKey directorSerialNumber = new ConfigKey("DirectorSerialNumber", "NONE");

   /** Whether the End to End Encryption Settings tab should be displayed. */
   ConfigKey enableEncryptionPanel = new ConfigKey("EnableEncryptionPanel", Boolean.TRUE);
   ConfigKey ENABLE_DATA_ENCRYPTION_PANEL = enableEncryptionPanel;

   /** Whether the Encryption Subsystem Status component should be displayed. */
   ConfigKey enableEncryptionLibraryStatusComponent = new ConfigKey(
         "EnableEncryptionLibraryStatusComponent", Boolean.FALSE);
   ConfigKey ENABLE_ENCRYPTION_LIBRARY_STATUS = enableEncryptionLibraryStatusComponent;

   /** How Should We Encrypt Our Data (Never, Always, or Optionally Encrypt) */
   ConfigKey encryptionPolicy = new ConfigKey("EncryptionPolicy", "Never");

   /** The encryption algorithm id */
   ConfigKey encryptionAlgorithmID = new ConfigKey("EncryptionAlgorithmID", 2);

   /** The time of the latest RSA Key Pair creation */
   ConfigKey rsaKeyPairTimestamp = new ConfigKey("RSAKeyPairTimestamp", "NULL");

   /** The current RSA Private Key (or null if previously installed) */
   ConfigKey rsaPrivateKey = new ConfigKey("RSAPrivateKey", "NULL");

   /** The format of the private key file. */
   ConfigKey rsaPrivateKeyFormat = new ConfigKey("RSAPrivateKeyFormat", "Baltimore");

   /** The Previous RSA Private Key (or null if previously installed) */
   ConfigKey rsaPrivateKeyOld = new ConfigKey("RSAPrivateKeyOld", "NULL");

   /** The Current RSA Public Key (or null if previously registered) */
   ConfigKey rsaPublicKey = new ConfigKey("RSAPublicKey", "NULL");

   /**
    * Enables/disables the ability to use 192 bits for the AES key size when doing job level
    * encryption/decryption.
    */
   ConfigKey enable192BitAESKeys = new ConfigKey("Enable192BitAESKeys", Boolean.FALSE);

   /**
    * Enables/disables the ability to use 256 bits for the AES key size when doing job level
    * encryption/decryption.
    */
   ConfigKey enable256BitAESKeys = new ConfigKey("Enable256BitAESKeys", Boolean.FALSE);

   /**
    * Enables/disables the ability to use 2048 bits for the RSA key size when doing job level
    * encryption/decryption.
    */
   ConfigKey enable2048BitRSAKeys = new ConfigKey("Enable2048BitRSAKeys", Boolean.FALSE);

   /**
    * Enables/disables the ability to use 3072 bits for the RSA key size when doing job level
    * encryption/decryption.
    */
   ConfigKey enable3072BitRSAKeys = new ConfigKey("Enable3072BitRSAKeys", Boolean.FALSE);

   /**
    * Enables/disables the ability to use 4096 bits for the RSA key size when doing job level
    * encryption/decryption.
    */
   ConfigKey enable4096BitRSAKeys = new ConfigKey("Enable4096BitRSAKeys", Boolean.FALSE);

   /** Enables/disables the GUI Password panel on the security tab. */
   ConfigKey enableGUIPasswordPanel = new ConfigKey("EnableGUIPasswordPanel", Boolean.TRUE);
   ConfigKey ENABLE_GUI_PASSWORD_PANEL = enableGUIPasswordPanel;

   /** Whether a password is required to access Focus's GUI. */
   ConfigKey requireGUIPassword = new ConfigKey("RequireGUIPassword", Boolean.FALSE);

   /** The password required for access to Focus's GUI. */
   ConfigKey guiPassword = new ConfigKey("GUIPassword", "password");

   /** Enables/disables the SSL settings tab for the listener component. Enabled by default */
   ConfigKey enableSSLTab = new ConfigKey("EnableSSLTab", Boolean.TRUE);

   /**
    * The path and filename of the SSL KeyStore Java component (KeyStore) that contains
    * certificates and keys to be used for SSL.
    */
   ConfigKey keyStoreFile = new ConfigKey("KeyStoreFile", "NONE");

   /** The password for the SSL KeyStore Java component that contains certs and keys for SSL. */
   ConfigKey keyStorePassPhrase = new ConfigKey("KeyStorePassPhrase", "password");

   /**
    * The password for the key within the Java Keystore (KeyStore). This password may be different
    * from, or the same as the {@link #keyStorePassPhrase}.
    */
   ConfigKey keyPassPhrase = new ConfigKey("KeyPassPhrase", "password");

   /** The alias of the key within the Java Keystore (KeyStore). */
   ConfigKey keyName = new ConfigKey("KeyName", "focus");

   /** Enables the use of SSL for file transfers on the Local Listener. */
   ConfigKey enableSSLLocalPort = new ConfigKey("EnableSSLLocalPort", Boolean.FALSE);

   /** Whether to trust all SSL certificates for file transfers on the HTTP Listener. */
   ConfigKey enablePromiscuousMode = new ConfigKey("EnablePromiscuousMode", Boolean.FALSE);

   /** List of Focus administrator User IDs to log Focus events to. */
   ConfigKey administratorID = new ConfigKey("AdministratorID", "admin@server");

   /** Administrator Password required by Focus to access the Settings dialog. */
   ConfigKey administratorPassword = new ConfigKey("AdministratorPassword", "password");

   /** Focus software version. */
   ConfigKey softwareVersion = new ConfigKey("SoftwareVersion", "10GS");

   /** The name of the software package. */
   ConfigKey softwareName = new ConfigKey("SoftwareName", "Acme Focus");

   /** Imaging Services transaction version supported by this version of Focus. */
   ConfigKey transactionVersion = new ConfigKey("TransactionVersion", "2.2.4");

   /** Indicates the current version of the services module. */
   ConfigKey currentVersion = new ConfigKey("CurrentVersion", "1.1AU");

   /** Indicates the version of the services module required by the director. */
   ConfigKey requiredVersion = new ConfigKey("RequiredVersion", "09HK");

   /** Indicates the SWUID (Software Unique ID) of the client. */
   ConfigKey clientSWUID = new ConfigKey("ClientSWUID", "NULL");

   /** The host name to tell clients to use when asking for help. */
   ConfigKey helpHostName = new ConfigKey("HelpHostName", "help.cloudprint.example");

   /** The URL to open when logging in to the Imprint services. */
   ConfigKey imprintURL = new ConfigKey("ImprintURL", "https://secure1.cloudprint.example/Imprint"); // spotless:off

   /** The URL to open when viewing a print log. */
   ConfigKey printLogURL = new ConfigKey("PrintLogURL", "https://secure1.cloudprint.example/PrintLog"); // spotless:off

   /** The URL to open when binding a PDH to a PTS queue. */
   ConfigKey bindPrinterURL = new ConfigKey("BindPrinterURL", "https://secure1.cloudprint.example/PTSServerConfig"); // spotless:off

   /**
    * The URL to open when adding or editing a Session in a Director.
    */
   ConfigKey pdsConfigURL = new ConfigKey("PDSConfigURL", "https://secure1.cloudprint.example/api/PDSConfig"); // spotless:off

   /** The URL to use for validating a user. */
   ConfigKey authorizeURL = new ConfigKey("AuthorizeURL", "https://secure1.cloudprint.example/Author"); // spotless:off

   /**
    * The user id to enter when attempting to access the registration and serial number services.
    */
   ConfigKey urlUserID = new ConfigKey("URLUserID", "user");

   /**
    * The password to enter when attempting to access the registration and serial number services.
    */
   ConfigKey urlPassword = new ConfigKey("URLPassword", "password");

   /** The URL of the Registration System. */
   ConfigKey registerPrinterURL = new ConfigKey("RegisterPrinterURL", "http://www.cloudprint.example/administrators"); // spotless:off

   /** The URL of the Serial Number Management System. */
   ConfigKey serialNumberURL = new ConfigKey("SerialNumberURL", "http://www.cloudprint.example/Page?PAGE=SerialNumber"); // spotless:off

   /** The URL to use for downloading System Administrator configurations. */
   ConfigKey queueMonitorConfigURL = new ConfigKey("QueueMonitorConfigURL",
         "https://www.cloudprint.example/system/portals/pds.xml.jsp"); // spotless:off

   /** Indicates the port number to communicate with the System Administrator. */
   ConfigKey queueMonitorPort = new ConfigKey("QueueMonitorPort", 4998);

   /** The URL of the Authorization Service. */
   ConfigKey authCheckURL = new ConfigKey("AuthCheckURL", "http://www.cloudprint.example/AuthCheck"); // spotless:off

   /** The URL to use for validating a Focus Client. */
   ConfigKey validateURL = new ConfigKey("ValidateURL", "https://secure1.cloudprint.example/ELMValidate"); // spotless:off

   /** Whether print jobs should be suppressed from a PTS Print Log. */
   ConfigKey suppressPTSPrintLogs = new ConfigKey("SuppressPTSPrintLogs", Boolean.FALSE);

   /** The endpoint to use when accessing the Focus PDH Status reported to the PTS (Print Cluster). */
   ConfigKey serverReportURL = new ConfigKey("ServerReportURL", "https://secure1.cloudprint.example/api/PTSServerReport"); // spotless:off

   // Additional GUI-specific keys - internal use for user controlled GUI layout
   ConfigKey frameWidth = new ConfigKey("FrameWidth", 750);

   /**
    * Default height is 500; with FrameWidth at 750, the default frame is 750 by 500.
    */
   ConfigKey frameHeight = new ConfigKey("FrameHeight", 500);

   /**
    * Default is the int 50.
    */
   ConfigKey widthOfColumn = new ConfigKey("WidthOfColumn", 50);

   /**
    * Has no default value (null), while widthOfColumn has the default 50.
    */
   ConfigKey nameOfColumn = new ConfigKey("NameOfColumn", null);

   /**
    * Has no default value (null), unlike the width and height keys above, so a stored position
    * cannot be assumed to exist.
    */
   ConfigKey frameTopLeftX = new ConfigKey("FrameTopLeftX", null);

   /**
    * Has no default value (null), the same as the X coordinate key above.
    */
   ConfigKey frameTopLeftY = new ConfigKey("FrameTopLeftY", null);

   /**
    * Default is the int 1000; the key name carries no unit.
    */
   ConfigKey eventUpdateInterval = new ConfigKey("EventUpdateInterval", 1000);

   /**
    * Default is the single string "Request ID=1;", a name=value pair ended by a semicolon, so
    * values read back are in that textual form.
    */
   ConfigKey sortColumn = new ConfigKey("SortColumn", "Request ID=1;");

   /**
    * Default is Boolean.TRUE; it is stored separately from the sortColumn string.
    */
   ConfigKey sortAscending = new ConfigKey("SortAscending", Boolean.TRUE);

   // Special Focus controls in GUI
   ConfigKey enableCheckNowButton = new ConfigKey("EnableCheckNowButton", Boolean.TRUE);

   /**
    * Default is Boolean.TRUE, the same as enableCheckNowButton above.
    */
   ConfigKey enablePauseButton = new ConfigKey("EnablePauseButton", Boolean.TRUE);

   /**
    * Default is Boolean.TRUE.
    */
   ConfigKey enableHelpButton = new ConfigKey("EnableHelpButton", Boolean.TRUE);

   /**
    * Default is Boolean.TRUE. The printingType and manualPrintingTypePermitted keys above are
    * separate from this key.
    */
   ConfigKey enablePrintingTypeControls = new ConfigKey("EnablePrintingTypeControls", Boolean.TRUE);

   // Tunable Performance Related Keys

   ConfigKey minThread = new ConfigKey("MinThread", 5);

   /**
    * Default is 50, which is ten times the minThread default of 5; keep the two keys consistent
    * when changing either.
    */
   ConfigKey maxThread = new ConfigKey("MaxThread", 50);

   /**
    * The stored key name is "Idletime", with a lowercase "t", matching the field spelling; its
    * default is 1000.
    */
   ConfigKey idletime = new ConfigKey("Idletime", 1000);

   /**
    * The amount of time, in milliseconds, to wait after shutdown is called for a tracked socket.
    */
   ConfigKey socketShutdownDelay = new ConfigKey("SocketShutdownDelay", 500);

   /**
    * This defines the maximum length (the number of pending connections) to which the queue for
    * incoming connections on the listening socket may grow. By default, 50 is used.
    */
   ConfigKey serverSocketBacklog = new ConfigKey("ServerSocketBacklog", 50);

   /**
    * The size of the buffer sizes used for file transfer streams.
    */
   ConfigKey fileTransferBufferSize = new ConfigKey("FileTransferBufferSize", 32768);

   /**
    * The size, in megabytes, to be set for the TCP Server Receive and Send Buffer.
    */
   ConfigKey tcpServerBufferSizeMB = new ConfigKey("TcpServerBufferSizeMB", 4);

   /** Indicates if Download Pacing is enabled or not for the TCP Server. */
   ConfigKey enableDownloadPacingFeature = new ConfigKey("EnableDownloadPacingFeature", Boolean.TRUE);

   /**
    * Indicates if NODELAY should be enabled (disabling Nagle's algorithm) for the TCP Server.
    */
   ConfigKey disableNagleAlgorithm = new ConfigKey("DisableNagleAlgorithm", Boolean.FALSE);

   /** Indicates if focus should expose the logging tab in the GUI. */
   ConfigKey enableLoggingTab = new ConfigKey("EnableLoggingTab", Boolean.TRUE);

   /** Whether the user can configure settings on the PMS Notification Settings panel. */
   ConfigKey enablePMSPanel = new ConfigKey("EnablePMSPanel", Boolean.TRUE);

   /** Enables logging to the PMS. */
   ConfigKey enablePMSNotification = new ConfigKey("EnablePMSNotification", Boolean.FALSE);

   /** The URL to which PMS job notifications are sent. */
   ConfigKey pmsNotificationURL = new ConfigKey("PMSNotificationURL", "http://jobnotice/BlindJobNotice"); // spotless:off

   /** Whether the user can access the Print Logging panel. */
   ConfigKey enablePrintLoggingPanel = new ConfigKey("EnablePrintLoggingPanel", Boolean.TRUE);

   /** Enables logging of print jobs. */
   ConfigKey enablePrintLogging = new ConfigKey("EnablePrintLogging", Boolean.FALSE);

   /**
    * Default is a fixed absolute path with a drive letter and forward slashes, not derived from
    * AppEnvironment the way tempFileDirectory is.
    */
   ConfigKey printLoggingDirectory = new ConfigKey("PrintLoggingDirectory", "c:/focus/client/printlogs"); // spotless:off

   /** Whether the Debug Log Panel should be available on the Logging tab. */
   ConfigKey enableDebugLogPanel = new ConfigKey("EnableDebugLogPanel", Boolean.TRUE);

   /** Indicates the fully qualified path where Focus will write its log file. */
   ConfigKey logDirectory = new ConfigKey("LogDirectory", ".");

   // Defaults to 512K
   ConfigKey logFileSize = new ConfigKey("LogFileSize", 512);

   // Defaults to 1024K
   ConfigKey logTotalSize = new ConfigKey("LogTotalSize", 1);

   /**
    * Default is Boolean.FALSE.
    */
   ConfigKey logEncrypted = new ConfigKey("LogEncrypted", Boolean.FALSE);

   /**
    * Default is the string "INFO", so the value is stored as text rather than as an enum.
    */
   ConfigKey logLevel = new ConfigKey("LogLevel", "INFO");

   /** Whether the Focus manage users panel should be shown */
   ConfigKey enableUsersTab = new ConfigKey("EnableUsersTab", Boolean.TRUE);

   /** The number of Focus Users. */
   ConfigKey numOfUsers = new ConfigKey("NumOfUsers", 0);

   /**
    * Has no default value (null); it sits beside numOfUsers, whose default is 0.
    */
   ConfigKey userID = new ConfigKey("UserID", null);

   /**
    * Has no default value (null), the same as userID.
    */
   ConfigKey userPassword = new ConfigKey("UserPassword", null);

   /**
    * Has no default value (null), the same as userID and userPassword.
    */
   ConfigKey userClassName = new ConfigKey("UserClassName", null);

   /** The Super Admin User ID, "admin" by default. */
   ConfigKey superAdminID = new ConfigKey("SuperAdminID", "admin");

   /**
    * The password associated with {@link #superAdminID}
    */
   ConfigKey superAdminPassword = new ConfigKey("SuperAdminPassword", "password");

   /** Whether the Focus GUI should display the Physical and IP Addresses */
   ConfigKey enableMACAddressDisplay = new ConfigKey("EnableMACAddressDisplay", Boolean.TRUE);

   /**
    * Default is Boolean.TRUE; the comment on enableMACAddressDisplay mentions both addresses, but
    * this key is stored separately.
    */
   ConfigKey enableIPAddressDisplay = new ConfigKey("EnableIPAddressDisplay", Boolean.TRUE);

   /** Enables the SSH server, which supports remote administrative connections. */
   ConfigKey enableSSHServer = new ConfigKey("EnableSSHServer", Boolean.TRUE);

   /** The path to the Queue Monitor's webroot directory */
   ConfigKey queueMonitorWebroot = new ConfigKey("QueueMonitorWebroot", "c:/focus/client");

   /** Specifies how often to sweep the session table to check for expired sessions. */
   ConfigKey sessionSweepInterval = new ConfigKey("SessionSweepInterval", 1000 * 5);

   /**
    * Specifies how long a session may remain idle (inactive) before being invalidated. Specfied in
    * minutes.
    */
   ConfigKey maxSessionIdleTime = new ConfigKey("MaxSessionIdleTime", 10);

   /** Number of peers */
   ConfigKey numOfPeers = new ConfigKey("NumOfPeers", 0);

   /** How many subscription update notifications to send at one time */
   ConfigKey notifyPeerThreadPoolSize = new ConfigKey("NotifyPeerThreadPoolSize", 2);

   /** The URI of a peer */
   ConfigKey peerURI = new ConfigKey("PeerURI", "http://127.0.0.1:631");

   /** Trust All SSL Certs from this peer? */
   ConfigKey peerTrustAllSSLCerts = new ConfigKey("PeerTrustAllSSLCerts", Boolean.FALSE);

   /** Allow Peer-to-Peer Communications */
   ConfigKey peerEnabled = new ConfigKey("PeerEnabled", Boolean.FALSE);

   /**
    * Default is Boolean.FALSE; the other JobReplication keys below are stored under their own
    * names.
    */
   ConfigKey enableJobReplication = new ConfigKey("EnableJobReplication", Boolean.FALSE);

   ConfigKey jobReplicationURI = new ConfigKey("JobReplicationURI", "http://othercluster:631");
   ConfigKey JobReplicationURI = jobReplicationURI;

   /**
    * Default is Boolean.FALSE; it is a separate key from peerTrustAllSSLCerts and
    * trustAllSSLCertificates.
    */
   ConfigKey jobReplicationTrustAllSSLCerts = new ConfigKey("JobReplicationTrustAllSSLCerts", Boolean.FALSE);
   ConfigKey JobReplicationTrustAllSSLCerts = jobReplicationTrustAllSSLCerts;

   /**
    * Default is the int 50; the key name carries no unit.
    */
   ConfigKey jobReplicationPacingDelay = new ConfigKey("JobReplicationPacingDelay", 50);
   ConfigKey JobReplicationPacingDelay = jobReplicationPacingDelay;

   /**
    * Default is Boolean.FALSE.
    */
   ConfigKey enablePeriodicResynch = new ConfigKey("EnablePeriodicResynch", Boolean.FALSE);

   /**
    * Default is the int 12; the key name carries no unit.
    */
   ConfigKey periodicResynchInterval = new ConfigKey("PeriodicResynchInterval", 12);

   /**
    * Default is written as 10 * 60, which gives 600; the key name carries no unit, so 600 is only
    * the number stored.
    */
   ConfigKey purgeJobsCheckInterval = new ConfigKey("PurgeJobsCheckInterval", (10 * 60));

   /**
    * Default is the int 10.
    */
   ConfigKey purgeJobsLimit = new ConfigKey("PurgeJobsLimit", 10);

   /**
    * Default is Boolean.FALSE.
    */
   ConfigKey enableOneShotReplication = new ConfigKey("EnableOneShotReplication", Boolean.FALSE);

   /**
    * Default is 2, the same as notifyPeerThreadPoolSize.
    */
   ConfigKey jobReplicationThreadPoolSize = new ConfigKey("JobReplicationThreadPoolSize", 2);

   /**
    * Default is 100000000, an int literal that fits within the int range; the key name carries no
    * unit.
    */
   ConfigKey replicationNetworkSpeed = new ConfigKey("ReplicationNetworkSpeed", 100000000);

   /**
    * Default is Boolean.FALSE; it is stored separately from the other trust-all keys in this
    * interface.
    */
   ConfigKey trustAllSSLCertificates = new ConfigKey("TrustAllSSLCertificates", Boolean.FALSE);

   /** Whether PrintValet2 should be available in the user interface. */
   ConfigKey enablePrintValetTab = new ConfigKey("EnablePrintValetTab", Boolean.TRUE);

   /** Indicates the number of PrintValets this PDS has recognized. */
   ConfigKey numOfPrintValets = new ConfigKey("NumOfPrintValets", 0);

   /**
    * Default is Boolean.FALSE, while enablePrintValetTab defaults to TRUE.
    */
   ConfigKey printValetEnabled = new ConfigKey("PrintValetEnabled", Boolean.FALSE);

   /**
    * Default is the string "COM1".
    */
   ConfigKey printValetPortName = new ConfigKey("PrintValetPortName", "COM1");

   /**
    * Default is "en", the same as rqmDefaultLanguage.
    */
   ConfigKey printValetDefaultLocale = new ConfigKey("PrintValetDefaultLocale", "en");

   /**
    * Default is the literal text "<all printers>", angle brackets included.
    */
   ConfigKey printValetPrinterAssociation = new ConfigKey("PrintValetPrinterAssociation", "<all printers>"); // spotless:off

   /** Toggle for whether to support Ethernet/TCP connections to PrintValet2s */
   ConfigKey enableEthernetPrintValets = new ConfigKey("EnableEthernetPrintValets", Boolean.TRUE);

   /**
    * Toggle for whether to support PrintValet2 binding to specific queues, or to all local queues
    * by default
    */
   ConfigKey enablePrinterAssociation = new ConfigKey("EnablePrinterAssociation", Boolean.TRUE);

   /** Minimum interval between messages to any PrintValet for keypad updates, in milliseconds. */
   ConfigKey minKeypadMessageDelay = new ConfigKey("MinKeypadMessageDelay", 100);

   /** Indicates whether the Upgrader should be enabled. */
   ConfigKey automaticUpgradeEnabled = new ConfigKey("AutomaticUpgradeEnabled", Boolean.FALSE);

   /** Indicates the URL of the upgrader server. */
   ConfigKey automaticUpgradeURL = new ConfigKey("AutomaticUpgradeURL", "NONE");

   /** Indicates the time of the upgrade check. */
   ConfigKey automaticUpgradeTimestamp = new ConfigKey("AutomaticUpgradeTimestamp", "0");

   /** The time of day to start a check of the upgrader server. */
   ConfigKey automaticUpgradeStart = new ConfigKey("AutomaticUpgradeStart", "2");

   /** The time of day to stop a check of the upgrader server. */
   ConfigKey automaticUpgradeStop = new ConfigKey("AutomaticUpgradeStop", "5");

   /** Whether to defer an upgrade of Focus. */
   ConfigKey automaticUpgradeDefer = new ConfigKey("AutomaticUpgradeDefer", Boolean.TRUE);

   /** The default passphrase on the cacerts file. */
   ConfigKey caCertsPassphrase = new ConfigKey("CACertsPassphrase", "changeit");

   /** The name of the PrintConnect certificate. */
   ConfigKey printConnectCertName = new ConfigKey("PrintConnectCertName", "printconnect");

   /** The password associated with the PrintConnect certificate. */
   ConfigKey printConnectCertPassword = new ConfigKey("PrintConnectCertPassword", "password1");

   /**
    * Indicates if focus should expose the ZeroConf tab in the GUI.
    */
   ConfigKey enableZeroConfTab = new ConfigKey("EnableZeroConfTab", Boolean.FALSE);

   /**
    * Whether ZeroConf broadcasting is enabled. When enabled, Focus will advertize it's existence
    * as a Listener and/or PDH depending on what services Focus is configured to provide.
    */
   ConfigKey enableZeroConfAdvertizing = new ConfigKey("EnableZeroConfAdvertizing", Boolean.FALSE);

   /**
    * The network interface that Focus should use for broadcasting it's availability, when multiple
    * interfaces are present (e.g.WiFi or Ethernet). The value corresponds to a name reported by
    * {@link java.net.NetworkInterface#getDisplayName()}.
    */
   ConfigKey zeroConfBroadcastNetworkInterface = new ConfigKey("ZeroConfBroadcastNetworkInterface", "NONE");

   /**
    * The ZeroConf Broadcast Service Name. By default this will be "Acme PDH" or "Acme PDS".
    */
   ConfigKey zeroConfServiceName = new ConfigKey("ZeroConfServiceName",
         AppEnvironment.isDirector() ? "Acme PDS" : "Acme PDH");

   /**
    * The ZeroConf Broadcast Note. This will show up in the ZeroConf TXT record. This will be an
    * empty string if not used.
    */
   ConfigKey zeroConfNote = new ConfigKey("ZeroConfNote", "");

   /**
    * Whether to enable printers that provide service through a Doc-API interface.
    */
   ConfigKey enableDocAPIPrinters = new ConfigKey("EnableDocAPIPrinters", Boolean.FALSE);

   /**
    * The number of processing slots to give to DOC-API printing processes.
    */
   ConfigKey docAPIProcessingSlots = new ConfigKey("DOCAPIProcessingSlots", 5);

   /**
    * Indicates the directory that is used to individually store a received document from an IPP
    * (or other protocol) listener service.
    */
   ConfigKey tempFileDirectory = new ConfigKey("TempFileDirectory", AppEnvironment.getAppDataDirectory());

   /**
    * Indicates if focus should expose the QoS tab in the GUI.
    */
   ConfigKey enableQoSTab = new ConfigKey("EnableQoSTab", Boolean.TRUE);

   /**
    * Default is Boolean.TRUE, the same as enableQoSTab, but it is stored under its own key.
    */
   ConfigKey enableQoSFeature = new ConfigKey("EnableQoSFeature", Boolean.TRUE);

   /**
    * Default is a fixed https URL string.
    */
   ConfigKey qoSURL = new ConfigKey("QoSURL", "https://www.cloudprint.example/ponmon-server/rest/v1/bulkupdate"); // spotless:off

   /**
    * Default is the int 10; the key name carries no unit.
    */
   ConfigKey qoSUpdateInterval = new ConfigKey("QoSUpdateInterval", 10);

   /**
    * Indicates whether Focus should set the MPM Status to reflect printer availability.
    */
   ConfigKey enablePrinterStatusReporting = new ConfigKey("EnablePrinterStatusReporting", Boolean.FALSE);


   /////////////////////////////////////////////////
   // Methods
   /////////////////////////////////////////////////

   /**
    * Returns the string value associated with {@code key}.
    * 
    * @param key The {@link ConfigKey} to retrieve the value for.
    * @return The string value associated with {@code key}.
    */
   String getString(ConfigKey key);

   /**
    * Returns the value for the specified String array key and index
    * 
    * @param key the String array key name
    * @param index the index into the String array
    * @return the value of the key
    */
   String getStringAt(ConfigKey key, int index);

   /**
    * Sets a String value into the Settings Store
    * 
    * @param key the key name
    * @param value the string value to set
    */
   void setString(ConfigKey key, String value);

   /**
    * Sets a String Value into the Settings Store
    * 
    * @param key the key name
    * @param value the string value to set
    */
   void setStringValue(ConfigKey key, String value);

   /**
    * Sets the value at a specified index of an String config key.
    * 
    * @param key The String-based config key to set
    * @param value The value to set
    * @param index The index to set at
    */
   void setStringAt(ConfigKey key, String value, int index);

   /**
    * Gets the integer value associated with the {@code key}.
    * 
    * @param key The key to get the integer value for.
    * @return The integer value of {@code key}.
    * @throws ConfigKeyException if this config key isn't of Integer type.
    */
   int getInt(ConfigKey key) throws ConfigKeyException;

   /**
    * Gets the integer value associated with the {@code key}, or {@code defaultValue}.
    * 
    * @param key The key to get the integer value for
    * @param defaultValue A default value to return.
    * @return The integer value of the {@code key}, or {@code defaultValue}
    * @throws ConfigKeyException if this config key isn't of Integer type.
    */
   int getIntOrDefault(ConfigKey key, int defaultValue) throws ConfigKeyException;

   /**
    * Sets the value of an int into the Settings Store
    * 
    * @param key the key name
    * @param value the value to be set
    */
   void setInt(ConfigKey key, int value);

   /**
    * Sets the integer value of a configuration setting that represents a feature/option on a
    * product.
    * 
    * @param key The {@link ConfigKey} to set.
    * @param value The value to set.
    */
   void setIntOption(ConfigKey key, int value);

   /**
    * Sets the int value of an index of an IntArray record.
    * 
    * @param key the key
    * @param value the value
    * @param index the index into the IntArray.
    */
   void setIntAt(ConfigKey key, int value, int index);

   /**
    * Gets the double value associated with the {@code key}.
    * 
    * @param key The {@code key} to get the double value for.
    * @return The double value of {@code key}.
    * @throws ConfigKeyException if this config key isn't of Double type.
    */
   double getDouble(ConfigKey key) throws ConfigKeyException;

   /**
    * Sets the value of a double into the settings store.
    * 
    * @param key The {@code key} to set the double value for.
    * @param value The double value of {@code key}.
    */
   void setDouble(ConfigKey key, double value);

   /**
    * Gets the boolean value associated with the {@code key}.
    * 
    * @param key The {@link ConfigKey} to get the boolean value for.
    * @return The boolean value of {@code key}.
    * @throws ConfigKeyException if this config key isn't of Boolean type.
    */
   boolean getBoolean(ConfigKey key) throws ConfigKeyException;

   /**
    * Gets the boolean value at index {@code flag} of a Boolean array key, as every caller uses it.
    * 
    * @param key The {@link ConfigKey} of the array.
    * @param flag The index into the array.
    * @return The boolean value at {@code flag}.
    * @throws ConfigKeyException if the value isn't a boolean.
    */
   boolean getBooleanFlag(ConfigKey key, int flag) throws ConfigKeyException;

   /**
    * Sets the boolean value of {@code key} in the Settings Store.
    * 
    * @param key The key to set the value for.
    * @param value true or false, what to set the value to.
    */
   void setBoolean(ConfigKey key, boolean value);

   /**
    * Sets the boolean value of {@code key} in the Settings Store.
    * 
    * @param key the key
    * @param value true or false, what to set the value to.
    */
   void setBooleanValue(ConfigKey key, boolean value);

   /**
    * Sets the boolean value of an index of a ConfigKey Boolean Array.
    * 
    * @param key the key
    * @param value true or false.
    * @param index the index
    */
   void setBooleanAt(ConfigKey key, boolean value, int index);

   /**
    * Sets values to a config key setting which contains a String array.
    * 
    * @param key The {@link ConfigKey} to set the value to.
    * @param values The array of Strings to write to storage.
    */
   void setStringArray(ConfigKey key, String[] values);

   /**
    * Sets values to a config key setting which contains a String array.
    * 
    * @param key The {@link ConfigKey} to set the value to.
    * @param values The array of Strings to write to storage.
    */
   void setStringArrayValue(ConfigKey key, String[] values);

   /**
    * Sets values to a config key setting which contains a boolean array.
    * 
    * @param key The {@link ConfigKey} to set the value to.
    * @param values The array of boolean values to write to storage.
    */
   void setBooleanArray(ConfigKey key, boolean[] values);

   /**
    * Sets values to a config key setting which contains an int array.
    * 
    * @param key The {@link ConfigKey} to set the value to.
    * @param values The array of int values to write to storage.
    */
   void setIntArray(ConfigKey key, int[] values);

   /**
    * Sets values to a config key setting which contains an int array.
    * 
    * @param key The {@link ConfigKey} to set the value to.
    * @param values The array of int values to write to storage.
    */
   void setIntArrayValue(ConfigKey key, int[] values);

   /**
    * Removes the value stored under a key name; every caller passes a key name (with its index
    * for array keys), so this is the same as {@link #remove(String)}.
    * 
    * @param path The name of the value to remove.
    */
   void loadFile(String path);

   /**
    * Save Settings records to disk file.
    */
   void save();

   /**
    * Reload (read from disk file) the value for all Settings.
    */
   void reload();

   /**
    * Forces buffered data to be written out to configuration file.
    */
   void flush();

   /**
    * Returns whether the config settings have been modified since load/instantiation.
    * 
    * @return true if modified since load, otherwise false.
    */
   boolean isModified();

   /**
    * Removes the value stored under a key name (for array keys, the name followed by the index).
    * 
    * @param keyName The name of the value to remove.
    */
   void remove(String keyName);

   /**
    * Gets the boolean value at an index of a Boolean array key.
    * 
    * @param key The {@link ConfigKey} of the array.
    * @param index The index into the array.
    * @return The boolean value at {@code index}.
    * @throws ConfigKeyException if the value isn't a boolean.
    */
   boolean getBoolean(ConfigKey key, int index) throws ConfigKeyException;

   /**
    * @return true if the settings file cannot be written.
    */
   boolean isReadOnly();

   /**
    * @return true once the settings store has been shut down.
    */
   boolean isShutdown();

   /**
    * @return true if the director whose settings these are runs on another machine.
    */
   boolean isRemote();

   /**
    * Adds a listener that is told of every save and reload.
    * 
    * @param listener The listener to add.
    */
   void addListener(ConfigListener listener);

   default String getValue(ConfigKey key) { return getString(key); }

   default int getIntValue(ConfigKey key) throws ConfigKeyException { return getInt(key); }

   default String getIndexedValue(ConfigKey key, int index) { return getStringAt(key, index); }

   default String getString(ConfigKey key, int index) { return getStringAt(key, index); }

   /** The settings are locked against editing whenever they are read-only. */
   default boolean isLocked() { return isReadOnly(); }
}
