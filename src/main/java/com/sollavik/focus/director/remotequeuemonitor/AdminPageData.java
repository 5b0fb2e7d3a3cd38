/*
 * Builds the XML the admin console pages read, gathering on each getXml call the stored
 * configuration, the user list, the proxy settings, the log files, the Print Valet list and the
 * upgrade state. The upgrade fields and serverSiteMessage are static, so every session sees the
 * same values. sessionId and an optional proxy override belong to one page object. testServerSite
 * runs a download and leaves its result in serverSiteMessage for the next getXml to report.
 */
package com.sollavik.focus.director.remotequeuemonitor;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ProxySettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.FileHandler;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.user.UserCredential;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.webserver.webroot.DownloadFiles;
import com.sollavik.focus.director.settings.DirectorSettings;
import com.sollavik.focus.director.settings.PrinterPortConfig;

import java.io.File;
import java.util.Arrays;

/**
 * Data of the web admin console pages: the settings the pages edit (users, proxy, network, log
 * level, Print Valet list) and the state of the software upgrade.
 */
public class AdminPageData extends PdsAdminDocument
{
	/** The upgrade state, shared by all admin sessions; AdminPage sets it. */
	public static String availableVersion = "";
	/**
	 * Written into the upgrade element as they stand; available and installing start as "0".
	 */
	public static String upgradeFileName = null;
	public static String upgradeAvailable = "0";
	public static String upgradeInstalling = "0";
	public static String upgradeStatusMessage = "";
	public static String upgradeWaitMessage = "";

	/** Result of the last upgrade site test. */
	public static String serverSiteMessage = "";

	/**
	 * testServerSite treats a successful download of this file as proof that the upgrade site is
	 * reachable.
	 */
	private static final String UPGRADE_INFO_FILE_NAME = "PDSManualUpgradeInfo.xml";

	/**
	 * Written as the sessionid element; null until setSessionId is called.
	 */
	private String sessionId = null;
	/**
	 * When null, getXml loads the stored proxy settings again on each call; the loaded copy is not
	 * kept here.
	 */
	private ProxySettings proxySettings = null;

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/** Sets the proxy settings to show instead of the stored ones. */
	public void setProxySettings(ProxySettings proxySettings)
	{
		this.proxySettings = proxySettings;
	}

	/** Tests that the upgrade site can be reached by fetching its upgrade information file. */
	public static void testServerSite()
	{
		// Blocks on the caller's thread for the download. The message stays in the static field,
		// shown to every session, until the next test replaces it.
		if (new DownloadFiles().doDownload(UPGRADE_INFO_FILE_NAME))
			serverSiteMessage = "The upgrade site was reached successfully.";
		else
			serverSiteMessage = "Unable to reach the upgrade site.  Please check log tab for details.";
	}

