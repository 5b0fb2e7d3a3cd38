/*
 * Modal dialog that edits which printers a print valet is associated with: either every printer,
 * or a checked subset of the printer list taken from the settings dialog. The constructor builds
 * the actions first, then the panels, and then loads the current association string into the
 * table, so each step finds the fields it needs. The check marks live in each OrderedDestination's
 * shared flag, which the helpers here set, invert and read. The package-private fields and helpers
 * are open to the separate listener classes, and each of those classes is handed this dialog.
 * After the dialog closes, a caller reads buttonPressed and getPrinterAssociation, which returns
 * semicolon separated printer numbers or an all-printers or no-printers marker.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.destination.OrderedDestination;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.ui.TableSorter;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.DelimitedTokenizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PrinterAssociationDialog extends JDialog {
  private static final long serialVersionUID = 1L;

  /**
   * UI elements
   */
  JTextField printValetField;

  JRadioButton allPrintersRadioButton;

  JRadioButton printerListRadioButton;

  JButton modifySelectionButton;

  JTable destinationAssociationTable;

  /**
   * Holds the OrderedDestination rows; tableSorter wraps this model, so the row order shown in
   * destinationAssociationTable can differ from the model order.
   */
  DestinationAssociationTableModel<OrderedDestination> destinationAssociationTableModel;

  TableSorter tableSorter;

  JScrollPane destinationAssociationScrollPane;

  /**
   * Shared by every leaf component and the table; it is assigned in buildUI before
   * addKeyListenerRecursively runs, because attaching a null listener would add nothing.
   */
  private KeyListener keyListener;

  /**
   * JOptionPane.OK_OPTION (0) after a confirmed OK, 1 after Cancel; it is left at 1 when the
   * window is closed some other way.
   */
  int buttonPressed = 1;

  Action okAction;

  Action cancelAction;

  /**
   * Registered with the default Toolkit for four window frame metric properties in
   * addWindowMetricsListeners.
   */
  private PropertyChangeListener propertyListener = new RefreshAssociationListener(this);

  /**
   * The order matters: the OK and Cancel buttons are built from okAction and cancelAction, and
   * loadAssociation fills the field and table that buildUI creates. enforceWindowSize receives the
   * size that pack set in buildUI.
   */
  public PrinterAssociationDialog(Dialog parent, String printValet, String printers) {
    super(parent, true);

    createActions();
    buildUI();
    loadAssociation(printValet, printers);

    setLocationRelativeTo(parent);
    UIUtilities.enforceWindowSize(getSize(), this);
    setResizable(true);
  }

  private void createActions() {
    okAction = new AbstractAction(DirectorSettings.getUIStrings().getString("OKButtonLabel")) {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e) {
        // If the list option is chosen with every printer checked (an empty list also counts), the
        // user is asked to switch to all printers. Yes switches, No keeps the explicit list, and
        // Cancel or closing the prompt leaves the dialog open.
        if (areAllPrintersSelected()) {
          int result =
              JOptionPane.showConfirmDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString(
                  "AllPrintersAssociatedWarning"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_CANCEL_OPTION);
          if (result == JOptionPane.YES_OPTION) {
            allPrintersRadioButton.setSelected(true);
          } else if (result != JOptionPane.NO_OPTION) {
            return;
          }
        }

        // After a switch to all printers the association is "<all printers>", so this prompt is
        // skipped. Only a list with nothing checked asks for confirmation, and any answer but Yes
        // keeps the dialog open.
        if (getPrinterAssociation().equalsIgnoreCase("<no printers>")) {
          int result =
              JOptionPane.showConfirmDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString(
                  "NoPrintersAssociatedWarning"), AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION);
          if (result != JOptionPane.YES_OPTION) {
            return;
          }
        }

        buttonPressed = JOptionPane.OK_OPTION;
        dispose();
      }
    };
    cancelAction = new AbstractAction(DirectorSettings.getUIStrings().getString("CancelButtonLabel")) {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e) {
        // Sets the non-OK result explicitly instead of relying on the field's initial value.
        buttonPressed = 1;
        dispose();
      }
    };
  }

  /**
   * @return true when the printer list option is chosen and every printer in it is checked
   */
  final boolean areAllPrintersSelected() {
    // Example: three rows flagged true, true, false give 2 of 3, so the result is false. With the
    // all printers option chosen the result is false whatever the flags are.
    if (printerListRadioButton.isSelected()) {
      List<OrderedDestination> orderedDestinations = destinationAssociationTableModel.getData();
      int selectedCount = 0;
      int total = orderedDestinations.size();
      for (OrderedDestination od : orderedDestinations) {
        if (od.shared) {
          selectedCount++;
        }
      }
      if (selectedCount == total) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the semicolon separated printer numbers of the checked printers, or a marker for all or
   *         no printers
   */
  public String getPrinterAssociation() {
    if (allPrintersRadioButton.isSelected()) {
      return "<all printers>";
    }
    List<OrderedDestination> listDestinations = destinationAssociationTableModel.getData();
    // Sorts the list returned by getData into OrderedDestination's natural order, so the numbers
    // come out in that order rather than in the order shown in the table.
    Collections.sort(listDestinations);
    StringBuilder printerNumbers = new StringBuilder();
    int selectedCount = 0;
    for (OrderedDestination od : listDestinations) {
      if (od.shared) {
        printerNumbers.append(od.destination.sollavikNumber);
        printerNumbers.append(";");
        selectedCount++;
      }
    }
    String pf;
    if (selectedCount == 0) {
      pf = "<no printers>";
    } else {
      pf = printerNumbers.toString();
      // Each number is followed by a semicolon, so the last one is cut off: checked printers 3 and
      // 7 build "3;7;" and return "3;7".
      if (pf.endsWith(";")) {
        pf = pf.substring(0, pf.length() - 1);
      }
    }

    return pf;
  }

  private void buildUI() {
    setTitle(DirectorSettings.getUIStrings().getString("EditPrinterAssociation"));
    Container contentPane = getContentPane();

    JPanel printValetPanel = createPrintValetPanel();
    JPanel printerSelectionPanel = createPrinterSelectionPanel();
    JPanel buttonPanel = createButtonPanel();

    contentPane.add(printValetPanel, BorderLayout.NORTH);
    contentPane.add(printerSelectionPanel, BorderLayout.CENTER);
    contentPane.add(buttonPanel, BorderLayout.SOUTH);

    // The listener must exist before the recursive walk. The table is also given it directly,
    // because the walk attaches only to components without children.
    this.keyListener = new PrinterAssociationKeyAdapter(this);
    addKeyListenerRecursively(PrinterAssociationDialog.this);
    destinationAssociationTable.addKeyListener(this.keyListener);

    // pack sizes the dialog from its panels before the constructor reads that size.
    pack();
    addWindowMetricsListeners();
  }

  // Adds the key listener to every leaf component below the given one.
  private void addKeyListenerRecursively(Component parent) {
    // A container with children is not given the listener itself; only leaves get it, whether they
    // are empty containers or plain AWT components.
    if (parent instanceof Container) {
      Container temp = (Container) parent;
      Component[] children = temp.getComponents();
      if (children.length == 0) {
        parent.addKeyListener(keyListener);
      } else {
        for (Component comp : children) {
          addKeyListenerRecursively(comp);
        }
      }
    } else {
      parent.addKeyListener(keyListener);
    }
  }

  private JPanel createPrintValetPanel() {
    // One row: the label is right-aligned in column 0 and the read-only valet field is
    // left-aligned in column 1. The same GridBagConstraints is reused because
    // GridBagLayout.setConstraints stores a copy.
    GridBagConstraints gbc = new GridBagConstraints();
    GridBagLayout gbl = new GridBagLayout();
    JPanel panel = new JPanel(gbl);

    JLabel pseField = new JLabel(DirectorSettings.getUIStrings().getString("PrintValetLabel"));
    printValetField = new JTextField(35);
    printValetField.setEditable(false);

    gbc.insets = new Insets(1, 2, 1, 2);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.EAST;
    gbl.setConstraints(pseField, gbc);

    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbl.setConstraints(printValetField, gbc);

    panel.add(pseField);
    panel.add(printValetField);

    return panel;
  }

  private JPanel createPrinterSelectionPanel() {
    GridBagConstraints gbc = new GridBagConstraints();
    GridBagLayout gbl = new GridBagLayout();
    JPanel panel = new JPanel(gbl);

    JLabel allPrintersLabel = new JLabel(DirectorSettings.getUIStrings().getString("AllPrintersLabel"));
    allPrintersRadioButton = new JRadioButton();
    JLabel selectPrintersLabel = new JLabel(DirectorSettings.getUIStrings().getString("SelectPrintersLabel"));
    printerListRadioButton = new JRadioButton();

    ButtonGroup bg = new ButtonGroup();
    bg.add(allPrintersRadioButton);
    bg.add(printerListRadioButton);
    modifySelectionButton = new JButton(DirectorSettings.getUIStrings().getString("ClearSelectionButtonLabel"));
    modifySelectionButton.setMargin(new Insets(0, 1, 0, 1));

    destinationAssociationTableModel = new DestinationAssociationTableModel<OrderedDestination>();
    tableSorter = new TableSorter(destinationAssociationTableModel);
    // A renderer paints cells as enabled by default, so each cell takes the table's enabled state;
    // this greys out the list while all printers is chosen.
    destinationAssociationTable = new JTable(tableSorter) {
      private static final long serialVersionUID = 1L;

      @Override
      public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component comp = super.prepareRenderer(renderer, row, column);
        comp.setEnabled(isEnabled());
        return comp;
      }
    };
    tableSorter.setTableHeader(destinationAssociationTable.getTableHeader());
    destinationAssociationTable.getSelectionModel().addListSelectionListener(createSelectionListener());
    destinationAssociationTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    destinationAssociationTable.setCellSelectionEnabled(false);
    destinationAssociationScrollPane = new JScrollPane();
    destinationAssociationScrollPane.getViewport().add(destinationAssociationTable, null);

    gbc.insets = new Insets(1, 2, 1, 2);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.EAST;
    gbl.setConstraints(allPrintersLabel, gbc);

    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbl.setConstraints(allPrintersRadioButton, gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.EAST;
    gbl.setConstraints(selectPrintersLabel, gbc);

    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbl.setConstraints(printerListRadioButton, gbc);

    gbc.gridx = 2;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbl.setConstraints(modifySelectionButton, gbc);

    // Set last because gbc is reused: the table spans all three columns and takes all spare space,
    // while the earlier components keep the default width, weight and fill.
    gbc.gridwidth = 3;
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(destinationAssociationScrollPane, gbc);

    panel.add(allPrintersLabel);
    panel.add(allPrintersRadioButton);
    panel.add(selectPrintersLabel);
    panel.add(printerListRadioButton);
    panel.add(modifySelectionButton);
    panel.add(destinationAssociationScrollPane);

    // Add Listeners.
    allPrintersRadioButton.addItemListener(new EnableSelectionItemListener(this));
    printerListRadioButton.addItemListener(new SelectAllPrintersItemListener(this));
    modifySelectionButton.addActionListener(new PrinterAssociationActionListener(this));
    return panel;
  }

  // Disables the printer list and marks every printer as associated.
  final void selectAllPrinters() {
    // clearSelection drops any highlighted row while the table is disabled, and
    // setAllRowsSelected(true) makes areAllPrintersSelected and the association see every printer
    // as checked.
    modifySelectionButton.setEnabled(false);
    destinationAssociationScrollPane.setEnabled(false);
    destinationAssociationTable.setEnabled(false);
    destinationAssociationTable.clearSelection();
    setAllRowsSelected(true);
  }

  final void setAllRowsSelected(boolean value) {
    // The flags are changed on the row objects directly, so a repaint is needed for the table to
    // show them.
    for (OrderedDestination od : destinationAssociationTableModel.getData()) {
      od.shared = value;
    }
    destinationAssociationTable.repaint();
  }

  final void invertSelection() {
    // Flips each flag: true, false, true becomes false, true, false.
    for (OrderedDestination od : destinationAssociationTableModel.getData()) {
      od.shared = !od.shared;
    }
    destinationAssociationTable.repaint();
  }

  final void enableSelection() {
    // Re-enables the list without changing any check marks.
    modifySelectionButton.setEnabled(true);
    destinationAssociationScrollPane.setEnabled(true);
    destinationAssociationTable.setEnabled(true);
  }

  private ListSelectionListener createSelectionListener() {
    return new PrinterAssociationSelectionListener(this);
  }

  private JPanel createButtonPanel() {
    JPanel buttonPanel = new JPanel();
    JButton ok = new JButton(okAction);
    JButton cancel = new JButton(cancelAction);
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // The glue pushes both buttons to the right edge, with a 5 pixel gap between them.
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(ok);
    buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
    buttonPanel.add(cancel);
    ok.setDefaultCapable(true); // capture the 'Enter' key press
    getRootPane().setDefaultButton(ok);
    return buttonPanel;
  }

  /**
   * @param pf the print valet shown in the dialog
   * @param printers the current association, a semicolon separated list of printers
   */
  private void loadAssociation(String pf, String printers) {
    printValetField.setText(pf);
    List<Printer> printers2 = DirectorSettingsDialog.getInstance().collectSettings().printerList;
    List<OrderedDestination> destinations = new ArrayList<OrderedDestination>();
    for (Printer pd : printers2) {
      // Each printer from the settings dialog's collected settings starts unchecked.
      destinations.add(new OrderedDestination(pd, Boolean.FALSE));
    }
    List<String> selectedPrinters = splitPrinterList(printers);

    // A printer is checked when it matches any entry, and the break stops at the first match;
    // matchesPrinter decides which entry forms count as a match.
    for (OrderedDestination od : destinations) {
      for (String pid : selectedPrinters) {
        if (od.destination.matchesPrinter(pid)) {
          od.shared = true;
          break;
        }
      }
    }
    destinationAssociationTableModel.setData(destinations);
    // Clears any filter and sorts on the first column before the column widths are set.
    tableSorter.setFilter("");
    tableSorter.setSortingStatus(0, 1);
    setColumnWidths();
    // A null, empty or "<all printers>" association chooses the all printers option, which checks
    // every row. Any other string keeps only the matched rows checked and enables the list.
    if (printers == null || printers.length() == 0 || printers.equalsIgnoreCase("<all printers>")) {
      allPrintersRadioButton.setSelected(true);
      selectAllPrinters();
    } else {
      printerListRadioButton.setSelected(true);
      enableSelection();
    }
  }

  private void setColumnWidths() {
    // The first column gets a preferred width of 325 pixels and every other column gets 75.
    for (int i = 0; i < destinationAssociationTable.getColumnModel().getColumnCount(); i++) {
      TableColumn col = destinationAssociationTable.getColumnModel().getColumn(i);
      if (i == 0) {
        col.setPreferredWidth(325);
      } else {
        col.setPreferredWidth(75);
      }
    }
  }

  /**
   * @param printers a semicolon separated list of printers
   * @return the single entries of the list
   */
  public static List<String> splitPrinterList(String printers) {
    List<String> result = new ArrayList<String>();
    DelimitedTokenizer dt = new DelimitedTokenizer(";", printers);
    // Collects tokens in order until nextToken returns null.
    for (String s = null; (s = dt.nextToken()) != null;) {
      result.add(s);
    }
    return result;
  }

  private void addWindowMetricsListeners() {
    // Watches four Windows frame metric desktop properties on the default Toolkit, all with the
    // same listener.
    Toolkit.getDefaultToolkit().addPropertyChangeListener("win.frame.captionHeight", propertyListener);
    Toolkit.getDefaultToolkit().addPropertyChangeListener("win.frame.captionButtonHeight", propertyListener);
    Toolkit.getDefaultToolkit().addPropertyChangeListener("win.frame.captionButtonWidth", propertyListener);
    Toolkit.getDefaultToolkit().addPropertyChangeListener("win.frame.sizingBorderWidth", propertyListener);
  }
}
