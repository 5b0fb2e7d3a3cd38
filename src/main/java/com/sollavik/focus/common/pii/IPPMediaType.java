/*
 * Lists IPP media-type keywords as String constants and, when the class loads, turns every static
 * String field into a member of a lookup set. isRecognized answers membership against that set, so
 * a new type only needs a new constant.
 */
package com.sollavik.focus.common.pii;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class IPPMediaType {
    /**
     * Base types and their hyphenated variants are separate entries, and no prefix matching is
     * done. "stationery" and "stationery-coated" are both recognized, but "stationery-glossy" is
     * not.
     */
    public static final String IPPMEDIATYPE_STATIONERY = "stationery";
    public static final String IPPMEDIATYPE_STATIONERY_COATED = "stationery-coated";
    public static final String IPPMEDIATYPE_STATIONERY_INKJET = "stationery-inkjet";
    public static final String IPPMEDIATYPE_STATIONERY_PREPRINTED = "stationery-preprinted";
    public static final String IPPMEDIATYPE_STATIONERY_LETTERHEAD = "stationery-letterhead";
    public static final String IPPMEDIATYPE_STATIONERY_PREPUNCHED = "stationery-prepunched";
    public static final String IPPMEDIATYPE_STATIONERY_FINE = "stationery-fine";
    public static final String IPPMEDIATYPE_STATIONERY_HEAVYWEIGHT = "stationery-heavyweight";
    public static final String IPPMEDIATYPE_STATIONERY_LIGHTWEIGHT = "stationery-lightweight";
    /**
     * "envelope" also appears in IPPMediaSource, but each class checks only its own set.
     */
    public static final String IPPMEDIATYPE_TRANSPARENCY = "transparency";
    public static final String IPPMEDIATYPE_ENVELOPE = "envelope";
    public static final String IPPMEDIATYPE_ENVELOPE_PLAIN = "envelope-plain";
    public static final String IPPMEDIATYPE_ENVELOPE_WINDOW = "envelope-window";
    public static final String IPPMEDIATYPE_CONTINUOUS = "continuous";
    public static final String IPPMEDIATYPE_CONTINUOUS_LONG = "continuous-long";
    public static final String IPPMEDIATYPE_CONTINUOUS_SHORT = "continuous-short";
    public static final String IPPMEDIATYPE_TAB_STOCK = "tab-stock";
    public static final String IPPMEDIATYPE_PRE_CUT_TABS = "pre-cut-tabs";
    public static final String IPPMEDIATYPE_FULL_CUT_TABS = "full-cut-tabs";
    public static final String IPPMEDIATYPE_MULTI_PART_FORM = "multi-part-form";
    public static final String IPPMEDIATYPE_LABELS = "labels";
    public static final String IPPMEDIATYPE_MULTI_LAYER = "multi-layer";
    public static final String IPPMEDIATYPE_SCREEN = "screen";
    public static final String IPPMEDIATYPE_SCREEN_PAGED = "screen-paged";
    public static final String IPPMEDIATYPE_PHOTOGRAPHIC = "photographic";
    public static final String IPPMEDIATYPE_PHOTOGRAPHIC_GLOSSY = "photographic-glossy";
    public static final String IPPMEDIATYPE_PHOTOGRAPHIC_HIGH_GLOSS = "photographic-high-gloss";
    public static final String IPPMEDIATYPE_PHOTOGRAPHIC_SEMI_GLOSS = "photographic-semi-gloss";
    public static final String IPPMEDIATYPE_PHOTOGRAPHIC_SATIN = "photographic-satin";
    public static final String IPPMEDIATYPE_PHOTOGRAPHIC_MATTE = "photographic-matte";
    public static final String IPPMEDIATYPE_PHOTOGRAPHIC_FILM = "photographic-film";
    public static final String IPPMEDIATYPE_BACK_PRINT_FILM = "back-print-film";
    public static final String IPPMEDIATYPE_CARDSTOCK = "cardstock";
    public static final String IPPMEDIATYPE_ROLL = "roll";

    /**
     * Filled once by the static block below and read by isRecognized.
     */
    private static final Set<String> recognizedValues;

    static {
        recognizedValues = new HashSet<String>();
        // Walks every declared field, including recognizedValues itself. Only fields whose value
        // is a String are added, so the set holds exactly the constant values above.
        for (Field field : IPPMediaType.class.getDeclaredFields()) {
            Object value = null;
            
            // IllegalArgumentException and IllegalAccessException are swallowed, so an unreadable
            // field is skipped silently instead of stopping class initialization.
            try {
                value = field.get(null);
                if (value instanceof String) {
                    recognizedValues.add((String)value);
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }

    /**
     * Matches exact text only: a difference in case or surrounding whitespace returns false, and
     * null returns false.
     */
    public static boolean isRecognized(String s) {
        return recognizedValues.contains(s);
    }
}
