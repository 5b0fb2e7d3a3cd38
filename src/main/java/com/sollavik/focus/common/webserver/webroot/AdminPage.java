/*
 * Serves the administration web page. The stream-based run sets up the CGI context and parses the
 * query, then hands over to run(). run() finds the caller's session and chooses a page template
 * from the session status and the "type" parameter. When the session passes those checks, it
 * carries out the "action" parameter: logout, user list, display or SSH settings, fixed IP or
 * DHCP, proxy, print valet list, log level, or upgrade check and install. It then fills page data
 * through HTMLDynamicGenerate, and showHTMLPage writes the generated HTML with a page-specific
 * message appended. The actions leave their results in the inputsErrorMessage and downloadMessage
 * fields, the static AdminPageData fields and the inherited sessionID. Background threads for a
 * network restart or a reboot start only after the response has been written.
 */
package com.sollavik.focus.common.webserver.webroot;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ProxySettings;
import com.sollavik.focus.common.SystemUtils;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.FileHandler;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.util.AddressValidator;
import com.sollavik.focus.common.util.DelimitedTokenizer;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.common.webserver.cgi.CgiScript;
import com.sollavik.focus.common.webserver.session.Session;
import com.sollavik.focus.common.webserver.session.SessionManager;
import com.sollavik.focus.director.PdsInfo;
import com.sollavik.focus.director.StartDirector;
import com.sollavik.focus.director.remotequeuemonitor.AdminPageData;
import com.sollavik.focus.director.remotequeuemonitor.MessageBundle;
import com.sollavik.focus.director.remotequeuemonitor.PublicPageData;
import com.sollavik.focus.director.remotequeuemonitor.monitor.QueueMonitor;
import com.sollavik.focus.director.settings.DirectorSettings;
import com.sollavik.focus.director.settings.PrinterPortConfig;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * A CGI script whose inherited fields (query, sessionID, action, outs, httpVersion and the rest)
 * are filled by setup and readQuery before run() uses them.
 */
public class AdminPage extends CgiScript
{
	private ProxySettings activeProxySettings = null;
	/**
	 * Set by the "Save and Apply" and "Save and Test" actions when input fails validation.
	 * showHTMLPage escapes it and appends it, wrapped in centered bold tags, under the
	 * proxyConfig.xsl and basicNetworking.xsl pages. When no error occurred it stays empty and the
	 * wrapper shows nothing.
	 */
	private String inputsErrorMessage = "";
	/**
	 * Downloaded and parsed by "Check Now". cleanupUpgradeFiles always deletes it from the upgrade
	 * folder under the program data directory.
	 */
	private final static String UPGRADE_INFO_FILE_NAME = "PDSManualUpgradeInfo.xml";
	/**
	 * Fallback download name for "Download and Install", used when no earlier "Check Now" has
	 * stored a file name in AdminPageData.upgradeFileName.
	 */
	private final static String UPGRADE_FILE_NAME = "director.jar";
	/**
	 * HTML fragment that the upgrade actions leave for showHTMLPage to append to upgrade.xsl. It
	 * stays null until an upgrade action sets it, and null is written as an empty string.
	 */
	private String downloadMessage = null;

	/**
	 * Entry point from the web server. It calls setup with the streams and environment, parses the
	 * query where allowed, then runs the page logic. Any Throwable, including Errors, is logged at
	 * FINER, passed to catchException, and the method still returns 0.
	 */
	@Override
	public int run(InputStream ins, OutputStream outs, OutputStream errs, String[] envArray, Map<String, String> Env)
	{
		try
		{
			setup(ins, outs, errs, envArray, Env);
			// Read the query only for requests that are not multipart form data
			String contentType = Env.get("CONTENT_TYPE");
			// A null CONTENT_TYPE, as on a plain GET, still gets its query read. Any content type
			// containing the multipart substring skips readQuery, including one that carries a
			// boundary parameter.
			if ( contentType == null || contentType.indexOf("multipart/form-data") == -1)
			{
				readQuery();
			}

			run();
		}
		catch (Throwable ex)
		{
			Logger.log(Level.FINER,  "CgiExec.run caught: " + ex.getMessage() );
			catchException(ex);
		}

		// The return value is always 0, so callers cannot tell from it whether the page was
		// written.
		return 0;
	}

