/*
 * Provides the settings tab that imports a customization file or resets customization to defaults.
 * The panel holds an info text and two buttons whose listeners receive this tab.
 * importCustomizationData runs ImportCustomizationTask behind a progress dialog. On success it
 * pushes the new settings through the dialog, reconnects and copies the imported administrator
 * credentials into SecurityTab. resetCustomizationData asks the dialog to remove each printer's
 * jobs and send it a "DELETE" binding, then restores default settings and reports the outcome; the
 * personality value moves between a text field that is never laid out and DirectorSettings through
 * collectSettings and displaySettings.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.ui.InProgressDialog;
import com.sollavik.focus.director.CollectorManager;
import com.sollavik.focus.director.remotequeuemonitor.MessageBundle;
import com.sollavik.focus.director.rmi.Director;
import com.sollavik.focus.director.settings.task.ImportCustomizationTask;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class ImportSettingsTab extends JPanel {

	public static final long serialVersionUID = 1L;
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ImportSettingsTab instance = null;

	TitledBorder importPanelBorder;
	JTextArea customizationInfoLabel;
	JButton importButton;
	JButton resetButton;
	JTextField personalityTextField;

	protected ImportSettingsTab() {
		super();
		buildLayout();
	}

	private void buildLayout() {
		// Clears the old children so refresh rebuilds the panel from scratch; the widget fields
		// then point at new components, and the personality field starts empty until
		// displaySettings fills it.
		removeAll();

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(Box.createVerticalGlue());

		add(createSettingsPanel());
		add(Box.createVerticalGlue());

	}

	public static ImportSettingsTab getInstance() {
		if (instance == null) {
			instance = new ImportSettingsTab();
		}
		return instance;
	}

	public void refresh() {
		buildLayout();
	}

	private JPanel createSettingsPanel() {
		JPanel settingsPanel = new JPanel();

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		customizationInfoLabel = new JTextArea(6, 50);
		// Copying the look-and-feel color into a plain Color stops Swing from treating it as a UI
		// resource that a look-and-feel update would replace; paint refreshes it before each paint
		// anyway.
		Color btnFace = UIManager.getColor("Label.background");
		Color def = new Color(btnFace.getRed(), btnFace.getGreen(), btnFace
				.getBlue());
		customizationInfoLabel.setBackground(def);
		customizationInfoLabel.setLineWrap(true);
		customizationInfoLabel.setWrapStyleWord(true);
		customizationInfoLabel.setEditable(false);
		// With no highlighter, black selection colors and no focus, a selection leaves no visible
		// mark, so the text reads like a label.
		customizationInfoLabel.setHighlighter(null);
		customizationInfoLabel.setSelectionColor(Color.black);
		customizationInfoLabel.setSelectedTextColor(Color.black);
		customizationInfoLabel.setText(DirectorSettings.getUIStrings().getString("CustomizationInfoLabel"));
		customizationInfoLabel.setRequestFocusEnabled(false);
		customizationInfoLabel.setFocusable(false);

		// Never added to the panel; it carries the personality value between DirectorSettings and
		// the import and reset code.
		personalityTextField = new JTextField(35);

		importButton = new JButton(DirectorSettings.getUIStrings().getString("ImportCustomizationFileButtonLabel"));
		resetButton = new JButton(DirectorSettings.getUIStrings().getString("ResetToDefaultsButtonLabel"));

		settingsPanel.setLayout(gbl);

		gbc.insets = new Insets(3, 3, 3, 3); // Put some white space around the
												// widgets.

		// Column 1
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbl.setConstraints(customizationInfoLabel, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbl.setConstraints(importButton, gbc);

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.CENTER;
		gbl.setConstraints(resetButton, gbc);

		// Column 1
		settingsPanel.add(customizationInfoLabel);
		settingsPanel.add(importButton);
		settingsPanel.add(resetButton);

		importButton.addActionListener(new ImportSettingsBrowseListener(this));
		resetButton.addActionListener(new ImportSettingsRunListener(this));

		settingsPanel.setPreferredSize(new Dimension(492, 510));
		return settingsPanel;
	}

	/**
	 * The wait cursor stays up during the import, and each result branch restores the default
	 * cursor before any message box appears.
	 */
	final void importCustomizationData() {		                  
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Remembered so that a changed personality can be detected after the import.
			String saveProductPersonality = ServerSettings
					.getProductPersonality();

			InProgressDialog dialog = new InProgressDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("ImportingCustomizationTaskMessage"));
			ImportCustomizationTask task = new ImportCustomizationTask(dialog);
			AsynchronousDispatcher.getInstance().submit(task);
			dialog.setVisible(true);

			// Read once the dialog's setVisible call returns: 15 leads to the success path, 32768
			// is handled silently, -1 warns that there is no data, and any other code shows the
			// failure message.
			int result = task.getResultCode();

			updateButtons();
			invalidate();
			paintImmediately(getBounds());

			// Short pause after the repaint.
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}

			if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
				Logger.log(Level.FINER, "... got it, resultCode: " + result);
			}
			if (result == 15) {
				// Everything is OK.

				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("ImportXMLFileOK"), AppEnvironment.getPdsName(), JOptionPane.INFORMATION_MESSAGE);
				// Back to the wait cursor for the settings update that follows the message box.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				DirectorSettings settings = DirectorSettingsDialog
						.getInstance().collectSettings();
				// The personality is read from the text field; only when it differs from the saved
				// value, ignoring case, are personality defaults applied and the configuration
				// store reloaded. For example, "None" against "none" counts as unchanged.
				settings.personality = personalityTextField.getText();
				if (!settings.personality
						.equalsIgnoreCase(saveProductPersonality)) {
					settings.setDefaultsForPersonality();

					ConfigManager.getStore().reload();
				}
				PrinterListTab.getInstance().clearCachedPrinters();
				DirectorSettingsDialog.getInstance()
						.updateDialog(settings);
				
				try {
					// An Exception from reconnect is ignored, while any other Throwable shuts the
					// application down.
					Director.getInstance().reconnect();
				} catch (Exception e ) {
				} catch(Throwable e) {
					AppEnvironment.shutdown(false);
				} finally {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}

				// The administrator ID and password taken from the imported data replace those
				// shown in SecurityTab.
				Credentials creds = task.getCredentials();
				SecurityTab.getInstance().setAdministratorID(creds.username);
				SecurityTab.getInstance().setAdministratorPassword(
						creds.password);

				DirectorSettingsDialog.getInstance().selectTab(PrinterListTab.getInstance());

			} else if (result == 32768) {
				// Code 32768 only restores the cursor and shows no message.
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} else if (result == -1) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(
								DirectorSettingsDialog.getInstance(),
								DirectorSettings.getUIStrings().getString("ImportXMLFileNoData"), AppEnvironment.getPdsName(),
								JOptionPane.WARNING_MESSAGE);
			} else {

				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("ImportXMLFileFailed"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);

			}

		} catch (Exception e) {
			// Exceptions are logged and the cursor restored; any other Throwable shuts the
			// application down without restoring it.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			Logger.log(Level.FINER,
					"ImportSettingsTab.importCustomizationData() caught Exception: "
							+ e.getClass().getName() + " - " + e.getMessage());
		} catch(Throwable e ) { 
			AppEnvironment.shutdown(false);
		}
	}

	/**
	 * Runs the whole reset on the calling thread after a Yes/No prompt. deletedFiles collects
	 * bits: 1 if MessageBundle was active, 2 if it was enabled, 8 once the printer steps allow
	 * completion and 4 after the dialog is updated; an exception while resetting MessageBundle
	 * clears the first two. If any printer step refuses completion, none of the default settings
	 * are applied.
	 */
	final void resetCustomizationData() {

		int selection = JOptionPane.showOptionDialog(
				DirectorSettingsDialog.getInstance(),
				DirectorSettings.getUIStrings().getString("ResetXMLFilePrompt"),
				AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		// OK_OPTION has the same value as YES_OPTION, so this matches the Yes answer.
		if (selection == JOptionPane.OK_OPTION) {
			Logger.log(Level.FINE, "Resetting customization data.");
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				// A failure to stop the collector is only logged, and the reset goes on.
				CollectorManager.getInstance().stop();
			} catch (Throwable t) {
				Logger.log(Level.FINER, "While stopping CollectorThread, caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
			}
			int deletedFiles = 0;

			SettingsSession session = new SettingsSession();
			// This savePending is paired with the revertPending after the printer loop, which runs
			// whatever the loop's outcome.
			session.savePending();
			
			try {
				if (MessageBundle.getInstance().isActive()) {
					deletedFiles += 1;
				}
				if (MessageBundle.isEnabled()) {
					deletedFiles += 2;
				}
				MessageBundle.reset();
			} catch (Exception e) {
				Logger.log(Level.FINE, "While resetting customization data, caught exception: " + e.getMessage());
				deletedFiles = 0;
			}
			boolean allowCompletion = true;
			DirectorSettings settings = DirectorSettingsDialog.getInstance().collectSettings();
			// Iterates over a snapshot of the printer list taken from the collected settings.
			List<Printer> printers = new ArrayList<Printer>(settings.printerList);
			int size = printers.size();
			printerLoop:
			for (int i = 0; i < size; i++) {
				Printer printer = printers.get(i);
				// The table row is looked up by name, ignoring case, afresh for each printer, so
				// earlier row removals cannot leave a stale index; when no row matches, jobs are
				// still removed but no row is deleted.
				int rowIndex = -1;
				int rowCount = PrinterListTab.getInstance().getTableModel().getRowCount();
				for (int row = 0; row < rowCount; row++) {
					if (printer.sollavikName
							.equalsIgnoreCase(PrinterListTab.getInstance().getTableModel().getRow(row).sollavikName)) {
						rowIndex = row;
						break;
					}
				}
				if (rowIndex == -1) {
					Logger.log(Level.FINE, "Could not find printer in list, name is: " + printer.sollavikName);
				}
				Logger.log(Level.FINE, "About to remove print jobs for: " + printer.sollavikName);
				int result = DirectorSettingsDialog.getInstance().removeDestinationJobs(printer);
				// Result 1 blocks completion but moves on to the next printer; 2 or 3 blocks
				// completion and ends the loop; 0 goes on to the DELETE request; any other value
				// moves on with nothing more done.
				if (result == 1) {
					Logger.log(Level.FINE, "could not remove jobs for: " + printer.sollavikName);
					allowCompletion = false;
				} else if (result == 2 || result == 3) {
					allowCompletion = false;
					break;
				} else if (result == 0) {
					boolean donePressed = false;
					// Repeats the DELETE request until it returns 0, 2 or 3: 0 removes the
					// printer's table row, 2 blocks completion and moves to the next printer, and
					// 3 blocks completion and ends the outer printer loop.
					while (donePressed == false) {
						// isMultiple is true when the snapshot holds more than one printer.
						boolean isMultiple = false;
						if (size > 1)
							isMultiple = true;
						int deleteResult = DirectorSettingsDialog.getInstance().bindDestination(printer, settings, "DELETE",
								isMultiple);
						if (deleteResult == 0) {
							if (rowIndex != -1) {
								PrinterListTab.getInstance().getTableModel().removeRow(rowIndex);
							}
						} else if (deleteResult == 2) {
							allowCompletion = false;
						} else if (deleteResult == 3) {
							allowCompletion = false;
							break printerLoop;
						} else {
							// Any other result repeats the request.
							continue;
						}
						donePressed = true;
					}
				}
			}
			session.revertPending();
			if( allowCompletion ) {
				// Both 8 and 4 are added on this path, so deletedFiles ends at 12 plus the
				// MessageBundle bits; for example, active but not enabled gives 1 + 8 + 4 = 13.
				deletedFiles += 8;

				// SecurityTab is loaded with the cleared serial number here, and loaded again
				// below once the administrator values are reset.
				settings.directorSerialNumber = "NONE";
				SecurityTab.getInstance().loadSettings(settings);
				importButton.setEnabled(true);

				// Reset the default language of each PrintValet destination.
				for (PrinterPortConfig pvDest : settings.printValetList) {
					pvDest.defaultLanguage = "en_US";
				}
				// Also set the default language display.
				PrintValetTab.getInstance().setDefaultLanguage(
						"en_US");
				PrintValetTab.getInstance().setDisplayableLanguages(
						"en_US");

				// Fixed default administrator values, which the second loadSettings call shows.
				settings.administratorID = "admin@server";
				settings.administratorPassword = "password";

				SecurityTab.getInstance().loadSettings(settings);

				// The text field and the settings both get "None" before the personality defaults
				// are applied.
				personalityTextField.setText("None");

				settings.personality = personalityTextField.getText();
				settings.setDefaultsForPersonality();

				PrinterListTab.getInstance().clearCachedPrinters();
				DirectorSettingsDialog.getInstance().updateDialog(settings);
				
				deletedFiles += 4;
				updateButtons();
				invalidate();
				paintImmediately(getBounds());

				// Short pause after the repaint.
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
				try {
					// Unlike the import path, any Throwable from reconnect here, Exceptions
					// included, shuts the application down.
					Director.getInstance().reconnect();
				} catch(Throwable t ) { 
					AppEnvironment.shutdown(false);
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				// 15 means both MessageBundle bits were set: the reset fully succeeded, and the
				// dialog's pending session is saved.
				if (deletedFiles == 15) {
					Logger.log(Level.FINE, "Reset of customization data succeeded.");
					JOptionPane.showMessageDialog(
							DirectorSettingsDialog.getInstance(),
							DirectorSettings.getUIStrings().getString("ResetXMLFileOK"),
							AppEnvironment.getPdsName(),
							JOptionPane.INFORMATION_MESSAGE);

					DirectorSettingsDialog.getInstance().session.savePending();

				} else if (deletedFiles < 12 || deletedFiles >= 15) {
					// Reached for values below 12 or above 15; values of 32768 and above return
					// with no message, and the rest show the failure message.
					if (deletedFiles >= 32768) {
						return;
					}
					Logger.log(Level.FINER,"Reset of customization data failed with code: " + deletedFiles);

					JOptionPane.showMessageDialog(
							DirectorSettingsDialog.getInstance(),
							DirectorSettings.getUIStrings().getString("ResetXMLFileFailed"),
							AppEnvironment.getPdsName(),
							JOptionPane.WARNING_MESSAGE);

				} else {
					// Values 12 to 14 mean the settings were reset but one or both MessageBundle
					// bits were missing, which is logged as data files left undeleted.
					Logger.log(Level.FINE,"Reset of customization data succeeded; some data files could not be deleted from: "+AppEnvironment.getProgramDataDirectory());
					JOptionPane.showMessageDialog(
							DirectorSettingsDialog.getInstance(),
							DirectorSettings.getUIStrings().getString("ResetXMLFileOK"),
							AppEnvironment.getPdsName(),
							JOptionPane.INFORMATION_MESSAGE);
					DirectorSettingsDialog.getInstance().session
							.savePending();
				}

			} else {
				deletedFiles += 32768;
				// A printer step refused completion, so none of the defaults above are applied and
				// only the cursor is restored.
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	public void collectSettings(DirectorSettings settings) {
		Logger.log(Level.FINER, "This is ImportSettingsTab.collect()");

		settings.personality = personalityTextField.getText();

		Logger.log(Level.FINER, "... ImportSettingsTab.collect() is completing.");
	}

	public void displaySettings(DirectorSettings settings) {

		personalityTextField.setText(settings.personality);
		updateButtons();
	}

	public void updateButtons() {
		// A locked configuration store disables all three components; otherwise the import
		// button's label depends on whether SecurityTab reports the serial number as unset.
		if (ConfigManager.getStore().isLocked()) {
			customizationInfoLabel.setEnabled(false);
			importButton.setEnabled(false);
			resetButton.setEnabled(false);
		} else {
			customizationInfoLabel.setEnabled(true);
			importButton.setEnabled(true);
			resetButton.setEnabled(true);

			if (SecurityTab.getInstance().isSerialNumberUnset()) {
				importButton.setText(DirectorSettings.getUIStrings().getString("ImportCustomizationFileButtonLabel"));
			} else {
				importButton.setText(DirectorSettings.getUIStrings().getString("ReimportCustomizationFileButtonLabel"));
			}
		}
	}

	/**
	 * This tab has no input to check, so validation always passes.
	 */
	public boolean isInputValid() {
		return true;
	}

	public boolean validateInput() { return isInputValid(); }

	// Refresh the info area's background from the current look and feel
	// before painting.
	public void paint(java.awt.Graphics g) {
		// Exceptions while refreshing the color or painting are swallowed, so a missing
		// Label.background color or a paint failure never escapes this method.
		try {
			Color btnFace = UIManager.getColor("Label.background");
			Color def = new Color(btnFace.getRed(), btnFace.getGreen(), btnFace
					.getBlue());
			if (customizationInfoLabel != null) {
				customizationInfoLabel.setBackground(def);
			}
		} catch (Exception e) {
		}
		;
		try {
			super.paint(g);
		} catch (Exception e) {
		}
		;

	}

}
