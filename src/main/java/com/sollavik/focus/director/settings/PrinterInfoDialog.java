/*
 * Shows a modal dialog for adding one printer destination, editing one, or editing several at
 * once, and also provides static helpers that delete printers together with their pending jobs.
 * Each static entry point builds the dialog and shows it modally, then reads buttonPressed once
 * setVisible(true) returns. It turns the form into a Printer with buildPrinter and binds it
 * through the parent settings dialog. Each bind sits between a SettingsSession's savePending and
 * revertPending calls. Validation runs inside the OK action, before the dialog hides, and the
 * update methods recompute which controls are enabled whenever the scheme, an apply checkbox or
 * Enable Reprints changes. After the table changes, reloadDestinations asks the Director instance
 * to reload.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.destination.BoundDestination;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.DestinationFactory;
import com.sollavik.focus.common.destination.LRSQPrinter;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pts.PtidFetcher;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.NewIntegerRangeSpinner;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.AddressValidator;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.common.util.PathConverter;
import com.sollavik.focus.director.rmi.Director;
import com.sollavik.focus.exceptions.PTSException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * PrinterInfoDialog provides loading and editing support for Printer
 * destinations.
 */
public class PrinterInfoDialog extends JDialog {

	public static final long serialVersionUID = 1L;
	/**
	 * Shared by every instance and by the static helpers. initLayout reassigns it from
	 * DirectorSettings each time a dialog is built, so message lookups use the current string set.
	 */
	static LocalizedStrings uiStrings = DirectorSettings.getUIStrings();

	JLabel aliasLabel;
	JTextField aliasTextField;
	JButton detailsButton;

	JLabel localNameLabel;
	JComboBox localNameSchemeComboBox;
	JTextField localNameTextField;
	JButton browseButton;

	JLabel applyLabel;

	JLabel privacyLabel;
	JComboBox privacyComboBox;
	JCheckBox applyPrivacyCheckBox;

	JLabel anonymityLabel;
	JComboBox anonymityComboBox;
	JCheckBox applyAnonymityCheckBox;

	JLabel enableReprintsLabel;
	JCheckBox enableReprintsCheckBox;
	JCheckBox applyEnableReprintsCheckBox;

	JLabel maxReprintsLabel;
	NewIntegerRangeSpinner maxReprintsField;
	JCheckBox applyMaxReprintsCheckBox;

	JLabel reprintIntervalLabel;
	NewIntegerRangeSpinner reprintIntervalField;
	JLabel reprintIntervalUnits;
	JCheckBox applyReprintIntervalCheckBox;

	JLabel isColourLabel;
	JCheckBox isColourCheckBox;
	JCheckBox applyIsColourCheckBox;

	JLabel bindingTypeLabel;
	JComboBox bindingTypeComboBox;
	JCheckBox applyBindingTypeCheckBox;

	JLabel duplexingTypeLabel;
	JComboBox duplexingTypeComboBox;
	JCheckBox applyDuplexingTypeCheckBox;

	JLabel ippAuthenticationTypeLabel;
	JComboBox ippAuthenticationTypeComboBox;
	JCheckBox applyIPPAuthenticationTypeCheckBox;
	
	JTextField mediaSizesTextField;

	JLabel dataFormatsLabel;
	JTextField dataFormatsTextField;
	JButton dataFormatsEditButton;
	/**
	 * Data-format codes to restore when the scheme moves away from file or DocAPI. populateFields,
	 * initializeDefaults and an accepted editDataFormats set it.
	 */
	String originalDataFormatsString;
	JCheckBox applyDataFormatsCheckBox;

	JTextPane enableDataFormatDiscoveryLabel;
	JCheckBox enableDataFormatDiscoveryCheckBox;
	JCheckBox applyEnableDataFormatDiscoveryCheckBox;

	/**
	 * Last known discovery checkbox state. populateFields sets it from the destination, and
	 * updateDiscoveryField saves it again just before forcing the box off for a non-network
	 * scheme.
	 */
	boolean oldEnableDiscovery = false;
	/**
	 * When true, createMainPanel hides the alias and local-name rows and shows the apply column.
	 * It must be set before initLayout runs.
	 */
	boolean editMultiple = false;
	/**
	 * 0 after a validated OK, 1 after Cancel or a window close. The static helpers read it once
	 * the modal setVisible(true) returns.
	 */
	int buttonPressed;
	DestinationTableModel<Printer> model;
	/**
	 * -1 in add mode. Otherwise it is the table row being edited, or the first selected row in a
	 * batch edit, and isDuplicateAlias skips that row so a rule never clashes with itself.
	 */
	int editIndex;

	Action okAction;
	Action cancelAction;

	/**
	 * Which printer sources browseForPrinters scans. The constructor seeds them from server
	 * settings, and the scan-type dialog's choices replace them.
	 */
	boolean useLocal = true;
	boolean useNetwork = true;
	boolean useZeroConf = true;

	/**
	 * Network credentials passed between the destination's networkAuth string, the printer browser
	 * and buildPrinter. A null value makes buildPrinter store NONE.
	 */
	QualifiedKey smbCredentials = null;
	/**
	 * Lets fetchPrinterDetails fall back to the administrator credentials only on its first call
	 * for this dialog.
	 */
	boolean firstGo = true;

	String deselectedScheme = "";
	String selectedScheme = "";
	/**
	 * Scheme the destination had when it was loaded, or ---- for a new rule.
	 * updateDataFormatsField uses it to decide which formats text to put back.
	 */
	String originalScheme = "";

	/**
	 * Constructs a new PrinterInfoDialog, with rules based on scanning
	 * preferences.
	 * 
	 * @param parent
	 *            the owner of this dialog.
	 * @param model
	 *            the current model for the Destination list, from which
	 *            duplicate aliases should be excluded.
	 */
	protected PrinterInfoDialog(DirectorSettingsDialog parent, DestinationTableModel<Printer> model) {
		// A modal dialog, so setVisible(true) blocks the static helpers until OK or Cancel hides
		// it.
		super(parent, true);

		this.model = model;

		useLocal = ServerSettings.getEnableLocalMachinePrinterBrowsing();
		useNetwork = ServerSettings.getEnableNetworkPrinterBrowsing();
		// ZeroConf browsing starts on only when the server feature flag allows it and the ZeroConf
		// tab's discovery checkbox is ticked.
		useZeroConf = ServerSettings.getEnableZeroConfBrowsingFeature() 
			? ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected() : false;

		editMultiple = false;

		createActions();
		// initLayout packs the dialog, so getSize below returns the packed size that
		// enforceWindowSize works from.
		initLayout();
		setLocationRelativeTo(parent);
		UIUtilities.enforceWindowSize(getSize(), this);
		setResizable(true);
	}

	/**
	 * Constructs a new PrinterInfoDialog, with rules based on scanning
	 * preferences.
	 * 
	 * @param parent
	 *            the owner of this dialog.
	 * @param model
	 *            the current model for the Destination list, from which
	 *            duplicate aliases should be excluded.
	 * @param editMultiple
	 *            if true, edit multiple printers at once and therefore use
	 *            multiple printer logic.
	 */
	protected PrinterInfoDialog(DirectorSettingsDialog parent, DestinationTableModel<Printer> model,
			boolean editMultiple) {
		super(parent, true);

		this.model = model;

		useLocal = ServerSettings.getEnableLocalMachinePrinterBrowsing();
		useNetwork = ServerSettings.getEnableNetworkPrinterBrowsing();
		useZeroConf = ServerSettings.getEnableZeroConfBrowsingFeature() 
			? ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected() : false;

		// Assigned before initLayout because createMainPanel reads it to decide which rows and
		// apply checkboxes to add.
		this.editMultiple = editMultiple;

		createActions();
		initLayout();
		setLocationRelativeTo(parent);
		UIUtilities.enforceWindowSize(getSize(), this);
		setResizable(true);
	}

	/**
	 * Opens a new dialog to create a Printer destination rule. If the new rule
	 * is a duplicate, the existing rule is modified to contain the one being
	 * added.
	 * 
	 * @param parent
	 *            the owner of this query dialog.
	 * @param model
	 *            the current model of the search list.
	 */
	public static void addPrinter(DirectorSettingsDialog parent, DestinationTableModel<Printer> model) {

		// open up the dialog box for editing.
		PrinterInfoDialog dlg = new PrinterInfoDialog(parent, model);
		dlg.setTitle(uiStrings.getString("AddPrinterTitle"));

		// editIndex -1 makes isDuplicateAlias check every row and makes initializeDefaults tick
		// Enable Reprints.
		dlg.editIndex = -1;
		dlg.initializeDefaults();

		// Loops until a bind succeeds or the user cancels. Every pass that does not return shows
		// the same dialog again, with the user's entries still in it.
		while (true) {
			dlg.setVisible(true);

			if (dlg.buttonPressed != 0) {
				return; // canceled
			}

			Printer dest = dlg.buildPrinter();

			// this old sollavikName will be needed later if things get dicey...
			String oldSollavikName = dest.sollavikName;

			// The pending settings are saved before the bind and reverted right after it, whatever
			// the result. The bind reads session.editedSettings and may rewrite dest.sollavikName,
			// which is why the name from before the bind was kept.
			SettingsSession session = new SettingsSession();
			session.savePending();

			// false is the flag that deletePrinters sets only when several rows are deleted
			// together.
			int bindResult = parent.bindDestination(dest, session.editedSettings, "ADD", false);

			session.revertPending();

			// 0 is success. The fresh list is searched for the possibly rewritten name. A hit
			// replaces model row i, using the list position as the row index. A miss appends the
			// printer as bound and tells the user when the bind changed its name.
			if (bindResult == 0) {
				// if the rule is new, we add it to our list.
				List printers = getPrinterList();

				boolean found = false;
				int stop = printers.size();

				for (int i = 0; i < stop; i++) {
					Destination temp = (Destination) printers.get(i);
					if (temp.sollavikName.equals(dest.sollavikName)) {

						model.setDestination(i, dest);
						found = true;
						break;

					}
				}

				if (!found) {
					// otherwise we just add it to the bottom.
					dest.bound = true;
					model.addDestination(dest);

					if (!dest.sollavikName.equals(oldSollavikName)) {
						String msg = uiStrings.getString("ResolvedSollavikName");

						JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), msg,
								AppEnvironment.getPdsName(), JOptionPane.INFORMATION_MESSAGE);
					}
				}

				return;
			}

			// Bind failed: re-collect the printer list and reconcile each table row with it by
			// sollavikName.
			List printers = getPrinterList();
			// Reconciliation after a failed bind. Each table row whose name is in the fresh list
			// takes that entry's name and device, and the entry is removed from the list. leftOver
			// ends as the last row with no match. Example: rows A, B, C checked against list A, C,
			// D leave row B unmatched and D left over.
			int leftOver = -1;

			// The bind failed; check for a corresponding printer in the
			// Domain to potentially match up with each row.

			int stop = model.getRowCount();

			for (int i = 0; i < stop; i++) {
				Printer currentPrinter = model.getDestination(i);

				Destination match = null;

				boolean found = false;

				int stopCount = printers.size();

				for (int j = 0; j < stopCount; j++) {
					Destination temp = (Destination) printers.get(j);
					if (temp.sollavikName.equals(currentPrinter.sollavikName)) {
						match = temp;
						found = true;
						break;
					}
				}

				if (found) {
					// update the name and device...
					currentPrinter.sollavikName = match.sollavikName;
					currentPrinter.device = match.device;

					model.setDestination(i, currentPrinter);

					// now remove match from printers.
					printers.remove(match);
				} else {
					leftOver = i;
				}
			}

			// With no unmatched row, or no spare entry left in the list, there is nothing to pair,
			// so the loop just shows the dialog again.
			if (leftOver == -1 || printers.size() <= 0) {
				// destination does not conflict with an existing rule...
				// The entry has already been updated -- just return...
				continue;
			}

