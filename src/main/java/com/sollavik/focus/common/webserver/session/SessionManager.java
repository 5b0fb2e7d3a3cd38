package com.sollavik.focus.common.webserver.session;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.crypto.AuthEncoder;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Singleton class for managing Sessions.  Note the external builtin SessionCleaner thread.
 *
 */
public class SessionManager {

  /**
   * Sessions by session ID.
   */
  private Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());

  /**
   * SecureRandom so session IDs cannot be predicted from earlier ones.
   */
  private Random random = new SecureRandom();

  /**
   * Default used when the configured idle time is absent; every timeout below is derived from this
   * value.
   */
  private int timeoutMinutes = 15;

  /**
   * @see #getInstance()
   */
  private static SessionManager instance;

  /**
   * Protected Constructor for Singleton
   *
   */
  protected SessionManager() {
    try {
      // A missing key keeps the 15 minute default; any other failure shuts the application down.
      timeoutMinutes = ConfigManager.getStore().getInt(ConfigSettings.maxSessionIdleTime);
    } catch (ConfigKeyException e) {
    } catch (Throwable t) {
      AppEnvironment.shutdown(false);
    }

    // The cleaner holds this manager and runs as a daemon, so it never keeps the JVM alive on its
    // own.
    Thread sessionCleanerThread = new Thread(new SessionCleaner(this));
    sessionCleanerThread.setName("RQMSessionManager");
    sessionCleanerThread.setDaemon(true);
    sessionCleanerThread.setPriority(4);
    sessionCleanerThread.start();
}

  /**
   * Singleton getInstance Accessor.
   *
   * @return
   *    Unique static instance of SessionManager.
   */
  public static synchronized SessionManager getInstance() {

    // Synchronized so only one manager, and one cleaner thread, can ever be created.
    if (instance == null) {
      instance = new SessionManager();
    }

    return instance;
  }

  /**
   * Add a session to the list.
   *
   * @param s
   *          Session to be added.
   */
  public synchronized void addSession(Session s) {
    sessions.put(s.getSessionId(), s);
  }

  /**
   * Moves a session to a new ID and leaves an empty session under its old ID.
   *
   * @param s
   *          Session to be moved.
   *
   * @return the session's new ID
   */
  public synchronized String moveToNewId(Session s) {
    Session empty = new Session();
    empty.setSessionId(s.getSessionId());
    empty.setAttribute("sessionType", "Session Empty");
    addSession(empty);
    s.setSessionId(generateSessionId());
    addSession(s);
    return s.getSessionId();
  }

  /**
   * Randomly generates a session identifier.
   *
   * @return session id not used by any current session
   */
  public String generateSessionId() {
    String sid = null;
    // Repeats until the ID is not already in use, so an ID collision does not overwrite an
    // existing session.
    do {
      sid = AuthEncoder.encode((Long.toString(random.nextLong()) + "-"
          + Long.toString(System.currentTimeMillis()) + ":"
          + Long.toString(random.nextLong())));
    } while (getSession(sid) != null);

    return sid;
  }

  /**
   * locate session in the session list.
   *
   * @param id
   *          session id to locate.
   *
   * @return we return the session or null if not found.
   */
  public synchronized Session getSession(String id) {

    Logger.log(Level.FINER, "Entering getSessionByID; searching for session: " + id);

    return sessions.get(id);
  }

  /**
   * Update the lastAccessTime for the request.
   *
   * @param s
   *          the Session object to touch.
   *
   * @return always true.
   */
  public synchronized boolean touchSession(Session s) {
    s.setLastAccessTime(System.currentTimeMillis());
    sessions.put(s.getSessionId(), s);
    return true;
  }

  /**
   *
   * @param s
   *          the session to store.
   */
  private synchronized boolean storeSession(Session s) {
    sessions.put(s.getSessionId(), s);
    return true;
  }

  /**
   * Check if a session is valid.
   *
   * @param sessionID
   *          ID of the session to check.
   *
   * @param setAsTouched
   *          true if the session idle time should be reset
   *
   * @return the session status; 2 if there is no such session
   */
  public synchronized int checkSessionStatus(String sessionID, boolean setAsTouched) {
    // Status 2 means unknown session, returned for a null or empty ID and whenever no sessions
    // exist.
    if (sessionID == null || sessionID.length() == 0 || sessions.size() == 0) {
      return 2;
    }

    Session s = getSession(sessionID);
    try {
      if (s == null) {
        return 2;
      }

      long lastAccessTime = s.getLastAccessTime();
      long currentTime = System.currentTimeMillis();
      long idleTime = currentTime - lastAccessTime;

      Logger.log(Level.FINER, "Session idle time is: " + idleTime);

      // An empty session (status -1) only times out after the absolute timeout period.
      if (s.getStatus() == -1) {
        // Absolute timeout is 1440 times the idle timeout; with 15 minutes that is 15 days.
        if (idleTime > getAbsoluteTimeoutMillis()) {
          Logger.log(Level.FINER,
              "In checkSessionStatus():  Session has been idle too long; declaring as TIMEOUT.");
          s.setStatus(1);
          storeSession(s);
          return (1);
        }

        return s.getStatus();

      }

      // Expiry is checked before idle timeout because it is the longer period (60 times idle; 15
      // minutes gives 15 hours) and must take precedence.
      if (idleTime > getExpiryMillis()) {
        Logger.log(Level.FINER,
            "In checkSessionStatus():  Session has been idle too long; declaring as EXPIRED.");
        s.setStatus(4);
        storeSession(s);
        return (4);
      }

      if (idleTime > getIdleTimeoutMillis()) {
        Logger.log(Level.FINER,
            "In checkSessionStatus():  Session has been idle too long; declaring as TIMEOUT.");
        s.setStatus(1);
        storeSession(s);
        return (1);
      }

      // A session is only refreshed while it is still within the idle timeout; timed out or
      // expired sessions are never revived here.
      if (setAsTouched == true) {
        s.setLastAccessTime(currentTime);
        touchSession(s);
      }

      return s.getStatus();

    } finally {
      s = null;
    }

  }

  /**
   * Removes expired sessions.
   *
   * @return the next smallest length of time in milliseconds to the next session which will expire due to inactivity.
   */
  protected synchronized long getNextExpiryDelay() {
    // Upper bound on the sleep: with no active sessions the cleaner wakes once per idle timeout.
    long delay = getIdleTimeoutMillis();
    Iterator<String> it = sessions.keySet().iterator();
    while (it.hasNext()) {
      Session s = sessions.get(it.next());
      // Marks sessions as a side effect; status 4 means the session is dropped through the
      // iterator, which is allowed because this method holds the manager lock.
      if (checkSessionStatus(s.getSessionId(), false) == 4) {
        Logger.log(Level.FINER, "Session expired, ID: " + s.getSessionId());
        it.remove();
      }
      else if (s.getStatus() == 0) {
        long remaining = s.getRemainingTime();
        if (remaining > 0 && remaining < delay) {
          delay = remaining;
        }
      }
    }

    // Guards against a negative delay, which Thread.sleep would reject.
    return (delay < 0) ? 0 : delay;
  }

  /**
   *
   * @return the idle timeout period in ms.
   */
  long getIdleTimeoutMillis() {
    return (1000L  * 60L * timeoutMinutes);
  }

  /**
   *
   * @return the expiry period in ms.
   */
  long getExpiryMillis() {
    // 60 times the idle timeout; 15 minutes gives 54000000 ms.
    return (1000L  * 60L * 60L * timeoutMinutes);
  }

  /**
   *
   * @return the absolute timeout period for session reuse in ms.
   */
  long getAbsoluteTimeoutMillis() {
    // 1440 times the idle timeout.
    return (1000L * 60L * 60L * 24L * timeoutMinutes);
  }
}
