/*
 * Presents a list of UserCredential objects as a read-only three-column table of user ID, masked
 * password and role. The list is held by reference, not copied, so setUsers must be called before
 * any row is read. The add, set and remove methods change the caller's list and fire the matching
 * row events.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.user.UserCredential;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This object implements the AbstractTableModel and manages data to be rendered
 * in the JTable of UserListTab.
 * 
 */
public class UserTableModel extends AbstractTableModel
{
	public static final long serialVersionUID = 1L;

	List<UserCredential> data;

	@Override
	public int getColumnCount()
	{
		return 3;
	}

	@Override
	public int getRowCount()
	{
		return data.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return String.class;
	}

	@Override
	public String getColumnName(int column)
	{
		// Headers come from the UI strings; a column outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		String[] columns = new String[3];
		columns[0] = DirectorSettings.getUIStrings().getString("UserIDColumn");
		columns[1] = DirectorSettings.getUIStrings().getString("PasswordColumn");
		columns[2] = DirectorSettings.getUIStrings().getString("ClassColumn");

		return columns[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int colIndex)
	{
		// fetch on the fly
		UserCredential uc = data.get(rowIndex);
		if(colIndex == 0)
		{
			return uc.userId;
		}
		else if(colIndex == 1)
		{
			// mask the password, showing at most 15 characters
			if(uc.password.length() > 15)
			{
				// One asterisk per password character, capped at 15: "abc" shows "***" and a
				// 20-character password shows 15 asterisks.
				return "***************";
			}
			else
			{
				return "********************".substring(0, uc.password.length());
			}
		}
		else
		{
			return uc.role;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}

	public void addUser(UserCredential uc)
	{
		data.add(uc);
		// The new user is appended, so the inserted row is the last index.
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}

	public UserCredential getUser(int row)
	{
		return data.get(row);
	}

	public void removeUser(int row)
	{
		data.remove(row);
		fireTableRowsDeleted(row, row);
	}

	public void setUser(int row, UserCredential uc)
	{
		data.set(row, uc);
		fireTableRowsUpdated(row, row);
	}

	public List<UserCredential> getUsers()
	{
		return data;
	}

	public void setUsers(List<UserCredential> userList)
	{
		this.data = userList;
	}
}
