/*
 * Lists IPP status codes as int constants, grouped by high byte: 0x00xx for success, 0x04xx for
 * client errors and 0x05xx for server errors. isSuccessCode classifies a code as success or not.
 */
package com.sollavik.focus.common.pii;

public class IPPStatusCode {
    public static final int IPPERR_OK = 0x0000;
    public static final int IPPERR_OK_IGNORED_ATTRS = 0x0001;
    public static final int IPPERR_OK_CONFLICTING_ATTRS = 0x0002;
    public static final int IPPERR_OK_IGNORED_SUBSCPTS = 0x0003;
    public static final int IPPERR_OK_PARTIAL_NOTIFICATION = 0x0004;
    /**
     * Client-error codes run from 0x0400 to 0x0412, which is 1024 to 1042 in decimal.
     */
    public static final int IPPERR_BAD_REQUEST = 0x0400;
    public static final int IPPERR_FORBIDDEN = 0x0401;
    public static final int IPPERR_NOT_AUTHENTICATED = 0x0402;
    public static final int IPPERR_NOT_AUTHORIZED = 0x0403;
    public static final int IPPERR_NOT_POSSIBLE = 0x0404;
    public static final int IPPERR_TIMEOUT = 0x0405;
    public static final int IPPERR_NOT_FOUND = 0x0406;
    public static final int IPPERR_GONE = 0x0407;
    public static final int IPPERR_REQUEST_ENTITY_TOO_LARGE = 0x0408;
    public static final int IPPERR_REQUEST_VALUE_TOO_LONG = 0x0409;
    public static final int IPPERR_UNSUPPORTED_FORMAT = 0x040A;
    public static final int IPPERR_ATTRIB_NOT_SUPPORTED = 0x040B;
    public static final int IPPERR_URI_SCHEME_NOT_SUPPORTED = 0x040C;
    public static final int IPPERR_CHARSET_NOT_SUPPORTED = 0x040D;
    public static final int IPPERR_CONFLICTING_ATTRS = 0x040E;
    public static final int IPPERR_COMPRESSION_NOT_SUPPORTED = 0x040F;
    public static final int IPPERR_COMPRESSION_ERROR = 0x0410;
    public static final int IPPERR_DOC_FORMAT_ERROR = 0x0411;
    public static final int IPPERR_DOC_ACCESS_ERROR = 0x0412;
    /**
     * Server-error codes run from 0x0500 to 0x0509.
     */
    public static final int IPPERR_INTERNAL = 0x0500;
    public static final int IPPERR_OP_NOT_SUPPORTED = 0x0501;
    public static final int IPPERR_SERVICE_UNAVAILABLE = 0x0502;
    public static final int IPPERR_VERSION_NOT_SUPPORTED = 0x0503;
    public static final int IPPERR_DEVICE_ERROR = 0x0504;
    public static final int IPPERR_TEMPORARY_ERROR = 0x0505;
    public static final int IPPERR_NOT_ACCEPTING_JOBS = 0x0506;
    public static final int IPPERR_SERVER_BUSY = 0x0507;
    public static final int IPPERR_JOB_CANCELED = 0x0508;
    public static final int IPPERR_MULTIDOC_JOBS_NOT_SUPPORTED = 0x0509;

    /**
     * The short argument is widened to int for each comparison. Because the five success values
     * are 0 through 4, the method returns true exactly when code is between 0 and 4. Example:
     * 0x0002 gives true, while 0x0005, 0x0400 (1024) and any negative value give false.
     */
    public static boolean isSuccessCode(short code) {
        if ((code == IPPERR_OK) || (code == IPPERR_OK_IGNORED_ATTRS) || (code == IPPERR_OK_CONFLICTING_ATTRS)
                || (code == IPPERR_OK_IGNORED_SUBSCPTS) || (code == IPPERR_OK_PARTIAL_NOTIFICATION)) {
            return true;
        }

        // Reached for any code other than the five listed, including values not declared in this
        // class.
        return false;
    }
}
