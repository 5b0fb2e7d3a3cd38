package com.sollavik.focus.common.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.border.BevelBorder;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;

/**
 * Modal dialog shown while a task is in progress, optionally with a cancel
 * button and a progress bar.
 */
public class InProgressDialog extends JDialog implements TaskListener {
	
	boolean wasInterrupted = false;

	private JProgressBar progressBar;

	/**
	 * This method receives a call back from a running task when it has completed. 
	 */
	public void taskComplete(AsynchronousTask task) {
		
           runInBackground(this);

	}

	/*
	 * Hands the given window to a separate thread.
	 */
	final void runInBackground(final Window w) {
		// Completion is handled on a new thread and not on the event thread, so this callback
		// returns at once.
		new Thread(new TaskCompleteHandler(this, w)).start();
	}
	
	/**
	 * This method receives a call back from a running task when progress has
	 * been made.
	 */
	public void taskUpdate(AsynchronousTask task) {

		if (this.progressBar != null) {
			// The bar maximum is 10000, so a fraction of 0.5 gives 5000. The label formats the
			// same raw value, so 0.5 shows as "0.5%" and not "50%".
			progressBar.setValue((int) (task.getPercentComplete() * 100));
			progressBar.setString(String
					.format("%1$3.1f", task.getPercentComplete()) + "%");
			// Repaints at once because this update may arrive while the event thread is busy.
			progressBar.paintImmediately(this.progressBar.getBounds());
		}

	}

	/**
	 * Construct an InprogressDialog.
	 * 
	 * @param msg
	 *            The dialog's prompt.
	 * @param parent
	 *            The parent frame.
	 */
	public InProgressDialog(JDialog parent, String msg) {
		super(parent, true);
		buildUi(parent, msg, false, false);
	}

	/**
	 * Construct an InprogressDialog.
	 * 
	 * @param msg
	 *            The dialog's prompt.
	 * @param cancel
	 *            Flag signifying whether or not to allow cancel.
	 * @param parent
	 *            The parent frame.
	 */
	public InProgressDialog(JDialog parent, String msg, boolean cancel) {
		super(parent, true);
		buildUi(parent, msg, cancel, false);
	}

	/**
	 * Construct an InprogressDialog.
	 * 
	 * @param msg
	 *            The dialog's prompt.
	 * @param cancel
	 *            Flag signifying whether or not to allow cancel.
	 * @param displayProgress
	 *            Flag signifying whether or not to forward progress into the
	 *            dialog.
	 * @param parent
	 *            The parent frame.
	 */
	public InProgressDialog(JDialog parent, String msg, boolean cancel,
                            boolean displayProgress) {
		super(parent, true);
		buildUi(parent, msg, cancel, displayProgress);
	}

	/**
	 * Construct an InprogressDialog.
	 * 
	 * @param msg
	 *            The dialog's prompt.
	 */
	public InProgressDialog(JFrame parent, String msg) {
		super(parent, true);
		buildUi(parent, msg, false, false);
	}

	/**
	 * Construct an InprogressDialog.
	 * 
	 * @param msg
	 *            The dialog's prompt.
	 * @param cancel
	 *            Flag signifying whether or not to allow cancel.
	 * @param displayProgress
	 *            Flag signifying whether or not to forward progress into the
	 *            dialog.
	 */
	public InProgressDialog(JFrame parent, String msg, boolean cancel,
                            boolean displayProgress) {
		super(parent, true);
		buildUi(parent, msg, cancel, displayProgress);
	}

	public void buildUi(Component parent, String msg, boolean cancel,
                        boolean displayProgress) {
		
		if (!cancel) {
			// Shows a wait cursor only when there is no Cancel button to click.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		
		setResizable(false);
		setTitle(AppEnvironment.getCommonText("PleaseWaitTitle"));
		// The window close box is ignored; the dialog ends through task completion or Cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		ImageIcon icon = new ImageIcon(getClass().getResource("waiticon.gif"));
		JLabel il = new JLabel(icon);
		il.setBorder(BorderFactory
				.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2,
						2), BorderFactory.createEtchedBorder()));
		JLabel l = new JLabel(msg);
		l.setBorder(BorderFactory
				.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5,
						5), l.getBorder()));
		GridBagConstraints GBC = new GridBagConstraints();
		GridBagLayout GBL = new GridBagLayout();
		getContentPane().setLayout(GBL);
		
		GBC.gridx = 0;
		GBC.gridy = 0;
		GBC.anchor = GridBagConstraints.EAST;
		GBC.gridheight = 1;
		
		if (displayProgress) {
			// The icon spans both rows when the progress bar occupies row 1.
			GBC.gridheight = 2;
		}
		
		GBL.setConstraints(il, GBC);
		getContentPane().add(il);
		
		GBC.gridx = 1;
		GBC.gridy = 0;
		GBC.anchor = GridBagConstraints.WEST;
		GBC.gridheight = 1;
		GBL.setConstraints(l, GBC);
		getContentPane().add(l);

		if (cancel) {
			JButton cancelButton = new JButton(AppEnvironment
					.getCommonText("CancelButtonLabel"));
			cancelButton.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createBevelBorder(BevelBorder.RAISED),
					BorderFactory.createEmptyBorder(3, 6, 3, 6)));
			GBC.gridx = 2;
			GBC.gridy = 0;
			GBC.anchor = GridBagConstraints.WEST;
			GBC.gridheight = 1;
			
			if (displayProgress) {
				GBC.gridheight = 2;
			}
			
			GBL.setConstraints(cancelButton, GBC);
			getContentPane().add(cancelButton);
			cancelButton.addActionListener(new CancelActionListener(this));
		}

		if (displayProgress) {
			progressBar = new JProgressBar();
			// Gives a precision of 0.01 percent when the task reports a fraction from 0 to 1.
			progressBar.setMaximum(10000);
			progressBar.setValue(0);
			progressBar.setIndeterminate(false);
			progressBar.setBorderPainted(true);
			progressBar.setStringPainted(true);
			progressBar.setPreferredSize(new Dimension(250, 20));
			progressBar.setSize(new Dimension(250, 20));
			progressBar.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(1, 1, 1, 1), progressBar
							.getBorder()));
			GBC.gridx = 1;
			GBC.gridy = 1;
			GBC.anchor = GridBagConstraints.CENTER;
			GBC.gridheight = 1;
			GBL.setConstraints(progressBar, GBC);
			getContentPane().add(progressBar);
		}
		pack();
		// center this dialog relative to its parent
		setLocationRelativeTo(parent);
	}

	/**
	 * Returns whether this dialog was interrupted.
	 * 
	 * @return Flag to indicate if the dialog was interrupted.
	 */
	public boolean isWasInterrupted() {
		// Only set by code outside this file, such as the cancel handler.
		return wasInterrupted;
	}

	public boolean isCancelled() {
		return isWasInterrupted();
	}
	
}
