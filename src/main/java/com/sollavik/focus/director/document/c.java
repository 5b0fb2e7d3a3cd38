/*
 * Takes jobs from the job store, queues them on one daemon worker thread and delivers each job's
 * data to the device named by its destination URI, then records the outcome on the job. submit
 * looks the job up and changes its status before queuing. print runs on the worker and calls send;
 * on success it updates the print count and timestamps, and on any exception it bumps the retry
 * count and sets the failure status. send picks the transport from the URI scheme: DocAPI requests
 * go out directly, while every other scheme first spools the job data stream to a temporary file
 * that is removed afterwards.
 */
package com.sollavik.focus.director.document;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.IPPPrinter;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.webserver.docapi.DocApiResponse;
import com.sollavik.focus.common.webserver.docapi.DocPrintRequest;
import com.sollavik.focus.common.webserver.docapi.DocStatusRequest;
import com.sollavik.focus.common.webserver.docapi.JobStatus;
import com.sollavik.focus.director.PmsNotificationTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The dispatcher: sends a released job's data to its destination by the scheme of the device URI
 * (ipp, lpr, tcp, file, docapi and docapis), then sets the job's state and print count. Jobs are
 * sent one at a time, in the order they are submitted.
 */
public class c
{
	/**
	 * Upper bound on DocStatus requests in sendDocApi; with a one-second pause before each, a job
	 * gets about 60 seconds plus request time to finish.
	 */
	private static final int DOCAPI_STATUS_POLLS = 60;

