/*
 * Answers a GetServerStatus request as plain key=value text or as an XML document, and builds the
 * query string a client sends to issue it. Both processors check credentials first: a missing user
 * name or password yields the authentication-required reply, failed validation yields permission
 * denied, and only then is status gathered. The XML path adds uptime, job counts from the job
 * writer, the next job ID from the config store, the local IP, the IPP port and thread pool
 * settings, and a report from the core-specific settings class loaded by reflection. Each optional
 * section runs in its own try block, so a failure there stops that section without failing the
 * reply. Either processor leaves its result in responseString.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.webserver.Clock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

/*
 
 <Base URL>&fcsAPIfunc=GetServerStatus&userName=user&password=pass
 RESPONSE:
 return_code =<number of return_code>
 job_count=<number of jobs currently in queue>
 
 */
public class GetServerStatusCommand extends FocusCommand {

    /**
     * Passed as the boolean argument of the settings class's getServerStatusReport call; being
     * final and true, every report is requested in that mode.
     */
    private final boolean paranoid = true;

    public GetServerStatusCommand() {
        super();
    }

    public GetServerStatusCommand(Credentials credentials) {
        super(credentials);
    }

    @Override
    protected void processPlain() {
        StringBuilder response = new StringBuilder(1024);

        // check if user has permission to issue this command
        if (credentials == null || !credentials.hasBothFields()) {
            // Taken when credentials are absent or lack one of the two fields, before any
            // validation is attempted.
            response.append(AppEnvironment.getConfigObject("FAPIAuthenticationRequired").toPlainResponse());
        } else if (!this.validateCredentials()) {
            response.append(AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse());
        } else {
            // success!
            response.append("return_code=0");
            // Uses the unfiltered total, the same figure the XML reply reports as totalJobCount.
            response.append(appendParameter("job_count", Integer.toString(getJobCount())));
        }

        responseString = response.toString();
    }

