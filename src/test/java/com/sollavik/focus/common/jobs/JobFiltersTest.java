/*
 * Builds three job records on two destinations, runs one filter over them in list order and
 * compares the ids that match. setUp rebuilds the destinations and jobs before each test, so no
 * filter sees another test's changes. The expected lists rely on select keeping job order: 1, 2,
 * 3.
 */
package com.sollavik.focus.common.jobs;

import static org.junit.Assert.assertEquals;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.destination.Destination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The job filters select the right job records.
 */
public class JobFiltersTest
{
	private Destination lobby;
	private Destination office;
	private List<DocumentInfo> jobs;

	/** A destination that needs no configuration store. */
	private static Destination printer(String name, String number, Destination.PRIVACY_LEVEL scheme)
	{
		// An anonymous subclass lets initCapabilities be overridden with an empty body. The name,
		// number and scheme set below are then the destination's data for the filters.
		Destination d = new Destination()
		{
			@Override
			public void initCapabilities()
			{
			}
		};
		d.sollavikName = name;
		d.sollavikNumber = number;
		d.privacyPrintingScheme = scheme;
		return d;
	}

	private static DocumentInfo job(int id, String owner, String releaseCode, Short status, String ptid, Destination dest)
	{
		DocumentInfo job = new DocumentInfo();
		job.jobId = id;
		job.userEmail = owner;
		job.deliverToID = releaseCode;
		job.status = status;
		job.PTID = ptid;
		// The job carries the printer name in sollavikID as well as holding the destination
		// itself.
		job.sollavikID = dest.sollavikName;
		job.setDestination(dest);
		return job;
	}

	@Before
	public void setUp()
	{
		// Lobby has a twelve-digit number and the general-delivery scheme. Office has an empty
		// number and the member scheme.
		lobby = printer("Lobby", "312345678901", Destination.PRIVACY_LEVEL.GENERAL_DELIVERY);
		office = printer("Office", "", Destination.PRIVACY_LEVEL.MEMBER);
		// Alice owns jobs 1 and 3. Only job 2 has a release code, 4711. Each job has its own
		// status and PTID, so each single-field filter matches exactly one job.
		jobs = Arrays.asList(
				job(1, "alice@example.com", "", DocumentInfo.STATUS_PENDING, "1001", lobby),
				job(2, "bob@example.com", "4711", DocumentInfo.STATUS_HELD, "1002", lobby),
				job(3, "alice@example.com", "", DocumentInfo.STATUS_DELETED, "1003", office));
	}

	/**
	 * Walks the jobs in list order and keeps the id of each match, so the result is sorted by id.
	 * When nothing matches, the result is an empty list.
	 */
	private List<Integer> select(JobFilter filter)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (DocumentInfo job : jobs)
		{
			if (filter.matches(job))
			{
				ids.add(job.jobId);
			}
		}
		return ids;
	}

	@Test
	public void selectsByOwnerIgnoringCase()
	{
		// The owner is given in mixed case and still matches both of alice's jobs.
		assertEquals(Arrays.asList(1, 3), select(new UsernameFilter("Alice@Example.com")));
	}

	@Test
	public void selectsByReleaseCode()
	{
		assertEquals(Arrays.asList(2), select(new JobCodeQuery("4711")));
		// A code that no job carries gives an empty list, not an error.
		assertEquals(Arrays.asList(), select(new JobCodeQuery("4712")));
	}

	@Test
	public void selectsByStatusIdAndPtid()
	{
		assertEquals(Arrays.asList(1), select(new JobStatusFilter(DocumentInfo.STATUS_PENDING)));
		assertEquals(Arrays.asList(3), select(new JobIdQuery(3)));
		assertEquals(Arrays.asList(2), select(new PtidFilter("1002")));
	}

	@Test
	public void selectsByPrinterNameNumberOrScope()
	{
		assertEquals(Arrays.asList(1, 2), select(new JobQuery("/Lobby")));
		// 3123-4567-8901 is Lobby's number 312345678901 written in groups of four. Like the
		// slash-prefixed name, it selects both Lobby jobs.
		assertEquals(Arrays.asList(1, 2), select(new JobQuery("3123-4567-8901")));
		assertEquals(Arrays.asList(3), select(new PrinterFilter("Office")));
		// The whole-scope value matches every job, including job 3, which is deleted and on the
		// other printer.
		assertEquals(Arrays.asList(1, 2, 3), select(new PrinterFilter("all printers")));
	}

	@Test
	public void selectsByLoginTypeOfThePrintersScheme()
	{
		// Job 2 has a recipient, so it admits only release-code logins; job 3's printer is for
		// members only.
		assertEquals(Arrays.asList(1), select(new JobTypeFilter("General Delivery PTID")));
	}
}