	@Override
	public String getXml()
	{
		// All config values on one page come from this single store lookup.
		ConfigSettings config = ConfigManager.getStore();
		StringBuilder xml = new StringBuilder(4096);
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<admin>\r\n");
		xml.append(TextUtil.toXmlElement("sessionid", sessionId));

		xml.append("<settings>\r\n");
		// Booleans go out as "1" or "0" through flag.
		xml.append(TextUtil.toXmlElement("enablemacaddress", flag(config.getBoolean(ConfigSettings.enableMACAddressDisplay))));
		xml.append(TextUtil.toXmlElement("enableipaddress", flag(config.getBoolean(ConfigSettings.enableIPAddressDisplay))));
		xml.append(TextUtil.toXmlElement("enablesshserver", flag(config.getBoolean(ConfigSettings.enableSSHServer))));
		xml.append("</settings>\r\n");

		// The user list editor posts every password back, so the page carries them.
		xml.append("<users>\r\n");
		for (UserCredential user : new UserList().getUsers())
		{
			xml.append("<user>\r\n");
			xml.append(TextUtil.toXmlElement("id", user.userId));
			xml.append(TextUtil.toXmlElement("role", user.role));
			xml.append(TextUtil.toXmlElement("password", user.password));
			xml.append("</user>\r\n");
		}
		xml.append("</users>\r\n");
		xml.append(TextUtil.toXmlElement("superadminpassword", config.getString(ConfigSettings.superAdminPassword)));

		ProxySettings proxy = proxySettings;
		if (proxy == null)
		{
			proxy = new ProxySettings();
			proxy.loadSettings();
		}
		xml.append("<proxy>\r\n");
		xml.append(TextUtil.toXmlElement("enabled", flag(proxy.getProxyEnabled())));
		xml.append(TextUtil.toXmlElement("autodiscovery", flag(proxy.getProxyAuthEnabled())));
		xml.append(TextUtil.toXmlElement("address", proxy.getProxyUrl()));
		// The port goes out as a decimal string: 8080 becomes "8080".
		xml.append(TextUtil.toXmlElement("port", Integer.toString(proxy.getProxyPort())));
		xml.append(TextUtil.toXmlElement("user", proxy.getProxyUser()));
		xml.append(TextUtil.toXmlElement("password", proxy.getProxyPassword()));
		// These three are static ProxySettings fields, so they show the last proxy test, whichever
		// session ran it.
		xml.append(TextUtil.toXmlElement("status", ProxySettings.resolveStatus));
		xml.append(TextUtil.toXmlElement("httptest", ProxySettings.httpTestResult));
		xml.append(TextUtil.toXmlElement("httpstest", ProxySettings.httpsTestResult));
		xml.append("</proxy>\r\n");

		xml.append("<network>\r\n");
		xml.append(TextUtil.toXmlElement("fixedip", flag(config.getBoolean(ConfigSettings.fixedIPAddressEnabled))));
		xml.append(TextUtil.toXmlElement("ipaddress", config.getString(ConfigSettings.fixedIPAddress)));
		xml.append(TextUtil.toXmlElement("subnetmask", config.getString(ConfigSettings.fixedIPNetmask)));
		xml.append(TextUtil.toXmlElement("gateway", config.getString(ConfigSettings.fixedIPGateway)));
		xml.append(TextUtil.toXmlElement("dns1", config.getString(ConfigSettings.fixedIPDNS1)));
		xml.append(TextUtil.toXmlElement("dns2", config.getString(ConfigSettings.fixedIPDNS2)));
		xml.append(TextUtil.toXmlElement("dns3", config.getString(ConfigSettings.fixedIPDNS3)));
		xml.append(TextUtil.toXmlElement("domain", config.getString(ConfigSettings.fixedIPDomainName)));
		xml.append("</network>\r\n");

		xml.append("<log>\r\n");
		xml.append(TextUtil.toXmlElement("level", config.getString(ConfigSettings.logLevel)));
		// list() returns null when the log directory is missing or unreadable, leaving only the
		// level. Otherwise names are sorted and only those ending in .log are kept: "b.log",
		// "a.log", "a.log.lck" give a.log, then b.log.
		String[] logFiles = new File(FileHandler.getLogDirectory()).list();
		if (logFiles != null)
		{
			Arrays.sort(logFiles);
			for (String logFile : logFiles)
			{
				if (logFile.endsWith(".log"))
					xml.append(TextUtil.toXmlElement("file", logFile));
			}
		}
		xml.append("</log>\r\n");

		xml.append("<printvalets>\r\n");
		// If building or loading the settings throws, the error is logged and the closing tag
		// still follows, so the printvalets element is empty and the document stays well-formed.
		try
		{
			// A new DirectorSettings is loaded on each call, so the list reflects the stored
			// settings at that moment.
			DirectorSettings settings = new DirectorSettings();
			settings.load();
			for (PrinterPortConfig printValet : settings.printValetList)
			{
				xml.append("<printvalet>\r\n");
				xml.append(TextUtil.toXmlElement("enabled", flag(printValet.enabled)));
				xml.append(TextUtil.toXmlElement("portname", printValet.portName));
				xml.append(TextUtil.toXmlElement("language", printValet.defaultLanguage));
				xml.append(TextUtil.toXmlElement("printerassociation", printValet.printerAssociation));
				xml.append("</printvalet>\r\n");
			}
		}
		catch (Exception e)
		{
			Logger.log(Level.FINE, "Unable to read the Print Valet list: " + e.getMessage());
		}
		xml.append("</printvalets>\r\n");

		xml.append("<upgrade>\r\n");
		xml.append(TextUtil.toXmlElement("currentversion", AppEnvironment.getInstance().getFullVersion()));
		xml.append(TextUtil.toXmlElement("availableversion", availableVersion));
		xml.append(TextUtil.toXmlElement("available", upgradeAvailable));
		xml.append(TextUtil.toXmlElement("installing", upgradeInstalling));
		xml.append(TextUtil.toXmlElement("statusmessage", upgradeStatusMessage));
		xml.append(TextUtil.toXmlElement("waitmessage", upgradeWaitMessage));
		xml.append("</upgrade>\r\n");
		// Placed outside the upgrade element; holds the result of the last testServerSite call.
		xml.append(TextUtil.toXmlElement("serversitemessage", serverSiteMessage));

		xml.append("</admin>\r\n");
		return xml.toString();
	}

	/**
	 * true gives "1" and false gives "0", the form every flag element uses.
	 */
	private static String flag(boolean value)
	{
		return value ? "1" : "0";
	}
}
