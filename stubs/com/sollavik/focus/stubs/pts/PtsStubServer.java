// Stand-in for the PTS (the maker's cloud print transaction service), which cannot be had; it answers the common.pts transactions on 127.0.0.1.
package com.sollavik.focus.stubs.pts;

import com.sollavik.focus.stubs.StubServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small PTS on 127.0.0.1. Each reply is computed from the request and written as the
 * '?'-separated key=value list that PtsTransaction parses. The server keeps its own member list,
 * the printer bindings, the PTIDs it has handed out, and the print logs and reports it receives.
 * The transaction is chosen by the last path segment of the request, as in the default URLs:
 * Imprint, Author (PTID), PTSServerConfig (bind), PDSConfig, PrintLog and PTSServerReport.
 * <p>
 * Run: java com.sollavik.focus.stubs.pts.PtsStubServer PORT USER:PASSWORD...
 */
public class PtsStubServer extends StubServer {
	private final Map<String, String> users;
	// printer alias -> printer number, in binding order
	private final Map<String, String> bindings = new LinkedHashMap<String, String>();
	private final Map<String, String> ptids = new HashMap<String, String>();
	private final List<Map<String, String>> printLogs = new ArrayList<Map<String, String>>();
	private final List<String> reports = new ArrayList<String>();
	private int nextUid = 1;
	private long nextPtid = 1;
	private long nextPrinterNumber = 300000000001L;

	/**
	 * @param port the port to listen on, 0 for any free one
	 * @param users member names and their passwords
	 */
	public PtsStubServer(int port, Map<String, String> users) throws IOException {
		super(port);
		this.users = new HashMap<String, String>(users);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> reply = answer(name, StubServer.readForm(exchange));
		byte[] out = (reply == null ? "" : format(reply)).getBytes("UTF-8");
		StubServer.reply(exchange, reply == null ? 404 : 200, "text/plain", out);
	}

	/** The print logs received, each as its request parameters. */
	public synchronized List<Map<String, String>> getPrintLogs() {
		return new ArrayList<Map<String, String>>(printLogs);
	}

	/** The server reports received. */
	public synchronized List<String> getReports() {
		return new ArrayList<String>(reports);
	}

	/** The printers bound, alias to printer number. */
	public synchronized Map<String, String> getBindings() {
		return new LinkedHashMap<String, String>(bindings);
	}

	synchronized Map<String, String> answer(String transaction, Map<String, String> req) {
		Map<String, String> reply = new LinkedHashMap<String, String>();
		if (transaction.equals("Imprint")) {
			reply.put("returnCode", "0");
			reply.put("client_sw_uid", "UID-" + (nextUid++));
		} else if (transaction.equals("Author")) {
			String alias = null;
			if (!checkMember(req, reply)) {
				return reply;
			}
			if (req.containsKey("print_alias")) {
				alias = findAlias(req.get("print_alias"));
				if (alias == null) {
					return fail(reply, "3", "2", "Unknown printer: " + req.get("print_alias"));
				}
			} else if (!req.containsKey("user_name")) {
				return fail(reply, "1", "1", "Member credentials required");
			}
			String ptid = String.format("PT%010d", nextPtid++);
			ptids.put(ptid, alias);
			reply.put("returnCode", "0");
			reply.put("PTID", ptid);
			if (alias != null) {
				reply.put("print_alias", alias);
				reply.put("print_alias_num", bindings.get(alias));
			}
		} else if (transaction.equals("PTSServerConfig")) {
			if (!req.containsKey("user_name")) {
				return fail(reply, "1", "1", "Member credentials required");
			}
			if (!checkMember(req, reply)) {
				return reply;
			}
			String alias = req.get("print_alias");
			String command = req.get("bind_cmd");
			if (alias == null && command != null) {
				reply.put("returnCode", "0"); // the server's own binding: no printer in it or in the reply
				return reply;
			}
			if (alias == null || command == null) {
				return fail(reply, "4", "0", "Printer and bind command required");
			}
			String known = findAlias(alias);
			if (command.equals("ADD")) {
				if (known == null) {
					known = alias;
					bindings.put(alias, Long.toString(nextPrinterNumber++));
				}
			} else if (command.equals("MODIFY") || command.equals("DELETE")) {
				if (known == null) {
					return fail(reply, "3", "2", "Printer is not bound: " + alias);
				}
			} else {
				return fail(reply, "4", "0", "Unknown bind command: " + command);
			}
			reply.put("returnCode", "0");
			reply.put("printerNumber", bindings.get(known));
			reply.put("printerName", known);
			reply.put("printerColour", "1".equals(req.get("printer_colour")) ? "1" : "0");
			if (req.containsKey("printer_privacy")) {
				reply.put("printerPrivacy", req.get("printer_privacy"));
			}
			if (command.equals("DELETE")) {
				bindings.remove(known);
			}
		} else if (transaction.equals("PDSConfig")) {
			reply.put("returnCode", "0");
			int i = 0;
			for (Map.Entry<String, String> binding : bindings.entrySet()) {
				reply.put("printerNumber" + i, binding.getValue());
				reply.put("printerName" + i, binding.getKey());
				i++;
			}
			// The serial number on record is the one the client sent; the client checks it.
			if (req.containsKey("client_sn_key")) {
				reply.put("serialNo", req.get("client_sn_key"));
			}
		} else if (transaction.equals("PrintLog")) {
			String ptid = req.get("PTID");
			if (ptid != null && !ptids.containsKey(ptid)) {
				return fail(reply, "3", "0", "Unknown PTID: " + ptid);
			}
			printLogs.add(req);
			reply.put("returnCode", "0");
		} else if (transaction.equals("PTSServerReport")) {
			reports.add(req.get("server_report"));
			reply.put("returnCode", "0");
		} else {
			return null;
		}
		return reply;
	}

	/**
	 * True when the request has no member name, or a name and password that are on the member list;
	 * otherwise fills in the failure reply.
	 */
	private boolean checkMember(Map<String, String> req, Map<String, String> reply) {
		String user = req.get("user_name");
		if (user == null) {
			return true;
		}
		String password = users.get(user);
		if (password != null && password.equals(req.get("user_password"))) {
			return true;
		}
		fail(reply, "1", "1", "Invalid member name or password");
		return false;
	}

	/**
	 * The bound alias that the given alias, printer number or printer URL (last path segment)
	 * names, or null.
	 */
	private String findAlias(String printer) {
		String key = printer.substring(printer.lastIndexOf('/') + 1);
		for (Map.Entry<String, String> binding : bindings.entrySet()) {
			if (binding.getKey().equalsIgnoreCase(key) || binding.getValue().equals(key.replace("-", ""))) {
				return binding.getKey();
			}
		}
		return null;
	}

	private static Map<String, String> fail(Map<String, String> reply, String code, String messageClass, String text) {
		reply.clear();
		reply.put("returnCode", code);
		reply.put("msg_class", messageClass);
		reply.put("errText", text);
		return reply;
	}

	static String format(Map<String, String> reply) {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String> e : reply.entrySet()) {
			out.append('?').append(e.getKey()).append('=').append(e.getValue().replace('?', ' '));
		}
		return out.toString();
	}

	public static void main(String[] args) throws IOException {
		PtsStubServer stub = new PtsStubServer(Integer.parseInt(args[0]), Collections.unmodifiableMap(StubServer.members(args)));
		stub.start();
		System.out.println("PTS stand-in listening on 127.0.0.1:" + stub.getPort());
	}
}
