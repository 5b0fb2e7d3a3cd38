// Stand-in for the hub (the suite's remote listener program, which is not in this tree); an HTTP server on 127.0.0.1 that answers RegisterClient, CheckJobs, GetJobs and GetJobData from its own job list.
package com.sollavik.focus.stubs.hub;

import com.sollavik.focus.stubs.StubServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A hub on 127.0.0.1 holding a list of jobs, each a printer alias, a name, an owner, its data and
 * any PMS session data.
 * It answers the Focus API requests a server sends it, in the plain '?' and '&' form:
 * <ul>
 * <li>RegisterClient, the long poll: answered as soon as a job is added that the client has not
 * been told of, or with num_jobs=0 after the request's timeout (ms);
 * <li>CheckJobs: the number of jobs;
 * <li>GetJobs: the jobs, their fields suffixed with their index;
 * <li>GetJobData: the data of the job given by jobID.
 * </ul>
 * Run: java com.sollavik.focus.stubs.hub.HubStub PORT
 */
public class HubStub extends StubServer {

	private static class Job {
		final int id;
		final String printer;
		final String name;
		final String owner;
		final byte[] data;
		final String pmsData;

		Job(int id, String printer, String name, String owner, byte[] data, String pmsData) {
			this.id = id;
			this.printer = printer;
			this.name = name;
			this.owner = owner;
			this.data = data;
			this.pmsData = pmsData;
		}
	}

	private final List<Job> jobs = new ArrayList<Job>();
	private final List<String> requests = new ArrayList<String>();
	private int announced = 0;
	private int nextId = 1;

	public HubStub(int port) throws IOException {
		super(port);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServer.readForm(exchange);
		String function = params.get("fcsAPIfunc");
		synchronized (requests) {
			requests.add(function);
		}
		byte[] reply;
		String type = "text/plain";
		if ("GetJobData".equalsIgnoreCase(function)) {
			Job job = findJob(params.get("jobID"));
			reply = (job == null) ? "return_code=1".getBytes("UTF-8") : job.data;
			type = (job == null) ? type : "application/octet-stream";
		} else {
			reply = answer(function, params).getBytes("UTF-8");
		}
		StubServer.reply(exchange, 200, type, reply);
	}

	/**
	 * Adds a job and wakes the clients waiting in RegisterClient; returns its ID.
	 *
	 * @param pmsData the job's PMS session data, or null for none
	 */
	public int addJob(String printer, String name, String owner, byte[] data, String pmsData) {
		synchronized (jobs) {
			Job job = new Job(nextId++, printer, name, owner, data, pmsData);
			jobs.add(job);
			jobs.notifyAll();
			return job.id;
		}
	}

	/** The Focus API functions requested so far, in order. */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	private Job findJob(String id) {
		synchronized (jobs) {
			for (Job job : jobs) {
				if (Integer.toString(job.id).equals(id)) {
					return job;
				}
			}
		}
		return null;
	}

	private String answer(String function, Map<String, String> params) throws IOException {
		if ("RegisterClient".equalsIgnoreCase(function)) {
			long timeout = 60000;
			try {
				timeout = Long.parseLong(params.get("timeout"));
			} catch (RuntimeException e) {
			}
			long deadline = System.currentTimeMillis() + timeout;
			synchronized (jobs) {
				try {
					while (jobs.size() <= announced && System.currentTimeMillis() < deadline) {
						jobs.wait(Math.max(1, deadline - System.currentTimeMillis()));
					}
				} catch (InterruptedException e) {
				}
				int fresh = jobs.size() - announced;
				announced = jobs.size();
				return "return_code=0?num_jobs=" + fresh;
			}
		}
		if ("CheckJobs".equalsIgnoreCase(function)) {
			synchronized (jobs) {
				return "return_code=0?num_jobs=" + jobs.size();
			}
		}
		if ("GetJobs".equalsIgnoreCase(function)) {
			StringBuilder reply = new StringBuilder();
			synchronized (jobs) {
				reply.append("return_code=0?num_jobs=").append(jobs.size());
				for (int i = 0; i < jobs.size(); i++) {
					Job job = jobs.get(i);
					field(reply, "job_id", i, Integer.toString(job.id));
					field(reply, "job_state", i, "3");
					field(reply, "print_alias", i, job.printer);
					field(reply, "job_name", i, job.name);
					field(reply, "job_owner", i, job.owner);
					field(reply, "job_size", i, Double.toString(job.data.length / 1024.0));
					field(reply, "time_at_creation", i, Long.toString(System.currentTimeMillis() / 1000));
					if (job.pmsData != null) {
						field(reply, "pms_data", i, job.pmsData);
					}
				}
			}
			return reply.toString();
		}
		return "return_code=1";
	}

	private static void field(StringBuilder reply, String name, int index, String value) throws IOException {
		reply.append('&').append(name).append('_').append(index).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	public static void main(String[] args) throws IOException {
		HubStub hub = new HubStub(Integer.parseInt(args[0]));
		hub.start();
		System.out.println("Hub stand-in listening on 127.0.0.1:" + hub.getPort());
	}
}
