package com.sollavik.focus.common.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of in-flight commands and source of command IDs; all list access goes
 * through synchronized methods.
 */
public class CommandList {
	// This class is a singleton
	private volatile static CommandList uniqueInstance;

	private List<FocusCommand> commandList = new ArrayList<FocusCommand>();

	private Integer commandID;

	/**
	 * Singleton constructor not publicly accessible.  Use getInstance() to retrieve the instance.
	 */
	protected CommandList() {
		commandID = new Integer(0);
	}

	/**
	 * Returns the instance of the singleton object.
	 *
	 * @return the instance of the singleton object.
	 */
	public static CommandList getInstance() {
		// Lazy creation without a lock, so two threads arriving at once can each build an
		// instance, and one of them is lost.
		if (uniqueInstance == null) {
			uniqueInstance = new CommandList();
		}
		return uniqueInstance;
	}

	/**
	 * Returns the list of all commands.
	 *
	 * @return the list of all commands.
	 */
	public synchronized List<FocusCommand> getCommandList() {
		// Returns the live list itself, so callers iterating it are not covered by this lock.
		return commandList;
	}

	/**
	 * Returns the list of commands for the printer supplied.
	 *
	 * @param printerURI the printerURI, which must match the printer of the command.
	 * @return the list of commands for the printer supplied.
	 */
	public synchronized List<FocusCommand> getCommandListByPrinter(String printerURI) {
		List<FocusCommand> retList = new ArrayList<FocusCommand>();

		int nLen = commandList.size();
		for (int i = 0; i < nLen; ++i) {
			FocusCommand command = commandList.get(i);
			if (command instanceof JobCommand) {
				// Job commands match on printerURI and jobs commands on printerName; a null field
				// on a stored command throws NullPointerException.
				if (((JobCommand) command).printerURI.equals(printerURI)) {
					retList.add(command);
				}
			} else if (command instanceof JobsCommand) {
				if (((JobsCommand) command).printerName.equals(printerURI)) {
					retList.add(command);
				}
			}
		}
		return retList;
	}

	/**
	 * Returns the list of commands for the PTID supplied.
	 *
	 * @param PTID the PTID, which must match the PTID of the job command.
	 * @return the list of commands for the PTID supplied.
	 */
	public synchronized List<FocusCommand> getCommandListByPTID(String PTID) {
		List<FocusCommand> retList = new ArrayList<FocusCommand>();

		int nLen = commandList.size();
		for (int i = 0; i < nLen; ++i) {
			FocusCommand command = commandList.get(i);
			if (command instanceof JobCommand) {
				if (((JobCommand) command).PTID.equals(PTID)) {
					retList.add(command);
				}
			}
		}
		return retList;
	}

	/**
	 * Adds a command to the list.
	 *
	 * @param command the command to add.
	 * @return if the command is successfully added.
	 */
	public synchronized boolean addCommand(FocusCommand command) {
		commandList.add(command);
		return true;
	}

	/**
	 * Removes a command from the list.
	 *
	 * @param command the command to remove.
	 * @return if the command is successfully removed.
	 */
	public synchronized boolean removeCommand(FocusCommand command) {
		// Reports true even when the command was not in the list.
		commandList.remove(command);
		return true;
	}

	/**
	 * Removes nothing and always reports true.
	 */
	public synchronized boolean removeCommands(String PTID) {
		return true;
	}

	/**
	 * Resets the command list, removing all commands in the list.
	 *
	 * @return if the command list is successfully reset.
	 */
	public synchronized boolean resetList() {
		// Replaces the list rather than clearing it, so a list handed out earlier keeps its old
		// contents.
		commandList = new ArrayList<FocusCommand>();
		return true;
	}

	/**
	 * Returns the next commandID.
	 *
	 * @return the next available command ID.
	 */
	public synchronized Integer getCommandID() {
		// Pre-increment: the first ID issued is 1. IDs wrap to negatives after Integer.MAX_VALUE.
		commandID = new Integer(commandID.intValue() + 1);
		return commandID;
	}
}
