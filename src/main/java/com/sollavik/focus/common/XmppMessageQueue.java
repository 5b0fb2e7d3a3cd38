package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;

/**
 * Background thread that sends queued XMPP messages and paces them per JID. A message is held
 * until resendDelay milliseconds have passed since the previous send to the same JID. When one
 * message is sent, every other pending message for that JID is dropped, so only the earliest
 * queued message for a JID is delivered in that pass.
 */
public class XmppMessageQueue extends Thread
{
	//The messages will be sent as long as at least X seconds have elapsed since the previous message to the
	//same JID.  That is, we will not send X messages to one JID in one second.
	//This static setting will be superceded by a look-up of the value passed into the process.  The static setting
	//will be used if the config store cannot be read.
	private static final long DEFAULT_RESEND_DELAY = 2 * 1000; 		//milliseconds
	
	//We will remember how we sent a message to a JID for at least X seconds, in case we have more messages
	//to send out.  This must be longer than the value for RESEND_DELAY.  That is, if RESEND_DELAY is 2 seconds, 
	//the MESSAGE_HISTORY must be longer than 2 seconds.
	private static final long DEFAULT_MESSAGE_HISTORY = 15 * 1000; 	//milliseconds
	
	/**
	 * Volatile so other threads see the current instance, although getInstance does no locking and
	 * two racing first calls can each create an instance.
	 */
	private static volatile XmppMessageQueue instance = null;
	private XmppClient connection = null;

	//A queue of messages waiting to be sent to the server
	private List<QueuedMessage> pendingMessages = null;
	//A history of when we sent messages to JID's
	private Map<String, Long> messageHistory = null;
	//these can be updated from the config store when found
	private long resendDelay = DEFAULT_RESEND_DELAY;
	private long historyRetention = DEFAULT_MESSAGE_HISTORY;
	
	private Object lock = null;
	private boolean stopped = false;
	
	protected XmppMessageQueue()
	{
		stopped = false;
		lock = new Object();
		pendingMessages = Collections.synchronizedList(new ArrayList<QueuedMessage>());
		messageHistory = Collections.synchronizedMap(new HashMap<String, Long>());
		loadTimings();
	}
	
	/**
	 * Both values are loaded inside one try block. If the first read succeeds and the second
	 * throws, resendDelay takes the new value while historyRetention keeps its old one. Any
	 * failure at all is swallowed and the previous values stay in place.
	 */
	private void loadTimings()
	{
		try
		{
			resendDelay = ConfigManager.getStore().getInt(ConfigSettings.xmppMinMessageInterval);
			historyRetention = ConfigManager.getStore().getInt(ConfigSettings.xmppMaxHistoryInterval);
		}catch(Throwable t){}
	}
	
	/**
	 * Creates the queue but does not start the thread; restart() is what calls start().
	 */
	public static XmppMessageQueue getInstance()
	{
		if(instance==null)
			instance = new XmppMessageQueue();
			
		return instance;
	}
	
	/**
	 * Add a message to the queue to be sent.
	 */
	public void enqueue(String ticketId, String userId, String message)
	{
		// The list is a synchronized list, so the add itself needs no lock. The notify then wakes
		// run() early, before its 500 ms wait runs out.
		pendingMessages.add(new QueuedMessage(ticketId, userId, message));
		synchronized(lock)
		{
			lock.notifyAll();
		}		
	}

