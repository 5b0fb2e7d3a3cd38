/*
 * Holds the three IPP sides keywords as String constants. Unlike the media classes, it offers no
 * recognition check.
 */
package com.sollavik.focus.common.pii;

public class IPPSides {
    public static final String IPPSIDES_ONE_SIDED = "one-sided";
    public static final String IPPSIDES_TWO_SIDED_LONG_EDGE = "two-sided-long-edge";
    public static final String IPPSIDES_TWO_SIDED_SHORT_EDGE = "two-sided-short-edge";
}
