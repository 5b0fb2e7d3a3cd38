/*
 * A single shared Swing dialog gathers the import, printers, advanced and UI-language tabs and
 * lets the user edit the Director's settings. On OK it validates the tabs and asks about any core
 * or UI restart. It then publishes server and printer changes as bind transactions, saves the
 * settings and applies them. On cancel it undoes pending printer changes and restores the stored
 * settings. Three pieces of state tie this together: the static `settings` baseline, the `session`
 * registry of completed bind transactions keyed by destination name, and `firstGo`, which allows
 * one automatic use of the configured administrator credentials. Closing without shutdown clears
 * `instance`, so the next `getInstance` builds a new dialog around the same tab singletons.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.SettingsFactory;
import com.sollavik.focus.common.ZeroConfManager;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.BoundDestination;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.FocusServer;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pts.BindPrinterTransaction;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.ui.InProgressDialog;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.director.rmi.Director;
import com.sollavik.focus.director.servicecontrol.DirectorServiceControl;
import com.sollavik.focus.exceptions.ConfigKeyException;
import com.sollavik.serialnumber.SerialNumber;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * Non-modal settings window obtained only through getInstance, since the constructor is private;
 * it is closed through cancel, applyChanges or closeDialog rather than by the window system.
 */
public class DirectorSettingsDialog
extends JDialog {
    public static final long serialVersionUID = 1L;
    /**
     * The one live dialog; closeDialog(false) resets it to null so the next getInstance
     * constructs, lays out and sizes a fresh dialog.
     */
    private static DirectorSettingsDialog instance;
    /**
     * Help page addresses built by initializeFields from the environment's help base URL; showHelp
     * appends a userLang query parameter to them.
     */
    public String printersHelpURL;
    public String importSettingsURL;
    public String uiLanguageURL;
    /**
     * Holds whichever tab singletons are enabled; closeDialog empties it and sets it to null, so
     * it is unusable after the dialog closes.
     */
    JTabbedPane tabbedPane;
    /**
     * Registry of completed bind transactions keyed by destination name, created in getInstance
     * after the content is built; bindDestination reads stored credentials from it, and isBound
     * and isPendingAdd read the last recorded action.
     */
    TransactionRegistry session;
    /**
     * Set true once per dialog in getInstance; bindDestination clears it on its first credential
     * lookup, so the configured administrator login is tried automatically at most once per
     * dialog.
     */
    private boolean firstGo;
    /**
     * Starts as "NONE" and is replaced from ServerSettings in initializeFields; buildContent uses
     * its validity to pick the initially selected tab.
     */
    private String serialNumber;
    /**
     * Defaults to "en_US" until initializeFields reads the user's locale code, which the
     * constructor then applies to the environment.
     */
    private String userLocaleCode;
    /**
     * Set true by the constructor and false by closeDialog before the window is hidden.
     */
    boolean doUpdate;
    /**
     * Static, so it outlives each dialog instance; it is the stored baseline that cancel and
     * hasUnsavedChanges compare the tabs' edits against, and closeDialog reloads it from the
     * store.
     */
    private static DirectorSettings settings = null;

    public DirectorSettings getSettings() {
        return settings;
    }

    /**
     * Writes straight into the shared static baseline, so it needs a dialog to have been
     * constructed once; before that settings is still null.
     */
    public void setPrintingType(String printingType) {
        DirectorSettingsDialog.settings.printingType = printingType;
    }

    private DirectorSettingsDialog() {
        // Parented to the service control window and non-modal (false), so the parent stays usable
        // while settings are edited.
        super(DirectorServiceControl.getInstance(), false);
        this.serialNumber = "NONE";
        this.userLocaleCode = "en_US";
        this.doUpdate = true;
        // The first construction loads a new baseline through loadSettings, which can shut the
        // application down; later constructions reload the existing object and ignore any load
        // failure.
        if (settings == null) {
            settings = this.loadSettings();
        } else {
            try {
                settings.load();
            }
            catch (Throwable throwable) {
            }
        }
        // initializeFields must run before the locale is set, because until then userLocaleCode
        // still holds the "en_US" default rather than the configured code.
        this.initializeFields();
        AppEnvironment.setLocale(LocaleUtils.toLocale(this.userLocaleCode));
        // With DISPOSE_ON_CLOSE set, processWindowEvent still intercepts WINDOW_CLOSING and routes
        // it to cancel, so this default only applies if that override is bypassed.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    public void showReadOnlyWarning() {
        // Shows the warning only for a read-only store; otherwise the call does nothing.
        if (ConfigManager.getStore().isReadOnly()) {
            JOptionPane.showMessageDialog(this, DirectorSettings.getUIStrings().getString("ReadOnlyConfigFileWarning"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Synchronized so concurrent callers share one instance. Order matters: the look and feel is
     * installed before any component exists, and window events are enabled so processWindowEvent
     * sees closing. The tabs are filled from a separate fresh load before buildContent adds them,
     * and the window is packed, sized, centred and kept on screen. The session and firstGo are set
     * only after the content is built.
     */
    public static synchronized DirectorSettingsDialog getInstance() {
        if (instance == null) {
            UIUtilities.installLookAndFeel();
            instance = new DirectorSettingsDialog();
            instance.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
            instance.applySettingsToTabs(instance.loadSettings());
            instance.buildContent();
            instance.pack();
            UIUtilities.enforceWindowSize(instance.getSize(), instance);
            UIUtilities.centerWindow(instance);
            UIUtilities.limitWindowToScreen(instance);
            instance.session = new TransactionRegistry();
            instance.firstGo = true;
        }
        return instance;
    }

    /**
     * Returns a freshly loaded settings object. A ConfigKeyException shows the read error, logs it
     * and shuts down; any other failure shuts down without a message. The object is still returned
     * if shutdown returns.
     */
    private DirectorSettings loadSettings() {
        DirectorSettings directorSettings = new DirectorSettings();
        try {
            directorSettings.load();
        }
        catch (ConfigKeyException ex) {
            JOptionPane.showMessageDialog(this, AppEnvironment.getErrorMessage("ConfigReadErr").toString(), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
            Logger.log(Level.FINER, ex.getMessage(), ex);
            AppEnvironment.shutdown(false);
        }
        catch (Throwable throwable) {
            AppEnvironment.shutdown(false);
        }
        return directorSettings;
    }

    private void initializeFields() {
        // Each URL is the help base plus a fixed page name, so a change to the help base moves all
        // three pages together.
        this.printersHelpURL = AppEnvironment.getInstance().getHelpUrl() + "adding_to_printers_tab.htm";
        this.importSettingsURL = AppEnvironment.getInstance().getHelpUrl() + "importSettings.htm";
        this.uiLanguageURL = AppEnvironment.getInstance().getHelpUrl() + "uiLanguage.htm";
        this.serialNumber = ServerSettings.getSerialNumber();
        this.userLocaleCode = ServerSettings.getUserLocaleCode();
    }

    /**
     * Pushes the same settings object into each of the four tab singletons; updateDialog and
     * getInstance both depend on every tab being filled before it is shown.
     */
    private void applySettingsToTabs(DirectorSettings directorSettings) {
        AdvancedSettingsTab.getInstance().apply(directorSettings);
        PrinterListTab.getInstance().loadSettings(directorSettings);
        ImportSettingsTab.getInstance().displaySettings(directorSettings);
        UILanguageTab.getInstance().applySettings(directorSettings);
    }

    public void selectTab(Component component) {
        this.tabbedPane.setSelectedComponent(component);
    }

    /**
     * Builds a right-aligned row of OK, Cancel and Help buttons, each 70 by 25 pixels with 2-pixel
     * vertical margins and separated by 5-pixel gaps; each button's listener is given this dialog.
     */
    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        Dimension dimension = new Dimension(70, 25);
        Insets insets = new Insets(2, 0, 2, 0);
        JButton okButton = new JButton(DirectorSettings.getUIStrings().getString("OKButtonLabel"));
        okButton.setPreferredSize(dimension);
        okButton.setMargin(insets);
        JButton cancelButton = new JButton(DirectorSettings.getUIStrings().getString("CancelButtonLabel"));
        cancelButton.setPreferredSize(dimension);
        cancelButton.setMargin(insets);
        JButton helpButton = new JButton(DirectorSettings.getUIStrings().getString("HelpButtonLabel"));
        helpButton.setPreferredSize(dimension);
        helpButton.setMargin(insets);
        // The leading horizontal glue takes all spare width, which pushes the three buttons to the
        // right edge of the row.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(helpButton);
        okButton.addActionListener(new HelpButtonListener(this));
        // With a read-only store the OK button is disabled, so edits can only be dismissed, never
        // applied.
        if (ConfigManager.getStore().isReadOnly()) {
            okButton.setEnabled(false);
        }
        cancelButton.addActionListener(new ApplyButtonListener(this));
        helpButton.addActionListener(new DirectorSettingsActionListener(this));
        return buttonPanel;
    }

    /**
     * Sets the title, builds the tab pane from the config store's enable flags, adds the button
     * row and chooses the first selected tab before the change listener is attached.
     */
    private void buildContent() {
        this.setTitle(DirectorSettings.getUIStrings().getString("SettingsDialogTitle"));
        this.tabbedPane = new JTabbedPane();
        // Defaults are used when reading the flags throws. Because the reads run in order, a
        // failure on the third read leaves the first two as read and the last two at these
        // defaults.
        boolean showImportTab = true;
        boolean showPrintersTab = true;
        boolean showAdvancedTab = true;
        boolean showUILanguageTab = false;
        try {
            showImportTab = ConfigManager.getStore().getBoolean(ConfigSettings.enableImportTab);
            showPrintersTab = ConfigManager.getStore().getBoolean(ConfigSettings.enablePrintersTab);
            showAdvancedTab = ConfigManager.getStore().getBoolean(ConfigSettings.enableAdvancedTab);
            showUILanguageTab = ConfigManager.getStore().getBoolean(ConfigSettings.enableUILanguageTab);
        }
        catch (Throwable throwable) {
        }
        // Tabs that are hidden are still created so their singletons exist.
        if (showImportTab) {
            this.tabbedPane.add(DirectorSettings.getUIStrings().getString("ImportSettingsTabLabel"), ImportSettingsTab.getInstance());
        } else {
            ImportSettingsTab.getInstance();
        }
        if (showPrintersTab) {
            this.tabbedPane.add(DirectorSettings.getUIStrings().getString("PrintersTabLabel"), PrinterListTab.getInstance());
        } else {
            PrinterListTab.getInstance();
        }
        if (showAdvancedTab) {
            this.tabbedPane.add(DirectorSettings.getUIStrings().getString("AdvancedSettingsTabLabel"), AdvancedSettingsTab.getInstance());
        } else {
            AdvancedSettingsTab.getInstance();
        }
        if (showUILanguageTab) {
            this.tabbedPane.add(DirectorSettings.getUIStrings().getString("UILanguageTabLabel"), UILanguageTab.getInstance());
        } else {
            UILanguageTab.getInstance();
        }
        // Runs only after every tab singleton has been created, whether or not its tab is shown.
        AdvancedSettingsTab.getInstance().refreshSelection();
        Container container = this.getContentPane();
        container.add(this.tabbedPane, "Center");
        container.add(this.createButtonPanel(), "South");
        // A serial number that passes verification opens on the printers tab, otherwise on the
        // import tab. JTabbedPane rejects a component it does not contain with an
        // IllegalArgumentException, which the empty catch absorbs when that tab is disabled.
        if (SerialNumber.verify(this.serialNumber)) {
            try {
                this.tabbedPane.setSelectedComponent(PrinterListTab.getInstance());
            }
            catch (Throwable throwable) {
            }
        } else {
            try {
                this.tabbedPane.setSelectedComponent(ImportSettingsTab.getInstance());
            }
            catch (Throwable throwable) {
            }
        }
        // Added last so that setting the initial selection above does not notify the listener.
        this.tabbedPane.addChangeListener(new SettingsDialogChangeListener(this));
    }

    /**
     * Refreshes the buttons and enabled states of the import, advanced and UI-language tabs from
     * their current contents.
     */
    final void commitTabs() {
        ImportSettingsTab.getInstance().updateButtons();
        AdvancedSettingsTab.getInstance().refresh();
        UILanguageTab.getInstance().updateEnabledState();
    }

    /**
     * Called from closeDialog after the baseline is reloaded, so the advanced tab reacts to the
     * stored security values.
     */
    private void refreshAdvancedTab() {
        AdvancedSettingsTab.getInstance().onSecurityChanged();
    }

    /**
     * Rebuilds every tab from the given settings, re-evaluates which tabs are shown and repacks
     * while keeping the window's current size. The personality is passed to the service control
     * first, and each tab is reset before it receives the new values.
     */
    public void updateDialog(DirectorSettings directorSettings) {
        DirectorServiceControl.getInstance().handlePersonality(directorSettings.personality);
        ImportSettingsTab.getInstance().refresh();
        PrinterListTab.getInstance().rebuild();
        AdvancedSettingsTab.getInstance().resetTabs();
        UILanguageTab.getInstance().reload();
        ImportSettingsTab.getInstance().displaySettings(directorSettings);
        PrinterListTab.getInstance().loadSettings(directorSettings);
        AdvancedSettingsTab.getInstance().apply(directorSettings);
        UILanguageTab.getInstance().applySettings(directorSettings);
        this.updateTabVisibility(directorSettings);
        // The window is hidden while it is packed and resized, and made visible again at the end,
        // so callers such as cancel see it re-shown.
        instance.setVisible(false);
        // Packing recomputes the layout for the new tab set; enforceWindowSize is applied to the
        // packed size, and the earlier size is restored so the user's sizing is kept.
        Dimension dimension = instance.getSize();
        this.pack();
        UIUtilities.enforceWindowSize(instance.getSize(), instance);
        instance.setSize(dimension);
        instance.setVisible(true);
    }

    /**
     * Brings the pane into line with the four enable flags. Re-adding appends at the end, so a tab
     * switched off and back on moves to the last position.
     */
    private void updateTabVisibility(DirectorSettings directorSettings) {
        if (directorSettings.enableImportTab) {
            this.addTab(DirectorSettings.getUIStrings().getString("ImportSettingsTabLabel"), ImportSettingsTab.getInstance());
        } else {
            this.removeTab(ImportSettingsTab.getInstance());
        }
        if (directorSettings.enablePrintersTab) {
            this.addTab(DirectorSettings.getUIStrings().getString("PrintersTabLabel"), PrinterListTab.getInstance());
        } else {
            this.removeTab(PrinterListTab.getInstance());
        }
        if (directorSettings.enableAdvancedTab) {
            this.addTab(DirectorSettings.getUIStrings().getString("AdvancedSettingsTabLabel"), AdvancedSettingsTab.getInstance());
        } else {
            this.removeTab(AdvancedSettingsTab.getInstance());
        }
        if (directorSettings.enableUILanguageTab) {
            this.addTab(DirectorSettings.getUIStrings().getString("UILanguageTabLabel"), UILanguageTab.getInstance());
        } else {
            this.removeTab(UILanguageTab.getInstance());
        }
    }

    /**
     * Finds the component among the pane's children by identity. It returns true only if the
     * component was present and removed, and false if it was absent or removal threw.
     */
    private boolean removeTab(Component component) {
        synchronized (this.tabbedPane) {
            Component[] componentArray = this.tabbedPane.getComponents();
            for (Component element : componentArray) {
                if (element != component) continue;
                try {
                    this.tabbedPane.remove(component);
                    return true;
                }
                catch (Throwable throwable) {
                    Logger.log(Level.FINER, "Unexpected problem removing a tab: " + component.getName());
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Idempotent: if the component is already a child, nothing is added. It returns true in both
     * cases. The add itself runs after the synchronized scan.
     */
    private boolean addTab(String title, Component component) {
        synchronized (this.tabbedPane) {
            Component[] componentArray = this.tabbedPane.getComponents();
            for (Component element : componentArray) {
                if (element == component) {
                    return true;
                }
            }
        }
        this.tabbedPane.add(title, component);
        return true;
    }

    /**
     * Opens the help page for the selected tab with the current locale appended. For example, the
     * printers tab under locale en_US opens printersHelpURL + "?userLang=en_US". The advanced tab
     * opens its own help, and any other selection opens nothing.
     */
    final void showHelp() {
        Component component = this.tabbedPane.getSelectedComponent();
        if (component.equals(PrinterListTab.getInstance())) {
            UIUtilities.openUrl(this.printersHelpURL + "?userLang=" + AppEnvironment.getLocale().toString());
        } else if (component.equals(ImportSettingsTab.getInstance())) {
            UIUtilities.openUrl(this.importSettingsURL + "?userLang=" + AppEnvironment.getLocale().toString());
        } else if (component.equals(AdvancedSettingsTab.getInstance())) {
            AdvancedSettingsTab.getInstance().openHelp();
        } else if (component.equals(UILanguageTab.getInstance())) {
            UIUtilities.openUrl(this.uiLanguageURL + "?userLang=" + AppEnvironment.getLocale().toString());
        }
    }

    /**
     * Each of these prompts returns true only for YES; NO or closing the prompt returns false, and
     * the caller then leaves the dialog open.
     */
    private boolean promptRestartDirector() {
        return JOptionPane.showOptionDialog(this, DirectorSettings.getUIStrings().getString("DirectorMustRestartPrompt"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) == JOptionPane.YES_OPTION;
    }

    private boolean promptRestartCore() {
        return JOptionPane.showOptionDialog(this, DirectorSettings.getUIStrings().getString("DirectorCoreMustRestartPrompt"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) == JOptionPane.YES_OPTION;
    }

    private boolean promptStopUI() {
        return JOptionPane.showOptionDialog(this, DirectorSettings.getUIStrings().getString("DirectorUIMustStopPrompt"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) == JOptionPane.YES_OPTION;
    }

    /**
     * Starts from a fresh load of the stored settings and lets each tab write its edits over it,
     * so fields no tab owns keep their stored values. Load failures are handled as in
     * loadSettings.
     */
    DirectorSettings collectSettings() {
        Logger.log(Level.FINER, "This is DirectorSettings.collectSettings().");
        DirectorSettings directorSettings = new DirectorSettings();
        try {
            directorSettings.load();
        }
        catch (ConfigKeyException ex) {
            JOptionPane.showMessageDialog(this, AppEnvironment.getErrorMessage("ConfigReadErr").toString(), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
            Logger.log(Level.FINER, ex.getMessage(), ex);
            AppEnvironment.shutdown(false);
        }
        catch (Throwable throwable) {
            AppEnvironment.shutdown(false);
        }
        Logger.log(Level.FINER, "... initial load of settings done.");
        ImportSettingsTab.getInstance().collectSettings(directorSettings);
        AdvancedSettingsTab.getInstance().collect(directorSettings);
        PrinterListTab.getInstance().saveSettings(directorSettings);
        UILanguageTab.getInstance().collectSettings(directorSettings);
        Logger.log(Level.FINER, "... DirectorSettings.collectSettings() is completing.");
        return directorSettings;
    }

    /**
     * Republishes the Director's own server record (a null destination) with a MODIFY action, but
     * only when the new settings carry a serial number. Pending state is saved before the bind and
     * reverted after it, whatever the result. Any nonzero bind status makes the method return
     * false.
     */
    public boolean modifyDirectorBinding(DirectorSettings oldSettings, DirectorSettings newSettings) {
        if (newSettings.isSerialNumberSet()) {
            SettingsSession settingsSession = new SettingsSession();
            settingsSession.savePending();
            int bindStatus = this.bindDestination(null, newSettings, "MODIFY", false);
            settingsSession.revertPending();
            if (bindStatus != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Binds, rebinds or unbinds each printer whose settings changed. Only the type "Printer" (any
     * case) is handled; other types return false. It returns true unless the user cancels all or a
     * serial-number move fails.
     */
    public boolean rebindDestinationList(DirectorSettings oldSettings, DirectorSettings newSettings, String destinationType) {
        Logger.log(Level.FINE, "This is rebindDestinationList()");
        if (destinationType.equalsIgnoreCase("Printer")) {
            Logger.log(Level.FINER, "Rebinding destinations using newSettings.directorSerialNumber: " + newSettings.directorSerialNumber);
            int bindStatus = 2;
            ArrayList<Printer> printers = null;
            if (destinationType.equalsIgnoreCase("Printer")) {
                // Iterates over a copy, so the iterator's removals and additions leave
                // newSettings.printerList unchanged, although the bound flags set below still
                // reach the shared Printer objects.
                printers = new ArrayList<Printer>();
                printers.addAll(newSettings.printerList);
            }
            if (printers == null) {
                return true;
            }
            ListIterator<Printer> listIterator = printers.listIterator();
            if (listIterator == null) {
                return true;
            }
            boolean rebindFailed = false;
            SettingsSession settingsSession = new SettingsSession();
            // Pending state is saved before the loop and reverted on every exit path below,
            // whether the loop succeeds, is cancelled or fails.
            settingsSession.savePending();
            while (listIterator.hasNext()) {
                BoundDestination boundDestination = listIterator.next();
                // The registry decides per printer name whether old and new settings differ enough
                // to need a bind; unchanged printers are skipped.
                if (!this.session.needsRebind(boundDestination.sollavikName, oldSettings, newSettings)) {
                    Logger.log(Level.FINER, "No need to rebind destination with name: " + boundDestination.sollavikName);
                    continue;
                }
                Logger.log(Level.FINER, "Rebinding a destination with name: " + boundDestination.sollavikName);
                Logger.log(Level.FINER, "The destination bind state is currently: " + boundDestination.bound);
                // A changed serial number means unbinding from the old Director and binding to the new one.
                boolean serialNumberChanged = false;
                if (!newSettings.directorSerialNumber.equals(oldSettings.directorSerialNumber) && newSettings.isSerialNumberSet() && oldSettings.isSerialNumberSet()) {
                    serialNumberChanged = true;
                }
                // Action selection for a printer: unbound gives ADD and already bound gives
                // MODIFY. A missing new serial number or a changed one overrides both with DELETE.
                // For example, a bound printer whose serial moves from one set value to another is
                // first unbound with DELETE.
                String action = "ADD";
                if (boundDestination.bound) {
                    action = "MODIFY";
                }
                if (!newSettings.isSerialNumberSet() || serialNumberChanged) {
                    action = "DELETE";
                }
                bindStatus = 2;
                // The reference comparison works only because action is always assigned one of
                // these literals.
                if (action == "DELETE") {
                    // Unbinding uses the old settings, so the request carries the serial number
                    // the printer was bound under; on success the printer leaves the working copy.
                    bindStatus = this.bindDestination(boundDestination, oldSettings, action, true);
                    if (bindStatus == 0) {
                        listIterator.remove();
                    }
                } else {
                    bindStatus = this.bindDestination(boundDestination, newSettings, action, true);
                }
                // After a serial-change DELETE succeeds, the printer is bound to the new serial
                // with ADD. ListIterator.add inserts before the next element, so the loop does not
                // visit it again. A failed ADD sets rebindFailed and the loop carries on.
                if (bindStatus == 0 && serialNumberChanged) {
                    action = "ADD";
                    bindStatus = this.bindDestination(boundDestination, newSettings, action, true);
                    if (bindStatus == 0) {
                        listIterator.add((Printer)boundDestination);
                    } else {
                        rebindFailed = true;
                    }
                }
                // On success the printer is marked bound, unless the final action was DELETE.
                // After a serial-change ADD the action is "ADD", so that printer ends up bound.
                if (bindStatus == 0) {
                    if (action == "DELETE") continue;
                    boundDestination.bound = true;
                    continue;
                }
                // Status 2 (cancel for this printer) reports and moves to the next printer. Status
                // 1 falls through here, because bindDestination has already shown its error.
                if (bindStatus == 2) {
                    JOptionPane.showMessageDialog(this, DirectorSettings.getUIStrings().getString("BindCancelled"), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
                    continue;
                }
                // Status 3 (cancel all) stops the whole pass, reverts pending state and returns
                // false.
                if (bindStatus != 3) continue;
                JOptionPane.showMessageDialog(this, DirectorSettings.getUIStrings().getString("BindAllCancelled"), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
                settingsSession.revertPending();
                return false;
            }
            // When any serial-change ADD failed, the printers tab is reloaded from newSettings and
            // selected so the user sees the result, and the method returns false.
            if (rebindFailed) {
                JOptionPane.showMessageDialog(this, DirectorSettings.getUIStrings().getString("RebindFailurePrompt"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
                PrinterListTab.getInstance().loadSettings(newSettings);
                this.tabbedPane.setSelectedComponent(PrinterListTab.getInstance());
                settingsSession.revertPending();
                return false;
            }
            settingsSession.revertPending();
            return true;
        }
        return false;
    }

    /**
     * Validates the tabs in a fixed order and stops at the first failure; only a printers-tab
     * failure switches to that tab.
     */
    private boolean validateTabs() {
        if (!PrinterListTab.getInstance().validateZeroConfSettings()) {
            this.tabbedPane.setSelectedComponent(PrinterListTab.getInstance());
            return false;
        }
        if (!AdvancedSettingsTab.getInstance().validateSettings()) {
            return false;
        }
        if (!ImportSettingsTab.getInstance().validateInput()) {
            return false;
        }
        if (!UILanguageTab.getInstance().validateInput()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the user confirms using the well-known port with YES.
     */
    boolean confirmWellKnownPort() {
        return JOptionPane.showOptionDialog(this, DirectorSettings.getUIStrings().getString("ConfirmWellKnownPortUsed"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) == JOptionPane.YES_OPTION;
    }

    /**
     * ORs the restart checks of the listener, SSL, proxy and print valet tabs against the old
     * settings; personality and UI language are fixed at false here. The individual flags are
     * logged only when the result is true.
     */
    private boolean checkCoreRestartRequired(DirectorSettings oldSettings, DirectorSettings newSettings) {
        boolean personalityRestart = false;
        boolean listenerRestart = ListenerCommunicationTab.getInstance().requiresRestart(oldSettings);
        boolean sslRestart = DirectorSSLTab.getInstance().hasChanges(oldSettings);
        boolean proxyRestart = DirectorProxyTab.getInstance().requiresRestart(oldSettings);
        boolean printValetRestart = PrintValetTab.getInstance().requiresRestart(oldSettings);
        boolean uiLanguageRestart = false;
        boolean coreRestartRequired = personalityRestart || listenerRestart || sslRestart || proxyRestart || printValetRestart || uiLanguageRestart;
        if (coreRestartRequired) {
            Logger.log(Level.FINER, "coreRestartRequired - ");
            Logger.log(Level.FINER, "personalityRestart: " + personalityRestart);
            Logger.log(Level.FINER, "listenerRestart: " + listenerRestart);
            Logger.log(Level.FINER, "sslRestart: " + sslRestart);
            Logger.log(Level.FINER, "proxyRestart: " + proxyRestart);
            Logger.log(Level.FINER, "printValetRestart: " + printValetRestart);
            Logger.log(Level.FINER, "uiLanguageRestart: " + uiLanguageRestart);
        }
        return coreRestartRequired;
    }

    /**
     * Only a UI-language change requires the UI to restart; the other flags stay false and are
     * kept only so the log lines match the core check.
     */
    private boolean checkUIRestartRequired(DirectorSettings oldSettings, DirectorSettings newSettings) {
        boolean personalityRestart = false;
        boolean listenerRestart = false;
        boolean sslRestart = false;
        boolean proxyRestart = false;
        boolean printValetRestart = false;
        boolean uiLanguageRestart = UILanguageTab.getInstance().isChanged(oldSettings);
        boolean uiRestartRequired = personalityRestart || listenerRestart || sslRestart || proxyRestart || printValetRestart || uiLanguageRestart;
        if (uiRestartRequired) {
            Logger.log(Level.FINER, "uiRestartRequired - ");
            Logger.log(Level.FINER, "personalityRestart: " + personalityRestart);
            Logger.log(Level.FINER, "listenerRestart: " + listenerRestart);
            Logger.log(Level.FINER, "sslRestart: " + sslRestart);
            Logger.log(Level.FINER, "proxyRestart: " + proxyRestart);
            Logger.log(Level.FINER, "printValetRestart: " + printValetRestart);
            Logger.log(Level.FINER, "uiLanguageRestart: " + uiLanguageRestart);
        }
        return uiRestartRequired;
    }

    /**
     * OK handler. It validates, asks about restarts, handles printers left without a serial
     * number, republishes the server binding and rebinds printers. It then saves, flushes, applies
     * or restarts, and closes. Any failure or refusal before saving returns with the dialog still
     * open and nothing saved.
     */
    public void applyChanges() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The session captures original and edited settings and a changed flag when it is
        // constructed; all later checks use this one snapshot.
        SettingsSession settingsSession = new SettingsSession();
        if (!this.validateTabs()) {
            this.setCursor(Cursor.getDefaultCursor());
            return;
        }
        boolean coreRestartRequired = this.checkCoreRestartRequired(settingsSession.originalSettings, settingsSession.editedSettings);
        boolean uiRestartRequired = this.checkUIRestartRequired(settingsSession.originalSettings, settingsSession.editedSettings);
        boolean bothRestartsRequired = coreRestartRequired && uiRestartRequired;
        // One prompt is shown: the Director restart prompt when both restarts are needed, the core
        // prompt for core only, or the stop-UI prompt for UI only. Declining any of them leaves
        // the dialog open.
        if (bothRestartsRequired) {
            if (!this.promptRestartDirector()) {
                this.setCursor(Cursor.getDefaultCursor());
                return;
            }
        } else if (coreRestartRequired) {
            if (!this.promptRestartCore()) {
                this.setCursor(Cursor.getDefaultCursor());
                return;
            }
        } else if (uiRestartRequired && !this.promptStopUI()) {
            this.setCursor(Cursor.getDefaultCursor());
            return;
        }
        // With no change and no restart there is nothing to save. The queue monitor's printer list
        // is refreshed if the monitor is running, the zero-conf listener is restarted in the
        // background, and the dialog closes.
        if (!settingsSession.changed && !coreRestartRequired && !uiRestartRequired) {
            this.setCursor(Cursor.getDefaultCursor());
            if (DirectorServiceControl.getInstance().isQueueMonitorRunning()) {
                DirectorServiceControl.getInstance().updateQueueMonitorPrinterList();
            }
            ZeroConfManager.startListenerInBackground();
            this.close();
            return;
        }
        // Clearing the serial number while printers remain requires their jobs to be purged first.
        // Declining the prompt, or any nonzero result from removeAllJobs, leaves the dialog open
        // without saving.
        if (!settingsSession.editedSettings.isSerialNumberSet() && settingsSession.editedSettings.printerList.size() > 0) {
            this.setCursor(Cursor.getDefaultCursor());
            int result = JOptionPane.showOptionDialog(this, DirectorSettings.getUIStrings().getString("MustUnbindDestinationsFirst"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
            result = this.removeAllJobs(settingsSession.originalSettings.printerList);
            if (result != 0) {
                return;
            }
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        // A change to a critical setting republishes the server binding before anything is saved,
        // so a failed or cancelled bind leaves the stored settings untouched.
        if (settingsSession.editedSettings.criticalSettingChanged(settingsSession.originalSettings) && !this.modifyDirectorBinding(settingsSession.originalSettings, settingsSession.editedSettings)) {
            this.setCursor(Cursor.getDefaultCursor());
            return;
        }
        // Printer rebinding runs only when the registry reports it is needed, and a false result
        // aborts before the save.
        if (this.session.rebindRequired(settingsSession.originalSettings, settingsSession.editedSettings) && !this.rebindDestinationList(settingsSession.originalSettings, settingsSession.editedSettings, "Printer")) {
            this.setCursor(Cursor.getDefaultCursor());
            return;
        }
        // A plain Exception from saving is reported and the dialog stays open. Any other Throwable
        // shuts the application down.
        try {
            settingsSession.saveSettings();
        }
        catch (Exception exception) {
            Logger.log(Level.SEVERE, "Encountered exception saving settings: " + exception.getMessage(), exception);
            this.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(this, exception.toString(), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        catch (Throwable throwable) {
            AppEnvironment.shutdown(false);
        }
        // Flushes after a successful save so the store is written before any restart or in-process
        // apply.
        ConfigManager.getStore().flush();
        boolean stopUI = false;
        // For a core restart, only the first matching reason is logged, even when several tabs
        // changed. Otherwise the new settings are applied in process and the queue monitor's
        // printer list is refreshed if it is running.
        if (coreRestartRequired) {
            if (ListenerCommunicationTab.getInstance().requiresRestart(settingsSession.originalSettings)) {
                Logger.log(Level.FINE, "Director Service restart required due to ListenerCommunicationTab changes.");
            } else if (DirectorSSLTab.getInstance().hasChanges(settingsSession.originalSettings)) {
                Logger.log(Level.FINE, "Director Service restart required due to DirectorSSLTab changes.");
            } else if (DirectorProxyTab.getInstance().requiresRestart(settingsSession.originalSettings)) {
                Logger.log(Level.FINE, "Director Service restart due to DirectorProxyTab changes.");
            } else if (PrintValetTab.getInstance().requiresRestart(settingsSession.originalSettings)) {
                Logger.log(Level.FINE, "Director Service restart required due to PrintValetTab changes.");
            }
            this.restartService();
        } else {
            SettingsFactory.createSettings().applySettings();
            if (DirectorServiceControl.getInstance().isQueueMonitorRunning()) {
                DirectorServiceControl.getInstance().updateQueueMonitorPrinterList();
            }
        }
        // stopUI only becomes true when the UI must restart, so closeDialog(true) shuts the
        // application down instead of just closing the dialog.
        if (uiRestartRequired || stopUI) {
            stopUI = true;
            if (UILanguageTab.getInstance().isChanged(settingsSession.originalSettings)) {
                Logger.log(Level.FINE, "UI Restart required due to UILanguageTab changes.");
            } else {
                Logger.log(Level.FINE, "UI Restart required due to Director Service restart.");
            }
        }
        // closeDialog(true) shuts the application down; with false it only disposes the dialog.
        this.setCursor(Cursor.getDefaultCursor());
        this.closeDialog(stopUI);
    }

    /**
     * Purges jobs for each destination in turn and stops at the first status 1, 2 or 3. It returns
     * the last status seen, which is 0 for an empty collection. For example, if the second of
     * three printers returns 3, the third is never processed and the result is 3.
     */
    private int removeAllJobs(Collection<? extends BoundDestination> collection) {
        int status = 0;
        for (BoundDestination destination : collection) {
            Logger.log(Level.FINE, "About to remove print jobs for: " + destination.sollavikName);
            // Goes through the singleton rather than this, which is the same object while the
            // dialog is open.
            status = DirectorSettingsDialog.getInstance().removeDestinationJobs(destination);
            if (status == 1) {
                Logger.log(Level.FINE, "Could not remove jobs for: " + destination.sollavikName);
                break;
            }
            if (status == 2 || status == 3) {
                Logger.log(Level.FINE, "Remove jobs for: " + destination.sollavikName + " was cancelled.");
                break;
            }
            if (status != 0) continue;
            Logger.log(Level.FINE, "Successfully removed jobs for: " + destination.sollavikName);
        }
        return status;
    }

    /**
     * Runs one bind transaction for a destination and retries while the server's message class is
     * "1" or "2". It returns 0 on success, 2 or 3 when the credentials dialog reports cancel or
     * cancel all, and 1 when a failure ends the retries. A successful non-DELETE bind also updates
     * the destination's stored record.
     */
    public int bindDestination(Destination destination, DirectorSettings directorSettings, String action, boolean displayCancelAllButton) {
        String installMethod = null;
        BoundDestination boundDestination = null;
        String actionText = null;
        String message;
        // A null destination means the Director's own server settings are being published.
        if (destination == null) {
            message = DirectorSettings.getUIStrings().getString("ConfiguringServerMessage");
            // The server placeholder gets an empty name, so its transactions are stored under ""
            // in the session; the failure path removes the same key.
            destination = new FocusServer();
            destination.sollavikName = "";
            installMethod = "SERVER";
        } else {
            if (action.equals("ADD")) {
                actionText = DirectorSettings.getUIStrings().getString("BindingPrinterMessage");
            } else if (action.equals("DELETE")) {
                actionText = DirectorSettings.getUIStrings().getString("UnbindingPrinterMessage");
            } else if (action.equals("MODIFY")) {
                actionText = DirectorSettings.getUIStrings().getString("RebindingPrinterMessage");
            }
            // The progress text is the action's label followed by the name. For example, ADD on a
            // printer named P1 shows the binding label followed by "P1...".
            message = actionText + destination.sollavikName + "...";
            // Only printers get an install method and a bound flag to update; other destination
            // types keep a null install method.
            if (destination instanceof Printer) {
                boundDestination = (BoundDestination)destination;
                installMethod = "LPR";
            }
        }
        BindPrinterTransaction transaction;
        do {
            // Credentials from an earlier successful transaction for the same name are reused, so
            // the user is only asked once per destination while the dialog is open.
            Credentials credentials = this.session.getTransaction(destination.sollavikName);
            // On the dialog's first lookup, the configured administrator ID and password are tried
            // unless checkDefaultAdmin accepts them. firstGo is cleared either way, so later binds
            // fall through to the credentials dialog.
            if (credentials == null && this.firstGo) {
                if (!Credentials.checkDefaultAdmin(directorSettings.administratorID, directorSettings.administratorPassword)) {
                    credentials = new Credentials(directorSettings.administratorID, directorSettings.administratorPassword);
                }
                this.firstGo = false;
            }
            if (credentials == null) {
                // The credentials dialog reports its outcome in buttonPressed: 1 supplies
                // credentials, while 2 and 3 become this method's return value without any
                // transaction being sent.
                MembershipInfoDialog membershipInfoDialog = new MembershipInfoDialog(this, destination.sollavikName, displayCancelAllButton);
                membershipInfoDialog.setVisible(true);
                if (membershipInfoDialog.buttonPressed == 1) {
                    credentials = membershipInfoDialog.getCredentials();
                }
                if (membershipInfoDialog.buttonPressed == 2) {
                    return 2;
                }
                if (membershipInfoDialog.buttonPressed == 3) {
                    return 3;
                }
            }
            Logger.log(Level.FINEST, "Launching PTSBindPrinter with directorSerialNumber: " + directorSettings.directorSerialNumber);
            Logger.log(Level.FINEST, "Launching PTSBindPrinter with rsaPublicKey: " + directorSettings.rsaPublicKeyString);
            Logger.log(Level.FINEST, "Launching PTSBindPrinter with encryptinPolicy: " + directorSettings.encryptionPolicy);
            String printerId = destination.getPrinterId();
            // A new transaction is built on every pass, carrying the Director's serial number and
            // key data, the action, and the destination's printing options.
            transaction = new BindPrinterTransaction();
            transaction.setPrinterId(printerId);
            transaction.setDirectorSerialNumber(directorSettings.directorSerialNumber);
            transaction.setCredentials(credentials);
            transaction.setRsaPublicKey(directorSettings.rsaPublicKeyString);
            transaction.setRsaPrivateKey(directorSettings.rsaPrivateKeyString);
            transaction.setRsaPrivateKeyFormat(directorSettings.rsaPrivateKeyFormat);
            transaction.setRsaKeyPairTimestamp(directorSettings.rsaKeyPairTimestamp);
            transaction.setEncryptionPolicy(directorSettings.encryptionPolicy);
            transaction.setEncryptionAlgorithmID(directorSettings.encryptionAlgorithmID);
            transaction.setAction(action);
            transaction.setInstallMethod(installMethod);
            transaction.setPrivacyPrintingScheme(destination.privacyPrintingScheme);
            transaction.setAnonymityLevel(destination.anonymityLevel);
            transaction.setDuplexing(destination.duplexing);
            transaction.setColour(destination.isColour);
            InProgressDialog inProgressDialog = new InProgressDialog(this, message);
            BindPrinterTask bindPrinterTask = new BindPrinterTask(inProgressDialog, transaction);
            // The task is submitted before the progress dialog is shown, and the wait is bounded
            // by the absolute value of the task's timeout. An interruption is ignored, and the
            // status is read anyway.
            AsynchronousDispatcher.getInstance().submit(bindPrinterTask, true);
            inProgressDialog.setVisible(true);
            try {
                bindPrinterTask.join(Math.abs(bindPrinterTask.getTimeout()));
            }
            catch (InterruptedException interruptedException) {
            }
            if (bindPrinterTask.getStatus() != 3) {
                Logger.log(Level.FINE, "Task: " + bindPrinterTask.getName() + " with ID: " + bindPrinterTask.getTaskID() + " exiting with status: " + bindPrinterTask.getStatus());
            }
            // Status 3 is the task's success code here, as it is for the job-removal tasks below.
            if (bindPrinterTask.getStatus() == 3) {
                Logger.log(Level.FINER, "Bind Transaction completed successfully.");
                // A successful DELETE skips all record updates, but it still records the
                // credentials and the transaction below.
                if (!action.equals("DELETE")) {
                    if (boundDestination != null) {
                        boundDestination.bound = true;
                    }
                    String crsVendorSeed = null;
                    if (transaction.getCrsVendorSeed() != null) {
                        // The returned seed is turned into a String and later back into bytes with
                        // the platform default charset.
                        crsVendorSeed = new String(transaction.getCrsVendorSeed());
                    }
                    String sollavikNumber = transaction.getSollavikNumber();
                    String sollavikName = transaction.getSollavikName();
                    // For an ADD, the server may report a sollavik number that an existing
                    // printer already holds. That printer takes the name the server returned, and
                    // a warning is shown if its old name differs.
                    if (action.equals("ADD")) {
                        Logger.log(Level.FINER, "doBind() is handling the ADD request.");
                        Logger.log(Level.FINER, "doBind() is about to refresh the PrinterList...");
                        // The printers tab's list is matched to the settings list by printer ID,
                        // so each visited printer takes the device from its settings entry. The
                        // loop stops at the first printer holding the returned number. For
                        // example, printer "A" holding the number comes back named "B": the
                        // warning shows Old ID A and New ID B, and the record is replaced under
                        // "A".
                        List<Printer> list = PrinterListTab.getInstance().getPrinters();
                        Logger.log(Level.FINER, "... PrinterList refresh complete.");
                        Map<String, Printer> map = this.indexPrinters(directorSettings.printerList);
                        for (Printer printer : list) {
                            Destination settingsEntry = map.get(printer.getPrinterId());
                            if (settingsEntry != null) {
                                printer.device = settingsEntry.device;
                            }
                            if (!printer.sollavikNumber.equals(sollavikNumber)) continue;
                            String duplicateMessage = null;
                            if (!printer.sollavikName.equals(sollavikName)) {
                                duplicateMessage = DirectorSettings.getUIStrings().getString("DuplicateSollavikNumber") + "\n\nOld ID: " + printer.sollavikName + "\n\nNew ID: " + transaction.getSollavikName();
                            } else if (!destination.sollavikName.equals(printer.sollavikName)) {
                                duplicateMessage = DirectorSettings.getUIStrings().getString("ResolvedDuplicateErr") + "\n\n" + printer.sollavikName;
                            }
                            if (duplicateMessage != null) {
                                JOptionPane.showMessageDialog(this, duplicateMessage, AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
                            }
                            String oldName = printer.sollavikName;
                            printer.sollavikName = transaction.getSollavikName();
                            if (crsVendorSeed != null) {
                                printer.setCrsVendorSeed(crsVendorSeed.getBytes());
                            }
                            try {
                                Director.getInstance().replaceDestination(oldName, printer);
                            }
                            catch (Throwable throwable) {
                            }
                            break;
                        }
                        Logger.log(Level.FINER, "... doBind() ADD handling completed.");
                    }
                    // The bound destination then takes its device from the settings entry with the
                    // same printer ID, plus the returned seed, number and name, each only when the
                    // server supplied one.
                    Destination settingsEntry = this.findInList(directorSettings.printerList, destination);
                    if (settingsEntry != null) {
                        destination.device = settingsEntry.device;
                    }
                    if (crsVendorSeed != null) {
                        destination.setCrsVendorSeed(crsVendorSeed.getBytes());
                    }
                    if (sollavikNumber != null) {
                        destination.sollavikNumber = sollavikNumber;
                    }
                    if (sollavikName != null) {
                        // On a rename, the record is replaced under its old name so the stored
                        // entry follows the new name; otherwise it is replaced under the current
                        // name. Replacement failures are ignored in every branch.
                        if (!destination.sollavikName.equals(sollavikName)) {
                            String oldName = destination.sollavikName;
                            destination.sollavikName = sollavikName;
                            try {
                                Director.getInstance().replaceDestination(oldName, destination);
                            }
                            catch (Throwable throwable) {
                            }
                        } else {
                            try {
                                Director.getInstance().replaceDestination(destination.sollavikName, destination);
                            }
                            catch (Throwable throwable) {
                            }
                        }
                    } else {
                        try {
                            Director.getInstance().replaceDestination(destination.sollavikName, destination);
                        }
                        catch (Throwable throwable) {
                        }
                    }
                }
                // The credentials that worked are copied into the security tab and the settings so
                // that saving keeps them. The transaction is stored under the possibly renamed
                // destination for reuse by later binds.
                SecurityTab.getInstance().setAdministratorID(credentials.username);
                SecurityTab.getInstance().setAdministratorPassword(credentials.password);
                directorSettings.administratorID = credentials.username;
                directorSettings.administratorPassword = credentials.password;
                this.session.putTransaction(destination.sollavikName, transaction);
                return 0;
            }
            Logger.log(Level.FINE, "Bind Transaction completed but FAILED.");
            String errorMessage;
            // An empty status message from the task is replaced by a generic error, chosen by
            // whether the server record or a destination was being published.
            if (bindPrinterTask.getStatusMessage().equals("")) {
                if (destination instanceof FocusServer) {
                    errorMessage = DirectorSettings.getUIStrings().getString("UnableToPublishServerSettingsErr");
                } else {
                    errorMessage = DirectorSettings.getUIStrings().getString("UnableToModifyDestinationInfoErr");
                }
            } else {
                errorMessage = bindPrinterTask.getStatusMessage();
            }
            JOptionPane.showMessageDialog(this, errorMessage, AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
            Logger.log(Level.FINE, "PTS Transaction failed, message class is: " + transaction.getMessageClass());
            // Message class "1" drops the stored transaction for this name, the server's "" or the
            // destination's name, before the retry that the loop condition triggers. A failed
            // printer bind always marks the printer unbound.
            if (destination instanceof FocusServer) {
                if (transaction.getMessageClass().equals("1")) {
                    this.session.removeTransaction("");
                }
            } else {
                if (transaction.getMessageClass().equals("1")) {
                    this.session.removeTransaction(destination.sollavikName);
                }
                boundDestination.bound = false;
            }
        } while (transaction.getMessageClass().equals("1") || transaction.getMessageClass().equals("2"));
        return 1;
    }

    /**
     * Builds a printer-ID map for matching in bindDestination. The passed list is sorted in place,
     * so the caller's printer list order changes. With duplicate IDs the later entry after sorting
     * wins, and a null list gives an empty map.
     */
    private Map<String, Printer> indexPrinters(List<Printer> list) {
        HashMap<String, Printer> hashMap = new HashMap<String, Printer>();
        if (list != null) {
            Collections.sort(list);
            for (Printer printer : list) {
                hashMap.put(printer.getPrinterId(), printer);
            }
        }
        return hashMap;
    }

    /**
     * Returns the first destination whose printer ID equals the given one, or null when none
     * matches or the collection is empty.
     */
    private Destination findInList(Collection<? extends Destination> collection, Destination destination) {
        Logger.log(Level.FINER, "This is findInList().");
        String printerId = destination.getPrinterId();
        for (Destination candidate : collection) {
            if (candidate.getPrinterId().equals(printerId)) {
                Logger.log(Level.FINER, "... findInList() is returning.");
                return candidate;
            }
        }
        Logger.log(Level.FINER, "... findInList() is returning.");
        return null;
    }

    /**
     * Removes one job by ID through an asynchronous task while a progress dialog parented to the
     * singleton is shown. It returns the task status, where callers treat 3 as success.
     */
    int removePrintJob(String jobId, boolean checkBeforeRemove) {
        Logger.log(Level.FINER, "This is doRemovePrintJobTask... setting up to remove job: " + jobId);
        String message = DirectorSettings.getUIStrings().getString("RemovingRequestMessage") + jobId + DirectorSettings.getUIStrings().getString("PleaseWaitMessage");
        InProgressDialog inProgressDialog = new InProgressDialog(DirectorSettingsDialog.getInstance(), message);
        RemovePrintJobTask removePrintJobTask = new RemovePrintJobTask(inProgressDialog, jobId, checkBeforeRemove);
        AsynchronousDispatcher.getInstance().submit(removePrintJobTask, true);
        inProgressDialog.setVisible(true);
        try {
            removePrintJobTask.join(Math.abs(removePrintJobTask.getTimeout()));
        }
        catch (InterruptedException interruptedException) {
        }
        if (removePrintJobTask.getStatus() != 3) {
            Logger.log(Level.FINE, "Task: " + removePrintJobTask.getName() + " with ID: " + removePrintJobTask.getTaskID() + " exiting with status: " + removePrintJobTask.getStatus());
        }
        return removePrintJobTask.getStatus();
    }

    /**
     * Same flow as removePrintJob, but for a batch of IDs in one task; removeDestinationJobs falls
     * back to single removals when the batch status is not 3.
     */
    int removePrintJobIds(String[] jobIds, boolean checkBeforeRemove) {
        Logger.log(Level.FINER, "This is doRemovePrintJobTask... setting up to remove several jobs, count: " + jobIds.length);
        String message = DirectorSettings.getUIStrings().getString("WorkingPleaseWaitMessage");
        InProgressDialog inProgressDialog = new InProgressDialog(DirectorSettingsDialog.getInstance(), message, false, true);
        RemovePrintJobTask removePrintJobTask = new RemovePrintJobTask(inProgressDialog, jobIds, checkBeforeRemove);
        AsynchronousDispatcher.getInstance().submit(removePrintJobTask, true);
        inProgressDialog.setVisible(true);
        try {
            removePrintJobTask.join(Math.abs(removePrintJobTask.getTimeout()));
        }
        catch (InterruptedException interruptedException) {
        }
        if (removePrintJobTask.getStatus() != 3) {
            Logger.log(Level.FINE, "Task: " + removePrintJobTask.getName() + " with ID: " + removePrintJobTask.getTaskID() + " exiting with status: " + removePrintJobTask.getStatus());
        }
        return removePrintJobTask.getStatus();
    }

    /**
     * Undoes pending printer binds when edits are discarded, using the session to tell bound
     * printers from pending adds. It returns true if any printer was bound, unbound or saved,
     * which tells cancel to revert pending state. Bind results are not checked, and a failed save
     * shuts down with the error.
     */
    private boolean restoreDestinations(DirectorSettings oldSettings, DirectorSettings newSettings, String destinationType) {
        if (destinationType == null) {
            return false;
        }
        Collection<? extends Destination> oldDestinations = null;
        Collection<? extends Destination> newDestinations = null;
        if (destinationType.equalsIgnoreCase("Printer")) {
            newDestinations = newSettings.printerList;
            oldDestinations = oldSettings.printerList;
            SettingsSession settingsSession = new SettingsSession();
            settingsSession.savePending();
            boolean touched = false;
            for (Destination destination : oldDestinations) {
                Destination destination1 = this.findInList(newDestinations, destination);
                // An old printer missing from the edited list is bound again with ADD under the
                // old settings and saved as not being removed.
                if (destination1 == null) {
                    touched = true;
                    this.bindDestination(destination, oldSettings, "ADD", false);
                    destination.setBeingRemoved(false);
                    try {
                        Logger.log(Level.FINER, "Restoring old destination with name: " + destination.sollavikName);
                        Logger.log(Level.FINER, "Old destination class is: " + destination.getClass().getName());
                        Director.getInstance().saveDestination(destination);
                        continue;
                    }
                    catch (Throwable throwable) {
                        AppEnvironment.shutdownWithError(false, throwable);
                        continue;
                    }
                }
                // An old printer whose last recorded action is not ADD is rebound with MODIFY
                // under the old settings, so its published data returns to the old values.
                if (this.isBound(destination.sollavikName)) {
                    touched = true;
                    this.bindDestination(destination, oldSettings, "MODIFY", false);
                    destination.setBeingRemoved(false);
                    try {
                        Logger.log(Level.FINER, "Modifying old destination with name: " + destination.sollavikName);
                        Logger.log(Level.FINER, "Old destination class is: " + destination.getClass().getName());
                        Director.getInstance().saveDestination(destination);
                        continue;
                    }
                    catch (Throwable throwable) {
                        AppEnvironment.shutdownWithError(false, throwable);
                        continue;
                    }
                }
                // An old printer whose last recorded action is ADD has its edited copy flagged as
                // being removed. The old record is saved and then unbound with DELETE.
                if (!this.isPendingAdd(destination.sollavikName)) continue;
                touched = true;
                destination1.setBeingRemoved(true);
                try {
                    Director.getInstance().saveDestination(destination);
                }
                catch (Throwable throwable) {
                    AppEnvironment.shutdownWithError(false, throwable);
                }
                this.bindDestination(destination, oldSettings, "DELETE", false);
            }
            // Printers present only in the edited list are flagged, saved and unbound with DELETE
            // under the new settings.
            for (Destination destination : newDestinations) {
                if (this.findInList(oldDestinations, destination) != null) continue;
                touched = true;
                destination.setBeingRemoved(true);
                try {
                    Director.getInstance().saveDestination(destination);
                }
                catch (Throwable throwable) {
                    AppEnvironment.shutdownWithError(false, throwable);
                }
                this.bindDestination(destination, newSettings, "DELETE", false);
            }
            settingsSession.revertPending();
            return touched;
        }
        return false;
    }

    /**
     * Both checks read the last recorded action for the name. A stored MODIFY makes isBound true;
     * a stored ADD makes isPendingAdd true; with no transaction both are false.
     */
    private boolean isBound(String name) {
        return this.session.hasTransaction(name) && !this.session.getTransactionEntry(name).getAction().equals("ADD");
    }

    private boolean isPendingAdd(String name) {
        return this.session.hasTransaction(name) && this.session.getTransactionEntry(name).getAction().equals("ADD");
    }

    /**
     * Discards edits. With a read-only store it only closes. With no differences from the
     * baseline, it saves the baseline, flushes, restarts the zero-conf listener and closes.
     * Otherwise it asks the user; a NO answer returns false and keeps the dialog open. A YES
     * undoes printer binds, restores the baseline, reapplies it and closes.
     */
    public boolean cancel() {
        if (!ConfigManager.getStore().isReadOnly()) {
            int answer;
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Logger.log(Level.FINER, "This is DirectorSettingsDialog.cancel()..");
            SettingsSession settingsSession = new SettingsSession();
            DirectorSettings editedSettings = settingsSession.editedSettings;
            // Edits are compared against the static baseline with equals, so an edit reverted by
            // hand in a tab counts as no change.
            if (editedSettings.equals(settings)) {
                try {
                    settings.save();
                }
                catch (Throwable throwable) {
                }
                try {
                    ConfigManager.getStore().flush();
                }
                catch (Throwable throwable) {
                }
                this.setCursor(Cursor.getDefaultCursor());
                ZeroConfManager.startListenerInBackground();
                this.close();
                return true;
            }
            this.setCursor(Cursor.getDefaultCursor());
            answer = JOptionPane.showOptionDialog(this, DirectorSettings.getUIStrings().getString("DiscardChangePrompt"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
            if (answer != JOptionPane.YES_OPTION) {
                return false;
            }
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Pending state is reverted only when restoreDestinations touched a printer. A plain
            // Exception reports a read error and keeps the dialog open, while any other Throwable
            // shuts down.
            if (this.restoreDestinations(settings, editedSettings, "Printer")) {
                try {
                    settingsSession.revertPending();
                }
                catch (Exception exception) {
                    Logger.log(Level.SEVERE, "Encountered exception reverting destination lists: " + exception.getMessage());
                    this.setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(this, AppEnvironment.getErrorMessage("ConfigReadErr").toString(), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                catch (Throwable throwable) {
                    AppEnvironment.shutdown(false);
                }
            }
            try {
                settings.save();
            }
            catch (Throwable throwable) {
            }
            try {
                ConfigManager.getStore().flush();
            }
            catch (Throwable throwable) {
            }
            // updateDialog reloads the tabs from the baseline and shows the window again; the
            // close that follows hides and disposes it.
            this.updateDialog(settings);
            SettingsFactory.createSettings().applySettings();
            this.setCursor(Cursor.getDefaultCursor());
        }
        this.close();
        return true;
    }

    /**
     * Builds a new session to capture the current edits and reports whether they differ from the
     * baseline; it has no other effect.
     */
    public boolean hasUnsavedChanges() {
        SettingsSession settingsSession = new SettingsSession();
        return !settingsSession.editedSettings.equals(settings);
    }

    public void close() {
        this.closeDialog(false);
    }

    /**
     * With shutdown the application exits and the dialog is only hidden. Otherwise the store is
     * flushed and the baseline reloaded, with failures ignored, and the advanced tab is refreshed.
     * The window is then disposed, and the tab singletons are detached so a new pane can hold
     * them. Finally instance is cleared and the service control is told the dialog closed.
     */
    public void closeDialog(boolean shutdown) {
        this.doUpdate = false;
        this.setVisible(false);
        if (shutdown) {
            AppEnvironment.shutdown(true);
        } else {
            try {
                ConfigManager.getStore().flush();
            }
            catch (Throwable throwable) {
            }
            try {
                settings.load();
            }
            catch (Throwable throwable) {
            }
            this.refreshAdvancedTab();
            this.dispose();
            this.tabbedPane.removeAll();
            this.tabbedPane = null;
            instance = null;
            DirectorServiceControl.getInstance().settingsDialogHasClosed();
        }
    }

    /**
     * Standalone entry point that builds or reuses the singleton and shows it.
     */
    public static void main(String[] args) {
        DirectorSettingsDialog.getInstance().setVisible(true);
    }

    /**
     * WINDOW_CLOSING is routed to cancel and not passed to the superclass, so DISPOSE_ON_CLOSE
     * does not run. If the user declines to discard, the window stays open.
     */
    @Override
    protected void processWindowEvent(WindowEvent windowEvent) {
        if (windowEvent.getID() == WindowEvent.WINDOW_CLOSING) {
            this.cancel();
        } else {
            super.processWindowEvent(windowEvent);
        }
    }

    /**
     * Purges the queued jobs that belong to one destination after the user confirms. Each matching
     * job is first removed or deleted directly by its state, then the whole batch goes to a
     * removal task, with a job-by-job fallback. It returns 0 when no job remains, 3 when the user
     * declines, and 1 otherwise. A missing document list counts as nothing to purge.
     */
    public int removeDestinationJobs(Destination destination) {
        int remaining = 0;
        List<DocumentInfo> list = null;
        try {
            list = Director.getInstance().getDocumentList();
        }
        catch (Throwable throwable) {
            AppEnvironment.shutdown(false);
        }
        if (list == null) {
            return 0;
        }
        Logger.log(Level.FINER, "docList.size() is: " + list.size());
        // Jobs are kept when the destination matches their ID; for example, ten queued jobs with
        // three matching leave a list of three.
        if (list.size() > 0) {
            List<DocumentInfo> matchingJobs = new ArrayList<DocumentInfo>();
            for (DocumentInfo documentInfo : list) {
                if (destination.matchesPrinter(documentInfo.sollavikID)) {
                    Logger.log(Level.FINEST, "located a job to be processed, id: " + documentInfo.jobId);
                    matchingJobs.add(documentInfo);
                    continue;
                }
                Logger.log(Level.FINEST, "docInfo.sollavikID is: " + documentInfo.sollavikID + ", but destination is: " + destination.sollavikName);
            }
            list = new ArrayList<DocumentInfo>(matchingJobs);
        }
        Logger.log(Level.FINER, "Filtered by printerName, docList.size() is: " + list.size());
        if (list.size() > 0) {
            Logger.log(Level.FINER, "Located: " + list.size() + " jobs to be purged.");
            DirectorSettingsDialog.getInstance().setCursor(Cursor.getDefaultCursor());
            if (JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("PrintJobsMustBeRemoved"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) != JOptionPane.YES_OPTION) {
                return 3;
            }
            // Fixed at true, so the direct pass below always runs and the batch and single removal
            // tasks both receive true.
            boolean checkBeforeRemove = true;
            DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (checkBeforeRemove) {
                for (DocumentInfo documentInfo : list) {
                    if (documentInfo == null) {
                        Logger.log(Level.FINER, "Document info is null?!");
                        continue;
                    }
                    Logger.log(Level.FINER, "Processing a job with ID: " + documentInfo.jobId);
                    Logger.log(Level.FINER, "DirectorSettingsDialog is considering whether to delete job: " + documentInfo.jobId);
                    // Jobs whose status is F go to removeJob and those whose status is B go to
                    // deleteJob; any other job is left for the removal tasks. A failing call shuts
                    // the application down.
                    if (documentInfo.isStatusF()) {
                        Logger.log(Level.FINER, "DirectorSettingsDialog is trying to remove job: " + documentInfo.jobId);
                        try {
                            Director.getInstance().removeJob(documentInfo.jobId);
                            continue;
                        }
                        catch (Throwable throwable) {
                            AppEnvironment.shutdown(false);
                            continue;
                        }
                    }
                    if (documentInfo.isStatusB()) {
                        Logger.log(Level.FINER, "DirectorSettingsDialog is trying to delete job: " + documentInfo.jobId);
                        try {
                            Director.getInstance().deleteJob(documentInfo.jobId);
                            continue;
                        }
                        catch (Throwable throwable) {
                            AppEnvironment.shutdown(false);
                            continue;
                        }
                    }
                    Logger.log(Level.FINER, "DirectorSettingsDialog did not try to delete job: " + documentInfo.jobId);
                }
            }
            int remainingJobs = 0;
            // Job IDs are passed to the batch task as decimal strings; for example, job 42 becomes
            // "42".
            String[] jobIds = new String[list.size()];
            int index = 0;
            for (DocumentInfo documentInfo : list) {
                String id = String.valueOf(documentInfo.jobId);
                jobIds[index++] = id;
            }
            // If the batch removal did not complete, fall back to removing the jobs one at a time.
            if (this.removePrintJobIds(jobIds, checkBeforeRemove) != 3) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    DocumentInfo documentInfo = list.get(i);
                    if (documentInfo == null) {
                        Logger.log(Level.FINER, "Document info is null?!");
                    } else {
                        Logger.log(Level.FINER, "Processing a job with ID: " + documentInfo.jobId);
                        String jobId = "";
                        try {
                            jobId = Integer.toString(documentInfo.jobId);
                        }
                        catch (NumberFormatException numberFormatException) {
                        }
                        catch (Exception exception) {
                            Logger.log(Level.FINER, exception.getMessage(), exception);
                        }
                        Logger.log(Level.FINER, "DirectorSettingsDialog is about to remove job: " + jobId);
                        if (jobId != null && jobId.length() != 0) {
                            // A single removal counts as done only when its task returns status 3;
                            // any other status counts the job as remaining and asks the user what
                            // to do.
                            if (this.removePrintJob(jobId, checkBeforeRemove) == 3) {
                                Logger.log(Level.FINER, "RemovePrintJobTask completed successfully.");
                            } else {
                                ++remainingJobs;
                                DirectorSettingsDialog.getInstance().setCursor(Cursor.getDefaultCursor());
                                int answer = JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("UnableToRemovePrintJob"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
                                DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                // YES retries the same job by stepping i back and uncounting it;
                                // NO leaves the job counted and moves on; CANCEL stops the loop
                                // with the count kept. Closing the prompt is neither NO nor
                                // CANCEL, so it also retries.
                                if (answer != JOptionPane.NO_OPTION) {
                                    if (answer == JOptionPane.CANCEL_OPTION) break;
                                    // Retry the same job.
                                    --i;
                                    --remainingJobs;
                                }
                            }
                        }
                    }
                }
            }
            // Any remaining job shows an error naming the destination and makes the method return
            // 1.
            if (remainingJobs > 0) {
                remaining += remainingJobs;
                Logger.log(Level.FINER, "At least one job remains for destination with name: " + destination.sollavikName);
                DirectorSettingsDialog.getInstance().setCursor(Cursor.getDefaultCursor());
                JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("UnableToRemovePrinter") + "\n\n" + destination.sollavikName, AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
                DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        }
        DirectorSettingsDialog.getInstance().setCursor(Cursor.getDefaultCursor());
        return remaining == 0 ? 0 : 1;
    }

    /**
     * Defers the restart to the environment's busy dialog, parented to this window.
     */
    public void restartService() {
        AppEnvironment.showBusyDialog(this);
    }

    /**
     * Any exception or error raised while painting is swallowed, so a paint failure never
     * propagates to the event dispatch thread.
     */
    @Override
    public void paint(Graphics graphics) {
        try {
            super.paint(graphics);
        }
        catch (Exception exception) {
        }
        catch (Throwable throwable) {
        }
    }

}