	/*
	 * Handles the requested admin action and renders the resulting page.
	 */
	@Override
	public int run() 
	{	
		Logger.log(Level.FINER,  "In AdminPage run() is called");
		// These flags are set only by successful network or upgrade actions. They are checked
		// after showHTMLPage, so the restart threads start only once the page has been written to
		// the browser.
		boolean networkRestart = false;
		boolean upgradeRestart = false;

		// sessionID is an inherited field. Both the logout branch and showHTMLPage may replace it
		// with a new session's id, and later lookups read the field, so its current value decides
		// which session the page is built for.
		sessionID = query.getParameter("sessionid"); 

		Session session;
		session = null;

		action = query.getParameter("action");
		// The requested template name is honoured only after the session passes the status checks
		// below. Otherwise it is replaced.
		String nextPage = query.getParameter("type");

		Logger.log(Level.FINER,  "In AdminPage.run() action is: " + action);

		// A missing or unknown "sessionid" gives null here, which leads to the fresh-session
		// branch below.
		session = SessionManager.getInstance().getSession(sessionID);

		// A request without a known session gets a new empty session (status -1), registered with
		// the session manager, and the home page. No action is processed, so for example a first
		// visit carrying action=logout does nothing except show focusHomepage.xsl.
		if ( session == null) {
			Logger.log(Level.FINER, "AdminPage creating new session - old session not found.");
			nextPage = new String("focusHomepage.xsl");
			session = new Session();
			sessionID = session.getSessionId();
			session.setStatus(-1); // session empty
			session.setAttribute("sessionType", "Session Empty");
			session.setAttribute("pageType", nextPage);
			Logger.log(Level.FINER,  "AdminPage created new session with ID: " + sessionID);
			Logger.log(Level.FINER, "new session lang is: " + session.getLocaleName() );
			SessionManager.getInstance().addSession( session );

			// Status -1 does not match the statuses that make showHTMLPage build a replacement
			// session. That method creates one here only if no HTML was generated for the home
			// page.
			showHTMLPage( nextPage, -1 );
			return 0;
		}

		int sessionStatus = 2; // time out
		if ( session != null ) {
			// This status alone decides the branch below. The true argument is passed through
			// unchanged to the session manager.
			sessionStatus = SessionManager.getInstance().checkSessionStatus(sessionID, true);  
		} 

		Logger.log(Level.FINER,  "session status is: " + sessionStatus);
		String nmSessionType = new String("publicLogin.xsl");

		// Statuses -1, 1, 2 and 3, and status 4 with any action other than logout, all lead to
		// publicLogin.xsl. Only status 4 with no action or a logout action, or any other status
		// value, reaches the processing branch. Example: status 4 with action "LOGOUT" is
		// processed, while status 4 with "Save Settings" shows the login page.
		if ( sessionStatus == -1 ) // session empty 
		{
			nmSessionType = new String("publicLogin.xsl");
		}
		else if ( sessionStatus == 2 ) // session time out
		{
			nmSessionType = new String("publicLogin.xsl");
		}
		else if ( sessionStatus == 3 ) // session logged out
		{
			nmSessionType = new String("publicLogin.xsl");
		}
		else if ( sessionStatus == 1 )
		{
			nmSessionType = new String("publicLogin.xsl");
		}
		else if ( sessionStatus == 4 && action != null && !action.equalsIgnoreCase("logout") )
		{
			nmSessionType = new String("publicLogin.xsl");
		}
		else {
			Logger.log(Level.FINER, "processing...");
			// Each request that reaches processing refreshes the session through the session
			// manager before any action runs.
			SessionManager.getInstance().touchSession( session );
			// The "type" parameter is compared case-insensitively but stored in its lower-case
			// literal form. This matters because showHTMLPage uses case-sensitive equals. For
			// example, type=LOG.XSL becomes "log.xsl". An unknown or absent type keeps
			// adminPage.xsl.
			nmSessionType = new String("adminPage.xsl");

			if ( nextPage == null ) {
				// No page type requested; keep the admin page
			} else if ( nextPage.equalsIgnoreCase("proxyConfig.xsl")) {
				nmSessionType = new String("proxyConfig.xsl");
			} else if (nextPage.equalsIgnoreCase("basicNetworking.xsl")) {
				nmSessionType = new String("basicNetworking.xsl");
			}
			else if ( nextPage.equalsIgnoreCase("userListEditor.xsl")) {
				nmSessionType = new String("userListEditor.xsl");
			}
			else if ( nextPage.equalsIgnoreCase("log.xsl")) {
				nmSessionType = new String("log.xsl");
			}
			else if ( nextPage.equalsIgnoreCase("upgrade.xsl")) {
				nmSessionType = new String("upgrade.xsl");
			}


			// Any Exception from the action handlers lands in the catch at the end of this block.
			// That catch resets the upgrade status fields even when the failing action had nothing
			// to do with upgrades.
			try {
				if (action != null) {
					// Trimming plus the case-insensitive comparisons below let a value such as "
					// save settings " match "Save Settings". An action that matches no branch does
					// nothing, and the page is still rendered.
					action = action.trim();

					Logger.log(Level.FINER,  "AdminPage action is: " + action);

					// Logout marks the current session with status 3, then creates and registers a
					// new empty session and points sessionID at it. Because focusHomepage.xsl is
					// not an admin page, rendering takes the public path using the new session.
					if (action.equalsIgnoreCase("logout")) {
						Logger.log(Level.FINER,  "AdminPage handling action 'logout'");

						if ( session != null ) {
							SessionManager.getInstance().checkSessionStatus(session.getSessionId(), true);
							session.setStatus(3); // logged out
							SessionManager.getInstance().touchSession( session );
							Logger.log(Level.FINER, "Logged out session: " + session.getSessionId());
						}

						nmSessionType = new String("focusHomepage.xsl");
						Logger.log(Level.FINER, "AdminPage creating new session.");
						session = new Session();
						sessionID = session.getSessionId();
						session.setStatus(-1); // session empty
						session.setAttribute("sessionType", "Session Empty");
						session.setAttribute("pageType", nmSessionType);
						Logger.log(Level.FINER,  "AdminPage created new session with ID: " + sessionID);
						Logger.log(Level.FINER, "new session lang is: " + session.getLocaleName() );
						SessionManager.getInstance().addSession( session );

					}
					else if (action.equalsIgnoreCase("testpdslicense"))
					{
						StartDirector.testLicense();
					}
					else if (action.equalsIgnoreCase("testserversite"))
					{
						AdminPageData.testServerSite();
					}
					else if (action.equalsIgnoreCase("saveuserlist"))
					{
						Logger.log(Level.FINER, "Handling save user list command.");

						// The stored password is compared with the submitted one. Only on a
						// difference is the new value stored and passed, together with the old
						// value, to SystemUtils.setOsPassword.
						String oldSuperAdminPassword = ConfigManager.getStore().getString(ConfigSettings.superAdminPassword);
						String superAdminPassword = query.getParameter("superadminpassword");

						if (!oldSuperAdminPassword.equals(superAdminPassword))
						{
							// superAdminPassword has changed
							ConfigManager.getStore().setString(ConfigSettings.superAdminPassword, superAdminPassword);
							SystemUtils.setOsPassword(oldSuperAdminPassword, superAdminPassword);
						}

						String[] userIDs;
						String[] userClasses;
						String[] userPasswords;

						// The number of "userid" values sets the row count. The class and password
						// at the same position are paired with each id by index, so with two
						// userid values, positions 0 and 1 are read from all three parameters.
						int listSize = 0;

						if (query.containsKey("userid"))
							listSize = query.get("userid").size();

						Logger.log(Level.FINER, "New user list size: "+ listSize);

						userIDs = new String[listSize];
						userClasses = new String[listSize];
						userPasswords = new String[listSize];

						for (int x = 0; x < listSize; x++)
						{
							userIDs[x] = query.getParameterAt("userid", x);
							userClasses[x] = query.getParameterAt("userclass", x);
							userPasswords[x] = query.getParameterAt("userpassword", x);
						}
						try
						{
							// Exceptions from saving the list are discarded without logging. Only
							// non-Exception Throwables such as Errors are logged, and the page
							// renders normally either way.
							UserList.saveUserList(userIDs, userClasses, userPasswords);
						}
						catch (Exception e)
						{
							// Unable to save the user list; ignored
						}
						catch (Throwable t)
						{
							// Errors are logged here rather than passed on
							Logger.log(Level.FINER,  "While saving local users info, caught throwable: " + t.getClass().getName() + " - " + t.toString());
						}
					}
					else if (action.equalsIgnoreCase("Save Settings"))
					{
						Logger.log(Level.FINER, "Received Save Settings command...");

						// Each of the three settings is false when its parameter is absent or "0"
						// (case-insensitive) and true for any other value. A checkbox that sends
						// "on" therefore enables it, and an unchecked box that sends nothing
						// disables it.
						ConfigSettings storedConfig = ConfigManager.getStore();
						String result1 = query.getParameter("enablemacaddress");
						Logger.log(Level.FINER,  "enablemacaddress: " + result1);
						String result2 = query.getParameter("enableipaddress");
						Logger.log(Level.FINER,  "enableipaddress: " + result2);
						String result3 = query.getParameter("enablesshserver");
						Logger.log(Level.FINER,  "enablesshserver: " + result3);

						if ((result1 == null) || "0".equalsIgnoreCase(result1))
						{
							Logger.log(Level.CONFIG, "Configuring to disable MAC Address display.");
							storedConfig.setBooleanValue(ConfigSettings.enableMACAddressDisplay, false);
						}
						else
						{
							Logger.log(Level.CONFIG, "Configuring to enable MAC Address display.");
							storedConfig.setBooleanValue(ConfigSettings.enableMACAddressDisplay, true);
						}

						if ((result2 == null) || "0".equalsIgnoreCase(result2))
						{
							Logger.log(Level.CONFIG, "Configuring to disable IP Address display.");
							storedConfig.setBooleanValue(ConfigSettings.enableIPAddressDisplay, false);
						}
						else
						{
							Logger.log(Level.CONFIG, "Configuring to enable IP Address display.");
							storedConfig.setBooleanValue(ConfigSettings.enableIPAddressDisplay, true);
						}

						// The old SSH value is read before it is overwritten, so the SSH server is
						// started or stopped only when the setting actually flips. For example,
						// saving with SSH already enabled and still checked starts nothing.
						boolean oldEnableSSHServer = storedConfig.getBoolean(ConfigSettings.enableSSHServer);
						if ((result3 == null) || "0".equalsIgnoreCase(result3))
						{
							Logger.log(Level.CONFIG, "Configuring to disable SSH server.");
							storedConfig.setBooleanValue(ConfigSettings.enableSSHServer, false);
						}
						else
						{
							Logger.log(Level.CONFIG, "Configuring to enable SSH server.");
							storedConfig.setBooleanValue(ConfigSettings.enableSSHServer, true);
						}

						boolean newEnableSSHServer = storedConfig.getBoolean(ConfigSettings.enableSSHServer);
						if (oldEnableSSHServer != newEnableSSHServer)
						{
							if (newEnableSSHServer)
							{
								// Start SSH
								SystemUtils.startSshServer();
							}
							else
							{
								// Stop SSH
								SystemUtils.stopSshServer();
							}
						}

						// Now, save it all...
						storedConfig.save();
						// This branch calls save before flush, the same order the network branch
						// uses.
						storedConfig.flush();
					}
					else if (action.equalsIgnoreCase("Save and Apply"))
					{
						Logger.log(Level.FINER, "Received Save and Apply command...");

						ConfigSettings storedConfig = ConfigManager.getStore();

						// An absent "fixedipbox" means DHCP, which is stored and saved at once
						// without validating any address fields. On non-Windows hosts it also
						// schedules the network restart and switches to the waiting page.
						String result = query.getParameter("fixedipbox");

						if (result == null)
						{
							Logger.log(Level.CONFIG, "Configuring to use DHCP.");
							storedConfig.setBooleanValue(ConfigSettings.fixedIPAddressEnabled, false);
							storedConfig.save();
							storedConfig.flush();
							if (!AppEnvironment.isWindows())
							{
								networkRestart = true;
								nmSessionType =  new String("rebootwaiting.xsl");
							}
						}
						else
						{
							Logger.log(Level.CONFIG, "Configuring to use Fixed IP.");
							storedConfig.setBooleanValue(ConfigSettings.fixedIPAddressEnabled, true);

							String ipAddressToCheck = query.getParameter("ipaddress");
							String netmaskToCheck   = query.getParameter("subnetmask");
							String gatewayToCheck   = query.getParameter("gateway");
							String dns1ToCheck      = query.getParameter("DNSserver1");
							String dns2ToCheck      = query.getParameter("DNSserver2");
							String dns3ToCheck      = query.getParameter("DNSserver3");
							String domainNameToCheck = query.getParameter("fixedipdomain");

							// The IP, netmask and gateway are checked in that order, and only the
							// first failure sets the message. Gateway reachability is tested only
							// when all three are well formed. The DNS checks below run regardless
							// and can overwrite an earlier message. For example, a bad netmask
							// plus a bad DNS server 2 shows the DNS server 2 message.
							boolean ipAddressInfoOK = true;

							if (AddressValidator.isInvalid("FixedIPAddress", ipAddressToCheck))
							{
								ipAddressInfoOK = false;
								inputsErrorMessage = "Invalid or incomplete Fixed IP data encountered: " + ipAddressToCheck;
							}
							else if (AddressValidator.isInvalid("FixedIPNetmask", netmaskToCheck))
							{
								ipAddressInfoOK = false;
								inputsErrorMessage = "Invalid or incomplete Fixed IP data encountered: " + netmaskToCheck;
							}
							else if (AddressValidator.isInvalid("FixedIPGateway", gatewayToCheck))
							{
								ipAddressInfoOK = false;
								inputsErrorMessage = "Invalid or incomplete Fixed IP data encountered: " + gatewayToCheck;
							}
							else
							{
								// Check to see if gateway is reachable
								if (!AddressValidator.isGatewayReachable(ipAddressToCheck, netmaskToCheck, gatewayToCheck))
								{
									// The gateway isn't reachable
									ipAddressInfoOK = false;
									inputsErrorMessage = "Unable to reach the Gateway IP Address!  Please check your\n" +
									"Fixed IP and Netmask values or change the Gateway IP Address.";
								}
							}
							// The DNS Servers are optional.  But if they are specified, make sure they're valid.
							if ( !dns1ToCheck.equals("") )
							{
								// An empty DNS field skips validation and is later stored as an
								// empty string.
								if (AddressValidator.isInvalid("DNSserver1", dns1ToCheck))
								{
									ipAddressInfoOK = false;
									inputsErrorMessage = "Invalid or incomplete DNS Server 1 data encountered: " + dns1ToCheck;
								}
							}
							if ( !dns2ToCheck.equals("") )
							{
								if (AddressValidator.isInvalid("DNSserver2", dns2ToCheck))
								{
									ipAddressInfoOK = false;
									inputsErrorMessage = "Invalid or incomplete DNS Server 2 data encountered: " + dns2ToCheck;
								}
							}
							if ( !dns3ToCheck.equals("") )
							{
								if (AddressValidator.isInvalid("DNSserver3", dns3ToCheck))
								{
									ipAddressInfoOK = false;
									inputsErrorMessage = "Invalid or incomplete DNS Server 3 data encountered: " + dns3ToCheck;
								}
							}
							// Domain name is optional, so allow null...
							if (domainNameToCheck == null)
								domainNameToCheck = "";

							// If they're all good, then save up the new fixed IP address info...
							if (ipAddressInfoOK)
							{
								// Saving happens only when every check passed. On any failure
								// nothing is saved, the page stays on basicNetworking.xsl, and it
								// shows inputsErrorMessage.
								Logger.log(Level.FINE,  "ipAddressInfoOK. Saving...");

								// Every value is trimmed before it is stored. A domain name that
								// was absent has already become an empty string.
								storedConfig.setStringValue(ConfigSettings.fixedIPAddress, ipAddressToCheck.trim());
								storedConfig.setStringValue(ConfigSettings.fixedIPNetmask, netmaskToCheck.trim());
								storedConfig.setStringValue(ConfigSettings.fixedIPGateway, gatewayToCheck.trim());
								storedConfig.setStringValue(ConfigSettings.fixedIPDNS1, dns1ToCheck.trim());
								storedConfig.setStringValue(ConfigSettings.fixedIPDNS2, dns2ToCheck.trim());
								storedConfig.setStringValue(ConfigSettings.fixedIPDNS3, dns3ToCheck.trim());
								storedConfig.setStringValue(ConfigSettings.fixedIPDomainName, domainNameToCheck.trim());

								storedConfig.save();
								storedConfig.flush();
								// Windows hosts skip the restart and keep the networking page.
								// Elsewhere the restart thread starts after the response and
								// applies the settings just saved.
								if (!AppEnvironment.isWindows())
								{
									networkRestart = true;
									nmSessionType =  new String("rebootwaiting.xsl");
								}
							}
						}
					}
					else if (action.equalsIgnoreCase("Discover Now")) {
						// Discovery always runs with the proxy and proxy authentication enabled,
						// whatever the form's checkboxes say.
						String proxyAddress = query.getParameter("proxyaddress");

						String proxyPortAsString = query.getParameter("proxyport");
						// A missing port also reaches the catch, because Integer.valueOf of null
						// throws NumberFormatException. In both cases the port stays 0 and is not
						// set. Example: "8080" sets port 8080, while "abc" leaves the port unset.
						int proxyPort = 0;
						try
						{
							proxyPort = Integer.valueOf(proxyPortAsString);
						}
						catch (NumberFormatException nfe)
						{
							// ignore any problems parsing the port number
						}

						String proxyUser = query.getParameter("proxyuser");
						String proxyPassword1 = query.getParameter("proxypassword1");
						String proxyPassword2 = query.getParameter("proxypassword2");

						ProxySettings ps = new ProxySettings();//Create new ProxySettings object
						ps.setProxyEnabled(true);
						ps.setProxyAuthEnabled(true);

						// Populate the ProxySettings object with any values that the user may have
						//  changed but not yet saved.
						if (proxyAddress != null)
							ps.setProxyUrl(proxyAddress.trim());
						if (proxyPort != 0)
							ps.setProxyPort(proxyPort);
						if (proxyUser != null)
							ps.setProxyUser(proxyUser.trim());
						if (proxyPassword1 != null)
							ps.setProxyPassword(proxyPassword1.trim());
						// Save these settings before discovering
						ps.saveSettings();

						// The session first receives the values held by the ProxySettings object.
						// After discovery and testing, the lines below overwrite them with the raw
						// form values, so the rendered page shows what was typed, with both flags
						// set to "1".
						putProxySettingsIntoSession(session, ps);

						ps.discoverProxies();


						ps.testProxyDiscovery();
						// Now, put back any settings into the session.
						session.setAttribute("enableproxy", "1");
						// These session attributes make sessionContainsProxyInfo true, so the
						// admin page data built later is filled from them.
						session.setAttribute("autodiscovery", "1");
						session.setAttribute("proxyaddress", proxyAddress.trim());
						session.setAttribute("proxyport", proxyPortAsString.trim());
						session.setAttribute("proxyuser", proxyUser.trim());
						session.setAttribute("proxypassword1", proxyPassword1.trim());
						session.setAttribute("proxypassword2", proxyPassword2.trim());
					}
					else if (action.equalsIgnoreCase("Save and Test"))
					{
						// 80 is used when the manual path gets no port parameter. When
						// "enableproxy" is absent, a fresh ProxySettings with no values set is
						// saved, which stores a disabled configuration.
						int port = 80;

						String enableProxy = query.getParameter("enableproxy");
						String autoDiscoveryProxy = query.getParameter("autodiscovery");
						// Create new ProxySettings object
						ProxySettings ps = new ProxySettings();
						if (enableProxy != null)
						{
							//  Set proxy enabled...
							ps.setProxyEnabled(true);

							// Only the exact value "autodiscoverproxy" (case-insensitive) selects
							// discovery. Any other value, including none, takes the manual path
							// without authentication.
							if ("autodiscoverproxy".equalsIgnoreCase(autoDiscoveryProxy))
							{
								// Using auto-discovered proxy
								// Enable proxy authentication
								ps.setProxyAuthEnabled(true);

								// Save...
								ps.saveSettings();
								//    discoverProxies
								ps.discoverProxies();
								//    testProxyDiscover
								ps.testProxyDiscovery();

							}
							else
							{
								// Using manually configured proxy
								// No proxy authentication for manual configuration
								ps.setProxyAuthEnabled(false);

								String proxyAddress = query.getParameter("proxyaddress");
								// isValid accepts host names as well as dotted addresses, so an
								// address such as "proxy" passes here.
								if (isValid(proxyAddress)) //check if its a valid proxy
								{
									String proxyPortString = query.getParameter("proxyport");
									if (proxyPortString == null)
										port = 80;
									else
									{
										try
										{
											// A non-numeric port becomes 0 and is rejected by the
											// range check. Accepted ports run from 1 through
											// 65535. For example, "70000" produces the
											// invalid-port message and nothing is saved.
											port = Integer.valueOf(proxyPortString);
										}
										catch (NumberFormatException nfe)
										{
											port = 0;
										}
									}

									// port CANNOT be less than or equal to zero...
									if (port > 0 && port <= 65535 )
									{
										String proxyUserId = query.getParameter("proxyuser");
										String proxyPassword1 = query.getParameter("proxypassword1");

										ps.setProxyUrl(proxyAddress);
										ps.setProxyPort(port);
										ps.setProxyUser(proxyUserId);
										ps.setProxyPassword(proxyPassword1);
										ps.saveSettings();

										// Unlike "Discover Now", this path stores the address,
										// user and password untrimmed, and it does not copy the
										// settings into the session.
										ps.resolveProxyHost();


									}
									else
										inputsErrorMessage = "Invalid proxy port data encountered: " + proxyPortString;
								}
								else
									inputsErrorMessage = "Invalid proxy address data encountered: " + proxyAddress;

							}
						}
						else
						{
							// No proxy enabled... save settings
							ps.saveSettings();
						}
					}
					else if (action.equalsIgnoreCase("SavePrintValetList")) {
						Logger.log(Level.FINER,  "Got SavePrintValetList action request!");
						String[] enabled;
						String[] portName;
						String[] defaultLang;
						String[] printerAssociation;
						String[] userData;

						// The row count comes from the number of "portname" values. Every other
						// array is read by the same index.
						int rowsToRead = 0;

						if (query.containsKey("portname")) {
							rowsToRead = query.get("portname").size();
						}
						Logger.log(Level.FINER,  "Print Valet list size: " + rowsToRead);


						userData = new String[rowsToRead];
						enabled = new String[rowsToRead];
						portName = new String[rowsToRead];
						defaultLang = new String[rowsToRead];
						printerAssociation = new String[rowsToRead];

						for (int x = 0; x < rowsToRead; x++) {
							// For every row except the last, the enabled flag comes from a
							// parameter named "item" plus the row index. The last row reads
							// "enabled". With three rows, for example, the flags come from item0,
							// item1 and enabled.
							userData[x] = query.getParameterAt("item",x);
							if (x == (rowsToRead - 1))
								enabled[x] = query.getParameter("enabled");
							else
								enabled[x] = query.getParameter("item" + x);
							// A missing flag becomes "off", which updatePrintValetList treats as
							// disabled.
							if (enabled[x] == null)
								enabled[x] = "off";
							portName[x] = query.getParameterAt("portname",x);
							defaultLang[x] = query.getParameterAt("defaultLang", x);
							printerAssociation[x] = query.getParameterAt("printerassociation",x);
							Logger.log(Level.FINER,  "Print valet #" + x + " enabled: " + enabled[x] + " portName: " + portName[x]
							         + " defaultLang: " + defaultLang[x] + " printerAssociation: " + printerAssociation[x]);
						}
						// The four parallel arrays must have equal length, since
						// updatePrintValetList walks them by the length of the enabled array.
						updatePrintValetList(enabled, portName, defaultLang, printerAssociation);
					}
					else if (action.equalsIgnoreCase("Save Log Level"))
					{
						//
						// Save the Log Level
						//
						String logLevelString = query.getParameter("loglevel");
						// Without a "loglevel" parameter the stored level is left as it is.
						if (logLevelString != null)
						{
							ConfigSettings storedConfig = ConfigManager.getStore();
							storedConfig.setString(ConfigSettings.logLevel, logLevelString);
							storedConfig.flush();
						}
					}
					else if ( action.equalsIgnoreCase("Check Now"))
					{
						// The result is recorded in static AdminPageData fields, which every later
						// page build reads.
						Logger.log(Level.INFO, "About to to check for upgrade software availability...");
						boolean didDownload;
						DownloadFiles df = new DownloadFiles();
						PdsInfo pdsInfo;

						try
						{
							// doDownload returns false for a failed transfer, while thrown
							// failures fall to the catch below. Every path except "upgrade
							// available" clears downloadMessage and deletes the info and version
							// files.
							didDownload = df.doDownload(UPGRADE_INFO_FILE_NAME);
							if ( didDownload )
							{
								Logger.log(Level.INFO, "... successfully downloaded " + UPGRADE_INFO_FILE_NAME);
								pdsInfo = df.parsePDSInfo();
								if ( pdsInfo != null )
								{
									Logger.log(Level.INFO, "... successfully parsed " + UPGRADE_INFO_FILE_NAME);
									Logger.log(Level.INFO, "Software version available for download: " + pdsInfo.getVersion());
									Logger.log(Level.INFO, "Software version currently installed: " + AppEnvironment.getInstance().getFullVersion());
									// The available version and file name are kept for a later
									// "Download and Install". The version is also what
									// writeNewVersionFile records.
									AdminPageData.availableVersion = pdsInfo.getVersion();
									AdminPageData.upgradeFileName = pdsInfo.getUpgradeFileName();
									String versionStatus = null;
									versionStatus = AppEnvironment.getInstance().getVersionFlag(AdminPageData.availableVersion);
									AdminPageData.upgradeAvailable = versionStatus;
									// Only a flag of exactly "1" counts as an available upgrade.
									// In that case the info file is not removed.
									if ( versionStatus.equals("1") )
									{
										Logger.log(Level.INFO, "Software upgrade IS available.");
										AdminPageData.upgradeInstalling = "0";
										AdminPageData.upgradeStatusMessage = "Software upgrade available!  Press 'Download and Install' to download and install now.";
										AdminPageData.upgradeWaitMessage = "";
										downloadMessage = "";
									}
									else
									{
										Logger.log(Level.INFO, "Software upgrade NOT available at this time.");
										AdminPageData.upgradeInstalling = "0";
										AdminPageData.upgradeStatusMessage = "Software upgrade not available at this time.";
										AdminPageData.upgradeWaitMessage = "";
										downloadMessage = "";
										cleanupUpgradeFiles(null);
									}
								}
								else
								{
									Logger.log(Level.INFO, "Unable to parse " + UPGRADE_INFO_FILE_NAME);
									Logger.log(Level.INFO, "Unable to determine availability of software upgrade at this time.");
									AdminPageData.upgradeInstalling = "0";
									AdminPageData.upgradeStatusMessage = "Upgrade check did not complete successfully.  Please check log tab for details.";
									AdminPageData.upgradeWaitMessage = "";
									downloadMessage = "";
									cleanupUpgradeFiles(null);
								}
							}
							else
							{
								Logger.log(Level.INFO, "... unable to download " + UPGRADE_INFO_FILE_NAME + " file.  Upgrade check failed; please try again later.");
								AdminPageData.upgradeInstalling = "0";
								AdminPageData.upgradeStatusMessage = "Upgrade check encountered unexpected error.  Please check log tab for details.";
								AdminPageData.upgradeWaitMessage = "";
								downloadMessage = "";
								cleanupUpgradeFiles(null);
							}
						}
						catch (Throwable t)
						{
							Logger.log(Level.INFO, "While checking for upgrade software file, caught throwable: " + t.getClass().getName() + ": " + t.getMessage());
							Logger.log(Level.INFO, "Please check network connectivity and try upgrade check again.");
							AdminPageData.upgradeInstalling = "0";
							AdminPageData.upgradeStatusMessage = "Upgrade check encountered unexpected error.  Please check log tab for details.";
							AdminPageData.upgradeWaitMessage = "";
							downloadMessage = "";
							cleanupUpgradeFiles(null);
						}
					}
					else if ( action.equalsIgnoreCase("Download and Install"))
					{
						Logger.log(Level.INFO, "Received command to Download and Install new software build.");
						// Without a newer version this action only logs. The status fields and
						// downloadMessage keep their earlier values.
						if ( AppEnvironment.getInstance().isVersionNewer() )
						{
							Logger.log(Level.INFO, "A newer version is available; about to download...");
							boolean didDownload = false;
							// The name stored by the last successful "Check Now" is used, or
							// director.jar if none was stored.
							String upgradeFileToDownload = AdminPageData.upgradeFileName;
							if ( upgradeFileToDownload == null)
								upgradeFileToDownload = UPGRADE_FILE_NAME;
							DownloadFiles df = new DownloadFiles();
							// The start time is taken before the transfer. Each outcome then
							// sleeps until at least 2500 ms have passed. Example: a 900 ms
							// download sleeps about 1600 ms before the status is set.
							long timeBeforeTransfer = 0;
							try
							{
								// Transfer plus delay take at least 2.5 seconds
								timeBeforeTransfer = System.currentTimeMillis();
								didDownload = df.doDownload(upgradeFileToDownload);
								if ( didDownload )
								{
									Logger.log(Level.INFO, "Successfully downloaded software upgrade.  About to validate download file prior to install...");

									int validationResult = 0;
									try
									{
										// The downloaded file is looked for in the DownloadFiles
										// working directory. A result of 1 means valid, and any
										// other value is turned into a message by
										// SystemUtils.getUpgradeMessage.
										validationResult = SystemUtils.verifyUpgradeFile(new File(df.getWorkingDirectory(), upgradeFileToDownload));
									}
									catch (IOException e)
									{
										Logger.log(Level.INFO, "While validating software upgrade file, encountered IOException:  " +
												e.getClass().getName() +": " + e.getMessage());

										// Reset after-install message values
										AdminPageData.upgradeInstalling = "0";
										AdminPageData.upgradeStatusMessage = "Unable to download/install software upgrade at this time.  Please try again later.";
										AdminPageData.upgradeWaitMessage = "";
										// Set downloadMessage to allow finishing buttons on page to be reset
										downloadMessage = "<p><center><img height='0' width='0' src='littlebox.gif' onload='enableButtons();' /></center>";

										// Cleanup-delete files...
										cleanupUpgradeFiles(upgradeFileToDownload);
									}

									// Insure at least 2.5 seconds have elapsed
									if ((System.currentTimeMillis() - timeBeforeTransfer) < 2500)
										Thread.sleep((2500 - (System.currentTimeMillis() - timeBeforeTransfer)));

									// After an IOException in validation, validationResult stays
									// 0. The not-validated branch below therefore runs as well,
									// repeating the reset and the cleanup.
									if ( validationResult == 1)
									{
										Logger.log(Level.INFO, "... software upgrade file validated OK - file is valid.  About to install...");
										// On Windows a valid file triggers nothing further here.
										// No version file is written, no reboot is scheduled and
										// the status fields are not changed.
										if (!AppEnvironment.isWindows())
										{
											// If writing the version file throws, the restart flag
											// is never set and the catch below records a download
											// failure.
											writeNewVersionFile();

											upgradeRestart = true;

											AdminPageData.upgradeInstalling = "1";
											AdminPageData.upgradeStatusMessage = "Software upgrade downloaded successfully - installing now.";
											AdminPageData.upgradeWaitMessage = "Please wait (browser will attempt to reconnect in about 3 minutes)...";
											// The image's onload handler calls the page's
											// restartDelay script, and the reboot thread starts
											// once this page has been written.
											downloadMessage = "<p><center><img src='hourglass.gif' onload='restartDelay();' /></center>";
										}

									}
									else
									{
										// Failed validation resets the status fields, sets a
										// hidden image whose onload calls enableButtons, and
										// deletes the downloaded file.
										String errorMessage = SystemUtils.getUpgradeMessage(validationResult);
										Logger.log(Level.INFO, "Software upgrade file NOT validated!  Software upgrade will not proceed.");
										Logger.log(Level.INFO, errorMessage);

										// Reset after-install message values
										AdminPageData.upgradeInstalling = "0";
										AdminPageData.upgradeStatusMessage = "Unable to download/install software upgrade at this time.  Please try again later.";
										AdminPageData.upgradeWaitMessage = "";
										// Set downloadMessage to allow finishing buttons on page to be reset
										downloadMessage = "<p><center><img height='0' width='0' src='littlebox.gif' onload='enableButtons();' /></center>";

										// Cleanup-delete files...
										cleanupUpgradeFiles(upgradeFileToDownload);
									}
								}
								else
								{
									// Insure at least 2.5 seconds have elapsed, then move on to advise can't download.
									if ((System.currentTimeMillis() - timeBeforeTransfer) < 2500)
										Thread.sleep((2500 - (System.currentTimeMillis() - timeBeforeTransfer)));

									Logger.log(Level.INFO, "Unable to download software upgrade.  Please try again later.");

									// Reset after-install message values
									AdminPageData.upgradeInstalling = "0";
									// A failed transfer gets its own status text, which differs
									// from the text used for a validation failure.
									AdminPageData.upgradeStatusMessage = "Unable to download software upgrade at this time.  Please try again later.";
									AdminPageData.upgradeWaitMessage = "";
									// Set downloadMessage to allow finishing buttons on page to be reset
									downloadMessage = "<p><center><img height='0' width='0' src='littlebox.gif' onload='enableButtons();' /></center>";

									// Cleanup-delete files...
									cleanupUpgradeFiles(upgradeFileToDownload);

								}
							}
							catch (Throwable t)
							{
								// Insure at least 2.5 seconds have elapsed, then move on to advise can't download.
								if ((System.currentTimeMillis() - timeBeforeTransfer) < 2500)
									Thread.sleep((2500 - (System.currentTimeMillis() - timeBeforeTransfer)));

								// A Thread.sleep interrupted inside this catch throws
								// InterruptedException past it, into the outer catch at the end of
								// the action block.
								Logger.log(Level.INFO, "While downloading upgrade software file: " + upgradeFileToDownload + ", caught throwable: " +
										t.getClass().getName() + ": " + t.getMessage());
								Logger.log(Level.INFO, "Please check network connectivity and try upgrade check again.");

								AdminPageData.upgradeInstalling = "0";
								AdminPageData.upgradeStatusMessage = "Software download encountered unexpected error.  Please check log tab for details.";
								AdminPageData.upgradeWaitMessage = "";
								// Set downloadMessage to allow finishing buttons on page to be reset
								downloadMessage = "<p><center><img height='0' width='0' src='littlebox.gif' onload='enableButtons();' /></center>";

								// Cleanup-delete files...
								cleanupUpgradeFiles(upgradeFileToDownload);
							}
						}
						else
						{
							Logger.log(Level.INFO, "A newer version is NOT available.");
						}

					}
				}
			}
			catch(Exception ex) {
				// The outer handler logs the exception and sets a generic upgrade-tab error. Its
				// downloadMessage image calls enableButtons so the upgrade page's buttons work
				// again.
				Logger.log(Level.FINE, ex.getMessage(), ex);
				AdminPageData.upgradeInstalling = "0";
				AdminPageData.upgradeStatusMessage = "Software upgrade tab encountered unexpected error.  Please check log tab for details.";
				AdminPageData.upgradeWaitMessage = "";
				downloadMessage = "<p><center><img height='0' width='0' src='littlebox.gif' onload='enableButtons();' /></center>";
			}
		}


		Logger.log(Level.FINER,  "In AdminPage, showType is: " + nmSessionType);

		// Admin templates get their data from AdminPageData and public templates from
		// PublicPageData. Either way the generator must run before showHTMLPage, because that
		// method fetches the generated HTML by template name.
		if ( isAdminPage ( nmSessionType ) )
		{
			Logger.log(Level.FINER,  "In AdminPage, showType is of type 'AdminPage'!");

			AdminPageData adminData = new AdminPageData();
			adminData.setSessionId(sessionID);

			// Check session for last saved info, if any.
			if ( sessionContainsProxyInfo(session) ) {
				ProxySettings proxyInfo = new ProxySettings();

				// Session strings are turned back into settings: "1" means true, and anything
				// else, including null, means false.
				proxyInfo.setProxyEnabled( "1".equals( (String) session.getAttribute("enableproxy") ) );
				proxyInfo.setProxyAuthEnabled( "1".equals( (String) session.getAttribute("autodiscovery") ) );
				proxyInfo.setProxyUrl( (String) session.getAttribute("proxyaddress") );
				try {
					// A missing or non-numeric stored port leaves the port unset, because
					// Integer.parseInt throws NumberFormatException for both.
					proxyInfo.setProxyPort( Integer.parseInt( (String) session.getAttribute("proxyport") ) );
				} catch (NumberFormatException nfe) {
					// Not valid integer; ignored
				}
				proxyInfo.setProxyUser( (String) session.getAttribute("proxyuser") );
				// Both password fields hold the same value after a discovery, so only the first is
				// read back.
				proxyInfo.setProxyPassword( (String) session.getAttribute("proxypassword1") ); // only save first one

				adminData.setProxySettings(proxyInfo);
			}

			HTMLDynamicGenerate.getInstance().setXHTML4PDSAdmin(nmSessionType, adminData);           
		} else {
			Logger.log(Level.FINER,  "In AdminPage, showType is NOT of type 'AdminPage'!");

			Logger.log(Level.FINER,  "showType is: " + nmSessionType );

			// The session is looked up again by the current sessionID, which after a logout is the
			// newly created session rather than the one found at the start.
			Session session0 = SessionManager.getInstance().getSession(sessionID);
			Logger.log(Level.FINER,  "session status is: " + session0.getStatus());
			Logger.log(Level.FINER, "session lang is: " + session0.getLocaleName() );

			PublicPageData pageData = new PublicPageData();
			pageData.setSessionId(sessionID);
			pageData.setLanguage(session0.getLocaleName());
			HTMLDynamicGenerate.getInstance().setXHTML(nmSessionType, pageData);
		}

		// The page goes out with the status read at the start of the request, so statuses 1, 2 and
		// 4 make showHTMLPage replace the session and add a time-out notice.
		showHTMLPage( nmSessionType, sessionStatus ); //for display

		// Restart network if we need to...
		if (networkRestart)
		{
			Logger.log(Level.INFO, "Going to restart the network!");
			// The thread waits 2 seconds, reloads DirectorSettings from the store that was just
			// saved, and applies them to the operating system with a restart. Failures are only
			// logged, because the response has already been sent.
			Thread networkRestartThread = new Thread()
			{
				public void run ()
				{
					Logger.log(Level.FINER, "This is networkRestartThread.run()");
					try
					{
						Thread.sleep(2000);
					}
					catch(InterruptedException ie){}

					try
					{
						Logger.log(Level.FINER, "About to read DirectorSettings from stored properties file...");
						DirectorSettings dirsetThread = new DirectorSettings();
						dirsetThread.load();

						Logger.log(Level.FINER, "... about to apply network settings to OS and restart network... ");
						// The true argument is passed along as given. The settings come from the
						// fresh load above rather than from this request's objects.
						SystemUtils.applyNetworkSettings ( dirsetThread, true );
						Logger.log(Level.FINER, "... restarted.");
					}
					catch (ConfigKeyException cke)
					{
						Logger.log(Level.INFO, "While applying local configuration settings, caught exception " + cke.getClass().getName() + ": " + cke.getMessage());
					}
					catch (Throwable t)
					{
						Logger.log(Level.INFO, "While applying local configuration settings, caught throwable " + t.getClass().getName() + ": " + t.getMessage());
					}
					Logger.log(Level.FINER, "... networkRestartThread.run() finishing.");
				}
			};
			networkRestartThread.start();
		}//if (restart)

		if (upgradeRestart)
		{
			Logger.log(Level.INFO, "Going to restart for upgrade!");
			// After a 2 second pause, SystemUtils.reboot is called. Any Exception or Throwable is
			// logged at INFO, and nothing else reacts to it.
			Thread upgradeRestartThread = new Thread()
			{
				public void run ()
				{
					Logger.log(Level.FINER, "This is upgradeRestartThread.run()");
					try
					{
						Thread.sleep(2000);
					}
					catch(InterruptedException ie){}

					try
					{
						SystemUtils.reboot();
					}
					catch (Exception cke)
					{
						Logger.log(Level.INFO, "While upgrade software, caught exception " + cke.getClass().getName() + ": " + cke.getMessage());
					}
					catch (Throwable t)
					{
						Logger.log(Level.INFO, "While upgrade software, caught throwable " + t.getClass().getName() + ": " + t.getMessage());
					}
					Logger.log(Level.FINER, "... upgradeRestartThread.run() finishing.");
				}
			};
			upgradeRestartThread.start();
		}//if (upgradeRestart)

		return 0;
	}

