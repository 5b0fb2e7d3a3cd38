package com.sollavik.focus.common.webserver.webroot;

import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.common.webserver.cgi.CgiScript;
import com.sollavik.focus.common.webserver.session.Session;
import com.sollavik.focus.common.webserver.session.SessionManager;
import com.sollavik.focus.director.remotequeuemonitor.AdminPageInfo;
import com.sollavik.focus.director.remotequeuemonitor.QueuePageInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * This is a dynamic cgi request handler that handles Admin Login requests.
 *
 */
public class AdminLogin extends CgiScript {

  /**
   * Set when a fresh empty session was created so run() shows the login page instead of the admin
   * page.
   */
  private boolean redo = false;

  /**
   * Generate the Login again page.
   *
   */
  public int loginAgain(String type) {
    Logger.log(Level.FINER, "In AdminLogin loginAgain(), action is: " + type);

    showHTMLPage(type, true);
    return 1;
  }

  /**
   * Shows the page for the current action: the login page again for a new session, or the admin page
   * after a login. sessionID is global
   */
  @Override
  public int run() {
    Session aSession = SessionManager.getInstance().getSession(sessionID);
    if (aSession == null) {
      Logger.log(Level.FINER, "session is null for ID: " + sessionID);
    }

    String type = action; // see readQuery()

    // After a redo, a second new empty session replaces the one run(..) just created, and its ID
    // goes into the form.
    if (redo) {
      Logger.log(Level.FINER, "about to show a redo page: " + action);
      Session s = new Session();
      sessionID = s.getSessionId();   // put this into the form
      s.setStatus(-1);
      s.setAttribute("sessionType", "Session Empty");
      s.setAttribute("pageType", "adminLogin.xsl");   // sets this for the next screen
      SessionManager.getInstance().addSession(s);

      Logger.log(Level.FINER, "Created a new session, with ID: " + sessionID);
      type = "adminLogin.xsl";  // make sure that it points to the FIRST page
    }

    else // else show the REGULAR page
    if (action.equalsIgnoreCase("adminLogin.xsl")) {
      Logger.log(Level.FINER, "about to show ADMIN page");
      aSession.setStatus(0);  // set back to continuation
      aSession.setAttribute("sessionType", "Admin");   // set this back for the next level
      aSession.setAttribute("pageType", "adminPage.xsl");   // sets this for the next screen
      SessionManager.getInstance().touchSession(aSession);
      type = "adminPage.xsl";
    }

    showHTMLPage(type, false);

    return 0;
  }

  /**
   * Parses the login request, checks that the user is an authenticated Administrator and shows the
   * resulting page.
   *
   */
  @Override
  public int run(InputStream in, OutputStream out, OutputStream err, String[] cgiEnv,
      Map<String, String> requestHeaders) {

    // Reset on every request because the same handler instance may be reused.
    redo = false;
    try {
      setup(in, out, err, cgiEnv, requestHeaders);
      readQuery();

      // A missing action parameter throws here and ends in catchException().
      action = query.getParameter("action").trim();
      String userID = query.getParameter("username");
      String passWord = query.getParameter("password");
      sessionID = query.getParameter("sessionid");

      Logger.log(Level.FINER, "AdminLogin.run(,,,,) sessionID is: " + sessionID);

      Session aSession = null;
      // Each branch below (no ID, unknown ID, session not empty) discards the request and starts a
      // fresh empty session at the login page.
      if (sessionID == null) {

        // no session ID given: start over with a new session
        Logger.log(Level.FINER, "sessionID is null?!");

        Session s = new Session();
        sessionID = s.getSessionId();   // put this into the form
        s.setStatus(-1);
        s.setAttribute("sessionType", "Session Empty");
        s.setAttribute("pageType", "adminLogin.xsl");   // sets this for the next screen
        SessionManager.getInstance().addSession(s);

        redo = true;
        run();
        return 1;
      }
      aSession = SessionManager.getInstance().getSession(sessionID);
      if (aSession == null) {
        Session s = new Session();
        sessionID = s.getSessionId();   // put this into the form
        s.setStatus(-1);
        s.setAttribute("sessionType", "Session Empty");
        s.setAttribute("pageType", "adminLogin.xsl");   // sets this for the next screen
        SessionManager.getInstance().addSession(s);

        redo = true;
        run();
        return 1;
      }
      // A login is only accepted on an empty session; an already active or timed out session is
      // replaced instead of reused.
      if (aSession.getStatus() != -1) {
        // the session is not an empty one: restart the session
        Session s = new Session();
        sessionID = s.getSessionId();   // put this into the form
        s.setStatus(-1);
        s.setAttribute("sessionType", "Session Empty");
        s.setAttribute("pageType", "adminLogin.xsl");   // sets this for the next screen
        SessionManager.getInstance().addSession(s);

        redo = true;
        run();
        return 1;
      }

      Logger.log(Level.FINER, "working through login logic for sessionID: " + sessionID);

      Logger.log(Level.FINER, "action is: " + action);

      boolean validated = false;

      if (passWord == null) {
        passWord = "";
      }
      if (userID == null) {
        userID = "";
      }

      if (action.equals("adminLogin.xsl")) {

        UserList userListImpl = new UserList();

        if (UserList.verifySuperAdmin(userID, passWord) || userListImpl.checkPassword(userID, passWord)) {
          Logger.log(Level.FINER, "User is authenticated; now see if the User is an Administrator...");
          // Super admins skip the role lookup; other users must carry the Administrator role.
          if (UserList.verifySuperAdmin(userID, passWord) || userListImpl.getUser(userID).role.equals("Administrator")) {
            Logger.log(Level.FINER, "User is an Administrator!");
            validated = true;

            // The login moves to a new session with a new ID.
            Session s = new Session();
            sessionID = s.getSessionId();   // put this into the form
            s.setStatus(-1);
            s.setAttribute("username", userID);
            s.setAttribute("sessionType", "Admin");
            s.setAttribute("pageType", "adminPage.xsl");   // sets this for the next screen
            SessionManager.getInstance().addSession(s);
          }
          else {
            Logger.log(Level.FINER, "User is not an Administrator!");

          }
        } else {
          Logger.log(Level.FINER, "User is not authenticated!");

        }
      }

      if (validated) {
        Logger.log(Level.FINER, "User is validated... calling run()");
        run();
      }
      else {
        loginAgain("adminLogin.xsl");
      }
    } catch (Throwable t) {
    	Logger.log(Level.FINER, "CgiExec.run caught: " + t.getMessage());
    	Logger.log(Level.FINER, "CgiExec.rum caught: " + t.toString());
      catchException(t);
    }
    return 1;
  }

