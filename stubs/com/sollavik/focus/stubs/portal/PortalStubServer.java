// Stand-in for the portal server (the maker's service behind the queueMonitorConfigURL setting), which cannot be had; it serves the portal XML of the customization import on 127.0.0.1.
package com.sollavik.focus.stubs.portal;

import com.sollavik.focus.stubs.StubServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small portal server on 127.0.0.1. It keeps its own sites, each owned by one member, with
 * their portals, servers (by serial number) and printers, and answers every request with the
 * portal XML that director.settings.portal.PortalRoster reads, built from the request:
 * <ul>
 * <li>credentials and password (the settings program) must be a member's, or the reply is 401;
 * without them (the server's own import, which sends only PdsSN) any site may answer;</li>
 * <li>with PdsSN, only the site holding that serial number, its portals listing only that
 * server, and that server's printers; an unknown serial gives an empty roster;</li>
 * <li>without PdsSN (propertyList=true), all of the member's sites in full.</li>
 * </ul>
 * The serial numbers are this stand-in's own labels; it knows no licence and checks none.
 * <p>
 * Run: java com.sollavik.focus.stubs.portal.PortalStubServer PORT USER:PASSWORD...
 */
public class PortalStubServer extends StubServer {
	/** A 1x1 GIF, served as every portal's corporate logo. */
	private static final String LOGO = "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";

	private final Map<String, String> members;
	private final List<Site> sites = new ArrayList<Site>();
	private final Map<String, Portal> portals = new HashMap<String, Portal>();
	private final List<String[]> printers = new ArrayList<String[]>();

	private static class Site {
		String member;
		String name;
		List<Portal> portals = new ArrayList<Portal>();
	}

	private static class Portal {
		int id;
		String name;
		String locale;
		boolean isDefault;
		// name, serial number, personality
		List<String[]> servers = new ArrayList<String[]>();
	}

	/**
	 * @param port the port to listen on, 0 for any free one
	 * @param members member names and their passwords
	 */
	public PortalStubServer(int port, Map<String, String> members) throws IOException {
		super(port);
		this.members = new HashMap<String, String>(members);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String xml = answer(StubServer.readForm(exchange));
		byte[] out = xml == null ? new byte[0] : xml.getBytes("UTF-8");
		StubServer.reply(exchange, xml == null ? 401 : 200, "text/xml; charset=UTF-8", out);
	}

	/** Adds a portal (active) to the member's site, making the site if it is new. */
	public synchronized void addPortal(String member, String siteName, String portalName, String locale, boolean isDefault) {
		Site site = null;
		for (Site s : sites) {
			if (s.name.equals(siteName)) {
				site = s;
			}
		}
		if (site == null) {
			site = new Site();
			site.member = member;
			site.name = siteName;
			sites.add(site);
		}
		Portal portal = new Portal();
		portal.id = portals.size() + 1;
		portal.name = portalName;
		portal.locale = locale;
		portal.isDefault = isDefault;
		site.portals.add(portal);
		portals.put(portalName, portal);
	}

	/** Adds a server to a portal. */
	public synchronized void addServer(String portalName, String serverName, String serialNumber, String personality) {
		portals.get(portalName).servers.add(new String[] { serverName, serialNumber, personality });
	}

	/** Adds a printer bound to the server with this serial number. */
	public synchronized void addPrinter(String serialNumber, String number, String name, String localName) {
		printers.add(new String[] { serialNumber, number, name, localName });
	}

	/** The portal XML for the request, or null when its credentials are not a member's. */
	synchronized String answer(Map<String, String> req) {
		String member = req.get("credentials");
		if (member != null) {
			String password = members.get(member);
			if (password == null || !password.equals(req.get("password"))) {
				return null;
			}
		}
		String serial = req.get("PdsSN");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Roster>\r\n");
		for (Site site : sites) {
			if ((member != null && !site.member.equals(member)) || (serial != null && !holds(site, serial))) {
				continue;
			}
			xml.append(" <Site id=\"").append(sites.indexOf(site) + 1).append("\" name=\"").append(escape(site.name)).append("\">\r\n");
			for (Portal portal : site.portals) {
				int cut = portal.locale.indexOf('_');
				xml.append("  <Portal id=\"").append(portal.id).append("\" name=\"").append(escape(portal.name))
						.append("\" locale=\"").append(portal.locale)
						.append("\" language=\"").append(cut < 0 ? portal.locale : portal.locale.substring(0, cut))
						.append("\" active=\"true\" default=\"").append(portal.isDefault).append("\">\r\n");
				xml.append("   <Resource name=\"corporateLogo\" file=\"logo").append(portal.id).append(".gif\">")
						.append(LOGO).append("</Resource>\r\n");
				for (String[] s : portal.servers) {
					if (serial != null && !s[1].equalsIgnoreCase(serial)) {
						continue;
					}
					xml.append("   <Server name=\"").append(escape(s[0])).append("\" serialNumber=\"").append(escape(s[1]))
							.append("\" personality=\"").append(escape(s[2])).append("\">\r\n");
					for (String[] p : printers) {
						if (p[0].equalsIgnoreCase(s[1])) {
							xml.append("    <Printer number=\"").append(escape(p[1])).append("\" name=\"").append(escape(p[2]))
									.append("\" serialNumber=\"").append(escape(p[0])).append("\" localName=\"")
									.append(escape(p[3])).append("\"/>\r\n");
						}
					}
					xml.append("   </Server>\r\n");
				}
				xml.append("  </Portal>\r\n");
			}
			xml.append(" </Site>\r\n");
		}
		return xml.append("</Roster>\r\n").toString();
	}

	private static boolean holds(Site site, String serial) {
		for (Portal portal : site.portals) {
			for (String[] s : portal.servers) {
				if (s[1].equalsIgnoreCase(serial)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Serves one site for the first member: one English portal, one server, two printers. */
	public static void main(String[] args) throws IOException {
		PortalStubServer stub = new PortalStubServer(Integer.parseInt(args[0]), StubServer.members(args));
		if (args.length > 1) {
			String member = args[1].substring(0, args[1].indexOf(':'));
			stub.addPortal(member, "Stand-in Library", "Stand-in Library (English)", "en_US", true);
			stub.addServer("Stand-in Library (English)", "Front desk", "STUB-0001", "Default");
			stub.addPrinter("STUB-0001", "101", "Lobby", "LPT1");
			stub.addPrinter("STUB-0001", "102", "Reading room", "LPT2");
		}
		stub.start();
		System.out.println("Portal stand-in listening on 127.0.0.1:" + stub.getPort());
	}
}
