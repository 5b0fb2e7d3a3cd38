package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Web Proxy Auto-Discovery (WPAD): finds the network's proxy auto-config (PAC) file at
 * http://wpad.&lt;domain&gt;/wpad.dat and asks its FindProxyForURL which proxies to use for a URL.
 * Without a PAC file, or when it fails, the answer is DIRECT.
 */
public class ProxyAutoConfig {

	/** After this many failed connections in a row the PAC file is discovered again. */
	private static final int MAX_FAILURES = 3;

	/**
	 * The standard PAC functions, for the PAC file to call. The PAC file comes from the network and
	 * reaches no Java class, so the host look-ups go through hostLookup, and the engine's own
	 * globals that reach Java or end the program are removed first (__noSuchProperty__ hands out
	 * the engine itself).
	 */
	private static final String PAC_FUNCTIONS =
		"delete this.__noSuchProperty__; delete this.quit; delete this.exit; delete this.load; delete this.loadWithNewGlobal;\n"
		+ "function dnsResolve(host) { return hostLookup(host); }\n"
		+ "function myIpAddress() { return hostLookup(); }\n"
		+ "function isPlainHostName(host) { return host.indexOf('.') < 0; }\n"
		+ "function dnsDomainIs(host, domain) { return host.length >= domain.length && host.substring(host.length - domain.length) == domain; }\n"
		+ "function localHostOrDomainIs(host, hostdom) { return host == hostdom || (host.indexOf('.') < 0 && hostdom.indexOf(host + '.') == 0); }\n"
		+ "function isResolvable(host) { return dnsResolve(host) != null; }\n"
		+ "function dnsDomainLevels(host) { return host.split('.').length - 1; }\n"
		+ "function shExpMatch(str, shexp) { var re = '^' + shexp.replace(/[.+^${}()|[\\]\\\\]/g, '\\\\$&').replace(/\\*/g, '.*').replace(/\\?/g, '.') + '$'; return new RegExp(re).test(str); }\n"
		+ "function ipToLong(ip) { var p = ip.split('.'); return ((p[0] * 256 + (p[1] * 1)) * 256 + (p[2] * 1)) * 256 + (p[3] * 1); }\n"
		+ "function isInNet(host, pattern, mask) { var ip = /^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(host) ? host : dnsResolve(host); if (ip == null) return false;"
		+ " var m = ipToLong(mask); return (ipToLong(ip) & m) == (ipToLong(pattern) & m); }\n";

	private static ProxyAutoConfig instance = null;

	private String pacScript = null;
	private boolean configured = false;
	private int failureCount = 0;

	private ProxyAutoConfig() {
	}

	public static synchronized ProxyAutoConfig getInstance() {
		if (instance == null) {
			instance = new ProxyAutoConfig();
		}
		return instance;
	}

	public static boolean isProxyEnabled() {
		try {
			return ConfigManager.getStore().getBoolean(ConfigSettings.httpProxyEnabled);
		} catch (Throwable t) {
			return ((Boolean) ConfigSettings.httpProxyEnabled.defaultValue).booleanValue();
		}
	}

	public static boolean isAutoDetectEnabled() {
		try {
			return ConfigManager.getStore().getBoolean(ConfigSettings.httpProxyAutoDiscovery);
		} catch (Throwable t) {
			return ((Boolean) ConfigSettings.httpProxyAutoDiscovery.defaultValue).booleanValue();
		}
	}

	/**
	 * Turns a FindProxyForURL result such as "PROXY p1:8080; PROXY p2; DIRECT" into the list
	 * "p1:8080", "p2", "DIRECT". SOCKS entries are left out, since connections go through HTTP
	 * proxies only; an empty result means DIRECT.
	 */
	public static List<String> parsePacProxies(String pacResult) {
		List<String> proxies = new ArrayList<String>();
		if (pacResult != null) {
			StringTokenizer tok = new StringTokenizer(pacResult, ";");
			while (tok.hasMoreTokens()) {
				String entry = tok.nextToken().trim();
				int space = entry.indexOf(' ');
				String type = (space == -1) ? entry : entry.substring(0, space);
				if ("DIRECT".equalsIgnoreCase(type)) {
					proxies.add("DIRECT");
				} else if (space != -1 && ("PROXY".equalsIgnoreCase(type) || "HTTP".equalsIgnoreCase(type))) {
					proxies.add(entry.substring(space + 1).trim());
				}
			}
		}
		if (proxies.isEmpty()) {
			proxies.add("DIRECT");
		}
		return proxies;
	}

	/**
	 * Looks for the PAC file at wpad.&lt;domain&gt; for each parent domain of this host, nearest
	 * first. Returns true if one was found.
	 */
	public synchronized boolean autoConfigure() {
		configured = true;
		pacScript = null;
		failureCount = 0;

		String domain;
		try {
			domain = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception e) {
			Logger.log(Level.CONFIG, "WPAD: unable to determine the local host name: " + e.getMessage());
			return false;
		}

		int dot = domain.indexOf('.');
		while (dot != -1 && domain.indexOf('.', dot + 1) != -1) {
			domain = domain.substring(dot + 1);
			String pacUrl = "http://wpad." + domain + "/wpad.dat";
			String script = download(pacUrl);
			if (script != null && script.indexOf("FindProxyForURL") != -1) {
				Logger.log(Level.CONFIG, "WPAD: using proxy auto-config file at " + pacUrl);
				pacScript = script;
				return true;
			}
			dot = domain.indexOf('.');
		}

		Logger.log(Level.CONFIG, "WPAD: no proxy auto-config file was found.");
		return false;
	}

	private static String download(String pacUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(pacUrl).openConnection(Proxy.NO_PROXY);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("ISO-8859-1");
		} catch (Exception e) {
			Logger.log(Level.FINER, "WPAD: " + pacUrl + " - " + e.getClass().getName() + ": " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The PAC file's FindProxyForURL(url, host), discovering the PAC file first if that has not
	 * been done yet.
	 */
	public synchronized String findProxyForUrl(String url, String host) {
		if (!configured) {
			autoConfigure();
		}
		if (pacScript == null) {
			return "DIRECT";
		}

		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine(new String[] { "--no-java" }, null, className -> false);
		try {
			engine.put("hostLookup", new HostLookup());
			engine.eval(PAC_FUNCTIONS);
			engine.eval(pacScript);
			Object result = ((Invocable) engine).invokeFunction("FindProxyForURL", url, host);
			return (result == null) ? "DIRECT" : result.toString();
		} catch (Exception e) {
			Logger.log(Level.CONFIG, "WPAD: the proxy auto-config file failed for " + url + ": " + e.getMessage());
			return "DIRECT";
		}
	}

	/** dnsResolve(host), or myIpAddress() when called with no host, for a script that reaches no Java class. */
	private static final class HostLookup extends AbstractJSObject {
		@Override
		public boolean isFunction() {
			return true;
		}

		@Override
		public Object call(Object thiz, Object... args) {
			try {
				return (args.length == 0) ? InetAddress.getLocalHost().getHostAddress() : InetAddress.getByName(String.valueOf(args[0])).getHostAddress();
			} catch (Exception e) {
				return (args.length == 0) ? "127.0.0.1" : null;
			}
		}
	}

	public synchronized void recordFailure() {
		failureCount++;
		if (failureCount >= MAX_FAILURES) {
			reset();
		}
	}

	public synchronized void markSuccess() {
		failureCount = 0;
	}

	/**
	 * Forgets the PAC file, so the next look-up discovers it again.
	 */
	public synchronized void reset() {
		pacScript = null;
		configured = false;
		failureCount = 0;
	}
}
