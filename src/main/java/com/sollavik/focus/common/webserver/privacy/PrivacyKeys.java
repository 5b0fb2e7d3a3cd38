package com.sollavik.focus.common.webserver.privacy;

import com.sollavik.focus.common.webserver.session.Session;

import java.util.Set;

/**
 * The privacy field names that each privacy level lets through; these are the sets that
 * Session keeps for its protected attributes.
 */
public class PrivacyKeys {

  /** Protected data names (general delivery). */
  public static final Set<String> protectedKeys = Session.protectedKeys;

  /** Member and Operator data names. */
  public static final Set<String> memberOperatorKeys = Session.memberOperatorKeys;

  /** Operator data names. */
  public static final Set<String> operatorKeys = Session.operatorKeys;
}
