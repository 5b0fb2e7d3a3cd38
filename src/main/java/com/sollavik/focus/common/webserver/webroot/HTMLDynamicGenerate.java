/*
 * Compiles the portal's XSL templates into cached Transformers and turns queue or admin XML
 * documents into HTML pages held in memory by template name. A lazily created singleton loads
 * every name in xslTable at construction, first from disk and otherwise from the classpath. It
 * keeps the template text in xDataCache and the compiled form in transformerCache. setXHTML and
 * setXHTML4PDSAdmin transform a document with the named template and store the result in
 * htmlDataCache, replacing the previous page for that name, and getHTMLStream hands it back. Every
 * public instance method synchronizes on the instance.
 */
package com.sollavik.focus.common.webserver.webroot;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.director.remotequeuemonitor.PdsAdminDocument;
import com.sollavik.focus.director.remotequeuemonitor.QueueDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Generates the dynamic pages presented to the user.
 */
public class HTMLDynamicGenerate
{
	public final static String charSetName = "UTF-8";
	
	public final static transient String PUBLIC_LOGIN_PAGE = "publicLogin.xsl";

	public final static transient String MEMBER_LOGIN_PAGE = "memberLogin.xsl";

	public final static transient String OPERATOR_LOGIN_PAGE = "operatorLogin.xsl";

	public final static transient String ADMIN_LOGIN_PAGE = "adminLogin.xsl";

	public final static transient String HOME_PAGE = "focusHomepage.xsl";

	/**
	 * Several constants share a value; SESSION_EXPIRED_PAGE and SESSION_NOT_FIND_PAGE both name
	 * publicLogin.xsl, so they select the same cached page.
	 */
	public final static transient String SESSION_EXPIRED_PAGE = "publicLogin.xsl";

	public final static transient String SESSION_NOT_FIND_PAGE = "publicLogin.xsl";

	public final static transient String OPERATOR_JOB_LIST_PAGE = "operatorJobList.xsl";

	public final static transient String USER_JOB_LIST_PAGE = "userJobList.xsl";

	public final static transient String ADMIN_PAGE = "adminPage.xsl";

	public final static transient String USER_LIST_EDITOR_PAGE = "userListEditor.xsl";

	public final static transient String LOG_PAGE = "log.xsl";

	public final static transient String PROXY_CONFIG_PAGE = "proxyConfig.xsl";

	public final static transient String BASIC_NETWORKING_PAGE = "basicNetworking.xsl";

	public final static transient String REBOOT_WAIT_PAGE = "rebootwaiting.xsl";

	public final static transient String UPGRADE_PAGE = "upgrade.xsl";

	public final static transient String MFP_LOGIN_PAGE = "mfpLogin.xsl";

	public final static transient String MFP_JOB_LIST_PAGE = "mfpJobList.xsl";

	public final static transient String MFP_SESSION_EXPIRED_PAGE = "mfpLogin.xsl";

	public final static transient String MFP_SESSION_NOT_FIND_PAGE = "mfpLogin.xsl";

	/**
	 * The REDO_ names repeat the values of the matching page constants and define the actions
	 * FocusHome and FocusLogin accept.
	 */
	public final static String REDO_PUBLIC_LOGIN_PAGE = "publicLogin.xsl";

	public final static String REDO_MEMBER_LOGIN_PAGE = "memberLogin.xsl";

	public final static String REDO_OPERATOR_LOGIN_PAGE = "operatorLogin.xsl";

	public final static String REDO_ADMIN_LOGIN_PAGE = "adminLogin.xsl";

	public final static String REDO_MFP_LOGIN_PAGE = "mfpLogin.xsl";

	public final static String REDO_HOME_PAGE = "focusHomepage.xsl";

	/**
	 * The single instance, created by getInstance; exists() reports whether that has happened yet.
	 */
	private static HTMLDynamicGenerate htmlDynamicGenerate;
	/**
	 * Maps a template name to the XSL text read at init, so a transformer can be rebuilt without
	 * reading the resource again.
	 */
	private Map<String, String> xDataCache;
	/**
	 * Maps a template name to the last HTML generated with it; there is one entry per template,
	 * shared by all callers.
	 */
	private Map<String, String> htmlDataCache;
	/**
	 * Maps a template name to its compiled Transformer, which is reused for every later transform
	 * with that template.
	 */
	private Map<String, Transformer> transformerCache;
	private TransformerFactory factory;
	/**
	 * Parent directory for the disk lookup; while it is null, File(null, name) resolves name
	 * relative to the working directory.
	 */
	private String rqmDirectory = null;
	/**
	 * There are 17 adds, but SESSION_EXPIRED_PAGE equals PUBLIC_LOGIN_PAGE, so the set holds 16
	 * names.
	 */
	private static transient HashSet<String> xslTable = new HashSet<String>();
	/**
	 * The leading slash makes the classpath lookup start at the root rather than at this class's
	 * package.
	 */
	private static final String JARPATH = "/com/sollavik/focus/common/webserver/mappingimage/";

