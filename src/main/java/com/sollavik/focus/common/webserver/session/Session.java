package com.sollavik.focus.common.webserver.session;

import com.sollavik.focus.common.util.LocaleUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Session is a small class that keeps all session data in a compact format for the web pages,
 * such as the Remote Queue Monitor. Expiry is lazy: it is decided in
 * SessionManager.checkSessionStatus(), which the SessionCleaner thread also calls.
 *
 * LOCKING: No methods are synchronized; synchronization occurs on references to
 * Session in SessionManager.
 */
public class Session {

  /**
   * Starts empty and is replaced in the constructor by an ID from SessionManager, so a constructed
   * Session never keeps the empty value.
   */
  private String sessionId = "";
  /**
   * Status codes as used by SessionManager: -1 empty (not yet logged in), 0 active, 1 timed out, 4
   * expired and due for removal.
   */
  private int status = -1;
  private long creationTime = -1;
  private long lastAccessTime = -1;
  private int sessionFlags = 0;
  private String sessionName = null;
  private String printerScope = "all printers";
  private String localeName = null;
  /**
   * Wrapped as a synchronized map in the constructor, so single get and put calls are atomic even
   * though no Session method is synchronized.
   */
  private Map<String, Object> attributes = null;

  /**
   * contains a list of protected data names in the
   * Session attributes Map.
   */
  public static final Set<String> protectedKeys;

  /**
   * contains data names of Members and Operator keys
   * in Session attributes Map.
   */
  public static final Set<String> memberOperatorKeys;
  public static final Set<String> operatorKeys;

  static {
    // Keys treated as protected data; a superset of the keys isRestrictedKey() reports as
    // restricted.
    protectedKeys = new HashSet<String>();
    protectedKeys.add("MFP Release Code");
    protectedKeys.add("MFP PTID");
    protectedKeys.add("MFP EMail");
    protectedKeys.add("BSI Release Code");
    protectedKeys.add("BSI PTID");
    protectedKeys.add("BSI EMail");
    protectedKeys.add("General Delivery Release Code");
    protectedKeys.add("General Delivery PTID");
    protectedKeys.add("General Delivery EMail");
    protectedKeys.add("Members");
    protectedKeys.add("Operator");

    // Holds two entries; the capacity argument is only a sizing hint.
    memberOperatorKeys = new HashSet<String>(3);
    memberOperatorKeys.add("Members");
    memberOperatorKeys.add("Operator");

    operatorKeys = new HashSet<String>(2);
    operatorKeys.add("Operator");
  }

  /**
   * Create a new Session with a newly generated session ID.
   *
   */
  public Session() {
    // Must be created before setAttribute() below, which writes into this map.
    attributes = Collections.synchronizedMap(new HashMap<String, Object>());
    creationTime = System.currentTimeMillis();
    lastAccessTime = creationTime;
    // Needs the SessionManager singleton; the first Session created also builds the manager and
    // starts its cleaner thread.
    sessionId = SessionManager.getInstance().generateSessionId();
    // Every new session starts with ascending order set to TRUE.
    this.setAttribute("ascending",Boolean.TRUE);
    // Notice that sessions are by default in the server's locale.
    localeName = LocaleUtils.getDefaultLocaleName();
  }

  /**
   *
   * @return
   *      The Session's sessionId, a unique, generated, identification string.
   */
  public String getSessionId() {
    return sessionId;
  }

  /**
   * Fetch an attribute, from the current session.
   *
   * @param attributeName
   *                name of the attribute for the information requested.
   *
   * @return the value for the named attribute, or null if it does not exist
   */
  public Object getAttribute(String attributeName) {
    return attributes.get(attributeName);
  }

  /**
   * sets an attribute for the current session.
   *
   * @param attributeName
   *                the name of the attribute to set
   * @param attributeData
   *                the data to associate with this attribute
   *
   */
  public void setAttribute(String attributeName, Object attributeData) {
    attributes.put(attributeName, attributeData);
  }

  /**
   *
   * @param timeout
   *                the new last access time in ms.
   */
  public void setLastAccessTime(long timeout) {
    // Takes an absolute time in ms (as from System.currentTimeMillis()), not a timeout length,
    // despite the parameter name.
    this.lastAccessTime = timeout;
  }

  /**
   *
   * @return the last access time for this Session.
   */
  public long getLastAccessTime() {
    return lastAccessTime;
  }

  /**
   *
   * @param sessionId
   *                String with a new session ID.
   */
  public void setSessionId(String sessionId) {
    // Changing the ID does not rekey the session in SessionManager; the manager still finds it
    // under the ID it was stored with.
    this.sessionId = sessionId;
  }

  /**
   *
   * @param sessionName
   *                String with a new session name.
   */
  public void setSessionName(String sessionName) {
    this.sessionName = sessionName;
  }

  /**
   * @return the sessionName
   */
  public String getSessionName() {
    return sessionName;
  }

  /**
   * @param flags
   *                the session flags to set
   */
  public void setSessionFlags(int flags) {
    this.sessionFlags = flags;
  }

  /**
   * @return the session flags
   */
  public int getSessionFlags() {
    return sessionFlags;
  }

  /**
   * @param printerScope
   *            the printerScope to set
   */
  public void setPrinterScope(String printerScope) {
    this.printerScope = printerScope;
  }

  /**
   * @return the printerScope
   */
  public String getPrinterScope() {
    return printerScope;
  }

  /**
   * @param status
   *                the status to set
   */
  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * @return the status
   */
  public int getStatus() {
    return status;
  }

  /**
   *
   * @return the length of time in milliseconds which the session has been idle.
   */
  public long getIdleTime() {
    // Grows without bound while the session is untouched; there is no upper limit.
    return System.currentTimeMillis() - lastAccessTime;
  }

  /**
   *
   * @param key
   *          the key identifying an attribute in the session.
   * @return true if the attribute is private and inaccessible.
   */
  public static boolean isRestrictedKey(String key) {
    // A null key is treated as unrestricted.
    if (key == null) {
      return false;
    }
    // Only the release codes, Members and Operator are restricted; PTID and EMail keys are in
    // protectedKeys but return false here.
    if (key.equals("General Delivery Release Code")
        || key.equals("MFP Release Code")
        || key.equals("BSI Release Code")
        || key.equals("Members")
        || key.equals("Operator")) {
      return true;
    }
    return false;
  }


  /**
   * Returns the length of time in ms that elapse between now and time at which this session
   * will be automatically invalidated (ignoring absolute timeout).
   * @return remaining time in ms.
   */
  public  long getRemainingTime() {

    // Negative once the session has been idle longer than the idle timeout; e.g. a 15 minute
    // timeout after 20 idle minutes gives -300000.
    return SessionManager.getInstance().getIdleTimeoutMillis() - getIdleTime();
  }

  public String getLocaleName() {
    return localeName;
  }

  public void setLocaleName(String localeName) {
    this.localeName = localeName;
  }
}
