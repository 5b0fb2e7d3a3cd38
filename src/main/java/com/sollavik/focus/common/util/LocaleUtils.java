package com.sollavik.focus.common.util;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.TextResourceBundle;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utilities for working with locales.
 */

public class LocaleUtils
{
    /**
     * pt_PT, pt and th_TH are defined but not registered by name, so toLocale never returns them
     * directly.
     */
    public static final Locale DANISH = new Locale("da", "DK");
    public static final Locale GERMAN = new Locale("de", "DE");
    public static final Locale ENGLISH_US = new Locale("en", "US");
    public static final Locale SPANISH = new Locale("es", "ES");
    public static final Locale FRENCH = new Locale("fr", "FR");
    public static final Locale ITALIAN = new Locale("it", "IT");
    public static final Locale JAPANESE = new Locale("ja", "JP");
    public static final Locale KOREAN = new Locale("ko", "KR");
    public static final Locale DUTCH = new Locale("nl", "NL");
    public static final Locale PORTUGUESE = new Locale("pt");
    public static final Locale PORTUGUESE_BRAZIL = new Locale("pt", "BR");
    public static final Locale PORTUGUESE_PORTUGAL = new Locale("pt", "PT");
    public static final Locale THAI = new Locale("th", "TH");
    public static final Locale CHINESE_SIMPLIFIED = new Locale("zh", "CN");
    public static final Locale CHINESE_TRADITIONAL = new Locale("zh", "TW");
    
    public static final Locale DEFAULT_LOCALE = ENGLISH_US;
    
    /**
     * Keyed by names like "da_DK"; this map defines which locale names count as supported.
     */
    private static final Map<String, Locale> LOCALES_BY_NAME = new HashMap<String, Locale>();
    
    /**
     * Maps a bare language code to its full locale name; "zh" resolves to zh_TW and "pt" to pt_BR.
     */
    private static final Map<String, String> DEFAULT_LOCALE_BY_LANGUAGE = new HashMap<String, String>();
    
    /**
     * TRUE makes getDisplayName2 show the full locale name in its own language, country included;
     * FALSE shows just the language.
     */
    private static final Map<String, Boolean> MULTIBYTE_FLAGS = new HashMap<String, Boolean>();
    
    /**
     * This list is a separate, shorter set than LOCALES_BY_NAME; isSupportedLocale does not
     * consult it.
     */
    public static final List<Locale> SUPPORTED_LOCALES = new ArrayList<Locale>();
    
