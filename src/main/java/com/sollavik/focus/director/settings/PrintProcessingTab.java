/*
 * Builds the print processing page of the director settings dialog as two titled sub-panels
 * stacked vertically. The first covers spooling, the spool directory, history length, job size
 * limit, duplicate and source rules, compression and job references; the second covers retrying
 * and purging failed jobs and purging abandoned ones. loadSettings copies a DirectorSettings
 * object into the controls and saveSettings copies them back, while the update methods enable
 * dependent labels and inputs only when their checkbox allows. validateSettings checks the spool
 * directory and, if the user agrees, creates it. When the config store reports isModified the
 * inputs are disabled, and config notifications push the printing type back into its combo box.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.NewIntegerRangeSpinner;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.util.ConfigListener;
import com.sollavik.focus.common.util.ConfigNotifier;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.util.PathConverter;
import com.sollavik.focus.common.AppEnvironment;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One shared tab is handed out by getInstance, and the tab registers itself with the config store
 * each time it is laid out, which is how update below gets called.
 */
public class PrintProcessingTab extends JPanel implements ConfigListener {
    private static final long serialVersionUID = 1L;
    /**
     * Created lazily by getInstance and never reset, so every caller works with the same tab and
     * the same controls.
     */
    static PrintProcessingTab instance;
    /**
     * These five messages are looked up once, when the class is initialized, so the UI string
     * bundle must be reachable at that point and later changes to it do not reach them; each is
     * handed to the spinner whose value it describes.
     */
    static final String badHistoryLengthError = DirectorSettings.getUIStrings().getString("BadHistoryLengthErr");
    static final String badFailedLengthError = DirectorSettings.getUIStrings().getString("BadFailedLengthErr");
    static final String badRetryLimitError = DirectorSettings.getUIStrings().getString("BadRetryLimitErr");
    static final String badRetryIntervalError = DirectorSettings.getUIStrings().getString("BadRetryIntervalErr");
    static final String badAbandonedLengthError = DirectorSettings.getUIStrings().getString("BadAbandonedLengthErr");

    /**
     * Holds localized print mode texts, not keys: loadSettings and update turn a key into text
     * with getPrintModeText, and saveSettings turns the selected text back with getPrintModeKey.
     */
    JComboBox printingTypeComboBox;

    /**
     * Drives updateSpoolControls, and validateJobDirectory only checks the directory while this
     * box is selected.
     */
    JCheckBox spoolLocallyCheckBox;
    JLabel spoolingDirectoryLabel;
    JTextField directoryTextField;
    JButton browseButton;

    NewIntegerRangeSpinner historySpinner;

    JCheckBox enableMaxJobSizeCheckbox;
    JLabel maxJobSizeLabel;
    NewIntegerRangeSpinner maxJobSizeSpinner;
    JLabel maxJobSizeUnitLabel;

    NewIntegerRangeSpinner failedJobRetryLimitSpinner;
    NewIntegerRangeSpinner failedJobRetryIntervalSpinner;
    JCheckBox enableFailedJobRetryCheckBox;
    JLabel failedRetryLimitLabel;
    JLabel failedRetryIntervalLabel;
    JLabel failedRetryTimeLabel;

    NewIntegerRangeSpinner failedJobPurgeIntervalSpinner;
    JCheckBox enableFailedJobPurgeCheckBox;
    JLabel failedIntervalLabel;
    JLabel failedTimeLabel;

    NewIntegerRangeSpinner abandonedIntervalSpinner;
    JCheckBox enableAbandonedJobPurgeCheckBox;
    JLabel abandonedIntervalLabel;
    JLabel abandonedHoursLabel;

    JCheckBox rejectDuplicateJobsCheckBox;
    JCheckBox acceptFromPWCOnlyCheckBox;
    /**
     * The job reference label and checkbox are disabled by updatePwcOnlyControls while
     * acceptFromPWCOnlyCheckBox is selected, but the checkbox selection is still loaded and saved
     * either way.
     */
    JLabel obtainPTIDIfMissingLabel;
    JCheckBox obtainPTIDIfMissingCheckBox;

    JLabel compressionPolicyLabel;
    /**
     * Holds the fixed strings Never, Optionally and Always, and the selected string itself is what
     * saveSettings stores, so a stored policy must match one of them exactly.
     */
    JComboBox compressionPolicyComboBox;

    /**
     * Builds every component at construction time, so the controls show their built-in defaults
     * until loadSettings is called.
     */
    protected PrintProcessingTab() {
        layoutComponents();
    }

