/*
 * Lists IPP media-color keywords as String constants and, when the class loads, gathers them by
 * reflection into a set that isRecognized checks. Declaring a new constant here is enough to make
 * it recognized.
 */
package com.sollavik.focus.common.pii;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class IPPMediaColor {
    public static final String IPPMEDIACOLOR_NO_COLOR = "no-color";
    public static final String IPPMEDIACOLOR_WHITE = "white";
    public static final String IPPMEDIACOLOR_PINK = "pink";
    public static final String IPPMEDIACOLOR_YELLOW = "yellow";
    public static final String IPPMEDIACOLOR_BLUE = "blue";
    public static final String IPPMEDIACOLOR_GREEN = "green";
    public static final String IPPMEDIACOLOR_BUFF = "buff";
    public static final String IPPMEDIACOLOR_GOLDENROD = "goldenrod";
    public static final String IPPMEDIACOLOR_RED = "red";
    public static final String IPPMEDIACOLOR_GRAY = "gray";
    public static final String IPPMEDIACOLOR_IVORY = "ivory";
    public static final String IPPMEDIACOLOR_ORANGE = "orange";

    private static final Set<String> recognizedValues;

    static {
        recognizedValues = new HashSet<String>();
        // Compile-time constant fields already hold their values when this block runs. The
        // recognizedValues field is visited too, but it holds a HashSet, so the instanceof test
        // skips it.
        for (Field field : IPPMediaColor.class.getDeclaredFields()) {
            Object value = null;
            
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
     * Matches exactly and with case: "white" is recognized, "White" is not, and null returns
     * false.
     */
    public static boolean isRecognized(String s) {
        return recognizedValues.contains(s);
    }
    
}
