package com.sollavik.focus.director;

/**
 * The answer a remote listener gave to the getJobs request of a GetJobsTask: the return code of the
 * reply (a FocusCORE error code such as "FCS9999" when refused) and the error text that came with
 * it.
 */
public class GetJobsResult {

    private final String statusCode;

    private final String statusMessage;

    /**
     * Both values are kept as given, with no check. The plain-form path of GetJobsTask passes ""
     * for a missing field rather than null.
     */
    public GetJobsResult(String statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /**
     * Returns the return code of the reply; "" when the reply carried none.
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the error text of the reply; "" when the reply carried none.
     */
    public String getStatusMessage() {
        return statusMessage;
    }
}
