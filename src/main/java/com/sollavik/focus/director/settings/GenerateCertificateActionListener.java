package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The create button generates a new SSL certificate into the keystore.
 */
class GenerateCertificateActionListener implements ActionListener
{
	final DirectorSSLTab tab;

	GenerateCertificateActionListener(final DirectorSSLTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The certificate work is done in DirectorSSLTab.onGenerateNewCertificate. This only
		// forwards the click.
		tab.onGenerateNewCertificate();
	}
}