	/**
	 * Created lazily by getInstance; the synchronized getter keeps two threads from building two
	 * dispatchers, and so two worker threads.
	 */
	private static c instance = null;

	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "DispatcherThread");
			// A daemon thread does not keep the JVM running, so jobs still queued when the JVM
			// exits are never sent.
			thread.setDaemon(true);
			return thread;
		}
	});

	protected c()
	{
	}

	public static synchronized c getInstance()
	{
		if (instance == null)
		{
			instance = new c();
		}
		return instance;
	}

	/**
	 * Marks the job Printing and queues it to be sent to its destination.
	 */
	public void submit(int jobId)
	{
		// The job is read once here, and this object is what the worker later updates and saves.
		final DocumentInfo job = JobManager.getInstance().getJob(new JobIdQuery(jobId));
		// An unknown ID is only logged: nothing is queued and no status changes.
		if (job == null)
		{
			Logger.log(Level.FINE, "Dispatcher: no job with ID " + jobId);
			return;
		}
		// The status is set on the caller's thread before queuing, so the job already shows it
		// while it waits behind earlier jobs.
		JobManager.getInstance().changeStatus(jobId, DocumentInfo.ATTR_CODE_4);
		executor.execute(new Runnable()
		{
			public void run()
			{
				print(job);
			}
		});
	}

	private void print(DocumentInfo job)
	{
		// A null destination is passed on; send rejects it with an IOException, which the catch
		// below turns into the failure status.
		Destination destination = job.getDestination();
		String device = (destination == null) ? null : destination.device;
		Logger.log(Level.FINE, "Dispatcher sending job " + job.jobId + " to " + device);
		try
		{
			send(job, destination);

			// Runs only after send returns normally. The catch also covers these steps, so an
			// exception from updateJob or the print log takes the failure path even after the
			// device took the data.
			job.printCount++;
			long now = System.currentTimeMillis() / 1000;
			// Set once, on the first successful print; a reprint moves only timeProcessed. Printed
			// at second 1000 and again at 1300: first 1000, processed 1300.
			if (job.firstPrintTime == 0)
			{
				job.firstPrintTime = now;
			}
			job.timeProcessed = now;
			job.status = DocumentInfo.d_FOCUS_PRINTED;
			JobManager.getInstance().updateJob(job, true, true, true);
			Logger.log(Level.INFO, "Printed job " + job.jobId + " to " + device);
			b.doSimplePrintLog(job);

			// Queued to a separate dispatcher so it does not hold up the next print job; skipped
			// when pmsData is null or empty.
			if (job.pmsData != null && job.pmsData.length() > 0)
			{
				AsynchronousDispatcher.getInstance().submit(new PmsNotificationTask(null, job));
			}
		}
		catch (Exception e)
		{
			Logger.log(Level.WARNING, "Unable to print job " + job.jobId + " to " + device + ": " + e.getClass().getName() + " - "
				+ e.getMessage());
			// Every exception from send or the bookkeeping counts as one retry.
			job.printRetryCount++;
			JobManager.getInstance().changeStatus(job.jobId, DocumentInfo.ATTR_CODE_12);
		}
	}

	/**
	 * Sends the job's data to the destination's device; throws if the device did not take it.
	 */
	static void send(DocumentInfo job, Destination destination) throws Exception
	{
		String device = (destination == null) ? null : destination.device;
		if (device == null || device.length() == 0)
		{
			throw new IOException("The job's destination has no device URI");
		}
		String scheme = device.substring(0, Math.max(device.indexOf("://"), 0)).toLowerCase();
		if (scheme.equals("docapi") || scheme.equals("docapis"))
		{
			sendDocApi(job, (scheme.equals("docapis") ? "https://" : "http://") + device.substring(scheme.length() + 3));
			return;
		}
		// The finally below deletes this file whether delivery succeeds or throws.
		File data = spool(job);
		try
		{
			if (scheme.equals("ipp") || scheme.equals("http") || scheme.equals("https"))
			{
				sendIpp(job, device, data);
			}
			else if (scheme.equals("lpr"))
			{
				sendLpr(job, new URI(device), data);
			}
			else if (scheme.equals("tcp"))
			{
				sendRaw(new URI(device), data);
			}
			else if (scheme.equals("file"))
			{
				writeFile(job, device.substring(7), data);
			}
			else
			{
				throw new IOException("Unsupported device URI: " + device);
			}
		}
		finally
		{
			data.delete();
		}
	}

	/**
	 * Copies the job's data, decrypted and uncompressed, into a temporary file of the job folder.
	 */
	private static File spool(DocumentInfo job) throws Exception
	{
		InputStream in = job.getJobDataStream();
		if (in == null)
		{
			throw new IOException("No data for job " + job.jobId);
		}
		// File.createTempFile needs a prefix of at least three characters and adds a unique part,
		// so two spools of one job do not collide.
		File spoolFile = File.createTempFile(job.getFormattedJobId(), ".out", new File(ServerSettings.getPrintJobDirectory()));
		OutputStream out = new FileOutputStream(spoolFile);
		try
		{
			copy(in, out);
		}
		finally
		{
			in.close();
			out.close();
		}
		return spoolFile;
	}

	/**
	 * Copies in 32 KB reads until end of stream; it neither flushes nor closes, leaving that to
	 * callers.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[32768];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
	}

	/**
	 * IPP Print-Job through the pii codec.
	 */
	private static void sendIpp(DocumentInfo job, String device, File data) throws Exception
	{
		String httpUri = device.startsWith("ipp://") ? "http://" + IPPPrinter.withDefaultIppPort(device.substring(6)) : device;
		String user = (job.userEmail == null || job.userEmail.length() == 0) ? "anonymous" : job.userEmail;
		// Formats missing from FORMAT_MIME_TYPES are declared as application/octet-stream below.
		String format = DocumentInfo.FORMAT_MIME_TYPES.get(Short.valueOf(job.dataType));

		IPPTransport request = new IPPTransport(true);
		request.setTimeOut(30000);
		request.setOperationID((short) 2);
		request.setRequestID(AppEnvironment.nextSequence());
		request.setAttributeValue((byte) 0x01, "attributes-charset", (byte) 0x47, "utf-8", false);
		request.setAttributeValue((byte) 0x01, "attributes-natural-language", (byte) 0x48, "en-us", false);
		request.setAttributeValue((byte) 0x01, "printer-uri", (byte) 0x45, device.getBytes("us-ascii"), false);
		request.setAttributeValue((byte) 0x01, "requesting-user-name", (byte) 0x42, user, false);
		request.setAttributeValue((byte) 0x01, "job-name", (byte) 0x42, job.documentName, false);
		request.setAttributeValue((byte) 0x01, "document-format", (byte) 0x49,
			(format == null) ? "application/octet-stream" : format, false);
		request.setPrinterURI(httpUri);

		// The body length is given before streaming, so the spool file must not change size while
		// it is sent.
		request.openIPPConnection((int) data.length());
		InputStream in = new BufferedInputStream(new FileInputStream(data));
		try
		{
			byte[] buffer = new byte[32768];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				request.writeIPPConnection(buffer, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		IPPTransport response = request.closeIPPConnection();
		// IPP status codes below 0x0100 are the successful ones; anything from 0x0100 up throws.
		if (response.getStatus() >= 0x0100)
		{
			throw new IOException("The printer answered IPP status 0x" + Integer.toHexString(response.getStatus()));
		}
	}

	/**
	 * LPR (RFC 1179): the queue is the URI's path; the control file names the data file.
	 */
	private static void sendLpr(DocumentInfo job, URI uri, File data) throws IOException
	{
		String queue = (uri.getPath() == null) ? "" : uri.getPath().replaceFirst("^/", "");
		String host = "pds";
		// The job ID modulo 1000, in three digits: job 12345 gives "345", so the files are named
		// "dfA345pds" and "cfA345pds".
		String number = String.format("%03d", Integer.valueOf(job.jobId % 1000));
		String user = (job.userEmail == null || job.userEmail.length() == 0) ? "anonymous" : job.userEmail;
		String dataName = "dfA" + number + host;
		String control = "H" + host + "\n" + "P" + user + "\n" + "J" + job.documentName + "\n" + "l" + dataName + "\n"
			+ "U" + dataName + "\n" + "N" + job.documentName + "\n";
		// The count sent for the control file is this byte length, which exceeds the character
		// count when names hold non-ASCII text.
		byte[] controlBytes = control.getBytes("UTF-8");

		Socket socket = connect(uri, 515);
		try
		{
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();

			// Each command is answered by one byte, which lprAck checks before the next step is
			// sent.
			out.write(("\002" + queue + "\n").getBytes("UTF-8"));
			lprAck(in, "receive job");

			out.write(("\002" + controlBytes.length + " cfA" + number + host + "\n").getBytes("UTF-8"));
			lprAck(in, "control file");
			out.write(controlBytes);
			// A zero byte ends each file's bytes, and the LPD then acknowledges them.
			out.write(0);
			lprAck(in, "control file data");

			out.write(("\003" + data.length() + " " + dataName + "\n").getBytes("UTF-8"));
			lprAck(in, "data file");
			InputStream fileIn = new FileInputStream(data);
			try
			{
				copy(fileIn, out);
			}
			finally
			{
				fileIn.close();
			}
			out.write(0);
			out.flush();
			lprAck(in, "data file data");
		}
		finally
		{
			socket.close();
		}
	}

	private static void lprAck(InputStream in, String step) throws IOException
	{
		// Zero acknowledges; any other byte, or -1 when the LPD closes the connection, throws.
		int ack = in.read();
		if (ack != 0)
		{
			throw new IOException("The LPD refused the " + step + " (" + ack + ")");
		}
	}

	/**
	 * Raw TCP: the data as it is, then the connection is closed.
	 */
	private static void sendRaw(URI uri, File data) throws IOException
	{
		// Port 9100 is used when the URI names none; no reply is read from the device.
		Socket socket = connect(uri, 9100);
		try
		{
			OutputStream out = socket.getOutputStream();
			InputStream in = new FileInputStream(data);
			try
			{
				copy(in, out);
			}
			finally
			{
				in.close();
			}
			out.flush();
			// Shutting down output signals end of data to the device before the socket closes.
			socket.shutdownOutput();
		}
		finally
		{
			socket.close();
		}
	}

	private static Socket connect(URI uri, int defaultPort) throws IOException
	{
		Socket socket = new Socket();
		// Connecting and each later read wait up to 30 seconds; getPort() is -1 when the URI names
		// no port.
		socket.connect(new InetSocketAddress(uri.getHost(), (uri.getPort() < 0) ? defaultPort : uri.getPort()), 30000);
		socket.setSoTimeout(30000);
		return socket;
	}

	/**
	 * A file URI names a folder, which gets a file named after the job, or else the file itself.
	 */
	private static void writeFile(DocumentInfo job, String path, File data) throws IOException
	{
		File target = new File(path);
		if (target.isDirectory())
		{
			target = new File(target, job.getFormattedJobId() + ".prn");
		}
		// A false result from copyFile becomes an exception, so print marks the job failed.
		if (!FileUtils.copyFile(data, target))
		{
			throw new IOException("Unable to write " + target);
		}
	}

	/**
	 * DocPrint, then DocStatus until the server reports the job stopped.
	 */
	private static void sendDocApi(DocumentInfo job, String serverUri) throws Exception
	{
		JobStatus printStatus = new DocPrintRequest(serverUri, job).execute();
		DocApiResponse response = printStatus.getResponse();
		// Success needs all three: request state DONE, a response, and return code "0".
		if (!printStatus.isState(JobStatus.DONE) || response == null || !"0".equals(response.getReturnCode()))
		{
			throw new IOException("DocPrint failed: " + printStatus);
		}
		String reference = response.getJobReferenceId();
		// The first pass checks the state DocPrint returned, before any pause, so a job already
		// done returns without a status request.
		for (int i = 0; i < DOCAPI_STATUS_POLLS; i++)
		{
			int state = response.getJobState();
			if (state == JobStatus.DONE.intValue())
			{
				return;
			}
			// States at or above FAILED end in failure; any lower state other than DONE is polled
			// again.
			if (state >= JobStatus.FAILED.intValue())
			{
				throw new IOException("The DocAPI server reports job state " + state + ": " + response.getJobStateText());
			}
			Thread.sleep(1000);
			// Each status request reuses the reference ID that DocPrint returned.
			response = new DocStatusRequest(serverUri, job, reference).execute().getResponse();
			if (response == null)
			{
				throw new IOException("DocStatus failed");
			}
		}
		// Reached after 60 polls without DONE or a failure state.
		throw new IOException("The DocAPI server did not finish the job in time");
	}
}
