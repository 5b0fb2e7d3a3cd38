// Stand-in for a network printer (a device), which cannot be had; it takes IPP Print-Job, LPR and raw TCP jobs on 127.0.0.1 and keeps what it receives.
package com.sollavik.focus.stubs.printer;

import com.sollavik.focus.stubs.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A printer on 127.0.0.1 with three ports: IPP (HTTP POST of application/ipp; Print-Job is
 * answered successful-ok with a job-id, Get-Printer-Attributes with its document formats), LPR
 * (RFC 1179 receive-job; the queue name is kept) and raw TCP (everything up to the end of the
 * connection is one job). Each received document is kept.
 * <p>
 * Run: java com.sollavik.focus.stubs.printer.PrinterStub IPP_PORT LPR_PORT RAW_PORT
 */
public class PrinterStub {

	/** A document the printer received. */
	public static class Job {
		public final String protocol;
		/** The IPP job-name, the LPR queue, or empty for raw jobs. */
		public final String name;
		public final byte[] data;

		Job(String protocol, String name, byte[] data) {
			this.protocol = protocol;
			this.name = name;
			this.data = data;
		}
	}

	private final HttpServer ippServer;
	private final ServerSocket lprSocket;
	private final ServerSocket rawSocket;
	private final List<Job> jobs = new ArrayList<Job>();
	private volatile boolean stopped = false;
	private int nextJobId = 1;

