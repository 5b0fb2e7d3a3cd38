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

public class DirectorSettingsDialog
extends JDialog {
    public static final long serialVersionUID = 1L;
    private static DirectorSettingsDialog instance;
    public String printersHelpURL;
    public String importSettingsURL;
    public String uiLanguageURL;
    JTabbedPane tabbedPane;
    TransactionRegistry session;
    private boolean firstGo;
    private String serialNumber;
    private String userLocaleCode;
    boolean doUpdate;
    private static DirectorSettings settings = null;

    public DirectorSettings getSettings() {
        return settings;
    }

    public void setPrintingType(String printingType) {
        DirectorSettingsDialog.settings.printingType = printingType;
    }

    private DirectorSettingsDialog() {
        super(DirectorServiceControl.getInstance(), false);
        this.serialNumber = "NONE";
        this.userLocaleCode = "en_US";
        this.doUpdate = true;
        // settings is static, so it survives after the dialog is disposed. A later instance
        // reloads it instead of replacing it, and keeps references other code may hold.
        if (settings == null) {
            settings = this.loadSettings();
        } else {
            try {
                settings.load();
            }
            catch (Throwable throwable) {
            }
        }
        this.initializeFields();
        AppEnvironment.setLocale(LocaleUtils.toLocale(this.userLocaleCode));
        // 2 is DISPOSE_ON_CLOSE.
        this.setDefaultCloseOperation(2);
    }

    public void showReadOnlyWarning() {
        if (ConfigManager.getStore().isReadOnly()) {
            JOptionPane.showMessageDialog(this, DirectorSettings.getUIStrings().getString("ReadOnlyConfigFileWarning"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Lazily builds the single dialog. The settings are applied to the tabs before the content is
     * laid out, so the pack uses populated tabs.
     */
    public static synchronized DirectorSettingsDialog getInstance() {
        if (instance == null) {
            UIUtilities.installLookAndFeel();
            instance = new DirectorSettingsDialog();
            // 64 is the window-event mask. It lets processWindowEvent see the close request.
            instance.enableEvents(64);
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
     * Any failure to load settings shuts the application down. A config-key error first shows a
     * read-error message.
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
        this.printersHelpURL = AppEnvironment.getInstance().getHelpUrl() + "adding_to_printers_tab.htm";
        this.importSettingsURL = AppEnvironment.getInstance().getHelpUrl() + "importSettings.htm";
        this.uiLanguageURL = AppEnvironment.getInstance().getHelpUrl() + "uiLanguage.htm";
        this.serialNumber = ServerSettings.getSerialNumber();
        this.userLocaleCode = ServerSettings.getUserLocaleCode();
    }

    private void applySettingsToTabs(DirectorSettings directorSettings) {
        AdvancedSettingsTab.getInstance().apply(directorSettings);
        PrinterListTab.getInstance().loadSettings(directorSettings);
        ImportSettingsTab.getInstance().displaySettings(directorSettings);
        UILanguageTab.getInstance().applySettings(directorSettings);
    }

    public void selectTab(Component component) {
        this.tabbedPane.setSelectedComponent(component);
    }

    private JPanel createButtonPanel() {
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new BoxLayout(jPanel, 0));
        jPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        Dimension dimension = new Dimension(70, 25);
        Insets insets = new Insets(2, 0, 2, 0);
        JButton jButton = new JButton(DirectorSettings.getUIStrings().getString("OKButtonLabel"));
        jButton.setPreferredSize(dimension);
        jButton.setMargin(insets);
        JButton jButton2 = new JButton(DirectorSettings.getUIStrings().getString("CancelButtonLabel"));
        jButton2.setPreferredSize(dimension);
        jButton2.setMargin(insets);
        JButton jButton3 = new JButton(DirectorSettings.getUIStrings().getString("HelpButtonLabel"));
        jButton3.setPreferredSize(dimension);
        jButton3.setMargin(insets);
        jPanel.add(Box.createHorizontalGlue());
        jPanel.add(jButton);
        jPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        jPanel.add(jButton2);
        jPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        jPanel.add(jButton3);
        jButton.addActionListener(new HelpButtonListener(this));
        // A read-only store disables the first button.
        if (ConfigManager.getStore().isReadOnly()) {
            jButton.setEnabled(false);
        }
        jButton2.addActionListener(new ApplyButtonListener(this));
        jButton3.addActionListener(new DirectorSettingsActionListener(this));
        return jPanel;
    }

    private void buildContent() {
        this.setTitle(DirectorSettings.getUIStrings().getString("SettingsDialogTitle"));
        this.tabbedPane = new JTabbedPane();
        boolean bl = true;
        boolean bl2 = true;
        boolean bl3 = true;
        // Only the UI Language tab is hidden by default when its flag cannot be read.
        boolean bl4 = false;
        try {
            bl = ConfigManager.getStore().getBoolean(ConfigSettings.enableImportTab);
            bl2 = ConfigManager.getStore().getBoolean(ConfigSettings.enablePrintersTab);
            bl3 = ConfigManager.getStore().getBoolean(ConfigSettings.enableAdvancedTab);
            bl4 = ConfigManager.getStore().getBoolean(ConfigSettings.enableUILanguageTab);
        }
        catch (Throwable throwable) {
        }
        // Tabs that are hidden are still created so their singletons exist.
        if (bl) {
            this.tabbedPane.add(DirectorSettings.getUIStrings().getString("ImportSettingsTabLabel"), ImportSettingsTab.getInstance());
        } else {
            ImportSettingsTab.getInstance();
        }
        if (bl2) {
            this.tabbedPane.add(DirectorSettings.getUIStrings().getString("PrintersTabLabel"), PrinterListTab.getInstance());
        } else {
            PrinterListTab.getInstance();
        }
        if (bl3) {
            this.tabbedPane.add(DirectorSettings.getUIStrings().getString("AdvancedSettingsTabLabel"), AdvancedSettingsTab.getInstance());
        } else {
            AdvancedSettingsTab.getInstance();
        }
        if (bl4) {
            this.tabbedPane.add(DirectorSettings.getUIStrings().getString("UILanguageTabLabel"), UILanguageTab.getInstance());
        } else {
            UILanguageTab.getInstance();
        }
        AdvancedSettingsTab.getInstance().refreshSelection();
        Container container = this.getContentPane();
        container.add(this.tabbedPane, "Center");
        container.add(this.createButtonPanel(), "South");
        // A valid serial number opens on the Printers tab, otherwise on the Import tab. The
        // selection errors are ignored because the chosen tab may not have been added.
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
        this.tabbedPane.addChangeListener(new SettingsDialogChangeListener(this));
    }

    final void commitTabs() {
        ImportSettingsTab.getInstance().updateButtons();
        AdvancedSettingsTab.getInstance().refresh();
        UILanguageTab.getInstance().updateEnabledState();
    }

    private void refreshAdvancedTab() {
        AdvancedSettingsTab.getInstance().onSecurityChanged();
    }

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
        // The dialog is hidden while it is repacked, and then its previous size is restored, so
        // reapplying settings does not change its size on screen.
        instance.setVisible(false);
        Dimension dimension = instance.getSize();
        this.pack();
        UIUtilities.enforceWindowSize(instance.getSize(), instance);
        instance.setSize(dimension);
        instance.setVisible(true);
    }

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
     * Returns true only if the component was present and removed, so the call is harmless when the
     * tab is already gone.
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
     * Adds the tab only if it is absent, so repeated visibility updates do not create duplicates.
     * It always returns true.
     */
    private boolean addTab(String string, Component component) {
        synchronized (this.tabbedPane) {
            Component[] componentArray = this.tabbedPane.getComponents();
            for (Component element : componentArray) {
                if (element == component) {
                    return true;
                }
            }
        }
        this.tabbedPane.add(string, component);
        return true;
    }

    /**
     * Opens the help page for the selected tab, with the current locale appended as userLang. The
     * Advanced tab opens its own help.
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
     * Starts from the stored settings and lets each tab overwrite its fields, so settings that no
     * tab touches keep their stored values.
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
     * Publishes the Director's own server settings with a MODIFY, using a null destination, but
     * only when a serial number is set. It returns false when that bind does not succeed.
     */
    public boolean modifyDirectorBinding(DirectorSettings directorSettings, DirectorSettings directorSettings2) {
        if (directorSettings2.isSerialNumberSet()) {
            SettingsSession settingsSession = new SettingsSession();
            settingsSession.savePending();
            int n = this.bindDestination(null, directorSettings2, "MODIFY", false);
            settingsSession.revertPending();
            if (n != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebinds each printer whose binding the session says needs updating. It returns false if the
     * user cancels all, or if moving a printer to a new serial number fails. The destination type
     * must be "Printer"; any other value returns false.
     */
    public boolean rebindDestinationList(DirectorSettings directorSettings, DirectorSettings directorSettings2, String string) {
        Logger.log(Level.FINE, "This is rebindDestinationList()");
        if (string.equalsIgnoreCase("Printer")) {
            Logger.log(Level.FINER, "Rebinding destinations using newSettings.directorSerialNumber: " + directorSettings2.directorSerialNumber);
            int n = 2;
            Object object = null;
            ArrayList<Printer> arrayList = null;
            if (string.equalsIgnoreCase("Printer")) {
                arrayList = new ArrayList<Printer>();
                arrayList.addAll(directorSettings2.printerList);
            }
            if (arrayList == null) {
                return true;
            }
            ListIterator<Printer> listIterator = arrayList.listIterator();
            if (listIterator == null) {
                return true;
            }
            boolean bl = false;
            SettingsSession settingsSession = new SettingsSession();
            settingsSession.savePending();
            while (listIterator.hasNext()) {
                BoundDestination boundDestination = (BoundDestination)listIterator.next();
                // Printers the session considers unchanged between the old and new settings are
                // skipped, so no transaction is sent for them.
                if (!this.session.needsRebind(boundDestination.sollavikName, directorSettings, directorSettings2)) {
                    Logger.log(Level.FINER, "No need to rebind destination with name: " + boundDestination.sollavikName);
                    continue;
                }
                Logger.log(Level.FINER, "Rebinding a destination with name: " + boundDestination.sollavikName);
                Logger.log(Level.FINER, "The destination bind state is currently: " + boundDestination.bound);
                // A changed serial number means unbinding from the old Director and binding to the new one.
                boolean bl2 = false;
                if (!directorSettings2.directorSerialNumber.equals(directorSettings.directorSerialNumber) && directorSettings2.isSerialNumberSet() && directorSettings.isSerialNumberSet()) {
                    bl2 = true;
                }
                String string2 = "ADD";
                if (boundDestination.bound) {
                    string2 = "MODIFY";
                }
                // A cleared serial number unbinds the printer. A changed serial number also
                // unbinds it first, using the old settings; the ADD step below then binds it again
                // with the new settings.
                if (!directorSettings2.isSerialNumberSet() || bl2) {
                    string2 = "DELETE";
                }
                n = 2;
                // The reference comparison works only because string2 is always assigned one of
                // these literals.
                if (string2 == "DELETE") {
                    n = this.bindDestination(boundDestination, directorSettings, string2, true);
                    if (n == 0) {
                        listIterator.remove();
                    }
                } else {
                    n = this.bindDestination(boundDestination, directorSettings2, string2, true);
                }
                // The ADD half of a serial-number move runs only after the DELETE succeeded. If it
                // fails, the loop records the failure and continues, and the user is told after
                // the loop.
                if (n == 0 && bl2) {
                    string2 = "ADD";
                    n = this.bindDestination(boundDestination, directorSettings2, string2, true);
                    if (n == 0) {
                        // ListIterator.add inserts the printer just before the cursor, so the
                        // iteration does not visit it again.
                        listIterator.add((Printer)boundDestination);
                    } else {
                        bl = true;
                    }
                }
                if (n == 0) {
                    if (string2 == "DELETE") continue;
                    boundDestination.bound = true;
                    continue;
                }
                // Status 2 cancels only this printer. Status 3 aborts the whole rebind, after
                // reverting the pending session state.
                if (n == 2) {
                    JOptionPane.showMessageDialog(this, DirectorSettings.getUIStrings().getString("BindCancelled"), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
                    continue;
                }
                if (n != 3) continue;
                JOptionPane.showMessageDialog(this, DirectorSettings.getUIStrings().getString("BindAllCancelled"), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
                settingsSession.revertPending();
                return false;
            }
            if (bl) {
                JOptionPane.showMessageDialog(this, DirectorSettings.getUIStrings().getString("RebindFailurePrompt"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
                PrinterListTab.getInstance().loadSettings(directorSettings2);
                this.tabbedPane.setSelectedComponent(PrinterListTab.getInstance());
                settingsSession.revertPending();
                return false;
            }
            settingsSession.revertPending();
            return true;
        }
        return false;
    }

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

    boolean confirmWellKnownPort() {
        return JOptionPane.showOptionDialog(this, DirectorSettings.getUIStrings().getString("ConfirmWellKnownPortUsed"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) == JOptionPane.YES_OPTION;
    }

    /**
     * Only the listener, SSL, proxy and Print Valet tabs can require a core restart. The other
     * flags are fixed at false.
     */
    private boolean checkCoreRestartRequired(DirectorSettings directorSettings, DirectorSettings directorSettings2) {
        boolean bl = false;
        boolean bl2 = ListenerCommunicationTab.getInstance().requiresRestart(directorSettings);
        boolean bl3 = DirectorSSLTab.getInstance().hasChanges(directorSettings);
        boolean bl4 = DirectorProxyTab.getInstance().requiresRestart(directorSettings);
        boolean bl5 = PrintValetTab.getInstance().requiresRestart(directorSettings);
        boolean bl6 = false;
        boolean bl7 = bl || bl2 || bl3 || bl4 || bl5 || bl6;
        if (bl7) {
            Logger.log(Level.FINER, "coreRestartRequired - ");
            Logger.log(Level.FINER, "personalityRestart: " + bl);
            Logger.log(Level.FINER, "listenerRestart: " + bl2);
            Logger.log(Level.FINER, "sslRestart: " + bl3);
            Logger.log(Level.FINER, "proxyRestart: " + bl4);
            Logger.log(Level.FINER, "printValetRestart: " + bl5);
            Logger.log(Level.FINER, "uiLanguageRestart: " + bl6);
        }
        return bl7;
    }

    /**
     * Only a UI language change requires the UI to restart.
     */
    private boolean checkUIRestartRequired(DirectorSettings directorSettings, DirectorSettings directorSettings2) {
        boolean bl = false;
        boolean bl2 = false;
        boolean bl3 = false;
        boolean bl4 = false;
        boolean bl5 = false;
        boolean bl6 = UILanguageTab.getInstance().isChanged(directorSettings);
        boolean bl7 = bl || bl2 || bl3 || bl4 || bl5 || bl6;
        if (bl7) {
            Logger.log(Level.FINER, "uiRestartRequired - ");
            Logger.log(Level.FINER, "personalityRestart: " + bl);
            Logger.log(Level.FINER, "listenerRestart: " + bl2);
            Logger.log(Level.FINER, "sslRestart: " + bl3);
            Logger.log(Level.FINER, "proxyRestart: " + bl4);
            Logger.log(Level.FINER, "printValetRestart: " + bl5);
            Logger.log(Level.FINER, "uiLanguageRestart: " + bl6);
        }
        return bl7;
    }

    /**
     * The order here matters: validate, confirm restarts, unbind or remove jobs, update the
     * binding, rebind printers, and only then save. An early return at any step leaves the saved
     * configuration untouched.
     */
    public void applyChanges() {
        this.setCursor(Cursor.getPredefinedCursor(3));
        SettingsSession settingsSession = new SettingsSession();
        if (!this.validateTabs()) {
            this.setCursor(Cursor.getDefaultCursor());
            return;
        }
        boolean bl = this.checkCoreRestartRequired(settingsSession.originalSettings, settingsSession.editedSettings);
        boolean bl2 = this.checkUIRestartRequired(settingsSession.originalSettings, settingsSession.editedSettings);
        // When both the core and the UI need a restart, a single combined prompt is shown instead
        // of two separate ones.
        boolean bl3 = bl && bl2;
        if (bl3) {
            if (!this.promptRestartDirector()) {
                this.setCursor(Cursor.getDefaultCursor());
                return;
            }
        } else if (bl) {
            if (!this.promptRestartCore()) {
                this.setCursor(Cursor.getDefaultCursor());
                return;
            }
        } else if (bl2 && !this.promptStopUI()) {
            this.setCursor(Cursor.getDefaultCursor());
            return;
        }
        // With nothing changed and no restart needed, the dialog closes without saving. The queue
        // monitor list and the ZeroConf listener are still refreshed.
        if (!settingsSession.changed && !bl && !bl2) {
            this.setCursor(Cursor.getDefaultCursor());
            if (DirectorServiceControl.getInstance().isQueueMonitorRunning()) {
                DirectorServiceControl.getInstance().updateQueueMonitorPrinterList();
            }
            ZeroConfManager.startListenerInBackground();
            this.close();
            return;
        }
        // Clearing the serial number while printers remain requires the user to agree, and
        // requires that all jobs for the original printers be removed, before going on. Any
        // nonzero result stops the apply.
        if (!settingsSession.editedSettings.isSerialNumberSet() && settingsSession.editedSettings.printerList.size() > 0) {
            this.setCursor(Cursor.getDefaultCursor());
            int n = JOptionPane.showOptionDialog(this, DirectorSettings.getUIStrings().getString("MustUnbindDestinationsFirst"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
            if (n != JOptionPane.YES_OPTION) {
                return;
            }
            n = this.removeAllJobs(settingsSession.originalSettings.printerList);
            if (n != 0) {
                return;
            }
            this.setCursor(Cursor.getPredefinedCursor(3));
        }
        if (settingsSession.editedSettings.criticalSettingChanged(settingsSession.originalSettings) && !this.modifyDirectorBinding(settingsSession.originalSettings, settingsSession.editedSettings)) {
            this.setCursor(Cursor.getDefaultCursor());
            return;
        }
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
        ConfigManager.getStore().flush();
        boolean bl4 = false;
        if (bl) {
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
        // bl4 only becomes true when the UI must restart, so closeDialog(true) shuts the
        // application down instead of just closing the dialog.
        if (bl2 || bl4) {
            bl4 = true;
            if (UILanguageTab.getInstance().isChanged(settingsSession.originalSettings)) {
                Logger.log(Level.FINE, "UI Restart required due to UILanguageTab changes.");
            } else {
                Logger.log(Level.FINE, "UI Restart required due to Director Service restart.");
            }
        }
        this.setCursor(Cursor.getDefaultCursor());
        this.closeDialog(bl4);
    }

    /**
     * Removes the jobs of each destination in turn and stops at the first failure (1) or cancel (2
     * or 3). It returns the code of the last destination it processed, and 0 when the collection
     * is empty.
     */
    private int removeAllJobs(Collection<? extends BoundDestination> collection) {
        int n = 0;
        for (BoundDestination object : collection) {
            Logger.log(Level.FINE, "About to remove print jobs for: " + object.sollavikName);
            n = DirectorSettingsDialog.getInstance().removeDestinationJobs(object);
            if (n == 1) {
                Logger.log(Level.FINE, "Could not remove jobs for: " + object.sollavikName);
                break;
            }
            if (n == 2 || n == 3) {
                Logger.log(Level.FINE, "Remove jobs for: " + object.sollavikName + " was cancelled.");
                break;
            }
            if (n != 0) continue;
            Logger.log(Level.FINE, "Successfully removed jobs for: " + object.sollavikName);
        }
        return n;
    }

    /**
     * Binds, modifies or unbinds one destination through a bind transaction and returns 0 on
     * success, 1 on failure, 2 if the user cancelled this destination and 3 if the user cancelled
     * all of them. Callers branch on these exact values.
     */
    public int bindDestination(Destination destination, DirectorSettings directorSettings, String string, boolean bl) {
        String string2 = null;
        BoundDestination boundDestination = null;
        String string3 = null;
        String message;
        // A null destination means the Director's own server settings are being published.
        if (destination == null) {
            message = DirectorSettings.getUIStrings().getString("ConfiguringServerMessage");
            destination = new FocusServer();
            destination.sollavikName = "";
            string2 = "SERVER";
        } else {
            if (string.equals("ADD")) {
                string3 = DirectorSettings.getUIStrings().getString("BindingPrinterMessage");
            } else if (string.equals("DELETE")) {
                string3 = DirectorSettings.getUIStrings().getString("UnbindingPrinterMessage");
            } else if (string.equals("MODIFY")) {
                string3 = DirectorSettings.getUIStrings().getString("RebindingPrinterMessage");
            }
            message = string3 + destination.sollavikName + "...";
            if (destination instanceof Printer) {
                boundDestination = (BoundDestination)destination;
                string2 = "LPR";
            }
        }
        BindPrinterTransaction transaction;
        // A failed transaction whose message class is "1" or "2" loops back and prompts for
        // credentials again. Any other class ends the loop and the method returns 1.
        do {
            Credentials credentials = this.session.getTransaction(destination.sollavikName);
            // The administrator ID and password stored in the settings are tried only on the first
            // bind after the dialog is created, and only if they are not the default admin pair.
            // After that, firstGo stays false and credentials come from the session or from the
            // membership prompt.
            if (credentials == null && this.firstGo) {
                if (!Credentials.checkDefaultAdmin(directorSettings.administratorID, directorSettings.administratorPassword)) {
                    credentials = new Credentials(directorSettings.administratorID, directorSettings.administratorPassword);
                }
                this.firstGo = false;
            }
            // If the membership dialog is closed with a button other than 1, 2 or 3, credentials
            // stay null and the transaction is still sent without them.
            if (credentials == null) {
                MembershipInfoDialog membershipInfoDialog = new MembershipInfoDialog(this, destination.sollavikName, bl);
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
            String string4 = destination.getPrinterId();
            transaction = new BindPrinterTransaction();
            transaction.setPrinterId(string4);
            transaction.setDirectorSerialNumber(directorSettings.directorSerialNumber);
            transaction.setCredentials(credentials);
            transaction.setRsaPublicKey(directorSettings.rsaPublicKeyString);
            transaction.setRsaPrivateKey(directorSettings.rsaPrivateKeyString);
            transaction.setRsaPrivateKeyFormat(directorSettings.rsaPrivateKeyFormat);
            transaction.setRsaKeyPairTimestamp(directorSettings.rsaKeyPairTimestamp);
            transaction.setEncryptionPolicy(directorSettings.encryptionPolicy);
            transaction.setEncryptionAlgorithmID(directorSettings.encryptionAlgorithmID);
            transaction.setAction(string);
            transaction.setInstallMethod(string2);
            transaction.setPrivacyPrintingScheme(destination.privacyPrintingScheme);
            transaction.setAnonymityLevel(destination.anonymityLevel);
            transaction.setDuplexing(destination.duplexing);
            transaction.setColour(destination.isColour);
            InProgressDialog inProgressDialog = new InProgressDialog(this, message);
            BindPrinterTask bindPrinterTask = new BindPrinterTask(inProgressDialog, transaction);
            AsynchronousDispatcher.getInstance().submit(bindPrinterTask, true);
            inProgressDialog.setVisible(true);
            try {
                // The task timeout may be negative, so Math.abs makes the join wait a non-negative
                // time. An interrupted wait falls through and the task status decides the outcome.
                bindPrinterTask.join(Math.abs(bindPrinterTask.getTimeout()));
            }
            catch (InterruptedException interruptedException) {
            }
            if (bindPrinterTask.getStatus() != 3) {
                Logger.log(Level.FINE, "Task: " + bindPrinterTask.getName() + " with ID: " + bindPrinterTask.getTaskID() + " exiting with status: " + bindPrinterTask.getStatus());
            }
            // Task status 3 means the task completed. Every other status is handled as a failed
            // bind below.
            if (bindPrinterTask.getStatus() == 3) {
                Logger.log(Level.FINER, "Bind Transaction completed successfully.");
                // A DELETE changes nothing locally. Only the stored administrator credentials and
                // the session transaction are updated.
                if (!string.equals("DELETE")) {
                    if (boundDestination != null) {
                        boundDestination.bound = true;
                    }
                    String string6 = null;
                    if (transaction.getCrsVendorSeed() != null) {
                        string6 = new String(transaction.getCrsVendorSeed());
                    }
                    String string7 = transaction.getSollavikNumber();
                    String string8 = transaction.getSollavikName();
                    // For an ADD, the server may report a sollavik number that an existing
                    // printer already holds. That printer takes the name the server returned, and
                    // a warning is shown if its old name differs.
                    if (string.equals("ADD")) {
                        Logger.log(Level.FINER, "doBind() is handling the ADD request.");
                        Logger.log(Level.FINER, "doBind() is about to refresh the PrinterList...");
                        List<Printer> list = PrinterListTab.getInstance().getPrinters();
                        Logger.log(Level.FINER, "... PrinterList refresh complete.");
                        // Each refreshed printer gets its device copied from the matching entry in
                        // the settings list, matched by printer ID, so refreshing the list does
                        // not lose devices.
                        Map<String, Printer> map = this.indexPrinters(directorSettings.printerList);
                        for (Printer printer : list) {
                            Destination destination3 = map.get(printer.getPrinterId());
                            if (destination3 != null) {
                                printer.device = destination3.device;
                            }
                            if (!printer.sollavikNumber.equals(string7)) continue;
                            String string10 = null;
                            if (!printer.sollavikName.equals(string8)) {
                                string10 = DirectorSettings.getUIStrings().getString("DuplicateSollavikNumber") + "\n\nOld ID: " + printer.sollavikName + "\n\nNew ID: " + transaction.getSollavikName();
                            } else if (!destination.sollavikName.equals(printer.sollavikName)) {
                                string10 = DirectorSettings.getUIStrings().getString("ResolvedDuplicateErr") + "\n\n" + printer.sollavikName;
                            }
                            if (string10 != null) {
                                JOptionPane.showMessageDialog(this, string10, AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
                            }
                            String string11 = printer.sollavikName;
                            printer.sollavikName = transaction.getSollavikName();
                            if (string6 != null) {
                                printer.setCrsVendorSeed(string6.getBytes());
                            }
                            try {
                                Director.getInstance().replaceDestination(string11, printer);
                            }
                            catch (Throwable throwable) {
                            }
                            break;
                        }
                        Logger.log(Level.FINER, "... doBind() ADD handling completed.");
                    }
                    Destination destination2 = this.findInList(directorSettings.printerList, destination);
                    if (destination2 != null) {
                        destination.device = destination2.device;
                    }
                    if (string6 != null) {
                        destination.setCrsVendorSeed(string6.getBytes());
                    }
                    if (string7 != null) {
                        destination.sollavikNumber = string7;
                    }
                    // When the server returns a different name, the destination is replaced under
                    // its old name so the stored entry follows the rename.
                    if (string8 != null) {
                        if (!destination.sollavikName.equals(string8)) {
                            String string12 = destination.sollavikName;
                            destination.sollavikName = string8;
                            try {
                                Director.getInstance().replaceDestination(string12, destination);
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
                // After a successful transaction, the credentials are copied into the Security tab
                // and the settings. They are also recorded in the session under the destination's
                // current name, which may have just been renamed.
                SecurityTab.getInstance().setAdministratorID(credentials.username);
                SecurityTab.getInstance().setAdministratorPassword(credentials.password);
                directorSettings.administratorID = credentials.username;
                directorSettings.administratorPassword = credentials.password;
                this.session.putTransaction(destination.sollavikName, transaction);
                return 0;
            }
            Logger.log(Level.FINE, "Bind Transaction completed but FAILED.");
            String errorMessage;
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
            // A message class of "1" drops the cached session entry, so the next pass of the loop
            // prompts for credentials. The server itself is keyed by the empty name set above.
            if (destination instanceof FocusServer) {
                if (transaction.getMessageClass().equals("1")) {
                    this.session.removeTransaction("");
                }
            } else {
                if (transaction.getMessageClass().equals("1")) {
                    this.session.removeTransaction(destination.sollavikName);
                }
                // Only Printer destinations set boundDestination, so this line relies on a
                // non-server destination being a Printer.
                boundDestination.bound = false;
            }
        } while (transaction.getMessageClass().equals("1") || transaction.getMessageClass().equals("2"));
        return 1;
    }

    /**
     * Sorts the given list in place as a side effect, then indexes it by printer ID. When IDs are
     * duplicated, the last one wins.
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
     * Matches by printer ID and returns the first match, or null.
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
     * Removes one job with a progress dialog and returns the raw task status, where 3 means
     * completed.
     */
    int removePrintJob(String string, boolean bl) {
        Logger.log(Level.FINER, "This is doRemovePrintJobTask... setting up to remove job: " + string);
        String string2 = DirectorSettings.getUIStrings().getString("RemovingRequestMessage") + string + DirectorSettings.getUIStrings().getString("PleaseWaitMessage");
        InProgressDialog inProgressDialog = new InProgressDialog(DirectorSettingsDialog.getInstance(), string2);
        RemovePrintJobTask removePrintJobTask = new RemovePrintJobTask(inProgressDialog, string, bl);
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
     * Removes several jobs in one task and returns the task status. The caller removes them one at
     * a time when the status is not 3.
     */
    int removePrintJobIds(String[] stringArray, boolean bl) {
        Logger.log(Level.FINER, "This is doRemovePrintJobTask... setting up to remove several jobs, count: " + stringArray.length);
        String string = DirectorSettings.getUIStrings().getString("WorkingPleaseWaitMessage");
        InProgressDialog inProgressDialog = new InProgressDialog(DirectorSettingsDialog.getInstance(), string, false, true);
        RemovePrintJobTask removePrintJobTask = new RemovePrintJobTask(inProgressDialog, stringArray, bl);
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
     * Puts the bindings back to match the saved settings when changes are discarded. Printers that
     * were removed are added again, bound ones are modified, pending adds are unbound, and newly
     * added printers are marked as being removed and then unbound. It returns true if any printer
     * was touched.
     */
    private boolean restoreDestinations(DirectorSettings directorSettings, DirectorSettings directorSettings2, String string) {
        if (string == null) {
            return false;
        }
        Collection<? extends Destination> collection = null;
        Collection<? extends Destination> collection2 = null;
        if (string.equalsIgnoreCase("Printer")) {
            collection2 = directorSettings2.printerList;
            collection = directorSettings.printerList;
            SettingsSession settingsSession = new SettingsSession();
            settingsSession.savePending();
            boolean bl = false;
            for (Destination destination : collection) {
                Destination destination1 = this.findInList(collection2, destination);
                if (destination1 == null) {
                    bl = true;
                    this.bindDestination(destination, directorSettings, "ADD", false);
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
                if (this.isBound(destination.sollavikName)) {
                    bl = true;
                    this.bindDestination(destination, directorSettings, "MODIFY", false);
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
                if (!this.isPendingAdd(destination.sollavikName)) continue;
                bl = true;
                // destination1 is the matching entry from the edited list, but the old entry is
                // the one saved. Only the edited entry's being-removed flag changes.
                destination1.setBeingRemoved(true);
                try {
                    Director.getInstance().saveDestination(destination);
                }
                catch (Throwable throwable) {
                    AppEnvironment.shutdownWithError(false, throwable);
                }
                this.bindDestination(destination, directorSettings, "DELETE", false);
            }
            for (Destination destination : collection2) {
                if (this.findInList(collection, destination) != null) continue;
                bl = true;
                destination.setBeingRemoved(true);
                try {
                    Director.getInstance().saveDestination(destination);
                }
                catch (Throwable throwable) {
                    AppEnvironment.shutdownWithError(false, throwable);
                }
                this.bindDestination(destination, directorSettings2, "DELETE", false);
            }
            settingsSession.revertPending();
            return bl;
        }
        return false;
    }

    private boolean isBound(String string) {
        // A printer counts as bound when the session holds a transaction for it whose action is
        // anything other than ADD.
        return this.session.hasTransaction(string) && !this.session.getTransactionEntry(string).getAction().equals("ADD");
    }

    private boolean isPendingAdd(String string) {
        return this.session.hasTransaction(string) && this.session.getTransactionEntry(string).getAction().equals("ADD");
    }

    /**
     * Closes the dialog and discards edits. Unchanged settings are saved and the dialog closes.
     * Changed settings need confirmation, and then the bindings are restored and the saved
     * settings are reapplied. A read-only store skips all of this and just closes.
     */
    public boolean cancel() {
        if (!ConfigManager.getStore().isReadOnly()) {
            int n;
            this.setCursor(Cursor.getPredefinedCursor(3));
            Logger.log(Level.FINER, "This is DirectorSettingsDialog.cancel()..");
            SettingsSession settingsSession = new SettingsSession();
            DirectorSettings directorSettings = settingsSession.editedSettings;
            if (directorSettings.equals(settings)) {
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
            n = JOptionPane.showOptionDialog(this, DirectorSettings.getUIStrings().getString("DiscardChangePrompt"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
            // Any answer other than yes keeps the dialog open and returns false.
            if (n != JOptionPane.YES_OPTION) {
                return false;
            }
            this.setCursor(Cursor.getPredefinedCursor(3));
            if (this.restoreDestinations(settings, directorSettings, "Printer")) {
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
            this.updateDialog(settings);
            SettingsFactory.createSettings().applySettings();
            this.setCursor(Cursor.getDefaultCursor());
        }
        this.close();
        return true;
    }

    public boolean hasUnsavedChanges() {
        SettingsSession settingsSession = new SettingsSession();
        return !settingsSession.editedSettings.equals(settings);
    }

    public void close() {
        this.closeDialog(false);
    }

    /**
     * Passing true shuts the whole application down, which also ends the dialog. Otherwise the
     * store is flushed, the settings are reloaded, and the singleton is cleared, so the next
     * getInstance builds a fresh dialog.
     */
    public void closeDialog(boolean bl) {
        this.doUpdate = false;
        this.setVisible(false);
        if (bl) {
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

    public static void main(String[] stringArray) {
        DirectorSettingsDialog.getInstance().setVisible(true);
    }

    @Override
    protected void processWindowEvent(WindowEvent windowEvent) {
        // 201 is WindowEvent.WINDOW_CLOSING. The close box goes through cancel, so unsaved changes
        // still get the discard prompt.
        if (windowEvent.getID() == 201) {
            this.cancel();
        } else {
            super.processWindowEvent(windowEvent);
        }
    }

    /**
     * Removes every queued job for one destination, after the user confirms. It returns 0 if none
     * remain or there were none, 1 if any could not be removed, and 3 if the user declined.
     */
    public int removeDestinationJobs(Destination destination) {
        int n = 0;
        List<DocumentInfo> list = null;
        try {
            list = Director.getInstance().getDocumentList();
        }
        catch (Throwable throwable) {
            AppEnvironment.shutdown(false);
        }
        // A null job list is treated as having no jobs, so the method returns 0.
        if (list == null) {
            return 0;
        }
        Logger.log(Level.FINER, "docList.size() is: " + list.size());
        if (list.size() > 0) {
            List<DocumentInfo> list2 = new ArrayList<DocumentInfo>();
            for (DocumentInfo documentInfo : list) {
                if (destination.matchesPrinter(documentInfo.sollavikID)) {
                    Logger.log(Level.FINEST, "located a job to be processed, id: " + documentInfo.jobId);
                    list2.add(documentInfo);
                    continue;
                }
                Logger.log(Level.FINEST, "docInfo.sollavikID is: " + documentInfo.sollavikID + ", but destination is: " + destination.sollavikName);
            }
            list = new ArrayList<DocumentInfo>(list2);
        }
        Logger.log(Level.FINER, "Filtered by printerName, docList.size() is: " + list.size());
        int n2 = 0;
        if (list.size() > 0) {
            Logger.log(Level.FINER, "Located: " + list.size() + " jobs to be purged.");
            DirectorSettingsDialog.getInstance().setCursor(Cursor.getDefaultCursor());
            if (JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("PrintJobsMustBeRemoved"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) != JOptionPane.YES_OPTION) {
                return 3;
            }
            boolean bl2 = true;
            DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(3));
            if (bl2) {
                for (DocumentInfo documentInfo : list) {
                    if (documentInfo == null) {
                        Logger.log(Level.FINER, "Document info is null?!");
                        continue;
                    }
                    Logger.log(Level.FINER, "Processing a job with ID: " + documentInfo.jobId);
                    Logger.log(Level.FINER, "DirectorSettingsDialog is considering whether to delete job: " + documentInfo.jobId);
                    // Jobs in status F are removed and jobs in status B are deleted. Jobs in any
                    // other status are only logged here, but they are still included in the batch
                    // below.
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
            int n3 = 0;
            String[] stringArray = new String[list.size()];
            int n4 = 0;
            for (DocumentInfo documentInfo : list) {
                String string = String.valueOf(documentInfo.jobId);
                stringArray[n4++] = string;
            }
            // If the batch removal did not complete, fall back to removing the jobs one at a time.
            if (this.removePrintJobIds(stringArray, bl2) != 3) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    DocumentInfo documentInfo = list.get(i);
                    if (documentInfo == null) {
                        Logger.log(Level.FINER, "Document info is null?!");
                    } else {
                        Logger.log(Level.FINER, "Processing a job with ID: " + documentInfo.jobId);
                        String jobId = "";
                        try {
                            // Integer.toString cannot throw, so jobId is always set here and the
                            // empty check below never skips a job.
                            jobId = Integer.toString(documentInfo.jobId);
                        }
                        catch (NumberFormatException numberFormatException) {
                        }
                        catch (Exception exception) {
                            Logger.log(Level.FINER, exception.getMessage(), exception);
                        }
                        Logger.log(Level.FINER, "DirectorSettingsDialog is about to remove job: " + jobId);
                        if (jobId != null && jobId.length() != 0) {
                            if (this.removePrintJob(jobId, bl2) == 3) {
                                Logger.log(Level.FINER, "RemovePrintJobTask completed successfully.");
                            } else {
                                ++n3;
                                DirectorSettingsDialog.getInstance().setCursor(Cursor.getDefaultCursor());
                                // The user can choose yes to retry, no to skip and count the job
                                // as remaining, or cancel to stop processing further jobs. A
                                // failed job that is retried no longer counts as remaining.
                                int n6 = JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("UnableToRemovePrintJob"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
                                DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(3));
                                if (n6 != JOptionPane.NO_OPTION) {
                                    if (n6 == JOptionPane.CANCEL_OPTION) break;
                                    // Retry the same job.
                                    --i;
                                    --n3;
                                }
                            }
                        }
                    }
                }
            }
            if (n3 > 0) {
                n += n3;
                Logger.log(Level.FINER, "At least one job remains for destination with name: " + destination.sollavikName);
                DirectorSettingsDialog.getInstance().setCursor(Cursor.getDefaultCursor());
                JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("UnableToRemovePrinter") + "\n\n" + destination.sollavikName, AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
                DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(3));
            }
        }
        DirectorSettingsDialog.getInstance().setCursor(Cursor.getDefaultCursor());
        // Any job left over collapses to 1, whatever the count was, for example 2 remaining gives
        // 1.
        return n == 0 ? 0 : 1;
    }

    public void restartService() {
        AppEnvironment.showBusyDialog(this);
    }

    /**
     * All painting errors are ignored, so a failing child component cannot break the dialog's
     * repaint.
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
