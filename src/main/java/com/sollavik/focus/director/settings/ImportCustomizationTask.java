package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.BoundDestination;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.IPPPrinter;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.destination.RenderingPrinter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.notification.NotificationConnection;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.SettingsList;
import com.sollavik.focus.director.remotequeuemonitor.MessageBundle;
import com.sollavik.focus.director.rmi.Director;
import com.sollavik.focus.director.settings.portal.PortalInfo;
import com.sollavik.focus.director.settings.portal.PortalRoster;
import com.sollavik.focus.director.settings.portal.PrinterInfo;
import com.sollavik.focus.director.settings.portal.ServerInfo;
import com.sollavik.focus.director.settings.portal.SiteInfo;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Controls customizing Director based on details from configuration file.
 */
public class ImportCustomizationTask extends AsynchronousTask
{
	private static int taskCounter				= 0;

	/**
	 * Class Constructor.
	 */
	public ImportCustomizationTask(TaskListener inListener)
	{
		super(inListener);
		// The counter is static and not synchronised. The IDs only serve to name the task thread,
		// for example "ImportCustomizationTask1".
		taskID = ++taskCounter;
		poolName = "ImportCustomizationTask";
		// At most one import runs at a time in this pool.
		maxActiveCount = 1;
		timeout = 120000;
		retryNumber = 0;
		maxRetries = 2;
		status = 0;
		statusMessage = "";

		setName(poolName + taskID);
	}