    /**
     * Clears the tab and creates both sub-panels from scratch, which replaces every control field
     * with a new component; any values shown earlier must be loaded again.
     */
    private void layoutComponents() {
        removeAll();
        JPanel jobHandlingPanel = createJobHandlingPanel();
        JPanel spoolPanel = createSpoolPanel();

        jobHandlingPanel.setAlignmentX(LEFT_ALIGNMENT);
        spoolPanel.setAlignmentX(LEFT_ALIGNMENT);

        // This has to follow both panel builders, because each of them calls setLayout(gridBag) on
        // the tab itself; set earlier, the tab would end up with a GridBagLayout instead of the
        // vertical box.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Glue above, between and below the panels shares the spare height, keeping the two panels
        // evenly spaced instead of pinned to the top.
        add(Box.createVerticalGlue());
        add(spoolPanel);
        add(Box.createVerticalGlue());
        add(jobHandlingPanel);
        add(Box.createVerticalGlue());
        ConfigManager.getStore().addListener(this);
    }

    /**
     * The first call constructs the tab and later calls return that same object.
     */
    public static PrintProcessingTab getInstance() {
        if (instance == null) {
            instance = new PrintProcessingTab();
        }
        return instance;
    }

    /**
     * Runs layoutComponents again, so all controls are new objects with default values until
     * loadSettings fills them.
     */
    public void rebuild() {
        layoutComponents();
    }

