package com.sollavik.focus.common.config;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.RmiAccessStore;
import com.sollavik.focus.common.rmi.ConfigService;
import com.sollavik.focus.common.util.ConfigKey;
import com.sollavik.focus.common.util.ConfigNotifier;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.IOException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The typed settings of this VM: ConfigSettings over the string values of ConfigManager's store.
 * A value missing from the store reads as its key's default. The element i of an array key is
 * stored under the key's name followed by i. Listeners are told of every save and reload.
 * In a GUI VM the store is the core's, read and written through its ConfigService over RMI.
 */
public class ConfigManager2 extends ConfigNotifier implements ConfigSettings {
	private static ConfigManager2 instance;
	private final ConfigManager manager;
	private ConfigService remote;

	private ConfigManager2(ConfigManager manager) {
		this.manager = manager;
	}

	private ConfigManager2(ConfigService remote) {
		this.manager = null;
		this.remote = remote;
	}

	/**
	 * @return the single instance, or null while ConfigManager's store cannot be loaded (in a GUI
	 *         VM: while the core's ConfigService cannot be reached)
	 */
	public static synchronized ConfigManager2 getInstance() {
		// A GUI VM checks the core's service on every call and looks it up again after a
		// RemoteException. Any failure returns null but keeps the old instance for the next call.
		if (AppEnvironment.isDirectorGui() || AppEnvironment.isListenerGui()) {
			try {
				if (instance == null) {
					instance = new ConfigManager2(lookupService());
				} else {
					try {
						instance.remote.isInterfaceUp();
					} catch (RemoteException e) {
						instance.remote = lookupService();
					}
				}
			} catch (Exception e) {
				return null;
			}
		} else if (instance == null) {
			// Outside a GUI the instance is made once. While ConfigManager has no store it stays
			// null, and the next call tries again.
			ConfigManager manager = ConfigManager.getInstance();
			if (manager != null) {
				instance = new ConfigManager2(manager);
			}
		}
		return instance;
	}

	/**
	 * The core's ConfigService, on this host at the IPCPort of RMIAccess.properties.
	 */
	private static ConfigService lookupService() throws Exception {
		// The service name follows which GUI this is; a listener GUI talks to the listener's
		// service.
		String name = AppEnvironment.isDirectorGui() ? "FocusDirectorConfigService" : "FocusListenerConfigService";
		return (ConfigService) Naming.lookup("rmi://127.0.0.1:" + RmiAccessStore.getInstance().getProperty("IPCPort") + "/" + name);
	}

	/**
	 * Writes a settings file at once with the given values, as the store's writer writes it; used
	 * to create a file on first start.
	 */
	public static void createFile(String path, Map<String, String> values) throws IOException {
		PropertiesWriter writer = new PropertiesWriter(path);
		writer.write(values);
		writer.stop();
	}

	private static ConfigKeyException remoteFailure(String name, RemoteException e) {
		return new ConfigKeyException(name + " could not be reached in the core's settings: " + e.getMessage());
	}

	private String getValue(String name) {
		// A null remote means the local store: only the GUI constructor sets remote.
		if (remote == null) {
			return manager.getValue(name);
		}
		try {
			return remote.get(name);
		} catch (RemoteException e) {
			throw remoteFailure(name, e);
		}
	}

	private void setValue(String name, String value) {
		if (remote == null) {
			manager.setValue(name, value);
			return;
		}
		try {
			remote.set(name, value);
		} catch (RemoteException e) {
			throw remoteFailure(name, e);
		}
	}

	/**
	 * This is the same object as getInstance, so it may be null too.
	 */
	public static ConfigSettings getSettings() {
		return getInstance();
	}

	private static String defaultText(ConfigKey key) {
		return (key.defaultValue == null) ? null : key.defaultValue.toString();
	}

	/** A value that is neither set nor has a default is missing: callers catch the ConfigKeyException. */
	private String read(ConfigKey key, String name) {
		String value = getValue(name);
		// A set value wins, even an empty one. A missing value falls back to the default text, and
		// with no default it is an error.
		if (value == null && key.defaultValue == null) {
			throw new ConfigKeyException(name + " is not set");
		}
		return (value != null) ? value : defaultText(key);
	}

	private static int parseInt(ConfigKey key, String value) {
		try {
			// Surrounding blanks are ignored, so " 12 " reads as 12. A malformed value becomes a
			// ConfigKeyException naming the key.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			throw new ConfigKeyException(key.name + " has no integer value: " + value);
		}
	}

	private static boolean parseBoolean(ConfigKey key, String value) {
		// Case is ignored but blanks are not: "TRUE" reads as true, while " true" and "yes" throw.
		if ("true".equalsIgnoreCase(value)) {
			return true;
		} else if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		throw new ConfigKeyException(key.name + " has no boolean value: " + value);
	}

	@Override
	public String getString(ConfigKey key) {
		return read(key, key.name);
	}

	@Override
	public String getStringAt(ConfigKey key, int index) {
		// The element name is the key name with the index appended: key "Port" at index 3 reads
		// "Port3".
		return read(key, key.name + index);
	}

	@Override
	public void setString(ConfigKey key, String value) {
		setValue(key.name, value);
	}

	@Override
	public void setStringValue(ConfigKey key, String value) {
		setString(key, value);
	}

