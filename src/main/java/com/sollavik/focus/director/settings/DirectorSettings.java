package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.JNIWindows;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.SettingsList;
import com.sollavik.focus.common.TimeStamp;
import com.sollavik.focus.common.ZeroConfManager;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.crypto.CryptoUtil;
import com.sollavik.focus.common.destination.BoundDestination;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.DestinationList;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.destination.PrinterList;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.user.UserCredential;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.director.rmi.Director;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Data structure which defines the settings for the Director. Extended from the 
 * common ServerSettings.
 */
public class DirectorSettings extends ServerSettings {
	
	public static final long serialVersionUID = 1;
	
	public static final int AUTHENTICATION_SCHEME_NONE = 0;
	public static final int AUTHENTICATION_SCHEME_BASIC = 1;
	public static final int AUTHENTICATION_SCHEME_DIGEST = 2;
	
	//--------- UI component settings ---------------
	
	// enableAddPrinterButton - show "Add" button
	boolean enableAddPrinterButton;
	
	// enableDeletePrinterButton - show "Delete" button
	boolean enableDeletePrinterButton;
	
	// enableLocalMachinePrinterBrowsing - allow browsing of local machine printers
	boolean enableLocalMachinePrinterBrowsing;
	
	// enableNetworkPrinterBrowsing - allow browsing of network printers
	boolean enableNetworkPrinterBrowsing;
	
	// enablePrinterLocalNameEntry - allow user to enter local name of a printer
	boolean enablePrinterLocalNameEntry;
	
	// enablePrinterColourControl - if enabled, show colour control
	boolean enablePrinterColourControl;
	
	// enablePrinterDuplexControl - if enabled, show duplex control
	boolean enablePrinterDuplexControl;
	
	// enablePrinterAnonymityControl - show control to specify anonymity level
	boolean enablePrinterAnonymityControl;
	
	// enableReprintsControls - show controls for reprints
	boolean enableReprintsControls;
	
	// enableDataFormatsControls - show controls for supported data formats
	boolean enableDataFormatsControls;
	
	// enablePrinterBindingTypeControl - show controls to manage Binding Type
	boolean enablePrinterBindingTypeControl;

	// enablePrinterPrivacyControl - controls visibility of printer Privacy controls
	boolean enablePrinterPrivacyControl;
	
	// enableClientNotificationPanel - controls visibility of the "Client Notification" panel
	boolean enableClientNotificationPanel;
	
	// enableLocalListenerPanel - controls visibility of the local listener panel
	boolean enableLocalListenerPanel;
	
	// enableListenerTab - controls visibility of the "Listeners" notebook tab
	boolean enableListenerTab;
	
	// enableImportTab - controls visibility of the "Import" notebook tab
	boolean enableImportTab;
	
	// enablePrintersTab - controls visibility of the "Printers" notebook tab
	boolean enablePrintersTab;
	
	// enableAdvancedTab - controls visibility of the "Advanced" notebook tab
	boolean enableAdvancedTab;
	
	// enableSSLTab - controls visibility of the "SSL" notebook tab
	boolean enableSSLTab;
	
	// enableProxyTab - controls visibility of the "Proxy" notebook tab
	boolean enableProxyTab;
	
	// enablePrintValetTab - controls visibility of the "PrintValets" notebook tab
	boolean enablePrintValetTab;
	
	// enableEthernetPrintValets - controls availability of Ethernet port names for PrintValet objects
	boolean enableEthernetPrintValets;
	
	// enableZeroConfTab - controls visibility of the "ZeroConf" notebook tab
	boolean enableZeroConfTab;
	
	// enableQoSTab - controls visibility of the "QoS" notebook tab
	boolean enableQoSTab;
	
	// enableRQMMultiLang - enable UI for choice of language for RQM
	boolean enableRQMMultiLang;
	
	//--------- end UI component settings ---------------
	
	// remoteListenerList - the list of remote listeners.
	public SettingsList remoteListenerList = new SettingsList();
	
	// localComm - local communication
	public boolean localComm;

	// automaticPollingEnabled - whether polling is done automatically
	public boolean automaticPollingEnabled;
	
	// enableRQMServer - this is true if the RQM server is enabled.
	public boolean enableRQMServer;
	
	// rqmPort - port used by the RQM server.
	public int rqmPort;

	// localQueueMonitorPort - port used by the Queue Monitor.
	public int localQueueMonitorPort;
	
	// spoolLocally - if true, spool the incoming print data locally.
	public boolean spoolLocally;
	
	// printJobDir - the directory into which print job files are spooled.
	public String printJobDir;
	
	// printingType - string controlling how received print job data is handled
	public String printingType;
	
	// pollingRate - the delay between successive polls.
	public int pollingRate;
	
	// these are for failed print jobs
	public int historyValue;
	public int failedIntervalValue;
	
	// these are for retries of failed print jobs
	public boolean enableFailedJobPurge;
	public boolean enableFailedJobRetry;
	public int failedJobRetryLimit;
	public int failedJobRetryInterval;
	
	// ipcPort - port used to communicate between the Director and DirectorManager.
	public int ipcPort;
	
	// directorSerialNumber - the appliance serial number
	public String directorSerialNumber;
	
	// encryption-algorithm ID - determines which encryption algorithm is used
	// in conjunction with the general encryption policy
	public int encryptionAlgorithmID;
	
	// encryptionPolicy - determines if/how output is to be encrypted
	public String encryptionPolicy;
	
	// rsaKeyPairTimestamp - the RSA key pair timestamp, for versioning.
	public String rsaKeyPairTimestamp;
	
	// rsaPublicKeyString - our RSA public key.
	public String rsaPublicKeyString;
	
	// rsaPrivateKeyString - our RSA private key.
	public String rsaPrivateKeyString;
	
	// rsaPrivateKeyOld - our previous RSA private key, if any.
	public String rsaPrivateKeyOld;
	
	// rsaPrivateKeyFormat - how to interpret our private RSA key
	public String rsaPrivateKeyFormat;
	
	// printerList - list of printers (Printer objects)
	public List<Printer> printerList;
	
	// userList - list of user names and passwords (UserCredential objects)
	public List<UserCredential> userList;
	
	// guiPassword - password required to bring up DirectorGUI
	public String guiPassword;
	
	// requireGUIPassword - whether or not any password is required
	public boolean requireGUIPassword;
	
	// enableSSLLocalPort - enable SSL for the local port.
	public boolean enableSSLLocalPort;

	// enableSSLLocalListener1 - enable SSL for the default listener port.
	public boolean enableSSLLocalListener1;
	
	// enableSSLLocalListener2 - enable SSL for listener port 1.
	public boolean enableSSLLocalListener2;
	
	// enableSSLLocalListener3 - enable SSL for listener port 2.
	public boolean enableSSLLocalListener3;
	
	// enableFAPIServer - enable the FAPI server.
	public boolean enableFAPIServer;
	
	// FAPIAuthenticationType - type of authentication for the FAPI server.
	public String FAPIAuthenticationType;
	
	boolean enablePrinterIPPAuthenticationTypeControl;
	
	// enableCredentialsPanel - controls visibility of the "Credentials" panel
	boolean enableCredentialsPanel;
	
	// enableLicensingPanel - controls visibility of the "Licensing" panel
	boolean enableLicensingPanel;
	
	// enableSerialNumberEntry - controls whether the Serial Number field is editable or not
	// in the "Licensing" panel.
	boolean enableSerialNumberEntry;
	
	// enableEncryptionPanel - controls visibility of the "Encryption" panel
	boolean enableEncryptionPanel;
	
	// enableGUIPasswordPanel - controls visibility of the "GUI Password" panel
	boolean enableGUIPasswordPanel;
	
	// enableProcessingTab - controls visibility of the "Processing" tab.
	boolean enableProcessingTab;
	
	// enableSecurityTab - controls visibility of the "Security" tab.
	boolean enableSecurityTab;
	
	// administratorID
	public String administratorID;
	
	// administratorPassword
	public String administratorPassword;
	
	// enablePrintingTypeControls - controls visibility of the printing type controls.
	boolean enablePrintingTypeControls;
	
	// enableCheckNowButton - controls visibility of the "Check Now" button
	boolean enableCheckNowButton;
	
	// enableHelpButton - controls visibility of the "Help" button
	boolean enableHelpButton;
	
	// enablePauseButton - controls visibility of the "Pause" button
	boolean enablePauseButton;
	
	// manualPrintingTypePermitted - if true, allows manual choice of the printing type
	boolean manualPrintingTypePermitted;
	
	// enableMACAddressDisplay - controls visibility of MAC Address display
	public boolean enableMACAddressDisplay;
	
	// enableIPAddressDisplay - controls visibility of IP Address display
	public boolean enableIPAddressDisplay;
	
	// enableSSHServer - controls whether or not the SSH server is running
	public boolean enableSSHServer;
	
	// enablePMSNotification - controls whether or not PMS Notification is enabled
	public boolean enablePMSNotification;
	
	// pmsNotificationURL - URL to forward PMS notifications to.
	public String pmsNotificationURL;
	
	// enablePrintLogging - controls whether or not Print Logging is enabled
	public boolean enablePrintLogging;
	
	// printLoggingDirectory - the directory into which print log files are written
	public String printLoggingDirectory;
	
	// enablePMSPanel - controls visibility of the "PMS Notification" panel in the Logging tab
	boolean enablePMSPanel;
	
	// enablePrintLoggingPanel - controls visibility of the "Print Logging" panel in the Logging tab
	boolean enablePrintLoggingPanel;
	
	// enableDebugLogPanel - controls visibility of the "Debugging Log" panel in the Logging tab
	boolean enableDebugLogPanel;
	
	// enableCheckJobsControls - controls visibility of various "Check Jobs" options
	boolean enableCheckJobsControls;
	
	// enableLPDListenerPanel - controls visibility of the LPD listener panel
	boolean enableLPDListenerPanel;
	
	// enableRemoteListenerPanel - controls visibility of the remote listener panel
	boolean enableRemoteListenerPanel;
	
	// printValetList - list of PrinterPortConfig objects representing
	// the list of Print Valet configurations.
	public List<PrinterPortConfig> printValetList;
		
	// enableUsersTab - controls visibility of the "Users" tab
	boolean enableUsersTab;
	
	// enableLoggingTab - controls visibility of the "Logging" tab
	boolean enableLoggingTab;
	
	// rqmDefaultLanguage - the default language for the RQM GUI
	public String rqmDefaultLanguage;
	
	// rqmDisplayableLanguages - the locales of those languages that are used in the RQM GUI
	public String rqmDisplayableLanguages;
	
	// If true, suppress logging of PTS print jobs.
	boolean suppressPTSPrintLogs;

	// superAdminID - used (along with superAdminPassword) to log in as
	// the Super Administrator.
	public String superAdminID;
	
	// superAdminPassword - used (along with superAdminID) to log in as
	// the Super Administrator.
	public String superAdminPassword;
	
	// enableZeroConfDiscovery - if true, the Director should browse for printers advertised via ZeroConf/Bonjour
	public boolean enableZeroConfDiscovery;
	
	// enableZeroConfAdvertizing - if true, the Director advertises itself and its printers via ZeroConf/Bonjour
	public boolean enableZeroConfAdvertizing;
	