	/**
	 * Downloads the customization data for this server and applies it to the
	 * Director settings.
	 */
	@Override
	public void run()
	{
		try
		{
			Logger.log(Level.FINER, "This is ImportCustomizationTask.run().");

			// Two copies are loaded from the same store. updatedSettings receives the import,
			// while newSettings stays untouched so that defaults can be built from it if the
			// import fails.
			DirectorSettings newSettings = new DirectorSettings();
			DirectorSettings updatedSettings = new DirectorSettings();

			try
			{
				newSettings.load();
				updatedSettings.load();
			}
			catch (Throwable t)
			{
				Logger.log(Level.SEVERE, "While loading DirectorSettings, caught throwable: " +
						t.getClass().getName() + "; " + t.getMessage());
			}

			/*
			 * Dump the existing printer list info, just for debugging purposes.
			 */
			Logger.log(Level.FINER, "At top of ImportCustomizationTask.run(), existing printer list size: " +
					updatedSettings.printerList.size());
			Logger.log(Level.FINER, "Existing printer list info follows:");
			for (Printer p : updatedSettings.printerList)
			{
				Logger.log(Level.FINER, "printerName: " + p.sollavikName + " number: " + p.sollavikNumber +
						" local name: " + p.device + " anonymity: " + p.anonymityLevel.getName());
			}
			Logger.log(Level.FINER, "End of existing printer list info.");

			String serialNumber = AppEnvironment.getSerialNumber();
			/* Obtain customization data from Focus Server. */
			Reader xmlCustomizationData = getCustomizationFromWeb2(serialNumber);
			Logger.log(Level.FINER, "Got customization data; preparing to parse...");

			PortalRoster portalRoster = new PortalRoster();
			/* Parse the input and get configuration values. */
			TextUtil.parse(xmlCustomizationData, portalRoster);

			Logger.log(Level.FINER, "... parsing complete; looking for site & portal info...");

			/*
			 * Grab the relevant object we just obtained.
			 */
			Map<String, SiteInfo> siteMap = portalRoster.getSites();
			if (siteMap.size() == 1)
			{
				// Exactly one site is expected for this serial number. The first portal flagged as
				// default is used, otherwise the first portal in iteration order.
				SiteInfo serialNumMatch = portalRoster.getSites().values().iterator().next();

				PortalInfo defaultPortal = null;

				for (PortalInfo portal : serialNumMatch.getPortals().values())
				{
					if (portal.isDefault() == true)
					{
						defaultPortal = portal;
						break;
					}
				}

				if (defaultPortal == null)
				{
					defaultPortal = serialNumMatch.getPortals().values().iterator().next();
					Logger.log(Level.FINER, "Unable to determine default portal?!  Using portal with ID: " + defaultPortal.getId());
				}

				Logger.log(Level.FINER, "Found the site with ID: " + serialNumMatch.getId());
				Logger.log(Level.FINER, "Found the default portal with ID: " + defaultPortal.getId());

				// Messages are cleared before process() repopulates them for each portal locale.
				MessageBundle.clear();

				/*
				 * Extract the specific configuration data for settings
				 * currently in effect for this particular server and apply
				 * them.
				 */
				int importStatus = process(updatedSettings, serialNumMatch, portalRoster.getPrinters(), defaultPortal, serialNumber);
				// Only 0x000F and 0x000C count as an import. Every other code, including -1 and 0,
				// resets to the default personality and English.
				if (importStatus != 0x000F && importStatus != 0x000C)
				{
					Logger.log(Level.CONFIG, "While importing customization settings, obtained failure code: " + importStatus);
					Logger.log(Level.CONFIG, "Continuing using default settings.");
					applyDefaults(newSettings, true);
				}
				else
				{
					// 0x000C is 0x0004 + 0x0008: the serial number and printers were imported, but
					// neither the logo bit nor the text bit was set.
					if (importStatus == 0x000C)
					{
						Logger.log(Level.CONFIG,
								"While importing customization settings, encountered unexpected error handling logo or display text strings.  Continuing using default values.");
					}
					else
					{
						Logger.log(Level.FINER, "Successfully imported customization settings.");
					}

					/* Apply recently updated configuration settings. */
					try
					{
						Logger.log(Level.FINER, "Saving imported configuration settings...");
						updatedSettings.save();
						Logger.log(Level.FINER, "... saving imported customization settings completed successfully.");

						/*
						 * We want to update the settings in effect so they
						 * correspond to the ones we just downloaded.
						 */
						if (AppEnvironment.isDirectorGui())
						{
							/* Update the application immediately. */
							Director.getInstance().applySettings();
							Logger.log(Level.FINER, "New configuration settings have been applied.");
						}
					}
					catch (Throwable t)
					{
						Logger.log(Level.FINE, "During ImportCustomizationTask, while saving DirectorSettings, caught throwable: " +
								t.getClass().getName() + "; " + t.getMessage());
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						PrintStream ps = new PrintStream(bos);
						t.printStackTrace(ps);
						Logger.log(Level.FINER, bos.toString());
					}
				}
			}
			else
			{
				if (siteMap.size() == 0)
				{
					Logger.log(Level.CONFIG, "Licensing server failed to return customization data for specified Server: " +
							serialNumber + "; server may be disabled or have been set offline by the Administrator.");
				}
				else
				{
					Logger.log(Level.CONFIG, "While importing customization data, encountered unexpected multiplicity of data; " +
							"number of sites corresponding to specified Serial Number: " + serialNumber + " is: " + siteMap.size());
				}

				applyDefaults(updatedSettings, true);
			}

		}
		catch (Exception e)
		{
			Logger.log(Level.FINE, "While processing ImportCustomizationTask, caught exception: " +
					e.getClass().getName() + " - " + e.getMessage());
		}
		finally
		{
			/*
			 * Temporary file of obtained data may remain if the Logging Level
			 * is at least FINER; otherwise, we don't want it hanging around.
			 */
			if (!AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
			{ // delete the file
				try
				{
					File bytesFile = new File(AppEnvironment.getProgramDataDirectory(), "focus.xml");
					bytesFile.delete();
				}
				catch (Throwable t)
				{
					;
				}
			}
		}
	}

	public static void resetSettings(boolean importOk)
	{
		try
		{
			DirectorSettings settings = new DirectorSettings();
			settings.load();
			applyDefaults(settings, importOk);
		}
		catch (Throwable t)
		{
			;
		}
	}

	/**
	 * The language is forced to en_US and the personality to "Default". The message bundle is
	 * reloaded and the settings applied only when importOk is true. Any failure while saving is
	 * ignored.
	 */
	private static void applyDefaults(DirectorSettings newSettings, boolean importOk)
	{
		MessageBundle.clear();

		newSettings.rqmDefaultLanguage = "en_US";
		newSettings.rqmDisplayableLanguages = "en_US";
		newSettings.personality = "Default";
		newSettings.setDefaultsForPersonality();
		try
		{
			newSettings.save();
			if (importOk)
			{
				/* Rebuild the message bundle. */
				MessageBundle.reload();
				/* Apply recently updated configuration settings. */
				Director.getInstance().applySettings();
			}

		}
		catch (Throwable t)
		{
			;
		}
	}

	/**
	 * Processes information from the portal roster data and print destination
	 * (printer) data from a single extracted <Site> element of the portal
	 * roster returned by downloading the XML customization data.
	 * 
	 * @param newSettings
	 *          the DirectorSettings object to update with portal information.
	 * @param configuredSite
	 *          the site obtained from the customization data.
	 * @param printers
	 *          the printer entries obtained from the customization data.
	 * @param configuredPortal
	 *          the default Portal of the site.
	 * @param serialNumber
	 *          the serialNumber to be used by Director.
	 * @return an integer code with the following possible values:
	 *         <p>
	 *         <ul>
	 *         <li>-1 - no server entry matches the serial number.
	 *         <li>0x0000 - no success.
	 *         <li>0x0001 .. 0x0008 - partial success; bit flag values indicate
	 *         specific portion of configuration that succeeded; specifically:
	 *         <ul>
	 *         <li>0x0001 - corporate logo information.
	 *         <li>0x0002 - display text strings.
	 *         <li>0x0004 - Serial Number.
	 *         <li>0x0008 - printer device information.
	 *         </ul>
	 *         <li>0x000F - total success.
	 *         </ul>
	 */
	private int process(DirectorSettings newSettings, SiteInfo configuredSite, Map<String, PrinterInfo> printers, PortalInfo configuredPortal,
			String serialNumber)
	{
		Logger.log(Level.FINER, "This is ImportCustomizationTask.process().");
		String languageFeed = "";

		// With PrintValet enabled, every active or default portal contributes its logo and locale,
		// so languageFeed becomes a list like "fr_CA;en_US;".
		if (PortalCustomizationImporter.isPortalPrintValetEnabled())
		{
			for (PortalInfo portal : configuredSite.getPortals().values())
			{
				if (portal.isActive() || portal.isDefault())
				{
					String portalLocale = portal.getLocale();
					portal.saveResource("corporateLogo", AppEnvironment.getProgramDataDirectory());
					String logoName = portal.getResourceName("corporateLogo");
					if (logoName != null)
					{
						MessageBundle.getInstance().setMessage(portalLocale, "CorporateLogoFilename", logoName);
					}
					languageFeed += portalLocale + ";";
				}
			}

			// Colour scheme is fetched from whatever portal appears to have the Site's lang = en or en_US
			PortalInfo enPortal = null;
			for (PortalInfo portal : configuredSite.getPortals().values())
			{
				if (portal.getLocale().equals("en_US") || portal.getLanguage().equals("en") || portal.getLanguage().startsWith("en_") || portal.getLanguage().startsWith("en-"))
				{
					enPortal = portal;
					break;
				}
			}

			if (enPortal == null)
			{
				// Fall back to the default portal, or else the first one
				PortalInfo defaultishPortal = null;
				for (PortalInfo portal : configuredSite.getPortals().values())
				{
					if (portal.isDefault() == true)
					{
						defaultishPortal = portal;
						break;
					}
				}

				if (defaultishPortal == null)
				{
					defaultishPortal = configuredSite.getPortals().values().iterator().next();
				}

				String logoName = defaultishPortal.getResourceName("corporateLogo");
				if (logoName != null)
				{
					MessageBundle.getInstance().setMessage("en_US", "CorporateLogoFilename", logoName);
				}

				applyBannerColours(defaultishPortal, "en_US");
				MessageBundle.getInstance().commitLocale("en_US");
			}

			applyPortals(configuredSite.getPortals());
		}
		else
		{
			configuredPortal.saveResource("corporateLogo", AppEnvironment.getProgramDataDirectory());
			String logoName = configuredPortal.getResourceName("corporateLogo");
			if (logoName != null)
			{
				MessageBundle.getInstance().setMessage(configuredPortal.getLocale(), "CorporateLogoFilename", logoName);
			}

			// PrintValet is disabled; provide the portal's language and an English one.
			if (!configuredPortal.getLanguage().equals("en"))
			{
				PortalInfo enPortal = null;
				for (PortalInfo portal : configuredSite.getPortals().values())
				{
					if (portal.getLocale().equals("en_US") || portal.getLanguage().equals("en") || portal.getLanguage().indexOf("en_") > -1 || portal.getLanguage().indexOf("en-") > -1)
					{
						enPortal = portal;
						break;
					}
				}
				if (enPortal == null)
				{
					logoName = configuredPortal.getResourceName("corporateLogo");
					if (logoName != null)
					{
						MessageBundle.getInstance().setMessage("en_US", "CorporateLogoFilename", logoName);
					}
					applyBannerColours(configuredPortal, "en_US");
					MessageBundle.getInstance().commitLocale("en_US");
					applyPortalConfig(configuredPortal);
				}
				else
				{
					Map<String, PortalInfo> portalMap = new HashMap<String, PortalInfo>();
					portalMap.put(configuredPortal.getLocale(), configuredPortal);

					enPortal.saveResource("corporateLogo", AppEnvironment.getProgramDataDirectory());
					logoName = enPortal.getResourceName("corporateLogo");
					if (logoName != null)
					{
						MessageBundle.getInstance().setMessage(enPortal.getLocale(), "CorporateLogoFilename", logoName);
					}

					portalMap.put(enPortal.getLocale(), enPortal);

					applyPortals(portalMap);
				}
			}
			else
			{
				applyPortalConfig(configuredPortal);
			}
		}
		// An empty feed falls back to the default portal's locale. The list must end with ";", so
		// "de_DE" becomes "de_DE;".
		if (languageFeed == null || languageFeed.equals(""))
		{
			languageFeed = configuredPortal.getLocale();
		}
		if (!languageFeed.endsWith(";"))
		{
			languageFeed += ";";
		}
		newSettings.rqmDisplayableLanguages = languageFeed;

		String defPortLocale = configuredPortal.getLocale();
		if (defPortLocale == null)
		{
			defPortLocale = "en_US";
		}
		newSettings.rqmDefaultLanguage = defPortLocale;
		PrintValetTab.getInstance().setDefaultLanguage(defPortLocale);
		PrintValetTab.getInstance().setDisplayableLanguages(languageFeed);

		int status = 0x0000;

		/* Find the server entry matching the serial number. */
		ServerInfo currentPortal = null;
		// The server entry is found by exact, case-sensitive serial number. If none matches, -1 is
		// returned before any printer or personality change.
		for (ServerInfo portal : configuredPortal.getServers().values())
		{
			if (portal.getSerialNumber().equals(serialNumber))
			{
				currentPortal = portal;
				break;
			}
		}
		if (currentPortal == null)
		{
			/* Indicate failure. */
			status = -1;
			return status;
		}

		Logger.log(Level.FINER, "Override printer map...");
		for (String serialNum : printers.keySet())
		{
			PrinterInfo printer = printers.get(serialNum);
			Logger.log(Level.FINER, "printer name: " + printer.getName() + ", printer number: " + printer.getNumber() + ", printer local name: " + (printer.getLocalName().length() > 0 ? printer.getLocalName() : "<not obtanied>") + ", printer anonymity: " + printer.getAnonymityLevel().getName());
		}

		// The site's printer map replaces this server entry's printers, so importPortalInfo2 sees
		// all site printers and filters them by serial number itself.
		currentPortal.getPrinters().clear();
		currentPortal.getPrinters().putAll(printers);

		newSettings.personality = currentPortal.getPersonality();
		Logger.log(Level.FINER, "While executing ImportCustomizationTask.process(), newSettings.personality is: " + newSettings.personality);

		/*
		 * We're going to process the information retrieved from configuration
		 * data and continue to accumulate success indicator as a bit flag value
		 * until we either encounter a fatal error or exit as a success.
		 */
		int importStatus = importPortalInfo2(newSettings, configuredPortal, currentPortal);

		return importStatus;
	}

	private void applyBannerColours(PortalInfo portal, String locale)
	{
		// Both the banner colour and the border colour use the "primary" setting.
		MessageBundle.getInstance().setMessage(locale, "BannerColour", portal.getSettings().getValue("primary"));
		MessageBundle.getInstance().setMessage(locale, "BannerBorderColour", portal.getSettings().getValue("primary"));
		MessageBundle.getInstance().setMessage(locale, "BannerTextColour", portal.getSettings().getValue("primaryText"));
	}

	/**
	 * Processes information retrieved from configuration file from the
	 * <Portal> node that represents the Portal that will be used to
	 * obtain critical configuration details such as correct print destination
	 * settings.
	 * 
	 * @param newSettings
	 *          the DirectorSettings object to update with portal information.
	 * @param portalMetadata
	 *          the Portal retrieved from the configuration file.
	 * @param portalInfo
	 *          the server entry matching this server's serial number.
	 * @return an integer code with the following possible values:
	 *         <p>
	 *         <ul>
	 *         <li>-1 - no Portal given.
	 *         <li>0x0000 - no Serial Number found.
	 *         <li>0x0001 - corporate logo information.
	 *         <li>0x0002 - display text strings.
	 *         <li>0x0004 - Serial Number.
	 *         <li>0x0008 - printer device information.
	 *         </ul>
	 */
	private int importPortalInfo2(DirectorSettings newSettings, PortalInfo portalMetadata, ServerInfo portalInfo)
	{
		Logger.log(Level.FINER, "This is importPortalInfo().");

		if (portalMetadata == null)
		{
			Logger.log(Level.FINE, "Import of customization data failed; no active Portal found?!");
			/* Return immediate failure. */
			return -1;
		}

		int importStatus = 0;

		/* Handle portal information from config data. */
		boolean logoSetSuccess = true;

		if (PortalCustomizationImporter.isPortalPrintValetEnabled())
		{
			// With PrintValet enabled, the logo is handled in process() for each portal, so this
			// bit is counted as success here.
			importStatus++;
		}
		else
		{
			String locale = portalMetadata.getLocale();

			if (locale == null || locale.length() == 0)
			{
				locale = "en_US";
			}

			logoSetSuccess = portalMetadata.saveResource("corporateLogo", AppEnvironment.getProgramDataDirectory());
			/* Get the name of the logo graphic and store it in MessageBundle. */
			String logoGraphic = portalMetadata.getResourceName("corporateLogo");
			if (logoGraphic != null)
			{
				MessageBundle.getInstance().setMessage(locale, "CorporateLogoFilename", logoGraphic);
			}

			if (logoSetSuccess)
			{
				/* Indicate success. */
				importStatus += 0x0001;
			}
			else
			{
				Logger.log(Level.FINE, "Import of customization data failed due to a problem handling the logo graphic.");
			}
		}

		if (PortalCustomizationImporter.isPortalPrintValetEnabled())
		{
			importStatus += 0x0002;
		}
		else
		{
			importStatus += 0x0002;
		}

		/* The server entry must carry a Serial Number. */
		String deviceSerialNumber = portalInfo.getSerialNumber();
		String serialNumberStr = ((deviceSerialNumber == null) ? "" : deviceSerialNumber.toUpperCase()).trim();

		// A missing or blank serial number stops the import with 0. That is not an accepted code
		// in run(), so the defaults are applied instead.
		if (serialNumberStr.length() == 0)
		{
			Logger.log(Level.WARNING, "Import file does not contain a Serial Number; import cannot proceed!");

			/* Indicate failure. */
			return 0;
		}
		newSettings.directorSerialNumber = serialNumberStr;
		importStatus += 0x0004;

		Logger.log(Level.FINER, "ImportCustomizationTask.importPortalInfo() is about to process printer info...");
		Logger.log(Level.FINER, "Existing printer list size: " + newSettings.printerList.size());
		Logger.log(Level.FINER, "Existing printer list info follows:");
		for (Printer p : newSettings.printerList)
		{
			Logger.log(Level.FINER, "printerName: " + p.sollavikName + " number: " + p.sollavikNumber + " local name: " + p.device + " anonymity: " + p.anonymityLevel.getName());
		}
		Logger.log(Level.FINER, "End of existing printer list info.");

		int printerMapSuccess = 1;
		int configuredPrinterCount = 0;

		Map portalPrinters = portalInfo.getPrinters();
		// The printers are walked in sorted key order, so generated device names such as LPT1 and
		// LPT2 come out the same on every import.
		Map portalPrintersSorted = new TreeMap(portalPrinters);

		for (Iterator quepri = portalPrintersSorted.keySet().iterator(); quepri.hasNext(); /* */)
		{
			/* Obtain printer metadata for the next printer */
			String sollavikNumber = (String) quepri.next();
			PrinterInfo printerMetadata = (PrinterInfo) portalPrinters.get(sollavikNumber);
			/*
			 * If the current printer entry does not carry this sites serial
			 * number, skip it.
			 */
			if (!printerMetadata.matchesSerialNumber(serialNumberStr))
			{
				continue;
			}

			String pone = printerMetadata.getName();
			if (pone == null || pone.length() == 0 || pone.equals("null"))
			{
				continue;
			}

			String printerNumber = printerMetadata.getNumber();

			/* Procure the Printer Map. */
			Printer existingPrinter = null;
			boolean matchingFoundPrinter = false;
			int existingPrinterIndex = -1;
			List printerPool = newSettings.printerList;
			for (int idx = 0, iis = printerPool.size();
					idx < iis;
					++idx)
			{
				Printer pt = (Printer) printerPool.get(idx);
				// An existing printer matches on either the printer name or the printer number. A
				// match keeps its local device name and reuses its list slot.
				if (pt.matchesPrinter(pone) || pt.matchesPrinter(printerNumber))
				{
					existingPrinter = pt;
					existingPrinterIndex = idx;
					matchingFoundPrinter = true;
					break;
				}
			}

			String localPrinterName;

			String operation = "ADD";
			if (matchingFoundPrinter)
			{
				Logger.log(Level.FINER, "Found existing printer - device: " + existingPrinter.device);
				localPrinterName = existingPrinter.device;
			}
			else
			{
				if (printerMetadata.getLocalName() != null && printerMetadata.getLocalName().length() > 0)
				{
					Logger.log(Level.FINER, "Did not find existing printer but ready to use localName: " + printerMetadata.getLocalName());
					localPrinterName = printerMetadata.getLocalName();
				}
				else
				{
					// The number counts printers already handled in this pass. For example, the
					// third imported printer without a local name becomes "LPT3".
					localPrinterName = "LPT" + Integer.toString(configuredPrinterCount + 1).trim();

					Logger.log(Level.FINE, "Did not find existing printer and there is no localName to use; reverting to device name: " + localPrinterName);
				}
			}

			Printer newPrinter = null;

			/* Create the target Printer object according to the device name. */
			if (Destination.isRenderingDevice(localPrinterName))
			{
				newPrinter = new RenderingPrinter();
			}
			else if (Destination.isIppDevice(localPrinterName))
			{
				newPrinter = new IPPPrinter();
			}
			else
			{
				newPrinter = new Printer();
			}

			/* Configure the basic Printer settings. */
			newPrinter.sollavikName = pone;
			newPrinter.sollavikNumber = printerNumber;
			newPrinter.device = localPrinterName;

			configureDestination(newPrinter, newSettings);

			/* Configure additional settings. */
			if (matchingFoundPrinter)
			{
				/*
				 * Preserve any existing settings for a "found" printer.
				 */

				newPrinter.bound = existingPrinter.bound;
				newPrinter.privacyPrintingScheme = existingPrinter.privacyPrintingScheme;
				newPrinter.anonymityLevel = existingPrinter.anonymityLevel;

				newPrinter.enableReprints = existingPrinter.enableReprints;
				newPrinter.maxReprints = existingPrinter.maxReprints;
				newPrinter.reprintInterval = existingPrinter.reprintInterval;

				operation = "MODIFY";
			}
			else
			{
				newPrinter.privacyPrintingScheme = printerMetadata.getPrivacyPrintingScheme();
				newPrinter.anonymityLevel = printerMetadata.getAnonymityLevel();

				// New printers start with reprints enabled, at most 5 reprints and an interval of
				// 20.
				newPrinter.enableReprints = true;
				newPrinter.maxReprints = 5;
				newPrinter.reprintInterval = 20;

				operation = "ADD";
			}

			final int REPRINT_GRACE_PAD = 2;

			int additionalReprints = REPRINT_GRACE_PAD;
			boolean printerBoundOk = false;

			do
			{
				Logger.log(Level.FINER, "About to bind newPrinter with name: " + newPrinter.sollavikName);

				printerBoundOk = true;
				newPrinter.bound = true;

				/* Record the printer info in the destinations list. */
				if (operation != "MODIFY")
				{
					// The duplicate check ignores case, so a new entry whose name differs only in
					// case from a listed printer is not added.
					boolean printerExists = false;
					List printerList = newSettings.printerList;
					for (int idx = 0, iis = printerList.size();
							idx < iis;
							++idx)
					{
						Printer pt = (Printer) printerList.get(idx);
						if (pt.sollavikName.equalsIgnoreCase(newPrinter.sollavikName))
						{
							printerExists = true;
							break;
						}
					}

					if (!printerExists)
					{
						printerList.add(newPrinter);
					}
				}
				else
				{
					newSettings.printerList.set(existingPrinterIndex, newPrinter);
				}
			}
			while (!printerBoundOk && (--additionalReprints) > 0);

			++configuredPrinterCount;
		}

		if (printerMapSuccess == 1)
		{
			printerMapSuccess = 0x0008;
			Logger.log(Level.FINER, "... printer info processed OK.");

			Logger.log(Level.FINER, "Updated printer list size: " + newSettings.printerList.size());
			Logger.log(Level.FINER, "Updated printer list info follows:");
			for (Printer p : newSettings.printerList)
			{
				Logger.log(Level.FINER, "printerName: " + p.sollavikName + " number: " + p.sollavikNumber + " local name: " + p.device + " anonymity: " + p.anonymityLevel.getName());
			}
			Logger.log(Level.FINER, "End of updated printer list info.");

			// On full success the bits add up to 0x0001 + 0x0002 + 0x0004 + 0x0008 = 0x000F.
			importStatus += printerMapSuccess;
		}
		else
		{
			Logger.log(Level.FINE, "Import of customization data failed due to a problem binding a printer.");
		}

		/* Handle email notification of print event information. */
		String emailUrl = portalMetadata.getSettings().getValue("PMSUrl1");
		String emailDest = portalMetadata.getSettings().getValue("pmsBlindJobNotice");
		if (emailUrl != null)
		{
			newSettings.pmsNotificationURL = emailUrl;
		}
		if (emailDest != null)
		{
			newSettings.enablePMSNotification = emailDest.equalsIgnoreCase("pds");
		}

		/* Determine the polling rate. */
		String configSetting = portalMetadata.getSettings().getValue("hubInterval");
		if (configSetting != null && configSetting.length() > 0)
		{
			try
			{
				int updatedHubInterval = Integer.parseInt(configSetting);
				// Zero, negative or non-numeric intervals leave the current polling rate
				// unchanged.
				if (updatedHubInterval > 0)
				{
					newSettings.pollingRate = updatedHubInterval;
				}
			}
			catch (NumberFormatException nfe)
			{
				/* Eat this. */
				;
			}
		}

		/* Update Focus Server Remote Listener objects. */
		Logger.log(Level.FINER, "About to handle Remote Listener settings...");

		int remoteListenerCount = 0;
		// Index -1 reads the unsuffixed keys, for example "hubURL". Indexes 0 to 9 read "hubURL0"
		// to "hubURL9", so at most eleven listeners can be configured.
		for (int index = -1; index < 10; index++)
		{
			String hubUrlKey = indexedKey("hubURL", index);
			String hubPwdKey = indexedKey("hubPassword", index);
			String checkJobsPortKey = indexedKey("checkJobsPort", index);
			String pushTimeoutKey = indexedKey("pushNotificationTimeout", index);

			String hubUrl = portalMetadata.getSettings().getValue(hubUrlKey);
			String hubPwd = portalMetadata.getSettings().getValue(hubPwdKey);
			String checkJobsPortStr = portalMetadata.getSettings().getValue(checkJobsPortKey);
			String pushTimeoutStr = portalMetadata.getSettings().getValue(pushTimeoutKey);

			if (hubUrl == null || hubUrl.length() <= 0)
			{
				Logger.log(Level.FINER, "Got null or empty Remote Listener URL?! - skipping.");
				continue;
			}

			int checkJobsPort = Integer.valueOf(checkJobsPortStr);

			RemoteListenerSettings rls = null;
			if (index == -1)
			{
				// The unsuffixed entry reuses the existing listener so its other settings carry
				// over. Numbered entries start from fresh settings.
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

			if (RemoteListenerSettings.isClientNotificationAllowed(newSettings.personality))
			{
				Logger.log(Level.FINER, "Software personality '" + newSettings.personality + "' allows for Push Notification.");
				rls.clientNotificationEnabled = true;
			}
			else
			{
				Logger.log(Level.FINER, "Software personality '" + newSettings.personality + "' does not allow for Push Notification.");
				rls.clientNotificationEnabled = false;
			}

			// The stored list is cleared only when the first usable listener is found. If the feed
			// names no listener URL, the existing list is kept and only adjusted below.
			if (remoteListenerCount == 0)
			{
				newSettings.remoteListenerList.clear();
			}

			URL pdshurl = null;
			try
			{
				pdshurl = new URL(hubUrl);

				rls.useSsl = pdshurl.getProtocol().equalsIgnoreCase("https");
				int port = pdshurl.getPort();
				// getPort() returns -1 when the URL has no explicit port. In that case 443 is used
				// for https and 80 for anything else.
				if (port < 0)
				{
					port = pdshurl.getProtocol().equalsIgnoreCase("https") ? 443 : 80;
				}
				rls.hostPort = port;
				rls.hostAddress = pdshurl.getHost();
				if (pdshurl.getPath() != null && pdshurl.getPath().length() > 0)
				{
					rls.hostAddress = rls.hostAddress + pdshurl.getPath();
				}
			}
			catch (MalformedURLException e)
			{
				// Unable to parse the Remote Listener url
			}

			if (hubPwd != null && hubPwd.length() > 0)
			{
				rls.password = hubPwd;
			}

			if (checkJobsPort > 0)
			{
				rls.checkJobsPort = checkJobsPort;
				rls.checkJobsEnabled = true;
			}
			else
			{
				rls.checkJobsEnabled = false;
			}

			if (pushTimeoutStr != null && pushTimeoutStr.length() > 0)
			{
				try
				{
					// The timeout arrives in seconds. "30" becomes 30000 ms, and any result below
					// NotificationConnection.MIN_TIMEOUT is raised to that minimum.
					rls.clientNotificationInterval = Integer.parseInt(pushTimeoutStr) * 1000;
				}
				catch (NumberFormatException nfe)
				{
					Logger.log(Level.WARNING, "While parsing push notification timeout " + pushTimeoutStr + ", caught NumberFormatException: " + nfe.getMessage());
				}
				if (rls.clientNotificationInterval < NotificationConnection.MIN_TIMEOUT)
				{
					rls.clientNotificationInterval = NotificationConnection.MIN_TIMEOUT;
				}

				if (RemoteListenerSettings.isClientNotificationAllowed(newSettings.personality))
				{
					Logger.log(Level.FINER, "Software personality '" + newSettings.personality + "' allows for Push Notification, so it will be enabled for this Remote Listener.");
					rls.clientNotificationEnabled = true;
				}
				else
				{
					Logger.log(Level.FINER, "Software personality '" + newSettings.personality + "' does not allow for Push Notification, so it will be disables for this Remote Listener.");
					rls.clientNotificationEnabled = false;
				}
			}
			else
			{
				Logger.log(Level.FINER, "Push Notification disabled for this Remote Listener because no notification timeout value was obtained from configuration file.");
				rls.clientNotificationEnabled = false;
			}

			Logger.log(Level.FINER, "Adding Remote Listener (count: " + remoteListenerCount + ") to internal list:");
			rls.logDetails(Level.FINER);

			newSettings.remoteListenerList.set(remoteListenerCount++, rls);
		}

		Logger.log(Level.FINER, "... after handling Remote Listener settings, remoteListenerCount is: " + remoteListenerCount);

		/* Check configuration of existing Remote Listener settings list. */
		if (remoteListenerCount == 0)
		{
			SettingsList existingListeners = newSettings.remoteListenerList;
			int rlCount = existingListeners.size();
			Logger.log(Level.FINER, "Customization File did not specify any Remote Listeners; checking configuration of existing list (length: " + rlCount + ")");

			/* Update settings on all already contained Remote Listener objects. */
			for (int rlIndex = rlCount - 1; rlIndex >= 0; rlIndex--)
			{
				RemoteListenerSettings existingRL = existingListeners.get(rlIndex);
				existingRL.clientNotificationEnabled = RemoteListenerSettings.isClientNotificationAllowed(newSettings.personality);
			}

			Logger.log(Level.FINER, "Remote Listener list check complete.");
		}

		/* Logging settings. */
		configSetting = portalMetadata.getSettings().getValue("localLogging");
		if (configSetting != null)
		{
			newSettings.enablePrintLogging = configSetting.equalsIgnoreCase("true") ? true : false;

			configSetting = portalMetadata.getSettings().getValue("localLoggingDir");
			if (configSetting != null)
			{
				newSettings.printLoggingDirectory = configSetting;
			}
		}

		configSetting = portalMetadata.getSettings().getValue("debugLoggingLevel");
		// A logging level is taken only if Level accepts its name. The log directory is read only
		// in that case.
		if (configSetting != null && Level.isValidLevel(configSetting))
		{
			newSettings.logLevel = configSetting;

			configSetting = portalMetadata.getSettings().getValue("debugLoggingDir");
			if (configSetting != null)
			{
				newSettings.logDir = configSetting;
			}
		}

		/*
		 * Set the default language of the Director to the portal's locale, if
		 * the locale can be determined.
		 */
		String siteLocale = portalMetadata.getLocale();

		// If the portal locale cannot be turned into a Locale, the PrintValet language settings
		// are left as they are.
		if (LocaleUtils.toLocale(siteLocale) != null)
		{
			/* Set the default language in the printer configuration objects. */
			for (PrinterPortConfig ppc : newSettings.printValetList)
			{
				ppc.defaultLanguage = siteLocale;
			}

			PrintValetTab.getInstance().setDefaultLanguage(siteLocale);

			if (!PortalCustomizationImporter.isPortalPrintValetEnabled())
			{
				PrintValetTab.getInstance().setDisplayableLanguages(siteLocale);
			}
		}

		Logger.log(Level.FINE, "Import of customization data " + ((importStatus == 0x000F) ? "succeeded!" : "failed!"));

		return importStatus;
	}

	private static String indexedKey(String baseKey, int index)
	{
		StringBuilder entry = new StringBuilder(baseKey);
		if (index != -1)
		{
			entry.append(Integer.toString(index));
		}
		return entry.toString();
	}

	private boolean applyPortalConfig(PortalInfo portalMetadata)
	{
		/*
		 * Get the multi-language display text strings from the current portal
		 * metadata and place them into the MessageBundle class.
		 */
		for (String messageKey : PortalCustomizationImporter.portalTextKeys.keySet())
		{
			String configKey = PortalCustomizationImporter.portalTextKeys.get(messageKey);
			String messageText = portalMetadata.getSettings().getValue(configKey);
			if (messageText != null)
			{
				MessageBundle.getInstance().setMessage(portalMetadata.getLocale(), messageKey, messageText);
			}
		}
		// The result tells whether the locale was committed. applyPortals ANDs these results, so
		// one failing locale makes the whole result false.
		return MessageBundle.getInstance().commitLocale(portalMetadata.getLocale());
	}

	private boolean applyPortals(Map<String, PortalInfo> portals)
	{
		boolean success = true;
		for (PortalInfo portal : portals.values())
		{
			success &= applyPortalConfig(portal);
		}
		return success;
	}

	/**
	 * Performs a fast scan of the contents of the idString argument and looks
	 * for an indication of the XML encoding used with the given XML text. If
	 * the XML encoding is not found then a default encoding of "ISO-8859-1" is
	 * returned.
	 * 
	 * @param idString
	 *          the String representation of the first line of the text of an
	 *          XML file.
	 * @return the Java standard identifier String representing the encoding
	 *         that was found in the XML text or ISO-8859-1 if an encoding could
	 *         not be determined.
	 */
	private String getXmlEncoding(String idString)
	{
		/* Default to ISO-8859-1. */
		if (idString == null)
		{
			return "ISO-8859-1";
		}

		// Only a double-quoted value is recognised. For example, `<?xml version="1.0"
		// encoding="UTF-8"?>` yields "UTF-8". A single-quoted value falls back to ISO-8859-1
		// unless a later double quote is present on the line.
		int pos = idString.indexOf("encoding=");
		if (pos == -1)
		{
			return "ISO-8859-1";
		}
		else
		{
			int start = idString.indexOf("\"", pos);
			if (start == -1)
			{
				return "ISO-8859-1";
			}
			else
			{
				int stop = idString.indexOf("\"", start + 1);
				if (stop == -1)
				{
					return "ISO-8859-1";
				}
				else
				{
					return idString.substring(start + 1, stop);
				}
			}
		}
	}

	/**
	 * Gets the customization XML from the configured server, making up to ten
	 * attempts.
	 */
	private Reader getCustomizationFromWeb2(String serialNumber)
			throws Exception
	{
		Logger.log(Level.FINER, "This is getCustomizationFromWeb()");
		String username = null, password = null, url = "https://www.vendor.example/system/portals/pds.xml.jsp";
		try
		{
			ConfigSettings config = ConfigManager.getStore();
			username = config.getString(ConfigSettings.urlUserID);
			password = config.getString(ConfigSettings.urlPassword);
			url = config.getString(ConfigSettings.queueMonitorConfigURL);
		}
		catch (ConfigKeyException ke)
		{
			Logger.log(Level.FINER, ke.getMessage(), ke);
			// Close the app
			AppEnvironment.shutdown(false);
		}

		/* Examine URL and substitute URL if needed based on site name. */
		String transactionURL = url;
		transactionURL = getActiveURL2(url);
		Logger.log(Level.FINER, "ImportCustomization URL is: " + transactionURL);

		/* Formulate the transaction request block. */
		StringBuilder postFields = new StringBuilder(96);
		// The identifiers are lower-cased before sending. Only the serial number is URL-encoded.
		postFields.append("configUid=");
		postFields.append(AppEnvironment.getInstance().getServerHost().toLowerCase());
		postFields.append("&hardwareUid=");
		String _fsUserId = AppEnvironment.getInstance().getClientId().toLowerCase();
		postFields.append(_fsUserId);

		/* Add argument fields if passed by caller. */
		if (serialNumber != null && !serialNumber.equals(""))
		{
			postFields.append("&PdsSN=");
			postFields.append(URLEncoder.encode(serialNumber, "UTF-8"));
		}
		String requestBlock = postFields.toString();
		// The fields go both in the query string and as the request block passed to HttpClient.
		transactionURL = transactionURL + "?" + requestBlock;

		// Up to ten download attempts are made. Each one first deletes any earlier focus.xml so
		// the parsed data can only come from this attempt. After the tenth failure a plain
		// Exception is thrown, which run() catches and logs.
		for (int retry = 0; retry < 10; retry++)
		{
			Logger.log(Level.FINER, "Downloading customization data, attempt: " + (retry + 1));
			/*
			 * Delete the existing (if any) data file so that we can be sure
			 * we're downloading a new version of the data.
			 */
			File dataFile = new File(AppEnvironment.getProgramDataDirectory(), "focus.xml");
			if (dataFile.exists())
			{
				Logger.log(Level.FINER, "The customization data file already exists; we will attempt to delete it.");
				FileUtils.deleteFile(dataFile);
				dataFile = new File(AppEnvironment.getProgramDataDirectory(), "focus.xml");
			}
			if (dataFile.exists()) Logger.log(Level.FINER, "The customization data file still exists!");

			ByteArrayOutputStream bos = null;
			Reader bufReader = null;
			BufferedWriter bufWriter = null;
			try
			{
				HttpClient webClient;
				/* Send the transaction request block to the web server. */
				webClient = new HttpClient(transactionURL, requestBlock);
				webClient.setUsername(username);
				webClient.setPassword(password);
				// The connect timeout is 5 * 60 * 1000 = 300000 ms, or five minutes per attempt.
				// That is longer than the 120000 ms task timeout set in the constructor.
				webClient.setConnectTimeout(5 * 60 * 1000);
				webClient.connect();
				byte[] buffer = webClient.readReplyData();
				HttpUtil.cleanupResource(webClient);

				/* Determine the encoding from the first line of the reply. */
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				// Only the first line of the reply is read here, to find the declared encoding.
				// The reader built below continues from the same stream, so it decodes the rest of
				// the reply.
				String activeXMLEncoding = getXmlEncoding(HttpUtil.readLine(bais));
				Logger.log(Level.FINER, "During getCustomizationFromWeb(), activeXMLEncoding is: " + activeXMLEncoding);

				bufReader = new BufferedReader(new InputStreamReader(bais, activeXMLEncoding));

				if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
				{ // open the file
					// At FINER or finer logging the copy goes to focus.xml on disk. At any other
					// level it stays in memory, and the finally block in run() removes any
					// leftover file.
					bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFile), "UTF-8"));
				}
				else
				{
					bos = new ByteArrayOutputStream();
					bufWriter = new BufferedWriter(new OutputStreamWriter(bos, "UTF-8"));
				}

				/* The copied data is written as UTF-8. */
				bufWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

				int bytesRead;
				char[] bufBytes = new char[256];
				while (-1 != (bytesRead = bufReader.read(bufBytes)))
				{
					if (bytesRead > 0)
					{
						bufWriter.write(bufBytes, 0, bytesRead);
					}
				}
				bufReader.close();
				// The reader and writer are set to null after closing so the finally block does
				// not close them a second time.
				bufReader = null; // Don't close twice.
				bufWriter.close();
				bufWriter = null; // Don't close twice.

				Logger.log(Level.FINER, "Download of customization data appears to have succeeded.");

				/*
				 * The data is held on disk or in memory depending on the
				 * logging level.
				 */
				if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) return getCustomizationFromFile2("UTF-8");
				return getCustomizationFromBuffer2(bos.toByteArray(), "UTF-8");
			}
			catch (Exception e)
			{
				Logger.log(Level.FINE, "Downloading customization data, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
			}
			finally
			{
				if (bufWriter != null)
				{
					try
					{
						bufWriter.close();
					}
					catch (Exception e)
					{
						;
					}
				}
			}
		}
		throw new Exception("FAILURE");
	}

	/**
	 * Prefixes the host name of the passed URL with the configured site label,
	 * if there is one.
	 */
	private String getActiveURL2(String url)
	{
		Logger.log(Level.FINER, "This is getActiveURL().  Examinting URL: " + url);
		Logger.log(Level.FINER, "FocusSystem.getInstance().getSite(): " + AppEnvironment.getInstance().getSiteLabel());

		// An empty site label leaves the configured URL unchanged.
		if (AppEnvironment.getInstance().getSiteLabel().length() > 0)
		{
			Logger.log(Level.FINER, "The site name is longer than zero characters.");

			try
			{
				URL originalURL = new URL(url);
				Logger.log(Level.FINER, "The original URL is: " + originalURL.toString());
				String newDestinationURL = originalURL.getProtocol() + "://" +
						AppEnvironment.getInstance().getSiteLabel() +
						(AppEnvironment.getInstance().getSiteLabel().length() > 0 ? "-" : "") +
						originalURL.getHost();
				if (originalURL.getPort() != -1)
				{
					newDestinationURL += ":" + originalURL.getPort();
				}
				newDestinationURL += originalURL.getPath();
				Logger.log(Level.FINER, "The new URL is: " + newDestinationURL);
				return newDestinationURL;
			}
			catch (MalformedURLException e)
			{
				Logger.log(Level.FINE, "Processing transactionURL, caught exception: " + e.getClass().getName() + "; " +
						e.getMessage());
			}
		}
		else
		{
			Logger.log(Level.FINER, "The site name isn't longer than zero characters.");
		}
		return url;
	}

	/**
	 * Gets the xml configuration from a file
	 * 
	 * @return the Reader
	 */
	private Reader getCustomizationFromFile2(String charSet)
			throws FileNotFoundException, UnsupportedEncodingException
	{
		Logger.log(Level.FINER, "This is getCustomizationFromFile()");
		return new BufferedReader(new InputStreamReader(new FileInputStream(new File(AppEnvironment.getProgramDataDirectory(), "focus.xml")), charSet));
	}

	/**
	 * Gets the xml configuration from a buffer
	 * 
	 * @return the Reader
	 */
	private Reader getCustomizationFromBuffer2(byte[] configData, String charSet)
	{
		Logger.log(Level.FINER, "This is getCustomizationFromBuffer()");
		Reader bufBytes = null;
		try
		{
			bufBytes = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(configData), charSet));
		}
		catch (UnsupportedEncodingException ude)
		{
			bufBytes = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(configData)));
		}
		return bufBytes;
	}

	/**
	 * Sets the RSA public encryption key on the BoundDestination.
	 * 
	 * @param printer
	 *          the destination to configure.
	 * @param settings
	 *          the DirectorSettings referencing the RsaPublicKey string to
	 *          assign.
	 */
	private void configureDestination(BoundDestination printer, DirectorSettings settings)
	{
		/* Set the default settings for privacy and register the public key. */
		printer.encryptionPolicy = settings.encryptionPolicy;
		// The key string is converted with the platform default charset.
		printer.setRsaPublicKey(settings.rsaPublicKeyString.getBytes());
	}
}
