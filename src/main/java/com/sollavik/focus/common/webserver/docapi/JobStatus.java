/*
 * Pairs a job outcome code with the DocApiResponse it came from; execute builds it as DONE with a
 * response or FAILED with null.
 */
package com.sollavik.focus.common.webserver.docapi;

public class JobStatus {
	public static final Integer	INVALID			= -1;
	public static final Integer	PENDING			=  1;
	public static final Integer LAUNCHING		=  2;
	public static final Integer	IN_PROGRESS		=  3;
	public static final Integer	DONE			=  4;
	public static final Integer	FAILED			=  5;
	public static final Integer	TIMEOUT			=  6;
	public static final Integer	ABORTED			=  7;
	public static final Integer	CANCELLED		=  8;

	private Integer state = INVALID;
	private DocApiResponse response = null;

	public JobStatus(int state, DocApiResponse docApiResponse) {
		// Codes outside -1 to 8 are ignored and the state stays INVALID; for example, 9 gives a
		// status whose toString is "INVALID".
		if (state >= INVALID.intValue() && state <= CANCELLED.intValue())
			this.state = state;

		response = docApiResponse;
	}

	public DocApiResponse getResponse() {
		return response;
	}

	public boolean isState(Integer state) {
		// Compares int values, because comparing the boxed Integers by identity is not reliable.
		return (this.state.intValue() == state.intValue());
	}

	@Override
	public String toString() {
		switch(state) {
			case  1: // PENDING
				return "PENDING";
			case  2: // LAUNCHING
				return "LAUNCHING";
			case  3: // IN_PROGRESS
				return "IN_PROGRESS";
			case  4: // DONE
				return "DONE";
			case  5: // FAILED
				return "FAILED";
			case  6: // TIMEOUT
				return "TIMEOUT";
			case  7: // ABORTED
				return "ABORTED";
			case  8: // CANCELLED
				return "CANCELLED";
			default:
				return "INVALID";
		}
	}
}