	@Override
	public void run()
	{
		int index = 0;
		long lastMaintenance = 0;
		
		ensureConnected(); //make sure we are logged in, and create the listener
		
		while(!stopped)
		{
			index = 0;
			//go through the queued messages, send them if we have not sent before or kept them if not
			while(!stopped)
			{
				QueuedMessage m = null;
				if((connection==null) && !pendingMessages.isEmpty())
					ensureConnected();
				// The check, removal and removal of duplicates for one JID all happen while the
				// list's own monitor is held. This keeps enqueue from changing the list in the
				// middle of that sequence.
				synchronized(pendingMessages)
				{
					if(pendingMessages.size()>index)
					{
						m = pendingMessages.get(index);
					}
					if(m==null)
					{
						break;
					}
					Long lastSent = messageHistory.get(m.getJid());
					//if we have a record of someone sending a message to this JID
					if(lastSent!=null)
					{
						// The comparison is strict, so with the default of 2000 ms a message
						// becomes eligible only after more than 2000 ms have passed since the last
						// send.
						if((System.currentTimeMillis() - lastSent) > resendDelay)
						{
							//it has been long enough since the last message to this JID, proceed to send it
						}else
						{
							//still to quick since the last message to this JID, keep for now, move to next
							index++;
							continue;
						}
					}
					//we have reached here because we have a message to send and can
					//fall through and send.
					if((connection==null) || !connection.isConnected())
					{
						break;
					}
					pendingMessages.remove(index);
					
					//remove any other messages in the queue that are addressed to 
					//exactly this JID
					ListIterator<QueuedMessage> iterator = pendingMessages.listIterator();
					while(iterator.hasNext())
					{
						QueuedMessage dupe = iterator.next();
						if(dupe.getJid().equals(m.getJid()))
							iterator.remove();
					}
					
					//proceed to send the message on the current contents of m
				}
				// A failed connection attempt leaves connection null, and the next pass retries
				// the connect. While the connection is down, messages stay in the queue.
				if(connection==null)
					ensureConnected();
				if((connection!=null) && (connection.isConnected()))
				{
					Logger.log(Level.FINER, "To XMPP JID: "+m.getJid()+", transmitting message: "+m.message);
					
					connection.sendMessage(m.ticketId, m.userId, m.message);
					// The send time is recorded only when the message actually went out.
					messageHistory.put(m.getJid(), System.currentTimeMillis());
				}
			} //end while
			
	        //wait a bit before checking again (can be notified if something new is added to get the 
	        //queue moving immediately)
	        synchronized(lock)
	        {
	            try
	            {
	                // The wait lasts at most 500 ms, or less if enqueue wakes it early.
	                lock.wait(500);
	            }catch(InterruptedException ex){}
	        }

	        //periodically remove older history from the messageHistory map, this will allow
	        //old entries for messages longer than X seconds to be removed regardless of if
	        //we have future messages to send to that JID or not.
			if((System.currentTimeMillis() - lastMaintenance) > 5 * 1000)
	        {
	        	//reload timings from the config store in case they have changed
	        	loadTimings();
	        	
	        	Logger.log(Level.FINER, "About to do maintenance on the messageHistoryMap.");
	        	Logger.log(Level.FINER, "Before maintenance, messageHistoryMap.size(): "+messageHistory.size());
	        	//preform map maintenance (limited number of removals each pass)
	        	int i=0;
	        	Iterator<String> itr = messageHistory.keySet().iterator();
	        	// Each maintenance pass inspects no more than 5 entries, which keeps a single pass
	        	// short. Maintenance runs at most every 5 s. An entry is removed only once it is
	        	// older than historyRetention, which must exceed resendDelay so pacing still
	        	// applies.
	        	while(itr.hasNext() && i++ < 5)
	        	{
	        		String key = itr.next();
	        		Long val = messageHistory.get(key);
	        		if((System.currentTimeMillis() - val) > historyRetention)
	        		{
	        			itr.remove();
	        		}
	        	}
	        	Logger.log(Level.FINER, "After maintenance, messageHistoryMap.size(): "+messageHistory.size());
	    		lastMaintenance = System.currentTimeMillis();
	        }
		} //end while

		//	if we have exited the while loop, it means we're shutting down
		Logger.log(Level.FINER, "XMPPConnectionManager has exited; cleaning up.");
		if(connection!=null)
			connection.disconnect();
	}//end run()
	
	/**
	 * Creates the client and logs in only if there is no connection yet. If connecting or logging
	 * in fails, connection is set back to null so that a later call tries again. Returns the
	 * current connection, which may be null.
	 */
	private XmppClient ensureConnected()
	{
		if(connection==null)
		{
			//Get the XMPP server information from config
			ConfigSettings settings = ConfigManager.getStore();
			// These defaults are used only if reading the config keys fails. A failure partway
			// through keeps the values already read plus the defaults for the rest.
			String server = "xmpp-server.example";
			int port = 5222;
			String accountId = "pdh";
			String password = "password";
				
			try
			{
				server = settings.getString(ConfigSettings.xmppListenerServerName);
				port = settings.getInt(ConfigSettings.xmppListenerServerPort);
				accountId = settings.getString(ConfigSettings.xmppAccountID);
				password = settings.getString(ConfigSettings.xmppPassword);
			} catch (ConfigKeyException e1)
			{
				//leave the values alone and take a chance
			}
				
			connection = new XmppClient(
					server, 
					port, 
					accountId, //user
					password, //pass
					null); 
			
			try
			{
				connection.connect();

				try
				{
					connection.loginAllowingCreation(true);
					if(!connection.isAuthenticated())
						throw new XMPPException("Unable to login.");
				} catch (XMPPException e)
				{
					//the login failed
					connection.disconnect();
					connection = null;
				}
			} catch (XMPPException e)
			{
				//the conection failed
				connection = null;
			}
		}
		
		return connection;
	}
	
	/**
	 * If the queue was stopped, a fresh instance replaces the singleton and is started. Otherwise
	 * the current singleton's thread is started, and Thread.start throws
	 * IllegalThreadStateException if that thread has already been started.
	 */
	public synchronized void restart()
	{
		if(stopped)
		{
			stopped = false;
			instance = new XmppMessageQueue();
			instance.start();
		}else
		{
			instance.start();
		}
	}
	
	public synchronized void shutdown()
	{
		// Setting stopped ends both loops in run() on their next check. The field is not volatile,
		// and run() reads it without holding this object's lock.
		stopped = true;
		if(connection==null)
			return;
		
		connection.disconnect();
		connection = null;
	}
}
