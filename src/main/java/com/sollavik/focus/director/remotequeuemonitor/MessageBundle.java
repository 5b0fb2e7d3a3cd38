package com.sollavik.focus.director.remotequeuemonitor;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.util.LocaleUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The texts of the Remote Queue Monitor pages, per locale. Texts imported from a portal
 * customization are kept per locale in messages_LOCALE.properties under the program data
 * directory and override the built-in English texts.
 */
public class MessageBundle
{
	private static final String FILE_PREFIX = "messages_";
	private static final String FILE_SUFFIX = ".properties";

	/** Built-in texts, used where no customized text exists. */
	private static final Object[][] defaultTexts = new Object[][] {
		{ "HomePageTitle", "Print Delivery Station" },
		{ "HomePageWelcome", "Welcome. Choose how to log in to see your print jobs." },
		{ "MainPagePublicLoginButtonAltText", "Public log in" },
		{ "MainPageMemberLoginButtonAltText", "Member log in" },
		{ "MainPageOperatorLoginButtonAltText", "Operator log in" },
		{ "PublicLogInPrompt", "Public" },
		{ "MemberLogInPrompt", "Members" },
		{ "OperatorLogInPrompt", "Operator" },
		{ "PublicPageTitle", "Find your print job" },
		{ "PublicPageWelcome", "Enter your e-mail address or the print reference of your job." },
		{ "PublicPagePrintReference", "E-mail or print reference" },
		{ "PublicPageFindButtonLabel", "Find" },
		{ "MemberPageTitle", "Member log in" },
		{ "MemberPageWelcome", "Log in with your member account." },
		{ "MemberPageEmail", "E-mail" },
		{ "MemberPagePassword", "Password" },
		{ "OperatorPageTitle", "Operator log in" },
		{ "OperatorPageWelcome", "Log in with your operator account." },
		{ "OperatorPageUserID", "User ID" },
		{ "OperatorPagePassword", "Password" },
		{ "QueueMonitorPageTitle", "Print jobs" },
		{ "QueueMonitorPageWelcome", "Select jobs and choose an action." },
		{ "QueueMonitorPageJobs", "Jobs" },
		{ "QueueMonitorPageOf", "of" },
		{ "QueueMonitorPageJobid", "Job" },
		{ "QueueMonitorPageReference", "Reference" },
		{ "QueueMonitorPageOwner", "Owner" },
		{ "QueueMonitorPagePrinterid", "Printer" },
		{ "QueueMonitorPagePages", "Pages" },
		{ "QueueMonitorPageSize", "Size" },
		{ "QueueMonitorPageTime", "Time" },
		{ "QueueMonitorPageStatus", "Status" },
		{ "QueueMonitorPagePrint", "Print" },
		{ "QueueMonitorPageDelete", "Delete" },
		{ "QueueMonitorPageDeleteAll", "Delete All" },
		{ "QueueMonitorPagePause", "Pause" },
		{ "QueueMonitorPageRefresh", "Refresh" },
		{ "QueueMonitorPageLogout", "Log Out" },
		{ "QueueMonitorPageNext", "Next" },
		{ "QueueMonitorPagePrevious", "Previous" },
		{ "MainPage", "Main page" },
		{ "TimeOut", "Your session has timed out." },
		{ "LogOut", "You have logged out." },
		{ "NoJobs", "No print jobs were found." },
	};

	private static MessageBundle instance = null;

	/** Customized texts by locale name. */
	private Map<String, Properties> customTexts = new HashMap<String, Properties>();

	protected MessageBundle()
	{
		load();
	}

	public static synchronized MessageBundle getInstance()
	{
		if (instance == null)
			instance = new MessageBundle();

		return instance;
	}

	/**
	 * Returns the text for the key in the locale: its customized text, else the customized text of
	 * the default locale, else the built-in text, else the key itself.
	 */
	public synchronized String getString(String locale, String key)
	{
		String text = getCustomText(locale, key);
		if (text == null)
			text = getCustomText(LocaleUtils.getDefaultLocaleName(), key);
		if (text == null)
			text = getDefaultText(key);
		return text == null ? key : text;
	}

