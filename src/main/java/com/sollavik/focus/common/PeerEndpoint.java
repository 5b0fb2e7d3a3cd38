/*
 * Describes a peer listener by scheme, host and port, with flags for enabling it and for trusting
 * every SSL certificate, and talks to it over HTTP. getUrl joins the three parts and setUrl splits
 * a URL back into them. Both network calls build an HttpClient from getUrl and release it through
 * HttpUtil.cleanupResource in a finally block. isAlive reports whether a root request succeeds,
 * and getResynchTimestamp sends an authenticated command and reads the timestamp from the XML
 * reply. Both calls log failures and return false or 0 instead of throwing.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.commands.FocusCommand;
import com.sollavik.focus.common.commands.GetResynchTimestampCommand;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.listener.ResynchTimestampHandler;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class PeerEndpoint {

    /**
     * Defaults point at port 631 on the loopback host over http, with both flags off.
     */
    private String scheme = "http";
    private String host = "127.0.0.1";
    private String port = "631";
    private boolean trustAllSSLCerts = false;
    private boolean enabled = false;

    public PeerEndpoint() {
    }

    /**
     * Copies every field, so the copy equals the source under equals.
     */
    public PeerEndpoint(PeerEndpoint source) {
        scheme = source.scheme;
        host = source.host;
        port = source.port;
        trustAllSSLCerts = source.trustAllSSLCerts;
        enabled = source.enabled;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isTrustAllSSLCerts() {
        return trustAllSSLCerts;
    }

    public void setTrustAllSSLCerts(boolean trustAllSSLCerts) {
        this.trustAllSSLCerts = trustAllSSLCerts;
    }

    /**
     * No path is added; the URL ends at the port.
     */
    public String getUrl() {
        return scheme + "://" + host + ":" + port;
    }

    /**
     * A scheme prefix, if present, sets the scheme and is stripped; without one the old scheme is
     * kept. Text after the first colon becomes the port, otherwise the port resets to 631.
     * Example: the https prefix followed by h:8443 gives scheme https, host h and port 8443, while
     * plain h gives host h and port 631.
     */
    public void setUrl(String url) {
        if (url.indexOf("http://") > -1) {
            scheme = "http";
            url = url.substring(7);
        }
        else if (url.indexOf("https://") > -1) {
            scheme = "https";
            url = url.substring(8);
        }

        int idx = url.indexOf(":");
        if (idx > -1) {
            host = url.substring(0, idx);
            port = url.substring(idx + 1);
        }
        else {
            host = url;
            port = "631";
        }
    }

    @Override
    public String toString() {
        return getUrl() + " Enabled: " + enabled + " TrustAllSSLCerts: " + trustAllSSLCerts;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof PeerEndpoint)) {
            return false;
        }
        PeerEndpoint peer = (PeerEndpoint) other;
        if (!getScheme().equals(peer.getScheme())) {
            return false;
        }
        if (!host.equalsIgnoreCase(peer.host)) {
            return false;
        }

        if (!getPort().equals(peer.getPort())) {
            return false;
        }
        if (trustAllSSLCerts != peer.trustAllSSLCerts) {
            return false;
        }
        if (enabled != peer.enabled) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    // Called to determine if remote peer listener is alive.
    public boolean isAlive() {
        Logger.log(Level.FINER, "This is isAlive().");
        HttpClient httpClient = null;
        try {
            // Only the root request is sent; the response code tells whether
            // the peer is responsive.
            httpClient = new HttpClient(getUrl(), "");
            httpClient.setRequestMethod("GET");
            httpClient.setKeepAlive(false);
            httpClient.setTrustAllCerts(isTrustAllSSLCerts());
            httpClient.connect();
            int resultCode = httpClient.getResponseCode();
            if (resultCode >= 200 && resultCode <= 206) {
                Logger.log(Level.FINER, "isAlive() returning true.");
                return true;
            }
            Logger.log(Level.FINER, "isAlive() returning false.");
            return false;
        }
        catch (Exception e) {
            Logger.log(Level.FINER, "While checking remote listener for liveness, caught exception: " + e.getClass().getName() + " - " + e.getMessage());
            return false;
        }
        finally {
            HttpUtil.cleanupResource(httpClient);
        }
    }

    // Gets the resynch timestamp from the peer listener.
    public long getResynchTimestamp() {
        Logger.log(Level.FINER, "This is getResynchTimestamp().");

        long resynchTimestamp = 0;

        HttpClient httpClient = null;

        InputStream in = null;

        try {
            // The request carries the peer ID and peer password from FocusCommand as its
            // credentials.
            String serverUUID = FocusCommand.getPeerID();
            String peerPassword = FocusCommand.getPeerPassword();
            GetResynchTimestampCommand command = new GetResynchTimestampCommand();
            // set the credentials
            command.setCredentials(new Credentials(serverUUID, peerPassword));
            // Open a connection
            httpClient = new HttpClient(getUrl(), command.getRequestString());
            httpClient.setTrustAllCerts(trustAllSSLCerts);
            httpClient.connect();

            // we have a body so we need to run it through an InputStream
            if (httpClient.getContentEncoding() == 2) {
                in = new GZIPInputStream(httpClient.getInputStream(), 2048);
            }
            // else, no encoding and we need to wrap the input in a buffered
            // inputstream.
            else {
                in = new BufferedInputStream(httpClient.getInputStream(), 2048);
            }
            // Parse the XML response.
            ResynchTimestampHandler sh = new ResynchTimestampHandler();
            TextUtil.parse(in, sh);
            // If return code is a success.
            if (sh.getReturnCode().equals("0")) {
                resynchTimestamp = sh.getTimestamp();
                Logger.log(Level.FINER, "Obtained resynch timestamp from peer, value: " + resynchTimestamp);
            }
            else {
                Logger.log(Level.FINER, "Unable to get resynch timestamp from peer.");
            }
        }
        catch (Exception e) {
            Logger.log(Level.FINER, "Caught exception: " + e.getMessage());
        }
        finally {
            // Close the input stream.
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {}
            }
            in = null;
            HttpUtil.cleanupResource(httpClient);
        }
        return resynchTimestamp;
    }
}