	// we need these files at runtime read them up
	static
	{
		xslTable.add(PUBLIC_LOGIN_PAGE);
		xslTable.add(OPERATOR_LOGIN_PAGE);
		xslTable.add(MEMBER_LOGIN_PAGE);
		xslTable.add(ADMIN_LOGIN_PAGE);
		xslTable.add(HOME_PAGE);
		xslTable.add(OPERATOR_JOB_LIST_PAGE);
		xslTable.add(USER_JOB_LIST_PAGE);
		xslTable.add(SESSION_EXPIRED_PAGE);
		xslTable.add(ADMIN_PAGE);
		xslTable.add(LOG_PAGE);
		xslTable.add(UPGRADE_PAGE);
		xslTable.add(BASIC_NETWORKING_PAGE);
		xslTable.add(REBOOT_WAIT_PAGE);
		xslTable.add(USER_LIST_EDITOR_PAGE);
		xslTable.add(PROXY_CONFIG_PAGE);
		xslTable.add(MFP_LOGIN_PAGE);
		xslTable.add(MFP_JOB_LIST_PAGE);
	}

	/**
	 * Builds all caches eagerly, so the first getInstance call pays for reading and compiling
	 * every template.
	 */
	protected HTMLDynamicGenerate()
	{
		init();
	}

	/**
	 * Set at the end of init; setXHTML and setXHTML4PDSAdmin call init again only while it is
	 * false.
	 */
	private boolean initDone = false;