	/**
	 * Two copies of the settings are loaded: one is edited, and the untouched one is handed to
	 * save as the comparison base. If either load throws, the method returns without changing
	 * anything.
	 */
	private void updatePrintValetList(String[] enabled, String[] portName, String[] defaultLang, String[] printerAssociation) {
		DirectorSettings dirsetOriginal = null;
		DirectorSettings localDirSet = null;
		try
		{
			dirsetOriginal = new DirectorSettings();
			dirsetOriginal.load();
			localDirSet    = new DirectorSettings();
			localDirSet.load();
		}
		catch (Throwable t)
		{
			Logger.log(Level.FINE, "During updatePrintValetList(), unable to read DirectorSettings?!");
			return;
		}

		// This is the edited copy's own list object, so adds and removals made through it change
		// localDirSet directly.
		List printValetList = localDirSet.printValetList;
		int sizeToRead = enabled.length;

		for (int x = 0; x < sizeToRead; x++)
		{
			// Find it and update...
			PrinterPortConfig ppc = findPrintValet ( printValetList, portName[x] );
			// Rows are matched to stored entries by port name, ignoring case. A name with no match
			// becomes a new entry.
			if ( ppc == null )
			{
				// Was not found so add it to list
				ppc = new PrinterPortConfig();
				if ( portName[x] == null )
					ppc.portName = null;
				else
					ppc.portName = portName[x].trim();

				if ( enabled[x] != null && enabled[x].equalsIgnoreCase("on") )
					ppc.enabled = true;
				else
					ppc.enabled = false;

				if ( printerAssociation[x] == null )
					ppc.printerAssociation = null;
				else
					ppc.printerAssociation = printerAssociation[x].trim();

				// The submitted language name is turned into a short code. For example, "German"
				// becomes "de".
				ppc.defaultLanguage = getLanguageCodeForLanguage(defaultLang[x]);

				// ...but only if it's "complete" - at least a portName listed, plus printerAssociation:
				if ( ppc.portName != null && ppc.portName.length() > 0 && ppc.printerAssociation != null && ppc.printerAssociation.length() > 0 )
				{
					printValetList.add(ppc);
				}
			}
			else
			{

				// otherwise, just update...
				if ( enabled[x] != null && enabled[x].equalsIgnoreCase("on") )
					ppc.enabled = true;
				else
					ppc.enabled = false;

				// For existing entries, the enabled flag, language and association are
				// overwritten. Here the association is stored untrimmed, and the port name is
				// kept.
				ppc.defaultLanguage = getLanguageCodeForLanguage(defaultLang[x]);

				ppc.printerAssociation = printerAssociation[x];
			}
		}

		// Now pull out anything that is in our stored dirset's printValetList but not in our updated copy.
		ListIterator li = printValetList.listIterator();
		// Any stored entry whose port name matches none of the submitted names, ignoring case, is
		// removed. For example, if A and B are stored and only "a" is submitted, B is removed.
		// ListIterator.remove keeps the iteration valid while entries are taken out.
		while (li.hasNext())
		{
			PrinterPortConfig ppc = (PrinterPortConfig) li.next();
			// Check the updated list first...
			boolean thisPpcExists = false;

			for (int i=0; i<sizeToRead; i++)
			{
				if ( ppc.portName.equalsIgnoreCase(portName[i]))
				{
					thisPpcExists = true;
					break; // no need to keep looking
				}
			}
			if ( !thisPpcExists )
			{
				// This one not found in list of chosen printers, so remove from copy for saving
				li.remove();
			}
		}//while (li.hasNext())

		// Save the updated settings against the original ones
		Logger.log(Level.FINER,  "Saving updated Print Valet list, size: "+ printValetList.size());
		try
		{
			// The edited copy is saved against the original. A failure is logged at FINE and
			// nothing reaches the page.
			localDirSet.save(dirsetOriginal);
		}
		catch (Throwable t)
		{
			Logger.log(Level.FINE, "During updatePrintValetList(), caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
		}
	}

	/**
	 * Maps an English language name, ignoring case, to the short code stored for a print valet.
	 * Null and unrecognised names give "en", as does an empty string.
	 */
	private String getLanguageCodeForLanguage(String language)
	{

		if ( language == null )
			return "en";
		else if ( language.equalsIgnoreCase("dutch") )
			return "nl";
		else if ( language.equalsIgnoreCase("english") )
			return "en";
		else if ( language.equalsIgnoreCase("french") )
			return "fr";
		else if ( language.equalsIgnoreCase("german") )
			return "de";
		else if ( language.equalsIgnoreCase("italian") )
			return "it";
		else if ( language.equalsIgnoreCase("spanish") )
			return "es";
		else if ( language.equalsIgnoreCase("portuguese") )
			return "pt";
		else if ( language.equalsIgnoreCase("japanese") )
			return "jp";
		else if ( language.equalsIgnoreCase("chinese") )
			return "zh";
		else if ( language.equalsIgnoreCase("thai") )
			return "th";
		else
			return "en";
	}

	/**
	 * Linear scan that returns the first entry whose port name equals the given name, ignoring
	 * case. A null name never matches, because equalsIgnoreCase(null) is false, so the result is
	 * then null.
	 */
	private PrinterPortConfig findPrintValet ( List<PrinterPortConfig> pvList, String portName )
	{
		Iterator pvIt = pvList.iterator();
		while ( pvIt.hasNext() )
		{
			PrinterPortConfig ppc = (PrinterPortConfig) pvIt.next();
			if ( ppc.portName.equalsIgnoreCase(portName) )
				return ppc;
		}
		return null; // if here, portName was not found
	}

	/**
	 * Writes AdminPageData.availableVersion, encoded with the platform default charset, to
	 * "newVersion" in the upgrade folder, replacing any earlier contents. cleanupUpgradeFiles
	 * deletes this same file.
	 */
	private void writeNewVersionFile() throws IOException
	{
		// Write the available version into the upgrade folder
		File file = new File ( AppEnvironment.getProgramDataDirectory() + File.separator + "upgrade", "newVersion");

		OutputStream fOut = new BufferedOutputStream( new FileOutputStream(file) );
		fOut.write(AdminPageData.availableVersion.getBytes());
		fOut.close();
	}

	/**
	 * Deletes the info file, the named download file and the version file from the upgrade folder.
	 * Each delete is wrapped separately so one failure does not stop the others. File.delete
	 * returns false rather than throwing when a file is missing, and a null name skips the
	 * download file.
	 */
	private void cleanupUpgradeFiles(String upgradeFileToDownload)
	{
		try
		{
			File fodd = null;

			// Cleanup upgrade information file...
			fodd = new File ( AppEnvironment.getProgramDataDirectory() + File.separator + "upgrade", UPGRADE_INFO_FILE_NAME );
			fodd.delete();
		}
		catch (Throwable t2) // eat anything - best effort only
		{}
		try
		{
			File fodd = null;

			// Cleanup actual download file...
			if ( upgradeFileToDownload != null )
			{
				fodd = new File ( AppEnvironment.getProgramDataDirectory() + File.separator + "upgrade", upgradeFileToDownload );
				fodd.delete();
			}
		}
		catch (Throwable t2) // eat anything - best effort only
		{}
		try
		{
			File fodd = null;

			// Cleanup the version file...
			fodd = new File ( AppEnvironment.getProgramDataDirectory() + File.separator + "upgrade", "newVersion" );
			fodd.delete();
		}
		catch (Throwable t2) // eat anything - best effort only
		{}
	}

	private void putProxySettingsIntoSession ( Session session, ProxySettings proxySettings )
	{
		// Settings are stored as session strings: booleans as "1" or "0", which the restore code
		// in run() reads back.
		session.setAttribute("enableproxy", proxySettings.getProxyEnabled() ? "1" : "0" );
		session.setAttribute("autodiscovery", proxySettings.getProxyAuthEnabled() ? "1" : "0" );
		session.setAttribute("proxyaddress", proxySettings.getProxyUrl() );
		try {
			// If converting the port throws NullPointerException or NumberFormatException,
			// "proxyport" is left unset and the other attributes are still stored.
			session.setAttribute("proxyport", Integer.toString( proxySettings.getProxyPort() ) );
		} catch (NumberFormatException nfe) {
			// No port value set
		} catch (NullPointerException npe) {
			// No port value set
		}
		session.setAttribute("proxyuser",  proxySettings.getProxyUser() );
		session.setAttribute("proxypassword1", proxySettings.getProxyPassword() );
		// Both password attributes receive the same value, so the two password fields on the page
		// match.
		session.setAttribute("proxypassword2", proxySettings.getProxyPassword() );
	}

	/**
	 * Returns true when any of the enable, discovery or address attributes is set. A session
	 * holding only "proxyport" or user attributes counts as having no proxy info.
	 */
	private boolean sessionContainsProxyInfo ( Session session )
	{
		if (     ( session.getAttribute("enableproxy") != null )
				|| ( session.getAttribute("autodiscovery") != null )
				|| ( session.getAttribute("proxyaddress") != null )
		)
			return true;
		else
			return false;
	}

	/**
	 * Lists the templates rendered with admin data, including the network-restart waiting page.
	 * The first name is compared case-sensitively and the rest ignoring case. focusHomepage.xsl
	 * and publicLogin.xsl fall outside it.
	 */
	private boolean isAdminPage ( String nmSessionType )
	{
		if ( nmSessionType.equals("adminPage.xsl") || nmSessionType.equalsIgnoreCase("proxyConfig.xsl") || nmSessionType.equalsIgnoreCase("basicNetworking.xsl") ||
				nmSessionType.equalsIgnoreCase("userListEditor.xsl") || nmSessionType.equalsIgnoreCase("log.xsl") || nmSessionType.equalsIgnoreCase("upgrade.xsl") ||
				nmSessionType.equalsIgnoreCase("rebootwaiting.xsl")
		)
		{
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Fetches the HTML generated for the template and chooses a message to append. The result is
	 * written as a 200 text/html response. When no HTML was produced, or the status is 1, 2 or 4,
	 * the session is replaced first.
	 */
	private void showHTMLPage (String nmSessionType, int sessionStatus) {

		Session session = SessionManager.getInstance().getSession( sessionID );

		Logger.log(Level.FINER,  "AdminPage.showHTMLPage for pageType: " + nmSessionType);
		Logger.log(Level.FINER,  "AdminPage.showHTMLPage() sessionID is: " + sessionID);

		if ( session != null ) {
			Logger.log(Level.FINER,  "session status is: " + session.getStatus());
			Logger.log(Level.FINER,  "session lang is: " + session.getLocaleName() );
		}

		String lang = null;
		if ( session != null ) {
			lang = session.getLocaleName();
		}

		if ( lang == null || lang.equals("") ) {
			lang = LocaleUtils.getDefaultLocaleName();
		}

		String msg = null;
		// Returns what run() produced through setXHTML4PDSAdmin or setXHTML for this template
		// name, or null when nothing was generated.
		String output0 = HTMLDynamicGenerate.getInstance().getHTMLStream(nmSessionType);

		if ( output0 == null ) {
			Logger.log(Level.FINER,  "for pageType: " + nmSessionType + " - output is null!");
		}
		else {
			Logger.log(Level.FINER,  "for pageType: " + nmSessionType + " - output is not null");
		}

		// A new empty session is registered and sessionID replaced. Loading the printer list for
		// that session comes before the second fetch. If that fetch is still null, nothing at all
		// is written to the output.
		if ( output0 == null || sessionStatus == 1 || sessionStatus == 4 || sessionStatus == 2 ) {

			session = new Session();

			sessionID = session.getSessionId();
			session.setStatus(-1); // session empty
			session.setAttribute("sessionType", "Session Empty");
			session.setAttribute("pageType", nmSessionType);

			SessionManager.getInstance().addSession( session );
			QueueMonitor pdsServlet = new QueueMonitor();
			pdsServlet.loadPrinterList(sessionID, "all printers", "ptid");
			output0 = HTMLDynamicGenerate.getInstance().getHTMLStream(nmSessionType);
			if ( output0 == null ) {
				return;
			}
			lang = session.getLocaleName();
			if ( lang == null || lang.equals("") ) {
				lang = LocaleUtils.getDefaultLocaleName();
			}

			// Statuses 1, 2 and 4 all get the "TimeOut" text. "LogOut" is used only when the
			// replacement happened because no HTML was generated.
			if ( sessionStatus == 1 || sessionStatus == 4 ) {
				msg = "<center><b>" + MessageBundle.getInstance().getMessage(lang, "TimeOut") + "</b></center>";
			}
			else if ( sessionStatus == 2 ) {
				msg = "<center><b>" + MessageBundle.getInstance().getMessage(lang, "TimeOut") + "</b></center>";
			}
			else {
				msg = "<center><b>" + MessageBundle.getInstance().getMessage(lang, "LogOut") + "</b></center>";
			}
		}

		try {

			// Template-specific messages replace the status message chosen above. Example: a
			// timed-out session shown publicLogin.xsl keeps its TimeOut notice, but adminPage.xsl
			// always gets an empty message.
			if ( nmSessionType.equals("adminPage.xsl") || nmSessionType.equals("userListEditor.xsl") || nmSessionType.equals("rebootwaiting.xsl") ) {
				msg = "";
			}
			else if ( nmSessionType.equals("upgrade.xsl") ) {
				msg = downloadMessage;
			}
			else if ( nmSessionType.equals("proxyConfig.xsl") || nmSessionType.equals("basicNetworking.xsl") ) {
				// The error text is escaped, so an entered value such as "<b>" shows literally
				// instead of as markup.
				msg = "<center><b>" + escapeHtml(inputsErrorMessage) + "</b></center>";
			}
			else if ( nmSessionType.equals("log.xsl") ) {
				// Get latest or chosen log file
				if ( !AppEnvironment.getLogLevel().getName().equalsIgnoreCase("OFF"))
				{
					// Without a "viewlogfile" parameter the latest log is shown. If no log is
					// found, the message stays null and is written as empty.
					String latestFileName = FileHandler.findLatestLog();
					// A chosen name is reduced to its final path component and joined to the log
					// directory. For example, "../../x.log" reads "x.log" inside the log
					// directory.
					String chosenFileName = query.getParameter("viewlogfile");

					String whichFile = "";
					if ( chosenFileName == null )
						whichFile = latestFileName;
					else
						// Only a file name inside the log directory is allowed
						whichFile = FileHandler.getLogDirectory() + File.separator + new File(chosenFileName).getName();

					if ( whichFile != null )
					{
						// If the file cannot be opened, the exception goes to the catch at the
						// end. It is logged there and no response is written.
						BufferedReader br = new BufferedReader(new FileReader(new File(whichFile).getAbsolutePath()));

						StringBuilder sb = new StringBuilder(1024);
						String line;
						try {
							// Each line is escaped and followed by a line break tag. A read error
							// keeps the lines gathered up to that point.
							while ((line = br.readLine()) != null) {
								sb.append(escapeHtml(line));
								sb.append("<br/>");
							}
						} catch (IOException e) {
							// keep what was read so far
						}
						msg = sb.toString();
						try {
							br.close();
						} catch (Exception e) {
							// ignore
						}
					}
				} else {
					msg = "Log level is OFF!";
				}
			}

			if ( msg == null ) {
				msg = "";
			}


			// The body is the generated HTML followed by the message, encoded as UTF-8, with
			// status 200 and the inherited HTTP version, keep-alive and content-coding settings.
			HttpUtil.writeResponse(
					true,
					httpVersion,
					"200",
					false,
					useKeepAlive,
					(output0 + msg).getBytes("UTF-8") ,
					outs,
					contentCoding,
					"text/html");
		}
		catch (Exception ex)
		{
			Logger.log(Level.FINE, "AdminPage processing encountered exception: " +
					ex.getClass().getName() + ": " +
					ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies everything else
	 * unchanged. Null becomes "". Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String text)
	{
		if ( text == null )
			return "";
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Accepts a proxy address. Null or empty gives false. Any part that does not parse as an
	 * integer returns true at once, so host names pass. An all-numeric address must have exactly
	 * four parts, each 0 to 255, with at least one above zero.
	 */
	private boolean isValid(String ipAddress)
	{
		if ( ( ipAddress == null ) || ( ipAddress.length() == 0 ) )
			return false;

		DelimitedTokenizer dt = new DelimitedTokenizer(".", ipAddress);
		String numberOfOctets = new String();
		int countOctets = 0;
		int validParts = 0;
		int numericParts = 0;
		boolean byteNotAllZeros = false;

		while ( (numberOfOctets=dt.nextToken()) != null ) {
			countOctets++;
			try
			{
				//Need to parse the string into an integer
				int oct = Integer.parseInt(numberOfOctets);
				numericParts++;

				if ( ( oct>=0 ) && ( oct<256 ) )
					validParts++;

				// Count any octet not all zeros; when all done, a valid result must have at least one such octet.
				if ( ( oct>0 ) && ( oct<256 ) )
					byteNotAllZeros = true;
			}
			catch (NumberFormatException e)
			{
				// A non-numeric part is treated as a host name
				return true;
			}
		}

		// If there's a count mismatch, it returns true here...
		if ( countOctets > numericParts )
			return true;
		else if ( (numericParts != 4) || (validParts != 4) || (!byteNotAllZeros) )
			return false;
		else
			return true;
	}

}