	public PrinterStub(int ippPort, int lprPort, int rawPort) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ippServer = StubServer.serve(ippPort, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				StubServer.reply(exchange, 200, "application/ipp", handleIpp(StubServer.readAll(exchange.getRequestBody())));
			}
		});
		lprSocket = new ServerSocket(lprPort, 50, loopback);
		rawSocket = new ServerSocket(rawPort, 50, loopback);
	}

	public void start() {
		ippServer.start();
		accept(lprSocket, true);
		accept(rawSocket, false);
	}

	public void stop() {
		stopped = true;
		ippServer.stop(0);
		try {
			lprSocket.close();
			rawSocket.close();
		} catch (IOException e) {
		}
	}

	public int getIppPort() {
		return ippServer.getAddress().getPort();
	}

	public int getLprPort() {
		return lprSocket.getLocalPort();
	}

	public int getRawPort() {
		return rawSocket.getLocalPort();
	}

	/** The jobs received so far. */
	public List<Job> getJobs() {
		synchronized (jobs) {
			return new ArrayList<Job>(jobs);
		}
	}

	/** Waits up to timeoutMillis until at least count jobs have arrived. */
	public List<Job> waitForJobs(int count, long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (jobs) {
			while (jobs.size() < count && System.currentTimeMillis() < deadline) {
				jobs.wait(Math.max(1, deadline - System.currentTimeMillis()));
			}
			return new ArrayList<Job>(jobs);
		}
	}

	private void keep(Job job) {
		synchronized (jobs) {
			jobs.add(job);
			jobs.notifyAll();
		}
	}

	private void accept(final ServerSocket serverSocket, final boolean lpr) {
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!stopped) {
					try {
						final Socket socket = serverSocket.accept();
						Thread worker = new Thread(new Runnable() {
							public void run() {
								try {
									if (lpr) {
										handleLpr(socket);
									} else {
										keep(new Job("raw", "", StubServer.readAll(socket.getInputStream())));
									}
								} catch (IOException e) {
									// the client went away
								} finally {
									try {
										socket.close();
									} catch (IOException e) {
									}
								}
							}
						});
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Reads the IPP request's attributes; the bytes after the end-of-attributes tag are the
	 * document. Print-Job (2) is kept and answered with a job-id; Get-Printer-Attributes (11) is
	 * answered with the document formats this printer takes (PDF, PostScript, octet-stream); other
	 * operations get successful-ok with the operation attributes only.
	 */
	byte[] handleIpp(byte[] request) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request));
		in.readShort(); // version
		int operation = in.readShort();
		int requestId = in.readInt();
		String jobName = "";
		while (true) {
			int tag = in.readUnsignedByte();
			if (tag == 0x03) {
				break;
			}
			if (tag < 0x10) {
				continue; // a group delimiter
			}
			byte[] name = new byte[in.readUnsignedShort()];
			in.readFully(name);
			byte[] value = new byte[in.readUnsignedShort()];
			in.readFully(value);
			if ("job-name".equals(new String(name, "US-ASCII"))) {
				jobName = new String(value, "UTF-8");
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		java.io.DataOutputStream reply = new java.io.DataOutputStream(out);
		reply.writeShort(0x0101);
		// The status is always successful-ok, even for operations this stub does not implement; an
		// IPP printer answers those with server-error-operation-not-supported.
		reply.writeShort(0x0000);
		reply.writeInt(requestId);
		reply.writeByte(0x01);
		writeAttribute(reply, 0x47, "attributes-charset", "utf-8".getBytes("US-ASCII"));
		writeAttribute(reply, 0x48, "attributes-natural-language", "en-us".getBytes("US-ASCII"));
		if (operation == 0x0002) {
			int jobId;
			synchronized (jobs) {
				jobId = nextJobId++;
			}
			keep(new Job("ipp", jobName, StubServer.readAll(in)));
			reply.writeByte(0x02);
			writeAttribute(reply, 0x21, "job-id", new byte[] { 0, 0, (byte) (jobId >> 8), (byte) jobId });
			writeAttribute(reply, 0x23, "job-state", new byte[] { 0, 0, 0, 9 });
		} else if (operation == 0x000B) {
			// Only document-format-supported is sent and requested-attributes is ignored; an IPP
			// printer also reports required attributes such as printer-state.
			reply.writeByte(0x04);
			String[] formats = { "application/pdf", "application/postscript", "application/octet-stream" };
			for (int i = 0; i < formats.length; i++) {
				writeAttribute(reply, 0x49, i == 0 ? "document-format-supported" : "", formats[i].getBytes("US-ASCII"));
			}
		}
		reply.writeByte(0x03);
		reply.flush();
		return out.toByteArray();
	}

	private static void writeAttribute(java.io.DataOutputStream out, int tag, String name, byte[] value) throws IOException {
		out.writeByte(tag);
		out.writeShort(name.length());
		out.writeBytes(name);
		out.writeShort(value.length);
		out.write(value);
	}

	/**
	 * RFC 1179: "receive a printer job" with its control and data subcommands; each data file is
	 * kept under the queue name. Queue-state commands are answered with one line.
	 */
	void handleLpr(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		int command = in.read();
		String queue = readLine(in);
		if (command != 2) {
			out.write((queue + ": no entries\n").getBytes("US-ASCII"));
			out.flush();
			return;
		}
		// Receive-job is acknowledged whatever the queue name; an LPD answers a nonzero byte for a
		// queue it cannot accept.
		out.write(0);
		out.flush();
		while (true) {
			int subcommand = in.read();
			if (subcommand == -1) {
				return;
			}
			String[] line = readLine(in).split(" ", 2);
			int count = Integer.parseInt(line[0].trim());
			out.write(0);
			out.flush();
			byte[] content = new byte[count];
			new DataInputStream(in).readFully(content);
			in.read(); // the terminating zero
			out.write(0);
			out.flush();
			// The control file (subcommand 2) is read and acknowledged but dropped, so its print
			// instructions have no effect here.
			if (subcommand == 3) {
				keep(new Job("lpr", queue, content));
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new EOFException();
			}
			line.append((char) c);
		}
		return line.toString();
	}

	public static void main(String[] args) throws IOException {
		PrinterStub printer = new PrinterStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		printer.start();
		System.out.println("Printer stand-in on 127.0.0.1: IPP " + printer.getIppPort() + ", LPR " + printer.getLprPort() + ", raw "
			+ printer.getRawPort());
	}
}