    /**
     * Creates the spooling controls, gives each a cell in one GridBagLayout and adds them to a new
     * panel. Column 1 holds right-aligned labels, column 2 left-aligned inputs, column 3 unit
     * labels and column 4 the browse button; rows 4 and 5 are left empty. Three rows are added
     * only when a config flag allows it.
     */
    private JPanel createSpoolPanel() {
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        JPanel spoolPanel = new JPanel(gridBag);
        JLabel spoolOnDiskLabel = new JLabel(DirectorSettings.getUIStrings().getString("SpoolPrintJobDataLocallyLabel"));
        spoolLocallyCheckBox = new JCheckBox();
        spoolingDirectoryLabel = new JLabel(DirectorSettings.getUIStrings().getString("PrintSpoolingDirectoryLabel"));
        JLabel maintainHistoryDaysLabel = new JLabel(DirectorSettings.getUIStrings().getString("MaintainJobHistoryLabel"));
        JLabel historyDaysLabel = new JLabel(" " + DirectorSettings.getUIStrings().getString("HoursLabel"));
        JLabel printingTypeLabel = new JLabel(DirectorSettings.getUIStrings().getString("PrintModeLabel"));

        browseButton = new JButton(DirectorSettings.getUIStrings().getString("ElipsesLabel"));
        directoryTextField = new JTextField(35);
        // The shared clipboard popup listener gives the field its right-click copy and paste menu.
        directoryTextField.addMouseListener(ClipboardPopupListener.getInstance());

        printingTypeComboBox = new JComboBox();
        // Both entries are localized texts of the keys Automatic and Manual, and the first one
        // added becomes the initial selection.
        printingTypeComboBox.addItem(LocaleUtils.getPrintModeText("Automatic"));
        printingTypeComboBox.addItem(LocaleUtils.getPrintModeText("Manual"));

        browseButton.setMargin(new Insets(0, 1, 0, 1));
        // The spinner gets the history error text so a bad entry can be reported with it.
        historySpinner = new NewIntegerRangeSpinner(1, 1, 100, 1, badHistoryLengthError);
        historySpinner.addMouseListener(ClipboardPopupListener.getInstance());

        JLabel enableMaxJobSizeLelbel = new JLabel(DirectorSettings.getUIStrings().getString("EnforceJobSizeLimitLabel"));
        enableMaxJobSizeCheckbox = new JCheckBox();
        maxJobSizeLabel = new JLabel(DirectorSettings.getUIStrings().getString("JobSizeLimitLabel"));
        maxJobSizeSpinner = new NewIntegerRangeSpinner(32, 1, 512, 1, DirectorSettings.getUIStrings().getString("MaxJobSizeLimitErr"));
        maxJobSizeSpinner.addMouseListener(ClipboardPopupListener.getInstance());

        maxJobSizeUnitLabel = new JLabel(DirectorSettings.getUIStrings().getString("JobSizeUnitLabel"));

        JLabel enableRejectDupesLabel = new JLabel(DirectorSettings.getUIStrings().getString("RejectDuplicateJobsLabel"));
        rejectDuplicateJobsCheckBox = new JCheckBox();
        JLabel enablePwcOnlyLabel = new JLabel(DirectorSettings.getUIStrings().getString("PWCOnlyLabel"));
        acceptFromPWCOnlyCheckBox = new JCheckBox();

        compressionPolicyLabel = new JLabel(DirectorSettings.getUIStrings().getString("UsePrintJobDataCompressionLabel"));
        compressionPolicyComboBox = new JComboBox();
        compressionPolicyComboBox.addItem("Never");
        compressionPolicyComboBox.addItem("Optionally");
        compressionPolicyComboBox.addItem("Always");

        // This label is a literal English string rather than a lookup in the UI string bundle, so
        // it does not follow the bundle's language.
        obtainPTIDIfMissingLabel = new JLabel("Assign Job Reference # if Missing in Request");
        obtainPTIDIfMissingCheckBox = new JCheckBox();

        spoolPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(), DirectorSettings.getUIStrings().getString("PrintProcessingLabel")));

        // Sets the tab's own layout, not the panel's; the panel already got gridBag in its
        // constructor, and layoutComponents replaces the tab's layout afterwards.
        setLayout(gridBag);
        // One constraints object is reused for every cell, so anchor, gridwidth, fill and weightx
        // carry over to the next component until reset; setConstraints stores a copy, which is
        // what makes this reuse work.
        c.insets = new Insets(1, 2, 1, 2);

        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(spoolOnDiskLabel, c);

        c.gridx = 1;
        c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(spoolingDirectoryLabel, c);

        c.gridx = 1;
        c.gridy = 2;
        gridBag.setConstraints(maintainHistoryDaysLabel, c);

        c.gridx = 1;
        c.gridy = 3;
        gridBag.setConstraints(printingTypeLabel, c);

        c.gridx = 2;
        c.gridy = 0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(spoolLocallyCheckBox, c);

        // Only the directory field stretches: fill HORIZONTAL with weightx 1.0 gives it the spare
        // width across columns 2 and 3, and the next block resets both so later inputs keep their
        // preferred size.
        c.gridx = 2;
        c.gridy = 1;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        gridBag.setConstraints(directoryTextField, c);

        c.gridx = 2;
        c.gridy = 2;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        gridBag.setConstraints(historySpinner, c);

        c.gridx = 2;
        c.gridy = 3;
        c.gridwidth = 2;
        gridBag.setConstraints(printingTypeComboBox, c);

        // From here on labels anchor EAST and inputs WEST; gridwidth returns to 1 because the
        // printing type combo box left it at 2.
        c.gridx = 1;
        c.gridy = 6;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(enableMaxJobSizeLelbel, c);

        c.gridx = 2;
        c.gridy = 6;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(enableMaxJobSizeCheckbox, c);

        c.gridx = 1;
        c.gridy = 7;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(maxJobSizeLabel, c);

        c.gridx = 2;
        c.gridy = 7;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(maxJobSizeSpinner, c);

        c.gridx = 3;
        c.gridy = 7;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(maxJobSizeUnitLabel, c);

        c.gridx = 1;
        c.gridy = 8;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(enableRejectDupesLabel, c);

        c.gridx = 2;
        c.gridy = 8;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(rejectDuplicateJobsCheckBox, c);

        c.gridx = 1;
        c.gridy = 9;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(enablePwcOnlyLabel, c);

        c.gridx = 2;
        c.gridy = 9;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(acceptFromPWCOnlyCheckBox, c);

        c.gridx = 1;
        c.gridy = 10;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(compressionPolicyLabel, c);

        // The compression combo box spans columns 2 and 3 like the printing type box, and the next
        // block sets gridwidth back to 1.
        c.gridx = 2;
        c.gridy = 10;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(compressionPolicyComboBox, c);

        c.gridx = 1;
        c.gridy = 11;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(obtainPTIDIfMissingLabel, c);

        c.gridx = 2;
        c.gridy = 11;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(obtainPTIDIfMissingCheckBox, c);

        // The hours label and browse button are constrained last but still appear beside rows 2
        // and 1, since placement comes from gridx and gridy and not from the order of calls; both
        // inherit the WEST anchor set just above.
        c.gridx = 3;
        c.gridy = 2;
        gridBag.setConstraints(historyDaysLabel, c);

        c.gridx = 4;
        c.gridy = 1;
        gridBag.setConstraints(browseButton, c);

        spoolPanel.add(spoolOnDiskLabel);
        spoolPanel.add(spoolLocallyCheckBox);
        spoolPanel.add(spoolingDirectoryLabel);
        spoolPanel.add(directoryTextField);
        spoolPanel.add(browseButton);
        spoolPanel.add(maintainHistoryDaysLabel);
        spoolPanel.add(historySpinner);
        spoolPanel.add(historyDaysLabel);

        // The printing type row is added only when enablePrintingTypeControls is true, and if
        // reading that flag throws anything the row is left out. The combo box exists either way,
        // so loadSettings and saveSettings still read and write it while it is hidden.
        try {
            if (ConfigManager.getStore().getBoolean(ConfigSettings.enablePrintingTypeControls)) {
                spoolPanel.add(printingTypeComboBox);
                spoolPanel.add(printingTypeLabel);
            }
        }
        catch (Throwable ex) {
        }

        spoolPanel.add(enableMaxJobSizeLelbel);
        spoolPanel.add(enableMaxJobSizeCheckbox);
        spoolPanel.add(maxJobSizeLabel);
        spoolPanel.add(maxJobSizeSpinner);
        spoolPanel.add(maxJobSizeUnitLabel);

        spoolPanel.add(enableRejectDupesLabel);
        spoolPanel.add(rejectDuplicateJobsCheckBox);
        spoolPanel.add(enablePwcOnlyLabel);
        spoolPanel.add(acceptFromPWCOnlyCheckBox);
        // Same pattern for the compression row: shown only when its flag reads true, omitted if
        // reading it throws.
        try {
            if (ConfigManager.getStore().getBoolean(ConfigSettings.enableCompressionPolicyControls)) {
                spoolPanel.add(compressionPolicyLabel);
                spoolPanel.add(compressionPolicyComboBox);
            }
        }
        catch (Throwable ex) {
        }

        // Same pattern for the job reference row, controlled by enableObtainPTIDIfMissingControls.
        try {
            if (ConfigManager.getStore().getBoolean(ConfigSettings.enableObtainPTIDIfMissingControls)) {
                spoolPanel.add(obtainPTIDIfMissingLabel);
                spoolPanel.add(obtainPTIDIfMissingCheckBox);
            }
        }
        catch (Throwable ex) {
        }

        // Listeners attach to the newly created components, and each one is handed this tab.
        spoolLocallyCheckBox.addActionListener(new SpoolLocallyActionListener(this));
        browseButton.addActionListener(new BrowseJobDirectoryListener(this));
        enableMaxJobSizeCheckbox.addActionListener(new MaxJobSizeActionListener(this));
        acceptFromPWCOnlyCheckBox.addActionListener(new PwcOnlyActionListener(this));
        // When the store reports isModified, the browse button and size limit checkbox start
        // disabled; loadSettings later disables the remaining inputs under the same test.
        if (ConfigManager.getStore().isModified()) {
            browseButton.setEnabled(false);
            enableMaxJobSizeCheckbox.setEnabled(false);
        }
        return spoolPanel;
    }

    /**
     * The directory label, field and browse button follow the spool checkbox: selected enables all
     * three, cleared disables all three.
     */
    final void updateSpoolControls() {
        boolean enable = this.spoolLocallyCheckBox.isSelected();
        this.spoolingDirectoryLabel.setEnabled(enable);
        this.directoryTextField.setEnabled(enable);
        this.browseButton.setEnabled(enable);
    }

    /**
     * The limit label, spinner and unit label follow the checkbox; the checkbox itself is left
     * enabled.
     */
    final void updateMaxJobSizeControls() {
        boolean enable = false;
        if (this.enableMaxJobSizeCheckbox.isSelected()) {
            enable = true;
        }

        this.maxJobSizeLabel.setEnabled(enable);
        this.maxJobSizeSpinner.setEnabled(enable);
        this.maxJobSizeUnitLabel.setEnabled(enable);
    }

    /**
     * Works inversely: selecting the source restriction disables the job reference label and
     * checkbox, clearing it enables them.
     */
    final void updatePwcOnlyControls() {
        boolean pwcOnly = this.acceptFromPWCOnlyCheckBox.isSelected();
        this.obtainPTIDIfMissingLabel.setEnabled(!pwcOnly);
        this.obtainPTIDIfMissingCheckBox.setEnabled(!pwcOnly);
    }

    /**
     * Creates the failed and abandoned job controls in the same column scheme as the spool panel:
     * rows 1 to 3 are retry, rows 4 and 5 failed job purge, rows 6 and 7 abandoned job purge, and
     * row 0 stays empty.
     */
    private JPanel createJobHandlingPanel() {
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        JPanel failedPanel = new JPanel(gridBag);
        JLabel enableLablel = new JLabel(DirectorSettings.getUIStrings().getString("EnableFailedJobPurgeLabel"));
        failedIntervalLabel = new JLabel(DirectorSettings.getUIStrings().getString("PurgeFailedJobIntervalLabel"));
        failedTimeLabel = new JLabel(" " + DirectorSettings.getUIStrings().getString("MinutesLabel"));
        enableFailedJobPurgeCheckBox = new JCheckBox();
        failedJobPurgeIntervalSpinner = new NewIntegerRangeSpinner(1, 0, 999, 1, badFailedLengthError);
        failedJobPurgeIntervalSpinner.addMouseListener(ClipboardPopupListener.getInstance());

        JLabel enableFailedRetryLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableFailedJobRetryLabel"));
        failedRetryLimitLabel = new JLabel(DirectorSettings.getUIStrings().getString("RetryFailedJobAttemptsLabel"));
        failedRetryIntervalLabel = new JLabel(DirectorSettings.getUIStrings().getString("RetryFailedJobIntervalLabel"));
        failedRetryTimeLabel = new JLabel(" " + DirectorSettings.getUIStrings().getString("MinutesLabel"));
        enableFailedJobRetryCheckBox = new JCheckBox();
        failedJobRetryLimitSpinner = new NewIntegerRangeSpinner(1, 1, 100, 1, badRetryLimitError);
        failedJobRetryLimitSpinner.addMouseListener(ClipboardPopupListener.getInstance());
        failedJobRetryIntervalSpinner = new NewIntegerRangeSpinner(1, 1, 999, 1, badRetryIntervalError);
        failedJobRetryIntervalSpinner.addMouseListener(ClipboardPopupListener.getInstance());

        JLabel enableAbandonedLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableAbandonedJobPurgeLabel"));
        abandonedIntervalLabel = new JLabel(DirectorSettings.getUIStrings().getString("PurgeAbandonedJobIntervalLabel"));
        abandonedHoursLabel = new JLabel(" " + DirectorSettings.getUIStrings().getString("HoursLabel"));
        abandonedIntervalSpinner = new NewIntegerRangeSpinner(1, 1, 168, 1, badAbandonedLengthError);
        abandonedIntervalSpinner.addMouseListener(ClipboardPopupListener.getInstance());
        enableAbandonedJobPurgeCheckBox = new JCheckBox();

        failedPanel.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(), DirectorSettings.getUIStrings().getString("AdvancedJobHandlingLabel")));

        // As in createSpoolPanel, this sets the tab's layout, which layoutComponents overrides
        // afterwards.
        setLayout(gridBag);
        c.insets = new Insets(1, 2, 1, 2);

        c.gridx = 1;
        c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(enableFailedRetryLabel, c);

        c.gridx = 1;
        c.gridy = 2;
        gridBag.setConstraints(failedRetryLimitLabel, c);

        c.gridx = 1;
        c.gridy = 3;
        gridBag.setConstraints(failedRetryIntervalLabel, c);

        c.gridx = 2;
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(enableFailedJobRetryCheckBox, c);

        c.gridx = 2;
        c.gridy = 2;
        c.gridwidth = 1;
        gridBag.setConstraints(failedJobRetryLimitSpinner, c);

        c.gridx = 2;
        c.gridy = 3;
        c.gridwidth = 1;
        gridBag.setConstraints(failedJobRetryIntervalSpinner, c);

        c.gridx = 3;
        c.gridy = 3;
        gridBag.setConstraints(failedRetryTimeLabel, c);

        c.gridx = 1;
        c.gridy = 4;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(enableLablel, c);

        c.gridx = 1;
        c.gridy = 5;
        gridBag.setConstraints(failedIntervalLabel, c);

        c.gridx = 2;
        c.gridy = 4;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(enableFailedJobPurgeCheckBox, c);

        c.gridx = 2;
        c.gridy = 5;
        c.gridwidth = 1;
        gridBag.setConstraints(failedJobPurgeIntervalSpinner, c);

        c.gridx = 3;
        c.gridy = 5;
        gridBag.setConstraints(failedTimeLabel, c);

        c.gridx = 1;
        c.gridy = 6;
        c.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(enableAbandonedLabel, c);

        c.gridx = 1;
        c.gridy = 7;
        gridBag.setConstraints(abandonedIntervalLabel, c);

        c.gridx = 2;
        c.gridy = 6;
        c.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(enableAbandonedJobPurgeCheckBox, c);

        c.gridx = 2;
        c.gridy = 7;
        c.gridwidth = 1;
        gridBag.setConstraints(abandonedIntervalSpinner, c);

        c.gridx = 3;
        c.gridy = 7;
        gridBag.setConstraints(abandonedHoursLabel, c);

        // Components are added in groups matching the three option rows, but their position comes
        // only from the constraints set above.
        failedPanel.add(enableFailedRetryLabel);
        failedPanel.add(enableFailedJobRetryCheckBox);
        failedPanel.add(failedRetryLimitLabel);
        failedPanel.add(failedJobRetryLimitSpinner);
        failedPanel.add(failedRetryIntervalLabel);
        failedPanel.add(failedJobRetryIntervalSpinner);
        failedPanel.add(failedRetryTimeLabel);

        failedPanel.add(enableLablel);
        failedPanel.add(enableFailedJobPurgeCheckBox);
        failedPanel.add(failedIntervalLabel);
        failedPanel.add(failedJobPurgeIntervalSpinner);
        failedPanel.add(failedTimeLabel);

        failedPanel.add(enableAbandonedLabel);
        failedPanel.add(enableAbandonedJobPurgeCheckBox);
        failedPanel.add(abandonedIntervalLabel);
        failedPanel.add(abandonedIntervalSpinner);
        failedPanel.add(abandonedHoursLabel);

        // Each checkbox gets its own listener, each given this tab.
        enableFailedJobPurgeCheckBox.addActionListener(new FailedJobPurgeActionListener(this));
        enableFailedJobRetryCheckBox.addActionListener(new FailedJobRetryActionListener(this));
        enableAbandonedJobPurgeCheckBox.addActionListener(new AbandonedJobPurgeActionListener(this));

        return failedPanel;
    }

    /**
     * Copies each DirectorSettings field into its control and, after each group, calls the
     * matching update method so enabled states match the loaded checkbox. The isModified block
     * must stay last, because the update calls can enable controls and its disabling has to win.
     */
    public void loadSettings(DirectorSettings settings) {
        this.spoolLocallyCheckBox.setSelected(settings.spoolLocally);
        this.updateSpoolControls();
        this.historySpinner.setIntValue(settings.historyValue);

        // The stored key is converted to localized text before selection; a non-editable JComboBox
        // ignores an item not in its list, so an unknown key keeps the previous selection.
        this.printingTypeComboBox.setSelectedItem(LocaleUtils.getPrintModeText(settings.printingType));
        this.directoryTextField.setText(settings.printJobDir);

        this.enableMaxJobSizeCheckbox.setSelected(settings.enableMaximumJobSizeLimit);
        this.maxJobSizeSpinner.setIntValue(settings.maximumJobSizeLimit);
        this.updateMaxJobSizeControls();

        this.rejectDuplicateJobsCheckBox.setSelected(settings.rejectDuplicateJobs);
        this.acceptFromPWCOnlyCheckBox.setSelected(settings.acceptJobsFromPWCOnly);
        this.updatePwcOnlyControls();

        this.obtainPTIDIfMissingCheckBox.setSelected(settings.obtainPTIDIfMissing);

        // The same rule applies here: a policy other than Never, Optionally or Always leaves the
        // current selection unchanged.
        this.compressionPolicyComboBox.setSelectedItem(settings.compressionPolicy);

        this.enableFailedJobPurgeCheckBox.setSelected(settings.enableFailedJobPurge);
        this.failedJobPurgeIntervalSpinner.setIntValue(settings.failedIntervalValue);
        this.updateFailedJobPurgeControls();

        this.enableFailedJobRetryCheckBox.setSelected(settings.enableFailedJobRetry);
        this.failedJobRetryLimitSpinner.setIntValue(settings.failedJobRetryLimit);
        this.failedJobRetryIntervalSpinner.setIntValue(settings.failedJobRetryInterval);
        this.updateFailedJobRetryControls();

        this.enableAbandonedJobPurgeCheckBox.setSelected(settings.enableAbandonedJobPurge);
        this.abandonedIntervalSpinner.setIntValue(settings.abandonedJobPurgeInterval);
        this.updateAbandonedJobPurgeControls();

        // Only inputs and the browse button are disabled here; labels keep whatever state the
        // update methods gave them.
        if (ConfigManager.getStore().isModified()) {
            this.spoolLocallyCheckBox.setEnabled(false);
            this.historySpinner.setEnabled(false);
            this.printingTypeComboBox.setEnabled(false);
            this.directoryTextField.setEnabled(false);
            this.enableMaxJobSizeCheckbox.setEnabled(false);
            this.maxJobSizeSpinner.setEnabled(false);
            this.rejectDuplicateJobsCheckBox.setEnabled(false);
            this.acceptFromPWCOnlyCheckBox.setEnabled(false);
            this.enableFailedJobPurgeCheckBox.setEnabled(false);
            this.failedJobPurgeIntervalSpinner.setEnabled(false);
            this.enableFailedJobRetryCheckBox.setEnabled(false);
            this.failedJobRetryLimitSpinner.setEnabled(false);
            this.failedJobRetryIntervalSpinner.setEnabled(false);
            this.enableAbandonedJobPurgeCheckBox.setEnabled(false);
            this.abandonedIntervalSpinner.setEnabled(false);
            this.browseButton.setEnabled(false);
            this.compressionPolicyComboBox.setEnabled(false);
            this.obtainPTIDIfMissingCheckBox.setEnabled(false);
        }

    }

    /**
     * Reads every control back into settings whether it is enabled, disabled or hidden, so hidden
     * printing type, compression and job reference controls are saved too. It does not check that
     * the spool directory exists; validateSettings does that.
     */
    public void saveSettings(DirectorSettings settings) {
        Logger.log(Level.FINER, "This is PrintProcessingTab.collect().");
        settings.spoolLocally = this.spoolLocallyCheckBox.isSelected();
        // Spinner values are cast straight to Integer, so each spinner's getValue must return an
        // Integer.
        settings.historyValue = (Integer) this.historySpinner.getValue();
        settings.printJobDir = this.getPrintJobDirectory();
        // The displayed text is mapped back to its key, the reverse of the lookup in loadSettings.
        settings.printingType = LocaleUtils.getPrintModeKey(this.getPrintingType());

        settings.enableMaximumJobSizeLimit = this.enableMaxJobSizeCheckbox.isSelected();
        settings.maximumJobSizeLimit = (Integer) this.maxJobSizeSpinner.getValue();

        settings.rejectDuplicateJobs = this.rejectDuplicateJobsCheckBox.isSelected();
        settings.acceptJobsFromPWCOnly = this.acceptFromPWCOnlyCheckBox.isSelected();
        settings.obtainPTIDIfMissing = this.obtainPTIDIfMissingCheckBox.isSelected();

        settings.compressionPolicy = (String) this.compressionPolicyComboBox.getSelectedItem();

        settings.enableFailedJobPurge = this.isFailedJobPurgeEnabled();
        settings.failedIntervalValue = (Integer) this.failedJobPurgeIntervalSpinner.getValue();

        settings.enableFailedJobRetry = this.isFailedJobRetryEnabled();
        settings.failedJobRetryLimit = (Integer) this.failedJobRetryLimitSpinner.getValue();
        settings.failedJobRetryInterval = (Integer) this.failedJobRetryIntervalSpinner.getValue();

        settings.enableAbandonedJobPurge = this.isAbandonedJobPurgeEnabled();
        // The interval goes to text and back; if parsing throws NumberFormatException the stored
        // interval falls back to 1.
        try {
            settings.abandonedJobPurgeInterval = Integer.parseInt(this.getAbandonedIntervalText());
        }
        catch (NumberFormatException ex) {
            settings.abandonedJobPurgeInterval = 1;
        }
        Logger.log(Level.FINER, "... PrintProcessingTab.collect() is completing.");
    }

    /**
     * Cleans and trims the field in place and, on Windows, replaces its text with the
     * PathConverter result, so the field always shows what is returned. Every call rewrites the
     * field again, including calls from saveSettings and both directory checks.
     */
    private String getPrintJobDirectory() {
        UIUtilities.cleanAndTrimTextField(directoryTextField);
        if (AppEnvironment.isWindows()) {
            String s = this.directoryTextField.getText().trim();
            this.directoryTextField.setText(PathConverter.convert(s));
        }
        return this.directoryTextField.getText().trim();
    }

    /**
     * Relies on a selected item; the combo box selects its first entry when built, so a fresh tab
     * has one.
     */
    private String getPrintingType() {
        return this.printingTypeComboBox.getSelectedItem().toString();
    }

    private boolean isFailedJobPurgeEnabled() {
        return this.enableFailedJobPurgeCheckBox.isSelected();
    }

    /**
     * The interval spinner and its two labels follow the failed job purge checkbox.
     */
    final void updateFailedJobPurgeControls() {
        boolean enable = this.isFailedJobPurgeEnabled();
        this.failedJobPurgeIntervalSpinner.setEnabled(enable);
        this.failedIntervalLabel.setEnabled(enable);
        this.failedTimeLabel.setEnabled(enable);
    }

    private boolean isFailedJobRetryEnabled() {
        return this.enableFailedJobRetryCheckBox.isSelected();
    }

    /**
     * The limit and interval spinners and their three labels follow the retry checkbox together.
     */
    final void updateFailedJobRetryControls() {
        boolean enable = this.isFailedJobRetryEnabled();
        this.failedJobRetryLimitSpinner.setEnabled(enable);
        this.failedJobRetryIntervalSpinner.setEnabled(enable);
        this.failedRetryLimitLabel.setEnabled(enable);
        this.failedRetryIntervalLabel.setEnabled(enable);
        this.failedRetryTimeLabel.setEnabled(enable);
    }

    /**
     * Converts the spinner's Integer to text for the parse in saveSettings.
     */
    private String getAbandonedIntervalText() {
        return Integer.toString((Integer) this.abandonedIntervalSpinner.getValue());
    }

    private boolean isAbandonedJobPurgeEnabled() {
        return this.enableAbandonedJobPurgeCheckBox.isSelected();
    }

    /**
     * The interval spinner and its labels follow the abandoned job purge checkbox.
     */
    final void updateAbandonedJobPurgeControls() {
        boolean enable = this.isAbandonedJobPurgeEnabled();
        this.abandonedIntervalSpinner.setEnabled(enable);
        this.abandonedIntervalLabel.setEnabled(enable);
        this.abandonedHoursLabel.setEnabled(enable);
    }

    /**
     * isDirectory is false both for a missing path and for a path that names an ordinary file.
     */
    private boolean isPrintJobDirectoryExisting() {
        File printJobDirectory = new File(this.getPrintJobDirectory());
        return printJobDirectory.isDirectory();
    }

    /**
     * Asks a Yes or No question; anything other than Yes, including closing the dialog, counts as
     * refusal. On refusal it switches the advanced settings view to this tab and selects the
     * directory text so the user can correct it.
     */
    private boolean confirmMissingDirectory() {
        int result = JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(), DirectorSettings
                .getUIStrings().getString("DirectorPrintJobDirectoryExistenceErr"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, null, null);
        if (result != JOptionPane.YES_OPTION) {
            AdvancedSettingsTab.getInstance().selectTab(this);
            this.directoryTextField.requestFocus();
            this.directoryTextField.selectAll();
            return false;
        }
        return true;
    }

    /**
     * mkdirs creates the directory and any missing parents and returns false on failure; a
     * SecurityException is also turned into false.
     */
    private boolean createPrintJobDirectory() {
        try {
            return new File(this.getPrintJobDirectory()).mkdirs();
        }
        catch (SecurityException ex) {
            return false;
        }
    }

    /**
     * Returns true without touching the disk when local spooling is off or the directory already
     * exists. For a missing directory: the user answering No gives false; Yes followed by a
     * successful create gives true; Yes followed by a failed create, for example when the path
     * names an existing file, shows an error, focuses the field and gives false.
     */
    public boolean validateJobDirectory() {
        if (this.spoolLocallyCheckBox.isSelected() && !this.isPrintJobDirectoryExisting()) {
            if (!this.confirmMissingDirectory()) {
                return false;
            }

            // The error path repeats the refusal handling so the user lands on the field that
            // needs changing.
            if (!this.createPrintJobDirectory()) {
                JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("DirectorPrintJobDirectoryCreateErr"),
                        AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
                AdvancedSettingsTab.getInstance().selectTab(this);
                this.directoryTextField.requestFocus();
                this.directoryTextField.selectAll();
                return false;
            }
        }

        return true;
    }

    /**
     * The only check on this tab is the spool directory, so this shares validateJobDirectory's
     * dialogs and results.
     */
    public boolean validateSettings() { return validateJobDirectory(); }

    /* *************************************************************************
    
        ConfigListener interface methods...
    
       **************************************************************************/

    @Override
    public void update(ConfigNotifier source, Object arg) {
        // Takes the ConfigSettings from the source first and otherwise from the argument; any
        // other notification is ignored.
        ConfigSettings settings = null;
        if (source instanceof ConfigSettings) {
            settings = (ConfigSettings) source;
        }
        else if (arg instanceof ConfigSettings) {
            settings = (ConfigSettings) arg;
        }
        if (settings == null) {
            return;
        }

        // Only the printing type is refreshed: the combo box shows its localized text and, when
        // the dialog already holds settings, the dialog receives the same text. Any Throwable from
        // these calls is swallowed, so a notification never fails in the notifier.
        try {
            String type = settings.getString(ConfigSettings.printingType);
            this.printingTypeComboBox.setSelectedItem(LocaleUtils.getPrintModeText(type));
            if (DirectorSettingsDialog.getInstance().getSettings() != null) {
                DirectorSettingsDialog.getInstance().setPrintingType(LocaleUtils.getPrintModeText(type));
            }
        }
        catch (Throwable ex) {
        }
    }
}
