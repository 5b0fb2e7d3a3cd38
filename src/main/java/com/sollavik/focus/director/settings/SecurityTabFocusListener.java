/*
 * Runs the security tab's updateGUITimer only while the component this listener is attached to
 * holds focus.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class SecurityTabFocusListener implements FocusListener
    {
    	final SecurityTab tab;
    	SecurityTabFocusListener(SecurityTab tab)
    	{
    		this.tab = tab;
    	}

    	@Override
		public void focusGained(FocusEvent e)
        {
    		// The timer starts only when enableEncryptionLibraryStatusComponent is set, while
    		// losing focus stops it in every case.
    		if (tab.enableEncryptionLibraryStatusComponent)
    		{
    			tab.updateGUITimer.start();
    		}
        }

    	@Override
		public void focusLost(FocusEvent e)
        {
    		tab.updateGUITimer.stop();
        }
    }
