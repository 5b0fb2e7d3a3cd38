/*
 * Pulls portal customization from an upstream server over HTTP and writes it into the Director's
 * settings: text strings, logo, printers, listener hubs, XMPP and logging options.
 * importCustomizationData drives the flow: fetchSiteMap prompts for credentials and downloads the
 * site list, a site and server are chosen (by serial match, by dialog or as the first active
 * portal), fetchCustomizationFromWeb downloads that server's data to focus.xml, and
 * applyCustomization with importPortalSettings applies it. promptForCredentials fills the shared
 * credentials and serialNumber fields, and the static lastFetchFailed decides whether the dialog's
 * administrator credentials may be reused on the next prompt. Errors travel as exception messages
 * FAILURE, CANCELLED and NO DATA, which become return codes 0, 32768 and -1. A full import returns
 * 15, the sum of the bits 1 (logo), 2 (strings), 4 (serial) and 8 (printers).
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.ProxySettings;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.BoundDestination;
import com.sollavik.focus.common.destination.BoundDestination.BINDING_TYPE;
import com.sollavik.focus.common.destination.Destination.ANONYMITY_LEVEL;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;
import com.sollavik.focus.common.destination.DestinationFactory;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.director.remotequeuemonitor.MessageBundle;
import com.sollavik.focus.director.settings.portal.PortalInfo;
import com.sollavik.focus.director.settings.portal.PortalRoster;
import com.sollavik.focus.director.settings.portal.PrinterInfo;
import com.sollavik.focus.director.settings.portal.ServerInfo;
import com.sollavik.focus.director.settings.portal.SiteInfo;
import com.sollavik.focus.exceptions.ConfigKeyException;
import com.sollavik.serialnumber.SerialNumber;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

/**
 * Imports portal customization data, printers and settings from the upstream portal server.
 */
public class PortalCustomizationImporter
{
    /** Set when the last attempt to fetch the site list failed. */
    private static boolean lastFetchFailed = false;
    
	/** String key to distinguish empty Strings versus unspecified Strings. */
	private static final String EMPTY_STRING = "";

	/** Default XMPP server port number. */
	private static final int DEFAULT_XMPP_SERVER_PORT = 5222;

