package com.sollavik.focus.common.webserver.session;

/**
 * Thread dedicated to checking session timeouts.  This is constructed in the SessionManager constructor and runs while
 * the JVM is alive.
 */
class SessionCleaner implements Runnable {

  final SessionManager sessionManager;

  SessionCleaner(SessionManager sm) {
    sessionManager = sm;
  }

  @Override
  public void run() {

    // Runs for the life of the JVM; the delay recomputed each pass sets how often expiry is
    // checked.
    while (true) {
      // first check if there are any sessions about to expire
      long delayTime = sessionManager.getNextExpiryDelay();

      // sleep for the requisite amount of time
      try {
        // An interrupt just triggers an early rescan.
        Thread.sleep(delayTime);
      } catch (InterruptedException x) {
      }

    }
  }

}
