package com.sollavik.focus.common;

/**
 * A message waiting in XmppMessageQueue; it goes to the JID ticketId@userId, the address that
 * XmppClient.sendMessage builds from the same two values.
 */
public class QueuedMessage
{
	final String ticketId;
	final String userId;
	final String message;

	public QueuedMessage(String ticketId, String userId, String message)
	{
		this.ticketId = ticketId;
		this.userId = userId;
		this.message = message;
	}

	/**
	 * For ticket "42" and user "host" the JID is "42@host".
	 */
	public String getJid()
	{
		return ticketId + "@" + userId;
	}
}