    /** Mapping of keys used in the RQMBundle to keys used in Portal. */
    public static final Map<String, String> portalTextKeys = new HashMap<String, String>();
    /**
     * Keys are message-bundle keys and values are the portal text keys they are read from;
     * importPortalStrings walks this map, so adding an entry here is all it takes to import
     * another string.
     */
    static
    {
        portalTextKeys.put("HomePageTitle", "HomePageTitle");
        portalTextKeys.put("HomePageWelcome", "HomePageWelcome");
        portalTextKeys.put("MemberLogInPrompt", "MemberLogInPrompt");
        portalTextKeys.put("PublicLogInPrompt", "PublicLogInPrompt");
        portalTextKeys.put("OperatorLogInPrompt", "OperatorLogInPrompt");
        portalTextKeys.put("MemberPageTitle", "MemberPageTitle");
        portalTextKeys.put("MemberPageWelcome", "MemberPageWelcome");
        portalTextKeys.put("MemberPageEmail", "MemberPageEmail");
        portalTextKeys.put("MemberPagePassword", "MemberPagePassword");
        portalTextKeys.put("MemberPagePasswordHint", "MemberPagePasswordHint");
        portalTextKeys.put("MemberPageBoilerplate", "MemberPageBoilerplate");
        portalTextKeys.put("MemberPageNote", "MemberPageNote");
        portalTextKeys.put("PublicPageTitle", "PublicPageTitle");
        portalTextKeys.put("PublicPageWelcome", "PublicPageWelcome");
        portalTextKeys.put("PublicPageEmail", "PublicPageEmail");
        // One of the entries whose portal key differs from the bundle key: the print-reference
        // label is read from the portal's releaseCodeLabel text.
        portalTextKeys.put("PublicPagePrintReference", "releaseCodeLabel");
        portalTextKeys.put("PublicPageEmailBoilerplate", "PublicPageEmailBoilerplate");
        portalTextKeys.put("PublicPagePrintRefBoilerplate1", "PublicPagePrintRefBoilerplate1");
        portalTextKeys.put("PublicPagePrintRefBoilerplate2", "PublicPagePrintRefBoilerplate2");
        portalTextKeys.put("PublicPageFindButtonLabel", "PublicPageFindButtonLabel");
        portalTextKeys.put("PublicPageNote1", "PublicPageNote1");
        portalTextKeys.put("PublicPageNote2", "PublicPageNote2");
        portalTextKeys.put("OperatorPageTitle", "OperatorPageTitle");
        portalTextKeys.put("OperatorPageWelcome", "OperatorPageWelcome");
        portalTextKeys.put("OperatorPageUserID", "OperatorPageUserID");
        portalTextKeys.put("OperatorPagePassword", "OperatorPagePassword");
        portalTextKeys.put("OperatorPagePasswordHint", "OperatorPagePasswordHint");
        portalTextKeys.put("OperatorPageBoilerplate", "OperatorPageBoilerplate");
        portalTextKeys.put("OperatorPageNote", "OperatorPageNote");
        portalTextKeys.put("QueueMonitorPageTitle", "QueueMonitorPageTitle");
        portalTextKeys.put("QueueMonitorPageWelcome", "QueueMonitorPageWelcome");
        portalTextKeys.put("QueueMonitorPageCurrentOperator", "QueueMonitorPageCurrentOperator");
        portalTextKeys.put("QueueMonitorPageSortNote", "QueueMonitorPageSortNote");
        portalTextKeys.put("QueueMonitorPageSelectNote", "QueueMonitorPageSelectNote");
        portalTextKeys.put("PortalURL", "portalUrl");
        portalTextKeys.put("QueueMonitorPageHelp", "QueueMonitorPageHelp");
        portalTextKeys.put("QueueMonitorPageLogout", "QueueMonitorPageLogout");
        portalTextKeys.put("QueueMonitorPageJobs", "QueueMonitorPageJobs");
        portalTextKeys.put("QueueMonitorPageOf", "QueueMonitorPageOf");
        portalTextKeys.put("QueueMonitorPagePrevious", "QueueMonitorPagePrevious");
        portalTextKeys.put("QueueMonitorPageNext", "QueueMonitorPageNext");
        portalTextKeys.put("QueueMonitorPageReference", "QueueMonitorPageReference");
        portalTextKeys.put("QueueMonitorPageSize", "QueueMonitorPageSize");
        portalTextKeys.put("QueueMonitorPageTime", "QueueMonitorPageTime");
        portalTextKeys.put("QueueMonitorPagePages", "QueueMonitorPagePages");
        portalTextKeys.put("QueueMonitorPagePrinterid", "QueueMonitorPagePrinterid");
        portalTextKeys.put("QueueMonitorPageOwner", "QueueMonitorPageOwner");
        portalTextKeys.put("QueueMonitorPageStatus", "QueueMonitorPageStatus");
        portalTextKeys.put("QueueMonitorPageJobid", "QueueMonitorPageJobid");
        portalTextKeys.put("QueueMonitorPageRefresh", "QueueMonitorPageRefresh");
        portalTextKeys.put("QueueMonitorPagePrint", "QueueMonitorPagePrint");
        portalTextKeys.put("QueueMonitorPageDelete", "QueueMonitorPageDelete");
        portalTextKeys.put("QueueMonitorPagePause", "QueueMonitorPagePause");
        portalTextKeys.put("QueueMonitorPageFinishNote", "QueueMonitorPageFinishNote");
        portalTextKeys.put("QueueMonitorPageHistoryNote", "QueueMonitorPageHistoryNote");
        portalTextKeys.put("QueueMonitorPageHistoryTime", "QueueMonitorPageHistoryTime");
        portalTextKeys.put("QueueMonitorPageHistoryTimes", "QueueMonitorPageHistoryTimes");
        portalTextKeys.put("SubmitJob", "SubmitJob");
        portalTextKeys.put("PrivacyReleaseMemb", "PrivacyReleaseMemb");
        portalTextKeys.put("PrivacyReleaseNonMemb", "PrivacyReleaseNonMemb");
        portalTextKeys.put("AvailableHere", "AvailableHere");
        portalTextKeys.put("SecureLogin", "SecureLogin");
        portalTextKeys.put("PrintDeliveryStation", "PrintDeliveryStation");
        portalTextKeys.put("MainPage", "MainPage");
        portalTextKeys.put("TimeOut", "TimeOut");
        portalTextKeys.put("LogOut", "LogOut");
        portalTextKeys.put("NoJobs", "NoJobs");
        portalTextKeys.put("PublicPageFindButtonAltText", "PublicPageFindButtonAltText");
        portalTextKeys.put("OperatorPageLoginButtonAltText", "OperatorPageLoginButtonAltText");
        portalTextKeys.put("MemberPageLoginButtonAltText", "MemberPageLoginButtonAltText");
        portalTextKeys.put("MainPageMemberLoginButtonAltText", "MainPageMemberLoginButtonAltText");
        portalTextKeys.put("MainPagePublicLoginButtonAltText", "MainPagePublicLoginButtonAltText");
        portalTextKeys.put("MainPageOperatorLoginButtonAltText", "MainPageOperatorLoginButtonAltText");
        // Both banner colour keys read the same portal value, so after an import they always hold
        // identical text.
        portalTextKeys.put("BannerColour", "primary");
        portalTextKeys.put("BannerBorderColour", "primary");
        portalTextKeys.put("BannerTextColour", "primaryText");
    }
    
    
    /** Credentials collected by User. */
    private Credentials credentials = null;

    
    /** Serial Number collected by User. */
    private String serialNumber = null;

    
	/**
	 * Constructor.
	 * 
	 */
	public PortalCustomizationImporter() 
	{
	}

	
	/**
	 * @return the last set credentials
	 */
	public Credentials getCredentials() 
	{
		// Stays null until promptForCredentials has recovered or collected credentials during a
		// fetch.
		return credentials;
	}
	
	
	/**
	 * Import customization data from the portal server.
	 * 
	 * @return the result of the operation
	 */
	public int importCustomizationData()
	{
		// Return codes: 0 means failure, -1 means no data or no matching site or server, 32768
		// means cancelled by the user, and any other value is the bitmask from
		// importPortalSettings, where 15 is full success.
		int rc = 0;
		
		try
		{
			Map<String, SiteInfo> siteMap = null;
			try
			{
		        // Besides returning the groups, this call prompts for credentials and sets
		        // serialNumber, which the serial matching below depends on.
		        siteMap = fetchSiteMap();
		        lastFetchFailed = false;
			}
			catch (Exception e)
			{
				String msg = e.getMessage();
				// The error kind is read from the exception message; FAILURE and NO DATA set
				// lastFetchFailed so the next prompt won't fall back to the dialog's administrator
				// credentials, while CANCELLED leaves the flag as it was.
				if (msg.indexOf("FAILURE") > -1)
				{
					rc = 0;
					lastFetchFailed = true;
					return rc;
				}
				if (msg.indexOf("CANCELLED") > -1)
				{
		    		rc = 32768;
					return rc;
				} 
				if (msg.indexOf("NO DATA") > -1)
				{
		    		rc = -1;
		    		lastFetchFailed = true;
					return rc;
	    		}

		        // Any other message also counts as a failed fetch; the rethrow reaches the outer
		        // catch, which logs it and returns 0.
		        lastFetchFailed = true;
	    		throw e;
			}

	        try 
	        {
	        	PortalInfo activeSite = null;
	        	ServerInfo activeServer = null;
				// More than one entry across all active portals means there is a real choice to
				// make; with one entry the active portal is taken directly.
				if (hasMultipleSites(siteMap))
				{
					// With a known serial the site and server are chosen without asking; each
					// finder returns null when the serial matches no entry or more than one entry.
					if (serialNumber != null && serialNumber.length() > 0)
					{
						activeSite = findPortalMatchingSerial(siteMap);
						activeServer = findSiteMatchingSerial(siteMap);
					}
					// The list dialog is shown only when the serial match did not yield both a
					// site and a server.
					if (activeSite == null || activeServer == null)
					{
						SiteListDialog sld = new SiteListDialog(DirectorSettingsDialog.getInstance(), siteMap);
						sld.setVisible(true);
						// Any button other than the first one counts as cancelling the whole
						// import.
						if (sld.buttonPressed != 0)
					    {
					    	rc = 32768;
							return rc;
					    }
		    			
						activeSite = sld.getSelectedServer();
						activeServer = sld.getSelectedPrinter();
					}
	        	}
	        	else
	        	{
	        		// Single-choice path: the first active portal, then the first value of its
	        		// entries map, which is the only entry when hasMultipleSites returned false.
	        		activeSite = findActivePortal(siteMap);
	        		if (activeSite != null)
	        		{
		    			Iterator<ServerInfo> it = activeSite.getEntries().values().iterator();
		    			activeServer = it.next();
	        		}

	        		// With no active portal the user is warned and the cancel code is returned,
	        		// not the failure code.
	        		if (activeServer == null)
	        		{
	        			Logger.log(Level.FINE, "Couldn't find an active Portal!");
	    				JOptionPane.showMessageDialog(
	    		    			DirectorSettingsDialog.getInstance(),
	    		    			DirectorSettings.getUIStrings().getString("ImportXMLFileNoData"),
	    		    			AppEnvironment.getPdsName(),
	    		    			JOptionPane.WARNING_MESSAGE);
	    				rc = 32768;
	    				return rc;
	        		}
	        	}
	        	
				// Downloads the customization for the chosen server's serial; the reader it
				// returns reads focus.xml as UTF-8.
				Reader reader = fetchCustomizationFromWeb(activeServer.getSerialNumber());
				
				PortalRoster parseResult = new PortalRoster();
		        // The second parse fills a fresh roster with groups and a separate printer map,
		        // which applyCustomization receives as independent arguments.
		        TextUtil.parse(reader, parseResult);

				// The site name is used as a key into the freshly parsed groups, so the chosen
				// portal must also appear in the second download.
				rc = applyCustomization(parseResult.getGroups(), parseResult.getPrinters(), activeSite.getName(), activeServer.getSerialNumber());
				// Any result other than full success or a user cancel, including 0 and -1, makes
				// the session forget its remembered credentials so the next import asks again.
				if (rc != 15 && rc != 32768)
				{
					DirectorSettingsDialog.getInstance().session.setLastTransaction((Credentials)null);
				}
			}
			catch (Exception e)
		    {
				// Same message-to-code mapping as above, but lastFetchFailed is not touched
				// because the site list itself was fetched.
				String msg = e.getMessage();
				if (msg.indexOf("FAILURE") > -1)
				{
					rc = 0;
					return rc;
				}
				else if (msg.indexOf("CANCELLED") > -1)
				{
		    		rc = 32768;
					return rc;
				} 
				else if (msg.indexOf("NO DATA") > -1)
				{
		    		rc = -1;
					return rc;
	    		}

				// Unclassified exceptions go to the outer catch.
				throw e;
			}
		}
		catch (Exception e)
	    {
			// Every unclassified exception ends here: it is logged, remembered credentials are
			// cleared, and the import reports failure with 0.
			Logger.log(Level.FINER, "PrintingPortalXMLFetcher.importCustomizationData() caught Exception: " + 
							e.getClass().getName() + " - " +	e.getMessage());
			
			DirectorSettingsDialog.getInstance().session.setLastTransaction((Credentials)null);
			rc = 0;
		}
		finally
		{
	        // The downloaded focus.xml is kept only when logging is at FINER or more detailed, so
	        // it can be inspected; otherwise it is removed on every exit path, including the early
	        // returns.
	        if (!AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
	        {
	            try
	            {
		        	File xmlFile = new File(AppEnvironment.getProgramDataDirectory(), "focus.xml");
		            // A failed delete is ignored; a stale file is also removed at the start of
		            // each download attempt.
		            xmlFile.delete();
	            }
	            catch (Throwable t)
	            {
	            }
	        }
		}
		
		return rc;
	}

	 
	// Test whether the active sites hold more than one entry in total
	private boolean hasMultipleSites(Map<String, SiteInfo> siteMap)
	{
		// Sums entry counts over active portals only and stops once the total passes 1; for
		// example two active portals with one entry each give 2 and return true, while a null map
		// or inactive portals give false.
		if (siteMap != null)
		{
			int count = 0;
			for (Iterator<SiteInfo> nit = siteMap.values().iterator(); nit.hasNext();)
			{
				SiteInfo pg = nit.next();
				if (pg.getSites() != null)
				{
					for (Iterator<PortalInfo> sit = pg.getSites().values().iterator(); sit.hasNext();)
					{
						PortalInfo ps = sit.next();
						if (ps != null && ps.isActive())
						{
							if (ps.getEntries() != null)
							{
								count += ps.getEntries().size();
							}
						}
						if (count > 1)
						{
							return true;
						}
					}
				}
				if (count > 1)
				{
					return true;
				}
			}
			
			if (count > 1)
			{
				return true;
			}
		}
		
		return false;
	}
		

	// Search the collection of sites for one that is active 
	private PortalInfo findActivePortal(Map<String, SiteInfo> siteMap)
	{
		// Returns the first active portal in the iteration order of the group and site maps, or
		// null when none is active or the map is null.
		if (siteMap != null)
		{
			for (Iterator git = siteMap.values().iterator(); git.hasNext();)
			{
				SiteInfo pg = (SiteInfo)git.next();
				if (pg.getSites() != null)
				{
					for (Iterator sit = pg.getSites().values().iterator(); sit.hasNext();)
					{
						PortalInfo ps = (PortalInfo)sit.next();
						if (ps != null && ps.isActive())
						{
							return ps;
						}
					}
				}
			}
		}

		return null;
	}
	
	
	// Search the collection of sites for the single site holding an entry with the PDS's Serial Number
	private PortalInfo findPortalMatchingSerial(Map<String, SiteInfo> siteMap)
	{
		// Every portal is searched, active or not, and the serial must match exactly, case
		// included; a match in two entries gives count 2 and a null result, so ambiguity is
		// settled by the dialog.
		int count = 0;
		PortalInfo activeSite = null;
		
		for (Iterator git = siteMap.values().iterator(); git.hasNext();)
		{
			SiteInfo pg = (SiteInfo)git.next();
			
			for (Iterator sit = pg.getSites().values().iterator(); sit.hasNext();)
			{
				PortalInfo ps = (PortalInfo)sit.next();
				
				for (Iterator eit = ps.getEntries().values().iterator(); eit.hasNext();)
				{
					ServerInfo pe = (ServerInfo)eit.next();
					if (pe.getSerialNumber().equals(serialNumber))
					{
						count++;
						activeSite = ps;
					}
				}
			}
		}
		
		if (count > 1)
		{
			activeSite = null;
		}
		
		return activeSite;
	}
	

	// Search the collection of sites for the single entry with the PDS's Serial Number
	private ServerInfo findSiteMatchingSerial(Map<String, SiteInfo> siteMap)
	{
		// Same walk as findPortalMatchingSerial but returns the matching entry; the two counts
		// always agree, so both results are either set or null together.
		int count = 0;
		ServerInfo activeServer = null;
		
		for (Iterator git = siteMap.values().iterator(); git.hasNext();)
		{
			SiteInfo pg = (SiteInfo)git.next();
			
			for (Iterator sit = pg.getSites().values().iterator(); sit.hasNext();)
			{
				PortalInfo ps = (PortalInfo)sit.next();
				
				for (Iterator iterator = ps.getEntries().values().iterator(); iterator.hasNext();)
				{
					ServerInfo pe = (ServerInfo)iterator.next();
					if (pe.getSerialNumber().equals(serialNumber))
					{
						count++;
						activeServer = pe;
					}
				}
			}
		}
		
		if (count > 1)
		{
			activeServer = null;
		}
		
		return activeServer;
	}


	/**
	 * Looks up the chosen portal and server again in the second download, replaces that server's
	 * printers, applies its settings, and, when multi-language support is on, imports strings and
	 * logos for every active or fallback portal of the group. Returns -1 when the portal or serial
	 * is not found, otherwise the bitmask from importPortalSettings.
	 */
	private int applyCustomization(Map<String, SiteInfo> sites, Map<String, PrinterInfo> printers, String siteKey, String serialNumber)
	{
		// Only the first group of the roster is used, so the roster must hold at least one group.
		SiteInfo pg = sites.values().iterator().next();
		PortalInfo activeSite = pg.getSites().get(siteKey);
		
		if (activeSite == null)
		{
			return -1;
		}

		ServerInfo activeServer = null;
		for (Iterator iterator = activeSite.getEntries().values().iterator(); iterator.hasNext();)
		{
			ServerInfo pe = (ServerInfo)iterator.next();
			if (pe.getSerialNumber().equals(serialNumber))
			{
				activeServer = pe;
				break;
			}
		}
		
		if (activeServer == null)
		{
			return -1;
		}
		
		// The server's printer map is replaced wholesale by the downloaded printers, so printers
		// missing from the download are dropped from it.
		activeServer.getPrinters().clear();
		activeServer.getPrinters().putAll(printers);
		
    	// This result is what the method returns; the language steps below do not change it.
    	int result = importPortalSettings(activeSite, activeServer);
        
        // Only import print valet data if the Portal is enabled for multiple languages
        
        String newLangList = "";
        if (isPortalPrintValetEnabled())
        {
        	for (Iterator sit = pg.getSites().values().iterator(); sit.hasNext();)
			{
				// Each portal in the group is a language variant; its locale decides which bundle
				// its strings and logo go to.
				PortalInfo ls = (PortalInfo)sit.next();
        	
				// Only active or fallback sites provide Print Valet data.
				if ((ls.isActive() || ls.isFallback()))
				{
	    			String localeString = ls.getLocale();
	    			// An unrecognized locale is only logged; its strings are still imported under
	    			// that locale name.
	    			if (LocaleUtils.isLocaleName(localeString) == false)
	    			{
	    	    		Logger.log(Level.CONFIG, "ImportCustomizationTask has encountered unsupported localeString value: " + 
	    	    				localeString + "; this locale cannot be fully supported by this version of the software.");
	    			}
	    			
	    			// Store the corporate logo
	    			
	    	    	ls.storeLogo("corporateLogo", AppEnvironment.getProgramDataDirectory());
	    	    	
	    			// The stored logo's filename is recorded per locale so each language shows its
	    			// own logo.
	    			String corpLogoFileName = ls.getValue("corporateLogo");
	    			if (corpLogoFileName != null)
	    			{
	    				MessageBundle.getInstance().putString(localeString, "CorporateLogoFilename", corpLogoFileName);
	    			}
				
	    			// Builds a semicolon-terminated list, for example en_US; then en_US;fr_FR;
	    			// after two portals.
	    			newLangList += localeString + ";";			
	    			
	    	    	// The tab receives the growing list after each portal; the final complete list
	    	    	// is set again below.
	    	    	PrintValetTab.getInstance().setDisplayableLanguages(newLangList);
	    			
	    			// Its boolean result is not checked here; the logo and strings bits come only
	    			// from importPortalSettings.
	    			importPortalStrings(ls);			    				
				}
			}
        }
        
        // The list stays empty when multi-language support is off or no portal is active or
        // fallback; the chosen portal's locale is then the only language.
        if (newLangList == null || newLangList.equals(EMPTY_STRING))
        {
        	newLangList = activeSite.getLocale();
        }

        // Make sure the list ends with a separator
        if (!newLangList.endsWith(";"))
        {
        	// For example en_US becomes en_US; so the stored value always ends with a separator.
        	newLangList += ";";
        } 

        // The chosen portal's locale becomes the default language, and the list is written to both
        // the tab and the config store before the message bundle is saved.
        PrintValetTab.getInstance().setDefaultLanguage(activeSite.getLocale());
        PrintValetTab.getInstance().setDisplayableLanguages(newLangList);
    	ConfigManager.getStore().setStringValue(ConfigSettings.rqmDisplayableLanguages, newLangList);
        MessageBundle.getInstance().save();

    	return result;
	}
		
	
    /**
     * Applies one portal's settings through a settings session and adds a bit to the result for
     * each step that succeeds: 1 for the logo, 2 for strings, 4 for the serial, 8 for printers.
     * Returns -1 for a null site, 0 for an entry without a serial, and 32768 when the user refuses
     * a serial change.
     */
    private int importPortalSettings(PortalInfo site, ServerInfo server)
    {
    	String msg;
    	if (site == null)
    	{
    		msg = "Import of customization data failed; no active Portal found?!";
    		Logger.log(Level.FINE, msg);
    		return -1;
    	}

    	// The session holds the original settings and an editable copy; every change below goes
    	// into the copy, and the original is used for comparisons such as keys, personality and
    	// printer rebinding.
    	SettingsSession session = new SettingsSession();	
		DirectorSettings originalSettings = session.originalSettings;
		DirectorSettings newSettings = session.editedSettings;
    	// The proxy flag is saved first because resetting defaults for a new personality would
    	// otherwise lose the user's proxy choice.
    	boolean proxyEnabled = newSettings.httpProxyEnabled;

        newSettings.personality = server.getPersonality();
    	// Defaults are reset only when the personality actually changes, compared without regard
    	// to case.
    	if (!(newSettings.personality.equalsIgnoreCase(originalSettings.personality)))
    	{
    		newSettings.setDefaultsForPersonality();
    		newSettings.httpProxyEnabled = proxyEnabled; 		
    	}

    	// Cached printers are dropped and the import tab is refreshed before any printers are
    	// bound.
    	PrinterListTab.getInstance().clearCachedPrinters();
    	ImportSettingsTab.getInstance().displaySettings(newSettings);
    	
    	// Falls back to en_US only for recording the logo filename here; importPortalStrings uses
    	// the portal's own locale unchanged.
    	String locale = site.getLocale();
		if (locale == null || locale.length() == 0)
		{
			locale = "en_US";
		}

        int finalResult = 0;
        
    	// Store the corporate logo, since we have it

    	boolean result = site.storeLogo("corporateLogo", AppEnvironment.getProgramDataDirectory());
    	
		String corpLogoFileName = site.getValue("corporateLogo");
		if (corpLogoFileName != null)
		{
			MessageBundle.getInstance().putString(locale, "CorporateLogoFilename", corpLogoFileName);
		}

		
    	// A logo problem is logged but does not stop the import; only bit 1 is left unset.
    	if (result)
    	{
    		finalResult++;
    	}
    	else
    	{
    		msg = "Import of customization data failed due to a problem handling the logo graphic.";
    		Logger.log(Level.FINE, msg);
    	}
		
        // Store the text strings

        result = importPortalStrings(site);
        
        // importPortalStrings always returns true, so bit 2 is always added.
        if (result)
    	{
    		finalResult += 2;
    	}
    	else
    	{
    		msg = "Import of customization data failed due to a problem handling the portal text strings.";
    		Logger.log(Level.FINE, msg);
    	}
		
        // Import the portion of settings specific to this PDS

        String tmpSerialNumber = server.getSerialNumber();
        if (tmpSerialNumber == null)
        {
        	tmpSerialNumber = "";
        }

        // Normalizes the serial, for example " ab12 " becomes "AB12", before it is compared and
        // stored.
        tmpSerialNumber = tmpSerialNumber.toUpperCase().trim();

        // Without a serial the method returns 0 before the security, printer and listener steps,
        // discarding the bits gathered so far.
        boolean snValid = (tmpSerialNumber.length() > 0);
        if (!snValid)
        {
        	msg = "Import file does not contain a Serial Number; import cannot proceed!";
        	Logger.log(Level.WARNING, msg);
        	return 0;
        }
		
		// Generate an RSA key pair if the encryption panel is enabled and no keys exist
		if (newSettings.enableEncryptionPanel)
		{
			// A new RSA key pair is generated only when either stored key string equals NULL
			// ignoring case; existing keys are kept and the policy set to Optionally.
			if (needsNewKeys(originalSettings))
			{
				SecurityTab.getInstance().generateRSAKeyPair();
			}
			else
			{
				SecurityTab.getInstance().setEncryptionPolicy("Optionally");
			}
			
			// Copies the security tab's state, including any new keys, back into the edited
			// settings.
			SecurityTab.getInstance().collectSettings(newSettings);
		}

		
		// Process Serial Number: if changing, rebind Printers
        
    	if (newSettings.directorSerialNumber.equalsIgnoreCase("NONE") 
    			|| newSettings.directorSerialNumber.equalsIgnoreCase(""))
    	{	
    		// No serial number at the Director; store the value and continue
    		newSettings.directorSerialNumber = tmpSerialNumber;
			// Adopting a serial when none was set counts as success for bit 4 without asking the
			// user.
			SecurityTab.getInstance().loadSettings(newSettings);
    		finalResult += 4;
    	}
    	else
        {
        	// This comparison is case-sensitive against the uppercased import serial, so a stored
        	// serial that differs only in case is treated as a change and prompts the user.
        	if (newSettings.directorSerialNumber.equals(tmpSerialNumber)) 
        	{
        		// Serial Numbers are the same; continue
        		finalResult += 4;
        	}
        	else
        	{
        		// Serial Number is different; ask the user before rebinding the Printers
        		Logger.log(Level.FINER, "Serial Number changed!");
    			int n = JOptionPane.showOptionDialog(
    					DirectorSettingsDialog.getInstance(),
    					DirectorSettings.getUIStrings().getString("ChangeSerialNumberXMLErr"),
    					AppEnvironment.getPdsName(),
    					JOptionPane.YES_NO_OPTION,
    					JOptionPane.QUESTION_MESSAGE,
    					null,
    					null,
    					null);
    			// Any answer other than YES, including closing the dialog, cancels the import with
    			// 32768.
    			if (n != 0 /*YES*/)
    			{
    				// Serial Number change canceled by this point
                	msg = "Customization import cancelled by User.";
    				Logger.log(Level.FINE, msg);
                	return 32768;
    			}

    			newSettings.directorSerialNumber = tmpSerialNumber;
    			SecurityTab.getInstance().loadSettings(newSettings);

    			// OK to change Serial Number and Printers' binding
    			Logger.log(Level.FINER, "Serial Number change accepted by User, about to rebindPrinterList");

    			// Rebinding uses both the original and edited settings and runs before the new
    			// printer list is imported.
    			DirectorSettingsDialog.getInstance().rebindDestinationList(originalSettings, newSettings, "Printer");

    			Logger.log(Level.FINER, "Serial Number changed; rebindPrinterList done.");
    			finalResult += 4;
        	}
        }
    	
    	// Paired with revertPending after the printer loop, so the pending state is saved while
    	// printers are bound.
    	session.savePending();

        boolean printerSuccess = true;
        
        int printerCount = 0;
        
        // For each Printer to be bound, get the detailed info
        
        Map printers = server.getPrinters();
        
        // Iterating a sorted copy of the keys processes printers in key order, which keeps the LPT
        // numbers assigned below repeatable.
        for (Iterator iterator = new TreeMap(printers).keySet().iterator(); iterator.hasNext();)
		{
			String key = (String)iterator.next();
			
			PrinterInfo pe = (PrinterInfo)printers.get(key);
			// Printers meant for another serial are skipped and do not advance printerCount.
			if (pe.isForSerial(tmpSerialNumber) == false)
			{
				continue;
			}
			
			String printerName = pe.getName();
			
			// Printers with no name, an empty name or the literal text null are skipped.
			if (printerName == null || printerName.length() == 0 || printerName.equals("null"))
			{
				continue;
			}
			
			// The printer number serves as a second key for matching existing printers.
			String printerID = pe.getNumber();
			
	        String printerOp = "ADD";

	        List plist = newSettings.printerList;
	        Printer newPrinter = null;
	        boolean matchFound = false;
	        Printer oldPrinter = null;
	        int oldIdx = -1;

	        // look through the old list to see if this printer already exists
    		for (int idx = 0, sz = plist.size(); idx < sz; idx++)
    		{
	    		// The first existing printer matching either the name or the number wins.
	    		oldPrinter = (Printer)plist.get(idx);

	    		if (oldPrinter.matchesPrinter(printerName) || 
	    				oldPrinter.matchesPrinter(printerID))
	    		{
	    			matchFound = true;
	    			oldIdx = idx;
	    			break;
	    		}
    		}
	        
    		String newPort = null;
			// An existing printer is modified in place and keeps its device, so its port stays the
			// same.
			if (matchFound)
    		{
				printerOp = "MODIFY";
    			newPort = oldPrinter.device;
    		}
    		else
    		{
    			// We need to find a new LPTx to bind this printer to
        		if (pe.getDevice() == null || pe.getDevice().length() <= 0)
        		{
		    		// A new printer without a device gets the first free LPT port starting at
		    		// printerCount+1; for example with printerCount 2 and LPT3 taken, LPT3
		    		// conflicts and LPT4 is used.
		    		for (int offset = 0; offset < Integer.MAX_VALUE; offset++)
		    		{
		    			newPort = "LPT" + Integer.toString(printerCount+1+offset).trim();
		    			boolean conflicted = false;
		        		for (Iterator it = plist.iterator(); it.hasNext();)
		        		{
		        			Printer lp = (Printer)it.next();
		        			if (lp.device.equals(newPort))
		        			{
		        				conflicted = true;
		        				break;
		        			}
		        		}
		        		if (!conflicted)
		        		{
		        			break;
		        		}
		    		}
        		}
        		else
        		{
        			// The printer specified a device/port to use
        			newPort = pe.getDevice();
        		}
    		}

    		// Create and initialize the Printer
    		newPrinter = DestinationFactory.createPrinterWithBrowsing(newPort, false);
    		// The new printer object replaces any matched one, so every field must be filled here
    		// or copied from the old printer below.
    		newPrinter.sollavikName = printerName;
    		newPrinter.sollavikNumber = printerID;
    		newPrinter.device = newPort;     	    		
    		copyEncryptionSettings(newPrinter, newSettings);

            // Privacy, anonymity and binding type come from the portal only when the server
            // enables each control; otherwise they are AUTO, NONE and EXCLUSIVE.
            newPrinter.privacyPrintingScheme = ServerSettings.getEnablePrinterPrivacyControl() 
            				? pe.getPrivacy() : PRIVACY_LEVEL.AUTO;
            newPrinter.anonymityLevel = ServerSettings.getEnablePrinterAnonymityControl() 
    						? pe.getAnonymity() : ANONYMITY_LEVEL.NONE;
            newPrinter.bindingType = ServerSettings.getEnablePrinterBindingType() 
						? pe.getBindingType() : BINDING_TYPE.EXCLUSIVE;
    		newPrinter.isColour = pe.isColour();
           	
        	// Save the Media Size information
        	newPrinter.mediaSizes = pe.getMediaSizes();

        	// Save the Duplexing information
        	newPrinter.duplexing = pe.getDuplexing();
        	
    		// A modified printer keeps its bound state, reprint settings and IPP authentication
    		// type; a new one takes reprint enablement from the server setting.
    		if (matchFound)
    		{
    			newPrinter.bound = oldPrinter.bound;
    			newPrinter.enableReprints = oldPrinter.enableReprints;
    			newPrinter.maxReprints = oldPrinter.maxReprints;
    			newPrinter.reprintInterval = oldPrinter.reprintInterval;
    			newPrinter.ippServerAuthenticationType = oldPrinter.ippServerAuthenticationType;	    			    			    			
    		}
    		else
    		{
    			newPrinter.enableReprints = ServerSettings.getEnableReprintsControls();
    		}

    		int rc;
	        // The loop repeats only when bindDestination returns a code other than 0, 1, 2 or 3;
	        // each of those four codes breaks out.
	        do
	        {
	            Logger.log(Level.FINER, "About to bind newPrinter with name: " + newPrinter.sollavikName);
	            
	    		rc = DirectorSettingsDialog.getInstance().bindDestination(newPrinter, newSettings, printerOp, true);
	    		Logger.log(Level.FINER, "bind newPrinter completed with result: " + rc);
	    		// Code 3 stops the whole printer import, while codes 1 and 2 mark failure but let
	    		// the next printer be tried.
	    		if (rc == 3)
	    		{
	    			// Stops the whole import of printers
	    			printerSuccess = false;
	    			break;
	    		}
	    		else if (rc == 0)
	    		{
	    			//Looks like success; add the new Printer to the Director's Printer list
	    			newPrinter.bound = true;
	    			
	                // A new printer is added as a table row only if no listed printer has the same
	                // name, compared without regard to case.
	                if (!printerOp.equals("MODIFY"))
	                {
	                    //See if this printer is already present (based on sollavikName)
			    		boolean found = false;
	    		        List list = newSettings.printerList;
	    		        for (int idx = 0, sz = list.size(); idx < sz; idx++)
	    		        {
	    		            Printer p = (Printer)list.get(idx);
	    		            if (p.sollavikName.equalsIgnoreCase(newPrinter.sollavikName))
	    		            {
	    		                //Printer is already present in the list, for some reason
	    		            	found = true;
	    		                break;
	    		            }
	    		        }
	    		        
	                    if (!found)
				    	{
	                    	PrinterListTab.getInstance().getTableModel().addRow(newPrinter);
				    	}
	                }
	                else
	                {
	                	// A modified printer replaces the old entry at the same index in both the
	                	// settings list and the table.
	                	plist.set(oldIdx, newPrinter);
	                	PrinterListTab.getInstance().getTableModel().setRow(oldIdx, newPrinter);
	                }	    			
	    			break;
	    		}
	    		else if (rc == 1)
				{
					printerSuccess = false;
					break;
				}
	    		else if (rc == 2)
				{
					printerSuccess = false;
					break;
				}
	        }
	        while (true);
    		
    		// Leaves the outer printer loop too, so the remaining printers are not bound.
    		if (rc == 3)
    		{
    			break;
    		}
    		
			// Counts every printer that reached binding, failed or not, which moves the starting
			// LPT number for the next new printer.
			printerCount++;
		}		
        
        session.revertPending();

        // Bit 8 requires every attempted binding to succeed.
        if (printerSuccess)
        {
        	finalResult += 8;
        }
    	else
    	{
    		msg = "Import of customization data failed due to a problem binding a printer.";
    		Logger.log(Level.FINE, msg);
    	}
		
        // Both values are optional portal texts; a missing value leaves the current setting
        // unchanged.
        String notificationURL = site.getTexts().getValue("PMSUrl1");
        String pmsBlindJobNotifications = site.getTexts().getValue("pmsBlindJobNotice");
        
        if (notificationURL != null)
        {
        	newSettings.pmsNotificationURL = notificationURL;
        }
        
        boolean enablePMSPanel = false;

        try
        {
            // If the flag can't be read the panel counts as hidden, and notifications then stay
            // off.
            enablePMSPanel = ConfigManager.getStore().getBoolean(ConfigSettings.enablePMSPanel);
        }
        catch (Throwable t)
        {
            // Something is wrong -- default to hidden
        }                

    	if (pmsBlindJobNotifications != null)
    	{
    		// Blind-job notifications are enabled only when the panel is enabled and the portal
    		// says pds, ignoring case.
    		newSettings.enablePMSNotification = enablePMSPanel ? pmsBlindJobNotifications.equalsIgnoreCase("pds") : false;
    	}
        
    	if ((notificationURL != null) || (pmsBlindJobNotifications != null))
    	{
    		// The log tab is reloaded only when one of the notification values arrived.
    		DirectorLogTab.getInstance().loadSettings(newSettings);
    	}
		
        // Only a positive integer replaces the polling rate; for example 30 sets 30, while 0, -5
        // or text is ignored.
        String hubPollingInterval = site.getTexts().getValue("hubInterval");
        if (hubPollingInterval != null && hubPollingInterval.length() > 0)
        {	
        	try
        	{
        		int pollingInterval = Integer.parseInt(hubPollingInterval);
        		if (pollingInterval > 0)
        		{
        			newSettings.pollingRate = pollingInterval;
        		}
        	}
        	catch (NumberFormatException nfe)
        	{
        		
        	}
        }
        
        
        // Store the Listener (Hub) data 
        
        int hubCount = 0;
        
        // Index -1 reads the unsuffixed keys such as hubURL, and 0 to 9 read hubURL0 to hubURL9,
        // giving up to eleven hubs.
        for (int hubIndex = -1; hubIndex < 10; hubIndex++)
        {
        	String tmpHubURLKey = indexedKey("hubURL", hubIndex);
        	String tmpHubPWKey = indexedKey("hubPassword", hubIndex);
        	String tmpHubPortKey = indexedKey("checkJobsPort", hubIndex);
        	
            String tmpHubURL = site.getTexts().getValue(tmpHubURLKey);
            String tmpHubPW = site.getTexts().getValue(tmpHubPWKey);
        	String tmpHubPort = site.getTexts().getValue(tmpHubPortKey);
            
            // An index without a URL is skipped and leaves no slot behind.
            if (tmpHubURL == null || tmpHubURL.length() == 0)
            {
            	continue;
            }

    		int cjsPort = Integer.valueOf(tmpHubPort);

			RemoteListenerSettings rls = null;
    		// The unsuffixed hub updates the current listener settings object, keeping fields the
    		// portal doesn't send; indexed hubs start from new objects.
    		if (hubIndex == -1)
    		{
    			rls = newSettings.getRemoteListener();
    		}
    		else
    		{
    			rls = new RemoteListenerSettings();
    		}
    		if (rls == null)
    		{
    			rls = new RemoteListenerSettings();
    		}

    		// The first hub found clears the list, so imported hubs replace the old ones; if no
    		// hub URL is present the list is left as it was.
    		if (hubCount == 0 /* first hub */)
    		{
    			newSettings.remoteListenerList.clear();
    		}

    		UrlParser urlParser = null;
    		try
    		{
    			// For example an https URL without a port gives SSL on and port 443, an http one
    			// gives port 80, and any path is appended to the host address.
    			urlParser = new UrlParser(tmpHubURL);
    			
				rls.useSsl = urlParser.getScheme().equalsIgnoreCase("https");

	    		int port = urlParser.getPort();
	    		if (port < 0)
	    		{
	    			port = urlParser.getScheme().equalsIgnoreCase("https") ? 443 : 80;
	    		}
				rls.hostPort = port;
				rls.hostAddress = urlParser.getHost();

				if (urlParser.getPath() != null && urlParser.getPath().length() > 0)
				{
					rls.hostAddress += urlParser.getPath();
				}
    		}
    		catch (Exception e)
    		{
    			// ignore a malformed url
    		}
			
			// An empty password keeps whatever the settings object already held.
			if (tmpHubPW != null && tmpHubPW.length() > 0)
			{
				rls.password = tmpHubPW;
			}
			
			// A positive check-jobs port turns the check on; zero or negative turns it off.
			if (cjsPort > 0)
			{
				rls.checkJobsPort = cjsPort;
				rls.checkJobsEnabled = true;
			}
			else
			{
				rls.checkJobsEnabled = false;
			}
			
			// Hubs fill consecutive slots whatever their key indexes; for example hubURL and
			// hubURL3 land in slots 0 and 1.
			newSettings.remoteListenerList.set(hubCount, rls);
			hubCount++;
        }
		
        // XMPP values are applied only for personalities that use the XMPP listener, and only when
        // a server name is given.
        if (newSettings.personalityUsesXMPPListener())
        {
        	String tmpServerName = site.getTexts().getValue("xmppServerName");
        	String tmpServerPort = site.getTexts().getValue("xmppServerPort");
        	String tmpServerPW =  site.getTexts().getValue("xmppServerPassword");
        	
            if (tmpServerName != null)
            {
            	newSettings.xmppServerName = tmpServerName;
            	try
            	{
            		// A missing or non-numeric port, including a null value, falls back to the
            		// default XMPP port 5222.
            		newSettings.xmppServerPort = Integer.parseInt(tmpServerPort);
            	}
            	catch (NumberFormatException nfe)
            	{
            		newSettings.xmppServerPort = DEFAULT_XMPP_SERVER_PORT;
            	}
            	
            	// A missing password falls back to a fixed default.
            	newSettings.xmppPassword = tmpServerPW == null ? "password" : tmpServerPW;
            }
        }
        
        // The listener tab stores the hub and XMPP values gathered above.
        ListenerCommunicationTab.getInstance().saveSettings(newSettings);
		
        // Print logging is turned on only when the panel is enabled in configuration and the
        // portal value is true, ignoring case.
        String printLoggingEnabled = site.getTexts().getValue("localLogging");
    	if (printLoggingEnabled != null)
    	{
            boolean enablePrintLoggingPanel = false;

        	try
            {
                enablePrintLoggingPanel = ConfigManager.getStore().getBoolean(ConfigSettings.enablePrintLoggingPanel);
            }
            catch (Throwable t)
            {
    	        // Something is wrong -- default to hidden
            }                

            newSettings.enablePrintLogging = enablePrintLoggingPanel ? printLoggingEnabled.equalsIgnoreCase("true") : false;
            
        	DirectorLogTab.getInstance().setPrintLogEnabled(newSettings.enablePrintLogging);
        	
            // The directory is applied only when the localLogging value is present as well.
            printLoggingEnabled = site.getTexts().getValue("localLoggingDir");
    		if (printLoggingEnabled != null)
    		{
            	newSettings.printLoggingDirectory = printLoggingEnabled;
        		DirectorLogTab.getInstance().setPrintLogDirectory(printLoggingEnabled);
        	}
    	}
		
        String debugLogLevel = site.getTexts().getValue("debugLoggingLevel");
    	// Unknown level names are ignored completely, including their directory.
    	if (debugLogLevel != null && Level.isValidLevel(debugLogLevel))
    	{
            boolean enableDebugLoggingPanel = false;

        	try
            {
                enableDebugLoggingPanel = ConfigManager.getStore().getBoolean(ConfigSettings.enableDebugLogPanel);
            }
            catch (Throwable t)
            {
    	        // Something is wrong -- default to hidden
            }                

    		// The level is applied only when the debug log panel is enabled, but the directory
    		// below is applied either way.
    		if (enableDebugLoggingPanel)
        	{
            	newSettings.logLevel = debugLogLevel;
        		DirectorLogTab.getInstance().setLogLevel(debugLogLevel);
        	}
        	
            debugLogLevel = site.getTexts().getValue("debugLoggingDir");
    		if (debugLogLevel != null)
    		{
            	newSettings.logDir = debugLogLevel;
        		DirectorLogTab.getInstance().setDebugLogDirectory(debugLogLevel);
        	}
    	}
        
        String localeString = site.getLocale();
		// A locale that can't be converted leaves all language settings as they were.
		if (LocaleUtils.toLocale(localeString) != null)
		{
			// Every print valet port gets the portal's locale as its default language.
			for (Iterator it = newSettings.printValetList.iterator(); it.hasNext();)
			{
				((PrinterPortConfig)it.next()).defaultLanguage = localeString;
			}
			
			PrintValetTab.getInstance().setDefaultLanguage(localeString);
			
			// Only update the displayableLanguages if multiple languages
			// are not enabled. If they are, we will have to load others
			// and those will throw off the currently selected language
			
			if (isPortalPrintValetEnabled() == false)
			{
				PrintValetTab.getInstance().setDisplayableLanguages(localeString);
			}
		}
					
		// Anything short of all four bits is logged as a failure, though the partial bitmask is
		// still returned.
		if (finalResult != 15)
		{
			msg = "Import of customization data failed!";
		}
		else
		{
			msg = "Import of customization data succeeded!";            			
		}
		
		Logger.log(Level.FINE, msg);
        return finalResult;
    }
	
	
	/**
	 * Either key still holding the NULL placeholder, in any case, means a fresh key pair is
	 * needed.
	 */
	private boolean needsNewKeys(DirectorSettings settings)
	{
		return settings.rsaPrivateKeyString.equalsIgnoreCase("NULL") ||
			   settings.rsaPublicKeyString.equalsIgnoreCase("NULL");
	}
	
	
	// Copy the site's text strings into the message bundle for the site's locale
	
	private boolean importPortalStrings(PortalInfo site)
	{
		// Walks every bundle key, reads its mapped portal text and stores non-empty values under
		// the portal's locale; missing or empty texts leave the existing bundle value, and the
		// method always returns true.
		Set<String> keys = portalTextKeys.keySet();
		
		for (Iterator iterator = keys.iterator(); iterator.hasNext();)
		{
			String rqmBundleKey = (String)iterator.next();
			String portalKey = portalTextKeys.get(rqmBundleKey);
			
			String rqmBundleValue = site.getTexts().getValue(portalKey);
			
			if (rqmBundleValue != null && !rqmBundleValue.equals(EMPTY_STRING))
			{
				MessageBundle.getInstance().putString(site.getLocale(), rqmBundleKey, rqmBundleValue);
			}
		}
			
		return true;
	}
	
	// Appends the index to the key, unless the index is -1
	private static String indexedKey(String base, int index)
	{
		// For example ("hubURL", 3) gives hubURL3 and ("hubURL", -1) gives hubURL.
		StringBuilder tmp = new StringBuilder(base);
		if (index == -1)
		{
			// no append
		}
		else
		{
			tmp.append(Integer.toString(index));
		}
		return tmp.toString();
	}
	
	
	private void copyEncryptionSettings(BoundDestination dest, DirectorSettings src)
	{
			dest.encryptionPolicy = src.encryptionPolicy;
			// The public key string is converted with the platform's default charset.
			dest.setRsaPublicKey(src.rsaPublicKeyString.getBytes());
	}
	
	
		
	/**
	 * Download the site list from the upstream server.
	 * 
	 * @return the map of portal groups, never empty.
	 */
	private Map<String, SiteInfo> fetchSiteMap() throws Exception
	{
		// Reads the endpoint and HTTP credentials from configuration, prompts for portal
		// credentials, requests the site list and parses it into groups. Every failure is turned
		// into FAILURE, an empty result into NO DATA, and a cancelled prompt passes CANCELLED
		// through.
		Logger.log(Level.FINEST, "This is getSiteMap()");
		
		String httpUserID = null;
		String httpPassword = null;
		String queueMonitorConfigURL = "https://portal.example/system/portals/pds.xml.jsp";
		String clientSwUidStr = null;
		
		try 
		{
			ConfigSettings settings = ConfigManager.getStore();
			
			httpUserID = settings.getString(ConfigSettings.urlUserID);
			httpPassword = settings.getString(ConfigSettings.urlPassword);
			
			queueMonitorConfigURL = settings.getString(ConfigSettings.queueMonitorConfigURL);
			clientSwUidStr = ConfigManager.getStore().getString(ConfigSettings.clientSWUID);
		}
		catch (ConfigKeyException e) 
		{
			Logger.log(Level.FINER, e.getMessage(), e);
			// A missing configuration key shuts the application down instead of continuing with
			// defaults.
			AppEnvironment.shutdown(false);
		}
		
		Logger.log(Level.FINEST, "getLogo URL is: " + queueMonitorConfigURL);
		
		Credentials cred = null;
		
		if (cred == null)
		{
			// When the Director has no serial the prompt runs with validateOnly set, so the dialog
			// appears even if credentials are already known and the user can enter a serial.
			promptForCredentials(SecurityTab.getInstance().isSerialNumberUnset());
		}
		else
		{
			credentials = cred;
			promptForCredentials(SecurityTab.getInstance().isSerialNumberUnset());
		}
		
	    Logger.log(Level.FINER, "credentials returned are: " + credentials.username);
	    
		StringBuilder queryBuilder = new StringBuilder(64);
		
		queryBuilder.append("client_sw_name=" + AppEnvironment.getInstance().getProductCodeName());
		queryBuilder.append("&client_sw_ver=" + AppEnvironment.getInstance().getFullVersion());
		if (clientSwUidStr != null && clientSwUidStr.length() > 0)
		{
			queryBuilder.append("&client_sw_uid=" + clientSwUidStr);
		}
		// Both credential values are URL-encoded as UTF-8 so special characters survive the query
		// string.
		queryBuilder.append("&credentials=" + URLEncoder.encode(String.valueOf(credentials.username), "UTF-8"));
		queryBuilder.append("&password=" + URLEncoder.encode(credentials.password, "UTF-8"));
		
		// Without a serial the full property list is requested; with one, PdsSN narrows the reply
		// to that serial.
		if (serialNumber == null || serialNumber.length() == 0)
		{
			queryBuilder.append("&propertyList=true");
		}
		else
		{
			queryBuilder.append("&PdsSN=" + URLEncoder.encode(serialNumber, "UTF-8"));
		}
		String query = queryBuilder.toString();
		
		String url = queueMonitorConfigURL + "?" + query;
		
        SettingsSession session = new SettingsSession();
        ProxySettings httpProxySettings = null;
		if (AppEnvironment.isDirectorGui())
		{
		      try
		      {
	                DirectorSettings dsFile = new DirectorSettings();
	                dsFile.load();
	                		        
	                DirectorSettings dsDialog = DirectorSettingsDialog.getInstance().collectSettings();
	                		        
	                if (dsFile.proxySettingsChanged(dsDialog))
	                {    
	                	if (dsDialog.httpProxyEnabled)
	                	{
		                	httpProxySettings = new ProxySettings();
		                	httpProxySettings.setProxyEnabled(dsDialog.httpProxyEnabled);
		                	httpProxySettings.setProxyAuthEnabled(dsDialog.httpProxyAutoDiscoveryEnabled);
		                	httpProxySettings.setProxyUrl(dsDialog.httpProxyURL);
		                	httpProxySettings.setProxyPort(dsDialog.httpProxyPort);
		                	httpProxySettings.setProxyUser(dsDialog.httpProxyUserName);
		                	httpProxySettings.setProxyPassword(dsDialog.httpProxyPassword);
	                	}
	                }
		      }
		      catch (Throwable t)
		      {
					Logger.log(Level.FINER, 
							"PrintingPortalXMLFetcher.getSiteMap() caught Throwable: " + 
						t.getClass().getName() + " - " +	t.getMessage());
		      }
		}
		// Paired with revertPending in the finally block, so the pending state is saved for the
		// duration of the request.
		session.savePending();
		
		HttpClient httpClientHandler = null;

        String msg;
        Map<String, SiteInfo> siteMap;
        
        try 
		{
			// The query goes both into the URL and as a separate argument to the client.
			httpClientHandler = new HttpClient(url, query);
			httpClientHandler.setUsername(httpUserID);
			httpClientHandler.setPassword(httpPassword);
			
			// Read timeout of 300000 ms, that is five minutes.
			httpClientHandler.setReadTimeout(300000);
			httpClientHandler.connect();
			
			Logger.log(Level.FINER, "During PrintingPortalXMLFetcher.getSiteMap(), got HTTP Response Code: " + 
					httpClientHandler.getResponseCode());

			// Any status other than 200 is reported as FAILURE, which the catch below passes on
			// unchanged.
			if (httpClientHandler.getResponseCode() != 200)
			{
	            msg = "While downloading site list, received unexpected HTTP response code: " + 
	            	httpClientHandler.getResponseCode();
	            Logger.log(Level.CONFIG, msg);
	            Logger.log(Level.CONFIG, "Please check your Administrator credentials and try again.");

				throw new Exception("FAILURE");
			}
				
			byte[] data = httpClientHandler.readReplyData();
		    Logger.log(Level.FINER, "PrintingPortlXMLFetcher.getSiteMap() got reply data, length: " + data.length);

		    //We are done with the connection; clean up the handler
		    HttpUtil.cleanupHandler(httpClientHandler);
		    
		    // And now for the actual parsing
		    ByteArrayInputStream bais = new ByteArrayInputStream(data);
		    
		    // The first line must be an XML declaration; HTML error pages and similar replies are
		    // rejected as FAILURE.
		    String tmp = HttpUtil.readLine(bais);
		    if (!(tmp.startsWith("<?xml version=\"1.0\" encoding=")))
			{
	            msg = "PrintingPortalXMLFetcher.getSiteMap() got non-XML response: " + new String(data);
	            Logger.log(Level.FINER, msg);
	            
				msg = "While downloading site list, did not obtain XML data.";
	            Logger.log(Level.CONFIG, msg);
	            Logger.log(Level.CONFIG, "Please check your Administrator credentials and try again.");
	            
		        throw new Exception("FAILURE");
			}
		    
		    // The declared encoding decodes the rest of the bytes; the declaration line itself has
		    // already been consumed.
		    String encoding = extractXmlEncoding(tmp);

		    BufferedReader reader = new BufferedReader(new InputStreamReader(bais, encoding));
		    
			PortalRoster parseResult = new PortalRoster();
	        TextUtil.parse(reader, parseResult);
	    
			Logger.log(Level.FINER, "Looks like success; storing User Credentials for later use this session.");

			// Remembering the credentials after a successful parse lets later prompts reuse them
			// through the transaction registry.
			DirectorSettingsDialog.getInstance().session.setLastTransaction(credentials);

			siteMap = parseResult.getGroups();
			
			DirectorSettingsDialog.getInstance().session.setLastTransaction(credentials);
		} 
		catch (Exception e)
		{
			// Every exception, including the FAILURE thrown above, is turned into FAILURE; only
			// the others are logged, and remembered credentials are cleared either way.
			if (!e.getMessage().equals("FAILURE"))
			{			
				msg = "Downloading site list, caught exception: " + e.getClass().getName() + ": " + e.getMessage();
				Logger.log(Level.FINE, msg);
			}

			DirectorSettingsDialog.getInstance().session.setLastTransaction((Credentials)null);
			throw new Exception("FAILURE");
		} 
		finally 
		{
			HttpUtil.cleanupHandler(httpClientHandler);
			session.revertPending();
		}

		// An empty or null map becomes NO DATA, so a successful return always holds at least one
		// group.
		if (siteMap != null && siteMap.size() != 0)
		{
			return siteMap;
		}

		throw new Exception("NO DATA");
	}
	
	/**
	 * Extracts the encoding attribute from this string.
	 * 
	 * <xxx encoding="value">
	 * 
	 * Defaults to ISO-8859-1 if it cannot be parsed successfully.
	 * 
	 * @param str the string to parse
	 * @return the encoding name
	 */
	private String extractXmlEncoding(String str)
	{
	    // For example, a declaration with encoding="UTF-8" gives UTF-8; a missing attribute or a
	    // missing opening or closing double quote gives ISO-8859-1.
	    if (str == null)
	    {
	    	return "ISO-8859-1";
	    }
	    
	    int eq = str.indexOf("encoding=");
	    if (eq == -1)
	    {
	    	return "ISO-8859-1";
	    }
	    
	    // The search starts at encoding= so the first double quote found is the one opening its
	    // value.
	    int first = str.indexOf("\"", eq);
	    if (first == -1)
	    {
	    	return "ISO-8859-1";
	    }
	    
	    int last = str.indexOf("\"", first+1);
	    if (last == -1)
	    {
	    	return "ISO-8859-1";
	    }
	    
	    return str.substring(first+1, last);
	}
	
	/**
	 * Download the customization data from the upstream server.
	 * 
	 * @return a reader on the downloaded data.
	 */
	private Reader fetchCustomizationFromWeb(String serialNumber) throws Exception
	{
		// Makes up to ten attempts. Each one writes a UTF-8 copy of the reply to focus.xml with
		// its own XML declaration and then returns a reader on that file; after ten failures
		// remembered credentials are cleared and FAILURE is thrown.
		Logger.log(Level.FINER, "This is getCustomizationFromWeb()");
		
		String httpUserID = null;
		String httpPassword = null;
		String queueMonitorConfigURL = "https://portal.example/system/portals/pds.xml.jsp";
		String clientSwUidStr = null;
		
		try 
		{
			ConfigSettings settings = ConfigManager.getStore();
			
			httpUserID = settings.getString(ConfigSettings.urlUserID);
			httpPassword = settings.getString(ConfigSettings.urlPassword);
			
			queueMonitorConfigURL = settings.getString(ConfigSettings.queueMonitorConfigURL);
			clientSwUidStr = ConfigManager.getStore().getString(ConfigSettings.clientSWUID);
		}
		catch (ConfigKeyException e) 
		{
			Logger.log(Level.FINER, e.getMessage(), e);
			AppEnvironment.shutdown(false);
		}
		
		Logger.log(Level.FINEST, "getLogo URL is: " + queueMonitorConfigURL);
		
		// With validateOnly false the dialog appears only when no credentials are known yet.
		promptForCredentials(false);
		
		Logger.log(Level.FINER, "credentials returned are: " + credentials.username);
		
		StringBuilder queryBuilder = new StringBuilder(64);

		queryBuilder.append("client_sw_name=" + AppEnvironment.getInstance().getProductCodeName());
		queryBuilder.append("&client_sw_ver=" + AppEnvironment.getInstance().getFullVersion());
		if (clientSwUidStr != null && clientSwUidStr.length() > 0)
		{
			queryBuilder.append("&client_sw_uid=" + clientSwUidStr);			
		}
		queryBuilder.append("&credentials=" + URLEncoder.encode(String.valueOf(credentials.username), "UTF-8"));
		queryBuilder.append("&password=" + URLEncoder.encode(credentials.password, "UTF-8"));
		// The serial here is the chosen server's parameter, not the serialNumber field set by the
		// prompt.
		if (serialNumber != null && !serialNumber.equals(""))
		{
			queryBuilder.append("&PdsSN=")
			.append(URLEncoder.encode(serialNumber, "UTF-8"));
		}
		
		String query = queryBuilder.toString();
		

        StringBuilder sb = new StringBuilder(64);
		sb.append(queueMonitorConfigURL);
		sb.append("?");
		sb.append(query);
		String url = sb.toString();
		
        SettingsSession session = new SettingsSession();
        ProxySettings httpProxySettings = null;
		if (AppEnvironment.isDirectorGui())
		{
		      try
		      {
	                DirectorSettings dsFile = new DirectorSettings();
	                dsFile.load();
	                		        
	                DirectorSettings dsDialog = DirectorSettingsDialog.getInstance().collectSettings();
	                		        
	                if (dsFile.proxySettingsChanged(dsDialog))
	                {    
	                	if (dsDialog.httpProxyEnabled)
	                	{
		                	httpProxySettings = new ProxySettings();
		                	httpProxySettings.setProxyEnabled(dsDialog.httpProxyEnabled);
		                	httpProxySettings.setProxyAuthEnabled(dsDialog.httpProxyAutoDiscoveryEnabled);
		                	httpProxySettings.setProxyUrl(dsDialog.httpProxyURL);
		                	httpProxySettings.setProxyPort(dsDialog.httpProxyPort);
		                	httpProxySettings.setProxyUser(dsDialog.httpProxyUserName);
		                	httpProxySettings.setProxyPassword(dsDialog.httpProxyPassword);
	                	}
	                }
		      }
		      catch (Throwable t)
		      {
					Logger.log(Level.FINER, 
							"PrintingPortalXMLFetcher.getCustomizationFromWeb() caught Throwable: " + 
						t.getClass().getName() + " - " +	t.getMessage());
		      }
		}
		// Saved once before the attempts; each attempt's finally block calls revertPending.
		session.savePending();
		

		HttpClient httpClientHandler;
		String msg;

		// Loop to retry in case of network glitches.
		for (int attempt = 0; attempt < 10; attempt++) 
		{
			msg = "Downloading customization data, attempt: " + (attempt+1);
            Logger.log(Level.FINE, msg);
            
            httpClientHandler = null;

	    	File customizationFile = new File(AppEnvironment.getProgramDataDirectory(), "focus.xml");
	        // A leftover file from an earlier attempt or import is removed first; if it survives,
	        // this is only logged and the file is overwritten.
	        if (customizationFile.exists())
	        {
	            Logger.log(Level.FINER, "The customization data file already exists; we will attempt to delete it.");
	            FileUtils.deleteFile(customizationFile);
            	customizationFile = new File(AppEnvironment.getProgramDataDirectory(), "focus.xml");
	        }
	        if (customizationFile.exists())
	        {
	            Logger.log(Level.FINER, "The customization data file still exists!");
	        }
	        // Open an output file for the incoming data
			Writer writer = new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(customizationFile), "UTF-8"), 32768);

			try 
			{
				writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

			    httpClientHandler = new HttpClient(url, query);
				httpClientHandler.setUsername(httpUserID);
				httpClientHandler.setPassword(httpPassword);
				
				httpClientHandler.setReadTimeout(300000);
				httpClientHandler.connect();
			    
			    FilterInputStream is = null;
			    
			    // Content encoding 2 is gzip
			    if (httpClientHandler.getContentEncoding() == 2)
			    {
			    	 is = new GZIPInputStream(httpClientHandler.getInputStream(), 32768);
			    }
			    else
			    {
			    	is = new BufferedInputStream(httpClientHandler.getInputStream(), 32768);
			    }
						    
			    // Consumes the server's own declaration line, which is replaced by the UTF-8 one
			    // already written, and takes the encoding from it.
			    String tmp = HttpUtil.readLine(is);
			    String encoding = extractXmlEncoding(tmp);

			    Reader isReader = new BufferedReader(new InputStreamReader(is, encoding), 32768);
			    
			    char[] buffer = new char[1024];
			    
			    int count = 0;
			    // Characters are decoded with the server's encoding and written back as UTF-8, so
			    // the file always matches its declaration.
			    while (-1 != (count = isReader.read(buffer)))
			    {
			    	if (count > 0)
			    	{
			    		writer.write(buffer, 0, count);
			    	}
			    }
			    
			    isReader.close();

			    // Close the file
			    writer.close();
			    // Nulling the writer after closing it keeps the finally block from closing it a
			    // second time.
			    writer = null;
				
				Logger.log(Level.FINER, "Looks like success; storing User Credentials for later use this session.");
				
				DirectorSettingsDialog.getInstance().session.setLastTransaction(credentials);
				        
	            msg = "Download of customization data appears to have succeeded; preparing to import...";
	            Logger.log(Level.FINE, msg);
	            

				// The return happens inside the try, so the finally block still cleans up the
				// handler and reverts the session first.
				return readCustomizationFromFile();
	        }
	        catch (Exception e) 
	        {
				// A failed attempt is only logged and the loop tries again at once with no delay.
				msg = "Downloading customization data, caught exception: " + e.getClass().getName() + ": " + e.getMessage();
				Logger.log(Level.FINE, msg);
			} 
	        finally 
			{
	            if (writer != null)
	            {
		            try 
		            {
		            	writer.close();
					} 
		            catch (Exception e1) 
					{
					}	                
	            }
	            
	            //We are done with the connection; clean up the handler
	            HttpUtil.cleanupHandler(httpClientHandler);
				session.revertPending();
			}
	    }
	    
