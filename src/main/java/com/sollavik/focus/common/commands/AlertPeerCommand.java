package com.sollavik.focus.common.commands;

/**
 * The alertPeer FAPI command: tells a peer listener that a client has been added to or removed
 * from another peer. It carries the same fields and does the same work as ReplicateClientCommand;
 * only its command name differs, and the receiving peer does not pass it on.
 **/
public class AlertPeerCommand extends ReplicateClientCommand {
}
