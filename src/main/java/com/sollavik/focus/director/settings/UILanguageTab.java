package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.LocaleUtils;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is the class for the tab that will allow the user to adjust the UI
 * language settings
 * @see DirectorSettings
 */
public class UILanguageTab extends JPanel {
    public static final long serialVersionUID = 1L;
    /**
     * Single shared instance, built lazily on the first getInstance call; there is no
     * synchronization, so it is meant for the event thread.
     */
    private static UILanguageTab instance;
    JLabel uiLanguageLabel = null;
    JComboBox uiLanguageComboBox = null;

    protected UILanguageTab() {
        super();
        rebuildPanel();
    }

    private void rebuildPanel() {
        // Removes and recreates the label and combo box, so the fields point at new components
        // after a reload and the selection must be applied again.
        removeAll();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createVerticalGlue());
        add(createLanguagePanel());
        add(Box.createVerticalGlue());
    }

    public static UILanguageTab getInstance() {
        if (instance == null) {
            instance = new UILanguageTab();
        }
        return instance;
    } // getInstance()

    /**
     * Rebuilds the panel.
     */
    public void reload() {
        rebuildPanel();
    }

	/**
	 * Creates the main panel
	 * @return the language panel
	 */
    private JPanel createLanguagePanel() {
        JPanel p = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        String localeCode;
        p.setLayout(gbl);

        uiLanguageLabel = new JLabel(DirectorSettings.getUIStrings().getString("UILanguageLabel"));
        uiLanguageComboBox = new JComboBox();

        List<String> localeList = LocaleUtils.getLocaleNames();
        // Sorts the list returned by LocaleUtils in place, so that list must be modifiable. Order
        // is by locale code, not by display name.
        java.util.Collections.sort(localeList);
        for (String element : localeList) {
            localeCode = element;
            uiLanguageComboBox.addItem(LocaleUtils.getDisplayName2(localeCode));
        } // for

        // add components
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        gbl.setConstraints(uiLanguageLabel, c);

        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        gbl.setConstraints(uiLanguageComboBox, c);

        p.add(uiLanguageLabel);
        p.add(uiLanguageComboBox);
        return p;
    } // createLanguagePanel()

    public void collectSettings(DirectorSettings settings) {
        Logger.log(Level.FINER, "This is UILanguageTab.collect()");
        // Maps the shown display name back to a locale code, which relies on each display name
        // being unique.
        settings.userLocaleCode = LocaleUtils.findLocaleByDisplayName((String) uiLanguageComboBox.getSelectedItem());
        Logger.log(Level.FINER, "... UILanguageTab.collect() is completing.");
    }

    // reset all fields to values in given settings object
    public void applySettings(DirectorSettings settings) {
        uiLanguageComboBox.setSelectedItem(LocaleUtils.getDisplayName2(settings.userLocaleCode));
        updateEnabledState();
    } // applySettings()

    /**
     * Enables the controls only when the configuration may be changed.
     */
    public void updateEnabledState() {
        boolean configSaveAllowed = !ConfigManager.getStore().isReadOnly();
        uiLanguageLabel.setEnabled(configSaveAllowed);
        uiLanguageComboBox.setEnabled(configSaveAllowed);
    }

    public boolean isChanged(DirectorSettings settings) {
      boolean ret = false;
            // Check to see if changes were made
      if ( ! LocaleUtils.findLocaleByDisplayName((String) uiLanguageComboBox.getSelectedItem()).equals(settings.userLocaleCode)) {
         ret = true;
      } // if

      return ret;
    } // isChanged()

	/**
	 * There is nothing to validate on this panel
	 * @return always true
	 */
	public boolean isInputValid() {
		return true;
	} // isInputValid()

	public boolean validateInput() { return isInputValid(); }

	@Override
	public void paint(Graphics arg) {
		// Exceptions while painting are swallowed, so a failing paint leaves the area unpainted
		// instead of breaking the UI.
		try {
			super.paint(arg);
			} catch (Exception e) {
		}
	} // paint()
} // class UILanguageTab