	// zeroConfBroadcastNetworkInterface - name of the network interface used for ZeroConf/Bonjour advertising
	public String zeroConfBroadcastNetworkInterface;
	
	// zeroConfServiceName - the ZeroConf service name used when advertising
	public String zeroConfServiceName;
	
	// zeroConfNote - the note advertised via ZeroConf
	public String zeroConfNote;
	
	//------------------------------------------------------------------------------------------
	
	// localized UI strings, created on first use
	private static LocalizedStrings uistrings = null;
	
	/**
	 * The strings are built lazily for the current locale. If construction fails, null is returned
	 * and the next call tries again. applySettings clears the cache so a locale change takes
	 * effect.
	 */
	public static LocalizedStrings getUIStrings() {
		if (DirectorSettings.uistrings == null) {
			try {
				DirectorSettings.uistrings = new LocalizedStrings("DirectorSettings", AppEnvironment.getLocale());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return DirectorSettings.uistrings;
	}
	
	@Override
	public void load() throws ConfigKeyException, IOException {
		
		// first load inherited generic Focus settings
		super.load();
		
		if (config == null) {
			config = ConfigManager.getStore();
		}
			
		// UI component settings ------------------------------------------
		enableAddPrinterButton = config.getBoolean(ConfigSettings.enableAddPrinterButton);
		enableDeletePrinterButton = config.getBoolean(ConfigSettings.enableDeletePrinterButton);
		enablePrinterPrivacyControl = config.getBoolean(ConfigSettings.enablePrinterPrivacyControl);
		enablePrinterColourControl = config.getBoolean(ConfigSettings.enablePrinterColourControl);
		enablePrinterDuplexControl = config.getBoolean(ConfigSettings.enablePrinterDuplexControl);
		enablePrinterIPPAuthenticationTypeControl = config.getBoolean(ConfigSettings.enablePrinterIPPAuthenticationTypeControl);
		enablePrinterAnonymityControl = config.getBoolean(ConfigSettings.enablePrinterAnonymityControl);
		enablePrinterBindingTypeControl = config.getBoolean(ConfigSettings.enablePrinterBindingTypeControl);
		enableReprintsControls = config.getBoolean(ConfigSettings.enableReprintsControls);
		enableDataFormatsControls = config.getBoolean(ConfigSettings.enableDataFormatsControls);
		enableLocalMachinePrinterBrowsing = config.getBoolean(ConfigSettings.enableLocalMachinePrinterBrowsing);
		enableNetworkPrinterBrowsing = config.getBoolean(ConfigSettings.enableNetworkPrinterBrowsing);
		enablePrinterLocalNameEntry = config.getBoolean(ConfigSettings.enablePrinterLocalNameEntry);
		enableLocalListenerPanel = config.getBoolean(ConfigSettings.enableLocalListenerPanel);
		enableLPDListenerPanel = config.getBoolean(ConfigSettings.enableLPDListenerPanel);
		enableRemoteListenerPanel = config.getBoolean(ConfigSettings.enableRemoteListenerPanel);
		enableCheckJobsControls = config.getBoolean(ConfigSettings.enableCheckJobsControls);
		enableClientNotificationPanel = config.getBoolean(ConfigSettings.enableClientNotificationPanel);
		enableImportTab = config.getBoolean(ConfigSettings.enableImportTab);
		enablePrintersTab = config.getBoolean(ConfigSettings.enablePrintersTab);
		enableAdvancedTab = config.getBoolean(ConfigSettings.enableAdvancedTab);
		enableListenerTab = config.getBoolean(ConfigSettings.enableListenerTab);
		enableProcessingTab = config.getBoolean(ConfigSettings.enableProcessingTab);
		enableSecurityTab = config.getBoolean(ConfigSettings.enableSecurityTab);
		enableCredentialsPanel = config.getBoolean(ConfigSettings.enableCredentialsPanel);
		enableLicensingPanel = config.getBoolean(ConfigSettings.enableLicensingPanel);
		enableSerialNumberEntry = config.getBoolean(ConfigSettings.enableSerialNumberEntry);
		enableEncryptionPanel = config.getBoolean(ConfigSettings.enableEncryptionPanel);
		enableGUIPasswordPanel = config.getBoolean(ConfigSettings.enableGUIPasswordPanel);
		enableLoggingTab = config.getBoolean(ConfigSettings.enableLoggingTab);
		enablePrintLoggingPanel = config.getBoolean(ConfigSettings.enablePrintLoggingPanel);
		enablePMSPanel = config.getBoolean(ConfigSettings.enablePMSPanel);
		enableDebugLogPanel = config.getBoolean(ConfigSettings.enableDebugLogPanel);
		enableUsersTab = config.getBoolean(ConfigSettings.enableUsersTab);
		enableSSLTab = config.getBoolean(ConfigSettings.enableSSLTab);
		enableProxyTab = config.getBoolean(ConfigSettings.enableProxyTab);
		enablePrintValetTab = config.getBoolean(ConfigSettings.enablePrintValetTab);
		enableEthernetPrintValets = config.getBoolean(ConfigSettings.enableEthernetPrintValets);
		enableZeroConfTab = config.getBoolean(ConfigSettings.enableZeroConfTab);
		enableQoSTab = config.getBoolean(ConfigSettings.enableQoSTab);
		enablePrintingTypeControls = config.getBoolean(ConfigSettings.enablePrintingTypeControls);
		manualPrintingTypePermitted = config.getBoolean(ConfigSettings.manualPrintingTypePermitted);
		enableCheckNowButton = config.getBoolean(ConfigSettings.enableCheckNowButton);
		enableHelpButton = config.getBoolean(ConfigSettings.enableHelpButton);
		enablePauseButton = config.getBoolean(ConfigSettings.enablePauseButton);
		enableRQMMultiLang = config.getBoolean(ConfigSettings.enableRQMMultiLang);
		
		// end UI component settings --------------------------------------
		
		localComm = config.getBoolean(ConfigSettings.localComm);
		automaticPollingEnabled = config.getBoolean(ConfigSettings.automaticPollingEnabled);
		spoolLocally = config.getBoolean(ConfigSettings.spoolLocally);
		printJobDir = config.getString(ConfigSettings.printJobDir);		
		printingType = config.getString(ConfigSettings.printingType);		
		pollingRate = config.getInt(ConfigSettings.pollingRate);
		historyValue = config.getInt(ConfigSettings.hoursToKeepPrintJobHistory);
		failedIntervalValue = config.getInt(ConfigSettings.failedJobPurgeInterval);
		
		enableFailedJobPurge = config.getBoolean(ConfigSettings.enableFailedJobPurge);
		enableFailedJobRetry = config.getBoolean(ConfigSettings.enableFailedJobRetry);
		failedJobRetryLimit = config.getInt(ConfigSettings.failedJobRetryLimit);
		failedJobRetryInterval = config.getInt(ConfigSettings.failedJobRetryInterval);
		
		ipcPort = config.getInt(ConfigSettings.ipcPort);

		// The RQM server flag and port are kept under the local port keys.
		enableRQMServer = config.getBoolean(ConfigSettings.enableLocalPort);
		rqmPort = config.getInt(ConfigSettings.localPort);
		localQueueMonitorPort = config.getInt(ConfigSettings.queueMonitorPort);
		
		directorSerialNumber = config.getString(ConfigSettings.directorSerialNumber);
		encryptionAlgorithmID = config.getInt(ConfigSettings.encryptionAlgorithmID);
		encryptionPolicy = config.getString(ConfigSettings.encryptionPolicy);		
		rsaKeyPairTimestamp = config.getString(ConfigSettings.rsaKeyPairTimestamp);
		rsaPublicKeyString = config.getString(ConfigSettings.rsaPublicKey);
		rsaPrivateKeyString = config.getString(ConfigSettings.rsaPrivateKey);	
		rsaPrivateKeyOld = config.getString(ConfigSettings.rsaPrivateKeyOld);
		rsaPrivateKeyFormat = config.getString(ConfigSettings.rsaPrivateKeyFormat);
		
		guiPassword = config.getString(ConfigSettings.guiPassword);
		requireGUIPassword = config.getBoolean(ConfigSettings.requireGUIPassword);

		administratorID = config.getString(ConfigSettings.administratorID);
		administratorPassword = config.getString(ConfigSettings.administratorPassword);

		enableMACAddressDisplay = config.getBoolean(ConfigSettings.enableMACAddressDisplay);
		enableIPAddressDisplay = config.getBoolean(ConfigSettings.enableIPAddressDisplay);
		enableSSHServer = config.getBoolean(ConfigSettings.enableSSHServer);
		
		enableSSLLocalPort = config.getBoolean(ConfigSettings.enableSSLLocalPort);
		enableSSLLocalListener1 = config.getBoolean(ConfigSettings.defaultPortSSLEnabled);	
		enableSSLLocalListener2 = config.getBoolean(ConfigSettings.port1SSLEnabled);	
		enableSSLLocalListener3 = config.getBoolean(ConfigSettings.port2SSLEnabled);	

		enableFAPIServer = config.getBoolean(ConfigSettings.enableFAPIServer);
		FAPIAuthenticationType = config.getString(ConfigSettings.fapiServerAuthenticationType);
		
		enablePMSNotification = config.getBoolean(ConfigSettings.enablePMSNotification);
		pmsNotificationURL = config.getString(ConfigSettings.pmsNotificationURL);
		enablePrintLogging = config.getBoolean(ConfigSettings.enablePrintLogging);
		printLoggingDirectory = config.getString(ConfigSettings.printLoggingDirectory);
		
		// get display languages from persistent storage.
		rqmDefaultLanguage = getDefaultUserLocaleCode();
		rqmDisplayableLanguages = getEnabledLanguages();
		
		superAdminID = config.getString(ConfigSettings.superAdminID);
		superAdminPassword = config.getString(ConfigSettings.superAdminPassword);
		
		suppressPTSPrintLogs = config.getBoolean(ConfigSettings.suppressPTSPrintLogs);
		
		enableZeroConfDiscovery = config.getBoolean(ConfigSettings.enableZeroConfPrinterBrowsing);
		enableZeroConfAdvertizing = config.getBoolean(ConfigSettings.enableZeroConfAdvertizing);
		zeroConfBroadcastNetworkInterface = config.getString(ConfigSettings.zeroConfBroadcastNetworkInterface);
		zeroConfServiceName = config.getString(ConfigSettings.zeroConfServiceName);
		zeroConfNote = config.getString(ConfigSettings.zeroConfNote);

		// The lists are loaded last, after all scalar settings have been read.
		loadRemoteListenerList();
		loadPrinterList();
		loadUserList();
		loadPrintValetList();

	}

	/**
	 * An unreadable key falls back to the configured default. A code that LocaleUtils cannot turn
	 * into a Locale becomes "en_US". Otherwise the Locale's own string form is returned.
	 */
	public String getDefaultUserLocaleCode() {
		String localeCode = null;
		try {
			if (config == null) {
				config = ConfigManager.getStore();
			}
			
			localeCode = config.getString(ConfigSettings.rqmDefaultLanguage);
		} catch (Throwable th) {
			localeCode = (String) ConfigSettings.rqmDefaultLanguage.defaultValue;
		}		
		
		Locale locale = LocaleUtils.toLocale(localeCode);
		if (locale == null) {			
			localeCode = "en_US";
		} 
		else {
			localeCode = locale.toString();
		}
		return localeCode;
	}
	
	/**
	 * A read failure falls back to the configured default list. The result is always passed
	 * through normalizeLocaleList.
	 */
	private String getEnabledLanguages() {
		String languageList = null;
		try {
			if (config == null) {
				config = ConfigManager.getStore();
			}
			languageList = config.getString(ConfigSettings.rqmDisplayableLanguages);
			
		} catch (Throwable th) {
			languageList = (String) ConfigSettings.rqmDisplayableLanguages.defaultValue;
		}
		
		languageList = LocaleUtils.normalizeLocaleList(languageList);
		return languageList;		
	}
	
	
	public void save() throws IOException {
		save(null);
	}
	public void save(DirectorSettings savedProps) throws IOException {
		Logger.log(Level.FINEST,"This is DirectorSettings.save()...");

		// The parent settings are saved first. Passing savedProps lets the list savers clean up
		// entries left over from a longer previous list.
		super.save(savedProps);  // allows extended Focus settings to get saved
		
		if (config == null) {
			config = ConfigManager.getStore();
		}
		
		// save UI component settings --------------------------------------------
		config.setBooleanValue(ConfigSettings.enableAddPrinterButton, enableAddPrinterButton);
		config.setBooleanValue(ConfigSettings.enableDeletePrinterButton, enableDeletePrinterButton);
		config.setBooleanValue(ConfigSettings.enableLocalMachinePrinterBrowsing, enableLocalMachinePrinterBrowsing);
		config.setBooleanValue(ConfigSettings.enableNetworkPrinterBrowsing, enableNetworkPrinterBrowsing);
		config.setBooleanValue(ConfigSettings.enablePrinterLocalNameEntry, enablePrinterLocalNameEntry);
		config.setBooleanValue(ConfigSettings.enablePrinterColourControl, enablePrinterColourControl);
		config.setBooleanValue(ConfigSettings.enablePrinterDuplexControl, enablePrinterDuplexControl);
		config.setBooleanValue(ConfigSettings.enablePrinterIPPAuthenticationTypeControl, enablePrinterIPPAuthenticationTypeControl);
		config.setBooleanValue(ConfigSettings.enableHelpButton, enableHelpButton);
		config.setBooleanValue(ConfigSettings.enablePauseButton, enablePauseButton);
		config.setBooleanValue(ConfigSettings.enableImportTab, enableImportTab);
		config.setBooleanValue(ConfigSettings.enablePrintersTab, enablePrintersTab);
		config.setBooleanValue(ConfigSettings.enableAdvancedTab, enableAdvancedTab);
		config.setBooleanValue(ConfigSettings.enableListenerTab, enableListenerTab);
		config.setBooleanValue(ConfigSettings.enableLocalListenerPanel, enableLocalListenerPanel);
		config.setBooleanValue(ConfigSettings.enableLPDListenerPanel, enableLPDListenerPanel);
		config.setBooleanValue(ConfigSettings.enableRemoteListenerPanel, enableRemoteListenerPanel);
		config.setBooleanValue(ConfigSettings.enableCheckJobsControls, enableCheckJobsControls);
		config.setBooleanValue(ConfigSettings.enableClientNotificationPanel, enableClientNotificationPanel);
		config.setBooleanValue(ConfigSettings.enableProcessingTab, enableProcessingTab);
		config.setBooleanValue(ConfigSettings.enableSecurityTab, enableSecurityTab);
		config.setBooleanValue(ConfigSettings.enableCredentialsPanel, enableCredentialsPanel);
		config.setBooleanValue(ConfigSettings.enableLicensingPanel, enableLicensingPanel);
		config.setBooleanValue(ConfigSettings.enableSerialNumberEntry, enableSerialNumberEntry);
		config.setBooleanValue(ConfigSettings.enableEncryptionPanel, enableEncryptionPanel);
		config.setBooleanValue(ConfigSettings.enableGUIPasswordPanel, enableGUIPasswordPanel);
		config.setBooleanValue(ConfigSettings.enableLoggingTab, enableLoggingTab);
		config.setBooleanValue(ConfigSettings.enablePrintLoggingPanel, enablePrintLoggingPanel);
		config.setBooleanValue(ConfigSettings.enablePMSPanel, enablePMSPanel);
		config.setBooleanValue(ConfigSettings.enableDebugLogPanel, enableDebugLogPanel);
		config.setBooleanValue(ConfigSettings.enableUsersTab, enableUsersTab);
		config.setBooleanValue(ConfigSettings.enableSSLTab, enableSSLTab);
		config.setBooleanValue(ConfigSettings.enableProxyTab, enableProxyTab);
		config.setBooleanValue(ConfigSettings.enablePrintValetTab, enablePrintValetTab);
		config.setBooleanValue(ConfigSettings.enableEthernetPrintValets, enableEthernetPrintValets);
		config.setBooleanValue(ConfigSettings.enableZeroConfTab, enableZeroConfTab);
		config.setBooleanValue(ConfigSettings.enableQoSTab, enableQoSTab);
		config.setBooleanValue(ConfigSettings.enablePrinterPrivacyControl, enablePrinterPrivacyControl);
		config.setBooleanValue(ConfigSettings.enablePrinterAnonymityControl, enablePrinterAnonymityControl);  
		config.setBooleanValue(ConfigSettings.enablePrinterBindingTypeControl, enablePrinterBindingTypeControl);
		config.setBooleanValue(ConfigSettings.enableReprintsControls, enableReprintsControls);  
		config.setBooleanValue(ConfigSettings.enableDataFormatsControls, enableDataFormatsControls);  
		config.setBooleanValue(ConfigSettings.enablePrintingTypeControls, enablePrintingTypeControls);
		config.setBooleanValue(ConfigSettings.manualPrintingTypePermitted, manualPrintingTypePermitted);
		config.setBooleanValue(ConfigSettings.enableCheckNowButton, enableCheckNowButton);
		config.setBooleanValue(ConfigSettings.enableRQMMultiLang, enableRQMMultiLang);

		// end save UI component settings ----------------------------------------
		
		config.setBooleanValue(ConfigSettings.localComm, localComm);
		config.setBooleanValue(ConfigSettings.automaticPollingEnabled, automaticPollingEnabled);
		
		config.setStringValue(ConfigSettings.administratorID, administratorID);
		config.setStringValue(ConfigSettings.administratorPassword, administratorPassword);
		
		config.setBooleanValue(ConfigSettings.enableMACAddressDisplay, enableMACAddressDisplay);
		config.setBooleanValue(ConfigSettings.enableIPAddressDisplay, enableIPAddressDisplay);
		config.setBooleanValue(ConfigSettings.enableSSHServer, enableSSHServer);
		
		config.setIntOption(ConfigSettings.hoursToKeepPrintJobHistory, historyValue);
		config.setBooleanValue(ConfigSettings.spoolLocally, spoolLocally);
		config.setStringValue(ConfigSettings.printJobDir, printJobDir);
		config.setIntOption(ConfigSettings.pollingRate, pollingRate);		
		
		config.setStringValue(ConfigSettings.printingType, printingType);

		config.setIntOption(ConfigSettings.failedJobPurgeInterval, failedIntervalValue);
		
		config.setBooleanValue(ConfigSettings.enableFailedJobPurge, enableFailedJobPurge);
		config.setBooleanValue(ConfigSettings.enableFailedJobRetry, enableFailedJobRetry);
		config.setIntOption(ConfigSettings.failedJobRetryLimit, failedJobRetryLimit);
		config.setIntOption(ConfigSettings.failedJobRetryInterval, failedJobRetryInterval);
		
		config.setStringValue(ConfigSettings.guiPassword, guiPassword);
		config.setBooleanValue(ConfigSettings.requireGUIPassword, requireGUIPassword);
	
		config.setIntOption(ConfigSettings.ipcPort, ipcPort);
		
		config.setBooleanValue(ConfigSettings.enableLocalPort, enableRQMServer);
		config.setIntOption(ConfigSettings.localPort, rqmPort);
		config.setIntOption(ConfigSettings.queueMonitorPort, localQueueMonitorPort);

		config.setStringValue(ConfigSettings.directorSerialNumber, directorSerialNumber);
		config.setIntOption(ConfigSettings.encryptionAlgorithmID, encryptionAlgorithmID);
		config.setStringValue(ConfigSettings.encryptionPolicy, encryptionPolicy);

		config.setStringValue(ConfigSettings.rsaKeyPairTimestamp, rsaKeyPairTimestamp);
		config.setStringValue(ConfigSettings.rsaPublicKey, rsaPublicKeyString);
		config.setStringValue(ConfigSettings.rsaPrivateKeyFormat, rsaPrivateKeyFormat);

		// if the configured private key differs from the new one, keep the configured
		// one as the old key; the old key is cleared once the settings timestamp is
		// more than 30 minutes old.
		Logger.log(Level.FINEST,"About to check RSA keys...");
		try {
			// config.getString supplies the key currently persisted, not the in-memory field, so a
			// pending edit can be told apart from the saved value.
			String key = config.getString(ConfigSettings.rsaPrivateKey);
			rsaPrivateKeyOld = config.getString(ConfigSettings.rsaPrivateKeyOld);

			// Read the stored private key before it is overwritten further down. If it differs
			// from the new key and is a real key rather than "NULL", it becomes the old key, so
			// the previous key is still available alongside the new one.
			if ( ! rsaPrivateKeyString.equals(key) && ! key.equals("NULL") ) {
				rsaPrivateKeyOld = key;                                              
			}

			// The old key is kept only for 30 minutes (30*60*1000 = 1,800,000 ms) after
			// settingsTimestamp. Once that window has passed, it is reset to the "NULL" marker,
			// whether or not it was just assigned above.
			TimeStamp rsaOldTimestamp = new TimeStamp(settingsTimestamp);
			TimeStamp now = new TimeStamp();
			if (now.getDate().getTime() - rsaOldTimestamp.getDate().getTime() > 30*60*1000) {
				rsaPrivateKeyOld = "NULL";
			}
		} catch (ConfigKeyException cke) {
			Logger.log(Level.FINER,cke.getMessage(), cke);
			AppEnvironment.shutdown(false);
		}
		Logger.log(Level.FINEST,"... RSA key check completed.");

		// These writes must come after the check above, because that check reads the previously
		// stored private key from the same entry.
		config.setStringValue(ConfigSettings.rsaPrivateKey, rsaPrivateKeyString);
		config.setStringValue(ConfigSettings.rsaPrivateKeyOld, rsaPrivateKeyOld);
		config.setBooleanValue(ConfigSettings.enableSSLLocalPort, enableSSLLocalPort);
		config.setBooleanValue(ConfigSettings.defaultPortSSLEnabled, enableSSLLocalListener1);
		config.setBooleanValue(ConfigSettings.port1SSLEnabled, enableSSLLocalListener2);
		config.setBooleanValue(ConfigSettings.port2SSLEnabled, enableSSLLocalListener3);
		
		config.setBooleanValue(ConfigSettings.enableFAPIServer, enableFAPIServer);
		config.setStringValue(ConfigSettings.fapiServerAuthenticationType, FAPIAuthenticationType);
		
		config.setBooleanValue(ConfigSettings.enablePMSNotification, enablePMSNotification);
		config.setStringValue(ConfigSettings.pmsNotificationURL, pmsNotificationURL);
		config.setBooleanValue(ConfigSettings.enablePrintLogging, enablePrintLogging);
		config.setStringValue(ConfigSettings.printLoggingDirectory, printLoggingDirectory);
		
		config.setStringValue(ConfigSettings.rqmDefaultLanguage, rqmDefaultLanguage);
		config.setStringValue(ConfigSettings.rqmDisplayableLanguages, rqmDisplayableLanguages);
		
		config.setStringValue(ConfigSettings.superAdminID, superAdminID);
		config.setStringValue(ConfigSettings.superAdminPassword, superAdminPassword);
		
		config.setBooleanValue(ConfigSettings.suppressPTSPrintLogs, suppressPTSPrintLogs);
		
		config.setBooleanValue(ConfigSettings.enableZeroConfPrinterBrowsing, enableZeroConfDiscovery);
		config.setBooleanValue(ConfigSettings.enableZeroConfAdvertizing, enableZeroConfAdvertizing);
		config.setStringValue(ConfigSettings.zeroConfBroadcastNetworkInterface, zeroConfBroadcastNetworkInterface);
		config.setStringValue(ConfigSettings.zeroConfServiceName, zeroConfServiceName);
		config.setStringValue(ConfigSettings.zeroConfNote, zeroConfNote);

		// List savers run before config.save() so that their changes are written in the same
		// flush.
		saveRemoteListenerList();
		savePrinterList(savedProps);
		saveUserList(savedProps);
		savePrintValetList(savedProps);
		
		// write out our settings
		config.save();
		
		// finally, update the operating system registry as necessary
		if ( logLevel.equals(Level.OFF.getName()) ) {
			JNIWindows.setRegistryKey("Software\\SollaVik Corporation\\Print Delivery Station", "LogDirectory", "");
		} else {
			JNIWindows.setRegistryKey("Software\\SollaVik Corporation\\Print Delivery Station", "LogDirectory", logDir);
		}
		
		Logger.log(Level.FINEST,"... DirectorSettings.save() has completed.");

	}   
	
	public void loadPrinterList() {      
		Logger.log(Level.FINEST,"This is DirectorSettings.loadPrinterList().");

		printerList = PrinterList.loadPrinterList();
		Logger.log(Level.FINEST,"... DirectorSettings.loadPrinterList() completed.");
	}
	
	private void savePrinterList(DirectorSettings savedProps) {
		Logger.log(Level.FINER,"This is DirectorSettings.savePrinterList().");
		
		// The previous printer count comes from savedProps and is passed on so the list saver
		// knows how many earlier entries existed. It is 0 when no saved copy is given.
		PrinterList pl = new PrinterList(printerList);
		// pass the old printer count
		int oldPrinterCount = savedProps == null ? 0 : savedProps.printerList.size();
		pl.savePrinterList(oldPrinterCount);
		Logger.log(Level.FINER,"... DirectorSettings.savePrinterList() completed.");
	}
	
	private boolean printerListChanged(DirectorSettings savedProps) {
		
		PrinterList pl1 = new PrinterList(printerList);
		PrinterList pl2 = new PrinterList(savedProps.printerList);
		return ! pl1.isEqualTo(pl2);
		
	}
	
	
	
	/**
	 * This is an overload taking DirectorSettings, not an override of Object.equals. It compares
	 * every persisted field and the four lists, and stops at the first difference.
	 * rsaPrivateKeyOld is not part of the comparison.
	 */
	public boolean equals(DirectorSettings other) {
		
		if (! super.equals(other)) {
			return false;
		}
		
		if (this.enableAddPrinterButton != other.enableAddPrinterButton)
			return false;
		if (this.enableDeletePrinterButton != other.enableDeletePrinterButton)
			return false;
		if (this.enablePrinterPrivacyControl != other.enablePrinterPrivacyControl)
			return false;
		if (this.enablePrinterAnonymityControl != other.enablePrinterAnonymityControl)
			return false;

		if (this.enableReprintsControls != other.enableReprintsControls)
			return false;

		if (this.enableDataFormatsControls != other.enableDataFormatsControls)
			return false;
		
		if (this.enableLocalMachinePrinterBrowsing != other.enableLocalMachinePrinterBrowsing)
			return false;
		if (this.enableNetworkPrinterBrowsing != other.enableNetworkPrinterBrowsing)
			return false;
		if (this.enablePrinterLocalNameEntry != other.enablePrinterLocalNameEntry)
			return false;
		if (this.enablePrinterColourControl != other.enablePrinterColourControl)
			return false;
		if (this.enablePrinterDuplexControl != other.enablePrinterDuplexControl)
			return false;
		if (this.enablePrinterIPPAuthenticationTypeControl != other.enablePrinterIPPAuthenticationTypeControl)
			return false;
		
		if (this.enableLocalListenerPanel != other.enableLocalListenerPanel)
			return false;
		if (this.enableLPDListenerPanel != other.enableLPDListenerPanel)
			return false;
		if (this.enableRemoteListenerPanel != other.enableRemoteListenerPanel)
			return false;	
		if (this.enableCheckJobsControls != other.enableCheckJobsControls)
			return false;
		if (this.enableClientNotificationPanel != other.enableClientNotificationPanel)
			return false;

		if (this.enableImportTab != other.enableImportTab)
			return false;
		if (this.enablePrintersTab != other.enablePrintersTab)
			return false;
		if (this.enableAdvancedTab != other.enableAdvancedTab)
			return false;
		if (this.enableListenerTab != other.enableListenerTab)
			return false;
		if (this.enableProcessingTab != other.enableProcessingTab)
			return false;
		if (this.enableSecurityTab != other.enableSecurityTab)
			return false;
		if (this.enableCredentialsPanel != other.enableCredentialsPanel)
			return false;
		if (this.enableLicensingPanel != other.enableLicensingPanel)
			return false;
		if (this.enableSerialNumberEntry != other.enableSerialNumberEntry)
			return false;
		if (this.enableEncryptionPanel != other.enableEncryptionPanel)
			return false;
		if (this.enableGUIPasswordPanel != other.enableGUIPasswordPanel)
			return false;
		if (this.enableLoggingTab != other.enableLoggingTab)
			return false;
		if (this.enablePrintLoggingPanel != other.enablePrintLoggingPanel)
			return false;
		if (this.enablePMSPanel != other.enablePMSPanel)
			return false;
		if (this.enableDebugLogPanel != other.enableDebugLogPanel)
			return false;
		if (this.enableUsersTab != other.enableUsersTab)
			return false;
		if (this.enableSSLTab != other.enableSSLTab)
			return false;
		if (this.enableProxyTab != other.enableProxyTab)
			return false;
		if (this.enablePrintValetTab != other.enablePrintValetTab)
			return false;
		if (this.enableEthernetPrintValets != other.enableEthernetPrintValets)
			return false;
		if (this.enableZeroConfTab != other.enableZeroConfTab)
			return false;
		if (this.enableQoSTab != other.enableQoSTab)
			return false;
		if (this.enablePrintingTypeControls != other.enablePrintingTypeControls)
			return false;
		if (this.manualPrintingTypePermitted != other.manualPrintingTypePermitted)
			return false;
		if (this.enableCheckNowButton != other.enableCheckNowButton)
			return false;
		if (this.enableHelpButton != other.enableHelpButton)
			return false;
		if (this.enablePauseButton != other.enablePauseButton)
			return false;
		if (this.enableRQMMultiLang != other.enableRQMMultiLang)
			return false;

		if ( this.spoolLocally != other.spoolLocally )
			return false;
		if ( ! this.printJobDir.equals(other.printJobDir) )
			return false;
		if ( ! this.printingType.equals(other.printingType) )
			return false;
		if ( this.pollingRate != other.pollingRate )
			return false;
		if ( this.historyValue != other.historyValue )
			return false;
		
		if ( this.enableFailedJobRetry != other.enableFailedJobRetry )
			return false;
		if ( this.failedJobRetryInterval != other.failedJobRetryInterval )
			return false;
		if ( this.failedJobRetryLimit != other.failedJobRetryLimit )
			return false;
		if ( this.enableFailedJobPurge != other.enableFailedJobPurge )
			return false;
		if ( this.failedIntervalValue != other.failedIntervalValue )
			return false;
		if (this.enableRQMServer != other.enableRQMServer)
			return false;
		if ( this.rqmPort != other.rqmPort )
			return false;
		if ( this.localQueueMonitorPort != other.localQueueMonitorPort )
			return false;
		if ( this.ipcPort != other.ipcPort )
			return false;
		if ( ! this.directorSerialNumber.equals(other.directorSerialNumber) )
			return false;
		if ( this.encryptionAlgorithmID != other.encryptionAlgorithmID )
			return false;
		if ( ! this.encryptionPolicy.equals(other.encryptionPolicy) )
			return false;
		if ( ! this.guiPassword.equals(other.guiPassword) )
			return false;
		if ( this.requireGUIPassword != other.requireGUIPassword )
			return false;
		if ( this.localComm != other.localComm )
			return false;
		if ( this.automaticPollingEnabled != other.automaticPollingEnabled )
			return false;
		if ( ! this.administratorID.equals(other.administratorID) )
			return false;
		if ( ! this.administratorPassword.equals(other.administratorPassword) )
			return false;
		
		if ( this.enableMACAddressDisplay != other.enableMACAddressDisplay )
			return false;
		if ( this.enableIPAddressDisplay != other.enableIPAddressDisplay )
			return false;
		if ( this.enableSSHServer != other.enableSSHServer )
			return false;
		
		String rsaKeyPairTimestamp1 = "";
		String rsaKeyPairTimestamp2 = "";
		
		// Only the part before the first "." takes part in the comparison. For example,
		// "123456.789" and "123456.001" are treated as equal. The "NULL" marker compares as an
		// empty string.
		if ( ! this.rsaKeyPairTimestamp.equals("NULL") ) {
			rsaKeyPairTimestamp1 = this.rsaKeyPairTimestamp.substring(0, this.rsaKeyPairTimestamp.indexOf("."));
		}
		
		if ( ! other.rsaKeyPairTimestamp.equals("NULL") ) {
			rsaKeyPairTimestamp2 = other.rsaKeyPairTimestamp.substring(0,
					other.rsaKeyPairTimestamp.indexOf("."));
		}
		
		if ( ! rsaKeyPairTimestamp1.equals(rsaKeyPairTimestamp2) )
			return false;
		if ( ! this.rsaPrivateKeyString.equals(other.rsaPrivateKeyString) )
			return false;
		if ( ! this.rsaPublicKeyString.equals(other.rsaPublicKeyString) )
			return false;
		if ( ! this.rsaPrivateKeyFormat.equals(other.rsaPrivateKeyFormat) )
			return false;

		if ( this.enableSSLLocalPort != other.enableSSLLocalPort )
			return false;
		if ( this.enableSSLLocalListener1 != other.enableSSLLocalListener1 )
			return false;
		if ( this.enableSSLLocalListener2 != other.enableSSLLocalListener2 )
			return false;
		if ( this.enableSSLLocalListener3 != other.enableSSLLocalListener3 )
			return false;
		
		if ( this.enableFAPIServer != other.enableFAPIServer )
			return false;
		if ( !this.FAPIAuthenticationType.equals(other.FAPIAuthenticationType) )
			return false;	
		
		if ( this.enablePMSNotification != other.enablePMSNotification )
			return false;
		if ( !this.pmsNotificationURL.equals(other.pmsNotificationURL) )
			return false;	
		if ( this.enablePrintLogging != other.enablePrintLogging )
			return false;
		if ( !this.printLoggingDirectory.equals(other.printLoggingDirectory) )
			return false;
		
		if ( !rqmDefaultLanguage.equals(other.rqmDefaultLanguage) )
			return false;	
		
		if ( !rqmDisplayableLanguages.equals(other.rqmDisplayableLanguages) )
			return false;	
		
		if ( !superAdminID.equals(other.superAdminID) ) {
			return false;
		}
		
		if ( !superAdminPassword.equals(other.superAdminPassword) ) {
			return false;
		}
		
		if ( this.suppressPTSPrintLogs != other.suppressPTSPrintLogs ) {
			return false;
		}
		
		if ( this.enableZeroConfDiscovery != other.enableZeroConfDiscovery ) {
			return false;
		}
		
		if ( this.enableZeroConfAdvertizing != other.enableZeroConfAdvertizing ) {
			return false;
		}
		
		if ( !zeroConfBroadcastNetworkInterface.equals(other.zeroConfBroadcastNetworkInterface) ) {
			return false;
		}
		
		if ( !zeroConfServiceName.equals(other.zeroConfServiceName) ) {
			return false;
		}
		
		if ( !zeroConfNote.equals(other.zeroConfNote) ) {
			return false;
		}
		
		if ( remoteListenerListChanged(other) ) {
			return false;
		}
		
		if ( printerListChanged(other) ) {
			return false;
		}
		
		if ( userListChanged(other) ) {
			return false;
		}
		
		if ( printValetListChanged(other) ) {
			return false;
		}
		
		return true;
		
	}
	
	
	/**
	 * Only the serial number, the encryption algorithm, the encryption policy and the private key
	 * count as critical. The first difference found is logged at FINE.
	 */
	public boolean criticalSettingChanged(DirectorSettings other) {
		Level logLevel = Level.FINE;
		if ( ! this.directorSerialNumber.equals(other.directorSerialNumber) ) {
			
			Logger.log(logLevel,"criticalSettingChanged is true - directorSerialNumber changed.");
			return true;
		}
		if ( this.encryptionAlgorithmID != other.encryptionAlgorithmID ) {
			Logger.log(logLevel,"criticalSettingChanged is true - encryptionAlgorithmID changed.");
			return true;
		}
		if ( ! this.encryptionPolicy.equals(other.encryptionPolicy) ) {
			Logger.log(logLevel,"criticalSettingChanged is true - encryptionPolicy changed.");
			return true;
		}
		if ( ! this.rsaPrivateKeyString.equals(other.rsaPrivateKeyString) ) {
			Logger.log(logLevel,"criticalSettingChanged is true - rsaPrivateKeyString changed.");
			return true;
		}

		return false;
	}


	private void loadUserList() {
		Logger.log(Level.FINEST,"This is loadUserList()...");

		// ask the generic UserList mechanism to provide the list
		userList = new UserList().getUsers();
		Logger.log(Level.FINEST,"... loadUserList() completed.");
	}

	
	private void saveUserList(DirectorSettings savedProps) {
		Logger.log(Level.FINEST,"This is saveUserList()...");

		// ask the generic UserList mechanism to save the list, passing the old user count
		int oldUserCount = savedProps == null ? 0 : savedProps.userList == null ? 0 : savedProps.userList.size();
		UserList.saveUsers(userList, oldUserCount);
		Logger.log(Level.FINEST,"... saveUserList() completed.");
	}
	
	
	public boolean userListChanged(DirectorSettings savedProps) {
		
		// quick test - if the lists are different sizes, return true
		if ( userList.size() != savedProps.userList.size() ) {
			Logger.log(Level.FINER,"User list has changed, different size.");
			return true;
		}
		
		// special case: if the primary list is 0-length, return false, as there can't be differences
		if ( userList.size() == 0 ) {
			Logger.log(Level.FINER,"User list has not changed, zero length.");
			return false;
		}
		
		// main test - compare each user with the matching saved user
		boolean found;
		for (UserCredential userCredential : userList) {
			found = false;
			
			for (UserCredential userCredential2 : savedProps.userList) {
				
				// Only the first saved user with the same userId is compared, because of the break
				// below.
				if ( userCredential.userId.equals(userCredential2.userId) ) {
					found = true;
					
					if ( ! userCredential.password.equals(userCredential2.password) ) {
						Logger.log(Level.FINER,"userList has changed:  password changed.");
						return true;
					}
					
					if ( ! userCredential.role.equals(userCredential2.role) ) {
						Logger.log(Level.FINER,"userList has changed:  userClassName changed.");
						return true;
					}
					
					break;
				}
			}
			if (found) {
				// we have found the user credential and tested all info related 
				// to this user, so we can move on to the next item in the list.
			} else {
				Logger.log(Level.FINER,"userList has changed:  user not found.");
				return true;   // user not found, therefore the list has changed
			}
		}
		
		Logger.log(Level.FINER,"userList has not changed.");
		return false;
	}

	
	private void loadRemoteListenerList() {
		this.remoteListenerList.reload();
	}

	
	private void saveRemoteListenerList() {
		Logger.log(Level.FINER,"This is saveRemoteListenerList()...");
		this.remoteListenerList.save(false);
		Logger.log(Level.FINER,"... saveRemoteListenerList() completed.");
	}

	
	private boolean remoteListenerListChanged(DirectorSettings savedProps) {
		boolean changed = true;
		
		SettingsList thisList = this.remoteListenerList;
		SettingsList otherList = savedProps.remoteListenerList;
		if ( thisList.isSameAs(otherList) ) {
			changed = false;
		}
		
		if (changed) {
			Logger.log(Level.FINER,"remoteListenerList has changed.");
		} else {
			Logger.log(Level.FINER,"remoteListenerList has not changed.");
		}
		
		return changed;
	}

	
	private void loadPrintValetList() {
		if (this.config == null) {
			// if the config store is not yet initialized, use the ConfigManager to load it
			this.config = ConfigManager.getStore();
		}

		this.printValetList = new ArrayList<PrinterPortConfig>();
		int numOfPrintValets = 0;
		
		// A missing count key means the settings use the older single-valet layout. That one
		// definition is loaded whether or not it is enabled.
		try {
			numOfPrintValets = this.config.getInt(ConfigSettings.numOfPrintValets);
		} catch (ConfigKeyException cke) {
			// no Print Valet count is persisted; attempt to get the single
			// print valet definition from the older keys
			try {
				boolean enabled = this.config.getBoolean(ConfigSettings.printValetEnabled);
				String portName = this.config.getString(ConfigSettings.printValetPortName);
				String defaultLocale = this.config.getString(ConfigSettings.printValetDefaultLocale);
				PrinterPortConfig ppc = new PrinterPortConfig(enabled, portName, defaultLocale);
				this.printValetList.add(ppc);
			} catch (Throwable th) {
				// not an error condition; we simply have no Print Valet definitions to use
			}
			return;
		}

		// With a count of zero, the older unindexed keys are consulted instead. Unlike the
		// missing-key case above, the definition is added only when it is enabled.
		if (numOfPrintValets == 0) {
			// no Print Valet definitions are persisted, so we attempt to get
			// the single print valet definition from the older keys
			try {
				boolean enabled = this.config.getBoolean(ConfigSettings.printValetEnabled);
				if (enabled) {
					String portName = this.config.getString(ConfigSettings.printValetPortName);
					String defaultLocale = this.config.getString(ConfigSettings.printValetDefaultLocale);
					PrinterPortConfig ppc = new PrinterPortConfig(enabled, portName, defaultLocale);
					this.printValetList.add(ppc);
				}
			} catch (Throwable th) {
				// not an error condition; we simply have no Print Valet definitions to use
			}
			return;
		}

		// here the number of Print Valets is > 0, so load that many keyed values
		try {
			for (int i=0; i<numOfPrintValets; i++) {

				boolean enabled = this.config.getBooleanFlag(ConfigSettings.printValetEnabled, i);
				String portName = this.config.getStringAt(ConfigSettings.printValetPortName, i);
				String defaultLocale = this.config.getStringAt(ConfigSettings.printValetDefaultLocale, i);
				String printerAssociation;
				// Entries saved without an association fall back to "<all printers>", the same
				// default used by getDestinationAssociationInfo.
				try {
					printerAssociation = this.config.getStringAt(ConfigSettings.printValetPrinterAssociation, i);
				} catch (ConfigKeyException cke) {
					printerAssociation = "<all printers>";
				}

				PrinterPortConfig ppc = new PrinterPortConfig(enabled, portName, defaultLocale, printerAssociation);
				this.printValetList.add(ppc);
			}
		} catch (ConfigKeyException cke) {
			// the persisted Print Valet key sets do not match the count;
			// log the exception and shut down
			Logger.log(Level.FINER,cke.getMessage(), cke);
			AppEnvironment.shutdown(false);
		}
	}
	
	private void savePrintValetList(DirectorSettings savedProps) {
		Logger.log(Level.FINEST,"This is savePrintValetList()...");

		if (this.config == null) {
			// if the config store is not yet initialized, use the ConfigManager to load it
			this.config = ConfigManager.getStore();
		}


		int numOfPrintValets = this.printValetList.size();
		
		boolean[] enabledBooleans = new boolean[numOfPrintValets];
		String[] portNames = new String[numOfPrintValets];
		String[] defaultLanguages = new String[numOfPrintValets];
		String[] printerAssociations = new String[numOfPrintValets];
		
		// transfer data from PrinterPortConfig objects to arrays
		for (int i=0; i<numOfPrintValets; i++) {
			PrinterPortConfig ppc = this.printValetList.get(i);

			enabledBooleans[i] = ppc.enabled;
			portNames[i] = ppc.portName;
			defaultLanguages[i] = ppc.defaultLanguage;
			printerAssociations[i] = ppc.printerAssociation;
		}
		
		// write out array values in keyed format
		this.config.setBooleanArray(ConfigSettings.printValetEnabled, enabledBooleans);
		this.config.setStringArrayValue(ConfigSettings.printValetPortName, portNames);
		this.config.setStringArrayValue(ConfigSettings.printValetDefaultLocale, defaultLanguages);
		this.config.setStringArrayValue(ConfigSettings.printValetPrinterAssociation, printerAssociations);

		// now write out the number of print valets, too
		this.config.setIntOption(ConfigSettings.numOfPrintValets, numOfPrintValets);
		
		// clean up any excess entries left over from a longer saved list
		if (savedProps != null) {
			// Indexed keys beyond the new count are removed, for example entries 2 and 3 when the
			// list shrinks from 4 to 2. Otherwise stale entries would remain in the store. This
			// needs savedProps to know the old length; with null, nothing is removed.
			if (numOfPrintValets < savedProps.printValetList.size()) {
				// print valet list has shortened; remove the keys of the excess entries
				for (int i=numOfPrintValets; i<savedProps.printValetList.size(); i++) {
					this.config.remove(ConfigSettings.printValetEnabled.key+i);
					this.config.remove(ConfigSettings.printValetPortName.key+i);
					this.config.remove(ConfigSettings.printValetDefaultLocale.key+i);
					this.config.remove(ConfigSettings.printValetPrinterAssociation.key+i);
				}
			}
		}

		// get rid of unwanted (no longer used) Print Valet properties:
		removeOldPrintValetProperties();

		Logger.log(Level.FINEST,"... savePrintValetList() has completed.");

	}
	
	/**
	 * This method removes the unindexed Print Valet keys, ignoring any failure.
	 */
	private void removeOldPrintValetProperties() {
		if (this.config == null) {
			// if the config store is not yet initialized, use the ConfigManager to load it
			this.config = ConfigManager.getStore();
		}

		// Each removal is attempted separately, so one missing key does not stop the others from
		// being removed.
		try {
			this.config.remove(ConfigSettings.printValetEnabled.key);
		} catch (Throwable th) { }
		try {
			this.config.remove(ConfigSettings.printValetPortName.key);
		} catch (Throwable th) { }
		try {
			this.config.remove(ConfigSettings.printValetDefaultLocale.key);
		} catch (Throwable th) { }
		try {
			this.config.remove(ConfigSettings.printValetPrinterAssociation.key);
		} catch (Throwable th) { }

	}

	public boolean printValetListChanged(DirectorSettings savedProps) {
		// quick test - if the lists are different sizes, return true
		if ( printValetList.size() != savedProps.printValetList.size() ) {
			Logger.log(Level.FINER,"PrintValet list has changed, different size.");
			return true;
		}
		
		// special case: if the primary list is 0-length, return false, as there can't be differences
		if ( printValetList.size() == 0 ) {
			Logger.log(Level.FINER,"PrintValet list has not changed, zero length.");
			return false;
		}
		
		// main test - compare each print valet with the matching saved one
		boolean found;
		for (PrinterPortConfig printValet : printValetList) {
			found = false;
			
			for (PrinterPortConfig printValet2 : savedProps.printValetList) {
				
				if ( printValet.portName.equals(printValet2.portName) ) {
					found = true;
					
					if ( printValet.enabled != printValet2.enabled ) {
						Logger.log(Level.FINER,"printValetList has changed:  enabled changed.");
						return true;
					}
					
					if ( ! printValet.defaultLanguage.equals(printValet2.defaultLanguage) ) {
						Logger.log(Level.FINER,"printValetList has changed:  defaultLanguage changed.");
						return true;
					}
					
					if ( ! printValet.printerAssociation.equals(printValet2.printerAssociation) ) {
						Logger.log(Level.FINER,"printValetList has changed:  printerAssociation changed.");
						return true;
					}
					
					break;
				}
			}
			if (found) {
				// we have found the print valet and tested all info related 
				// to it, so we can move on to the next item in the list.
			} else {
				Logger.log(Level.FINER,"printValetList has changed:  portName not found.");
				return true;   // port name not found, therefore the list has changed
			}
		}
		
		Logger.log(Level.FINER,"printValetList has not changed.");
		return false;
	}


	/**
	 * Given a port name, we attempt to find the corresponding PrinterPortConfig entry
	 * in the settings data structure; if found, we return its "association" string.
	 * If not found, we default to "<all printers>".
	 * 
	 * @param portName the name of a PrintValet port
	 * @return "association" info (e.g., "<all printers>" or the name of a single printer)
	 */
	public String getDestinationAssociationInfo(String portName) {
		for (PrinterPortConfig printValet : printValetList) {
			// The lookup ignores case. The first matching port wins, and "<all printers>" is
			// returned when none matches.
			if ( printValet.portName.equalsIgnoreCase(portName) ) {
				return printValet.printerAssociation;
			}
		}
		
		return "<all printers>";
	}

	public void savePendingEdits() throws IOException {
		save();
	}

	public void revertPendingEdits(DirectorSettings savedProps) throws IOException {
		savedProps.save();
	}

	public boolean proxySettingsChanged(DirectorSettings savedProps) {
		return super.proxySettingsChanged(savedProps);
	}

	public void revertPendingProxyEdits(DirectorSettings savedProps) {
		super.revertPendingProxyEdits(savedProps);
	}
	
	
	/**
	 * This method returns a comma-delimited, ascending list of the internal
	 * ports in use by the Director.
	 * 
	 * @return the formatted port list
	 */
	public String formatInternalPorts() {
		// The three internal ports are listed in ascending order. For example, ipcPort 5000, queue
		// monitor 3000 and RQM 4000 give "3000, 4000, 5000".
		StringBuilder sb = new StringBuilder();
		
		try {
			int[] intArray = new int[3];
			intArray[0] = this.ipcPort;
			intArray[1] = this.localQueueMonitorPort;
			intArray[2] = this.rqmPort;
		
			Arrays.sort(intArray);
			
			for (int i=0; i<intArray.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(intArray[i]);
			}
		} catch (Throwable th) {
		}
		
		return sb.toString();
	}

	//-----------------------------------------------------------------------------
	
	public boolean isSerialNumberSet() {
		// The serial number counts as unset when it is null, empty or "NONE".
		boolean isSet = true;
		
		// not set if null, empty or "NONE"
		if ((directorSerialNumber == null)
				|| (directorSerialNumber.equals("")) 
				|| (directorSerialNumber.equals("NONE"))) {
			isSet = false;
		}
		return isSet;
	}

	@Override
	public String getServerStatusReport(boolean externalizeSensitiveData) {

		StringBuilder sb = new StringBuilder(2048);
		
		// limitIncomingJobSize
		sb.append("  "); sb.append("<limitIncomingJobSize>"); sb.append("\r\n");
		sb.append("    "); sb.append("<enabled>"); sb.append(Boolean.toString(this.enableMaximumJobSizeLimit).trim()); sb.append("</enabled>"); sb.append("\r\n");
		sb.append("    "); sb.append("<limit>"); sb.append(this.maximumJobSizeLimit); sb.append("</limit>"); sb.append("\r\n");
		sb.append("  "); sb.append("</limitIncomingJobSize>"); sb.append("\r\n");
		
		// abandonedJobPurge
		sb.append("  "); sb.append("<abandonedJobPurge>"); sb.append("\r\n");
		sb.append("    "); sb.append("<enabled>"); sb.append(Boolean.toString(this.enableAbandonedJobPurge).trim()); sb.append("</enabled>"); sb.append("\r\n");
		sb.append("    "); sb.append("<interval>"); sb.append(this.abandonedJobPurgeInterval); sb.append("</interval>"); sb.append("\r\n");
		sb.append("  "); sb.append("</abandonedJobPurge>"); sb.append("\r\n");
		
		List<Destination> destinations = DestinationList.getInstance().getDestinations();
		
		// destinationList
		int numDestinations = destinations.size();
		sb.append("  "); 
		sb.append("<destinationList"); 
		sb.append(" numDestinations=\""); 
		sb.append(numDestinations); sb.append("\">"); 
		sb.append("\r\n");

		int index = 0;
		for (Destination destination : destinations) {
			sb.append("    "); 
			sb.append("<destination"); 
			sb.append(" index=\""); 
			sb.append(index++);
			sb.append("\">"); 
			sb.append("\r\n");
			
			sb.append("      "); sb.append("<number>"); sb.append(destination.sollavikNumber); sb.append("</number>"); sb.append("\r\n");
			// Only the name is XML-escaped; the other values are appended as they are.
			sb.append("      "); sb.append("<name>"); sb.append(TextUtil.escapeXml(destination.sollavikName)); sb.append("</name>"); sb.append("\r\n");
			sb.append("      "); sb.append("<encryptionPolicy>"); sb.append(destination.encryptionPolicy); sb.append("</encryptionPolicy>"); sb.append("\r\n");
			// The encryption flag and public key are reported only when the destination's policy
			// is not "Never". A null key is omitted.
			if (!destination.encryptionPolicy.equalsIgnoreCase("Never")) {
				sb.append("      "); sb.append("<encryptionSupported>"); sb.append(destination.encryptionSupported); sb.append("</encryptionSupported>"); sb.append("\r\n");
				byte[] pubKeyBytes = destination.getRsaPublicKey();
				if (pubKeyBytes != null) {
					sb.append("      "); sb.append("<publicKey>"); sb.append(new String(pubKeyBytes)); sb.append("</publicKey>"); sb.append("\r\n");
				}
			}
			sb.append("      "); sb.append("<releaseMode>"); sb.append(destination.privacyPrintingScheme); sb.append("</releaseMode>"); sb.append("\r\n");
			sb.append("      "); sb.append("<anonymityLevel>"); sb.append(destination.anonymityLevel); sb.append("</anonymityLevel>"); sb.append("\r\n");
			sb.append("      "); sb.append("<device>"); sb.append(destination.device); sb.append("</device>"); sb.append("\r\n");
			
			sb.append("      "); sb.append("<reprints>"); sb.append("\r\n");
			sb.append("        "); sb.append("<enableReprints>"); sb.append(Boolean.toString(destination.enableReprints).trim()); sb.append("</enableReprints>"); sb.append("\r\n");
			sb.append("        "); sb.append("<reprintsInterval>"); sb.append(destination.reprintInterval); sb.append("</reprintsInterval>"); sb.append("\r\n");
			sb.append("        "); sb.append("<maxReprints>"); sb.append(destination.maxReprints); sb.append("</maxReprints>"); sb.append("\r\n");
			sb.append("      "); sb.append("</reprints>"); sb.append("\r\n");
			
			sb.append("      "); sb.append("<colour>"); sb.append(Boolean.toString(destination.isColour)); sb.append("</colour>"); sb.append("\r\n");
			
			if (destination instanceof BoundDestination) {
				BoundDestination boundDestination = (BoundDestination) destination;
				sb.append("      "); sb.append("<bindingType>"); sb.append(boundDestination.bindingType.toString()); sb.append("</bindingType>"); sb.append("\r\n");
			}
			
			sb.append("      "); sb.append("<mediaSizes>"); sb.append(destination.mediaSizes); sb.append("</mediaSizes>"); sb.append("\r\n");
			sb.append("      "); sb.append("<duplexing>"); sb.append(destination.duplexing); sb.append("</duplexing>"); sb.append("\r\n");
			
			sb.append("    "); sb.append("</destination>"); sb.append("\r\n");
		}
		
		sb.append("  "); sb.append("</destinationList>"); sb.append("\r\n");
		
		return sb.toString();
	}

	
	
	/**
	 * Builds the upgrade URL, prefixed with the environment label if any.
	 * 
	 * @return the upgrade URL
	 */
	public String getUpgradeURL() {
		
		String reviewURL = "http://";
		
		// A non-empty environment label is prefixed in lower case followed by "-". For example,
		// "QA" gives "qa-" in front of the host.
		String environment = AppEnvironment.getInstance().getEnvironmentLabel();
		if (environment != null  &&  environment.length() > 0) {
			reviewURL += environment.toLowerCase() + "-";
		}
		
		if (this.personality == null) {
			reviewURL += "www.vendorhub.example/Page?PAGE=PortalUpgradeFocus";
			
		} else {
			if ( this.personality.equals("Personal")
				|| this.personality.equals("Personal4Test") ) {
				
				reviewURL += "www.vendorhub.example/Page?PAGE=PortalUpgradeFocus";
				
			} else {
				reviewURL += "www.vendorhub.example/Page?PAGE=PortalUpgradeFocus";
			}
		}
		
		return reviewURL;
		
	}

	
	public void setRemoteListener(RemoteListenerSettings settings) {
		// This replaces entry 0, so the list must already hold at least one listener, as
		// initRemoteListenerList guarantees.
		this.remoteListenerList.set(0, settings);
	}

	public RemoteListenerSettings getRemoteListener() {
		// return the first remote listener, if any
		if ( this.remoteListenerList.size() > 0 ) {
			return this.remoteListenerList.get(0);
		} else {
			return null;
		}
	}


	@Override
	public void applySettings() {
		super.applySettings();
		
		// get rid of localized strings so they are reloaded, then apply
		// updated settings to the non-local services
		DirectorSettings.uistrings = null;
		try {
			// Failure to reach the non-local services is only logged, so the ZeroConf listener
			// below still starts.
			Director.getInstance().applyNonLocalSettings();
		} catch (Throwable th) {
			Logger.log(Level.FINE,"While attempting to apply updated configuration settings, caught Throwable: "
					+th.getClass().getName()+" - "+th.getMessage());
		}

		ZeroConfManager.startListenerInBackground();
	}


	
	/**
	 * Sets the default settings for the given personality, then saves them.
	 */
	@Override
	public void setDefaultsForPersonality(String pers) {
		// Matching ignores case. An unrecognized name changes no fields, but the current settings
		// are still saved.
		if (pers.equalsIgnoreCase("Corporate")) {
			setPersonalityCorporate();
		} else if (pers.equalsIgnoreCase("Default")) {
			setPersonalityDefault();
		} else if (pers.equalsIgnoreCase("Enterprise")) {
			setPersonalityEnterprise();
		} else if (pers.equalsIgnoreCase("None")) {
			setPersonalityNone();
		} else if (pers.equalsIgnoreCase("Personal")) {
			setPersonalityPersonal();
		} else if (pers.equalsIgnoreCase("Personal4Test")) {
			setPersonalityPersonal4Test();
		}

		// We've changed the personality, so save the new settings.
		// If there's any issue, just continue on processing
		try {
			// Save failures are ignored, so the new defaults stay in memory even if they were not
			// persisted.
			save();
		}
		catch (Throwable th) {
		}
	}

	private void setPersonalityCorporate() {
		// Corporate starts from the Default values and then overrides a few of them, so any field
		// not set below keeps its Default value.
		setPersonalityDefault();

		// Turn off the LPD Listener panel
		enableLPDListenerPanel = false;
		
		// Enable compression policy controls
		enableCompressionPolicyControls = true;
		
		// Turn off ZeroConf/Bonjour features
		enableZeroConfTab = false;
		enableZeroConfDiscovery = false;
		enableZeroConfAdvertizing = false;
		zeroConfNote = "";
		
		// QoS defaults
		enableQoSTab = true;
		
		//Enable Check Jobs and Secure printing... 
		enableCheckJobsControls = true;
		enablePrinterAnonymityControl = true;
		enablePrinterBindingTypeControl = getEnablePrinterBindingTypeFeature();
		
		enablePrinterIPPAuthenticationTypeControl = false;
				
		// pollingRate default for Corporate
		pollingRate = 5;
		
		// set default remote listener data
		initRemoteListenerList("Corporate");
	}

	private void setPersonalityDefault() {
		enableImportTab = true;
		enablePrintersTab = true;
		enableAdvancedTab = true;
		enableAddPrinterButton = true;
		enableDeletePrinterButton = true;
		enablePrinterPrivacyControl = true;
		enablePrinterAnonymityControl = false;
		enablePrinterBindingTypeControl = false;
		enableReprintsControls = true;
		enableDataFormatsControls = false;
		enableLocalMachinePrinterBrowsing = true;
		enableNetworkPrinterBrowsing = true;
		enablePrinterLocalNameEntry = true;
		enablePrinterColourControl = true;
		enablePrinterDuplexControl = true;
		enablePrinterIPPAuthenticationTypeControl = false;
		enableListenerTab = true;
		enableLocalListenerPanel = true;
		enableLPDListenerPanel = false;
		localComm = true;
		IPPAuthenticationType = "NONE";
		enableFAPIServer = true;
		FAPIAuthenticationType = "NONE";
		enableRemoteListenerPanel = true;
		automaticPollingEnabled = true;
		
		// for Default
		initRemoteListenerList("Default");
		
		pollingRate = 10;
		enableCheckJobsControls = false;
		enableClientNotificationPanel = true;
		
		// turn off, and initialize XMPP listener
		enableXMPPListenerPanel = false;
		enableXMPPListener = false;
		xmppServerName = getXMPPServerName();
		xmppServerPort = 5222;
		xmppPassword = "password";
		
		enableProcessingTab = true;
		
		// Turn off compression policy controls
		enableCompressionPolicyControls = false;
		// Turn off obtain PTID if missing controls
		enableObtainPTIDIfMissingControls = false;
		obtainPTIDIfMissing = false;

		// By default set the compression policy to optional
		compressionPolicy = "Optionally";
		
		// RQM server set-up
		enableRQMServer = true;

		enableRQMMultiLang = true;
			
		enableAbandonedJobPurge = true;
		enableFailedJobPurge = false;
		enableFailedJobRetry = false;

		enableMaximumJobSizeLimit = false;
		
		enableProxyTab = true;
		
		enableSecurityTab = true;
		enableCredentialsPanel = false;
		enableLicensingPanel = true;
		enableSerialNumberEntry = true;
		enableEncryptionPanel = true;
		enableGUIPasswordPanel = true;
		
		enableSSLTab = true;

		enablePrintingTypeControls = true;
		manualPrintingTypePermitted = true;
		
		enableCheckNowButton = true;
		enablePauseButton = true;
		enableHelpButton = true;
		
		enableLoggingTab = true;
		enablePMSPanel = true;
		enablePrintLoggingPanel = true;
		enableDebugLogPanel = true;
		
		enableUsersTab = true;
		
		enablePrintValetTab = true;
		
		suppressPTSPrintLogs = false;
		
		enableZeroConfTab = false;
		enableZeroConfDiscovery = false;
		enableZeroConfAdvertizing = false;
		zeroConfNote = "";
		
		enableQoSTab = true;
		
	}

	private void setPersonalityEnterprise() {
		// Enterprise starts from the Default values and then overrides the same group of fields as
		// Corporate.
		setPersonalityDefault();

		// Turn off the LPD Listener panel
		enableLPDListenerPanel = false;
		
		// Enable compression policy controls
		enableCompressionPolicyControls = true;
		
		// Turn off ZeroConf/Bonjour features
		enableZeroConfTab = false;
		enableZeroConfDiscovery = false;
		enableZeroConfAdvertizing = false;
		zeroConfNote = "";
		
		// QoS defaults
		enableQoSTab = true;
		
		//Enable Check Jobs... 
		enableCheckJobsControls = true;
		enablePrinterAnonymityControl = true;
		enablePrinterBindingTypeControl = getEnablePrinterBindingTypeFeature();
		
		enablePrinterIPPAuthenticationTypeControl = false;
				
		// pollingRate default for Enterprise
		pollingRate = 5;
		
		// set default remote listener data
		initRemoteListenerList("Enterprise");
	}
	
	
	private void setPersonalityNone() {
		enableImportTab = true;
		enablePrintersTab = false;
		enableAdvancedTab = true;
		
		// still show Proxy tab
		enableProxyTab = true;
		
		enableListenerTab = false;
		enableLPDListenerPanel = false;
		
		automaticPollingEnabled = true;
		initRemoteListenerList("None");
		
		pollingRate = 10;
		enableProcessingTab = false;
		historyValue = 72;
		
		// Turn off compression policy controls
		enableCompressionPolicyControls = false;

		compressionPolicy = "Optionally";
				
		enableFailedJobPurge = false;
		failedIntervalValue =1;
		
		enableAbandonedJobPurge = true;
		abandonedJobPurgeInterval = 72;
		
		enableFailedJobRetry = false;
		failedJobRetryLimit = 3;
		failedJobRetryInterval = 1;

		acceptJobsFromPWCOnly = false;
		
		enableSecurityTab = false;
		requireGUIPassword = false;
		
		enableLoggingTab = false;
		enablePrintLoggingPanel = false;
		enablePrintLogging = false;
		enablePMSPanel = false;
		enablePMSNotification = false;
		enableDebugLogPanel = true;
		
		logLevel = "OFF";
		
		enableUsersTab = false;
		// This relies on userList and printValetList being non-null, as they are after load().
		userList.clear();
		
		// turn off SSL support
		enableSSLTab = false;
		
		enablePrintValetTab = false;
		printValetList.clear();
		
		// RQM server is disabled
		enableRQMServer = false;
		
		// Turn off ZeroConf/Bonjour features
		enableZeroConfTab = false;
		enableZeroConfDiscovery = false;
		enableZeroConfAdvertizing = false;
		zeroConfNote = "";
		
		// QoS defaults for None
		enableQoSTab = false;
	}
	
	
	private void setPersonalityPersonal() {
		enableImportTab = true;
		enablePrintersTab = true;
		enableAdvancedTab = true;
		enableAddPrinterButton = false;
		enableDeletePrinterButton = false;
		enablePrinterPrivacyControl = false;
		enablePrinterAnonymityControl = false;
		enablePrinterBindingTypeControl = false;
		enableReprintsControls = false;
		enableDataFormatsControls = false;
		enableLocalMachinePrinterBrowsing = true;
		enableNetworkPrinterBrowsing = false;
		enablePrinterLocalNameEntry = false;
		enablePrinterColourControl = false;
		enablePrinterDuplexControl = false;
		enablePrinterIPPAuthenticationTypeControl = false;
		enableListenerTab = true;
		enableLocalListenerPanel = false;
		enableLPDListenerPanel = false;
		localComm = false;

		// Turn off FAPI server for Personal personality.
		enableFAPIServer = false;
		
		automaticPollingEnabled = true;
		enableRemoteListenerPanel = false;
		
		// for personal
		initRemoteListenerList("Personal");
		
		pollingRate = 60;
		enableCheckJobsControls = false;
		enableClientNotificationPanel = false;
		
		// turn on, and initialize XMPP listener
		enableXMPPListenerPanel = true;
		enableXMPPListener = true;
		xmppServerName = getXMPPServerName();
		xmppServerPort = 5222;
		xmppPassword = "password";
		
		enableProcessingTab = false;
		
		// Turn off compression policy controls
		enableCompressionPolicyControls = false;
		
		compressionPolicy = "Optionally";
		
		historyValue = 72;
		
		// Turn off RQM server for Personal personality
		enableRQMServer = false;
		
		enableRQMMultiLang = false;
			
		enableAbandonedJobPurge = true;
		abandonedJobPurgeInterval = 72;

		enableFailedJobPurge = false;
		enableFailedJobRetry = false;

		enableMaximumJobSizeLimit = false;
		
		enableProxyTab = true;
		
		enableSecurityTab = true;
		enableCredentialsPanel = true;
		enableLicensingPanel = true;
		enableSerialNumberEntry = false;
		
		// hide encryption option for Personal user
		enableEncryptionPanel = false;
		encryptionAlgorithmID = 2;
		encryptionPolicy = "Never";
		
		enableGUIPasswordPanel = false;
		
		enableSSLTab = false;
		
		enablePrintingTypeControls = false;
		printingType = "Automatic";
		manualPrintingTypePermitted = false;
		
		enableCheckNowButton = false;
		enablePauseButton = false;
		enableHelpButton = false;
		
		enableLoggingTab = true;
		enablePMSPanel = false;
		enablePMSNotification = false;
		enablePrintLoggingPanel = false;
		enablePrintLogging = false;
		enableDebugLogPanel = true;
		
		enableUsersTab = false;
		// This relies on userList and printValetList being non-null, as they are after load().
		userList.clear();
		
		enablePrintValetTab = false;
		printValetList.clear();
		
		suppressPTSPrintLogs = false;
		
		enableZeroConfTab = false;
		enableZeroConfDiscovery = false;
		enableZeroConfAdvertizing = false;
		zeroConfNote = "";

		// QoS defaults
		enableQoSTab = true;

	}
	
	
	private void setPersonalityPersonal4Test() {
		// Personal settings, plus the remote listener panel and the "Check Now" button
		setPersonalityPersonal();
		enableListenerTab = true;
		enableLocalListenerPanel = false;
		enableRemoteListenerPanel = true;
		enableLPDListenerPanel = false;
		enableXMPPListenerPanel = true;
		
		enableCheckNowButton = true;
	}

	
	public boolean personalityUsesXMPPListener() {
		// The personality must be non-null here, because equalsIgnoreCase is called on it
		// directly.
		if ( personality.equalsIgnoreCase("Personal") 
				|| personality.equalsIgnoreCase("Personal4Test") ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Based on the current environment, this method returns the
	 * appropriate XMPP server name.
	 * 
	 * @return the XMPP server name
	 */
	private String getXMPPServerName() {
		String xmppServerName;
		
		String environment = AppEnvironment.getInstance().getEnvironmentLabel();
		// The environment label is used directly without a null check, unlike in getUpgradeURL.
		if (environment.equals("DEV")) {
			xmppServerName = "dev-msgc2.devnet.example";
		} else if (environment.equals("QA")) {
			xmppServerName = "qa-"+ (String) ConfigSettings.xmppListenerServerName.defaultValue;
		} else {
			xmppServerName = (String) ConfigSettings.xmppListenerServerName.defaultValue;
		}
		
		return xmppServerName;
	}


	/**
	 * This method, based on the current environment and the
	 * personality, initializes a new remote listener list entry
	 * to default values.
	 */
	private void initRemoteListenerList(String personality) {
		
		RemoteListenerSettings remoteListener = new RemoteListenerSettings();
		
		remoteListener.enabled = true;
		remoteListener.hostAddress=getDefaultRemoteListenerAddress(personality);
		remoteListener.hostPort=getDefaultRemoteListenerPort(personality);
		remoteListener.useSsl=getDefaultRemoteListenerUsesSSL(personality);
		remoteListener.password=getRemoteListenerPassword();
		remoteListener.checkJobsEnabled=RemoteListenerSettings.isCheckJobsAllowed(personality);
		remoteListener.checkJobsPort=631;
		remoteListener.clientNotificationEnabled=RemoteListenerSettings.isClientNotificationAllowed(personality);
		remoteListener.networkGatewayEnabled=false;
		remoteListener.networkGatewayUsername="";
		remoteListener.networkGatewayPassword="";
		
		// Any existing remote listeners are replaced by this single default entry.
		this.remoteListenerList.clear();
		this.remoteListenerList.add(remoteListener);
		
	}
	
	
	/**
	 * This method determines (based on the current personality and
	 * environment settings) what the default address should be for 
	 * the primary remote listener configuration.
	 * 
	 * @param personality
	 * @return the default address
	 */
	private String getDefaultRemoteListenerAddress(String personality) {
		String remoteListenerURL;
		
		String environment = AppEnvironment.getInstance().getEnvironmentLabel();
		// The personality and environment together choose the default host. Names that match no
		// branch fall back to the same host as the production Default.
		if (personality.equalsIgnoreCase("Default") || personality.equalsIgnoreCase("None")) {
			if (environment.equals("DEV")) {
				remoteListenerURL = "qa-spool1.spoolhost.example";
			} else if (environment.equals("QA")) {
				remoteListenerURL = "qa-spool1.spoolhost.example";
			} else {
				remoteListenerURL = "spool1.spoolhost.example";
			}
		} else if (personality.equalsIgnoreCase("Personal") || personality.equalsIgnoreCase("Personal4Test")) {
			if (environment.equals("DEV")) {
				remoteListenerURL = "dev-spool2.devnet.example";
			} else if (environment.equals("QA")) {
				remoteListenerURL = "qa-spool2.vendorhub.example";
			} else {
				remoteListenerURL = "spool2.vendorhub.example";
			}
		} else if (personality.equalsIgnoreCase("Corporate")) {
			remoteListenerURL = "pdh.myCompany.com";
		} else if (personality.equalsIgnoreCase("Enterprise")) {
			remoteListenerURL = "pdh.myEnterprise.com";
		} else {
			remoteListenerURL = "spool1.spoolhost.example";
		}
		
		return remoteListenerURL;
	}

	/**
	 * This method determines (based on the current personality and
	 * environment settings) what the default port should be for 
	 * the primary remote listener configuration.
	 * 
	 * @param personality
	 * @return the default port
	 */
	private int getDefaultRemoteListenerPort(String personality) {
		int remoteListenerPort;
		
		String environment = AppEnvironment.getInstance().getEnvironmentLabel();
		// The default port is 443 except for Personal and Personal4Test in DEV, which use 80. This
		// pairs with SSL being turned off for that case below.
		if (personality.equalsIgnoreCase("Default") || personality.equalsIgnoreCase("None")) {
			remoteListenerPort = 443;
		} else if (personality.equalsIgnoreCase("Personal") || personality.equalsIgnoreCase("Personal4Test")) {
			if (environment.equals("DEV")) {
				remoteListenerPort = 80;
			} else {
				remoteListenerPort = 443;
			}
		} else {
			remoteListenerPort = 443;
		}
		
		return remoteListenerPort;
	}

	
	/**
	 * This method determines (based on the current personality and
	 * environment settings) whether the primary remote listener
	 * configuration uses SSL by default.
	 * 
	 * @param personality
	 * @return true if SSL is used by default
	 */
	private boolean getDefaultRemoteListenerUsesSSL(String personality) {
		boolean remoteListenerUsesSSL;
		
		String environment = AppEnvironment.getInstance().getEnvironmentLabel();
		if (personality.equalsIgnoreCase("Default") || personality.equalsIgnoreCase("None")) {
			remoteListenerUsesSSL = true;
		} else if (personality.equalsIgnoreCase("Personal") || personality.equalsIgnoreCase("Personal4Test")) {
			if (environment.equals("DEV")) {
				remoteListenerUsesSSL = false;
			} else {
				remoteListenerUsesSSL = true;
			}
		} else {
			remoteListenerUsesSSL = true;
		}
		
		return remoteListenerUsesSSL;
	}
	
	
	/**
	 * This method determines (based on the current environment) the
	 * default password for the primary remote listener configuration.
	 * 
	 * @return the default password
	 */
	private String getRemoteListenerPassword() {
		String remoteListenerPassword;
		
		String environment = AppEnvironment.getInstance().getEnvironmentLabel();
		// An encrypted literal is chosen by environment, with DEV and QA sharing one value.
		// decryptStringSafe turns it into the password.
		if (environment.equals("DEV")) {
			remoteListenerPassword = CryptoUtil.decryptStringSafe("2886785564713F8DF84CFF0A92A65978");
		} else if (environment.equals("QA")) {
			remoteListenerPassword = CryptoUtil.decryptStringSafe("2886785564713F8DF84CFF0A92A65978");
		} else {
			remoteListenerPassword = CryptoUtil.decryptStringSafe("92DC0C5825DEF21AC43DCF8B67D0CBA4");
		}
		
		return remoteListenerPassword;
	}

	
	/**
	 * This method will load a new DirectorSettings (which loads the settings 
	 * from persistent storage), sets the super administrator credentials,
	 * display, SSH, proxy, fixed IP and log level settings back to their
	 * defaults, and then saves the changes.
	 */
	public static void resetToDefaults() {
		try {
			// The stored settings are loaded first, so only the fields reset below return to their
			// defaults and everything else is saved unchanged.
			DirectorSettings settings = new DirectorSettings();
			settings.load();
			
			settings.superAdminID = (String) ConfigSettings.superAdminID.defaultValue;
			settings.superAdminPassword = (String) ConfigSettings.superAdminPassword.defaultValue;
			
			settings.enableMACAddressDisplay = (Boolean) ConfigSettings.enableMACAddressDisplay.defaultValue;
			settings.enableIPAddressDisplay = (Boolean) ConfigSettings.enableIPAddressDisplay.defaultValue;
			settings.enableSSHServer = (Boolean) ConfigSettings.enableSSHServer.defaultValue;
			
			settings.httpProxyEnabled = (Boolean) ConfigSettings.httpProxyEnabled.defaultValue;
			settings.httpProxyAutoDiscoveryEnabled = (Boolean) ConfigSettings.httpProxyAutoDiscovery.defaultValue;
			settings.httpProxyURL = (String) ConfigSettings.httpProxyURL.defaultValue;
			settings.httpProxyPort = (Integer) ConfigSettings.httpProxyPort.defaultValue;
			settings.httpProxyUserName = (String) ConfigSettings.proxyUserName.defaultValue;
			settings.httpProxyPassword = (String) ConfigSettings.proxyPassword.defaultValue;
			
			settings.fixedIPAddressEnabled = (Boolean) ConfigSettings.fixedIPAddressEnabled.defaultValue;
			settings.fixedIPAddress = (String) ConfigSettings.fixedIPAddress.defaultValue;
			settings.fixedIPNetmask = (String) ConfigSettings.fixedIPNetmask.defaultValue;
			settings.fixedIPGateway = (String) ConfigSettings.fixedIPGateway.defaultValue;
			settings.fixedIPDNS1 = (String) ConfigSettings.fixedIPDNS1.defaultValue;
			settings.fixedIPDNS2 = (String) ConfigSettings.fixedIPDNS2.defaultValue;
			settings.fixedIPDNS3 = (String) ConfigSettings.fixedIPDNS3.defaultValue;
			settings.fixedIPDomainName = (String) ConfigSettings.fixedIPDomainName.defaultValue;
			
			settings.logLevel = (String) ConfigSettings.logLevel.defaultValue;
			
			settings.save();
			
		} catch (ConfigKeyException cke) {
			Logger.log(Level.INFO,"While resetting to default configuration values, caught exception: "
					+cke.getClass().getName()+": "+cke.getMessage());
		} catch (Throwable th) {
			Logger.log(Level.INFO,"While resetting to default configuration values, caught throwable: "
					+th.getClass().getName()+": "+th.getMessage());
		}
	}
	

}