			// When adding a new printer, we do not need to be
			// concerned with which oldName mapped to what, all we
			// need to do if there are leftovers in the printer list
			// is to use the first one...

			Printer currentPrinter = model.getDestination(leftOver);
			// Otherwise the first spare entry goes to the last unmatched row. In the example, row
			// B takes D's name and device, the Director reloads, and the dialog reopens.
			Destination temp = (Destination) printers.get(0);

			currentPrinter.sollavikName = temp.sollavikName;
			currentPrinter.device = temp.device;

			model.setDestination(leftOver, currentPrinter);

			// our Domain has changed, and our model has
			// been updated appropriately...
			reloadDestinations();
		} // end while(true) we continue this loop until we get back an OKAY
	}

	/**
	 * Copies the collected list into a new ArrayList so the reconciliation in addPrinter can
	 * remove entries without changing the settings' own list.
	 */
	private static List<Destination> getPrinterList() {
		DirectorSettings settings = DirectorSettingsDialog.getInstance().collectSettings();
		return new ArrayList<Destination>(settings.printerList);
	}

	/**
	 * Opens a new dialog to edit a Printer destination rule. The existing rule
	 * in the table is modified.
	 * 
	 * @param parent
	 *            the owner of this query dialog.
	 * @param model
	 *            the current table model for the search list.
	 * @param index
	 *            an index number pointing to the current Printer destination.
	 */
	public static void editPrinter(DirectorSettingsDialog parent, DestinationTableModel<Printer> model, int index) {
		PrinterInfoDialog dlg = new PrinterInfoDialog(parent, model);

		// populate fields of dialog.
		dlg.editIndex = index;
		Printer destination = model.getDestination(index);
		dlg.populateFields(destination);

		String alias = dlg.aliasTextField.getText();
		// An alias longer than 45 characters is shown as "... " followed by its last 45
		// characters, so a 50-character alias loses its first 5. alias still holds the full text,
		// and it is later written back over what buildPrinter reads from the shortened field.
		int max = 45;

		if (alias.length() > max) {
			alias = dlg.aliasTextField.getText();
			dlg.aliasTextField.setText("... " + alias.substring(alias.length() - max));
		}

		// display the dialog for editing.
		dlg.setTitle(uiStrings.getString("EditPrinterTitle"));
		// The alias cannot be changed while a single printer is being edited.
		dlg.aliasTextField.setEnabled(false);

		while (true) {

			dlg.setVisible(true);

			// Only Cancel (1) ends the loop here. A validated OK (0) goes on to rebuild the rule
			// and, when needed, bind it.
			if (dlg.buttonPressed == 1) {
				return; // canceled
			}

			// The ---- entry stands for no scheme, so realName is then just the local name text.
			String scheme = (String) dlg.localNameSchemeComboBox.getSelectedItem();
			if (scheme.equals("----")) {
				scheme = "";
			}

			String realName = scheme + dlg.localNameTextField.getText();

			// The row is reread on every pass. Its current name is looked up in the freshly
			// collected list to find the sollavikNumber that the edited rule keeps.
			destination = model.getDestination(index);
			List<Destination> printers = getPrinterList();

			Destination currentPrinter = null;

			boolean found = false;

			int stopCount = printers.size();

			for (int i = 0; i < stopCount; i++) {
				Destination temp = printers.get(i);
				if (temp.sollavikName.equals(destination.sollavikName)) {
					currentPrinter = temp;
					found = true;
					break;
				}
			}

			// A row whose name is missing from the collected list is only logged at FINER, and the
			// edit is dropped.
			if (!found) {
				Logger.log(Level.FINER, "Internal error!");
				return;
			}

			// now we must update the new destination

			Printer newDestination = dlg.buildPrinter();
			// The edited rule keeps the alias text and the sollavikNumber of the existing
			// printer.
			newDestination.sollavikName = alias;
			newDestination.sollavikNumber = currentPrinter.sollavikNumber;

			// Only a change to colour, privacy, anonymity, binding or duplexing needs a MODIFY
			// bind. Any other edit is stored directly and keeps the row's bound flag.
			if (newDestination.isColour != destination.isColour
					|| newDestination.privacyPrintingScheme != destination.privacyPrintingScheme
					|| newDestination.anonymityLevel != destination.anonymityLevel
					|| newDestination.bindingType != destination.bindingType
					|| newDestination.duplexing != destination.duplexing) {
				SettingsSession session = new SettingsSession();
				session.savePending();
				
				int bindResult = parent.bindDestination(newDestination, session.editedSettings, "MODIFY", false);
				
				session.revertPending();

				// device is set after the bind, so the stored rule keeps the scheme plus local
				// name that the user entered.
				newDestination.device = realName;

				// 0 is success. Any other result leaves the row untouched, and the while loop
				// shows the dialog again.
				if (bindResult == 0) {
					// make sure we alert the user if the new Printer Address
					// is different than what they specified, and let them
					// know what's going on:

					if (!newDestination.sollavikName.equals(alias)) {

						// The bind rewrote the name, so the user is told it changed.
						String msg = uiStrings.getString("UpdatedSollavikName");

						JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), msg,
								AppEnvironment.getPdsName(), JOptionPane.INFORMATION_MESSAGE);
					}

					newDestination.bound = true;

					// finally, the table model should be updated...

					model.setDestination(index, newDestination);
					reloadDestinations();

					return;
				}
			} else {
				newDestination.bound = destination.bound;

				model.setDestination(index, newDestination);
				reloadDestinations();

				return;
			}
		} // end while(true)
	}

	/**
	 * Cycles through a list of Printers and sets the appropriate attributes to
	 * match the ones in the dialog when the user presses OK.
	 * 
	 * @param parent
	 *            the owner of this query dialog.
	 * @param model
	 *            the current table model for the search list.
	 * @param rows
	 *            an array of row indexes that points to the destinations to be
	 *            modified.
	 */
	public static void editPrinters(DirectorSettingsDialog parent, DestinationTableModel<Printer> model, int[] rows) {
		// The wait cursor stays on until each exit path below resets it to the default.
		DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// One session is saved before the dialog opens and is reverted only at the end or on
		// cancel. Every bind for the selected rows therefore uses the same session.editedSettings.
		SettingsSession session = new SettingsSession();
		session.savePending();

		PrinterInfoDialog dlg = new PrinterInfoDialog(parent, model, true);
		// The form is filled from the first selected row. A field whose apply checkbox the user
		// clears is copied to no row.
		dlg.editIndex = rows[0];
		Printer dest = model.getDestination(rows[0]);
		dlg.populateFields(dest);
		dlg.setTitle(uiStrings.getString("EditPrintersTitle"));

		dlg.setVisible(true);

		// Nothing changes when the dialog is cancelled or every apply checkbox was cleared. The
		// session is reverted and the Director reloaded to restore the earlier state.
		if (dlg.buttonPressed == 1 || !dlg.anyApplyChecked()) {
			// User cancels the dialog -- leave everything alone;
			// Or
			// User did not select any fields to edit -- ignore it.

			session.revertPending();

			// Reload the destinations before we leave to restore them.
			reloadDestinations();
			DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			return;
		}

		// Counts rows whose data-format or discovery change was ignored. Their sum picks the
		// warning text at the end.
		int fileOrDocApiErrors = 0;
		int networkOrZeroconfErrors = 0;

		// Built once from the form and used as the source of new values for every selected row.
		Printer newParams = dlg.buildPrinter();

		// look in the list at each value and set it with the
		// appropriate field from the dialog box...

		for (int i = 0; i < rows.length; i++) {
			Printer primaryDestination = model.getDestination(rows[i]);

			// The name and the four bound attributes are kept so a row is rebound only when one of
			// them actually changed, and a rename can be reported.
			String oldSollavikName = primaryDestination.sollavikName;

			Destination.PRIVACY_LEVEL oldPrivacyPrintingScheme = primaryDestination.privacyPrintingScheme;
			Destination.ANONYMITY_LEVEL oldAnonymityLevel = primaryDestination.anonymityLevel;
			BoundDestination.BINDING_TYPE oldBindingType = primaryDestination.bindingType;
			Destination.DUPLEXING_TYPE oldDuplexing = primaryDestination.duplexing;

			if (dlg.isApplyPrivacy()) {
				primaryDestination.privacyPrintingScheme = newParams.privacyPrintingScheme;
			}

			if (dlg.isApplyAnonymity()) {
				primaryDestination.anonymityLevel = newParams.anonymityLevel;
			}

			if (dlg.isApplyEnableReprints()) {
				primaryDestination.enableReprints = newParams.enableReprints;
			}

			if (dlg.isApplyMaxReprints()) {
				primaryDestination.maxReprints = newParams.maxReprints;
			}

			if (dlg.isApplyReprintInterval()) {
				primaryDestination.reprintInterval = newParams.reprintInterval;
			}

			if (dlg.isApplyColour()) {
				primaryDestination.isColour = newParams.isColour;
			}

			if (dlg.isApplyBindingType()) {
				primaryDestination.bindingType = newParams.bindingType;
			}

			if (dlg.isApplyDuplexing()) {
				primaryDestination.duplexing = newParams.duplexing;
			}

			if (dlg.isApplyIPPAuthentication()) {
				primaryDestination.ippServerAuthenticationType = newParams.ippServerAuthenticationType;
			}

			boolean ignoredFormatsString = false;

			// Formats are applied directly to ordinary printers. A file or DocAPI row keeps its
			// formats, and it is counted as ignored only when its name differs from the form's
			// name and the form itself is not a file or DocAPI device.
			if (ServerSettings.getEnableDataFormatsControls() && dlg.isApplyDataFormats()) {
				if (primaryDestination.isFileOrDocApiDevice()) {
					if (!primaryDestination.sollavikName.equals(newParams.sollavikName)
							&& !newParams.isFileOrDocApiDevice()) {
						// It's a file or DocAPI destination, but the new params do not reflect
						// the file or DocAPI settings, so we're going to leave it alone,
						// and stack up a count of destinations we'll push back to the user.
						fileOrDocApiErrors++;
						ignoredFormatsString = true;
					}
				} else {
					primaryDestination.nativelySupportedFormats = newParams.nativelySupportedFormats;
				}
			}

			// Discovery follows the same split. Ordinary rows take the new flag. A file or DocAPI
			// row is left alone and counted only when its name differs and the flag would change,
			// and it is not counted twice if its formats were already counted.
			if (ServerSettings.getEnableDataFormatsControls() && dlg.isApplyDiscovery()) {
				if (primaryDestination.isFileOrDocApiDevice()) {
					if (primaryDestination.sollavikName.equals(newParams.sollavikName)
							|| primaryDestination.enableFormatDiscovery == newParams.enableFormatDiscovery) {
						// do nothing we don't care if they're deselecting discovery on
						// File & DocAPI queues.
					} else {
						// It's a file or DocAPI destination, but the new params do not reflect
						// the file or DocAPI settings, so we're going to leave it alone,
						// and stack up a count of destinations we'll push back to the user.
						if (!ignoredFormatsString) {
							networkOrZeroconfErrors++;
						}
					}
				} else {
					primaryDestination.enableFormatDiscovery = newParams.enableFormatDiscovery;
				}
			}

			// Only privacy, anonymity, binding or duplexing changes trigger a MODIFY bind, and the
			// model row is set again only after a successful one.
			if (oldPrivacyPrintingScheme != primaryDestination.privacyPrintingScheme
					|| oldAnonymityLevel != primaryDestination.anonymityLevel
					|| oldBindingType != primaryDestination.bindingType || oldDuplexing != primaryDestination.duplexing) {

				int bindResult = parent.bindDestination(primaryDestination, session.editedSettings, "MODIFY", false);

				if (bindResult == 0) {
					primaryDestination.bound = true;

					// changing the primary attribute may really matter,
					// depending on the bindingType of the trumped
					// destinations...

					String x = primaryDestination.sollavikName;

					// A changed name is reported with both the old and the new value, so the user
					// can tell which printer in the batch was renamed.
					if (!x.equals(oldSollavikName)) {
						String msg = uiStrings.getString("UpdatedSollavikName");

						msg += "\n\nOld Relay ID: " + oldSollavikName;
						msg += "\nNew Relay ID: " + x;

						JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), msg,
								AppEnvironment.getPdsName(), JOptionPane.INFORMATION_MESSAGE);
					}

					model.setDestination(rows[i], primaryDestination);
				}
			}
		} // end for...

		// The revert, reload and cursor reset run after the loop whatever the individual bind
		// results were.
		session.revertPending();

		reloadDestinations();
		DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		// Example: one ignored row gives a sum of 1 and the Warning1 text; two or more give
		// Warning2.
		if (fileOrDocApiErrors > 0 || networkOrZeroconfErrors > 0) {
			// don't bother to count how many file/networkzeroconf printers there are,
			// cause at this point, any pause to message the user will just confuse them.

			JOptionPane.showMessageDialog(
					DirectorSettingsDialog.getInstance(),
					uiStrings.getString(((fileOrDocApiErrors + networkOrZeroconfErrors) < 2 ? "SomeSettingsUpdatesIgnoredWarning1"
							: "SomeSettingsUpdatesIgnoredWarning2")), AppEnvironment.getPdsName(),
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Cycles through a list of Printers and removes all jobs targeting those
	 * destination rules before removing them from the list.
	 * 
	 * @param parent
	 *            the owner of this query dialog.
	 * @param model
	 *            the current table model for the search list.
	 * @param rows
	 *            an array of row indexes that points to the destinations to be
	 *            removed.
	 */
	public static void deletePrinters(DirectorSettingsDialog parent, DestinationTableModel<Printer> model, int[] rows) {
		DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		SettingsSession session = new SettingsSession();
		session.savePending();

		// Rows are visited from last to first, so removing a row does not shift the indexes still
		// to be visited, as long as rows are in ascending order.
		for (int i = rows.length - 1; i > -1; --i) {

			Printer printer = model.getDestination(rows[i]);

			List<DocumentInfo> jobs = null;

			boolean confirmed = false;

			// Cleared only when the user answers No, which keeps this printer and its jobs.
			boolean deletePrinter = true;

			// Repeats while the Director still reports jobs for this printer, so a printer with
			// jobs left after a pass is processed again. A null list also ends the loop.
			while ((jobs = getJobsForPrinter(printer)) != null && jobs.size() > 0) {
				// The user is asked once per printer. After Yes, later passes remove jobs without
				// asking again.
				if (!confirmed) {
					DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					Logger.log(Level.FINER, "Located: " + jobs.size() + " jobs to be purged.");

					String msg = uiStrings.getString("PrintJobsMustBeRemoved");
					msg += "\n\n" + uiStrings.getString("JobsRemovedPrinterLabel") + " " + printer.sollavikName;
					msg += "\n\n" + uiStrings.getString("JobsRemovedContinuePrompt");

					int style = JOptionPane.YES_NO_CANCEL_OPTION;

					// With a single row there is no batch to cancel, so only Yes and No are
					// offered. Closing the prompt still reaches the cancel branch below.
					if (rows.length == 1) {
						style = JOptionPane.YES_NO_OPTION;
					}

					int choice = JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), msg,
							AppEnvironment.getPdsName(), style, JOptionPane.WARNING_MESSAGE, null, null, null);

					if (choice == JOptionPane.YES_OPTION) {
						confirmed = true;
						DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					} else if (choice == JOptionPane.NO_OPTION) {
						// neither the jobs nor this printer are removed;
						// this is handled by setting deletePrinter
						// to be false, and skipping the
						// model.removeDestination() call below.

						deletePrinter = false;

						break;
					} else {
						// don't remove any more printers, and clean up first.

						session.revertPending();

						// Reload the destinations before we leave to restore
						// them.
						reloadDestinations();
						DirectorSettingsDialog.getInstance().setCursor(
								Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

						return;
					}
				}

				// Mark the printer as being removed and push it to the PM.
				printer.setBeingRemoved(true);

				// The printer is marked as being removed and pushed to the Director before its
				// jobs are purged. Any Throwable from the push shuts the application down with
				// that error.
				try {
					Director.getInstance().pushPrinter(printer);
				} catch (Throwable t) {
					AppEnvironment.shutdownWithError(false, t);
				}

				int failedCount = 0;

				// Job ids are sent as decimal strings, so job 42 is sent as "42".
				String[] printJobIds = new String[jobs.size()];
				
				// Build an Array of ids for our PrintJobs...
				int idIndex = 0;
				
				for (DocumentInfo docInfo : jobs) {
					int id = docInfo.jobId;
					printJobIds[idIndex++] = String.valueOf(id);
				}

				// First - try to remove all jobs at once...
				int rc = parent.removePrintJobIds(printJobIds, confirmed);
				
				// 3 from the bulk removal means the jobs are gone. Any other code falls back to
				// removing them one by one, because a job that is still spooling may fail the
				// first attempt.
				if (rc != 3) {
					// The first attempt failed... we will iterate through each job
					// one at a time.  Some of the jobs may have been purged, but
					// if a job hasn't completed spooling, it may fail the first
					// attempt.
					
					int stop = jobs.size();

					for (int j = 0; j < stop; j++) {
						DocumentInfo docInfo = jobs.get(j);

						if (docInfo == null) {
							Logger.log(Level.FINER, "Document info is null?!");
							continue;
						}

						Logger.log(Level.FINER, "Processing a job with ID: " + docInfo.jobId);

						String id = "";

						try {
							id = Integer.toString(docInfo.jobId);
						} catch (NumberFormatException nfe) {
							// do nothing -- just ignore
						} catch (Exception e) {
							Logger.log(Level.FINER, e.getMessage(), e);
						}

						Logger.log(Level.FINER, "PrinterInfoDialog is about to remove job: " + id);

						if (id != null && !id.equals("")) {

							// 3 is success here as well. On failure the user chooses to skip the
							// job, cancel the whole delete, or retry.
							if (parent.removePrintJob(id, confirmed) == 3) {
								Logger.log(Level.FINER, "RemovePrintJobTask completed successfully.");
							} else {
								failedCount++;

								// Yield the cursor before the status report dialog
								DirectorSettingsDialog.getInstance().setCursor(
										Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

								String message = uiStrings.getString("UnableToRemovePrintJob");

								int jc = JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), message,
										AppEnvironment.getPdsName(), JOptionPane.YES_NO_CANCEL_OPTION,
										JOptionPane.WARNING_MESSAGE, null, null, null);

								DirectorSettingsDialog.getInstance().setCursor(
										Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

								// No skips the job and leaves it counted as failed. Cancel aborts
								// the whole delete and restores settings. Yes or closing the prompt
								// retries the same job, undoing the failure count.
								if (jc == JOptionPane.NO_OPTION) {
									// skip this job and continue on
								} else if (jc == JOptionPane.CANCEL_OPTION) {
									// cancel entire operation
									session.revertPending();

									reloadDestinations();
									DirectorSettingsDialog.getInstance().setCursor(
											Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

									return;
								} else {
									// try to remove the same job again
									--j;
									--failedCount;
								}
							}
						}
					} // end for loop to go over all jobs...
				} // end if/then/else of successful rc from removePrintJobs...
				
				// A single unremovable job keeps the printer. The user is told, and the outer
				// while runs again because jobs still remain.
				if (failedCount > 0) {
					// If there is at least one job that could not be removed,
					// the printer cannot be removed either.

					Logger.log(Level.FINER, "At least one job remains for printer: " + printer.sollavikName);

					// Yield the cursor before the error message dialog...
					DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					String msg = uiStrings.getString("UnableToRemovePrinter");
					msg += "\n\n" + printer.sollavikName;

					JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), msg,
							AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);

					DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}
			}

			DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			// Printers whose jobs the user refused to purge skip this step. The DELETE bind is
			// told whether more than one row is being deleted.
			if (deletePrinter) {
				// printer has been cleaned out, if necessary, so bind through
				// the server, and repeat after any removal of printer.

				boolean multipleRows = false;

				if (rows.length > 1) {
					multipleRows = true;
				}
				
				int bindResult = parent.bindDestination(printer, session.editedSettings, "DELETE", multipleRows);

				// 0 removes the row and also removes the printer from the Print Valet tab. 2 keeps
				// the row and moves on to the next one. 3 reverts the session and abandons the
				// rest of the batch.
				if (bindResult == 0) {
					model.removeDestination(rows[i]); // removes the row, and
														// deletes
														// the Destination from
														// the list

					// finally, remove the printer from the Print Valet tab.
					PrintValetTab.getInstance().removePrinter(printer);
				} else if (bindResult == 2) {
				} else if (bindResult == 3) {
					session.revertPending();

					// Reload the destinations before we leave to restore them.
					reloadDestinations();
					DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					return;
				}
			}
		}

		session.revertPending();

		reloadDestinations();
		DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Ordinary exceptions from the reload are ignored, so an unreachable Director does not block
	 * the edit. Any other Throwable, such as an Error, shuts the application down.
	 */
	private static void reloadDestinations() {
		// refresh the PM's list of destinations, as things have changed...
		try {
			Director.getInstance().reload();
		} catch (Exception e) {
			// PM is not here, pretty much ignore it; config change will
			// eventually work out
		} catch (Throwable t) {
			AppEnvironment.shutdown(false);
		}
	}

	/**
	 * Returns null when no document list was obtained. Otherwise it returns the jobs whose
	 * sollavikID this printer matches, which may be an empty list. A Throwable while fetching
	 * shuts the application down and then also leads to null.
	 */
	private static List<DocumentInfo> getJobsForPrinter(Printer printer) {
		List<DocumentInfo> docList = null;

		try {
			docList = Director.getInstance().getDocumentList();
		} catch (Throwable t) {
			AppEnvironment.shutdown(false);
		}

		if (docList == null) {
			Logger.log(Level.FINEST, "No jobs found for printer " + printer.sollavikName + " ( "
					+ printer.sollavikNumber + " ); docList is null.");
			return null;
		}

		Logger.log(Level.FINEST, "docList.size() is: " + docList.size());

		List<DocumentInfo> tempList = new ArrayList<DocumentInfo>();
		int mark = docList.size();

		for (int i = 0; i < mark; i++) {
			DocumentInfo docInfo = docList.get(i);

			if (printer.matchesPrinter(docInfo.sollavikID)) {
				Logger.log(Level.FINEST, "located a job to be processed, id: " + docInfo.jobId);

				tempList.add(docInfo);
			} else {
				Logger.log(Level.FINEST, "docInfo.sollavikName is: " + docInfo.sollavikID + ", but printer is: "
						+ printer.sollavikName);
			}
		}

		Logger.log(Level.FINEST, "Filtered by printerName, tempList.size() is: " + tempList.size());

		return tempList;
	}

	/**
	 * OK hides the dialog only after validateInput passes, so a rejected entry keeps the dialog
	 * open with the user's text. Cancel hides it at once. Hiding the modal dialog is what returns
	 * control to the caller's setVisible(true).
	 */
	private void createActions() {
		okAction = new AbstractAction(uiStrings.getString("OKButtonLabel")) {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ae) {
				if (validateInput()) {
					buttonPressed = 0;

					PrinterInfoDialog.this.setVisible(false);
				}
			}
		};

		cancelAction = new AbstractAction(uiStrings.getString("CancelButtonLabel")) {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				buttonPressed = 1;
				PrinterInfoDialog.this.setVisible(false);
			}
		};
	}

	/**
	 * Compares the trimmed alias, exactly and case-sensitively, with the trimmed column-0 text of
	 * every row except editIndex. On the first match it shows the duplicate warning itself and
	 * returns true, so callers only have to stop.
	 */
	private boolean isDuplicateAlias(String alias) {
		// Trim the String just in case...
		alias = alias.trim();

		// Check for duplicate Alias, not allowed!

		for (int i = 0; i < model.getRowCount(); i++) {

			if (i == editIndex) {
				continue; // no sense in checking the item against itself
			}

			String x = (String) model.getValueAt(i, 0); // zeroth column

			if (x.trim().equals(alias)) {
				final ImageIcon icon = new ImageIcon(getClass().getResource("director_down.gif"));
				JFrame frame = new JFrame();
				frame.setIconImage(icon.getImage());

				JOptionPane.showMessageDialog(frame, uiStrings.getString("DuplicateErr").toString(), AppEnvironment
						.getPdsName(), JOptionPane.WARNING_MESSAGE);

				return true;
			}
		}

		return false;
	}

	/**
	 * Runs its checks in order and returns false at the first failure, after showing that
	 * failure's message. The warnings for a first shared printer and for a missing LRSQ helper do
	 * not fail validation. A throwaway Printer built from the alias and from the scheme plus local
	 * name is used only to classify the device.
	 */
	final boolean validateInput() {
		boolean validated = false;

		String localName = localNameTextField.getText().trim();

		// Both the alias and the local name must be non-blank.
		if (aliasTextField.getText().trim().equals("") || localName.equals("")) {
			final ImageIcon icon = new ImageIcon(getClass().getResource("director_down.gif"));
			JFrame frame = new JFrame();
			frame.setIconImage(icon.getImage());

			JOptionPane.showMessageDialog(frame, uiStrings.getString("IncompletePrinterInfoErr").toString(), AppEnvironment
					.getPdsName(), JOptionPane.WARNING_MESSAGE);

			return false;
		}

		if (isDuplicateAlias(aliasTextField.getText())) {
			return false;
		}

		String alias = aliasTextField.getText().trim();

		Printer primary = new Printer();

		primary.sollavikName = alias;

		String scheme = (String) localNameSchemeComboBox.getSelectedItem();

		if (scheme.equals("----")) {
			scheme = "";
		}

		String displayDestination = scheme + localName;

		primary.device = displayDestination;

		// A direct device must name a print service installed on this machine, matched by exact
		// name.
		if (primary.isDirectDevice()) {
			String queue = primary.getDeviceAddress();

			if (!isInstalledPrinter(queue)) {
				final ImageIcon icon = new ImageIcon(getClass().getResource("director_down.gif"));
				JFrame frame = new JFrame();
				frame.setIconImage(icon.getImage());

				JOptionPane.showMessageDialog(frame, uiStrings.getString("DirectPrinterWarning"), AppEnvironment.getPdsName(),
						JOptionPane.WARNING_MESSAGE);

				return false;
			}
		}

		if (primary.isFileDevice()) {
			// check the output directory...

			String path = primary.getDeviceAddress();
			validated = false;

			// An existing directory passes, and so does an existing writable non-directory. A
			// missing path is offered for creation. An existing path that is neither a directory
			// nor writable fails validation.
			while (!validated) {
				File outputDirectory = new File(path);

				if (outputDirectory.exists()) {
					if (outputDirectory.isDirectory()) {
						validated = true;
					} else {
						// An existing path that is not a directory still passes when it is
						// writable. If it is not writable, validation fails without a message.
						if (outputDirectory.canWrite()) {
							validated = true;
						} else {
							return false;
						}
					}
				} else {
					// does not exist, may be created
					final ImageIcon icon = new ImageIcon(getClass().getResource("director_down.gif"));
					JFrame frame = new JFrame();
					frame.setIconImage(icon.getImage());

					// Yes (0) creates the directory along with any missing parents. No, or closing
					// the prompt, fails validation.
					if (JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), uiStrings
							.getString("PrintJobOutputDirectoryExistenceErr"), AppEnvironment.getPdsName(),
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) == 0) {
						if (outputDirectory.mkdirs()) {
							validated = true; // and we'll fall out of the
												// while loop
						} else {
							// make directory failed!

							JOptionPane.showMessageDialog(frame, uiStrings.getString("PrintJobOutputDirectoryCreateErr"),
									AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);

							return false;
						}
					} else {
						return false;
					}
				}
			}
		}

		if (primary.getScheme().equals("local://")) {
			String queue = primary.getDeviceAddress();
			queue = queue.toLowerCase();

			if (!Destination.isLocalPortUri(queue)) {
				final ImageIcon icon = new ImageIcon(getClass().getResource("director_down.gif"));
				JFrame frame = new JFrame();
				frame.setIconImage(icon.getImage());

				JOptionPane.showMessageDialog(frame, uiStrings.getString("InvalidLocalPrinterPortErr"), AppEnvironment
						.getPdsName(), JOptionPane.ERROR_MESSAGE);

				return false;
			}
		}

		// The address is split at its first slash, then the host part at its first colon. Example:
		// printer1:631/ipp gives host printer1, port 631 and sub-path ipp.
		if (Destination.isKnownProtocol(primary.getScheme())) {
			String networkLoc = primary.getDeviceAddress();

			String ipAddr = networkLoc;
			String subPath = "";

			if (ipAddr.indexOf("/") > -1) {
				subPath = ipAddr.substring(ipAddr.indexOf("/") + 1);
				ipAddr = ipAddr.substring(0, ipAddr.indexOf("/"));
			}

			String port = "";

			if (ipAddr.indexOf(":") > -1) {
				port = ipAddr.substring(ipAddr.indexOf(":") + 1);
				ipAddr = ipAddr.substring(0, ipAddr.indexOf(":"));
			}

			// quick sanity check to make sure that the IP Address is valid.
			if (!AddressValidator.isValidAddress(ipAddr)) {
				final ImageIcon icon = new ImageIcon(getClass().getResource("director_down.gif"));
				JFrame frame = new JFrame();
				frame.setIconImage(icon.getImage());

				JOptionPane.showMessageDialog(frame, uiStrings.getString("InvalidIPErr"), AppEnvironment.getPdsName(),
						JOptionPane.ERROR_MESSAGE);

				return false;
			}

			// An empty port takes the scheme's default. Text that is not a number becomes -1 and
			// fails the range check, and so do 0 and 70000, since only 1 to 65535 passes.
			int portVal = -1;

			if (port.length() == 0) {
				portVal = AddressValidator.getDefaultPort(primary.getScheme());
			} else {
				try {
					portVal = Integer.parseInt(port);
				} catch (NumberFormatException nfe) {
					portVal = -1;
				}
			}

			if (portVal <= 0 || portVal > 65535) {
				final ImageIcon icon = new ImageIcon(getClass().getResource("director_down.gif"));
				JFrame frame = new JFrame();
				frame.setIconImage(icon.getImage());

				JOptionPane
						.showMessageDialog(frame, uiStrings.getString("InvalidPortErr"), AppEnvironment.getPdsName(),
								JOptionPane.ERROR_MESSAGE);

				return false;
			}
		}

		// Shown only while no row in the table is a shared device yet, and validation continues
		// after it.
		if (noNetworkPrinters() && primary.isSharedDevice()) {
			// if this is our first network printer, we should let the user
			// know that not all Windows networkings are built alike...

			final ImageIcon icon = new ImageIcon(getClass().getResource("director_down.gif"));
			JFrame frame = new JFrame();
			frame.setIconImage(icon.getImage());

			JOptionPane.showMessageDialog(frame, uiStrings.getString("AddedNetworkPrinterWarning"), AppEnvironment.getPdsName(),
					JOptionPane.WARNING_MESSAGE);
		}

		if (primary.isZeroconfDevice() && !ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected()) {
			// if we are trying to do zeroconf edit and zeroconf discovery
			// control
			// is not turned on warn and don't allow to continue
			// this is a special case where we need we can't let the edit
			// happen

			final ImageIcon icon = new ImageIcon(getClass().getResource("director_down.gif"));
			JFrame frame = new JFrame();
			frame.setIconImage(icon.getImage());

			JOptionPane.showMessageDialog(frame, uiStrings.getString("ZeroConfDiscoveryDisabledErr"), AppEnvironment
					.getPdsName(), JOptionPane.ERROR_MESSAGE);

			// don't allow continuation of editing - the user has to manually
			// turn off the zeroconf option tab
			return false;
		}

		// The reminder to install the LRSQ helper is only a warning and does not stop validation.
		if (primary.isLrsqDevice()
				&& !LRSQPrinter.isInstalled(JobAttributeCodes.FORMAT_OCTET_STREAM.shortValue())) {
			final ImageIcon icon = new ImageIcon(getClass().getResource("director_down.gif"));
			JFrame frame = new JFrame();
			frame.setIconImage(icon.getImage());

			JOptionPane.showMessageDialog(frame, uiStrings.getString("InstallLRSQHelperApplicationReminder"), AppEnvironment
					.getPdsName(), JOptionPane.WARNING_MESSAGE);
		}

		return true;
	}

	/**
	 * Asks the Java print service lookup for every installed service and compares each name
	 * exactly with the queue. Null services and null names are skipped, and having no services at
	 * all gives false.
	 */
	private boolean isInstalledPrinter(String queue) {
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

		if (printServices != null) {
			int stop = printServices.length;

			for (int i = 0; i < stop; i++) {
				PrintService printService = printServices[i];

				if (printService == null) {
					continue;
				}

				String name = printService.getName();

				if (name != null && name.equals(queue)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True when no table row is a shared device, including when the table is empty.
	 */
	public boolean noNetworkPrinters() {
		List list = model.getData();

		for (int i = 0, stop = list.size(); i < stop; i++) {
			if (((Printer) list.get(i)).isSharedDevice()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Populates the PrinterInfoDialog with information taken from a Printer
	 * destination rule.
	 * 
	 * @param dest
	 *            the Printer destination rule to obtain settings from.
	 */
	public void populateFields(Printer dest) {
		// Stored credentials are parsed unless they are absent or the literal NONE, which
		// buildPrinter writes when there are none.
		if (dest.networkAuth != null && !dest.networkAuth.equals("NONE")) {
			smbCredentials = QualifiedKey.parse(dest.networkAuth);
		}

		// Control characters are stripped before the alias is displayed.
		aliasTextField.setText(UIUtilities.stripControlChars(dest.sollavikName).trim());
		updateDetailsButton();

		// The cleaned device string is written back into dest before the scheme is split off.
		dest.device = UIUtilities.stripControlChars(dest.device).trim();

		String scheme = Printer.extractScheme(dest.device);

		// A scheme that is not in the list leaves the current selection. Any exception during
		// selection is swallowed and loading continues.
		try {
			if (scheme != null && scheme.length() > 0) {
				localNameSchemeComboBox.setSelectedItem(scheme);
			} else {
				localNameSchemeComboBox.setSelectedItem("----");
			}

		} catch (Exception e) {
			// the scheme is not a valid scheme; leave the selection alone
		}

		// Remembered so updateDataFormatsField can tell whether the rule started as a file or
		// DocAPI destination.
		originalScheme = scheme;

		// it is important to update the fields before stripping
		// out the scheme so that the logic for the field changes
		// can match the new selection
		updateFieldStates();
		// Only the part after the scheme goes into the text field. The scheme lives in the combo
		// box.
		localNameTextField.setText(Printer.stripScheme(dest.device));

		// Enum values are selected by their localized names, the same strings that createMainPanel
		// filled the combo boxes with.
		privacyComboBox.setSelectedItem(dest.privacyPrintingScheme.getLocalizedName());
		anonymityComboBox.setSelectedItem(dest.anonymityLevel.getLocalizedName());
		enableReprintsCheckBox.setSelected(dest.enableReprints);
		maxReprintsField.setIntValue(dest.maxReprints);
		reprintIntervalField.setIntValue(dest.reprintInterval);
		isColourCheckBox.setSelected(dest.isColour);
		bindingTypeComboBox.setSelectedItem(dest.bindingType.localize());
		duplexingTypeComboBox.setSelectedItem(dest.duplexing.getLocalizedName());
		ippAuthenticationTypeComboBox.setSelectedItem(dest.ippServerAuthenticationType.getLocalizedName());
		dataFormatsTextField.setText(dest.getFormatsString());
		// Kept so that a later scheme change away from file or DocAPI can restore this list.
		originalDataFormatsString = dest.getFormatsString();
		enableDataFormatDiscoveryCheckBox.setSelected(dest.enableFormatDiscovery);
		oldEnableDiscovery = enableDataFormatDiscoveryCheckBox.isSelected();
		mediaSizesTextField.setText(dest.mediaSizes);

		// The reprint controls are enabled or disabled to match the loaded Enable Reprints value.
		updateReprintFields();

		// if the repository is locked, we have to disable editing...

		if (ConfigManager.getStore().isLocked()) {
			// With the configuration store locked, every editable control is disabled, so the
			// dialog only displays the rule.
			aliasLabel.setEnabled(false);
			aliasTextField.setEnabled(false);

			localNameLabel.setEnabled(false);
			localNameSchemeComboBox.setEnabled(false);
			localNameTextField.setEnabled(false);

			privacyLabel.setEnabled(false);
			privacyComboBox.setEnabled(false);

			anonymityLabel.setEnabled(false);
			anonymityComboBox.setEnabled(false);

			enableReprintsLabel.setEnabled(false);
			enableReprintsCheckBox.setEnabled(false);

			maxReprintsLabel.setEnabled(false);
			maxReprintsField.setEnabled(false);

			reprintIntervalLabel.setEnabled(false);
			reprintIntervalField.setEnabled(false);

			isColourLabel.setEnabled(false);
			isColourCheckBox.setEnabled(false);

			bindingTypeLabel.setEnabled(false);
			bindingTypeComboBox.setEnabled(false);

			duplexingTypeLabel.setEnabled(false);
			duplexingTypeComboBox.setEnabled(false);

			ippAuthenticationTypeLabel.setEnabled(false);
			ippAuthenticationTypeComboBox.setEnabled(false);

			dataFormatsEditButton.setEnabled(false);

			enableDataFormatDiscoveryLabel.setEnabled(false);
			enableDataFormatDiscoveryCheckBox.setEnabled(false);
		}

		// put focus on "LocalName:" field...
		localNameTextField.requestFocus();
	}

	/**
	 * Builds a new Printer from the current form. The alias and local-name fields are cleaned and
	 * trimmed in place first, so the dialog shows the same text that is stored. The factory
	 * chooses the Printer type from the scheme plus local name, where ---- means no scheme.
	 */
	private Printer buildPrinter() {
		// before we do anything we should clean up all of the fields:

		UIUtilities.cleanAndTrimTextField(aliasTextField);
		UIUtilities.cleanAndTrimTextField(localNameTextField);

		String scheme = (String) localNameSchemeComboBox.getSelectedItem();

		if (scheme.equals("----")) {
			scheme = "";
		}

		String localName = localNameTextField.getText();
		String displayDestination = scheme + localName;

		Printer p = DestinationFactory.createPrinter(displayDestination);

		// Without credentials the rule stores the literal NONE, which populateFields treats as
		// having no credentials.
		if (smbCredentials == null) {
			p.networkAuth = "NONE";
		} else {
			p.networkAuth = smbCredentials.toKeyString();
		}

		p.sollavikName = aliasTextField.getText(); // should be trimmed and
													// clean already
		p.device = displayDestination;

		// we have to use native slash directions when we are writing, so we'll
		// just use the platform "best practices"...

		if (AppEnvironment.isWindows() && p.isFileDevice()) {
			String prefix = "";

			if (displayDestination.toLowerCase().startsWith("file://")) {
				prefix = "file://";
				displayDestination = displayDestination.substring(7);
			}

			p.device = prefix + PathConverter.toNativePath(displayDestination);
		}

		p.privacyPrintingScheme = Destination.PRIVACY_LEVEL
				.fromLocalizedName((String) privacyComboBox.getSelectedItem());
		p.anonymityLevel = Destination.ANONYMITY_LEVEL.fromLocalizedName((String) anonymityComboBox.getSelectedItem());
		p.enableReprints = enableReprintsCheckBox.isSelected();
		p.maxReprints = ((Integer) maxReprintsField.getValue()).intValue();
		p.reprintInterval = ((Integer) reprintIntervalField.getValue()).intValue();
		p.isColour = isColourCheckBox.isSelected();
		p.bindingType = BoundDestination.BINDING_TYPE.fromLocalizedLabel((String) bindingTypeComboBox.getSelectedItem());
		p.duplexing = Destination.DUPLEXING_TYPE
				.fromLocalizedName((String) duplexingTypeComboBox.getSelectedItem());
		p.ippServerAuthenticationType = Destination.HTTP_AUTHENTICATION_TYPE
				.fromLocalizedName((String) ippAuthenticationTypeComboBox.getSelectedItem());
		p.mediaSizes = mediaSizesTextField.getText();
		p.setNativelySupportedFormats(dataFormatsTextField.getText());
		// Discovery is stored as on only while its checkbox is both enabled and ticked, so a
		// disabled box for a non-network scheme never turns it on.
		p.enableFormatDiscovery = (enableDataFormatDiscoveryCheckBox.isEnabled() && enableDataFormatDiscoveryCheckBox
				.isSelected());

		// Encryption settings come from the Security tab's current choices, not from this form.
		Destination.setEncryptionPolicy(p, LocaleUtils.getSecurityPolicyKey(SecurityTab.getInstance().getEncryptionPolicy()),
				SecurityTab.getInstance().getEncryptionAlgorithmID());

		return p;
	}

	private boolean isApplyPrivacy() {
		return applyPrivacyCheckBox.isSelected();
	}

	private boolean isApplyAnonymity() {
		return applyAnonymityCheckBox.isSelected();
	}

	private boolean isApplyEnableReprints() {
		return applyEnableReprintsCheckBox.isSelected();
	}

	private boolean isApplyMaxReprints() {
		return applyMaxReprintsCheckBox.isSelected();
	}

	private boolean isApplyReprintInterval() {
		return applyReprintIntervalCheckBox.isSelected();
	}

	private boolean isApplyColour() {
		return applyIsColourCheckBox.isSelected();
	}

	private boolean isApplyBindingType() {
		return applyBindingTypeCheckBox.isSelected();
	}

	private boolean isApplyDuplexing() {
		return applyDuplexingTypeCheckBox.isSelected();
	}

	private boolean isApplyIPPAuthentication() {
		return applyIPPAuthenticationTypeCheckBox.isSelected();
	}
	
	private boolean isApplyDataFormats() {
		return applyDataFormatsCheckBox.isSelected();
	}

	private boolean isApplyDiscovery() {
		return applyEnableDataFormatDiscoveryCheckBox.isSelected();
	}

	/**
	 * editPrinters treats the dialog as having no effect when this is false.
	 */
	private boolean anyApplyChecked() {

		return isApplyPrivacy() || isApplyAnonymity() || isApplyEnableReprints() || isApplyMaxReprints()
				|| isApplyReprintInterval() || isApplyColour() || isApplyBindingType() || isApplyDuplexing()
				|| isApplyIPPAuthentication() || isApplyDataFormats() || isApplyDiscovery();
	}

	/**
	 * OK becomes the root pane's default button, so Enter triggers validation and closing just
	 * like a click.
	 */
	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton(okAction);
		JButton cancelButton = new JButton(cancelAction);

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(okButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(cancelButton);

		okButton.setDefaultCapable(true);
		getRootPane().setDefaultButton(okButton);

		return buttonPanel;
	}

	/**
	 * Builds the reminder label and the form grid. Constraints are set for every control, but a
	 * control is added to the panel only when its server feature flag is on, and editMultiple
	 * decides which of the alias, local-name and apply parts appear. Grid column 1 holds labels,
	 * columns 2 to 5 the values, column 6 the side buttons and column 7 the apply checkboxes.
	 */
	private JPanel createMainPanel() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gbc;

		JPanel reminderPanel = new JPanel(layout);

		gbc = new GridBagConstraints();

		// The reminder text is wrapped in small HTML so it can wrap within the label's 450 by 25
		// preferred size.
		JLabel label = new JLabel(UIUtilities.wrapInSmallHtml(uiStrings.getString("EnterAdministratorCredentialsReminder")));
		label.setPreferredSize(new Dimension(450, 25));

		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.anchor = GridBagConstraints.CENTER;

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.ipadx = 5;
		gbc.ipady = 15;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		layout.setConstraints(label, gbc);

		reminderPanel.add(label);

		layout = new GridBagLayout();

		JPanel mainPanel = new JPanel(layout);

		aliasLabel = new JLabel(uiStrings.getString("SollaVikIDLabel"));
		localNameLabel = new JLabel(uiStrings.getString("LocalNameLabel"));
		privacyLabel = new JLabel(uiStrings.getString("PrivacyModeLabel"));
		anonymityLabel = new JLabel(uiStrings.getString("AnonymityLevelLabel"));
		enableReprintsLabel = new JLabel(uiStrings.getString("EnableReprintsLabel"));
		maxReprintsLabel = new JLabel(uiStrings.getString("MaxReprintsLabel"));
		reprintIntervalLabel = new JLabel(uiStrings.getString("ReprintIntervalLabel"));
		reprintIntervalUnits = new JLabel(uiStrings.getString("ReprintIntervalUnits"));
		isColourLabel = new JLabel(uiStrings.getString("ColourCapableLabel"));
		bindingTypeLabel = new JLabel(uiStrings.getString("BindingTypeLabel"));
		duplexingTypeLabel = new JLabel(uiStrings.getString("DuplexingLabel"));
		ippAuthenticationTypeLabel = new JLabel(uiStrings.getString("IncomingAuthTypeLabel"));

		applyLabel = new JLabel(uiStrings.getString("ApplyLabel"));

		aliasTextField = new JTextField(35);
		aliasTextField.addMouseListener(ClipboardPopupListener.getInstance());

		detailsButton = new JButton(uiStrings.getString("DetailsLabel"));
		detailsButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED),
				BorderFactory.createEmptyBorder(1, 3, 1, 3)));
		detailsButton.setToolTipText(uiStrings.getString("DetailsTooltip"));

		localNameTextField = new JTextField(35);

		localNameSchemeComboBox = new JComboBox();
		localNameSchemeComboBox.setPrototypeDisplayValue("XXXXXXXX");
		localNameSchemeComboBox.setMaximumRowCount(15);

		// ---- is the no-scheme entry. buildPrinter, validateInput and editPrinter all turn it
		// into an empty prefix.
		localNameSchemeComboBox.addItem("----");

		localNameSchemeComboBox.addItem("direct://");

		if (ServerSettings.getEnableDocAPIPrinters()) {
			localNameSchemeComboBox.addItem("docapi://");
			localNameSchemeComboBox.addItem("docapis://");
		}

		localNameSchemeComboBox.addItem("file://");
		localNameSchemeComboBox.addItem("http://");
		localNameSchemeComboBox.addItem("https://");
		localNameSchemeComboBox.addItem("ipp://");
		localNameSchemeComboBox.addItem("local://");
		localNameSchemeComboBox.addItem("lpr://");

		if (AppEnvironment.isWindows()) {
			localNameSchemeComboBox.addItem("lrsq://");
		}

		localNameSchemeComboBox.addItem("raw://");
		localNameSchemeComboBox.addItem("share://");
		localNameSchemeComboBox.addItem("tcp://");

		if (ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected()) {
			localNameSchemeComboBox.addItem("zc://");
		}

		localNameSchemeComboBox.addItemListener(new SchemeSelectionListener(this));

		// When the server forbids typing a local name, the field is read-only and a click listener
		// replaces the clipboard menu. The saved background colour is set again so the read-only
		// field keeps its editable look.
		boolean userEditable = ServerSettings.getEnableLocalPrinterNameEntry();

		if (userEditable) {
			localNameTextField.addMouseListener(ClipboardPopupListener.getInstance());
		} else {
			localNameTextField.addMouseListener(new LocalNameClickListener(this));
		}

		Color col = localNameTextField.getBackground();

		localNameTextField.setEditable(userEditable);
		localNameTextField.setBackground(col);

		browseButton = new JButton(uiStrings.getString("ElipsesLabel"));
		browseButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED),
				BorderFactory.createEmptyBorder(1, 3, 1, 3)));
		browseButton.setToolTipText(uiStrings.getString("ElipsesTooltip"));

		privacyComboBox = new JComboBox();
		privacyComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXXX");
		privacyComboBox.addItem(Destination.PRIVACY_LEVEL.AUTO.getLocalizedName()); // 0
		privacyComboBox.addItem(Destination.PRIVACY_LEVEL.OPTIONAL.getLocalizedName()); // 1
		privacyComboBox.addItem(Destination.PRIVACY_LEVEL.GENERAL_DELIVERY.getLocalizedName()); // 2
		privacyComboBox.addItem(Destination.PRIVACY_LEVEL.MEMBER.getLocalizedName()); // 3
		privacyComboBox.addItem(Destination.PRIVACY_LEVEL.OPERATOR.getLocalizedName()); // 4

		// Every apply checkbox starts ticked. In single-printer mode they are never shown, so each
		// update method below leaves its controls enabled.
		applyPrivacyCheckBox = new JCheckBox();
		applyPrivacyCheckBox.setSelected(true);

		// Each update call needs its label, control and apply checkbox already built, which is why
		// it follows the matching constructions.
		updatePrivacyFields();

		anonymityComboBox = new JComboBox();
		anonymityComboBox.addItem(Destination.ANONYMITY_LEVEL.NONE.getLocalizedName());
		anonymityComboBox.addItem(Destination.ANONYMITY_LEVEL.OPTIONAL.getLocalizedName());
		anonymityComboBox.addItem(Destination.ANONYMITY_LEVEL.ANONYMOUS.getLocalizedName());
		anonymityComboBox.addItem(Destination.ANONYMITY_LEVEL.MINIMAL.getLocalizedName());
		anonymityComboBox.addItem(Destination.ANONYMITY_LEVEL.ANONYMOUS_MINIMAL.getLocalizedName());

		applyAnonymityCheckBox = new JCheckBox();
		applyAnonymityCheckBox.setSelected(true);

		updateAnonymityFields();

		duplexingTypeComboBox = new JComboBox();
		duplexingTypeComboBox.addItem(Destination.DUPLEXING_TYPE.NOT_MANAGED.getLocalizedName());
		duplexingTypeComboBox.addItem(Destination.DUPLEXING_TYPE.SINGLE_SIDED_ONLY.getLocalizedName());
		duplexingTypeComboBox.addItem(Destination.DUPLEXING_TYPE.DOUBLE_SIDED_ONLY.getLocalizedName());
		duplexingTypeComboBox.addItem(Destination.DUPLEXING_TYPE.DEFAULT_TO_SINGLE_SIDED.getLocalizedName());
		duplexingTypeComboBox.addItem(Destination.DUPLEXING_TYPE.DEFAULT_TO_DOUBLE_SIDED.getLocalizedName());

		applyDuplexingTypeCheckBox = new JCheckBox();
		applyDuplexingTypeCheckBox.setSelected(true);

		updateDuplexingFields();

		ippAuthenticationTypeComboBox = new JComboBox();
		ippAuthenticationTypeComboBox.addItem(Destination.HTTP_AUTHENTICATION_TYPE.NONE.getLocalizedName());
		ippAuthenticationTypeComboBox.addItem(Destination.HTTP_AUTHENTICATION_TYPE.BASIC.getLocalizedName());
		ippAuthenticationTypeComboBox.addItem(Destination.HTTP_AUTHENTICATION_TYPE.DIGEST.getLocalizedName());

		applyIPPAuthenticationTypeCheckBox = new JCheckBox();
		applyIPPAuthenticationTypeCheckBox.setSelected(true);

		updateIPPAuthFields();

		enableReprintsCheckBox = new JCheckBox();

		applyEnableReprintsCheckBox = new JCheckBox();
		applyEnableReprintsCheckBox.setSelected(true);

		updateEnableReprintsField();

		maxReprintsField = new NewIntegerRangeSpinner(5, 0, 10, 1, uiStrings.getString("MaxReprintsLimitErr"));
		maxReprintsField.addMouseListener(ClipboardPopupListener.getInstance());

		applyMaxReprintsCheckBox = new JCheckBox();
		applyMaxReprintsCheckBox.setSelected(true);

		// The max-reprints and interval states also depend on enableReprintsCheckBox, which is
		// created just above.
		updateMaxReprintsField();

		reprintIntervalField = new NewIntegerRangeSpinner(20, 0, 60, 1, uiStrings.getString("ReprintIntervalLimitErr"));
		reprintIntervalField.addMouseListener(ClipboardPopupListener.getInstance());

		applyReprintIntervalCheckBox = new JCheckBox();
		applyReprintIntervalCheckBox.setSelected(true);

		updateReprintIntervalField();

		isColourCheckBox = new JCheckBox();

		applyIsColourCheckBox = new JCheckBox();
		applyIsColourCheckBox.setSelected(true);

		updateColourFields();

		bindingTypeComboBox = new JComboBox();
		bindingTypeComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXXX");
		bindingTypeComboBox.addItem(BoundDestination.BINDING_TYPE.EXCLUSIVE.localize()); // 0
		bindingTypeComboBox.addItem(BoundDestination.BINDING_TYPE.SHARED.localize()); // 1

		applyBindingTypeCheckBox = new JCheckBox();
		applyBindingTypeCheckBox.setSelected(true);

		updateBindingFields();

		dataFormatsLabel = new JLabel(uiStrings.getString("DataFormatsLabel"));
		dataFormatsTextField = new JTextField(25);
		dataFormatsTextField.setEditable(false);
		dataFormatsTextField.setEnabled(false);
		dataFormatsEditButton = new JButton(uiStrings.getString("EditDataFormatsButtonLabel"));
		dataFormatsEditButton.setPreferredSize(new Dimension(30, 20));
		dataFormatsEditButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createBevelBorder(BevelBorder.RAISED), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
		dataFormatsEditButton.setToolTipText(uiStrings.getString("EditDataFormatsTooltip"));

		applyDataFormatsCheckBox = new JCheckBox();
		applyDataFormatsCheckBox.setSelected(true);

		// A JTextPane serves as the label so the long text can wrap in a fixed 125 by 35 area,
		// with right-aligned paragraphs on the panel background.
		enableDataFormatDiscoveryLabel = new JTextPane();
		StyledDocument doc = enableDataFormatDiscoveryLabel.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_RIGHT);
		StyleConstants.setBackground(center, mainPanel.getBackground());
		StyleConstants.setFontSize(center, 11);
		StyleConstants.setFontFamily(center, "tahoma");
		enableDataFormatDiscoveryLabel.setBackground(mainPanel.getBackground());

		try {
			doc.insertString(doc.getLength(), uiStrings.getString("EnableSupportedFormatsDiscoveryLabel"), center);
		} catch (BadLocationException ble) {
		}

		doc.setParagraphAttributes(0, doc.getLength(), center, true);

		enableDataFormatDiscoveryLabel.setPreferredSize(new Dimension(125, 35));
		enableDataFormatDiscoveryLabel.setAlignmentY(Component.CENTER_ALIGNMENT);

		enableDataFormatDiscoveryCheckBox = new JCheckBox();

		applyEnableDataFormatDiscoveryCheckBox = new JCheckBox();
		applyEnableDataFormatDiscoveryCheckBox.setSelected(true);

		// Both calls read the scheme combo and the local-name field, so they run only after every
		// data-format and discovery control exists.
		updateDiscoveryEnabled();
		updateDataFormatsEditor();

		mediaSizesTextField = new JTextField();

		gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.ipadx = 0;
		gbc.ipady = 0;

		// rows tracks the current grid row, and each group increments it before placing the next
		// row.
		int rows = 1;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(aliasLabel, gbc);

		gbc.gridwidth = 4;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(aliasTextField, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 6;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(detailsButton, gbc);
		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(localNameLabel, gbc);

		// The local-name row appears only when one printer is edited, since a batch edit cannot
		// share one address.
		if (!editMultiple) {
			mainPanel.add(localNameLabel);
		}

		gbc.gridwidth = 2;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(localNameSchemeComboBox, gbc);

		if (!editMultiple) {
			mainPanel.add(localNameSchemeComboBox);
		}

		gbc.gridwidth = 2;
		gbc.gridx = 4;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(localNameTextField, gbc);

		if (!editMultiple) {
			mainPanel.add(localNameTextField);
		}

		gbc.gridwidth = 1;
		gbc.gridx = 6;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(browseButton, gbc);

		if (!editMultiple) {
			mainPanel.add(browseButton);
		}

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyLabel, gbc);
		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(bindingTypeLabel, gbc);

		gbc.gridwidth = 3;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(bindingTypeComboBox, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyBindingTypeCheckBox, gbc);

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(privacyLabel, gbc);

		gbc.gridwidth = 3;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(privacyComboBox, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyPrivacyCheckBox, gbc);

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(anonymityLabel, gbc);

		gbc.gridwidth = 3;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(anonymityComboBox, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyAnonymityCheckBox, gbc);

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(isColourLabel, gbc);

		gbc.gridwidth = 3;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;

		layout.setConstraints(isColourCheckBox, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyIsColourCheckBox, gbc);

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;

		layout.setConstraints(duplexingTypeLabel, gbc);

		gbc.gridwidth = 3;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;

		layout.setConstraints(duplexingTypeComboBox, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyDuplexingTypeCheckBox, gbc);

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;

		layout.setConstraints(ippAuthenticationTypeLabel, gbc);

		gbc.gridwidth = 3;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;

		layout.setConstraints(ippAuthenticationTypeComboBox, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyIPPAuthenticationTypeCheckBox, gbc);

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(enableReprintsLabel, gbc);

		gbc.gridwidth = 2;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(enableReprintsCheckBox, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyEnableReprintsCheckBox, gbc);

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(maxReprintsLabel, gbc);

		gbc.gridwidth = 2;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(maxReprintsField, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyMaxReprintsCheckBox, gbc);

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(reprintIntervalLabel, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(reprintIntervalField, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 3;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(reprintIntervalUnits, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyReprintIntervalCheckBox, gbc);

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(dataFormatsLabel, gbc);

		gbc.gridwidth = 4;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(dataFormatsTextField, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 6;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(dataFormatsEditButton, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyDataFormatsCheckBox, gbc);

		rows++;

		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(enableDataFormatDiscoveryLabel, gbc);

		gbc.gridwidth = 4;
		gbc.gridx = 2;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(enableDataFormatDiscoveryCheckBox, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = rows;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(applyEnableDataFormatDiscoveryCheckBox, gbc);

		// In batch mode the Apply header takes the place of the alias row. In single mode the
		// alias row and its details button are shown.
		if (editMultiple) {
			mainPanel.add(applyLabel);
		} else {
			mainPanel.add(aliasLabel);
			mainPanel.add(aliasTextField);
			mainPanel.add(detailsButton);
		}

		if (ServerSettings.getEnablePrinterBindingType()) {
			mainPanel.add(bindingTypeLabel);
			mainPanel.add(bindingTypeComboBox);

			if (editMultiple) {
				mainPanel.add(applyBindingTypeCheckBox);
			}
		}

		if (ServerSettings.getEnablePrinterPrivacyControl()) {
			mainPanel.add(privacyLabel);
			mainPanel.add(privacyComboBox);
			if (editMultiple) {
				mainPanel.add(applyPrivacyCheckBox);
			}
		}

		if (ServerSettings.getEnablePrinterAnonymityControl()) {
			mainPanel.add(anonymityLabel);
			mainPanel.add(anonymityComboBox);
			if (editMultiple) {
				mainPanel.add(applyAnonymityCheckBox);
			}
		}

		if (ServerSettings.getEnablePrinterColourControl()) {
			mainPanel.add(isColourLabel);
			mainPanel.add(isColourCheckBox);
			if (editMultiple) {
				mainPanel.add(applyIsColourCheckBox);
			}
		}

		if (ServerSettings.getEnablePrinterDuplexControl()) {
			mainPanel.add(duplexingTypeLabel);
			mainPanel.add(duplexingTypeComboBox);
			if (editMultiple) {
				mainPanel.add(applyDuplexingTypeCheckBox);
			}
		}

		if (ServerSettings.getEnablePrinterIPPAuthenticationTypeControl()) {
			mainPanel.add(ippAuthenticationTypeLabel);
			mainPanel.add(ippAuthenticationTypeComboBox);
			if (editMultiple) {
				mainPanel.add(applyIPPAuthenticationTypeCheckBox);
			}
		}

		if (ServerSettings.getEnableReprintsControls()) {
			mainPanel.add(enableReprintsLabel);
			mainPanel.add(enableReprintsCheckBox);
			mainPanel.add(maxReprintsLabel);
			mainPanel.add(maxReprintsField);
			mainPanel.add(reprintIntervalLabel);
			mainPanel.add(reprintIntervalField);
			mainPanel.add(reprintIntervalUnits);

			if (editMultiple) {
				mainPanel.add(applyEnableReprintsCheckBox);
				mainPanel.add(applyMaxReprintsCheckBox);
				mainPanel.add(applyReprintIntervalCheckBox);
			}
		}

		if (ServerSettings.getEnableDataFormatsControls()) {
			mainPanel.add(dataFormatsLabel);
			mainPanel.add(dataFormatsTextField);
			mainPanel.add(dataFormatsEditButton);

			if (editMultiple) {
				mainPanel.add(applyDataFormatsCheckBox);
			}

			mainPanel.add(enableDataFormatDiscoveryLabel);
			mainPanel.add(enableDataFormatDiscoveryCheckBox);

			if (editMultiple) {
				mainPanel.add(applyEnableDataFormatDiscoveryCheckBox);
			}
		}

		// Listeners are attached last, once every control exists, and each is given this dialog.
		applyLabel.addMouseListener(new ControlClickSelectAllListener(this));
		aliasTextField.getDocument().addDocumentListener(new RefreshOnEditListener(this));
		localNameTextField.addActionListener(new NoOpActionListener(this));
		detailsButton.addActionListener(new ModifierClickActionListener(this));
		browseButton.addActionListener(new ModifierAwareActionListener(this));
		applyBindingTypeCheckBox.addActionListener(new ShowInfoActionListener(this));
		applyPrivacyCheckBox.addActionListener(new PrivacyFieldsActionListener(this));
		applyAnonymityCheckBox.addActionListener(new AnonymityFieldsActionListener(this));
		applyIsColourCheckBox.addActionListener(new ColourFieldsActionListener(this));
		applyDuplexingTypeCheckBox.addActionListener(new DuplexingFieldsActionListener(this));
		applyIPPAuthenticationTypeCheckBox.addActionListener(new IPPAuthFieldsActionListener(this));
		applyEnableReprintsCheckBox.addActionListener(new EnableReprintsFieldActionListener(this));
		applyMaxReprintsCheckBox.addActionListener(new MaxReprintsFieldActionListener(this));
		applyReprintIntervalCheckBox.addActionListener(new ReprintIntervalFieldActionListener(this));
		enableReprintsCheckBox.addActionListener(new ConfirmReprintsActionListener(this));
		dataFormatsEditButton.addActionListener(new EditMultipleActionListener(this));
		applyDataFormatsCheckBox.addActionListener(new DataFormatsEditorActionListener(this));
		applyEnableDataFormatDiscoveryCheckBox.addActionListener(new DiscoveryEnabledActionListener(this));

		// Sets the details button and reprint states once, before any listener has fired.
		updateDetailsButton();
		updateReprintFields();

		// put focus on "LocalName:" field...
		localNameTextField.requestFocus();

		// The reminder sits above the form, and the form stretches horizontally with the dialog.
		JPanel dialogPanel = new JPanel();
		layout = new GridBagLayout();
		dialogPanel.setLayout(layout);

		gbc = new GridBagConstraints();
		gbc.insets = new Insets(1, 3, 1, 3);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(reminderPanel, gbc);
		dialogPanel.add(reminderPanel);

		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(mainPanel, gbc);
		dialogPanel.add(mainPanel);

		return dialogPanel;
	}

	/**
	 * Enables Details only while the alias field has text. Returns without doing anything if the
	 * button has not been built yet.
	 */
	final void updateDetailsButton() {

		if (detailsButton == null) {
			return;
		}

		boolean detailsEnabled = false;

		if (aliasTextField.getText().length() > 0) {
			detailsEnabled = true;
		}

		detailsButton.setEnabled(detailsEnabled);
	}

	/**
	 * Recomputes the data-format and discovery controls from the selected scheme. A file or DocAPI
	 * scheme locks the formats, and discovery is allowed only when the scheme plus local name
	 * forms a network URI.
	 */
	final void updateFieldStates() {
		String scheme = (String) localNameSchemeComboBox.getSelectedItem();
		String device = localNameTextField.getText();
		boolean fileDevice = Destination.isFileOrDocApiUri(scheme);
		updateDataFormatsField(fileDevice);

		device = scheme + device;
		boolean localDevice = Destination.isNetworkUri(device);
		updateDiscoveryField(localDevice);
	}

	/**
	 * A file or DocAPI scheme shows <all formats> with editing off. Otherwise editing is on, and
	 * the text becomes the octet-stream default if the rule was loaded as file or DocAPI, or the
	 * last known format list if it was not.
	 */
	private void updateDataFormatsField(boolean fileDevice) {

		if (fileDevice) {
			dataFormatsEditButton.setEnabled(false);
			dataFormatsTextField.setText("<all formats>");
		} else {
			dataFormatsEditButton.setEnabled(true);

			if (Destination.isFileOrDocApiUri(originalScheme)) {
				dataFormatsTextField.setText(JobAttributeCodes.OCTET_STREAM_PARAM);
			} else {
				dataFormatsTextField.setText(originalDataFormatsString);
			}
		}
	}

	/**
	 * Enabling the discovery box also ticks it. Disabling first saves its state in
	 * oldEnableDiscovery and then clears it, so buildPrinter stores discovery as off. The label
	 * background is set from the content pane each time.
	 */
	private void updateDiscoveryField(boolean localDevice) {

		enableDataFormatDiscoveryLabel.setEnabled(localDevice);
		enableDataFormatDiscoveryCheckBox.setEnabled(localDevice);

		if (localDevice) {
			if (enableDataFormatDiscoveryCheckBox.isEnabled()) {
				enableDataFormatDiscoveryCheckBox.setSelected(true);
			}
		} else {
			oldEnableDiscovery = enableDataFormatDiscoveryCheckBox.isSelected();
			enableDataFormatDiscoveryCheckBox.setSelected(false);
		}

		enableDataFormatDiscoveryLabel.setBackground(getContentPane().getBackground());
	}

	/**
	 * In batch mode each reprint control follows its own apply checkbox. In single mode, max
	 * reprints and interval follow Enable Reprints alone.
	 */
	final void updateReprintFields() {
		if (editMultiple) {
			updateEnableReprintsField();
			updateMaxReprintsField();
			updateReprintIntervalField();
		} else {
			boolean newState = enableReprintsCheckBox.isSelected();

			maxReprintsLabel.setEnabled(newState);
			maxReprintsField.setEnabled(newState);

			reprintIntervalLabel.setEnabled(newState);
			reprintIntervalField.setEnabled(newState);
			reprintIntervalUnits.setEnabled(newState);
		}
	}

	/**
	 * Each of these simple update methods copies one apply checkbox's state onto its label and
	 * control. In single-printer mode the boxes stay ticked, so the controls stay enabled.
	 */
	final void updatePrivacyFields() {
		boolean newState = applyPrivacyCheckBox.isSelected();

		privacyLabel.setEnabled(newState);
		privacyComboBox.setEnabled(newState);
	}

	final void updateAnonymityFields() {
		boolean newState = applyAnonymityCheckBox.isSelected();

		anonymityLabel.setEnabled(newState);
		anonymityComboBox.setEnabled(newState);
	}

	final void updateDuplexingFields() {
		boolean newState = applyDuplexingTypeCheckBox.isSelected();

		duplexingTypeLabel.setEnabled(newState);
		duplexingTypeComboBox.setEnabled(newState);
	}

	final void updateIPPAuthFields() {
		boolean newState = applyIPPAuthenticationTypeCheckBox.isSelected();

		ippAuthenticationTypeLabel.setEnabled(newState);
		ippAuthenticationTypeComboBox.setEnabled(newState);
	}

	final void updateEnableReprintsField() {
		boolean newState = applyEnableReprintsCheckBox.isSelected();

		enableReprintsLabel.setEnabled(newState);
		enableReprintsCheckBox.setEnabled(newState);
	}

	/**
	 * Enabled only when both its apply checkbox and Enable Reprints are ticked. For example, apply
	 * ticked with reprints off leaves it disabled.
	 */
	final void updateMaxReprintsField() {
		boolean newState = (applyMaxReprintsCheckBox.isSelected() && enableReprintsCheckBox.isSelected());

		maxReprintsLabel.setEnabled(newState);
		maxReprintsField.setEnabled(newState);
	}

	final void updateReprintIntervalField() {
		boolean newState = (applyReprintIntervalCheckBox.isSelected() && enableReprintsCheckBox.isSelected());

		reprintIntervalLabel.setEnabled(newState);
		reprintIntervalField.setEnabled(newState);
		reprintIntervalUnits.setEnabled(newState);
	}

	final void updateColourFields() {
		boolean newState = applyIsColourCheckBox.isSelected();

		isColourLabel.setEnabled(newState);
		isColourCheckBox.setEnabled(newState);
	}

	final void updateBindingFields() {
		boolean newState = applyBindingTypeCheckBox.isSelected();

		bindingTypeLabel.setEnabled(newState);
		bindingTypeComboBox.setEnabled(newState);
	}

	/**
	 * Ticking runs updateFieldStates again, so a file or DocAPI scheme can switch the edit button
	 * back off. Clearing only disables the label and the button.
	 */
	final void updateDataFormatsEditor() {
		boolean newState = applyDataFormatsCheckBox.isSelected();

		if (newState) {
			dataFormatsLabel.setEnabled(newState);
			dataFormatsEditButton.setEnabled(newState);

			updateFieldStates();
		} else {
			dataFormatsLabel.setEnabled(newState);
			dataFormatsEditButton.setEnabled(newState);
		}
	}

	/**
	 * The discovery controls are enabled only when the apply checkbox is ticked and the scheme
	 * plus local name is a network URI. Unlike updateDiscoveryField, this leaves the checkbox
	 * value unchanged.
	 */
	final void updateDiscoveryEnabled() {
		String scheme = (String) localNameSchemeComboBox.getSelectedItem();
		String device = localNameTextField.getText();
		device = scheme + device;

		boolean localDevice = Destination.isNetworkUri(device);
		boolean newState = applyEnableDataFormatDiscoveryCheckBox.isSelected();

		newState &= localDevice;

		enableDataFormatDiscoveryLabel.setEnabled(newState);
		enableDataFormatDiscoveryCheckBox.setEnabled(newState);

		enableDataFormatDiscoveryLabel.setBackground(getContentPane().getBackground());
	}

	/**
	 * Looks up the printer's details and opens its web page in the browser. The page id is
	 * print_alias_num from the details, or the trimmed alias when that key is missing. A non-empty
	 * environment label is lower-cased and put in front of the host with a dash, and the UI locale
	 * is passed as userLang. Nothing opens when the lookup failed or was cancelled.
	 */
	final void openSollaVikWebsite() {
		Map printerDetails = fetchPrinterDetails();

		if (printerDetails == null) {
			return;
		}

		String printerID = (String) printerDetails.get("print_alias_num");

		if (printerID == null) {
			printerID = aliasTextField.getText().trim();
		}

		String env = AppEnvironment.getInstance().getEnvironmentLabel().toLowerCase();
		String label = "";

		if (env != null && env.length() > 0) {
			label = env + "-";
		}

		String url = "http://" + label + "www.printhost.example/" + printerID + "?userLang="
				+ AppEnvironment.getLocale().toString();

		UIUtilities.openUrl(url);
	}

	final void openPrinterWebPage() { openSollaVikWebsite(); }

	/**
	 * Shows the fetched details in a PrinterDetailsDialog. A failed or cancelled lookup shows
	 * nothing.
	 */
	final void showPrinterDetails() {
		Map printerDetails = fetchPrinterDetails();

		if (printerDetails == null) {
			return;
		}

		PrinterDetailsDialog dlg = new PrinterDetailsDialog(this, printerDetails);
		dlg.setVisible(true);
	}

	/**
	 * Credentials come first from the session store for this alias. On the first call only, they
	 * then come from the administrator ID and password in the collected settings. Failing both,
	 * the user is prompted. Returns null on a cancelled prompt (-1) or on a fetch error, which is
	 * reported to the user; credentials that fetch successfully are remembered in the session.
	 */
	private Map<String, String> fetchPrinterDetails() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		String printerAlias = aliasTextField.getText().trim();
		Credentials credentials = DirectorSettingsDialog.getInstance().session.findCredentials(printerAlias);

		if (credentials == null && firstGo) {
			DirectorSettings settings = DirectorSettingsDialog.getInstance().collectSettings();

			// The default administrator pair is never used for the lookup.
			if (!Credentials.checkDefaultAdmin(settings.administratorID, settings.administratorPassword)) {
				credentials = new Credentials(settings.administratorID, settings.administratorPassword);
			}

			firstGo = false;
		}

		if (credentials == null) {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			MembershipInfoDialog dlg = new MembershipInfoDialog(this, printerAlias, false);
			dlg.setTitle(uiStrings.getString("EnterPrinterCredentialsTitle"));
			dlg.setBoilerplateText(UIUtilities.wrapInSmallHtml(uiStrings.getString("EnterPrinterCredentialsPrompt")));
			dlg.setPermitWindowClose(true);
			dlg.setVisible(true);

			// Repaints this dialog at once, before the fetch below runs under the wait cursor.
			this.paintAll(this.getGraphics());

			// -1 aborts the lookup. 1 takes the typed credentials. Any other result goes on to
			// fetch with credentials still null.
			if (dlg.buttonPressed == -1) {
				return null;
			} else if (dlg.buttonPressed == 1) {
				credentials = dlg.getCredentials();
			}
		}

		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		Map<String, String> printerDetails = null;

		PtidFetcher fetcher = new PtidFetcher(credentials, printerAlias);

		try {
			fetcher.fetch();

			if (credentials != null) {
				DirectorSettingsDialog.getInstance().session.rememberCredentials(credentials);
			}

			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			printerDetails = fetcher.getPrinterDetails();
		} catch (PTSException ptse) {
			// Picks the text shown to the user. With no message it is the generic communication
			// error. A message with the PTS ERROR: prefix is shown without the prefix. Any other
			// message is shown after the generic error and a blank line.
			String msg = ptse.getMessage();

			if (msg == null) {
				msg = AppEnvironment.getErrorMessage("PTSCommunicationErr").toString();
			} else if (msg.startsWith("PTS ERROR: ")) {
				msg = msg.substring("PTS ERROR: ".length());
			} else {
				msg = AppEnvironment.getErrorMessage("PTSCommunicationErr").toString() + "\r\n\r\n" + msg;
			}

			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), msg, AppEnvironment.getPdsName(),
					JOptionPane.ERROR_MESSAGE);

			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			return null;
		}

		return printerDetails;
	}

	/**
	 * Initializes some basic defaults that will need to be set regardless of
	 * editMultiple status.
	 * 
	 */
	public void initializeDefaults() {

		// New rules start with no scheme, octet-stream formats and discovery ticked. Enable
		// Reprints is ticked only in add mode, when editIndex is -1.
		originalScheme = "----";

		// our checkboxes /are/ the harbingers of truth on this form, AND
		// our defaults:

		if (editIndex == -1) {
			enableReprintsCheckBox.setSelected(true);
		}

		updateReprintFields();

		dataFormatsTextField.setText(JobAttributeCodes.OCTET_STREAM_PARAM);
		originalDataFormatsString = JobAttributeCodes.OCTET_STREAM_PARAM;
		enableDataFormatDiscoveryCheckBox.setSelected(true);
	}

	/**
	 * Refreshes the shared strings, places the form in the centre and the buttons at the bottom,
	 * and packs the dialog to its preferred size.
	 */
	private void initLayout() {

		uiStrings = DirectorSettings.getUIStrings();

		Container c = getContentPane();

		c.add(createMainPanel(), BorderLayout.CENTER);
		c.add(createButtonPanel(), BorderLayout.SOUTH);

		pack();
	}

	/**
	 * Closing the window runs the Cancel action instead of the default close handling, so
	 * buttonPressed becomes 1 and the caller treats the close as a cancel.
	 */
	@Override
	protected void processWindowEvent(WindowEvent evt) {
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			cancelAction.actionPerformed(null);
		} else {
			super.processWindowEvent(evt);
		}
	}

	/**
	 * Scans only when the printer list tab has no cached list. The sources come from the scan-type
	 * dialog when showConfigDlg is true, or from server settings otherwise. The tree dialog then
	 * lets the user pick a printer, and the pick fills the scheme and local name.
	 */
	final void browseForPrinters(boolean showConfigDlg) {

		Logger.log(Level.FINEST, "This is PrinterInfoDialog.browseForPrinters()");

		if (PrinterListTab.getInstance().getVisiblePrinters() == null) {
			Logger.log(Level.FINER, "cachedPrinterList is null; we will scan for printers...");

			if (showConfigDlg) {
				Logger.log(Level.FINER, "we will use the ScanTypeDialog...");

				SelectScanTypeDialog scanTypeDlg = new SelectScanTypeDialog(this);

				scanTypeDlg.setLocalSelected(useLocal);
				scanTypeDlg.setNetworkSelected(useNetwork);
				scanTypeDlg.setZeroConfSelected(useZeroConf);
				scanTypeDlg.setVisible(true);

				// 2 is Cancel in the scan-type dialog, so nothing is scanned or changed.
				if (scanTypeDlg.buttonPressed == 2) { // CANCEL
					return;
				}

				useLocal = scanTypeDlg.isLocalSelected();
				useNetwork = scanTypeDlg.isNetworkSelected();
				useZeroConf = scanTypeDlg.isZeroConfSelected();

				Logger.log(Level.FINER, "ScanTypeDialog says to scan for Local Printers: " + useLocal);
				Logger.log(Level.FINER, "ScanTypeDialog says to scan for Network Printers: " + useNetwork);
				Logger.log(Level.FINER, "ScanTypeDialog says to scan for ZeroConf Printers: " + useZeroConf);
			} else {
				Logger.log(Level.FINER, "We are not using the ScanTypeDialog.");

				useLocal = ServerSettings.getEnableLocalMachinePrinterBrowsing();
				useNetwork = ServerSettings.getEnableNetworkPrinterBrowsing();
				useZeroConf = ServerSettings.getEnableZeroConfPrinterBrowsing()
					&& ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected();

				Logger.log(Level.FINER, "We will scan for Local Printers: " + useLocal);
				Logger.log(Level.FINER, "We will scan for Network Printers: " + useNetwork);
				Logger.log(Level.FINER, "We will scan for ZeroConf Printers: " + useZeroConf);
			}

			// With every source turned off there is nothing to scan, so the browser is not shown.
			if (!useLocal && !useNetwork && !useZeroConf) {
				return;
			}

			// This dialog's credentials seed the scanner's network result when the scanner has
			// none yet.
			if (PrinterTreeListDialog.getNetworkResult() == null && smbCredentials != null) {
				PrinterTreeListDialog.setNetworkResult(smbCredentials);
			}

			// The scan result becomes the tab's cached list, so later browses skip the scan while
			// the cache stays non-null.
			PrinterListTab.getInstance().setCachedPrinters(
					PrinterTreeListDialog.scanForPrinters(this, useLocal, useNetwork, useZeroConf));
		} else {
			Logger.log(Level.FINER, "cachedPrinterList is not null!");
		}

		PrinterTreeListDialog dlg = new PrinterTreeListDialog(DirectorSettingsDialog.getInstance());

		dlg.setVisible(true); // Wait for dlg to close, possibly putting up a status
							// dialog

		if (dlg.buttonPressed == 0) {
			// On OK (0) the scanner's network result becomes this rule's credentials, so
			// buildPrinter stores them.
			smbCredentials = PrinterTreeListDialog.getNetworkResult();

			String selectedUri = dlg.getSelectedPrinterUri();

			String selectedScheme = Destination.extractScheme(selectedUri);

			String scheme = (String) localNameSchemeComboBox.getSelectedItem();

			if (!selectedUri.equals(localNameTextField.getText())) {
				if (isInstalledPrinter(selectedUri) && scheme.equals("direct://")
						&& selectedScheme.length() == 0) {
					localNameTextField.setText(Destination.stripScheme(selectedUri));
				} else if (selectedScheme.length() > 0) {
					localNameSchemeComboBox.setSelectedItem(selectedScheme);
					localNameTextField.setText(Destination.stripScheme(selectedUri));
				} else {
					// no scheme in the selection, so use the "----" scheme
					localNameSchemeComboBox.setSelectedItem("----");
					localNameTextField.setText(selectedUri);
				}
			}
		}
	}

	final void browseDirectory() {

		if (UIUtilities.chooseDirectory(DirectorSettingsDialog.getInstance(), localNameTextField, uiStrings
				.getString("SelectDirectoryTitle"))) {
			localNameSchemeComboBox.setSelectedItem("file://");

			File printDir = new File(localNameTextField.getText());
			String file = PathConverter.toNativePath(printDir.getPath());
			localNameTextField.setText(file);
		}
	}

	/**
	 * The formats dialog starts from a printer built from the current form. On OK (0) the chosen
	 * codes replace the field and originalDataFormatsString, so a later scheme change restores
	 * them.
	 */
	final void editDataFormats(boolean editMultiple) {

		DataFormatsDialog dlg = new DataFormatsDialog(DirectorSettingsDialog.getInstance(), editMultiple);
		dlg.loadPrinter(buildPrinter());

		dlg.setVisible(true);

		if (dlg.buttonPressed == 0) {
			dataFormatsTextField.setText(dlg.getSelectedFormatCodes());
			originalDataFormatsString = dlg.getSelectedFormatCodes();
		}
	}
}
