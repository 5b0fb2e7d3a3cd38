/*
 * Forwards every action event to the remote listener dialog so it updates its network gateway
 * fields.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteListenerActionListener implements ActionListener
{
	final RemoteListenerDialog remoteListenerDialog;

	RemoteListenerActionListener(RemoteListenerDialog r)
	{
		remoteListenerDialog = r;
	}

	public void actionPerformed(ActionEvent e)
	{
		remoteListenerDialog.updateNetworkGatewayFields();
	}
}
