package com.sollavik.focus.director.settings;

import static com.sollavik.focus.director.settings.SettingsDriver.button;
import static com.sollavik.focus.director.settings.SettingsDriver.messages;
import static com.sollavik.focus.director.settings.SettingsDriver.onEdt;
import static com.sollavik.focus.director.settings.SettingsDriver.showing;
import static com.sollavik.focus.director.settings.SettingsDriver.text;
import static com.sollavik.focus.director.settings.SettingsDriver.whenShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.stubs.printer.PrinterStub;
import com.sollavik.focus.stubs.pts.PtsStubServer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.tree.TreeModel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Printers tab against a running server, the PTS stand-in and the printer stand-in. Adding a
 * printer stops at the licence check (no valid serial number), which refuses; the tests of the
 * other actions begin behind it, on printers the saved settings hold and the PTS has bound: edit
 * one and several, delete, test print, data formats over IPP, browsing, and details through PTS.
 * Needs a display (xvfb-run).
 */
public class PrinterListTabTest
{
	/**
	 * The folder lasts for the whole class and holds the server's program data.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static SettingsTestServer server;
	private static PtsStubServer pts;
	private static PrinterStub printer;
	private static DirectorSettingsDialog dialog;

	@BeforeClass
	public static void startServers() throws Exception
	{
		// Started before the settings are written, so that its IPP and LPR ports can go into the
		// printer devices.
		printer = new PrinterStub(0, 0, 0);
		printer.start();
		// This account matches AdministratorID and AdministratorPassword below, so the settings
		// program's own PTS calls authenticate.
		pts = new PtsStubServer(0, Collections.singletonMap("member@example.com", "secret"));
		pts.start();
		String ptsUrl = "http://127.0.0.1:" + pts.getPort() + "/";
		// After these binds, getBindings maps each name to the number PTS gave it, which becomes
		// that printer's PrinterNumber.
		for (String name : new String[] { "FrontDesk", "BackOffice", "Spare" })
		{
			bind(ptsUrl, name);
		}
		Map<String, String> bound = pts.getBindings();

		Map<String, String> settings = new HashMap<String, String>();
		settings.put("AutomaticPollingEnabled", "false");
		for (String url : new String[] { "Imprint", "PrintLog", "BindPrinter", "PDSConfig", "Authorize", "Validate", "ServerReport" })
		{
			settings.put(url + "URL", ptsUrl + url);
		}
		settings.put("BindPrinterURL", ptsUrl + "PTSServerConfig");
		settings.put("AuthorizeURL", ptsUrl + "Author");
		settings.put("AdministratorID", "member@example.com");
		settings.put("AdministratorPassword", "secret");
		// Must match the four indices 0 to 3. Each PrinterURLn is the name the tests look for in
		// the table's first column, and PrinterNamen is that printer's device.
		settings.put("NumOfPrinters", "4");
		settings.put("PrinterURL0", "FrontDesk");
		settings.put("PrinterName0", "ipp://127.0.0.1:" + printer.getIppPort() + "/printers/front");
		settings.put("PrinterNumber0", bound.get("FrontDesk"));
		// Format code 15 is PDF, per the format list the data formats test expects, so the test
		// page sent to FrontDesk must arrive as PDF.
		settings.put("PrinterFormatsSupported0", "15;");
		settings.put("PrinterURL1", "BackOffice");
		settings.put("PrinterName1", "lpr://127.0.0.1:" + printer.getLprPort() + "/back");
		settings.put("PrinterNumber1", bound.get("BackOffice"));
		settings.put("PrinterURL2", "Spare");
		settings.put("PrinterName2", "lpr://127.0.0.1:" + printer.getLprPort() + "/spare");
		settings.put("PrinterNumber2", bound.get("Spare"));
		settings.put("PrinterURL3", "Unplugged");
		settings.put("PrinterName3", "lpr://127.0.0.1:" + TestProgramData.freePort() + "/gone");
		settings.put("PrinterNumber3", "999");
		// Returns only once the server's RMI service is listed. It also makes this VM the settings
		// program on the same folder.
		server = SettingsTestServer.start(tmp.newFolder("data"), settings);
	}

	/** Binds a printer at the PTS stand-in, as an earlier Add of the settings program did. */
	private static void bind(String ptsUrl, String name) throws Exception
	{
		// Posts the same form an Add sends; the '@' of the user name is percent-encoded as %40.
		HttpURLConnection connection = (HttpURLConnection) new URL(ptsUrl + "PTSServerConfig").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(("user_name=member%40example.com&user_password=secret&bind_cmd=ADD&print_alias=" + name).getBytes("US-ASCII"));
		}
		// A failed bind stops the class setup at once, rather than surfacing later as a missing
		// binding.
		assertEquals(200, connection.getResponseCode());
		connection.getInputStream().close();
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		server.stop();
		pts.stop();
		printer.stop();
	}

	@Before
	public void openDialog() throws Exception
	{
		// One dialog is reused across tests and reopened only if a test closed it;
		// SettingsDriver.open also starts the pane-answering timer, once.
		if (dialog == null || !dialog.isShowing())
		{
			dialog = SettingsDriver.open();
		}
		onEdt(() -> dialog.selectTab(PrinterListTab.getInstance()));
		// Each test's assertions on messages then see only the option panes its own actions
		// raised.
		messages.clear();
	}

	private static JTable table()
	{
		return PrinterListTab.getInstance().printerInfoTable;
	}

	/** Selects the rows showing these printers. */
	private static void select(String... names)
	{
		// Callers run this on the event thread. Every row whose first column equals one of the
		// names is added to the selection; a name with no row selects nothing.
		table().clearSelection();
		for (String name : names)
		{
			for (int row = 0; row < table().getRowCount(); row++)
			{
				if (name.equals(table().getValueAt(row, 0)))
				{
					table().addRowSelectionInterval(row, row);
				}
			}
		}
	}

	private static String deviceOf(String name)
	{
		for (Printer p : PrinterListTab.getInstance().getPrinters())
		{
			if (p.sollavikName.equals(name))
			{
				return p.device;
			}
		}
		// Null when no printer has this name, which is how the delete test sees that Spare is
		// gone.
		return null;
	}

	/** Clicks the button, its listeners seeing the given modifier keys held. */
	private static void click(AbstractButton button, int modifiers)
	{
		// Calls the listeners directly, because doClick builds its own ActionEvent and cannot
		// carry the modifier keys passed here.
		for (ActionListener listener : button.getActionListeners())
		{
			listener.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand(), modifiers));
		}
	}

	/** Presses Test with this printer selected; returns how many jobs the printer had before. */
	private static int testPrint(String name) throws Exception
	{
		// The new test job is appended, so the returned count is its index in getJobs.
		int before = printer.getJobs().size();
		onEdt(() -> {
			select(name);
			button(PrinterListTab.getInstance(), text("TestButtonLabel")).doClick();
		});
		return before;
	}

	@Test(timeout = 60000)
	public void addIsRefusedByTheLicenceCheck() throws Exception
	{
		// Refused Add switches to the Advanced Settings tab and leaves the row count unchanged.
		onEdt(() -> {
			int rows = table().getRowCount();
			button(PrinterListTab.getInstance(), text("AddButtonLabel")).doClick();
			assertEquals(AdvancedSettingsTab.getInstance(), dialog.tabbedPane.getSelectedComponent());
			assertEquals(rows, table().getRowCount());
		});
		assertEquals(Collections.singletonList(text("InvalidSerialNumberNoBindWarning")), messages);
		assertNull(showing(PrinterInfoDialog.class));
	}

	@Test(timeout = 60000)
	public void editOnePrinterAndSeveral() throws Exception
	{
		whenShown(PrinterInfoDialog.class, d -> {
			d.localNameTextField.setText("127.0.0.1:" + printer.getIppPort() + "/printers/lobby");
			button(d, text("OKButtonLabel")).doClick();
		});
		onEdt(() -> {
			select("FrontDesk");
			button(PrinterListTab.getInstance(), text("EditButtonLabel")).doClick();
		});
		assertEquals("ipp://127.0.0.1:" + printer.getIppPort() + "/printers/lobby", deviceOf("FrontDesk"));

		// Several at once (Ctrl+Edit): the colour setting, applied to both, is bound through PTS.
		whenShown(PrinterInfoDialog.class, d -> {
			d.isColourCheckBox.setSelected(true);
			// Marks the colour setting to be applied to every selected printer.
			d.applyIsColourCheckBox.setSelected(true);
			button(d, text("OKButtonLabel")).doClick();
		});
		onEdt(() -> {
			select("FrontDesk", "BackOffice");
			click(button(PrinterListTab.getInstance(), text("EditButtonLabel")), ActionEvent.CTRL_MASK);
		});
		// No option pane means the PTS binding of the change raised no error.
		assertTrue(messages.toString(), messages.isEmpty());
		for (Printer p : PrinterListTab.getInstance().getPrinters())
		{
			// The printer's name is the failure message: only the two edited printers may be
			// colour, every other one must not be.
			assertEquals(p.sollavikName, p.sollavikName.equals("FrontDesk") || p.sollavikName.equals("BackOffice"), p.isColour);
		}
	}

	@Test(timeout = 60000)
	public void deleteUnbindsThePrinterAtPts() throws Exception
	{
		// Precondition: setup bound Spare at PTS.
		assertTrue(pts.getBindings().containsKey("Spare"));
		onEdt(() -> {
			select("Spare");
			button(PrinterListTab.getInstance(), text("DeleteButtonLabel")).doClick();
		});
		assertTrue(messages.toString(), messages.isEmpty());
		assertNull(deviceOf("Spare"));
		assertFalse(pts.getBindings().containsKey("Spare"));
	}

	@Test(timeout = 150000)
	public void testPrintReachesThePrinterOrFails() throws Exception
	{
		int before = testPrint("BackOffice");
		assertEquals(Collections.singletonList(text("TestPrintJobOK")), messages);
		assertEquals(before + 1, printer.getJobs().size());
		assertEquals("lpr", printer.getJobs().get(before).protocol);

		// A printer that does not answer fails the test print.
		messages.clear();
		// Unplugged's device has no listener, so the driver records the failure pane instead of
		// the OK one.
		testPrint("Unplugged");
		assertEquals(Collections.singletonList(text("TestPrintJobFailed")), messages);
	}

	@Test(timeout = 150000)
	public void testPageToAPdfPrinterArrivesAsPdf() throws Exception
	{
		int before = testPrint("FrontDesk");
		assertEquals(Collections.singletonList(text("TestPrintJobOK")), messages);
		assertEquals("ipp", printer.getJobs().get(before).protocol);
		// A PDF document begins with the ASCII header %PDF-.
		assertTrue(new String(printer.getJobs().get(before).data, "US-ASCII").startsWith("%PDF-"));
	}

	@Test(timeout = 60000)
	public void dataFormatsAreQueriedOverIpp() throws Exception
	{
		final List<String> formats = new ArrayList<String>();
		// The formats dialog opens from inside the printer dialog's handler. Each queued handler
		// is taken by the first showing dialog of its type, so registering this one first is
		// harmless.
		whenShown(DataFormatsDialog.class, d -> {
			d.queryPrinterButton.doClick();
			formats.add(d.getSelectedFormatCodes());
			button(d, text("CancelButtonLabel")).doClick();
		});
		whenShown(PrinterInfoDialog.class, d -> {
			d.localNameSchemeComboBox.setSelectedItem("ipp://");
			d.localNameTextField.setText("127.0.0.1:" + printer.getIppPort() + "/printers/front");
			d.dataFormatsEditButton.doClick();
			button(d, text("CancelButtonLabel")).doClick();
		});
		onEdt(() -> {
			select("FrontDesk");
			button(PrinterListTab.getInstance(), text("EditButtonLabel")).doClick();
		});
		assertEquals(Collections.singletonList(text("SuccessfullyObtainedFormatListMessage")), messages);
		// Size 1 proves the formats handler ran exactly once.
		assertEquals(formats.toString(), 1, formats.size());
		// Octet-stream, PDF and PostScript, as the printer stand-in answers.
		assertEquals("0;15;100;", formats.get(0));
	}

	@Test(timeout = 90000)
	public void browsingLocalAndZeroConfPrinters() throws Exception
	{
		final List<TreeModel> trees = new ArrayList<TreeModel>();
		// Local and zero-conf scanning on, network scanning off; okAction is called directly with
		// a null event.
		whenShown(SelectScanTypeDialog.class, d -> {
			d.setLocalSelected(true);
			d.setNetworkSelected(false);
			d.setZeroConfSelected(true);
			d.okAction.actionPerformed(null);
		});
		whenShown(PrinterTreeListDialog.class, d -> {
			trees.add(d.printerListTree.getModel());
			d.cancelAction.actionPerformed(null);
		});
		whenShown(PrinterInfoDialog.class, d -> {
			// Browse with Shift held is what brings up the scan-type dialog in this test.
			click(d.browseButton, ActionEvent.SHIFT_MASK);
			button(d, text("CancelButtonLabel")).doClick();
		});
		onEdt(() -> {
			select("FrontDesk");
			button(PrinterListTab.getInstance(), text("EditButtonLabel")).doClick();
		});
		// This machine serves neither: the groups come back as found, empty or not.
		assertEquals(1, trees.size());
		// The local-machine group comes first among the visible printer groups.
		assertEquals(PrinterGroup.localMachineLabel, PrinterListTab.getInstance().getVisiblePrinters().get(0).getLabel());
	}

	@Test(timeout = 60000)
	public void detailsComeFromPts() throws Exception
	{
		final List<String> shown = new ArrayList<String>();
		whenShown(PrinterDetailsDialog.class, d -> {
			shown.add(d.printerNameField.getText());
			// The number field shows hyphens, which are removed before comparing with the bound
			// number at PTS.
			shown.add(d.printerNumberField.getText().replace("-", ""));
			d.dispose();
		});
		whenShown(PrinterInfoDialog.class, d -> {
			// Details with Ctrl held opens the details dialog filled from PTS.
			click(d.detailsButton, ActionEvent.CTRL_MASK);
			button(d, text("CancelButtonLabel")).doClick();
		});
		onEdt(() -> {
			select("BackOffice");
			button(PrinterListTab.getInstance(), text("EditButtonLabel")).doClick();
		});
		assertTrue(messages.toString(), messages.isEmpty());
		assertEquals(Arrays.asList("BackOffice", pts.getBindings().get("BackOffice")), shown);
	}
}
