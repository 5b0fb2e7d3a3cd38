package com.sollavik.focus.director.remotequeuemonitor;

import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.util.TextUtil;

/**
 * Data of the public pages (home and login pages): the session, its language, the languages
 * offered and the page texts in the session's language.
 */
public class PublicPageData extends QueueDocument
{
	protected String sessionId = null;
	protected String language = null;

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	@Override
	public String getXml()
	{
		// The capacity is only a starting size; the builder grows past 8192 characters when the
		// texts need it.
		StringBuilder xml = new StringBuilder(8192);
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<page>\r\n");
		appendXml(xml);
		xml.append("</page>\r\n");
		return xml.toString();
	}

	/** Appends the elements of the page. */
	protected void appendXml(StringBuilder xml)
	{
		// A null or empty language falls back to the default locale, which is then both reported
		// and used to pick the texts.
		String locale = (language == null || language.length() == 0) ? LocaleUtils.getDefaultLocaleName() : language;
		xml.append(TextUtil.toXmlElement("sessionid", sessionId));
		xml.append(TextUtil.toXmlElement("language", locale));
		xml.append("<languages>\r\n");
		for (String name : LocaleUtils.getLocaleList())
			xml.append(TextUtil.toXmlElement("language", name));
		xml.append("</languages>\r\n<texts>\r\n");
		MessageBundle bundle = MessageBundle.getInstance();
		// Each message key becomes the element name under texts, so the XSL views pick a text by
		// its key.
		for (String key : bundle.getKeys(locale))
			xml.append(TextUtil.toXmlElement(key, bundle.getString(locale, key)));
		xml.append("</texts>\r\n");
	}
}