    static
    {
        LOCALES_BY_NAME.put("da_DK", DANISH);
        LOCALES_BY_NAME.put("de_DE", GERMAN);
        LOCALES_BY_NAME.put("en_US", ENGLISH_US);
        LOCALES_BY_NAME.put("es_ES", SPANISH);
        LOCALES_BY_NAME.put("fr_FR", FRENCH);
        LOCALES_BY_NAME.put("it_IT", ITALIAN);
        LOCALES_BY_NAME.put("ja_JP", JAPANESE);
        LOCALES_BY_NAME.put("ko_KR", KOREAN);
        LOCALES_BY_NAME.put("nl_NL", DUTCH);
        LOCALES_BY_NAME.put("pt_BR", PORTUGUESE_BRAZIL);
        LOCALES_BY_NAME.put("zh_CN", CHINESE_SIMPLIFIED);
        LOCALES_BY_NAME.put("zh_TW", CHINESE_TRADITIONAL);
        
        DEFAULT_LOCALE_BY_LANGUAGE.put("da", "da_DK");
        DEFAULT_LOCALE_BY_LANGUAGE.put("de", "de_DE");
        DEFAULT_LOCALE_BY_LANGUAGE.put("en", "en_US");
        DEFAULT_LOCALE_BY_LANGUAGE.put("es", "es_ES");
        DEFAULT_LOCALE_BY_LANGUAGE.put("fr", "fr_FR");
        DEFAULT_LOCALE_BY_LANGUAGE.put("it", "it_IT");
        DEFAULT_LOCALE_BY_LANGUAGE.put("ja", "ja_JP");
        DEFAULT_LOCALE_BY_LANGUAGE.put("ko", "ko_KR");
        DEFAULT_LOCALE_BY_LANGUAGE.put("nl", "nl_NL");
        DEFAULT_LOCALE_BY_LANGUAGE.put("pt", "pt_BR");
        DEFAULT_LOCALE_BY_LANGUAGE.put("th", "th_TH");
        DEFAULT_LOCALE_BY_LANGUAGE.put("zh", "zh_TW");
        
        MULTIBYTE_FLAGS.put("da_DK", Boolean.FALSE);
        MULTIBYTE_FLAGS.put("de_DE", Boolean.FALSE);
        MULTIBYTE_FLAGS.put("en_US", Boolean.FALSE);
        MULTIBYTE_FLAGS.put("es_ES", Boolean.FALSE);
        MULTIBYTE_FLAGS.put("fr_FR", Boolean.FALSE);
        MULTIBYTE_FLAGS.put("it_IT", Boolean.FALSE);
        MULTIBYTE_FLAGS.put("ja_JP", Boolean.FALSE);
        MULTIBYTE_FLAGS.put("ko_KR", Boolean.FALSE);
        MULTIBYTE_FLAGS.put("nl_NL", Boolean.FALSE);
        MULTIBYTE_FLAGS.put("pt_BR", Boolean.TRUE);
        MULTIBYTE_FLAGS.put("pt_PT", Boolean.TRUE);
        MULTIBYTE_FLAGS.put("th_TH", Boolean.FALSE);
        MULTIBYTE_FLAGS.put("zh_CN", Boolean.TRUE);
        MULTIBYTE_FLAGS.put("zh_TW", Boolean.TRUE);
        
        SUPPORTED_LOCALES.add(ENGLISH_US);
        SUPPORTED_LOCALES.add(DUTCH);
        SUPPORTED_LOCALES.add(FRENCH);
        SUPPORTED_LOCALES.add(GERMAN);
        SUPPORTED_LOCALES.add(ITALIAN);
        SUPPORTED_LOCALES.add(SPANISH);
    }
    
    /**
     * Returns a list with the name of all supported locales.
     * 
     * @return names of all supported locales
     */
    public static List<String> getLocaleNames()
    {
        List<String> list = new ArrayList<String>();
        
        for (String localeName : LOCALES_BY_NAME.keySet())
        {
            list.add(localeName);
        }
        
        return list;
    }
    
    /**
     * Returns an indication of whether or not the specified name identifies a
     * supported locale.
     * 
     * @param localeName name to check
     * @return <code>true</code> if the specified name identifies a supported
     *         locale, <code>false</code> otherwise
     */
    public static boolean isLocaleName(String localeName)
    {
        return LOCALES_BY_NAME.containsKey(localeName);
    }
    
    /**
     * Returns an indication of whether or not the specified locale is supported.
     * 
     * @param locale locale to check
     * @return <code>true</code> if the specified locale is supported,
     *         <code>false</code> otherwise
     */
    public static boolean isSupportedLocale(Locale locale)
    {
        return LOCALES_BY_NAME.containsValue(locale);
    }
    
    /**
     * Returns a Locale object that matches the specified name.
     * 
     * @param localeName name to match
     * @return a Locale object matching the specified name
     */
    public static Locale toLocale(String localeName)
    {
        Locale locale = LOCALES_BY_NAME.get(localeName);
        if (locale == null)
        {
            // Check to see if the language has a default locale.
            String localeNameFromLanguage = DEFAULT_LOCALE_BY_LANGUAGE.get(localeName);
            if (localeNameFromLanguage == null)
            {
                // This language does not have a default locale. Return English.
                locale = ENGLISH_US;
            }
            else
            {
                // Found a default locale for the requested language.
                locale = LOCALES_BY_NAME.get(localeNameFromLanguage);
                if (locale == null)
                {
                    // Found a default, but it's not supported.
                    locale = ENGLISH_US;
                }
            }
        }
        return locale;
    }
    