	public String getMessage(String locale, String key) { return getString(locale, key); }

	/** Returns every key with a text for the locale, built-in or customized. */
	public synchronized Set<String> getKeys(String locale)
	{
		Set<String> keys = new TreeSet<String>();
		for (Object[] entry : defaultTexts)
			keys.add((String) entry[0]);
		addKeys(keys, customTexts.get(LocaleUtils.getDefaultLocaleName()));
		addKeys(keys, customTexts.get(locale));
		return keys;
	}

	/** Sets a customized text; it is stored by commitLocale or save. */
	public synchronized void setMessage(String locale, String key, String text)
	{
		Properties texts = customTexts.get(locale);
		if (texts == null)
		{
			texts = new Properties();
			customTexts.put(locale, texts);
		}
		texts.setProperty(key, text);
	}

	public void putString(String locale, String key, String text) { setMessage(locale, key, text); }

	/** Stores the customized texts of one locale; returns false if they could not be written. */
	public synchronized boolean commitLocale(String locale)
	{
		Properties texts = customTexts.get(locale);
		if (texts == null)
			return true;

		Writer out = null;
		try
		{
			File directory = getDirectory();
			directory.mkdirs();
			out = new OutputStreamWriter(new FileOutputStream(new File(directory, FILE_PREFIX + locale + FILE_SUFFIX)), "UTF-8");
			texts.store(out, null);
			return true;
		}
		catch (IOException e)
		{
			Logger.log(Level.FINE, "Unable to store page texts for locale " + locale + ": " + e.getMessage());
			return false;
		}
		finally
		{
			FileUtils.closeQuietly(out);
		}
	}

	/** Stores the customized texts of every locale. */
	public synchronized void save()
	{
		for (String locale : customTexts.keySet())
			commitLocale(locale);
	}

	/** True when customized texts are in use. */
	public synchronized boolean isActive()
	{
		return !customTexts.isEmpty();
	}

	/** True when customized texts are stored on disk. */
	public static boolean isEnabled()
	{
		return listFiles().length > 0;
	}

	/** Drops all customized texts, stored ones included, so the built-in texts apply. */
	public static synchronized void clear()
	{
		for (File file : listFiles())
			file.delete();
		getInstance().customTexts.clear();
	}

	public static void reset() { clear(); }

	/** Reads the stored customized texts again. */
	public static synchronized void reload()
	{
		getInstance().load();
	}

	private synchronized void load()
	{
		customTexts.clear();
		for (File file : listFiles())
		{
			String name = file.getName();
			String locale = name.substring(FILE_PREFIX.length(), name.length() - FILE_SUFFIX.length());
			Properties texts = new Properties();
			Reader in = null;
			try
			{
				in = new InputStreamReader(new FileInputStream(file), "UTF-8");
				texts.load(in);
				customTexts.put(locale, texts);
			}
			catch (IOException e)
			{
				Logger.log(Level.FINE, "Unable to read page texts from " + file + ": " + e.getMessage());
			}
			finally
			{
				FileUtils.closeQuietly(in);
			}
		}
	}

	private String getCustomText(String locale, String key)
	{
		Properties texts = customTexts.get(locale);
		return texts == null ? null : texts.getProperty(key);
	}

	private static String getDefaultText(String key)
	{
		for (Object[] entry : defaultTexts)
		{
			if (entry[0].equals(key))
				return (String) entry[1];
		}
		return null;
	}

	private static void addKeys(Set<String> keys, Properties texts)
	{
		if (texts != null)
			keys.addAll(texts.stringPropertyNames());
	}

	private static File getDirectory()
	{
		return new File(AppEnvironment.getProgramDataDirectory(), "rqm");
	}

	private static File[] listFiles()
	{
		File[] files = getDirectory().listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX);
			}
		});
		return files == null ? new File[0] : files;
	}
}