  /**
   * Tells whether the page type is one of the administration pages.
   */
  private boolean isAdminPage(String type) {

    return ((type.equalsIgnoreCase("adminPage.xsl"))
        || (type.equalsIgnoreCase("proxyConfig.xsl"))
        || (type.equalsIgnoreCase("basicNetworking.xsl"))
        || (type.equalsIgnoreCase("userListEditor.xsl"))
        || (type.equalsIgnoreCase("log.xsl")));
  }

  /**
   * Builds the page of the given type and writes it out; a failed login adds an error message
   * to the page.
   *
   */
  private void showHTMLPage(String type, boolean failed) {

    Logger.log(Level.FINER, "AdminLogin.showHTMLPage for type: " + type);

    if (isAdminPage(type)) {
      AdminPageInfo othere = new AdminPageInfo();
      othere.setSessionID(sessionID);

      // change the XML with current data
      (HTMLDynamicGenerate.getInstance()).setXHTML4PDSAdmin(type, othere);
    } else {
      QueuePageInfo other = new QueuePageInfo();
      other.setSessionID(sessionID);
      // change the XML with current data
      (HTMLDynamicGenerate.getInstance()).setXHTML(type, other);
    }

    String output = (HTMLDynamicGenerate.getInstance()).getHTMLStream(type);
    if (output == null) {
      // the htmlStream returned from HTMLDynamicGenerate is null,
      // start over with a new session.
      Logger.log(Level.FINER, "output is null; creating new session");

      Session s = new Session();
      sessionID = s.getSessionId();   // put this into the form
      s.setStatus(-1);
      s.setAttribute("sessionType", "Session Empty");
      s.setAttribute("pageType", type);   // keep the same page type
      SessionManager.getInstance().addSession(s);

      Logger.log(Level.FINER, "new sessionID: " + sessionID);

      // Retried once with a new session; if still null nothing is written to the client.
      output = (HTMLDynamicGenerate.getInstance()).getHTMLStream(type);
      if (output == null) {
        return;
      }
    }
    String errorMsg = "";
    try {
      if (failed) {
        // The failure notice is appended after the page markup, not inside it.
        errorMsg = "<center><b>" + "Login failed, please try again." + "</b></center>";
      }
      HttpUtil.writeResponse(true, httpVersion, "200", false, useKeepAlive, (output + errorMsg).getBytes("UTF-8"),
          outs,
          contentCoding, "text/html");
    } catch (Exception e) {
      Logger.log(Level.FINER, "In loginAgain Exception e is: " + e);

    }
  } // end showHTMLPage

}
