package com.sollavik.focus.common.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that holds the list of command response data for request type commands.
 */
public class ResponseList {
	private static ResponseList uniqueInstance;

	// Container for response entries
	private List<CommandResponse> responseList = new ArrayList<CommandResponse>();

	/**
	 * Protected constructor -- this is a singleton class.
	 */
	protected ResponseList() {
	}

	/**
	 * Method to get the singleton instance of this class
	 * 
	 * @return an instance of ResponseList
	 */
	public static ResponseList getInstance() {
		// Lazy creation is not synchronized, so two threads calling this for the first time at
		// once may each build their own instance.
		if (uniqueInstance == null)
			uniqueInstance = new ResponseList();
		return uniqueInstance;
	}

	/**
	 * Method to get the list of responses
	 * 
	 * @return a List of responses
	 */
	public synchronized List<CommandResponse> getResponseList() {
		// Returns the live list, not a copy, so callers that change or iterate it do so outside
		// this object's lock.
		return responseList;
	}

	/**
	 * Method to add a response to the List
	 * 
	 * @param cmd
	 *            to be added to the List
	 * @return true if the add worked
	 */
	public synchronized boolean addResponse(CommandResponse cmd) {
		responseList.add(cmd);
		return true;
	}

	/**
	 * Method to remove a response from the List
	 * 
	 * @param cmd
	 *            to be removed from the List
	 * @return true if the remove worked
	 */
	public synchronized boolean removeResponse(CommandResponse cmd) {
		responseList.remove(cmd);
		return true;
	}

	/**
	 * Method to reset the list of responses.
	 * 
	 * @return true if the List was reset successfully
	 */
	public synchronized boolean resetList() {
		// Replaces the list rather than clearing it, so a list already handed out by
		// getResponseList keeps its old entries.
		responseList = new ArrayList<CommandResponse>();
		return true;
	}

	/**
	 * Method to remove every response whose command is no longer in the command list.
	 */
	public synchronized void doHousekeeping() {
		List<FocusCommand> commandList = CommandList.getInstance().getCommandList();
		// Iterates over a copy so responses can be removed from responseList inside the loop
		// without disturbing the indices being walked.
		List<CommandResponse> response1 = new ArrayList<CommandResponse>(responseList);
		// When there are no commands we can remove all responses
		if (commandList == null || commandList.size() == 0) {
			responseList = new ArrayList<CommandResponse>();
		} else {
			int size = response1.size();
			int size2 = commandList.size();
			for (int i = 0; i < size; i++) {
				boolean removeResponse;
				removeResponse = true;
				CommandResponse response = response1.get(i);
				for (int j = 0; j < size2; j++) {
					FocusCommand command = commandList.get(j);
					// A response is kept only when its responseToCommandID equals the ID of some
					// command still in the command list.
					if (response.getResponseToCommandID().equals(command.getCommandID())) {
						removeResponse = false;
						break;
					}
				}
				if (removeResponse) {
					responseList.remove(response);
				}
			}

		}
	}
}
