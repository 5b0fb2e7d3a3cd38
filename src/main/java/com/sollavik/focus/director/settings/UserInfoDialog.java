/*
 * Modal dialog for adding or editing one user credential (ID, password and role) in a
 * UserTableModel, plus a static helper that removes selected rows. The static addUser and editUser
 * methods build a dialog, set editIndex, show it and block until OK or Cancel disposes it. They
 * then read buttonPressed and, on OK, copy the cleaned field values into a new UserCredential that
 * is added to the model or replaces a row in it. OK runs validateInput first, which rejects empty
 * fields and user IDs already present in other rows of the model.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.user.UserCredential;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class UserInfoDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	JTextField userIDTextField;
	JPasswordField passwordField;
	JComboBox<String> classNameComboBox;

	// 0 = OK, 1 = Cancel
	int buttonPressed;
	UserTableModel model;

	/**
	 * Row of the model being edited, or -1 when adding; hasDuplicateUserId skips this row so an
	 * edited user does not clash with itself.
	 */
	int editIndex;

	Action okAction;
	Action cancelAction;

	DirectorSettingsDialog parent;

	protected UserInfoDialog(DirectorSettingsDialog parent, UserTableModel model)
	{
		// Being modal, setVisible(true) in addUser and editUser blocks until an action disposes
		// the dialog, which is why buttonPressed can be read right after it.
		super(parent, true); // modal dialog

		this.model = model;
		this.parent = parent;

		setResizable(false);
		initActions();
		initLayout();
		setLocationRelativeTo(parent);
	}

	public static void addUser(DirectorSettingsDialog parent, UserTableModel model)
	{
		UserInfoDialog dialog = new UserInfoDialog(parent, model);
		dialog.setTitle(DirectorSettings.getUIStrings().getString("AddUserTitle"));
		// -1 matches no row, so the duplicate check compares against every existing user.
		dialog.editIndex = -1;
		dialog.setVisible(true);
		// 0 is set only by the OK action after validation passes; Cancel and closing the window
		// set 1.
		if(dialog.buttonPressed == 0)
		{
			// add the user information to UserTableModel
			UserCredential uc = dialog.readUserInfo();

			model.addUser(uc);
		}
	}

	public static void editUser(DirectorSettingsDialog parent, UserTableModel model, int editIndex)
	{
		UserInfoDialog dialog = new UserInfoDialog(parent, model);

		dialog.editIndex = editIndex;
		UserCredential uc = model.getUser(editIndex);
		dialog.populateFields(uc);

		// Stays null unless the ID is shortened, which tells the OK branch whether to restore the
		// full ID.
		String fullUserId = null;

		// Shorten long user IDs to show only the last 32 chars
		if(dialog.userIDTextField.getText().length() > 32)
		{
			String siteName = dialog.userIDTextField.getText();
			fullUserId = siteName;
			// Example: a 40-character ID is shown as "... " followed by its last 32 characters,
			// that is characters 8 to 39.
			dialog.userIDTextField.setText("... " + siteName.substring(siteName.length() - 32));
		}

		dialog.setTitle(DirectorSettings.getUIStrings().getString("EditUserTitle"));
		// The ID cannot be changed while editing; only the password and role are editable.
		dialog.userIDTextField.setEnabled(false);

		dialog.setVisible(true);
		if(dialog.buttonPressed == 1)
		{
			return;
		}
		else
		{
			// modify the user in UserTableModel
			uc = dialog.readUserInfo();
			// the field only showed a shortened user ID, keep the full one
			if(fullUserId != null)
			{
				// readUserInfo took the shortened text from the field, so the full ID saved before
				// display is put back.
				uc.userId = fullUserId;
			}
			model.setUser(editIndex, uc);
		}
	}

	/**
	 * Removes the given model rows, which must be in ascending order, as JTable.getSelectedRows
	 * returns them. Going from the last index down keeps earlier indexes valid: for rows {1, 3},
	 * row 3 is removed, then row 1; removing 1 first would shift the old row 3 to 2 and delete the
	 * wrong user.
	 */
	public static void deleteUsers(DirectorSettingsDialog parent, UserTableModel model, int[] rows)
	{
		// remove from the last to the beginning
		for(int x = rows.length - 1; x > -1; --x)
		{
			int index = rows[x];
			model.removeUser(index);
		}
	}

	private void initActions()
	{
		okAction = new AbstractAction(DirectorSettings.getUIStrings().getString("OKButtonLabel"))
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				boolean valid = validateInput();
				// Invalid input leaves the dialog open with its contents so the user can correct
				// them.
				if(!valid)
					return;

				buttonPressed = 0;
				dispose();
			}

		};

		cancelAction = new AbstractAction(DirectorSettings.getUIStrings().getString("CancelButtonLabel"))
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				buttonPressed = 1;
				dispose();
			}
		};
	}

	/**
	 * Compares the trimmed ID, case-sensitively, with the trimmed column-0 value of every row
	 * except editIndex; at the first match it shows a warning and returns true.
	 */
	private boolean hasDuplicateUserId(String userId)
	{
		userId = userId.trim();

		// user cannot add duplicate users
		for(int row = 0; row < model.getRowCount(); ++row)
		{
			// skip the one to edit
			if(row == editIndex)
				continue;

			String currId = (String) model.getValueAt(row, 0);
			currId = currId.trim();

			if(currId.equals(userId))
			{
				// display a dialog to inform the user
				ImageIcon img = new ImageIcon(this.getClass().getResource("director_down.gif"));
				// A throwaway frame serves only as the message's owner, so the warning carries the
				// icon loaded just above.
				JFrame frame = new JFrame();
				frame.setIconImage(img.getImage());
				JOptionPane.showMessageDialog(frame, DirectorSettings.getUIStrings().getString("DuplicateUserErr")
						.toString(), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);

				return true;
			}
		}

		return false;
	}

	final boolean validateInput()
	{
		// Blank IDs (empty after trimming) and empty passwords are rejected before the duplicate
		// check, so at most one warning is shown per click.
		if(userIDTextField.getText().trim().equals("")
				|| passwordField.getPassword().length == 0)
		{
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings()
					.getString("IncompleteUserInfoErr").toString(), AppEnvironment.getPdsName(),
					JOptionPane.WARNING_MESSAGE);

			return false;
		}

		if(hasDuplicateUserId(userIDTextField.getText()))
		{
			return false;
		}

		return true;
	}

	/**
	 * Control characters are stripped and whitespace trimmed before display; the role is selected
	 * by its trimmed name, which must equal one of the combo's items to change the selection.
	 */
	public void populateFields(UserCredential uc)
	{
		userIDTextField.setText(UIUtilities.stripControlChars(uc.userId).trim());
		passwordField.setText(UIUtilities.stripControlChars(uc.password).trim());
		classNameComboBox.setSelectedItem(uc.role.trim());
	}

	/**
	 * Cleans and trims both fields in place first, so the dialog fields and the returned
	 * credential hold the same values; the ID is stripped and trimmed again, the password only
	 * stripped, and the role is the selected combo item.
	 */
	private UserCredential readUserInfo()
	{
		// trim the fields
		UIUtilities.cleanAndTrimTextField(userIDTextField);
		UIUtilities.cleanAndTrimTextField(passwordField);

		UserCredential uc = new UserCredential();
		// trim the field
		uc.userId = UIUtilities.stripControlChars(userIDTextField.getText()).trim();

		uc.password = UIUtilities.stripControlChars(new String(passwordField.getPassword()));
		uc.role = (String) classNameComboBox.getSelectedItem();

		return uc;
	}

	private JPanel createButtonPanel()
	{
		JPanel panel = new JPanel();

		JButton ok = new JButton(okAction);
		JButton cancel = new JButton(cancelAction);

		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.add(Box.createHorizontalGlue());
		panel.add(ok);
		panel.add(Box.createRigidArea(new Dimension(5, 0)));
		panel.add(cancel);

		// OK is the root pane's default button, so Enter triggers it and runs validation just like
		// a click.
		ok.setDefaultCapable(true);
		getRootPane().setDefaultButton(ok);

		return panel;
	}

	/**
	 * Builds a spacer panel stacked above a grid of three labels, right-aligned in column 1, and
	 * their inputs, left-aligned in column 2. One GridBagConstraints object is reused throughout,
	 * so each value a placement depends on is set again before that placement.
	 */
	private JPanel createFieldsPanel()
	{
		// Empty cell used as a spacer above the fields
		JLabel emptyCell = new JLabel("");
		GridBagLayout titleLayout = new GridBagLayout();
		JPanel emptyPanel = new JPanel(titleLayout);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridx = 1;
		gbc.gridy = 1;
		// This padding applies only to the spacer; ipadx and ipady are reset to 0 before the label
		// rows.
		gbc.ipadx = 5;
		gbc.ipady = 20;
		emptyCell.setSize(250, 250);
		titleLayout.setConstraints(emptyCell, gbc);
		emptyPanel.add(emptyCell);

		// label row
		JLabel userIDLabel = new JLabel(DirectorSettings.getUIStrings().getString("UserIDLabel"));
		JLabel passwordLabel = new JLabel(DirectorSettings.getUIStrings().getString("PasswordLabel"));
		JLabel classLabel = new JLabel(DirectorSettings.getUIStrings().getString("ClassLabel"));

		// fields panel
		GridBagLayout fieldsLayout = new GridBagLayout();
		JPanel fieldsPanel = new JPanel(fieldsLayout);

		userIDTextField = new JTextField(32);
		userIDTextField.addMouseListener(ClipboardPopupListener.getInstance());
		passwordField = new JPasswordField(32);
		classNameComboBox = new JComboBox<String>();
		// The only two roles offered; populateFields selects one of these by name.
		classNameComboBox.addItem("Operator");
		classNameComboBox.addItem("Administrator");

		gbc.insets = new Insets(3, 3, 3, 3);

		// column 1
		gbc.anchor = GridBagConstraints.EAST;

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		fieldsLayout.setConstraints(userIDLabel, gbc);

		gbc.gridx = 1;
		gbc.gridy = 2;
		fieldsLayout.setConstraints(passwordLabel, gbc);

		gbc.gridx = 1;
		gbc.gridy = 3;
		fieldsLayout.setConstraints(classLabel, gbc);

		// column 2
		gbc.anchor = GridBagConstraints.WEST;

		gbc.gridx = 2;
		gbc.gridy = 1;
		fieldsLayout.setConstraints(userIDTextField, gbc);

		gbc.gridx = 2;
		gbc.gridy = 2;
		fieldsLayout.setConstraints(passwordField, gbc);

		gbc.gridx = 2;
		gbc.gridy = 3;
		fieldsLayout.setConstraints(classNameComboBox, gbc);

		fieldsPanel.add(userIDLabel);
		fieldsPanel.add(userIDTextField);
		fieldsPanel.add(passwordLabel);
		fieldsPanel.add(passwordField);
		fieldsPanel.add(classLabel);
		fieldsPanel.add(classNameComboBox);

		// merge the spacer panel with the fields panel
		GridBagLayout middleLayout = new GridBagLayout();
		JPanel middlePanel = new JPanel(middleLayout);

		gbc.insets = new Insets(1, 3, 1, 3);

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		middleLayout.setConstraints(emptyPanel, gbc);
		middlePanel.add(emptyPanel);
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		middleLayout.setConstraints(fieldsPanel, gbc);
		middlePanel.add(fieldsPanel);

		return middlePanel;
	}

	private void initLayout()
	{
		// pack() below resizes the dialog to the preferred size of its contents, replacing this
		// size.
		setSize(new Dimension(350, 145));
		Container cp = getContentPane();
		cp.add(createFieldsPanel(), BorderLayout.CENTER);
		cp.add(createButtonPanel(), BorderLayout.SOUTH);

		pack();
	}

	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		// Closing the window goes through the cancel action, so buttonPressed becomes 1 and the
		// dialog is disposed just as with Cancel; the event is not passed on.
		if(e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			cancelAction.actionPerformed(null);
		}
		else
		{
			super.processWindowEvent(e);
		}
	}
}
