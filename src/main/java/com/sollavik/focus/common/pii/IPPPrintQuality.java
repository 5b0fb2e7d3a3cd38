/*
 * Defines the IPP print-quality values as ints: 3 for draft, 4 for normal and 5 for high.
 */
package com.sollavik.focus.common.pii;

public class IPPPrintQuality {
    public static final int IPPPRINTQUALITY_DRAFT = 3;
    public static final int IPPPRINTQUALITY_NORMAL = 4;
    public static final int IPPPRINTQUALITY_HIGH = 5;
}
