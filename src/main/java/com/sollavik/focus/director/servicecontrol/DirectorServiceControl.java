package com.sollavik.focus.director.servicecontrol;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ServiceControl;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.ui.InProgressDialog;
import com.sollavik.focus.common.ui.ServiceControlPanel;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.director.settings.DirectorSettings;
import com.sollavik.focus.director.settings.DirectorSettingsDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

/**
 * The Director's service control window, the program run as DirectorGUI. It shows whether the
 * Director service runs, starts and stops it with its radio buttons through ServiceControl, and
 * opens the settings dialog, whose owner it is.
 */
public class DirectorServiceControl extends ServiceControlPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Action command of the settings button, beside the inherited START and STOP.
	 */
	private static final String SETTINGS = "Settings";

	private static DirectorServiceControl instance;

	private static LocalizedStrings uiStrings;

	private JLabel iconLabel;
	private JLabel versionLabel;
	private JLabel statusLabel;
	private JButton settingsButton;

	/** Whether the settings dialog is open; it tells this window when it closes. */
	private boolean settingsDialogOpen = false;

	/**
	 * Returns once the service runs (ServiceControlPanel offers to start it, or ends the VM).
	 */
	private DirectorServiceControl()
	{
		super();

		// Order matters: initGUI shows the version loadConfig reads, and the timer, started last,
		// updates widgets initGUI creates.
		loadConfig();
		initGUI();
		initGUITimer();
	}

	public static synchronized DirectorServiceControl getInstance()
	{
		if (instance == null)
		{
			instance = new DirectorServiceControl();
		}
		return instance;
	}

	static LocalizedStrings getUIStrings()
	{
		// Loaded on first use; if loading fails, the stack trace is printed, null is returned and
		// the next call tries again.
		if (uiStrings == null)
		{
			try
			{
				uiStrings = new LocalizedStrings("DirectorServiceControl", AppEnvironment.getLocale());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return uiStrings;
	}

	@Override
	protected void loadConfig()
	{
		config = ConfigManager.getStore();
		version = AppEnvironment.getInstance().getFullVersion();
	}

	@Override
	protected void initGUI()
	{
		setTitle(AppEnvironment.getPdsName());
		setResizable(false);

		upIcon = getImageIcon("director_up.img", "director_up.gif");
		downIcon = getImageIcon("director_down.img", "director_down.gif");

		initAnimPanel();

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(createTitlePanel());
		content.add(animPanel);
		content.add(createServicePanel());
		setContentPane(content);

		// Shown as running at first, as the constructor returns only once the service runs; timer
		// ticks correct it later.
		showServiceState(true);
		pack();
		UIUtilities.centerWindow(this);
	}

	private JPanel createTitlePanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		panel.setPreferredSize(new Dimension(TITLE_PANEL_WIDTH, TITLE_PANEL_HEIGHT));
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);

		iconLabel = new JLabel();

		JLabel nameLabel = new JLabel(AppEnvironment.getPdsName());
		nameLabel.setFont(UIUtilities.boldFont.deriveFont(14f));
		versionLabel = new JLabel();

		JPanel textPanel = new JPanel();
		textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
		textPanel.setOpaque(false);
		textPanel.add(Box.createVerticalGlue());
		textPanel.add(nameLabel);
		textPanel.add(versionLabel);
		textPanel.add(Box.createVerticalGlue());

		panel.add(iconLabel);
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(textPanel);
		panel.add(Box.createHorizontalGlue());

		showVersion();
		return panel;
	}

	private JPanel createServicePanel()
	{
		startRadio = new JRadioButton(getUIStrings().getText("StartRadioLabel"));
		startRadio.setActionCommand(START);
		startRadio.addActionListener(this);

		stopRadio = new JRadioButton(getUIStrings().getText("StopRadioLabel"));
		stopRadio.setActionCommand(STOP);
		stopRadio.addActionListener(this);

		ButtonGroup group = new ButtonGroup();
		group.add(startRadio);
		group.add(stopRadio);

		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.X_AXIS));
		radioPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		radioPanel.add(startRadio);
		radioPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		radioPanel.add(stopRadio);
		radioPanel.add(Box.createHorizontalGlue());

		statusLabel = new JLabel(" ");
		statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		settingsButton = new JButton(getUIStrings().getText("SettingsButtonLabel"));
		settingsButton.setActionCommand(SETTINGS);
		settingsButton.addActionListener(this);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(settingsButton);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createTitledBorder(getUIStrings().getText("ServicePanelTitle"))));
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(radioPanel);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		panel.add(statusLabel);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		panel.add(buttonPanel);
		return panel;
	}

	private void showVersion()
	{
		versionLabel.setText(getUIStrings().getText("VersionLabel") + " " + version);
	}

	/**
	 * The GUI timer's ticks come without an action command; the radio buttons and the settings
	 * button have theirs.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();

		if (START.equals(command))
		{
			startService();
		}
		else if (STOP.equals(command))
		{
			stopService();
		}
		else if (SETTINGS.equals(command))
		{
			openSettingsDialog();
		}
		else
		{
			// A service started or stopped elsewhere shows within one tick.
			showServiceState(ServiceControl.isCoreRunning());
		}
	}

	/**
	 * Shows the service running or stopped: radio buttons, icons, heartbeat and status text.
	 */
	private void showServiceState(boolean running)
	{
		startRadio.setSelected(running);
		stopRadio.setSelected(!running);

		ImageIcon icon = running ? upIcon : downIcon;
		// The icon is set only when it changes, so the frame icon is not reset on every timer
		// tick.
		if (iconLabel.getIcon() != icon)
		{
			iconLabel.setIcon(icon);
			setIconImage(icon.getImage());
		}

		if (running)
		{
			animPanel.startAnimation();
		}
		else
		{
			animPanel.stopAnimation();
		}

		statusLabel.setText(getUIStrings().getText(running ? "ServiceRunningMessage" : "ServiceStoppedMessage"));
		// The settings can only be opened while the service runs.
		settingsButton.setEnabled(running);
	}

	private void startService()
	{
		// A start while the service runs does nothing.
		if (ServiceControl.isCoreRunning())
		{
			return;
		}
		if (!isGUIPasswordAccepted())
		{
			// The click has already selected the start button; a refused password puts the buttons
			// back to stopped.
			showServiceState(false);
			return;
		}

		if (!changeServiceState(true, AppEnvironment.getCommonText("StartingServiceWaitMessage")))
		{
			JOptionPane.showMessageDialog(this, AppEnvironment.errMsgBundle.getObject("CouldNotStartDirectorService").toString(),
					AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
		}
		// The state is read again rather than taken from the task, so the window shows what
		// ServiceControl sees.
		showServiceState(ServiceControl.isCoreRunning());
	}

	/**
	 * The settings dialog is closed first, as on closing this window; it may refuse.
	 */
	private void stopService()
	{
		if (!ServiceControl.isCoreRunning())
		{
			return;
		}
		// The password is asked before the settings dialog is closed; a refusal of either keeps
		// the service running and puts the buttons back.
		if (!isGUIPasswordAccepted() || !shutdownChildren())
		{
			showServiceState(true);
			return;
		}

		// The outcome is not reported; the state shown afterwards tells it.
		changeServiceState(false, getUIStrings().getText("StoppingServiceWaitMessage"));
		showServiceState(ServiceControl.isCoreRunning());
	}

	/**
	 * Starts or stops the service behind a busy dialog, which closes once the service is in that
	 * state or the wait has run out.
	 *
	 * @return whether the service reached that state
	 */
	private boolean changeServiceState(boolean start, String message)
	{
		InProgressDialog busyDialog = new InProgressDialog(this, message);
		ServiceStateTask task = new ServiceStateTask(busyDialog, start);
		// The task is submitted before the dialog is shown, and its status is read only after
		// setVisible returns.
		AsynchronousDispatcher.getInstance().submit(task);
		busyDialog.setVisible(true);

		// Anything but STATUS_DONE, including a wait that ran out, counts as failure.
		return task.getStatus() == AsynchronousTask.STATUS_DONE;
	}

	private void openSettingsDialog()
	{
		if (!isGUIPasswordAccepted())
		{
			return;
		}

		// Read before the flag is set, so the read-only warning appears only when the dialog was
		// not already open.
		boolean opening = !settingsDialogOpen;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		DirectorSettingsDialog dialog = DirectorSettingsDialog.getInstance();
		settingsDialogOpen = true;
		dialog.setVisible(true);
		setCursor(Cursor.getDefaultCursor());

		if (opening)
		{
			dialog.showReadOnlyWarning();
		}
	}

	/**
	 * With RequireGUIPassword set, asks for the GUI Password and tells whether it was given. While
	 * the service is stopped its settings cannot be read, and nothing is asked.
	 */
	private boolean isGUIPasswordAccepted()
	{
		ConfigSettings store = ConfigManager.getStore();
		// Without settings, as while the service is stopped, or with RequireGUIPassword unset, no
		// password is asked.
		if (store == null || !store.getBoolean(ConfigSettings.requireGUIPassword))
		{
			return true;
		}

		JPasswordField passwordField = new JPasswordField(15);
		Object[] message = { DirectorSettings.getUIStrings().getText("GUIPasswordLabel"), passwordField };
		if (JOptionPane.showConfirmDialog(this, message, AppEnvironment.getPdsName(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
		{
			// Cancel or closing the prompt counts as refusal, with no message.
			return false;
		}

		// Compared as plain text with the stored GUI Password; an unset one never matches.
		if (new String(passwordField.getPassword()).equals(store.getString(ConfigSettings.guiPassword)))
		{
			return true;
		}

		JOptionPane.showMessageDialog(this, DirectorSettings.getUIStrings().getText("InvalidCredentialsWarning"),
				AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Closes the settings dialog, discarding its edits once the user agrees. Without the service
	 * the dialog can neither save nor restore, and it is only closed.
	 *
	 * @return false if the dialog stays open
	 */
	@Override
	protected boolean shutdownChildren()
	{
		if (!settingsDialogOpen)
		{
			return true;
		}
		if (!ServiceControl.isCoreRunning())
		{
			// Disposed without cancel, as cancel needs the service.
			DirectorSettingsDialog.getInstance().dispose();
			settingsDialogOpen = false;
			return true;
		}
		// The user's answer decides; false keeps both the dialog and the service running.
		return DirectorSettingsDialog.getInstance().cancel();
	}

	/**
	 * Called by the dialog when it closes; without it the next open would skip the read-only
	 * warning and stopping would ask the dialog to cancel.
	 */
	public void settingsDialogHasClosed()
	{
		settingsDialogOpen = false;
	}

	/**
	 * The settings show a product personality (an import may have changed it, with its defaults):
	 * the window reads its settings again.
	 */
	public void handlePersonality(String personality)
	{
		Logger.log(Level.FINER, "Service control window showing the settings of personality: " + personality);
		// The version is read again, as the personality may change it.
		loadConfig();
		showVersion();
	}

	/**
	 * This program has no queue monitor dialog of its own; the queue monitor is the core's Remote
	 * Queue Monitor, which reads the printers from the settings itself.
	 */
	public boolean isQueueMonitorRunning()
	{
		return false;
	}

	/**
	 * Nothing to update: see isQueueMonitorRunning.
	 */
	public void updateQueueMonitorPrinterList()
	{
	}

	public static void main(String[] args)
	{
		DirectorServiceControl.getInstance().setVisible(true);
	}

	/**
	 * Starts or stops the service, then waits until ServiceControl sees it so, at most about 30
	 * seconds (300 polls of 100 ms, as ServiceControlPanel waits), and tells its busy dialog. The
	 * status is STATUS_DONE if the service got there, else STATUS_FAILED.
	 */
	private static class ServiceStateTask extends AsynchronousTask
	{
		private final boolean start;

		ServiceStateTask(TaskListener tl, boolean start)
		{
			super(tl);
			this.start = start;

			taskID = 1;
			poolName = "ServiceControl";
			maxActiveCount = 1;
			timeout = 0;
			retryNumber = 0;
			maxRetries = 1;
			status = STATUS_PENDING;

			setName(poolName);
		}

		public void run()
		{
			initBeforeRun();

			if (start)
			{
				ServiceControl.launchCoreProcess();
			}
			else
			{
				ServiceControl.stopCoreProcess();
			}

			int polls = 0;
			// At most 300 sleeps of 100 ms, about 30 seconds; the loop stops as soon as the core
			// is in the wanted state.
			while (ServiceControl.isCoreRunning() != start && polls++ < 300)
			{
				try
				{
					// An interrupt only ends one sleep early; polling goes on and that poll still
					// counts.
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}

			// Checked once more after the loop, so a state reached during the last sleep still
			// counts as done.
			status = (ServiceControl.isCoreRunning() == start) ? STATUS_DONE : STATUS_FAILED;
			if (taskListener != null)
			{
				// The listener is the busy dialog from changeServiceState.
				taskListener.taskComplete(this);
			}
		}
	}
}