	@Override
	public void setStringAt(ConfigKey key, String value, int index) {
		setValue(key.name + index, value);
	}

	@Override
	public int getInt(ConfigKey key) throws ConfigKeyException {
		return parseInt(key, getString(key));
	}

	/** The int at an index, as every caller uses it (like getBooleanFlag); a missing value reads as the key's default. */
	@Override
	public int getIntOrDefault(ConfigKey key, int index) throws ConfigKeyException {
		return parseInt(key, getStringAt(key, index));
	}

	@Override
	public void setInt(ConfigKey key, int value) {
		setString(key, Integer.toString(value));
	}

	@Override
	public void setIntOption(ConfigKey key, int value) {
		setInt(key, value);
	}

	@Override
	public void setIntAt(ConfigKey key, int value, int index) {
		setStringAt(key, Integer.toString(value), index);
	}

	@Override
	public double getDouble(ConfigKey key) throws ConfigKeyException {
		String value = getString(key);
		try {
			return Double.parseDouble(value.trim());
		} catch (RuntimeException e) {
			throw new ConfigKeyException(key.name + " has no double value: " + value);
		}
	}

	@Override
	public void setDouble(ConfigKey key, double value) {
		setString(key, Double.toString(value));
	}

	@Override
	public boolean getBoolean(ConfigKey key) throws ConfigKeyException {
		return parseBoolean(key, getString(key));
	}

	@Override
	public boolean getBoolean(ConfigKey key, int index) throws ConfigKeyException {
		return parseBoolean(key, getStringAt(key, index));
	}

	@Override
	public boolean getBooleanFlag(ConfigKey key, int flag) throws ConfigKeyException {
		// The flag number serves as the element index.
		return getBoolean(key, flag);
	}

	@Override
	public void setBoolean(ConfigKey key, boolean value) {
		setString(key, Boolean.toString(value));
	}

	@Override
	public void setBooleanValue(ConfigKey key, boolean value) {
		setBoolean(key, value);
	}

	@Override
	public void setBooleanAt(ConfigKey key, boolean value, int index) {
		setStringAt(key, Boolean.toString(value), index);
	}

	@Override
	public void setStringArray(ConfigKey key, String[] values) {
		// Only indexes 0 to length-1 are written. Stored elements at higher indexes keep their old
		// values.
		for (int i = 0; i < values.length; i++) {
			setStringAt(key, values[i], i);
		}
	}

	@Override
	public void setStringArrayValue(ConfigKey key, String[] values) {
		setStringArray(key, values);
	}

	@Override
	public void setBooleanArray(ConfigKey key, boolean[] values) {
		for (int i = 0; i < values.length; i++) {
			setBooleanAt(key, values[i], i);
		}
	}

	@Override
	public void setIntArray(ConfigKey key, int[] values) {
		for (int i = 0; i < values.length; i++) {
			setIntAt(key, values[i], i);
		}
	}

	@Override
	public void setIntArrayValue(ConfigKey key, int[] values) {
		setIntArray(key, values);
	}

	@Override
	public void remove(String keyName) {
		// keyName is the stored name as it is, with any index already appended.
		if (remote == null) {
			manager.removeValue(keyName);
			return;
		}
		try {
			remote.remove(keyName);
		} catch (RemoteException e) {
			throw remoteFailure(keyName, e);
		}
	}

	@Override
	public void loadFile(String path) {
		remove(path);
	}

	@Override
	public void save() {
		if (remote == null) {
			manager.save();
		} else {
			try {
				remote.save();
			} catch (RemoteException e) {
				throw remoteFailure("save", e);
			}
		}
		// Listeners are told only after the store has saved. A RemoteException throws before they
		// hear of it.
		notifyListeners(null);
	}

	@Override
	public void reload() {
		if (remote == null) {
			manager.reload();
		} else {
			try {
				remote.load();
			} catch (RemoteException e) {
				throw remoteFailure("load", e);
			}
		}
		notifyListeners(null);
	}

	/**
	 * Saves, then has the writers write at once what they hold.
	 */
	@Override
	public void flush() {
		if (remote != null) {
			// A GUI leaves the core's writers running: it saves, and the core writes.
			save();
			return;
		}
		// The save comes first so the writers hold the latest values when ConfigUpdater is shut
		// down.
		manager.save();
		ConfigManager.ConfigUpdater.shutdown();
	}

	/**
	 * A GUI's changes go to the core's store at once, so it holds none unsaved.
	 */
	@Override
	public boolean isModified() {
		return (remote == null) && manager.isDirty();
	}

	@Override
	public boolean isReadOnly() {
		if (remote == null) {
			return manager.isReadOnly();
		}
		try {
			return remote.isReadOnly();
		} catch (RemoteException e) {
			throw remoteFailure("isReadOnly", e);
		}
	}

	@Override
	public boolean isShutdown() {
		// A GUI VM never reports shutdown; only the local store can be shut down.
		return (remote == null) && manager.isShutdown();
	}

	/**
	 * Whether the director whose settings these are runs on another machine (its callers then
	 * leave its local files alone). A GUI VM reaches the core's store on 127.0.0.1 only, so never.
	 */
	@Override
	public boolean isRemote() {
		return false;
	}
}
