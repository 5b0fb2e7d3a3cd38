package com.sollavik.focus.common.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Singleton listener that displays a popup menu with cut, copy, and paste
 * options when an appropriate gesture is performed on a component.
 */
public class ClipboardPopupListener extends MouseAdapter {

	/** The singleton instance of this listener. */
	private static ClipboardPopupListener instance = null;

	/** The popup menu to be shown when an appropriate gesture is performed. */
	private UIUtilities.ClipboardPopup popup = null;

	/**
	 * This constructor is declared protected to prevent it being called
	 * directly, forcing the use of getInstance() to get the singleton instance.
	 */
	protected ClipboardPopupListener() {
		this.popup = new UIUtilities.ClipboardPopup();
	}

	/**
	 * Retrieves the singleton instance of this listener.
	 * 
	 * @return The instance of this listener.
	 */
	public static ClipboardPopupListener getInstance() {
		
		if (instance == null) {
			instance = new ClipboardPopupListener();
		}
		
		return instance;
		
	}

	/**
	 * Checked on both press and release because platforms differ on which of the two events
	 * reports the popup trigger.
	 */
	public void mousePressed(MouseEvent e) {
		showPopupIfTriggered(e);
	}

	public void mouseReleased(MouseEvent e) {
		showPopupIfTriggered(e);
	}

	private void showPopupIfTriggered(MouseEvent e) {

		if ((e != null) && (e.isPopupTrigger())) {

			final Component invoker = e.getComponent();

			// Disabled components get no menu.
			if (invoker != null && invoker.isEnabled()) {

				popup.updateActionStates(e);
				popup.show(invoker, e.getX(), e.getY());

			}

		}

	}

}