    /**
     * Finds the locale name having a display name matching the specified value. If
     * a match is not found, returns the default name.
     * 
     * @param displayName2
     *            display name to match
     * @return the name of the locale having the indicated display name
     */

    public static String findLocaleByDisplayName(String displayName2)
    {
        for (String locale : LOCALES_BY_NAME.keySet())
        {
            if (getDisplayName2(locale).equalsIgnoreCase(displayName2))
                return locale;
        }
        
        return LocaleUtils.DEFAULT_LOCALE.toString();
    }
    
    /**
     * Normalizes the specified locale name.
     * 
     * @param localeName locale name to normalize
     * @return the normalized locale name
     */
    public static String normalizeLocaleName(String localeName)
    {
        if (localeName.indexOf("_") == -1)
        {
            // Found a locale name without the country name. If we recognize it,
            // it would have only been in the DEFAULT_LOCALE_BY_LANGUAGE map.
            String defaultLocaleName = DEFAULT_LOCALE_BY_LANGUAGE.get(localeName);
            if (defaultLocaleName == null)
            {
                defaultLocaleName = localeName;
            }
            localeName = defaultLocaleName;
        }
        
        return localeName;
    }
    
    /**
     * Returns the language abbreviation from the locale or the value passed in.
     * 
     * @param locale the locale to parse the language from
     * @return the language from the locale
     */
    public static String getLanguage(String locale)
    {
        // if a country is not in the locale, return the value itself.
        if ((locale == null) || (locale.indexOf("_") == -1))
        {
            return locale;
        }
        
        return locale.substring(0, locale.indexOf("_"));
    }
    
    /**
     * Returns the country abbreviation from the locale or the value passed in.
     * 
     * @param locale the locale to parse the county from
     * @return the country from the locale
     */
    public static String getCountry(String locale)
    {
        // if a country is not in the locale, return the value itself.
        if ((locale == null) || (locale.indexOf("_") == -1))
        {
            return locale;
        }
        
        String country = locale.substring(locale.indexOf("_") + 1);
        
        // if the country indeed has a variant in it, get just the country.
        if (country.indexOf("_") > -1)
        {
            country = country.substring(0, country.indexOf("_"));
        }
        
        return country;
    }
    
    /**
     * Normalize a list of locales contained in the specified string. In
     * other words, if the specified string contains any unqualified locale
     * names, they will be translated to their qualified names.
     * 
     * @param localeList
     *            list of locale names
     * @return list of locale names where all unqualified names have been
     *         translated to their qualified names
     */
    public static String normalizeLocaleList(String localeList)
    {
        List<String> normalizedLocales = new ArrayList<String>();
        DelimitedTokenizer dt = new DelimitedTokenizer(";", localeList);
        String locale;
        
        while (null != (locale = dt.nextToken()))
        {
            String normalizedLocale = normalizeLocaleName(locale);
            
            if (normalizedLocale == null)
            {
                normalizedLocales.add(locale);
            }
            else
            {
                normalizedLocales.add(normalizedLocale);
            }
        }
        
        return join(normalizedLocales);
    }
    
    /**
     * Returns a semi-colon delimited list of the Strings contained in the
     * specified list.
     * 
     * @param strings ordered list of Strings to join
     * @return a semi-colon delimited list
     */
    public static String join(List<String> strings)
    {
        String joinedString = "";

        for (String string : strings)
        {
            joinedString += string + ";";
        }

        return joinedString;
    }

