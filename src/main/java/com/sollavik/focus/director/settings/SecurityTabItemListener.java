package com.sollavik.focus.director.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
	 * This class is the item listener that forces an update of the
	 * encryption specific GUI controls whenever an item state changes.
	 */
	class SecurityTabItemListener implements ItemListener
	{
		final SecurityTab tab; SecurityTabItemListener(SecurityTab tab)
		{
			this.tab = tab;
		}

		@Override
		public void itemStateChanged(ItemEvent evt)
		{
			// Any item change in either direction triggers the update.
			tab.updateEncryptionControls();
		}
	}
