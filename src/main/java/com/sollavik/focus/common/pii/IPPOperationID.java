/*
 * Holds IPP operation codes as short constants so they fit the protocol's two-byte operation-id
 * without casts. The class has no behavior.
 */
package com.sollavik.focus.common.pii;

public class IPPOperationID {
    /**
     * Codes run consecutively from 0x0000 to 0x001B, with 0x000F declared as reserved. Every
     * literal fits the short range, whose maximum is 0x7FFF.
     */
    public static final short IPPOP_RESERVED1 = 0x0000;
    public static final short IPPOP_RESERVED2 = 0x0001;
    public static final short IPPOP_PRINT_JOB = 0x0002;
    public static final short IPPOP_PRINT_URI = 0x0003;
    public static final short IPPOP_VALIDATE_JOB = 0x0004;
    public static final short IPPOP_CREATE_JOB = 0x0005;
    public static final short IPPOP_SEND_DOCUMENT = 0x0006;
    public static final short IPPOP_SEND_URI = 0x0007;
    public static final short IPPOP_CANCEL_JOB = 0x0008;
    public static final short IPPOP_GET_JOB_ATTRS = 0x0009;
    public static final short IPPOP_GET_JOBS = 0x000A;
    public static final short IPPOP_GET_PRINTER_ATTRIBUTES = 0x000B;
    /**
     * Declared as an int and set to 0x000B, the get-printer-attributes code. The hold, release,
     * restart, printer-control and subscription codes declared after it (0x000C to 0x001B) are all
     * larger than this value.
     */
    public static final int IPPOP_LAST_OPERATION = IPPOP_GET_PRINTER_ATTRIBUTES;
    public static final short IPPOP_HOLD_JOB = 0x000C;
    public static final short IPPOP_RELEASE_JOB = 0x000D;
    public static final short IPPOP_RESTART_JOB = 0x000E;
    public static final short IPPOP_RESERVED_FUTURE1 = 0x000F;
    public static final short IPPOP_PAUSE_PRINTER = 0x0010;
    public static final short IPPOP_RESUME_PRINTER = 0x0011;
    public static final short IPPOP_PURGE_JOBS = 0x0012;
    public static final short IPPOP_SET_PRINTER_ATTRS = 0x0013;
    public static final short IPPOP_SET_JOB_ATTRS = 0x0014;
    public static final short IPPOP_GET_PRINTER_SUPPORTED_VALUES = 0x0015;
    public static final short IPPOP_CREATE_PRINTER_SUBSCRIPTION = 0x0016;
    public static final short IPPOP_CREATE_JOB_SUBSCRIPTION = 0x0017;
    public static final short IPPOP_GET_SUBSCRIPTION_ATTRS = 0x0018;
    public static final short IPPOP_GET_SUBSCRIPTIONS = 0x0019;
    public static final short IPPOP_RENEW_SUBSCRIPTION = 0x001A;
    public static final short IPPOP_CANCEL_SUBSCRIPTION = 0x001B;
}
