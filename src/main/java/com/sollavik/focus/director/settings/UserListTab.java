/*
 * Panel listing user credentials in a read-only table with Add, Edit and Delete buttons, shared as
 * a lazily created single instance. loadSettings hands the settings' user list to a UserTableModel
 * and attaches that model to the table; the buttons' actions open UserInfoDialog, which changes
 * the model, and saveSettings reads the model's list back. A selection listener calls
 * updateButtonStates, which enables Edit for exactly one selected row and Delete for one or more.
 * A read-only configuration disables all three actions and the table.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.user.UserCredential;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class UserListTab extends JPanel
{
	public static final long serialVersionUID = 1L;

	private static UserListTab instance = null;

	JTable userInfoTable;

	private UserTableModel userTableModel;

	private Action addUserAction;
	private Action editUserAction;
	private Action deleteUsersAction;

	protected UserListTab()
	{
		buildUi();
	}

	/**
	 * Also used by refresh: clears the panel and recreates the actions, the table and a fresh
	 * model whose list stays unset; the table only receives that model in loadSettings, so
	 * loadSettings must follow before the table shows users.
	 */
	private void buildUi()
	{
		removeAll();
		createActions();

		JButton addUserButton = new JButton(addUserAction);
		JButton editUserButton = new JButton(editUserAction);
		JButton deleteUserButton = new JButton(deleteUsersAction);

		JPanel buttonsPanel = new JPanel();
		JScrollPane scrollPane = new JScrollPane();

		userTableModel = new UserTableModel();

		// this table cannot be edited via the interface
		userInfoTable = new JTable()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col)
			{
				// force rendering of component to match enabled state of the
				// parent.
				Component comp = super.prepareRenderer(renderer, row, col);
				// Cells take the table's enabled state, so a table disabled in read-only mode also
				// renders its rows as disabled.
				comp.setEnabled(this.isEnabled());
				return comp;
			}
		};

		userInfoTable.getSelectionModel().addListSelectionListener(createSelectionListener());

		scrollPane.getViewport().add(userInfoTable, null);

		userInfoTable.addMouseListener(createMouseListener());
		buttonsPanel.add(addUserButton);
		buttonsPanel.add(editUserButton);
		buttonsPanel.add(deleteUserButton);

		// finally build the layout
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		add(buttonsPanel, BorderLayout.SOUTH);
	}

	public static UserListTab getInstance()
	{
		if(instance == null)
		{
			instance = new UserListTab();
		}
		return instance;
	}

	/**
	 * Rebuilds the UserListTab layout
	 */
	public void refresh()
	{
		buildUi();
	}

	/**
	 * Adjust the column size
	 */
	private void resizeColumns()
	{
		// Expects exactly three columns, as UserTableModel defines; the class column (index 2)
		// gets 75 pixels and the others 100.
		for(int i = 0; i < 3; ++i)
		{
			TableColumn col = userInfoTable.getColumnModel().getColumn(i);
			if(i == 2)
			{
				// class column
				col.setPreferredWidth(75);
			}
			else
			{
				col.setPreferredWidth(100);
			}
		}
	}

	public void createActions()
	{
		addUserAction = new AbstractAction(DirectorSettings.getUIStrings().getString("AddButtonLabel"))
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddUser();
			}
		};

		editUserAction = new AbstractAction(DirectorSettings.getUIStrings().getString("EditButtonLabel"))
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// only one can be edited at a time
				editUser(userInfoTable.getSelectedRow());
			}
		};
		// Edit and Delete start disabled until updateButtonStates sees a selection.
		editUserAction.setEnabled(false);

		deleteUsersAction = new AbstractAction(DirectorSettings.getUIStrings().getString("DeleteButtonLabel"))
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				deleteUsers(userInfoTable.getSelectedRows());
				// Deleting changes the row count and the selection, so the button states are
				// recomputed.
				updateButtonStates();
			}

		};
		deleteUsersAction.setEnabled(false);

	}

	public void loadSettings(DirectorSettings settings)
	{
		// setUsers keeps this same list, so adding, editing or deleting users changes
		// settings.userList directly.
		userTableModel.setUsers(settings.userList);

		// Column widths can only be set once the model supplies its columns, so resizing follows
		// setModel.
		userInfoTable.setModel(userTableModel);
		// adjust the column
		resizeColumns();

		if(ConfigManager.getInstance().isReadOnly())
		{
			userInfoTable.setEnabled(false);
			addUserAction.setEnabled(false);
			editUserAction.setEnabled(false);
			deleteUsersAction.setEnabled(false);
		}
	}

	public void saveSettings(DirectorSettings settings)
	{
		Logger.log(Level.FINER, "This is UserListTab.collect().");

		settings.userList = getUsers();

		Logger.log(Level.FINER, "... UserListTab.collect() is completing.");
	}

	/**
	 * 
	 * @return the list of user credentials shown in the table
	 */
	public List<UserCredential> getUsers()
	{
		return userTableModel.getUsers();
	}

	final void onAddUser()
	{
		// Adding is refused while the security tab reports an invalid serial number; the user is
		// told why and taken to that tab instead.
		if(!SecurityTab.getInstance().isSerialNumberValid())
		{
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings()
					.getString("InvalidSerialNumberNoAddUserWarning"), AppEnvironment.getPdsName(),
					JOptionPane.ERROR_MESSAGE);
			AdvancedSettingsTab.getInstance().selectTab(SecurityTab.getInstance());
		}
		else
		{
			UserInfoDialog.addUser(DirectorSettingsDialog.getInstance(), userTableModel);
		}
	}

	/**
	 * The row comes from getSelectedRow; the Edit action is enabled only when exactly one row is
	 * selected, so the index is valid when the action runs.
	 */
	final void editUser(int row)
	{
		UserInfoDialog.editUser(DirectorSettingsDialog.getInstance(), userTableModel, row);
	}

	private void deleteUsers(int[] rows)
	{
		UserInfoDialog.deleteUsers(DirectorSettingsDialog.getInstance(), userTableModel, rows);
	}

	private ListSelectionListener createSelectionListener()
	{
		return new UserListSelectionListener(this);
	}

	/**
	 * Add is changed only by read-only mode. Example: with two rows selected, Delete is enabled
	 * and Edit disabled; with none selected, both are disabled.
	 */
	final void updateButtonStates()
	{
		int selectedRows = userInfoTable.getSelectedRows().length;

		if(ConfigManager.getInstance().isReadOnly())
		{
			addUserAction.setEnabled(false);
			deleteUsersAction.setEnabled(false);
			editUserAction.setEnabled(false);
		}
		else
		{
			// delete action
			if(selectedRows < 1)
			{
				deleteUsersAction.setEnabled(false);
			}
			else
			{
				deleteUsersAction.setEnabled(true);
			}

			// edit action
			if(selectedRows == 1)
			{
				editUserAction.setEnabled(true);
			}
			else
			{
				editUserAction.setEnabled(false);
			}
		}
	}

	public MouseAdapter createMouseListener()
	{
		return new UserListDoubleClickListener(this);
	}

	/**
	 * Always returns true; no condition makes this tab unavailable.
	 */
	public boolean isAvailable()
	{
		return true;
	}

}
