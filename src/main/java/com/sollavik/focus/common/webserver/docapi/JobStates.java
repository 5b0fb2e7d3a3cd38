/*
 * Static checks on numeric DocAPI job states. States 7, 8 and 9 count as stopped, only 9 is
 * special, and a response counts as cancelled only with state 8 and user message id 66.
 */
package com.sollavik.focus.common.webserver.docapi;

public class JobStates {

	public static boolean isStopped(int state) {
		switch(state) {
			case 7: // ABORTED
			case 8: // CANCELLED
			case 9:
				return true;

			default:
		}

		return false;
	}

	public static boolean isSpecialState(int state) {
		return (state == 9);
	}

	public static boolean isCancelledResponse(DocApiResponse response) {
		if(response == null) {
			return false;
		}

		int jobState = response.getJobState();
		int userMessageId = response.getUserMessageId();

		if (jobState == 8 && userMessageId == 66) // CANCELLED
			return true;

		return false;
	}
}
