package com.sollavik.focus.common.ui;

import com.sollavik.focus.common.AppEnvironment;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A modal message box with its own icon, for the service-control and start-up errors of the GUI
 * programs. The message type is one of JOptionPane's (ERROR_MESSAGE, WARNING_MESSAGE ...).
 */
public class MessageDialog {
	private final JFrame parent;
	private final ImageIcon icon;
	private final String message;
	private final String title;
	private final int messageType;
	/**
	 * getAnswer indexes its two options with this, so only 0 and 1 are usable. Other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private int defaultOption = 0;

	public MessageDialog(JFrame parent, ImageIcon icon, String message, String title, int messageType) {
		this.parent = parent;
		this.icon = icon;
		this.message = message;
		this.title = title;
		this.messageType = messageType;
	}

	/**
	 * Sets the button that getAnswer preselects: 0 is Yes, 1 is No.
	 */
	public void setDefaultOption(int option) {
		defaultOption = option;
	}

	/**
	 * Shows the message with an OK button and waits until it is closed.
	 */
	public void showDialog() {
		Object[] options = { AppEnvironment.getCommonText("OKButtonLabel") };
		// The choice is not returned, so closing the box and pressing OK end alike.
		JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, icon,
				options, options[0]);
	}

	/**
	 * Asks the message as a question with Yes and No buttons.
	 *
	 * @return 0 for Yes, 1 for No, -1 if the dialog was closed without an answer.
	 */
	public int getAnswer() {
		Object[] options = { AppEnvironment.getCommonText("YesButtonLabel"),
				AppEnvironment.getCommonText("NoButtonLabel") };
		// JOptionPane returns the index of the chosen option, or CLOSED_OPTION (-1).
		return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_OPTION, messageType, icon,
				options, options[defaultOption]);
	}
}
