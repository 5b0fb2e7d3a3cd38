package com.sollavik.focus.common.config;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.util.ConfigKey;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** <P>Manages the base application properties. This
 *  class is responsible for reading from and writing to the properties file. Clients should
 *  generally use the underlying ConfigSettings object instead of manging their own instance
 *  of ConfigManager.
 */
public class ConfigManager {
	/** <P>Internal state tracking flags.
	 */
	private static final int UNLOADED = 0;
	private static final int LOADED = 1;
	private static final int DIRTY = 2;
	private static final int WRITING = 3;
	
	private static ConfigManager instance; 
	/**
	 * State moves UNLOADED to LOADED on reload, to DIRTY on any set or remove, and through WRITING
	 * back to LOADED on save.
	 */
	private int state = UNLOADED;
	private Map<String, String> values;
	private File file;
	/**
	 * Set when the file is not writable at construction; save() then leaves the file alone but
	 * still marks the state LOADED.
	 */
	private boolean readOnly = false;
	private boolean shutdown = false;
	
	/** <P>Constructs a new instance of ConfigManager.
	 */
	protected ConfigManager() {
		// The file name comes from the config.file.name system property or, failing that, from the
		// running component.
		String path = AppEnvironment.getProgramDataDirectory();
		String name = getDefaultFileName();
		file = new File(path, name);
		checkFileAccess();
		values = Collections.synchronizedMap(new HashMap<String, String>());
		reload();
	}
	
	public static String getDefaultFileName() {
		String name = System.getProperty("config.file.name");
		if ((name == null) || (name.length() == 0)) {
			if (AppEnvironment.isDirectorCore() || AppEnvironment.isDirectorGui()) {
				name = "Director.properties";
			} else if (AppEnvironment.isListenerCore() || AppEnvironment.isListenerGui()) {
				name = "Listener.properties";
			} else {
				// Any other component falls back to the Director file.
				name = "Director.properties";
			}
		}
		return name;
	}
	
	/** <P>Returns the single instance of config manager.
	 * @return ConfigManager the single instance of config manager.
	 */
	public static synchronized ConfigManager getInstance() {
		// A failure during construction is swallowed, so this returns null and a later call tries
		// again.
		try {
			if (instance == null) {
				instance = new ConfigManager();
			}
		} catch (Throwable t) {
		}
		return instance;
	}
	
	private void checkFileAccess() {
		if (!file.canRead()) {
			System.out.println("Unable to read configuration file: " + file.getName());
		}
		if (!file.canWrite()) {
			System.out.println("Unable to write configuration file: "
					+ file.getName() + "; attempting read-only operation.");
			readOnly = true;
		}
	}
	
	/** <P>Returns the string value for the specified property.
	 * @param key	the key for the property
	 * @return String	the value for the property. Null if not found.
	 */
	public String getValue(String key) {
		return values.get(key);
	}

	public String getString(ConfigKey key) {
		return getStore().getString(key);
	}
	
	/** <P>Adds or updates the specified key in the map of settings.
	 * 
	 * @param key	the key
	 * @param value	the value
	 */
	public synchronized void setValue(String key, String value) {
		values.put(key, value);
		// Any change marks the state dirty, so the next save() writes the whole map.
		state = DIRTY;
	}
	
	public void setValues(String[] keys, String[] vals) {
		// vals must be at least as long as keys, or an index error is thrown part-way through
		// after the earlier keys are already set.
		for (int i = 0; i < keys.length; i++) {
			setValue(keys[i], vals[i]);
		}
	}
	
	/** <P>Removes the specified key from the map of settings.
	 * @param key	the key to remove
	 */
	public synchronized void removeValue(String key) {
		values.remove(key);
		state = DIRTY;
	}
	
	/** <P>Persists the property values to disk.
	 */
	public synchronized void save() {
		try {
			if (isDirty()) {
				ConfigUpdater updater = new ConfigUpdater(file);
				state = WRITING;
				if (readOnly) {
					// disable writes
				} else {
					updater.update(values);
				}
			}
			// Reached also when nothing was dirty, which returns a WRITING or UNLOADED state to
			// LOADED.
			state = LOADED;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void shutdown() {
		shutdown = true;
		ConfigUpdater.shutdown();
	}

	public boolean isShutdown() {
		return shutdown;
	}
	
	/** <P>Reloads the properties from disk.
	 */
	public synchronized void reload() {
		// Once loaded, a reload is a no-op until the state changes; a dirty map is reread from
		// disk, discarding any unsaved changes.
		if (isLoaded() || isWriting()) {
			// do nothing
			return;
		}
		try {
			PropertiesReader reader = new PropertiesReader(file);
			Map<String, String> loaded = reader.read();
			// The whole map is swapped under its own lock so readers never see it half-filled.
			synchronized (values) {
				values.clear();
				values.putAll(loaded);
			}
			state = LOADED;
		} catch (Exception ex) {
			// An unreadable or unrestorable file shuts the application down.
			AppEnvironment.shutdown(false);
		}
	}
	
	private boolean isLoaded() {
		return state == LOADED;
	}
	
	boolean isDirty() {
		return state == DIRTY;
	}
	
	private boolean isWriting() {
		return state == WRITING;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Settings come from ConfigManager2; any failure yields null.
	 */
	public static ConfigSettings getStore() {
		try {
			return ConfigManager2.getSettings();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Hands the values to the PropertiesWriter of a settings file, which writes them in the
	 * background; there is one writer per file.
	 */
	public static class ConfigUpdater {
		private static final Map<File, PropertiesWriter> writers = new HashMap<File, PropertiesWriter>();
		private final PropertiesWriter writer;

		public ConfigUpdater(File file) {
			synchronized (writers) {
				PropertiesWriter w = writers.get(file);
				if (w == null) {
					w = new PropertiesWriter(file.getPath());
					writers.put(file, w);
				}
				writer = w;
			}
		}

		/**
		 * Queues a copy of the values, so later changes to the map are not written half-made.
		 */
		public void update(Map<String, String> values) {
			Map<String, String> copy;
			synchronized (values) {
				copy = new HashMap<String, String>(values);
			}
			writer.queue(copy);
		}

		/**
		 * Stops every writer, which first writes what is still queued.
		 */
		public static void shutdown() {
			synchronized (writers) {
				for (PropertiesWriter w : writers.values()) {
					w.stop();
				}
			}
		}
	}
}
