package com.sollavik.focus.common;

import com.sollavik.focus.common.config.PropertiesReader;
import com.sollavik.focus.common.config.PropertiesWriter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * This class manages access to RMI properties, enabling the storage of RMI-related information in a
 * properties file.
 */

public class RmiAccessStore {
  private static RmiAccessStore instance;
  private String filePath;
  private PropertiesWriter writer = null;
  private Map<String, String> properties;

  protected RmiAccessStore() throws IOException {
    filePath =
        AppEnvironment.getProgramDataDirectory() + File.separator + "RMIAccess.properties";
    try {
      // A read failure is rethrown, so no instance is created and the next getInstance call tries
      // again.
      properties = new PropertiesReader(filePath).read();
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Instantiates the RmiAccessStore, permitting access to RMI properties.
   *
   * @return the RmiAccessStore object
   */
  public static synchronized RmiAccessStore getInstance() throws IOException {
    try {
      if (instance == null) {
        instance = new RmiAccessStore();
      }
    } catch (Throwable t) {
      throw t;
    }
    return instance;
  }

  /**
   * Sets the value of an RMI property and saves the property to the property store.
   *
   * @param propName the name of the RMI property, such as "IPCPort",whose value is to be set
   * @param propValue the value to be assigned to this RMI property
   */
  public synchronized void setProperty(String propName, String propValue) {
    // Each change is handed to the writer at once, so every set triggers a save.
    properties.put(propName, propValue);
    saveProperties();
  }

  /**
   * Gets the value of an RMI property.
   *
   * @param propName a String code representing a valid RMI property name, such as "IPCPort"
   * @return a String representing the value of the propName property
   */
  public synchronized String getProperty(String propName) {
    // Null names and missing keys both return "", never null.
    if (propName != null) {
      if (properties.get(propName) == null) {
        return "";
      } else {
        return properties.get(propName);
      }
    }
    return "";
  }

  /**
   * Saves properties to the property store (RMIAccess.properties).
   */
  public void saveProperties() {
    try {
      if (writer == null) {
        writer = new PropertiesWriter(filePath);
      }
      writer.queue(properties);
    } catch (Exception e) {}
  }

  /**
   * Closes the property store.
   */
  public void closeStore() {
    if (writer != null) {
      writer.stop();
    }
  }
}
