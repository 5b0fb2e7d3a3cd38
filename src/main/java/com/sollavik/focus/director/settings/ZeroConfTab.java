/*
 * Builds a settings panel for zero-configuration networking: checkboxes for discovery and
 * advertising, a combo of local network interfaces, and text fields for a service name and a note.
 * One shared panel is created lazily by getInstance, and rebuild discards and recreates every
 * control. loadSettings copies a DirectorSettings object into the controls and saveSettings copies
 * them back; the combo shows descriptive strings while settings hold the bare interface name, and
 * networkInterfaceMap, filled while the panel is built, translates between the two.
 * updateEnabledState enables dependent controls from the two checkboxes.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ZeroConfTab extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Created on the first getInstance call and returned on every later one; getInstance does no
     * locking.
     */
    private static ZeroConfTab instance = null;

    /**
     * These package-visible control fields get new objects on each initLayout call, so a control
     * reference taken before rebuild points at a component that is no longer shown.
     */
    JCheckBox enableZeroConfDiscoveryCheckBox;
    JCheckBox enableZeroConfAdvertizingCheckBox;
    JComboBox networkInterfaceComboBox;
    JLabel zeroConfServiceNameLabel;
    JTextField zeroConfServiceNameTextField;
    JLabel zeroConfNoteLabel;
    JTextField zeroConfNoteTextField;

    /**
     * Maps each combo display string to its interface name; created once and never cleared, so
     * after a rebuild old and new entries sit together and a reappearing display string overwrites
     * its earlier mapping.
     */
    Map<String, String> networkInterfaceMap;
    private boolean restartRequired = false;

    /**
     * Building the whole component tree here leaves every control field non-null as soon as an
     * instance exists, which loadSettings and saveSettings depend on.
     */
    protected ZeroConfTab() {
        initLayout();
    }

    private void initLayout() {
        // Clearing first lets rebuild replace the old panel instead of stacking a second one
        // beneath it.
        removeAll();
        JPanel panel = createPanel();
        panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Glue above and below centres the panel vertically in the Y-axis box, while
        // CENTER_ALIGNMENT centres it horizontally.
        add(Box.createVerticalGlue());
        add(panel);
        add(Box.createVerticalGlue());
    }

    /**
     * Returns the one shared panel, constructing it on first call; later calls get the same object
     * with whatever values its controls currently hold.
     */
    public static ZeroConfTab getInstance() {
        if (instance == null) {
            instance = new ZeroConfTab();
        }

        return instance;
    }

    /**
     * Recreates all controls and re-enumerates interfaces; the new controls start at their
     * defaults, so stored settings appear again only after loadSettings.
     */
    public void rebuild() {
        initLayout();
    }

    /**
     * Lays out a five-row grid with each label right-aligned in column 0 and its control
     * left-aligned in column 1 spanning two cells; the panel is returned unattached for initLayout
     * to add.
     */
    private JPanel createPanel() {
        GridBagConstraints gridbagconstraints = new GridBagConstraints();

        GridBagLayout gridbaglayout = new GridBagLayout();
        JPanel centerPanel = new JPanel(gridbaglayout);

        JLabel enableZeroConfDiscoveryLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableDiscoveryLabel"));
        enableZeroConfDiscoveryCheckBox = new JCheckBox();

        JLabel enableZeroConfAdvertizingLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableAdvertizingLabel"));
        enableZeroConfAdvertizingCheckBox = new JCheckBox();

        JLabel networkInterfaceLabel = new JLabel(DirectorSettings.getUIStrings().getString("BroadcastInterfaceLabel"));
        networkInterfaceComboBox = new JComboBox();
        networkInterfaceComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");// This
                                                                                                            // 'prototype'
                                                                                                            // string
                                                                                                            // should
                                                                                                            // be as
                                                                                                            // long as
                                                                                                            // the
                                                                                                            // longest
                                                                                                            // possible
                                                                                                            // displayable
                                                                                                            // name.
                                                                                                            // It's ok
                                                                                                            // if it is
                                                                                                            // longer
                                                                                                            // than the
                                                                                                            // longest
                                                                                                            // name,
                                                                                                            // though;
                                                                                                            // it will
                                                                                                            // just be
                                                                                                            // wider
                                                                                                            // than
                                                                                                            // necessary
                                                                                                            // in this
                                                                                                            // case.
        populateNetworkInterfaces(networkInterfaceComboBox);

        zeroConfServiceNameLabel = new JLabel(DirectorSettings.getUIStrings().getString("ZeroConfServiceNameLabel"));
        zeroConfServiceNameTextField = new JTextField(40);
        zeroConfServiceNameTextField.addMouseListener(ClipboardPopupListener.getInstance());

        zeroConfNoteLabel = new JLabel(DirectorSettings.getUIStrings().getString("Note"));
        zeroConfNoteTextField = new JTextField(40);
        zeroConfNoteTextField.addMouseListener(ClipboardPopupListener.getInstance());

        // set up constraints for components...
        gridbagconstraints.insets = new Insets(1, 2, 1, 2);

        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.anchor = GridBagConstraints.EAST;
        gridbagconstraints.weightx = 0;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        gridbaglayout.setConstraints(enableZeroConfDiscoveryLabel, gridbagconstraints);
        // Row 0's checkbox gets weightx 0 and no fill, unlike the controls in rows 1 to 4, so it
        // keeps its natural size.
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 2;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.weightx = 0;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        gridbaglayout.setConstraints(enableZeroConfDiscoveryCheckBox, gridbagconstraints);

        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 1;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.anchor = GridBagConstraints.EAST;
        gridbagconstraints.weightx = 0;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        gridbaglayout.setConstraints(enableZeroConfAdvertizingLabel, gridbagconstraints);
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 1;
        gridbagconstraints.gridwidth = 2;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        // From here on controls take weightx 1 with horizontal fill; since every label has weightx
        // 0, column 1 receives all extra width when the panel widens.
        gridbagconstraints.weightx = 1;
        gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
        gridbaglayout.setConstraints(enableZeroConfAdvertizingCheckBox, gridbagconstraints);

        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 2;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.anchor = GridBagConstraints.EAST;
        gridbagconstraints.weightx = 0;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        gridbaglayout.setConstraints(networkInterfaceLabel, gridbagconstraints);
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 2;
        gridbagconstraints.gridwidth = 2;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.weightx = 1;
        gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
        gridbaglayout.setConstraints(networkInterfaceComboBox, gridbagconstraints);

        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 3;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.anchor = GridBagConstraints.EAST;
        gridbagconstraints.weightx = 0;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        gridbaglayout.setConstraints(zeroConfServiceNameLabel, gridbagconstraints);
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 3;
        gridbagconstraints.gridwidth = 2;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.weightx = 1;
        gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
        gridbaglayout.setConstraints(zeroConfServiceNameTextField, gridbagconstraints);

        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 4;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.anchor = GridBagConstraints.EAST;
        gridbagconstraints.weightx = 0;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        gridbaglayout.setConstraints(zeroConfNoteLabel, gridbagconstraints);
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 4;
        gridbagconstraints.gridwidth = 2;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.weightx = 1;
        gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
        gridbaglayout.setConstraints(zeroConfNoteTextField, gridbagconstraints);

        enableZeroConfDiscoveryCheckBox.addActionListener(new ZeroConfActionListenerOne(this));
        enableZeroConfAdvertizingCheckBox.addActionListener(new ZeroConfActionListenerTwo(this));

        // add components...
        centerPanel.add(enableZeroConfDiscoveryLabel);
        centerPanel.add(enableZeroConfDiscoveryCheckBox);
        centerPanel.add(enableZeroConfAdvertizingLabel);
        centerPanel.add(enableZeroConfAdvertizingCheckBox);
        centerPanel.add(networkInterfaceLabel);
        centerPanel.add(networkInterfaceComboBox);
        centerPanel.add(zeroConfServiceNameLabel);
        centerPanel.add(zeroConfServiceNameTextField);
        centerPanel.add(zeroConfNoteLabel);
        centerPanel.add(zeroConfNoteTextField);

        return centerPanel;
    }

    /**
     * Example: discovery on and advertising off enables the combo but disables both text fields
     * and their labels; both off disables all five controls.
     */
    final void updateEnabledState() {
        boolean anythingChecked = (enableZeroConfDiscoveryCheckBox.isSelected() || enableZeroConfAdvertizingCheckBox.isSelected());
        networkInterfaceComboBox.setEnabled(anythingChecked);

        boolean advertizingChecked = enableZeroConfAdvertizingCheckBox.isSelected();
        zeroConfServiceNameLabel.setEnabled(advertizingChecked);
        zeroConfServiceNameTextField.setEnabled(advertizingChecked);
        zeroConfNoteLabel.setEnabled(advertizingChecked);
        zeroConfNoteTextField.setEnabled(advertizingChecked);
    }

    // Build up a combobox of the network interfaces.
    private void populateNetworkInterfaces(JComboBox nwiComboBox) {
        // Adds one combo item for each non-virtual interface with at least one IPv4 address and a
        // non-null hardware address, sorted by display string; the map is created only if absent,
        // so later calls add to it.
        if (networkInterfaceMap == null) {
            networkInterfaceMap = new HashMap<String, String>();
        }

        // Display strings gather here so they can be sorted before any reaches the combo.
        List<String> tempList = new ArrayList<String>();

        try {
            // A SocketException from enumeration or from a per-interface call lands in the catch
            // below; items reach the combo only after the loop, so the combo then stays empty
            // though the map may hold entries.
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();

            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                // Skip virtual interfaces.
                if (iface.isVirtual())
                    continue;
                // Don't show NetworkInterfaces not using IPv4! Let's check to
                // make sure that there is at least one IPv4 address.
                boolean foundIPv4 = false;
                // This pass only decides whether an IPv4 address exists; it stops at the first one
                // and keeps nothing.
                Enumeration<InetAddress> ifaceAddresses = iface.getInetAddresses();
                while (ifaceAddresses.hasMoreElements()) {
                    InetAddress ifaceAddress = ifaceAddresses.nextElement();
                    if (ifaceAddress instanceof Inet4Address) {
                        // We're using IPv4, so we can continue on to the next
                        // step.
                        foundIPv4 = true;
                        break;
                    }
                }
                if (!foundIPv4) {
                    Logger.log(Level.FINER, "ZeroConfTab has determined that this NetworkInterface isn't using IPv4, so we'll skip it.");
                    continue;
                }

                // An interface for which getHardwareAddress returns null is left out of the list.
                byte[] hardwareAddressBytes = iface.getHardwareAddress();
                if (hardwareAddressBytes == null || hardwareAddressBytes.length < 0)
                    continue;

                String addressString = iface.getDisplayName();

                // There can be many addresses, so we make a List out of them
                // and append one to the string.
                ArrayList addressList = Collections.list(iface.getInetAddresses());
                // The address list is read again and may hold IPv6 entries as well; with two or
                // more addresses the one at index 1 is appended, with exactly one the one at index
                // 0, so display name eth0 with addresses [A, B] shows "eth0 - B".
                if (addressList.size() > 1) {
                    addressString += " - " + ((InetAddress) addressList.get(1)).getHostAddress();
                } else if (addressList.size() > 0) {
                    addressString += " - " + ((InetAddress) addressList.get(0)).getHostAddress();
                }

                tempList.add(addressString);
                // Two interfaces yielding the same display string would both be listed but map
                // only to the later interface's name.
                networkInterfaceMap.put(addressString, iface.getName());
            }

            // Sort the display strings alphabetically.
            Collections.sort(tempList);
            for (String s : tempList) {
                nwiComboBox.addItem(s);
            }
        } catch (SocketException se) {
            // The method returns normally after logging, so panel construction continues with
            // whatever the combo holds.
            Logger.log(Level.CONFIG, "While attempting to enumerate network interfaces, caught SocketException: " + se.getMessage());
        }
    }

    /**
     * Expects a built panel; if several display strings map to the stored interface name, the last
     * one visited in HashMap order ends up selected.
     */
    public void loadSettings(DirectorSettings settings) {
        enableZeroConfDiscoveryCheckBox.setSelected(settings.enableZeroConfDiscovery);
        enableZeroConfAdvertizingCheckBox.setSelected(settings.enableZeroConfAdvertizing);
        // The stored value is the bare interface name; its display string is selected. A name
        // that is not in the list leaves the selection unchanged.
        for (Map.Entry<String, String> entry : networkInterfaceMap.entrySet())
            if (entry.getValue().equals(settings.zeroConfBroadcastNetworkInterface))
                networkInterfaceComboBox.setSelectedItem(entry.getKey());
        zeroConfServiceNameTextField.setText(settings.zeroConfServiceName);
        zeroConfNoteTextField.setText(settings.zeroConfNote);

        // Runs after the checkboxes are set so enabling reflects the loaded values; setSelected
        // fires no action event, so the checkbox listeners do not do this.
        updateEnabledState();
    }

    /**
     * Writes every settings field unconditionally; with no combo selection, or a selection missing
     * from the map, the lookup yields null and null is stored as the interface name.
     */
    public void saveSettings(DirectorSettings settings) {
        Logger.log(Level.FINER, "This is ZeroConfTab.collect().");

        // The stored text is whatever cleanAndTrimTextField leaves in each field, and the panel
        // keeps showing that same text afterwards.
        UIUtilities.cleanAndTrimTextField(zeroConfServiceNameTextField);
        UIUtilities.cleanAndTrimTextField(zeroConfNoteTextField);

        settings.enableZeroConfDiscovery = enableZeroConfDiscoveryCheckBox.isSelected();
        settings.enableZeroConfAdvertizing = enableZeroConfAdvertizingCheckBox.isSelected();

        // Map the displayed entry back to its NetworkInterface name.
        settings.zeroConfBroadcastNetworkInterface = networkInterfaceMap.get(networkInterfaceComboBox.getSelectedItem());

        settings.zeroConfServiceName = zeroConfServiceNameTextField.getText();
        settings.zeroConfNote = zeroConfNoteTextField.getText();

        Logger.log(Level.FINER, "... ZeroConfTab.collect() is completing.");
    }

    /**
     * Always true: nothing on this tab blocks applying the settings.
     */
    public boolean canApply() {
        return true;
    }
}
