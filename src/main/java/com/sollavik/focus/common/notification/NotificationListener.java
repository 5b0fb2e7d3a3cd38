package com.sollavik.focus.common.notification;

/**
 * The interface to a listener that wishes to be notified that a message has been received
 * by a NotificationConnection.
 */
public interface NotificationListener {

	/**
	 * Handles a message received from the web server.
	 *
	 * @param message the message received from the web server.
	 * @return true if the message, when processed, indicates success.
	 */
	public boolean handleMessage(String message);

}