    /**
     * Returns the human readable value based on a Language (locale).
     * 
     * @param localeName
     *            The locale id (en_US) used for localization type purposes.
     * @return human-readable string containing the language name (french, english, etc);
     */
    public static String getDisplayName2(String localeName)
    {
        Boolean bResult = MULTIBYTE_FLAGS.get(localeName);

        if (bResult == null)
        {
            return new Locale(LocaleUtils.ENGLISH_US.getLanguage()).getDisplayName();
        }
        else
        {
            Locale newLocale = LocaleUtils.toLocale(localeName);

            if (bResult)
            {
                return newLocale.getDisplayName(newLocale);
            }
            else
            {
                return new Locale(newLocale.getLanguage()).getDisplayName(newLocale);
            }
        }
    }

    /**
     * Gets the language setting from the configuration file.
     */
    public static String getLocaleSetting()
    {
        String localeSetting = null;

        try
        {
            localeSetting = ConfigManager.getStore().getString(ConfigSettings.rqmDisplayableLanguages);
        }
        catch (Throwable e)
        {
            localeSetting = (String)ConfigSettings.rqmDisplayableLanguages.defaultValue;
        }
        
        return normalizeLocaleList(localeSetting);
    }

    /**
     * Gets the language setting from the configuration file.
     */
    public static List<String> getLocaleList()
    {
        List<String> list = new ArrayList<String>();
        String locale;
        
        String localeSetting = getLocaleSetting();
        DelimitedTokenizer dt;
        int count = 0;

        // Just in case, add a semicolon on the end if there isn't one.
        if (!localeSetting.endsWith(";"))
        {
            localeSetting += ";";
        }
        dt = new DelimitedTokenizer(";", localeSetting);

        while (((locale = dt.nextToken()) != null) && (count < 2))
        {
            list.add(locale);
        }
        
        return list;
    }

    /**
     * Gets the default language setting from the configuration file.
     */
    public static String getDefaultLocaleName()
    {
        String defaultLanguage = null;

        try
        {
            defaultLanguage = ConfigManager.getStore().getString(ConfigSettings.rqmDefaultLanguage);
        }
        catch (Throwable e)
        {
            defaultLanguage = (String)ConfigSettings.rqmDefaultLanguage.defaultValue;
        }

        Locale defaultLocale = LocaleUtils.toLocale(defaultLanguage);

        // toLocale never returns null, so the en_US branch is not reached in practice.
        if (defaultLocale == null)
        {
            return LocaleUtils.ENGLISH_US.toString();
        }
        else
        {
            return defaultLocale.toString();
        }

    }

    /**
     * Indicates whether or not the locale setting includes a reference to the
     * specified locale name.
     * 
     * @param localeName name of the locale to check for
     * @return <code>true</code> if the locale setting includes a reference
     * to the specified locale, <code>false</code> otherwise
     */
    public static boolean containsLocale(String localeName)
    {
        return (getLocaleSetting().indexOf(localeName) > -1);
    }

    /**
     * @return <code>true</code> if the locale setting includes at 
     * least two locales, <code>false</code> otherwise
     */
    public static boolean hasMultipleLocales()
    {
        String localeList = getLocaleSetting();
        DelimitedTokenizer dt;
        String locale;
        int count = 0;

        // Just in case, add a semicolon on the end if there isn't one.
        if (!localeList.endsWith(";"))
        {
            localeList += ";";
        }
        dt = new DelimitedTokenizer(";", localeList);

        // Counting stops at 2, enough to decide whether more than one locale is listed.
        while (((locale = dt.nextToken()) != null) && (count < 2))
        {
            count++;
        }
        
        return count > 1;
    }    
    
    /**
     * Returns the localized string for the associated print mode.
     * 
     * @param printMode the type of paper transport
     * @return a localized string visually describing how the printer prints
     * 
     */
    public static String getPrintModeText(String printMode)
    {
        return LocalizedStrings.getString("PrintMode_" + printMode, "Common", AppEnvironment.getLocale());
    }

