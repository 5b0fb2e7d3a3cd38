package com.sollavik.focus.common;

import com.sollavik.focus.common.util.LocaleUtils;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * This abstract class describes a client that will connect to an RMI service.
 */
public abstract class RemoteServiceClient {

  /**
   * Initiates the RMI object and makes it available for processing.
   *
   * @throws NotBoundException the remote object was not located
   * @throws IOException the remote object cannot connect via IO
   */
  abstract protected boolean initRemoteObject() throws IOException, NotBoundException;

  /**
   * The abstract initRemoteObject runs from the base constructor, before subclass field
   * initialisers, so implementations must not rely on subclass fields already being set.
   */
  protected RemoteServiceClient() throws IOException, NotBoundException {
    initRemoteObject();
  }


  protected String getPort() throws IOException {
    return RmiAccessStore.getInstance().getProperty("IPCPort");
  }

  /**
   * Returns user's locale.
   *
   * @throws IOException RMI communication error
   */
  protected String getUserLang() throws IOException {
    String lang;
    lang = RmiAccessStore.getInstance().getProperty("UserLocaleCode");
    // getProperty returns "" rather than null for a missing key, so an unset locale comes back as
    // "" and this default is not used.
    if (lang == null) {
      lang = "en_US";
    }
    return lang;
  }

  /**
   * Sets user's locale.
   *
   * @throws IOException RMI communication error
   */
  protected void setUserLang(String lang) throws IOException {
    // Locale names that fail the check are dropped without error.
    if (LocaleUtils.isLocaleName(lang)) {
      RmiAccessStore.getInstance().setProperty("UserLocaleCode", lang);
    }
  }

  /**
   * Tries to reconnect up to 5 times, 100 ms apart, so it blocks for at most about half a second
   * plus connect time. It returns quietly even if every attempt fails, and the exception passed in
   * is not used.
   */
  protected void handleRemoteException(RemoteException re) {
    int retryCount = 0;

    while (retryCount < 5) {
      try {
        initRemoteObject();
        break;
      } catch (Throwable t1) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e2) {}
        retryCount = retryCount + 1;
      }
    }
  }
}
