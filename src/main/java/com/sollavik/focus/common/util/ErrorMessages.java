/*
 * Looks up localized error texts by id in the ErrMsgBundle resource bundle for a locale. When the
 * bundle has no text for the id, it returns a placeholder naming the id.
 */
package com.sollavik.focus.common.util;

import com.sollavik.focus.common.TextResourceBundle;
import java.util.Locale;

public class ErrorMessages {
    public static String getMessage( String textId, Locale locale) {
        final TextResourceBundle b = getMessageBundle(locale);
        final String rtnStr = b.getText(textId);
        if (rtnStr == null) {
            return "Text: '" + textId + "' not found!";
        }
        return rtnStr;
    }

    public static TextResourceBundle getMessageBundle(Locale locale) {
    	return (TextResourceBundle)TextResourceBundle.getBundle("com.sollavik.focus.common.ErrMsgBundle", locale);
    }
}
