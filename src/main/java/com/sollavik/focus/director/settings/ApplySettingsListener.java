package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.sollavik.focus.common.crypto.CipherKeySizes;

/**
	 * This class is an action listener that recomputes the encryption cipher key sizes and
	 * then updates the encryption controls.
	 */
	class ApplySettingsListener implements ActionListener
	{
		final SecurityTab tab;
		ApplySettingsListener(SecurityTab tab)
		{
			this.tab = tab;
		}

		@Override
		public void actionPerformed(ActionEvent event)
		{
			// Recompute the cipher key sizes.
			CipherKeySizes.getInstance().recompute();

			// Force the GUI to update.
			tab.updateEncryptionControls();
		}
	}