	    DirectorSettingsDialog.getInstance().session.setLastTransaction((Credentials)null);
	    throw new Exception("FAILURE");
	}
	
	
	private Reader readCustomizationFromFile()
			throws FileNotFoundException, UnsupportedEncodingException
	{
		Logger.log(Level.FINEST, "This is getCustomizationFromFile()");
		
		// The caller owns the returned reader and must close it; UTF-8 matches the encoding the
		// download loop writes.
		File file = new File(AppEnvironment.getProgramDataDirectory(), "focus.xml");
		InputStream is = new FileInputStream(file);
		Reader isReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 32768);
		return isReader;
	}


    private void promptForCredentials(boolean validateOnly) throws Exception
    {
		// Fills credentials and serialNumber from, in order, the field, the registry's last
		// transaction, the dialog's non-default administrator account and the settings' serial,
		// then shows the membership dialog when validateOnly is set or credentials are still
		// missing. Throws CANCELLED if the user backs out.
		TransactionRegistry registry = DirectorSettingsDialog.getInstance().session;
		
		// Retrieve last transaction if available
		if (credentials == null)
		{
			// The registry's last transaction, stored under the empty key, is reused only when no
			// credentials are held yet.
			credentials = registry.getTransaction("");
		}

		try
		{
			DirectorSettings dsDialog = DirectorSettingsDialog.getInstance().collectSettings();
			// The administrator account from the settings dialog is used only when the last fetch
			// didn't fail and it is not the default account.
			if (lastFetchFailed == false && credentials == null)
			{
				if (!Credentials.checkDefaultAdmin(dsDialog.administratorID, dsDialog.administratorPassword))
				{
					credentials = new Credentials(dsDialog.administratorID, dsDialog.administratorPassword);	
				}
			}
			
			// A Director serial of NONE, in any case, is treated as no serial at all.
			serialNumber = (dsDialog.directorSerialNumber.equalsIgnoreCase("NONE")) ? null : dsDialog.directorSerialNumber;

    	}
		catch (Throwable t)
        {
		}
		
		boolean serialNumberChanged = false;
		
		// With validateOnly false and credentials known, the dialog is skipped entirely.
		while (validateOnly || credentials == null)
		{
			String[] labels = new String[]
			{
				DirectorSettings.getUIStrings().getString("SerialNumberLabel")
			};
            MembershipInfoDialog mid = new MembershipInfoDialog(
            		DirectorSettingsDialog.getInstance(), labels);
            
            mid.addEntryKeyListener(0);
            
            if (credentials != null)
            {
	            mid.setMembershipId(credentials.username);
	            mid.setPassword(credentials.password);
            }
            
            // The serial field is shown read-only at first and becomes editable, focused and
            // selected only after an invalid serial was entered.
            if (serialNumber != null)
            {
			            mid.setEntryValue(DirectorSettings.getUIStrings().getString("SerialNumberLabel"), serialNumber);
			            mid.setEntryEditable(DirectorSettings.getUIStrings().getString("SerialNumberLabel"), serialNumberChanged);
	
			            if (serialNumberChanged)
			            {
			                mid.entryFields[0].requestFocus();
			                mid.entryFields[0].selectAll();
			            }
            }
            
            mid.setVisible(true);
            // Button 1 accepts the entry; 2, 3 and any other button throw CANCELLED.
            if (mid.buttonPressed == 1)
            {
                credentials = mid.getCredentials();
                serialNumber = mid.getEntryValue(DirectorSettings.getUIStrings().getString("SerialNumberLabel"));
                // An empty serial is stored as null so callers only need a null check.
                if (serialNumber != null && serialNumber.length() == 0)
                {
                    serialNumber = null;
                }
                if (serialNumber != null)
                {
	     	        // An invalid serial shows an error and repeats the dialog with the field
	     	        // editable, while the credentials just entered are kept.
	     	        if (!SerialNumber.verify(serialNumber))
	     	        {
	     	            JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), 
	     	                        DirectorSettings.getUIStrings().getString("InvalidSerialNumberError"),
	     	                        AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);                    
	     	            serialNumberChanged = true;
	     	            continue;
	     	        }	     	            
                }
            }
            else if (mid.buttonPressed == 2 || mid.buttonPressed == 3)
            {
                throw new Exception("CANCELLED");	
            }
            else
            {
            	Logger.log(Level.FINER, "got unexpected button press: " + mid.buttonPressed);
	            throw new Exception("CANCELLED");	
            }

            // One accepted pass ends the loop, so validateOnly shows the dialog once rather than
            // repeatedly.
            break;
        }
    }

    public static boolean isPortalPrintValetEnabled()
    {
        //
        // Determine whether to show Print Valet panel
        //
        boolean enableRQMPanel = false;
        // Reads the multi-language flag from the config store; any failure counts as disabled.
        try
        {
            ConfigSettings settings = ConfigManager.getStore();
            enableRQMPanel = settings.getBoolean(ConfigSettings.enableRQMMultiLang);
        }
        catch (Throwable t)
        {
            // Something is wrong -- default to hidden
        }
        
        return enableRQMPanel;
    }
}