    /**
     * Returns the associated print mode which corresponds to the specified localized
     * string. If a mapping is not found, the string itself is returned.
     * 
     * @param printModeText the localized string
     * @return the value associated with the localized string
     */
    public static String getPrintModeKey(String printModeText)
    {
        TextResourceBundle rb = LocalizedStrings.getBundle("Common", AppEnvironment.getLocale());

        for (String key : rb.keySet())
        {
            if (rb.getText(key).equals(printModeText))
            {
                return stripPrintModePrefix(key);
            }
        }

        return printModeText;
    }
    
    public static String stripPrintModePrefix(String printMode)
    {
        // Strips from the first occurrence of the prefix anywhere in the string, dropping anything
        // before it too.
        if (printMode.indexOf("PrintMode_") > -1)
        {
            return printMode.substring(printMode.indexOf("PrintMode_") + "PrintMode_".length());
        }
        else
        {
            return printMode;
        }
    }
    
    /**
     * Returns the localized string for the associated logging level.
     * 
     * @param logLevel the logging level
     * @return a localized string visually describing the logging level
     * 
     */
    public static String getLogLevelText(String logLevel)
    {
        return LocalizedStrings.getString("LogLevel_" + logLevel, "Common", AppEnvironment.getLocale());
    }

    /**
     * Returns the associated logLevel which corresponds to the specified localized
     * string. If a mapping is not found, the string itself is returned.
     * 
     * @param logLevelText the localized string
     * @return the value associated with the localized string
     */
    public static String getLogLevelKey(String logLevelText)
    {
        TextResourceBundle rb = LocalizedStrings.getBundle("Common", AppEnvironment.getLocale());

        for (String key : rb.keySet())
        {
            if (rb.getText(key).equals(logLevelText))
            {
                return stripLogLevelPrefix(key);
            }
        }

        return logLevelText;
    }
    
    public static String stripLogLevelPrefix(String logLevel)
    {
        if (logLevel.indexOf("LogLevel_") > -1)
        {
            return logLevel.substring(logLevel.indexOf("LogLevel_") + "LogLevel_".length());
        }
        else
        {
            return logLevel;
        }
    }
    
    /**
     * Returns the localized string for the associated security policy.
     * 
     * @param securityPolicy the security policy
     * @return a localized string visually describing the security policy
     * 
     */
    public static String getSecurityPolicyText(String securityPolicy)
    {
        return LocalizedStrings.getString("SecurityPolicy_" + securityPolicy, "DirectorSettings", AppEnvironment.getLocale());
    }

    /**
     * Returns the associated security policy which corresponds to the specified localized
     * string. If a mapping is not found, the string itself is returned.
     * 
     * @param securityPolicyText the localized string
     * @return the value associated with the localized string
     */
    public static String getSecurityPolicyKey(String securityPolicyText)
    {
        TextResourceBundle rb = LocalizedStrings.getBundle("DirectorSettings", AppEnvironment.getLocale());

        for (String key : rb.keySet())
        {
            if (rb.getText(key).equals(securityPolicyText))
            {
                return stripSecurityPolicyPrefix(key);
            }
        }

        return securityPolicyText;
    }
    
    public static String stripSecurityPolicyPrefix(String securityPolicy)
    {
        if (securityPolicy.indexOf("SecurityPolicy_") > -1)
        {
            return securityPolicy.substring(securityPolicy.indexOf("SecurityPolicy_") + "SecurityPolicy_".length());
        }
        else
        {
            return securityPolicy;
        }
    }

    /**
     * Returns the localized string for the associated printer association.
     * 
     * @param printerAssociation the association
     * @return a localized string visually describing the association 
     */
    public static String getPrinterAssociationText(String printerAssociation)
    {
        return LocalizedStrings.getString("PrinterAssociation_" + printerAssociation, "Common", AppEnvironment.getLocale());
    }
}
