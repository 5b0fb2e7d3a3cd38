/*
 * Holds the English display text for the settings dialogs as a table of key and value pairs, which
 * getContents hands out. Each row pairs a lookup key with either a plain String or a PrefixedText
 * that couples message text with a code string. Several values are built by joining literal text
 * with names returned by AppEnvironment, so those strings are fixed when an instance is created,
 * not written out in full. The ranges and rules quoted in the messages are only text here; no code
 * in this class checks or applies them.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.PrefixedText;
import com.sollavik.focus.common.TextResourceBundle;

/**
 * Defines no lookup logic of its own and only overrides getContents to expose the table below.
 * Because contents is an instance field, each new instance rebuilds the whole table and calls the
 * AppEnvironment getters again. For example, if getPdsName returns "X" at that moment, the
 * SettingsDialogTitle row holds "X Settings". DataFormatsBoilerplate calls getPdsName twice and
 * DrPrintDetected calls getDrPrintName once, all during construction. ConfigChangeWarning also
 * calls getPdhName. Nothing ties a built value to later changes in what those getters return.
 */
public class UIStringsBundle extends TextResourceBundle
{
   /**
    * Every row here holds exactly two elements, the key first and the value second. Keys match
    * only as exact strings, so case and embedded spaces count, as in "HTTPAuthenticationType_HTTP
    * Basic". Each value is a String or a PrefixedText, so code that reads a value must accept both
    * types. Some values carry leading or trailing spaces so they can be joined with other text:
    * "Binding " followed by a name and then "; please wait ..." reads "Binding N; please wait
    * ...". Multi-line messages use \n, and XMPPTestConnectionDetailedMessage uses \r\n.
    */
   private Object[][] contents =
   {
      {"ListenerCommunicationTabLabel","Listener Comm."},
      {"PrintProcessingTabLabel","Print Processing"},
      {"InternalCommunicationTabLabel","Internal Comm."},
      {"LicensingTabLabel","Licensing"},
      {"SecurityTabLabel","Security"},
      {"LoggingTabLabel","Logging"},
      {"ImportExportTabLabel","Import/Export"},
      {"UsersTabLabel","Users"},
      {"SSLTabLabel","SSL"},
      {"ProxyTabLabel","Proxy"},
      {"CollectRandomTitle","Random Seed Collection"},
      {"CancelButtonLabel","Cancel"},
      {"PressKeysInstructionLabel","Press keys arbitrarily and move and click your mouse."},
      {"LogLevelLabel","Level"},
      {"OutputDirectoryLabel","Output Directory"},
      {"MaximumFileSizeLabel","Maximum File Size"},
      {"TotalSizeLimitLabel","Total Size Limit"},
      {"KBLabel"," (KB)"},
      {"MBLabel"," (MB)"},
      {"StandardLabel","Debug Logging"},
      {"EnableLabel","Enable"},
      {"UseSSLLabel","Use SSL"},
      {"CommunicationsTimeoutLabel","Communications Timeout"},
      {"CommunicationsTimeoutUnitLabel"," seconds"},
      {"AdvancedCommunicationsCheckingLabel","Advanced Communications Checking"},
      {"SelectLogDirectoryLabel","Select Log Directory"},
      {"EnablePMSNotificationLabel","Enable"},
      {"PMSNotificationSchemeLabel","Scheme"},
      {"PMSNotificationAddressLabel","Address"},
      {"PMSNotificationTitle","Property Management System Notification"},
      {"PrintLogLabel","Local Print Logging"},
      {"EnableLocalPrintLogLabel","Enable"},
      {"LocalPrintLogDirectory","Print Log Directory"},
      {"SelectPrintLogDirectoryLabel","Select Print Log Directory"},
      {"OKButtonLabel","OK"},
      {"HelpButtonLabel","Help"},
      {"SettingsDialogTitle",AppEnvironment.getPdsName() + " Settings"},
      {"ImportSettingsTabLabel","Import Settings"},
      {"PrintersTabLabel","Printers"},
      {"AdvancedSettingsTabLabel","Advanced Settings"},
      {"ConfiguringServerMessage","Configuring Server..."},
      {"BindingPrinterMessage","Binding "},
      {"UnbindingPrinterMessage","Unbinding "},
      {"RebindingPrinterMessage","Rebinding "},
      {"RemovingRequestMessage","Removing Request: "},
      {"PleaseWaitMessage","; please wait ..."},
      {"WorkingPleaseWaitMessage","Working; please wait ..."},
      {"KeystoreFileLabel","Keystore File"},
      {"BrowseButtonLabel"," ... "},
      {"KeystorePassphraseLabel","Keystore Passphrase"},
      {"KeyNameLabel","Key Name"},
      {"KeyPassphraseLabel","Key Passphrase"},
      {"SSLCertificateKeystoreLabel","SSL Certificate Keystore"},
      {"EnableSSLLabel","Enable SSL"},
      {"PortLabel","Port"},
      {"RemoteQueueMonitorLabel","Remote Queue Monitor"},
      {"RemoteListenersLabel","Remote Listeners (Outside Firewall)"},
      {"RemoteListenerLabel","Remote Listener (Outside Firewall)"},
      {"EnableSSLDefaultPortLabel","Enable SSL - Default Port"},
      {"EnableSSLAdditionalPort1Label","Enable SSL - Additional Port 1"},
      {"EnableSSLAdditionalPort2Label","Enable SSL - Additional Port 2"},
      {"LocalListenerLabel","Local Listener (On this Machine)"},
      {"SelectKeystoreFileTitle","Select Keystore File"},
      {"SelectCertificateFileTitle","Select Certificate File"},
      {"CheckingSSLSettingsMessage","Checking SSL Settings; please wait..."},
      {"YouMustSpecifyKeystoreFileMessage","You must specify a Keystore File if you enable SSL."},
      {"YouMustSpecifyKeystorePassPhraseMessage","You must specify a Keystore Passphrase if you enable SSL."},
      {"YouMustSpecifyKeyNameMessage","You must specify a Key Name if you enable SSL."},
      {"YouMustSpecifyKeyPassPhraseMessage","You must specify a Key Passphrase if you enable SSL."},
      {"EnterCertInfoPrompt","Please enter the following information.  Items marked with * are required."},
      {"CreateCertificateLabel","Create"},
      {"Asterisk","*"},
      {"EnterCertInfoDialogTitle","Enter SSL Certificate Information"},
      {"CNFieldLabel","Common Name (CN)"},
      {"OUFieldLabel","Organization Unit (OU)"},
      {"OFieldLabel","Organization Name (O)"},
      {"LFieldLabel","Locality Name (L)"},
      {"STFieldLabel","State Name (ST)"},
      {"CFieldLabel","Country (C)"},
      {"GeneratingSSLCertificateMessage","Generating SSL Certificate; please wait..."},
      {"PassphraseTooShortErr",
         "The passphrase you have entered is too short.  It must be at least 6 characters."},
      {"SollaVikIDColumn","Examplecorp ID"},
      {"OnlineColumn","Online"},
      {"LocalDirectoryColumn","Local Directory"},
      {"EnabledColumn","Enabled"},
      {"ImportExportLabel","Import/Export"},
      {"ImportExportFileLabel","Import/Export File"},
      {"ImportButtonLabel","Import"},
      {"ExportButtonLabel","Export"},
      {"SelectImportExportFileTitle","Select Import/Export File"},
      {"PersonalityLabel","Select Personality"},
      {"PersonalityBankText","Bank"},
      {"PersonalityBrandText","Brand"},
      {"PersonalityHotelsText","Hospitality"},
      {"PersonalityHotspotsText","Hotspot"},
      {"PersonalityCorporateText","Enterprise"},
      {"PersonalityPrintSpotsText","PrintSpot"},
      {"PersonalityCampusText","Campus"},
      {"PersonalityDefaultText","Default"},
      {"PersonalityPersonalText","Personal"},
      {"ImportCustomizationFileButtonLabel","Import Customization File"},
      {"ReimportCustomizationFileButtonLabel","Reimport Customization File"},
      {"ResetToDefaultsButtonLabel","Reset to Defaults"},
      {"PrintDeliveryStationCustomizationLabel","Hospitality"},
      {"ImportingCustomizationTaskMessage","Importing Customization File; please wait..."},
      {"SerialNumberLabel","Serial Number"},
      {"RemoveExtraPrintersPrompt",
         "The system currently has at least one printer that isn't contained in the\ncustomization data.  Would you like to remove the extra printer(s) now?"},
      {"EnableHTTPContentEncodingLabel","Enable HTTP Content Encoding "},
      {"EnableRemoteQueueMonitorLabel","Enable Remote Queue Monitor "},
      {"RemoteQueueMonitorPortLabel","Remote Queue Monitor Port "},
      {"LocalQueueMonitorPortLabel","Local Queue Monitor Port"},
      {"InterprocessCommunicationPortLabel","Interprocess Communication Port "},
      {"LocalPasswordLabel","Local Password "},
      {"LicensingLabel","Licensing"},
      {"ObtainSerialNumberButtonLabel","Obtain Serial Number"},
      {"DefaultIPPPortLabel","Default IPP Port"},
      {"AdditionalPort1Label","Additional Port 1"},
      {"AdditionalPort2Label","Additional Port 2"},
      {"EnableAPILabel","Enable Focus API on These Ports"},
      {"FocusAPILabel","Focus API (On Local Listener)"},
      {"FocusLPDLabel","LPD Server (Port 515)"},
      {"UseDefaultLabel","Use Default"},
      {"ListenerCommunicationPortLabel","Listener Communication Port"},
      {"PasswordLabel","Password"},
      {"ListenerIPAddressLabel","Listener IPAddress"},
      {"ListenerDNSNameLabel","Listener DNS Name"},
      {"RemoteListenerTabLabel","Remote Listener"},
      {"NetworkGatewayAuthentication","Network Gateway Authentication"},
      {"UsernameLabel","Username"},
      {"CommunicationIntervalLabel","Communication Interval"},
      {"MinutesLabel","minutes"},
      {"CheckJobsService","Check Jobs Service"},
      {"CheckJobsServicePortLabel","Check Jobs Service Port"},
      {"CheckJobsServiceIPAddressLabel","Check Jobs Service IP Address"},
      {"CheckJobsServiceDNSNameLabel","Check Jobs Service DNS Name"},
      {"TestListenerLabel","Test"},
      {"UseSSLLabel","Use SSL"},
      {"AddRemoteListenerLabel","Add Remote Listener"},
      {"EditRemoteListenerLabel","Edit Remote Listener"},
      {"AutomaticPollingLabel","Automatically Poll for New Jobs"},
      {"XMPPListenerLabel","XMPP Listener"},
      {"EnableXMPPListenerLabel","Enable XMPP Listener"},
      {"XMPPServerNameLabel","XMPP Server Name"},
      {"XMPPServerPortLabel","XMPP Server Port"},
      {"XMPPPasswordLabel","XMPP Password"},
      {"XMPPTestButtonLabel","Test"},
      {"ClientNotificationLabel","Client (Push) Notification"},
      {"RemoteListenerEnabledLabel","Enabled"},
      {"RemoteListenerURLLabel","Remote Listener URL"},
      {"RemoteListenerPasswordLabel","Password"},
      {"RemoteListenerUseCheckJobsLabel","Use Check Jobs"},
      {"AdministratorIDLabel","Username"},
      {"AdministratorPasswordLabel","Password"},
      {"ReEnterAdministratorPasswordLabel","Re-enter Password"},
      {"SollaVikIDLabel","Examplecorp ID"},
      {"MembershipIDLabel","Username"},
      {"ValidateAdministratorCredentialsTitle","Validate Examplecorp Account Credentials"},
      {"OptionalLabel","(optional)"},
      {"CancelAllButtonLabel","Cancel All"},
      {"PrintValetTabLabel","Print Valet"},
      {"AddPrintValetTitle","Add Print Valet"},
      {"EditPrintValetTitle","Edit Print Valet"},
      {"EnablePrintValetLabel","Enable"},
      {"EthernetConnectionLabel","Ethernet Connection"},
      {"SerialUSBConnectionLabel","Serial / USB Connection"},
      {"PrintValetPortNameLabel","Comm. Port"},
      {"PrintValetLabel","Print Valet (Keypad Release)"},
      {"RescanButtonLabel","Rescan"},
      {"IDButtonLabel","ID"},
      {"NoPortsDetected","*none*"},
      {"PrintValetDefaultLocaleLabel","Default Language"},
      {"PrinterAssociationLabel","Printer Association"},
      {"PrinterAssociationButtonLabel","Edit"},
      {"EditPrinterAssociation","Edit Printer Association"},
      {"PrintValetLabel","Print Valet"},
      {"AllPrintersLabel","All Printers"},
      {"SelectPrintersLabel","Select Printers"},
      {"ClearSelectionButtonLabel","Clear Selection"},
      {"InvertSelectionButtonLabel","Invert Selection"},
      {"AddPrinterTitle","Add Printer"},
      {"EditPrinterTitle","Edit Printer"},
      {"EditPrintersTitle","Edit Multiple Printers"},
      {"DetailsLabel","?"},
      {"DetailsTooltip","Details"},
      {"LocalNameLabel","Local Name"},
      {"LocalNameBrowseMessage","Please use the Browse button '...' to set the Local Name."},
      {"PrivacyModeLabel","Privacy Mode"},
      {"AnonymityLevelLabel","Anonymity Level"},
      {"ElipsesLabel","..."},
      {"ElipsesTooltip","Browse"},
      {"DataFormatsLabel","Supported Data Formats"},
      {"EditDataFormatsButtonLabel","Edit"},
      {"EditDataFormatsTooltip","Edit Supported Data Formats"},
      {"EnableSupportedFormatsDiscoveryLabel","Enable Supported Data Formats Auto-Discovery"},
      {"SelectDirectoryTitle","Select Directory"},
      {"FetchingListOfPrintersMessage","Fetching list of available printers, please wait..."},
      {"FetchingListOfServersMessage","Fetching list of print servers, please wait..."},
      {"JobsRemovedPrinterLabel","Examplecorp ID:"},
      {"JobsRemovedContinuePrompt","Do you wish to continue?"},
      {"EnableReprintsLabel","Enable Reprints"},
      {"MaxReprintsLabel","Maximum Reprints"},
      {"ReprintIntervalLabel","Reprint Interval"},
      {"ReprintIntervalUnits","minutes"},
      {"ColourCapableLabel","Color Capable"},
      {"BindingTypeLabel","Binding Type"},
      {"DuplexingLabel","Duplexing"},
      {"IncomingAuthTypeLabel","Incoming Auth Type"},
      {"HTTPAuthenticationType_None","None"},
      {"HTTPAuthenticationType_HTTP Basic","HTTP Basic"},
      {"HTTPAuthenticationType_HTTP Digest","HTTP Digest"},
      {"ApplyLabel","Apply"},
      {"EnterPrinterCredentialsTitle","Validate Credentials"},
      {"DataFormatsDialogTitle","Supported Data Formats"},
      {"DataFormatsBoilerplate",
         "Data Formats enabled here allow " + AppEnvironment.getPdsName() +
         " to advertize support for them to IPP Client software. " +
         "This also allows " + AppEnvironment.getPdsName() +
         " to deliver such documents directly to the printer without further transformation."},
      {"FormatCodeZeroText",
         "Format Code 0 (application/octet-stream) is always enabled (and cannot be disabled)."},
      {"DrPrintDetected",AppEnvironment.getDrPrintName() + " has been detected on this computer " +
               "which enables this Printer to handle PDF documents in addition to the format(s) " +
               "enabled below.  (Requires 'Supports Data Formats Auto-Discovery' to be enabled.)"},
      {"RenderingAppDetected",
               "A PDF Rendering Application has been detected on this computer " +
               "which enables this Printer to handle PDF documents in addition to the formats " +
               "enabled below.  (Requires 'Supports Data Format Auto-Discovery' to be enabled.)"},
      {"QueryFormatsButtonLabel","Query"},
      {"QueryFormatsButtonToolTip","Query printer for natively supported Data Formats"},
      {"EnableAllLabel","Enable All"},
      {"DisableAllLabel","Disable All"},
      {"ToggleAllLabel","Toggle All"},
      {"UnableToObtainFormatListMessage1",
       "Unable to obtain supported formats information from printer at Local Name: "},
      {"UnableToObtainFormatListMessage2",
       "Please check the printer Local Name and try again."},
      {"SuccessfullyObtainedFormatListMessage",
       "Successfully obtained list of supported Data Formats from the printer.\n\n"+
       "Please review the obtained information carefully."},
      {"PrinterNameLabel","Printer Name"},
      {"RescanButtonLabel","Rescan"},
      {"SelectNetworkPrinterTitle","Select Printer"},
      {"LocatedPrintServersLabel","Located Print Servers"},
      {"LocalMachineLabel","Local Machine"},
      {"DirectPrintersLabel","ZeroConf Discovered Printers"},
      {"AddButtonLabel","Add"},
      {"DeleteButtonLabel","Delete"},
      {"EditButtonLabel","Edit"},
      {"TestButtonLabel","Test Page"},
      {"LocalNameColumn","Local Name"},
      {"SelectImportFileTitle","Select Import File"},
      {"SpoolPrintJobDataLocallyLabel","Spool Print Job Data Locally"},
      {"PrintSpoolingDirectoryLabel","Print Spooling Directory"},
      {"MaintainJobHistoryLabel","Maintain Job History"},
      {"HoursLabel","hours"},
      {"PrintModeLabel","Print Mode"},
      {"PrintProcessingLabel","Print Processing"},
      {"EnableFailedJobPurgeLabel","Enable Failed Job Purge"},
      {"PurgeFailedJobIntervalLabel","Purge Failed Job Interval"},
      {"EnableFailedJobRetryLabel","Enable Failed Job Retry"},
      {"RetryFailedJobAttemptsLabel","Retry Failed Job Attempts"},
      {"RetryFailedJobIntervalLabel","Retry Failed Job Interval"},
      {"EnableAbandonedJobPurgeLabel","Enable Abandoned Job Purge"},
      {"PurgeAbandonedJobIntervalLabel","Purge Abandoned Job Interval"},
      {"AdvancedJobHandlingLabel","Advanced Job Handling"},
      {"SelectPrintJobDirectoryTitle","Select Print Job Directory"},
      {"EnableAudioNotificationLabel","Enable Audio Notification"},
      {"NotificationIntervalLabel","Notification Interval"},
      {"SecondsLabel","seconds"},
      {"EnforceJobSizeLimitLabel","Enforce Job Size Limit"},
      {"JobSizeLimitLabel","Job Size Limit"},
      {"JobSizeUnitLabel","MB"},
      {"RejectDuplicateJobsLabel","Reject Duplicate Jobs"},
      {"PWCOnlyLabel","Accept Jobs from Examplecorp\u00ae Clients Only"},
      {"UsePrintJobDataCompressionLabel","Use Print Job Data Compression"},
      {"PrintValetEnabledLabel","Enabled"},
      {"PrintValetPortNameLabel","Port Name"},
      {"PrintValetDefaultLanguageLabel","Default Language"},
      {"ToggleText","Toggle"},
      {"DeleteText","Delete"},
      {"ProxyLabel","HTTP Proxy"},
      {"EnableProxyLabel","Enable HTTP Proxy"},
      {"UseWPADLabel","Use Web Proxy Automatic Discovery"},
      {"UseManualConfigurationLabel","Use Manual Configuration"},
      {"ProxyAddressLabel","Proxy Address"},
      {"ProxyPortLabel","Proxy Port"},
      {"ProxyUserNameLabel","User Name"},
      {"ProxyPasswordLabel","Password"},
      {"ProxyReEnterPasswordLabel","Re-enter Password"},
      {"DiscoverNowButtonLabel","Discover Now"},
      {"TestProxyButtonLabel","Test Proxy"},
      {"ProxyTestResultsLabel","Proxy Text Results"},
      {"ProxyResolutionLabel","Proxy Resolution"},
      {"NameLabel","Name"},
      {"AddressLabel","Address"},
      {"CommunicationTestResultsLabel","Communication Test Result (HTTP Code if available)"},
      {"non-SSLTestLabel","non-SSL Test"},
      {"SSLTestLabel","SSL Test"},
      {"NotAttemptedText","Not Attempted"},
      {"UnableToConnectText","Unable to Connect"},
      {"CommunicationFailureText","Communication Failure"},
      {"UnknownResponseCodeText","UNKNOWN RESPONSE CODE"},
      {"ProxyResolutionOKText","OK"},
      {"ProxyResolutionErrorText","ERROR"},
      {"ProxyResolutionUnresolvedText","UNRESOLVED"},
      {"CommunicationViaWPAD_OK","Communication via Web Proxy Automatic Discovery succeeded!"},
      {"CommunicationViaWPAD_FAILED","Communication via Web Proxy Automatic Discovery failed!"},
      {"QoSTabLabel","QoS"},
      {"QoSPanelLabel","Quality of Service"},
      {"EnableQoSLabel","Enable"},
      {"QoSServerURLLabel","QoS Server URL"},
      {"QoSServerURLDefaultLabel","Default"},
      {"QoSUpdateInterval","Update Interval"},
      {"ReportPrinterStatusLabel","Report Printer(s) Status"},
      {"CredentialsLabel","Examplecorp Account Credentials"},
      {"VerifyCredentialsLabel","Verify"},
      {"CollectingRandomSeedDataText1","Collecting Random Seeding Data"},
      {"CollectingRandomSeedDataText2","% collected..."},
      {"GeneratingKeyPairMessage","Generating KeyPair based on random data, please wait..."},
      {"UseDataEncryptionLabel","Use Data Encryption"},
      {"RSAKeyPairLabel","RSA KeyPair"},
      {"RSAKeyPairTimestampNone","None"},
      {"DataEncryptionLabel","Data Encryption"},
      {"SchemeLabel","Scheme"},
      {"CreateButtonLabel","Create"},
      {"UserIDLabel","Username"},
      {"ClientAuthenticationLabel","Client Authentication"},
      {"RequireGUIPasswordLabel","Require GUI Password"},
      {"GUIPasswordLabel","GUI Password"},
      {"ReEnterGUIPasswordLabel","Re-enter GUI Password"},
      {"GUIPasswordSectionLabel","GUI Password"},
      {"BitsLabel","bits"},
      {"SecurityPolicy_Never","Never"},
      {"SecurityPolicy_Optionally","Optionally"},
      {"SecurityPolicy_Always","Always"},
      {"AddUserTitle","Add User"},
      {"EditUserTitle","Edit User"},
      {"ClassLabel","Class"},
      {"UserIDColumn","Username"},
      {"PasswordColumn","Password"},
      {"ClassColumn","Class"},
      {"SelectPortalDialogTitle","Select Print Release Language"},
      {"DefaultPortalLabel","(Default)"},
      {"SelectPortalLabel","Select Portal"},
      {"SelectPortalEntry","(Select Portal)"},
      {"SelectSiteDialogTitle","Select Site"},
      {"DefaultSiteLabel","(Default)"},
      {"SelectSiteLabel","Select Site"},
      {"SelectSiteEntry","(Select Site)"},
      {"RootNodeText","Sites"},
      {"ContainsText","Contains"},
      {"SiteText","site"},
      {"SitesText","sites"},
      {"PortalText","portal"},
      {"PortalsText","portals"},
      {"ServerText","server"},
      {"ServersText","servers"},
      {"PrinterText","printer"},
      {"PrintersText","printers"},
      {"NoText","no"},
      {"ActiveText","(active)"},
      {"SelectScanTypeTitle","Select Printer Scan Type"},
      {"LocalScanLabel","Local Printers"},
      {"NetworkScanLabel","Network Shared Printers"},
      {"ZeroConfScanLabel","ZeroConf Printers"},
      {"UILanguageTabLabel","User Language"},
      {"UILanguageLabel","Language"},
      {"ZeroConfTabLabel","ZeroConf"},
      {"ZeroConfDiscoveryLabel","ZeroConf Printer Discovery"},
      {"ZeroConfAdvertizingLabel","ZeroConf Service Advertizing"},
      {"EnableDiscoveryLabel","Enable Printer Discovery"},
      {"EnableAdvertizingLabel","Enable Printer Advertizing"},
      {"BroadcastInterfaceLabel","Broadcast Interface"},
      {"ZeroConfServiceNameLabel","ZeroConf Service Name"},
      {"Note","Note"},
      {"BadPortErr",
         new PrefixedText("You must enter a number between 1 and 65535.","FCS0800")},
      {"BadIPErr",
         new PrefixedText("You must enter a number between 0 and 255.","FCS0801")},
      {"BadPollRateErr",
         new PrefixedText("You must enter a number between 1 and 1440.","FCS0802")},
      {"PasswordErr",
         new PrefixedText("You must specify a password of at least 6 characters.","FCS0803")},
      {"BadHistoryLengthErr",
         new PrefixedText("You must enter a number between 1 and 100.","FCS0804")},
      {"PortConflictErr",
         new PrefixedText("The port you have specified is already in use by the system and\n"+
            "cannot be changed.  Please specify a different port number.\n\n"+
            "Please avoid the following port numbers: ","FCS0805")},
      {"ConfigChangeWarning",
         new PrefixedText(AppEnvironment.getPdsName()+
            " configuration has changed.  You must ensure that\n" +
            "the corresponding changes (port and password settings) are made in\n"+
            "the "+AppEnvironment.getPdhName()+" configuration.\n","FCS0806")},
      {"DiscardChangePrompt",
         new PrefixedText("Discard configuration changes?","FCS0807")},
      {"IncompletePrinterInfoErr",
         new PrefixedText("You have entered incomplete information.","FCS0808")},
      {"DuplicateErr",
         new PrefixedText("You have duplicated another Examplecorp ID.","FCS0809")},
      {"DuplicateListenerErr",
         new PrefixedText("You have duplicated a Remote Listener already in the list.","FCS0810")},
      {"InvalidFaxDirErr",
         new PrefixedText("The value you have entered is not a valid directory: ","FCS0811")},
      {"DirectorPrintJobDirectoryExistenceErr",
         new PrefixedText("The print job spooling directory you selected does not exist.\n"+
            "Do you wish to create it?","FCS0812")},
      {"DirectorPrintJobDirectoryCreateErr",
         new PrefixedText("There was an error trying to create the print job spooling\n"+
            "directory.","FCS0813")},
      {"DirectorMustRestartPrompt",
         new PrefixedText("The settings you have changed require that the "+
            AppEnvironment.getPdsName()+" service\n"+
            "be restarted and the "+AppEnvironment.getPdsName()+
            " User Interface applications be stopped.\n"+
            "These actions will be taken automatically if you continue.\n\n"+
            "Do you wish to continue?","FCS0814")},
      {"DirectorCoreMustRestartPrompt",
         new PrefixedText("The settings you have changed require that the "+
            AppEnvironment.getPdsName()+" service\n"+
            "be restarted.  This action will be taken automatically if you continue.\n\n"+
            "Do you wish to continue?","FCS0814a")},
      {"DirectorUIMustStopPrompt",
         new PrefixedText("The settings you have changed require that the "+
            AppEnvironment.getPdsName()+" User\n"+
            "Interface applications be stopped.  This action will be taken automatically if you continue.\n\n"+
            "Do you wish to continue?","FCS0814b")},
      {"AddedNetworkPrinterWarning",
         new PrefixedText("It appears that you have added a network printer to the\nPrinter List.  If so, you need to ensure that "+
            AppEnvironment.getPdsName()+" is\n"+
            "configured to use a Domain Account capable of network printing.\n"+
            "Using the Services applet in Control Panel, click the Settings...\n"+
            "button and select Log On As:  This Account, and fill in the\n"+
            "particulars.","FCS0815")},
      {"DirectPrinterWarning",
         new PrefixedText("The printer connection scheme you specified (direct://)"+
            " requires using a printer installed on the local machine.\n"+
            "Please check your settings and try again.","FCS0816")},
      {"UnableToAddPrinterBindErr",
         new PrefixedText("There was an error trying to add the destination"+
            " to the list.\n"+
            "Please check the Examplecorp ID of the destination or re-enter your"+
            " Examplecorp Account information.","FCS0817")},
      {"UnableToEditPrinterBindErr",
         new PrefixedText("There was an error trying to edit the destination"+
            " information.\n"+
            "Please check the Examplecorp ID of the destination or re-enter your"+
            " Examplecorp Account information.","FCS0818")},
      {"UnableToDeletePrinterBindErr",
         new PrefixedText("There was an error trying to remove the destination"+
            " information from the list.\n"+
            "Please check or re-enter your Examplecorp Account information.","FCS0819")},
      {"CriticalSettingsChangedPrompt",
         new PrefixedText("The Asymmetric Encryption Key Pair, Encryption Policy"+
            " or Serial Number has changed.\n"+
            "To complete the change, you must validate your Examplecorp Account"+
            " credentials.\n\n"+
            "Do you wish to continue?","FCS0820")},
      {"UnableToModifyDestinationInfoErr",
         new PrefixedText("There was an error trying to update the destination information,\n"+
            "possibly due to a lack of Internet connection, network congestion or\n"+
            "problems with the Examplecorp web site.  Please try this operation again\n"+
            "later.","FCS0821")},
      {"RebindFailurePrompt",
         new PrefixedText("At least one failure was encountered when updating destination information; the\n"+
            "affected destination(s) have been removed from the system.  Please examine your data\n"+
            "carefully before saving your changes.","FCS0822")},
      {"InvalidSerialNumberNoBindWarning",
         new PrefixedText("You may not add a destination since you have not entered a valid serial number.","FCS0823")},
      {"ConfirmDeleteRSAKeyPair",
         new PrefixedText("Are you sure you want to delete your RSA key pair?","FCS0824")},
      {"InvalidIPErr",
         new PrefixedText("You have entered an invalid IP address or incomplete DNS name.","FCS0825")},
      {"RSAPolicyKeypairMismatchErr",
         new PrefixedText("The Encryption Policy is set to require encryption but there is\n"+
            "no RSA Keypair defined.  Are you sure you want to exit without defining\n"+
            "an RSA Keypair?","FCS0826")},
      {"BindCancelled",
         new PrefixedText("Since you have cancelled the binding of this destination, it will be\n"+
            "marked as offline.","FCS0827")},
      {"BindAllCancelled",
         new PrefixedText("Since you have cancelled the binding of the remaining destinations, \n"+
            "they will be marked as offline.","FCS0828")},
      {"ConfirmWellKnownPortUsed",
         new PrefixedText("You have specified a port number of less than 1024 for one or more \n"+
            "of the settings for Listener and/or the Remote Queue Monitor.  This can \ncause conflicts with other services and may not be allowed due to your \nsecurity configuration.  Do you wish to continue?","FCS0829")},
      {"RSAKeyLengthMismatchErr",
         new PrefixedText("The existing RSA Key Length does not match the configured algorithm!\n\nAre you sure you want to continue?","FCS0830")},
      {"LogDirectoryExistenceErr",
         new PrefixedText("The log directory you selected does not exist.\n"+
            "Do you wish to create it?","FCS0831")},
      {"LogDirectoryCreateErr",
         new PrefixedText("There was an error trying to create the log directory.","FCS0832")},
      {"EnterAdministratorCredentialsReminder",
         new PrefixedText("You will be asked to provide your Examplecorp Account Username and Password to "+
            "complete this operation (unless you have already provided them during this "+
            "configuration session.)","FCS0833")},
      {"AdministratorCredentialsReuseReminder",
         new PrefixedText("The Examplecorp Account Username and Password you have already provided will be used to "+
            "complete this operation.","FCS0834")},
      {"EnterAdministratorCredentialsPrompt",
         new PrefixedText("Enter your Examplecorp Account Username and Password to "+
            "verify your Administrator identity.","FCS0835")},
      {"EnterAdministratorCredentialsPrompt2",
         new PrefixedText("Enter your Examplecorp Account Username and Password to "+
            "verify your Administrator identity.  "+
            "The optional field is useful when you administer a large number of sites/portals.","FCS0835")},
      {"EnterAdministratorCredentialsPrompt3",
         new PrefixedText("Enter your Examplecorp Account Username and Password to "+
            "verify your Administrator identity.  "+
            "The optional fields are useful when you administer a large number of sites/portals.","FCS0835")},
      {"EnterPrinterCredentialsPrompt",
         new PrefixedText("Enter your Examplecorp Account Username and Password or press Cancel to query for printer details anonymously.","FCS0835")},
      {"EnterDomainCredentialsPrompt",
         new PrefixedText("Enter your Network Domain Name, User ID and password to "+
            "verify your Administrator identity.","FCS0835")},
      {"UnableToPublishServerSettingsErr",
         new PrefixedText("There was an error trying to update the server settings,\n"+
            "possibly due to a lack of Internet connection, network congestion\n"+
            "or problems with the Examplecorp web site.  Please try this\n"+
            "operation again later.","FCS0836")},
      {"MustUnbindPrintersPrompt",
         new PrefixedText("You will be asked to provide your Examplecorp Account Username and Password \n"+
            "in order to unbind your destinations (from your old Serial Number).\n\nDo you wish to continue?","FCS0837")},
      {"IncompleteUserInfoErr",
         new PrefixedText("You have entered incomplete information - neither Username nor\n"+
            "Password may be blank.","FCS0844")},
      {"DuplicateUserErr",
         new PrefixedText("You have duplicated another Username.","FCS0845")},
      {"InvalidCredentialsWarning",
         new PrefixedText("You have entered invalid credentials.","FCS0846")},
      {"BadAbandonedLengthErr",
         new PrefixedText("You must enter a number between 1 and 168.","FCS0847")},
      {"GUIPasswordTooShortErr",
         new PrefixedText("The GUI Password must be at least 6 characters long.","FCS0850")},
      {"GUIPasswordWarning",
         new PrefixedText("If you enable the GUI Password, you will be required to provide the\n"+
            "GUI Password each time you wish to Start or Stop the "+
            AppEnvironment.getPdsName()+" or access the\n"+
            AppEnvironment.getPdsName()+" Settings or Queue Monitor Dialogs.\n\n"+
            "If you enable the GUI Password and you forget the Password, you will be\n"+
            "unable to access the GUI.\n\n"+
            "Do you wish to continue?","FCS0851")},
      {"GUIPasswordsMismatch",
         new PrefixedText("The GUI Passwords you have entered do not match.","FCS0852")},
      {"BadRetryLimitErr",
         new PrefixedText("You must enter a number between 1 and 100.","FCS0853")},
      {"BadRetryIntervalErr",
         new PrefixedText("You must enter a number between 1 and 999.","FCS0854")},
      {"AdminPasswordTooShortErr",
         new PrefixedText("The Password must be at least 6 characters long.","FCS0855")},
      {"AdminPasswordsMismatch",
         new PrefixedText("The Passwords you have entered do not match.","FCS0856")},
      {"SSLConfigErr",
         new PrefixedText("Unable to process SSL configuration data; please check your settings.","FCS0857")},
      {"ConfirmKeystoreResetPrompt",
         new PrefixedText("Are you sure you want to reset the SSL Keystore?","FCS0858")},
      {"PrintJobsMustBeRemoved",
         new PrefixedText("There are print requests for the printer you are removing from the system.\n"+
            "If you continue, these requests will automatically be removed from the system.  Note\n"+
            "that once a print request is removed from the system, it cannot be restored.","FCS0859")},
      {"UnableToRemovePrintJob",
         new PrefixedText("A problem was encountered when removing a print request from the system.\n\n"+
            "Would you like to retry this operation?","FCS0860")},
      {"UnableToRemovePrinter",
         new PrefixedText("At least one print request could not be removed for this printer, so this\n"+
            "printer cannot be removed from the system.","FCS0861")},
      {"InvalidAdminIDErr",
         new PrefixedText("The Username may not be blank.","FCS0865")},
      {"ProxyPasswordMismatchErr",
         new PrefixedText("The passwords you have entered do not match.","FCS0866")},
      {"SelectNetworkPrinterPrompt",
         new PrefixedText("Select one of the printers in the list and press the OK button, or press Cancel.","FCS0867")},
      {"UnableToLocatePrinters",
         new PrefixedText("Unable to locate any printers.","FCS0868")},
      {"UnableToLocateNetworkPrinters",new PrefixedText("Unable to locate network printers.  The following error message was obtained:","FCS0868")},
      {"ImportXMLFileFailed",
         new PrefixedText("A problem was encountered when trying to import your customization file.\n\n" +
            "Please check your Examplecorp Account credentials and try again.  If the problem persists,\n"+
            "please contact Examplecorp Support.",
            "FCS0870")},
      {"ImportXMLFileNoData",
         new PrefixedText("No customization data was found for the Examplecorp Account credentials provided.\n"+
            "Please check your credentials and try again.  If the problem persists, please contact\n"+
            "Examplecorp Support.",
            "FCS0921")},
      {"ImportXMLFileOK",
         new PrefixedText("Your customization file was imported successfully.","FCS0871")},
      {"ResetXMLFilePrompt",
         new PrefixedText("This will REMOVE ALL Printing Service printer information from\n"+
            "your Print Delivery Station.  It also resets your Serial Number.\n\n"+
            "Do you wish to continue?","FCS0872")},
      {"ResetXMLFileFailed",
         new PrefixedText("A problem was encountered when trying to reset the customization data.","FCS0873")},
      {"ResetXMLFileOK",
         new PrefixedText("Your customization data was reset successfully.","FCS0874")},
      {"PasswordTrimErr",
         new PrefixedText("The password you have specified contains leading or trailing space characters.\n"+
            "Such a password cannot be used with this system.  Please enter a password without leading or\n"+
            "trailing space characters.","FCS0876")},
      {"ChangeSerialNumberXMLErr",
         new PrefixedText("The Serial Number in the \"focus.xml\" customization file does not match the Serial\n"+
            "number already active in this "+AppEnvironment.getPdsName()+".  Are you sure you want to import\n"+
            "this \"focus.xml\" file?","FCS0877")},
      {"LocalListenerPortConflictErr",
         new PrefixedText("You must specify different ports for Local Listener Default Port,\n"+
            "Additional Port 1 and Additional Port 2.","FCS0878")},
      {"LocalListenerPortConflict2Err",
         new PrefixedText("You must specify different ports for Local Listener Default Port,\n"+
            "Additional Port 1 and Additional Port 2.  None of these may use the same\n"+
            "port as the LPD Server, which uses port 515.","FCS0878")},
      {"LocalListenerPortConflict3Err",
         new PrefixedText("You must specify different ports for Local Listener Default Port,\n"+
            "Additional Port 1, Additional Port 2 and the Remote Queue Monitor.","FCS0878")},
      {"CustomizationInfoLabel",
         new PrefixedText("Import your Serial Number and printer settings by clicking the Import Customization File button.\n\n"+
         "You must then enter the local port or network path (Local Name) for your printer(s) to connect them to your Printing Service.\n","FCS0879")},
      {"BadFailedLengthErr",
         new PrefixedText("You must enter a number between 0 and 999.","FCS0880")},
      {"InvalidSerialNumberNoAddUserWarning",
         new PrefixedText("You may not add a local user since you have not entered a valid serial number.","FCS0881")},
      {"SelectPortalPrompt",
         new PrefixedText("Your customization file has sections for more than one language.  Please select the "+
            "language you wish your customers/users to experience.","FCS0833")},
      {"BadPMSNotificationURLErr",
         new PrefixedText("You have entered invalid information.","FCS0883")},
      {"TestPrintJobOK",
         new PrefixedText("The test print job has been sent successfully.","FCS0884")},
      {"TestPrintJobFailed",
         new PrefixedText("The test print job has failed.  The log file may contain further details.","FCS0885")},
      {"MaxJobSizeLimitErr",
         new PrefixedText("You must enter a number between 1 and 512.","FCS0886")},
      {"DuplicateSollavikNumber",
         new PrefixedText("The Examplecorp ID you have specified appears to be associated with another\n"+
         "destination already configured on this server.  It appears that the ID of the\n"+
         "other destination has been changed on the Examplecorp Web site.  This data has\n"+
         "automatically been updated for the destination with the following Examplecorp ID:","FCS0889")},
      {"UpdatedSollavikName",
         new PrefixedText("The Examplecorp ID for the destination has been updated, due to changes\n"+
         "made on the Examplecorp Web site.  Please review the IDs of the destinations\n"+
         "carefully.","FCS0890")},
      {"ResolvedSollavikName",
         new PrefixedText("The Examplecorp ID for the destination has been updated with information\n"+
         "from the Examplecorp Web site.  Please review the IDs of the destinations carefully.","FCS0891")},
      {"ResolvedDuplicateErr",
         new PrefixedText("The Examplecorp ID you have specified appears to be associated with another\n"+
         "destination already configured on this server.  The destination's ID is:","FCS0892")},
      {"SelectSitePrompt",
         new PrefixedText("Your customization file has sections for more than one site, portal or server. "+
            " Please select the information you wish to import.","FCS0902")},
      {"MaxReprintsLimitErr",
         new PrefixedText("You must enter a number between 0 and 10.","FCS0906")},
      {"ReprintIntervalLimitErr",
         new PrefixedText("You must enter a number between 0 and 60.","FCS0907")},
      {"ConfirmReprintsFeature",
         new PrefixedText("This feature allows End Users or Operators and Adminstrators of this \n"+
            AppEnvironment.getPdsName()+" to reprint jobs that have already been printed.\n"+
            "This is useful for handling paper jams or other printer errors, without requiring\n"+
            "that the print job be re-generated.\n\n"+
            "Are you sure you wish to enable the Reprint feature?","FCS0908")},
      {"ConfirmProxyFeature",
         new PrefixedText("Use of an HTTP Proxy allows network traffic to be directed to a Proxy Server in\n"+
            "your network.\n\nAre you sure you wish to enable the HTTP Proxy feature?","FCS0910")},
      {"MustUnbindDestinationsFirst",
         new PrefixedText("The Serial Number cannot be removed when Printers or other destinations are configured.\n"+
            "The configured destinations will be removed automatically if you continue.\n\nDo you wish to continue?","FCS0913")},
      {"SSLCertificateCreatedOK",
         new PrefixedText("The SSL certificate was created successfully.","FCS0915")},
      {"SSLCertificateCreationErr",
         new PrefixedText("The SSL certificate was not created successfully.","FCS0916")},
      {"IncompleteCertificateInfoErr",
         new PrefixedText("You have entered incomplete information.","FCS0917")},
      {"BackupKeystorePrompt",
         new PrefixedText("The keystore file already exists.  Would you like to make a backup before proceeding?","FCS0918")},
      {"BackupKeystoreFailedErr",
         new PrefixedText("A problem was encountered trying to make a backup of the keystore file.  Please make a backup manually.","FCS0919")},
      {"DeleteKeystoreFailedErr",
         new PrefixedText("A problem was encountered trying to delete the keystore file.","FCS0920")},
      {"ImportXMLFileNoData",
         new PrefixedText("No customization data was found for the Examplecorp Account credentials provided.  Please check\n"+
            "your credentials and try again.  (Did you create your site using different credentials or has that\n"+
            "data already been imported to another instance of the software?)  If the problem persists, please\n"+
            "contact Examplecorp Support.","FCS0921")},
      {"SelectScanTypePrompt",
         new PrefixedText("Select whether to scan for Locally installed and/or Network Shared printers.","FCS0922")},
      {"ListenerCommunicationOK",
         new PrefixedText("Communication with the Remote Listener completed successfully.","FCS0928")},
      {"ListenerCommunicationFailed",
         new PrefixedText("Communication with the Remote Listener failed.","FCS0929")},
      {"RemoteListenerSuppliedMessage",new PrefixedText("The Remote Listener returned the following error message:")},
      {"CheckJobsCommunicationOK",
         new PrefixedText("Communication with the Check Jobs Service completed successfully.","FCS0930")},
      {"CheckJobsCommunicationFailed",
         new PrefixedText("Communication with the Check Jobs Service failed.","FCS0931")},
      {"InvalidSerialNumberError",
         new PrefixedText("The Serial Number you have entered is invalid.\nPlease check your data and try again.","FCS0932")},
      {"ConfirmOnDemandPollingOption",new PrefixedText(
         "Disabling Automatic Polling means that " + AppEnvironment.getPdsName() +
            " will check for\nand download new jobs only when triggered via the Focus API or the Remote Queue Monitor.\n\n" +
            "Are you sure you wish to disable the Automatic Polling feature?","FCS0933")},
      {"ReadOnlyConfigFileWarning",new PrefixedText(
         "The configuration file used by " + AppEnvironment.getPdsName() + " is marked READ ONLY\n" +
            "by the underlying Operating System.  Therefore, saving configuration changes\n" +
            "is not permitted.","FCS0934")},
      {"ConfirmDisableLocalSpooling",new PrefixedText(
         "Spooling print job data locally enhances data transfer reliability when\n" +
            "crossing the Internet and allows " + AppEnvironment.getPdsName() +
            " to receive jobs locally\n(via the Local Listener).\n\n" +
            "Are you sure you wish to disable local spooling of print job data?","FCS0935")},
      {"ConfirmCommDeployment",new PrefixedText(
            "Print Valet requires Serial Port communication resources (RXTXcomm) be deployed.\n"+
            "The required resources will be installed automatically if you continue.\n\n"+
            "Are you sure you wish to enable Print Valet?","FCS0936")},
      {"NoRemoteListenersWarning",new PrefixedText(
            "No Remote Listeners are enabled; automatic polling for jobs will be disabled."+
            "\n\nDo you wish to continue?","FCS0939")},
      {"DuplicatePrintValetErr",
            new PrefixedText("You have duplicated a Print Valet port already in the list.","FCS0940")},
      {"NoPrintersAssociatedWarning",
            new PrefixedText("You have not associated any printers with this Print Valet.  This will\n"+
            "prevent this Print Valet from being able to be used to manage any print jobs.\n\n"+
            "Do you wish to continue?","FCS0941")},
      {"AllPrintersAssociatedWarning",
            new PrefixedText("You have associated every printer with this Print Valet.\n\n"+
            "Would you like to change the configuration to All Printers?","FCS0942")},
      {"SuccessfullyLocatedProxyMessage",
         new PrefixedText("Successfully located a Web Proxy: \n\n","FCS0943")},
      {"SuccessfullyLocatedProxiesMessage",
         new PrefixedText("Successfully located Web Proxies: \n\n","FCS0943")},
      {"UnableToLocateProxyWarning",
            new PrefixedText("Unable to locate any Web Proxies at this time.  This could also mean that\n"+
            "a transparent proxy is active on your network or that a proxy is not required.","FCS0945")},
      {"InvalidXMPPServerNameErr",
         new PrefixedText("You have entered an invalid XMPP Server Name.","FCS0946")},
      {"InvalidXMPPPasswordErr",
         new PrefixedText("You have entered an invalid XMPP Password.","FCS0947")},
      {"InvalidPrintValetPortErr",
         new PrefixedText("You have entered an invalid Print Valet port name.","FCS0948")},
      {"InvalidEthernetPrintValetPortErr",
         new PrefixedText("You have entered an invalid Ethernet Print Valet port name.\n\n"+
         "For an Ethernet Print Valet, you must specify an IP Address or\n"+
         "DNS name and port number (e.g. 10.11.12.13:40).","FCS0948")},
      {"XMPPTestConnectionOK",
       new PrefixedText("XMPP test connection succeeded!","FCS0949")},
      {"XMPPTestConnectionFailedAuthentication",
         new PrefixedText("XMPP test connection failed due to an authentication error.  Please check your credentials and try again.","FCS0950")},
      {"XMPPTestConnectionFailed",
       new PrefixedText("XMPP test connection failed!","FCS0951")},
      {"XMPPTestConnectionDetailedMessage",
       new PrefixedText("\r\n\r\nThe following detailed error message was returned:\r\n\r\n")},
      {"InvalidXMPPServerName",
       new PrefixedText("The XMPP Server Name must be longer than zero characters!","FCS0952")},
      {"InvalidXMPPAccountID",
       new PrefixedText("The XMPP Account ID must be longer than zero characters!","FCS0953")},
      {"InvalidXMPPPassword",
       new PrefixedText("The XMPP Password must be longer than zero characters!","FCS0954")},
      {"PrintJobOutputDirectoryExistenceErr",
       new PrefixedText("The print job output directory you selected does not exist.\n"+
         "Do you wish to create it?","FCS0955")},
      {"PrintJobOutputDirectoryCreateErr",
       new PrefixedText("There was an error trying to create the print job output directory.","FCS0956")},
      {"InvalidLocalPrinterPortErr",
       new PrefixedText("You have specified an invalid local printer port.  Please check your data and try again.","FCS0957")},
      {"InvalidPortErr",
       new PrefixedText("You have specified an invalid port number.  Please check your data and try again.","FCS0958")},
      {"ZeroConfDiscoveryDisabledErr",
       new PrefixedText("ZeroConf Printer Discovery has been disabled; you cannot specify the ZeroConf printer scheme at this time.\n\n"+
       "Please check your data and try again.","FCS0959")},
      {"SomeSettingsUpdatesIgnoredWarning1",
       new PrefixedText("Printer configuration settings pertaining to Supported Data Formats could\n"+
       "not be applied to one of the selected printers (the targeted printer supports all\n"+
       "Data Formats.)  The remaining configuration updates have been applied.\n\n"+
       "Please review the configuration settings carefully before proceeding.","FCS0960")},
      {"SomeSettingsUpdatesIgnoredWarning2",
       new PrefixedText("Printer configuration settings pertaining to Supported Data Formats could\n"+
       "not be applied to two or more of the selected printers (the targeted printers support\n"+
       "all Data Formats.)  The remaining configuration updates have been applied.\n\n"+
       "Please review the configuration settings carefully before proceeding.","FCS0960")},
      {"ConfirmPDFWithoutDrPrint",new PrefixedText(
         "Enabling the application/pdf Data Format here will cause " +
            AppEnvironment.getPdsName() + "\n" +
            "to deliver such documents directly to the printer without using " +
            AppEnvironment.getDrPrintName() + ".\n\n" +
         "Are you sure you want to bypass " + AppEnvironment.getDrPrintName() +
            " for PDF documents?","FCS0961")},
      {"ConfirmPDFWithoutRenderingApp",new PrefixedText(
         "Enabling the application/pdf Data Format here will cause " +
            AppEnvironment.getPdsName() + "\n" +
            "to deliver such documents directly to the printer without using the installed Rendering Application.\n\n" +
         "Are you sure you want to bypass the Rendering Application for PDF documents?","FCS0961")},
      {"InstallLRSQHelperApplicationReminder",new PrefixedText(
         "The LRSQ Printer type requires that the LRS Queue Data Transmission Application " +
             "be installed before printing can succeed.\n\n" +
             "Please remember to install the LRS Queue Data Transmission Application before attempting to print to " +
             "this destination.","FCS0962")},
      {"BadQoSUpdateIntervalWarning",new PrefixedText("Please enter a value between 5 and 1440 minutes.","FCS0963")},
      {"BadQoSURLErr",new PrefixedText("You have entered invalid information.","FCS0964")},
   };

   /**
    * Returns the field itself, not a copy. A caller that writes into the returned array, or into
    * one of its rows, changes what every later call on the same instance returns. There is no
    * precondition on calling it. The result is never null, because the class assigns the field
    * only in its initializer and never reassigns it. Within a PrefixedText row, some codes are
    * shared: five credential prompts use FCS0835 and three port-conflict messages use FCS0878. Two
    * rows, RemoteListenerSuppliedMessage and XMPPTestConnectionDetailedMessage, are built with the
    * single-argument PrefixedText constructor and pass no code.
    */
   @Override
   public Object[][] getContents()
   {
      // Hands back the same array reference on every call. Its values were fixed when the instance
      // was constructed, so a later change in what AppEnvironment returns shows up only in a newly
      // created instance.
      return contents;
   }
}
