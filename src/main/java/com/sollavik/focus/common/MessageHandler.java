package com.sollavik.focus.common;

import org.jivesoftware.smack.packet.Packet;

/**
 * This interface represents a generic, pluggable method for
 * processing incoming XMPP messages.
 */
public interface MessageHandler
{
    /**
     * Called once for each incoming Message packet. The argument is the raw Packet, not a Message.
     */
    public void handleMessage(Packet message);
}
