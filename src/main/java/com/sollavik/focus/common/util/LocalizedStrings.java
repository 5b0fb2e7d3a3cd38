/*
 * Looks up UI text in the resource bundle of one of six named components for a given locale. An
 * instance checks the component and locale in its constructor and then uses them for every lookup,
 * while the static methods take both on each call. Each lookup maps the component name to a bundle
 * base name, loads that bundle through TextResourceBundle.getBundle and returns the text. A
 * missing bundle or key produces a "not found!" message instead of null. getCommonText falls back
 * to the Common bundle.
 */
package com.sollavik.focus.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.sollavik.focus.common.TextResourceBundle;

public class LocalizedStrings
{
    private Locale locale = LocaleUtils.DEFAULT_LOCALE;
    private String componentName = null;
    /**
     * The names the constructor accepts, the same six that findBundle maps to bundles.
     */
    private static final List<String> knownComponents = new ArrayList<>();

    static
    {
        knownComponents.add("DirectorSettings");
        knownComponents.add("DirectorServiceControl");
        knownComponents.add("QueueMonitor");
        knownComponents.add("ListenerSettings");
        knownComponents.add("ListenerServiceControl");
        knownComponents.add("Common");
    }

    public LocalizedStrings(String componentName, Locale locale) throws Exception
    {
        // contains compares with equals, so case matters and a null name is rejected as well.
        if (!knownComponents.contains(componentName))
        {
            throw new Exception("Unrecognized component name: " + componentName);
        }
        
        if (!LocaleUtils.isSupportedLocale(locale))
        {
            throw new Exception("Unsupported locale: " + locale.toString());
        }
        
        // Both fields are set only after both checks pass, so a constructed instance never holds
        // an unchecked component.
        this.componentName = componentName;
        this.locale = locale;
    }

    public String getText(String textKey)
    {
        // Goes through lookupText, so a missing key returns a message string rather than null.
        return lookupText(textKey, this.componentName, this.locale);
    }

    public String getString(String textKey)
    {
        return getText(textKey);
    }

    public String a(String textKey)
    {
        return getText(textKey);
    }

    /**
     * This component's text for the key where its bundle has one (GUIPasswordWarning stands in
     * DirectorSettings), else the Common text.
     */
    public String getCommonText(String textKey)
    {
        // The key is tested directly on the bundle, because getText would return a "not found!"
        // message rather than null. If the component's bundle lacks the key, the lookup goes to
        // Common.
        TextResourceBundle resourceBundle = findBundle(this.componentName, this.locale);

        if (resourceBundle != null && resourceBundle.getText(textKey) != null)
        {
            return getText(textKey);
        }

        return lookupText(textKey, "Common", this.locale);
    }

    public static String getString(String textKey, String component, Locale locale)
    {
        return lookupText(textKey, component, locale);
    }

    public static String getText(String textKey, String component, Locale locale)
    {
        return lookupText(textKey, component, locale);
    }

    public static String lookupText(String textKey, String component, Locale locale)
    {
        // findBundle returns null only for a component name outside the six it matches.
        TextResourceBundle resourceBundle = findBundle(component, locale);

        if (resourceBundle == null)
        {
            // Example: lookupText("Title", "Other", locale) returns "Component: 'Other' not
            // found!".
            return "Component: '" + component + "' not found!";
        }
        
        String text = resourceBundle.getText(textKey);
        
        if (text == null)
        {
            // Example: a missing key "Title" returns "Text: 'Title' not found!".
            return "Text: '" + textKey + "' not found!";
        }
        
        return text;
    }

    public static TextResourceBundle findBundle(String component, Locale locale)
    {
        TextResourceBundle resourceBundle = null;
        
        // Names are compared with equals, so case matters. A null component matches none of them
        // and gives null.
        if ("DirectorSettings".equals(component))
        {
            // The cast throws ClassCastException if the loaded bundle is not a TextResourceBundle.
            resourceBundle = (TextResourceBundle) TextResourceBundle.getBundle("com.sollavik.focus.director.settings.UIStringsBundle", locale);
        }
        else if ("DirectorServiceControl".equals(component))
        {
            resourceBundle = (TextResourceBundle) TextResourceBundle.getBundle("com.sollavik.focus.director.servicecontrol.UIStringsBundle", locale);
        }
        else if ("QueueMonitor".equals(component))
        {
            resourceBundle = (TextResourceBundle) TextResourceBundle.getBundle("com.sollavik.focus.director.queuemonitor.UIStringsBundle", locale);
        }
        else if ("ListenerSettings".equals(component))
        {
            resourceBundle = (TextResourceBundle) TextResourceBundle.getBundle("com.sollavik.focus.listener.settings.UIStringsBundle", locale);
        }
        else if ("ListenerServiceControl".equals(component))
        {
            resourceBundle = (TextResourceBundle) TextResourceBundle.getBundle("com.sollavik.focus.listener.servicecontrol.UIStringsBundle", locale);
        }
        else if ("Common".equals(component))
        {
            resourceBundle = (TextResourceBundle) TextResourceBundle.getBundle("com.sollavik.focus.common.UIStringsBundle", locale);
        }
        
        return resourceBundle;
    }

    public static TextResourceBundle getBundle(String component, Locale locale)
    {
        return findBundle(component, locale);
    }
}
