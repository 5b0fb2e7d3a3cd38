package com.sollavik.focus.director.settings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.util.UrlParser;

/**
 * This is the table model for the Remote Listener table, which contains the list of all remote
 * listeners to contact.
 */
public class RemoteListenerTableModel extends AbstractTableModel {

  public static final long serialVersionUID = 1L;
  /**
   * One entry per table row, in display order. getRemoteListeners() hands out this same list.
   */
  private List<RemoteListenerSettings> data = new ArrayList<RemoteListenerSettings>();

  public RemoteListenerTableModel() {

  }

  @Override
  public int getColumnCount() {
    return 4;
  }

  @Override
  public int getRowCount() {
    return data.size();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
      case 0:
        return Boolean.class;
      case 3:
        return Boolean.class;
      default:
        return String.class;
    }
  }

  @Override
  public String getColumnName(int columnIndex) {
    switch (columnIndex) {
      case 0:
        return DirectorSettings.getUIStrings().getString("RemoteListenerEnabledLabel");
      case 1:
        return DirectorSettings.getUIStrings().getString("RemoteListenerURLLabel");
      case 2:
        return DirectorSettings.getUIStrings().getString("RemoteListenerPasswordLabel");
      case 3:
          return DirectorSettings.getUIStrings().getString("RemoteListenerUseCheckJobsLabel");
      default:
        return DirectorSettings.getUIStrings().getString("RemoteListenerEnabledLabel");
    }
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {

    // An index outside 0..size-1 throws IndexOutOfBoundsException.
    RemoteListenerSettings settings = data.get(rowIndex);

    switch (columnIndex) {
      case 0:
        return settings.enabled;
      case 1:
        return settings.getBaseUrl();
      case 2:
        // Shows one asterisk per password character, so the real value never appears in the table.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < settings.password.length(); i++) {
          builder.append("*");
        }
        return builder.toString();
      case 3: return settings.checkJobsEnabled;
      default:
        return null;
    }
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Only the enabled column can be edited in place. Other columns change through setValueAt or
    // the listener setters.
    switch (columnIndex) {
      case 0:
        return true;
      default:
        return false;
    }
  }

  @Override
  /**
   * It just sets a value into the appropriate field in the remote listener settings
   * which get stored in element "rowIndex" within the array list.
   */
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    RemoteListenerSettings settings = data.get(rowIndex);

    switch (columnIndex) {
      case 0:
        settings.enabled = (Boolean) aValue;
        break;
      case 1:
        setBaseUrl(settings, (String) aValue);
        break;
      case 2:
        settings.password = (String) aValue;
        break;
      case 3: settings.checkJobsEnabled = (Boolean) aValue;
      default:
        break;
    }
    data.set(rowIndex, settings);
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  /**
   * Splits the URL into useSsl, hostAddress and hostPort. If parsing throws, fields already
   * assigned keep their new values and the rest stay unchanged.
   */
  private void setBaseUrl(RemoteListenerSettings settings, String urlString) {
    try {
      /*
       * convert "urlstring" into the equivalent useSsl + hostAddress + hostPort stores in the indicated
       * remote listener settings
       */
      final UrlParser parser = new UrlParser(urlString);

      settings.useSsl = (parser.getProtocol().startsWith("https"));

      // A path of length 1 or less, such as "/", is not appended to the host.
      if (parser.getPath() != null && parser.getPath().length() > 1) {
        settings.hostAddress = parser.getHost() + "/" + parser.getPath();
      } else {
        settings.hostAddress = parser.getHost();
      }

      int port = parser.getPort();

      // With no explicit port, this falls back to 443 for https and 80 otherwise.
      if (port == -1) {
        port = (parser.getProtocol().startsWith("https")) ? 443 : 80;
      }

      settings.hostPort = port;

    } catch (Exception ignoredException) {
      // Parsing error occurred while parsing URL; it is ignored.
    }
  }

  /**
   * Add a new listener to this model.
   * 
   * @param remoteListener The new Remote Listener.
   */
  public void addRemoteListener(RemoteListenerSettings remoteListener) {

    data.add(remoteListener);
    // The new row is always the last one, so first and last index are both size - 1.
    fireTableRowsInserted(data.size() - 1, data.size() - 1);
  }

  /**
   * @param index
   * @return Returns the RemoteListener at the specified row.
   */
  public RemoteListenerSettings getRemoteListener(int index) {

    return data.get(index);
  }

  /**
   * Remove a listener from this model.
   * 
   * @param index The index of the listener to remove.
   */
  public void removeRemoteListener(int index) {
    data.remove(index);
    fireTableRowsDeleted(index, index);
  }
  
  public void setRemoteListener(int deleteBtnIndex,RemoteListenerSettings settings) {
    data.set(deleteBtnIndex, settings); 
    fireTableRowsUpdated(deleteBtnIndex, deleteBtnIndex);
  }

  public List<RemoteListenerSettings> getRemoteListeners() {
    return data;
  }

  /**
   * @param remoteListeners
   */
  public void setRemoteListeners(List<RemoteListenerSettings> remoteListeners) {

    // Replaces the list itself and fires no model event. The caller must refresh the table, and
    // later changes write into the caller's list.
    data = remoteListeners;

  }

  /* The *Listener forms of the members above. */

  public void addListener(RemoteListenerSettings remoteListener) { addRemoteListener(remoteListener); }

  public RemoteListenerSettings getListener(int index) { return getRemoteListener(index); }

  public void removeListener(int index) { removeRemoteListener(index); }

  public void setListener(int index, RemoteListenerSettings settings) { setRemoteListener(index, settings); }

  public List<RemoteListenerSettings> getListeners() { return getRemoteListeners(); }

  public void setListeners(List<RemoteListenerSettings> remoteListeners) { setRemoteListeners(remoteListeners); }
}