    @Override
    protected void processXML() {
        StringBuilder response = new StringBuilder(4096);
        response.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
        response.append("<");
        response.append(commandName);
        response.append(" ");
        // The root element stays open here so each branch below can either add error attributes
        // and self-close it or add responseCode and children.
        response.append(getServerVersionAttribute());

        // check if user has permission to issue this command

        if (credentials == null || !credentials.hasBothFields()) {
            // Error replies put their attributes on the root element and close it with />, so they
            // carry no child elements and no closing tag.
            response.append(" ");
            response.append(AppEnvironment.getConfigObject("FAPIAuthenticationRequired").toXMLAttributes());
            response.append("/>");
        } else if (!this.validateCredentials()) {
            response.append(" ");
            response.append(AppEnvironment.getConfigObject("FAPIPermissionDenied").toXMLAttributes());
            response.append("/>");
        } else {
            // success!
            response.append(" responseCode=\"0\">");
            response.append("\r\n");
            response.append("  <uptime>");
            response.append(Clock.getInstance().getUptime());
            response.append("</uptime>");
            response.append("\r\n");

            response.append("  <currentJobs>");
            response.append("\r\n");

            // Three separate queries to the job writer: completed jobs only, jobs not yet
            // completed, and the unfiltered total.
            int completedJobCount = getJobCount(true);
            int notCompletedJobCount = getJobCount(false);
            int totalJobCount = getJobCount();

            response.append("    <completedJobCount>");
            response.append(completedJobCount);
            response.append("</completedJobCount>");
            response.append("\r\n");
            response.append("    <notCompletedJobCount>");
            response.append(notCompletedJobCount);
            response.append("</notCompletedJobCount>");
            response.append("\r\n");
            response.append("    <totalJobCount>");
            response.append(totalJobCount);
            response.append("</totalJobCount>");
            response.append("\r\n");

            response.append("  </currentJobs>");
            response.append("\r\n");

            // if we can get the config store...
            response.append("  <nextJobID>");
            // Any Throwable from fetching the store or reading the value is replaced by *unknown*,
            // so the nextJobID element is always written and closed.
            try {
                ConfigSettings internalStore = ConfigManager.getStore();
                response.append(internalStore.getInt(ConfigSettings.nextJobID));
            } catch (Throwable ignore) {
                response.append("*unknown*");
            }
            response.append("</nextJobID>");
            response.append("\r\n");

            // determine the address that we'd want outside requests to use to
            // find us
            InetAddress ip = null;
            // If the local host name cannot be resolved, ip stays null and the whole
            // localIPAddress element is left out.
            try {
                ip = InetAddress.getLocalHost();
            } catch (UnknownHostException uhex) {
                ip = null;
            }
            if (ip != null) {
                response.append("  <localIPAddress>");
                // if this is the listener, DON'T report the real IP address
                if (AppEnvironment.isListenerCore()) {
                    response.append("suppressed");
                } else {
                    response.append(ip.getHostAddress());
                }
                response.append("</localIPAddress>");
                response.append("\r\n");
            }

            // try and report the configured IPP ports and thread pool settings
            try {
                // what are the ports?
                ConfigSettings properties = ConfigManager.getStore();
                // All port settings are read before any ippPorts markup is appended, so a failed
                // read drops the whole port block rather than leaving it half written.
                boolean primaryActive = properties.getBoolean(ConfigSettings.defaultPortEnabled);
                int primaryPort = properties.getInt(ConfigSettings.defaultPort);

                boolean port1Active = properties.getBoolean(ConfigSettings.port1Active);
                int port1 = properties.getInt(ConfigSettings.port1);

                boolean port2Active = properties.getBoolean(ConfigSettings.port2Active);
                int port2 = properties.getInt(ConfigSettings.port2);

                response.append("  <ippPorts>");
                response.append("\r\n");

                response.append("    <port portIndex=\"0\">");
                response.append("\r\n");
                response.append("      <tcpPort>");
                response.append(primaryPort);
                response.append("</tcpPort>");
                response.append("\r\n");
                response.append("      <active>");
                // Boolean.toString yields exactly "true" or "false".
                response.append(Boolean.toString(primaryActive).trim());
                response.append("</active>");
                response.append("\r\n");
                response.append("    </port>");

                response.append("\r\n");
                response.append("    <port portIndex=\"1\">");
                response.append("\r\n");
                response.append("      <tcpPort>");
                response.append(port1);
                response.append("</tcpPort>");
                response.append("\r\n");
                response.append("      <active>");
                response.append(Boolean.toString(port1Active).trim());
                response.append("</active>");
                response.append("\r\n");
                response.append("    </port>");

                response.append("\r\n");
                response.append("    <port portIndex=\"2\">");
                response.append("\r\n");
                response.append("      <tcpPort>");
                response.append(port2);
                response.append("</tcpPort>");
                response.append("\r\n");
                response.append("      <active>");
                response.append(Boolean.toString(port2Active).trim());
                response.append("</active>");
                response.append("\r\n");
                response.append("    </port>");
                response.append("\r\n");
                response.append("  </ippPorts>");
                response.append("\r\n");

                // These reads come after the port block has been appended, so an exception here
                // keeps the ports but omits threadPool entirely.
                int minThreads = ServerSettings.getMinThreads();
                int maxThreads = ServerSettings.getMaxThreads();
                int serverSocketBacklog = ServerSettings.getServerSocketBacklog();
                int socketTimeout = ServerSettings.getSocketTimeout();
                int socketShutdownDelay = ServerSettings.getSocketShutdownDelay();

                response.append("  <threadPool>");
                response.append("\r\n");
                response.append("    <minimum>");
                response.append(minThreads);
                response.append("</minimum>");
                response.append("\r\n");
                response.append("    <maximum>");
                response.append(maxThreads);
                response.append("</maximum>");
                response.append("\r\n");
                response.append("    <socketBacklog>");
                response.append(serverSocketBacklog);
                response.append("</socketBacklog>");
                response.append("\r\n");
                response.append("    <timeout>");
                response.append(socketTimeout);
                response.append("</timeout>");
                response.append("\r\n");
                response.append("    <socketShutdownDelay>");
                response.append(socketShutdownDelay);
                response.append("</socketShutdownDelay>");
                response.append("\r\n");
                response.append("  </threadPool>");
                response.append("\r\n");

            } catch (Throwable ignore) {
            }

            // load the core-specific settings reflectively and append their
            // status report
            try {
                Constructor settingsConstructor = null;
                Method loadMethod = null;
                Object settings = null;
                Class settingsClass = null;

                // The director core loads its director settings class and any other core loads the
                // listener one, by name, so this class needs no compile-time link to either.
                if (AppEnvironment.isDirectorCore()) {
                    settingsClass = Class.forName("com.sollavik.focus.director.settings.DirectorSettings");

                } else {
                    settingsClass = Class.forName("com.sollavik.focus.listener.settings.ListenerSettings");
                }

                // Requires a public no-argument constructor and a no-argument load method; a
                // missing class or method, or any exception, falls to the catch and the report is
                // skipped.
                settingsConstructor = settingsClass.getConstructor((Class[]) null);
                loadMethod = settingsClass.getMethod("load", (Class[]) null);

                settings = settingsConstructor.newInstance((Object[]) null);
                // load runs before getServerStatusReport so the report is built from loaded
                // settings.
                loadMethod.invoke(settings, (Object[]) null);

                // The returned string is appended as is, so it must already be XML markup that
                // fits inside the root element.
                String serverStatusReport = (String) settingsClass.getMethod("getServerStatusReport", boolean.class).invoke(settings, new Boolean(paranoid));
                response.append(serverStatusReport);

            } catch (Throwable ignore) {
            }

            // The closing tag is written only on the success branch, matching the open root
            // element left by the responseCode attribute.
            response.append("</");
            response.append(commandName);
            response.append(">");
        }

        responseString = response.toString();
    }

    /**
     * Total number of jobs the job writer holds, with no completion filter.
     */
    protected int getJobCount() {
        // get total job count
        return PJAFileWriterLocator.getPJAFileWriter().getJobCount();
    }

    /**
     * Passing true counts completed jobs and false counts jobs not yet complete.
     */
    protected int getJobCount(boolean shouldBeComplete) {
        // get completed or not completed job count
        return PJAFileWriterLocator.getPJAFileWriter().getJobCount(shouldBeComplete);
    }

    /**
     * Gets the request string for the getServerStatus command.
     */
    @Override
    public String getRequestString() {
        // Must run before getCommandID is read below, so the request carries a freshly set command
        // ID.
        this.setCommandID();

        StringBuilder uri = new StringBuilder(1024);
        uri.append("fcsAPIfunc=" + commandName);
        uri.append(appendParameter("clientSWVer", serverVersion));
        uri.append(appendParameter("commandID", getCommandID().toString()));

        // User name and password are each added only when non-null and non-empty, and both are
        // URL-encoded first.
        if (getCredentials() != null) {
            if (getCredentials().username != null && getCredentials().username.length() > 0) {
                uri.append(appendParameter("userName", safeURLEncoder(this.getCredentials().username)));
            }
            if (getCredentials().password != null && getCredentials().password.length() > 0) {
                uri.append(appendParameter("password", safeURLEncoder(this.getCredentials().password)));
            }
        }

        // Always sent, as the string true or false, whether or not credentials were added.
        uri.append(appendParameter("ippCommand", this.getIsIPPCommand() ? "true" : "false"));

        return uri.toString();
    }
}
