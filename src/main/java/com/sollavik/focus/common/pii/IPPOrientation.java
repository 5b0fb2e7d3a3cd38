/*
 * Defines the IPP orientation values as ints, from 3 for portrait to 6 for reverse portrait.
 */
package com.sollavik.focus.common.pii;

public class IPPOrientation {
    public static final int IPPORIENTATION_PORTRAIT = 3;
    public static final int IPPORIENTATION_LANDSCAPE = 4;
    public static final int IPPORIENTATION_REVERSE_LANDSCAPE = 5;
    public static final int IPPORIENTATION_REVERSE_PORTRAIT = 6;
}
