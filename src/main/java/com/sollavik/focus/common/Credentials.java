package com.sollavik.focus.common;

/**
 * The Credentials class provides simple containment/validation for username/password data.
 */
public class Credentials {
  /**
   * The username; may be null.
   */
  public String username;
  /**
   * The password; may be null.
   */
  public String password;

  /**
   * Creates a credentials object and initializes it with the given strings.  It is expected
   * that the username will really be a username but it need not be, for instance, if you're
   * using this class with an API key instead.
   */
  public Credentials(String username, String password) {
    this.username = username;
    this.password = password;
  }

  /**
   * Determines if we have a valid value for our username.  The only check is that it is not
   * null or an empty string.
   * @returns true if we have a username that is not an empty string, false if not.
   */
  public boolean hasUsername() {
    if(username==null) {
      return false;
    }
    return username.length() > 0;
  }

  /**
   * Determines if we have an acceptably-lengthed value for our password.  The only check is that
   * it be at least 6 characters long and not more than 20.
   * @return true if the password is at least 6 characters and not more than 20 characters long.
   */
  public boolean hasValidPasswordLength() {
    if(password==null) {
      return false;
    }
    // Both limits are inclusive: lengths 6 and 20 pass, while 5 and 21 fail.
    return password.length() >= 6 && password.length() <= 20;
  }

  /**
   * Determines if our username and password is valid or not.
   * @return true if we have a username and a password of acceptable length; false otherwise.
   */
  public boolean isValid() {
    // An empty password always fails this check because of the 6-character minimum.
    return hasUsername() && hasValidPasswordLength();
  }

  /**
   * Returns true if both username and password are non-null.  If this method returns false,
   * either the username or password is null or both are null.
   * @return true if username and password are both non-null, false if either the username or
   * password or both are null.
   */
  public boolean hasBothFields() {
	if(username!=null && password!=null) {
	  return true;
	}
	return false;
  }

  /**
   * Returns true if either field is null or the username is empty.
   * @return true if the username or password is null or the username is empty; false otherwise.
   */
  public boolean isIncomplete() {
    // hasBothFields() is evaluated first, so username.length() is reached only when username is
    // non-null.
    return !hasBothFields() || username.length()==0;
  }

  /**
   * True if both fields are non-null and the username is not empty.
   */
  public boolean isComplete() {
    return !isIncomplete();
  }

  /**
   * True if both fields were supplied (non-null).
   */
  public boolean isSupplied() {
    return hasBothFields();
  }

  /**
   * A convenience method to tell us if these credentials are for the default admin account.
   * @return true if the username is "admin@server" and the password is "password".
   */
  public boolean isDefaultAdmin() {
	// The comparison is exact and case-sensitive; a null in either field gives false.
	return "admin@server".equals(username) && "password".equals(password);
  }

  /**
   * A convenience static method that tells us if the credentials are for the default admin account.
   * @return true if the username is "admin@server" and the password is "password".
   */
  public static boolean checkDefaultAdmin(String username, String password) {
	return "admin@server".equals(username) && "password".equals(password);
  }
}