	/**
	 * initializing the caches htmlDataCache, xDataCache and transformerCache. htmlDataCache: contains html pages with the queue information xDataCache:
	 * contains template of pages which are filled with the data
	 */
	private void init()
	{
		// Creates the caches anew, so a repeated init drops every page generated before it.
		htmlDataCache = Collections.synchronizedMap(new HashMap<String, String>());
		xDataCache = Collections.synchronizedMap(new HashMap<String, String>());
		transformerCache = Collections.synchronizedMap(new HashMap<String, Transformer>());
		factory = TransformerFactory.newInstance();

		try
		{
			Iterator<String> itKeys = xslTable.iterator();
			while (itKeys.hasNext())
			{
				String currentKey = itKeys.next();
				// Each template is loaded and compiled in its own try, so a bad or missing file is
				// logged and the rest still load.
				try
				{
					setXStream(currentKey);

				}
				catch (Exception e)
				{
					Logger.log(Level.FINER, "While reading XSL data, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
				}
				try
				{
					// Uses the text just cached by setXStream when reading succeeded; otherwise
					// getTransformer reads the resource again.
					getTransformer(currentKey);
				}
				catch (Exception e)
				{
					Logger.log(Level.FINER, "While creating XSL transformer, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
				}
			}// end while
		}
		catch (Exception e)
		{
			Logger.log(Level.FINER, "HTMLDynamicGenerate.init() caught exception: " + e.getMessage());
		}

		// Set even when some templates failed, since a failed transformer is not cached and
		// getTransformer tries it again on first use.
		initDone = true;
	}

	/**
	 * Drops generated pages only; templates and transformers stay, and getHTMLStream returns null
	 * until pages are generated again.
	 */
	public synchronized void reset()
	{
		if (htmlDataCache != null)
			htmlDataCache.clear();
	}

	/**
	 * Checks for the instance without creating it and without taking the class lock.
	 */
	public static boolean exists()
	{
		return htmlDynamicGenerate != null;
	}

	/**
	 * Lazy creation under the class lock, so concurrent first calls build only one instance.
	 */
	public static synchronized HTMLDynamicGenerate getInstance()
	{
		if (htmlDynamicGenerate == null)
			htmlDynamicGenerate = new HTMLDynamicGenerate();

		return htmlDynamicGenerate;
	}

	/**
	 * Parse or transform errors are logged here and leave the previous page for key in place.
	 */
	public synchronized void setXHTML(String key, QueueDocument queueDoc)
	{
		if (!initDone)
			init();

		try
		{
			// read the data as an XML source
			Source input = getXML(queueDoc);
			// register the data with the XSL template and
			// generate html document
			generateHTML(input, key);
		}
		catch (Exception exception)
		{
			Logger.log(Level.FINER, "In HTMLDynamicGenerate setXHTML() Exception() is: " + exception);
		}
	}

	/**
	 * Follows the same flow as setXHTML for an admin document; key chooses both the template and
	 * the cache slot.
	 */
	public synchronized void setXHTML4PDSAdmin(String key, PdsAdminDocument pdsDoc)
	{
		if (!initDone)
			init();

		try
		{
			// read the data as an XML source
			Source input = getXML4PDSAdmin(pdsDoc);
			// register the data with the XSL template and
			// generate html document
			generateHTML(input, key);
		}
		catch (Exception exception)
		{
			Logger.log(Level.FINER, "In HTMLDynamicGenerate setXHTML() Exception() is: " + exception);
		}
	}

	/**
	 * Returns null for a name never generated or cleared by reset, which FocusHome answers by
	 * replacing the session and retrying once.
	 */
	public synchronized String getHTMLStream(String hashTableKey)
	{
		return htmlDataCache.containsKey(hashTableKey) ? htmlDataCache.get(hashTableKey) : null;
	}

	/** Gets an xml XSL source. */
	private Source getXML(QueueDocument queueDocument)
	{
		Source input = new StreamSource(new StringReader(queueDocument.getXml()));

		return input;
	}

	/** Gets an xml XSL source for PDS admin. */
	private Source getXML4PDSAdmin(PdsAdminDocument pdsAdminDocument)
	{
		Source input = new StreamSource(new StringReader(pdsAdminDocument.getXml()));

		return input;
	}

	/** Generates a stream for all an xml file's source and a template. */
	private void generateHTML(Source xmlSource, String xslFile) throws TransformerException
	{
		// The initial capacity of 16 * 1024 = 16384 chars only sizes the buffer; larger pages grow
		// it.
		StringWriter htmlData = new StringWriter(16 * 1024);
		Transformer transformer = getTransformer(xslFile);
		transformer.transform(xmlSource, new StreamResult(htmlData));
		// Stored only after the transform succeeds, replacing whatever page an earlier document
		// produced for this template.
		htmlDataCache.put(xslFile, htmlData.toString());
	}

	/**
	 * Gets a transformer associated with the passed XSL file. A transformer is a Java object which can transform xml from one type to another
	 * according to the associated XSL file.
	 */
	private Transformer getTransformer(String xslFile) throws TransformerConfigurationException
	{
		// A transformer is compiled on first use; if compilation throws, nothing is cached and the
		// next call tries again.
		Transformer transformer = transformerCache.get(xslFile);
		if (transformer == null)
		{
			if (factory == null)
				factory = TransformerFactory.newInstance();
			// The source comes from the cached template text when present, otherwise from a fresh
			// disk or classpath read.
			transformer = factory.newTransformer(new StreamSource(getXStream(xslFile)));
			transformerCache.put(xslFile, transformer);
		}
		return transformer;
	}

	private void setXStream(String xslFile)
	{
		String resourceString = readResource(xslFile);
		// Empty or unreadable templates are not cached, so getXStream reads the resource again on
		// each later request.
		if (resourceString != null && resourceString.length() > 0)
		{
			xDataCache.put(xslFile, resourceString);
		}
	}

	/** Reads XSL or XLST from the passed resource into a string. */
	private String readResource(String resource)
	{
		StringBuilder resourceString = new StringBuilder(1024);
		Reader in = null;
		try
		{
			in = new BufferedReader(getResourceReader(resource));
			// Reads in 256-char chunks until read returns -1; a failure midway is logged, and
			// whatever was read so far is returned.
			char[] readBuffer = new char[256];
			int n = 0;
			while (-1 != (n = in.read(readBuffer)))
				resourceString.append(readBuffer, 0, n);
		}
		catch (Exception e)
		{
			Logger.log(Level.FINER, "caught exception: " + e.getMessage(), e);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					// ignore,
				}
				in = null;
			}
		}

		String returnValue = resourceString.toString();
		// Empty content becomes null, so a template that could not be read is never passed on as
		// an empty string.
		return returnValue.length() > 0 ? returnValue : null;
	}

	/**
	 * Gets a reader associate with the passed resource string. The resource is read from the file system or, failing that, from the JAR file.
	 */
	private Reader getResourceReader(String resource)
	{

		try
		{
			Logger.log(Level.FINER, "Attempting to read resource: " + resource + " from disk.");
			// Disk takes precedence, so a file with the template's name overrides the copy
			// packaged in the JAR.
			File f = new File(rqmDirectory, resource);
			if (f != null && f.exists())
			{
				// An InputStreamReader created without a charset decodes with the platform
				// default.
				InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(f));
				if (inputStreamReader != null)
				{
					Logger.log(Level.FINER, "Resource reader successfully constructed for file found on disk: " + resource);
					return inputStreamReader;
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			Logger.log(Level.FINER, "Unable to read file: " + resource + " from disk; reverting to reading from JAR file.");
		}
		Logger.log(Level.FINER, "Resource: " + resource + " not found on disk; reverting to reading from JAR file.");
		// getResourceAsStream returns null for a missing entry, and InputStreamReader then throws
		// NullPointerException, which each caller's exception handler catches.
		return new InputStreamReader(getClass().getResourceAsStream(JARPATH + resource));
	}

	private Reader getXStream(String xslFile)
	{
		// Falls back to a fresh read without storing the result in xDataCache.
		return xDataCache.containsKey(xslFile) ? new StringReader(xDataCache.get(xslFile)) : getResourceReader(xslFile);
	}
}
