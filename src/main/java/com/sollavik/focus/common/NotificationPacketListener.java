/*
 * Forwards incoming XMPP Message packets from Smack to the owning XmppClient's callback, ignoring
 * all other packet types.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

class NotificationPacketListener implements PacketListener
{
	final XmppClient client;
	
	NotificationPacketListener(final XmppClient client)
	{
		this.client = client;
	}
	
	public void processPacket(Packet packet)
	{
		// When no callback is set, packets are dropped silently.
		if((packet instanceof Message) && (client.callback!=null))
		{
			Logger.log(Level.FINE, "XMPPClient handling incoming notification message.");
			client.callback.handleMessage(packet);
		}
	}
}
