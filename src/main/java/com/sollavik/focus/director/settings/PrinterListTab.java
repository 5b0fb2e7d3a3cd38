/*
 * Shows the configured printers in a sortable table and lets the user add, edit, delete and test
 * them, with the Add and Delete buttons shown only when the config store allows them. loadSettings
 * copies a settings object's printer list into the table model and saveSettings copies the model's
 * list back. updateActionStates enables each action from the selection count and from whether the
 * config store is modified. A test runs testPrinter, then submitTestJob, which builds a
 * DocumentInfo, writes a data file, queues it with the file writer and calls processTestJob.
 * processTestJob waits on signalObject until taskComplete wakes it or two minutes pass. The panel
 * also keeps a cache of printer groups that getVisiblePrinters filters by the ZeroConf discovery
 * setting.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.destination.RenderingPrinter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.ui.TableSorter;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.director.document.TestPrintTaskFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableCellRenderer;

/**
 * Implements TaskListener so the test print task can report its completion back to processTestJob
 * through taskComplete.
 */
public class PrinterListTab extends JPanel implements TaskListener
{
	public static final long serialVersionUID = 1L;
    /**
     * Created on the first getInstance call and reused afterwards, so the settings dialog's tabs
     * all reach the same panel.
     */
    private static PrinterListTab instance;
    
    /**
     * Shows the rows in sorted view order, so view row indices must go through
     * sorter.getModelIndex before they are used against printerTableModel.
     */
    JTable printerInfoTable;
    private DestinationTableModel<Printer> printerTableModel;
    
    private Action addPrinterAction;
    Action editPrinterAction;
    private Action deletePrintersAction;
    private Action testPrinterAction;
	/**
	 * Null means nothing is cached; it is read and written only inside synchronized methods.
	 */
	private List<PrinterGroup> cachedPrinterList = null;
    private TableSorter sorter;
    JButton addPrinterButton;
    JButton deletePrintersButton;

    protected PrinterListTab()
    {
        initialize();
    }

    public static PrinterListTab getInstance()
    {
        if (instance == null)
        {
            instance = new PrinterListTab();
        }
        return instance;
    }

    private void initialize()
    {
    	// initialize also runs from rebuild, so existing children are removed first to avoid
    	// stacking a second table and button panel.
    	removeAll();

    	// Both flags default to true, so a store that cannot be read still shows both buttons.
    	boolean addAllowed = true;
    	boolean deleteAllowed = true;
    	
    	try
    	{
    		// If the first read succeeds and the second throws, addAllowed keeps the stored value
    		// while deleteAllowed stays true.
    		addAllowed = ConfigManager.getStore().getBoolean(ConfigSettings.enableAddPrinterButton);
    		deleteAllowed = ConfigManager.getStore().getBoolean(ConfigSettings.enableDeletePrinterButton);
    	}
    	catch (Throwable t) {}
    	
        //Create the actions.
        this.createActions();

        //Create the buttons.
        this.addPrinterButton = new JButton(addPrinterAction);
        JButton editPrinterButton = new JButton(editPrinterAction);
        this.deletePrintersButton = new JButton(deletePrintersAction);
        JButton websiteButton = new JButton("SollaVik.net");
        JButton testPrinterButton = new JButton(testPrinterAction);

        //Create the button panel.
        JPanel buttonPanel = new JPanel();

        //Create the printer table.
        JScrollPane scrollPane = new JScrollPane();

        // The table is built over the sorter, not the model, so header clicks reorder the view
        // without reordering the printer list itself.
        printerTableModel = new DestinationTableModel<Printer>();
        sorter = new TableSorter(printerTableModel);
        printerInfoTable = new JTable(sorter)
        {
			private static final long serialVersionUID = 1L;

	        // loadSettings disables the table when the store is modified, and this override makes
	        // every cell render dimmed in that state.
	        @Override
            //This method is overridden so that disabled font is used when isEnabled() is false.
            public java.awt.Component prepareRenderer(TableCellRenderer renderer, int row, int column)
            {
                Component component = super.prepareRenderer(renderer, row, column);
                component.setEnabled(isEnabled());

                return component;
            }
        };
        sorter.addMouseListenerToHeader(printerInfoTable.getTableHeader());
        // The table starts out sorted by its first column; loadSettings reapplies that column's
        // status after it loads new data.
        sorter.setSortingStatus(0, 1);

        printerInfoTable.getSelectionModel().addListSelectionListener(this.createSelectionListener());

        scrollPane.getViewport().add(printerInfoTable, null);
        printerInfoTable.addMouseListener(createMouseListener());

        //Add the buttons to the panel.
        if (addAllowed)
        {
        	buttonPanel.add(this.addPrinterButton);
        }
        buttonPanel.add(editPrinterButton);
        if (deleteAllowed)
        {
        	buttonPanel.add(this.deletePrintersButton);
        }
        buttonPanel.add(testPrinterButton);
        buttonPanel.add(websiteButton);

        //Add the panel components.
        this.setLayout(new BorderLayout());
        this.add(scrollPane, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.SOUTH);

        //Add a listener for the website button.
        websiteButton.addActionListener(new WebsiteLinkListener(this));
        
        //Create and add a key listener for the table.
        PrinterListKeyAdapter keyListener = new PrinterListKeyAdapter(this);
        this.printerInfoTable.addKeyListener(keyListener);
    }

    /**
     * Column 0 gets a preferred width of 100 and every other column 175; a three-column table gets
     * 100, 175 and 175.
     */
    private void resizeColumns()
    {

        TableColumn column = null;

        for (int i = 0; i < this.printerInfoTable.getColumnModel().getColumnCount(); i++)
        {
            column = this.printerInfoTable.getColumnModel().getColumn(i);
            if (i == 0)
            {
                column.setPreferredWidth(100);
            }
            else
            {
                column.setPreferredWidth(175);
            }
        }

    }

    /**
     * Edit, Delete and Test start disabled because nothing is selected yet; Add keeps the enabled
     * state a new AbstractAction starts with.
     */
    public void createActions()
    {
        addPrinterAction = new AbstractAction(DirectorSettings.getUIStrings().getString("AddButtonLabel"))
        {
			private static final long serialVersionUID = 1L;

			/**
             * Shows the dialog to add a new printer.
             * @param e Action event.
             */
            @Override
            public void actionPerformed(ActionEvent e)
            {
                addPrinter();
                printerInfoTable.requestFocus();
            }
        };

        editPrinterAction = new AbstractAction(DirectorSettings.getUIStrings().getString("EditButtonLabel"))
        {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent event)
        	{
        		// With Ctrl held and more than one row selected, all selected rows are edited
        		// together. Otherwise only the first selected row is edited, so a plain click on
        		// Edit with several rows selected still edits one printer.
        		if (((event.getModifiers() & ActionEvent.CTRL_MASK) != 0) && (printerInfoTable.getSelectedRowCount() > 1))
        		{
        			editPrinters(getSelectedModelRows());
        			// After a bulk edit the Edit action stays enabled only if exactly one row is
        			// still selected.
        			editPrinterAction.setEnabled(printerInfoTable.getSelectedRowCount() == 1);
        			printerInfoTable.requestFocus();
        		}
        		else
        		{
        			int row = getSelectedModelRow();
        			editPrinter(getSelectedModelRow());
        			printerInfoTable.requestFocus();
        			
        			// Setting the row selection keeps the editing row visible and highlighted in the table.
        			printerInfoTable.setRowSelectionInterval(row, row);
        		}
        	}
        };
        editPrinterAction.setEnabled(false);

        deletePrintersAction = new AbstractAction(DirectorSettings.getUIStrings().getString("DeleteButtonLabel"))
        {
			private static final long serialVersionUID = 1L;

			/**
             * Delete the selected printer(s).
             * @param e Action event.
             */
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Deleting changes the selection count, so the action states are recomputed right
                // away.
                deletePrinters(getSelectedModelRows());
                updateActionStates();
                printerInfoTable.requestFocus();
            }
        };
        deletePrintersAction.setEnabled(false);

        testPrinterAction = new AbstractAction(DirectorSettings.getUIStrings().getString("TestButtonLabel"))
        {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent event)
        	{
        		// The Test action is only enabled when exactly one row is selected, so this row is
        		// that selection.
        		testPrinter(getSelectedModelRow());
        	}
        };
        testPrinterAction.setEnabled(false);
    }

    /**
     * JTable.getSelectedRow returns the lowest selected view index, which the sorter maps to the
     * matching model row.
     */
    final int getSelectedModelRow()
    {
    	return (sorter.getModelIndex(printerInfoTable.getSelectedRow()));
    }


    /**
     * Each selected view row is mapped to its model row and the result is sorted in ascending
     * order; view rows 0 and 2 that map to model rows 5 and 1 give {1, 5}.
     */
    final int[] getSelectedModelRows()
    {
    	int[] selectedRows = printerInfoTable.getSelectedRows();
    	int[] returnRows = new int[selectedRows.length];
    	
    	for (int i = 0; i < selectedRows.length; i++)
    	{
    		int selectedRow = selectedRows[i];
    		returnRows[i] = sorter.getModelIndex(selectedRow);
    	}    	
    	Arrays.sort(returnRows);
    	return returnRows;
    }

    /**
     * Replaces the table contents with the settings' printers, then resorts, resizes and refreshes
     * the actions. If the store is modified it also disables the table and the Add, Delete and
     * Edit actions, leaving Test as updateActionStates set it.
     */
    public void loadSettings(DirectorSettings settings)
    {

        this.printerTableModel.setData(settings.printerList);

        // Setting column 0 to its current status resorts the view over the newly loaded rows.
        this.sorter.setSortingStatus(0, sorter.getSortingStatus(0));

        //Set the preferred column widths.
        this.resizeColumns();

        this.refreshActions();

        // If the settings store has been modified, disable the printer
        // list table and buttons.
        if (ConfigManager.getStore().isModified()) {
        	this.printerInfoTable.setEnabled(false);
        	this.addPrinterAction.setEnabled(false);
        	this.deletePrintersAction.setEnabled(false);
        	this.editPrinterAction.setEnabled(false);
        }

    }

    public void saveSettings(DirectorSettings settings)
    {
        Logger.log(Level.FINER, "This is PrinterListTab.collect().");

        // The model's own list is handed to the settings object, so saving reflects every add,
        // edit and delete made through the dialogs.
        settings.printerList = this.getPrinters();

        Logger.log(Level.FINER, "... PrinterListTab.collect() is completing.");
    }

    public void refreshActions()
    {
        this.updateActionStates();
    }
    
    /**
     * initialize rereads the button flags and replaces the actions, table, sorter and model, so
     * data held by the old model is no longer shown or returned by getPrinters.
     */
    public void rebuild()
    {
        this.initialize();
    }

    public List<Printer> getPrinters()
    {
        return printerTableModel.getData();
    }

    /**
     * Adding needs a valid serial number. Without one the user gets an error and is taken to the
     * Security tab, and no printer dialog opens.
     */
    final void addPrinter()
    {
        // Warn the user if addPrinter is called when the Serial Number hasn't been
        // set. If no Serial Number is set, printers can't be bound to it, so display
        // a message and switch to the Security tab so the user can enter a Serial
        // Number.
        if (!SecurityTab.getInstance().isSerialNumberValid())
        {
        	JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(),
        			DirectorSettings.getUIStrings().getString("InvalidSerialNumberNoBindWarning"),
        			AppEnvironment.getPdsName(),
        			JOptionPane.ERROR_MESSAGE);
        	// The outer Advanced tab is selected first so the nested Security tab it holds is the
        	// one brought into view.
        	DirectorSettingsDialog.getInstance().selectTab(AdvancedSettingsTab.getInstance());
        	AdvancedSettingsTab.getInstance().selectTab(SecurityTab.getInstance());
        	return;
        }

        PrinterInfoDialog.addPrinter(DirectorSettingsDialog.getInstance(), printerTableModel);
    }


    final void editPrinter(int row)
    {
        PrinterInfoDialog.editPrinter(DirectorSettingsDialog.getInstance(), printerTableModel, row);
    }

    private void editPrinters(int[] rows)
    {
        PrinterInfoDialog.editPrinters(DirectorSettingsDialog.getInstance(), printerTableModel, rows);
    }

    private void deletePrinters(final int[] rows)
    {
        PrinterInfoDialog.deletePrinters(DirectorSettingsDialog.getInstance(), printerTableModel, rows);
    }

    /**
     * Shows a wait cursor while the test job runs and restores it before either result dialog, so
     * the modal message does not keep the wait cursor.
     */
    private void testPrinter(int row)
    {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Printer destination = printerTableModel.getDestination(row);

        // collectSettings reads the dialog's current values, so administrator credentials typed
        // but not yet saved are the ones used for the test.
        DirectorSettings settings = DirectorSettingsDialog.getInstance().collectSettings();
        Credentials credentials = new Credentials(settings.administratorID, settings.administratorPassword);

        // A null PTID leaves the test document's PTID field unset in createTestDocumentInfo.
        if (this.submitTestJob(destination, credentials, null))
        {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(),
                DirectorSettings.getUIStrings().getString("TestPrintJobOK"), AppEnvironment.getPdsName(), JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(),
                DirectorSettings.getUIStrings().getString("TestPrintJobFailed"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
        }

        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private ListSelectionListener createSelectionListener()
    {
        return new PrinterListSelectionListener(this);
    }

    /**
     * With no selection, Delete, Edit and Test are off. With one row, Edit and Delete are on and
     * Test follows the environment policy. With three rows only Delete is on. When the store is
     * modified, Add, Delete and Edit are off, and Test still follows the count and the policy.
     */
    final void updateActionStates()
    {
    	int count = printerInfoTable.getSelectedRows().length;
    	
    	// If the settings store has been modified, disable the Add, Delete and Edit buttons.
    	if (ConfigManager.getStore().isModified()) {
        	addPrinterAction.setEnabled(false);
        	deletePrintersAction.setEnabled(false);
        	editPrinterAction.setEnabled(false);
        	
        	// If there is one printer selected, enable the Test button.
        	if (count == 1) {
        		testPrinterAction.setEnabled(AppEnvironment.getInstance().isPolicyEnabled());
        	}
        	else {
        		testPrinterAction.setEnabled(false);
        	}
    	}
    	else {
	        // The add printer action is always enabled.
	        addPrinterAction.setEnabled(true);
	            
	        // If no items are selected, disable the Delete button.
	        if (count == 0)
	        {
	            deletePrintersAction.setEnabled(false);
	        }
	        else
	        {
	            deletePrintersAction.setEnabled(true);
	        }
	            
	        // Only enable the Edit and Test buttons when one item is selected.
	        if (count == 1)
	        {
	        	editPrinterAction.setEnabled(true);
            	testPrinterAction.setEnabled(AppEnvironment.getInstance().isPolicyEnabled());
	        }
	        else
	        {
	        	editPrinterAction.setEnabled(false);
	        	testPrinterAction.setEnabled(false);
	        }
    	}
    }

    public MouseAdapter createMouseListener()
    {
        return new PrinterListDoubleClickListener(this);
    }

    /**
     * Returns false at the first ZeroConf printer found while the discovery checkbox is off, after
     * showing an error and selecting that row. It returns true otherwise, including for an empty
     * table.
     */
    public boolean validateZeroConfSettings()
    {
        int rowCount = printerTableModel.getRowCount();
        //Examine all the printers in the table to see if any of them
        //depend on the ZeroConf subsystem. If so, make sure ZeroConf
        //discovery is enabled. If not, show an error message and highlight
        //the first ZeroConf printer that we find.
        for(int i = 0; i < rowCount; i++)
        {
            if(printerTableModel.getDestination(i).isZeroconfDevice() == true)
            {
                if(ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected() == false)
                {
                    //Show the error from a new frame carrying the director icon.
                    ImageIcon directorIcon = new ImageIcon(getClass().getResource("director_down.gif"));
                    JFrame errFrame = new JFrame();
                    errFrame.setIconImage(directorIcon.getImage());
                    
                    javax.swing.JOptionPane.showMessageDialog(errFrame,
                            DirectorSettings.getUIStrings().getString("ZeroConfDiscoveryDisabledErr"),
                            AppEnvironment.getPdsName(), 
                            JOptionPane.ERROR_MESSAGE);
                    printerInfoTable.getSelectionModel().setSelectionInterval(i, i);
                    return false;
                }
            }
        }

        return true;
    }
    
    public DestinationTableModel<Printer> getTableModel()
    {
    	return printerTableModel;
    }

    /**
     * Builds the test job's description, writes its data file in the format chosen for the
     * destination and queues the job with the file writer. It then runs the test task and cleans
     * up. It returns false at the first step that fails.
     */
    private boolean submitTestJob(Printer destination, Credentials credentials,String PTID)
    {
        Logger.log(Level.FINE,("Creating test print job for destination: " + destination.device));

        DocumentInfo info = null;
        String printJobDir = "";
        try
        {
            // If the print job directory cannot be read, the environment is shut down and
            // printJobDir stays an empty string.
            printJobDir = ServerSettings.getPrintJobDirectory();
        }
        catch (Throwable t)
        {
        	AppEnvironment.shutdown(false);
        }

        info = this.createTestDocumentInfo(destination, credentials, PTID);

        // Write either a text document or a test document in the format required by the test doc.
        if (info.dataType == DocumentInfo.DATA_TYPE_TEXT.shortValue())
        {
            if(!this.writeTextTestDocument(printJobDir, info, destination))
            {
            	return false;
            }
        }
        else
        {
            if(!this.writeTestDocument(printJobDir, info))
            {
            	return false;
            }
        }

        if(!PJAFileWriterLocator.getPJAFileWriter().addJob(info, false, false))
        {
	        Logger.log(Level.FINE,"Could not add test print job to job handler.");
	        // A job the writer would not accept has its data file deleted right away, since
	        // nothing else will remove it.
	        FileUtils.deleteFile(printJobDir, info.getDataFileName());
	        return false;
        }
        boolean bfinish = processTestJob(destination);
        // The job entry and the data file are cleaned up after the test whether it succeeded or
        // failed.
        PJAFileWriterLocator.getPJAFileWriter().removeJob(0, false, false);
        FileUtils.deleteFile(printJobDir, info.getDataFileName());
        
        return bfinish;
    }

    /**
     * Picks the bundled sample for PDF, TIFF or EMF; any other data type returns false before any
     * file is created. The sample is copied into the job's data file in 1024-byte chunks. Any
     * exception while opening or copying is logged and turned into false.
     */
    private boolean writeTestDocument(String printJobDir, DocumentInfo info)
    {
        try
        {
            //Open up a file to read the test document from.
        	InputStream testDocStream = null;
            if (info.dataType == DocumentInfo.DATA_TYPE_PDF.shortValue())
            {
                testDocStream = new BufferedInputStream(getClass().getResourceAsStream("TestDoc.pdf"));
            }
            else if (info.dataType == DocumentInfo.DATA_TYPE_TIFF.shortValue())
            {
                testDocStream = new BufferedInputStream(getClass().getResourceAsStream("TestDoc.tiff"));
            }
            else if (info.dataType == DocumentInfo.DATA_TYPE_EMF.shortValue())
            {
                testDocStream = new BufferedInputStream(getClass().getResourceAsStream("TestDoc.emf"));
            }
            else
            {
                return false;
            }
            
            OutputStream dataFile = new BufferedOutputStream(new FileOutputStream(info.getDataFile()));
            try
            {
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                int totalBytesRead = 0;
                while (-1 != (bytesRead = testDocStream.read(buffer)))
                {
                    dataFile.write(buffer, 0, bytesRead);
                    totalBytesRead += (bytesRead);
                }
                // The division is in floating point, so the size is recorded in kilobytes: 51200
                // bytes gives 50.0 and 1536 bytes gives 1.5.
                info.fileSize = totalBytesRead / 1024.00;
                	
            }
            finally
            {
                // Each close is wrapped separately, so a failure closing the input does not stop
                // the output file from being closed.
                try { if (testDocStream != null) testDocStream.close(); } catch (Exception e) {/*ignore*/};
                try { if (dataFile != null) dataFile.close(); } catch (Exception e) {/*ignore*/};
            }
        }
        catch (Exception ex)
        {
            Logger.log(Level.FINE,("Caught exception: " + ex.getMessage()));
            Logger.log(Level.FINE,("Could not create test print job data file."));
            return false;
        }
        
        return true;
    }
    
    /**
     * Writes a short fixed banner with CRLF line endings that names the destination's SollaVik ID
     * and device. The bytes use the platform default charset.
     */
    private boolean writeTextTestDocument(String printJobDir, DocumentInfo info, Destination destination)
    {
        try
        {
            OutputStream dataFile = new BufferedOutputStream(new FileOutputStream(info.getDataFile()));
            dataFile.write("******************************\r\n".getBytes());
            dataFile.write("\r\n".getBytes());
            dataFile.write("        Test Print Job        \r\n".getBytes());
            dataFile.write("\r\n".getBytes());
            dataFile.write("******************************\r\n".getBytes());
            dataFile.write("\r\n".getBytes());
            dataFile.write(("SollaVik ID: " + info.sollavikID + "\r\n").getBytes());
            dataFile.write("\r\n".getBytes());
            dataFile.write(("Local Name: " + destination.device + "\r\n").getBytes());
            dataFile.write("\r\n".getBytes());
            dataFile.write("\r\n".getBytes());
            dataFile.write("Test print job succeeded!\r\n".getBytes());
            dataFile.flush();
            dataFile.close();
            // The size is a fixed 0.20 rather than a count of the bytes written.
            info.fileSize = 0.20;
        }
        catch (Exception ex)
        {
        	Logger.log(Level.FINE,("Could not create test print job data file."));
            return false;
        }

        return true;
    }

    /**
     * Describes a one-copy, one-page test document. It uses the credentials' username and password
     * when a username is present, and otherwise the operating system user name. The user URL is
     * the loopback address.
     */
    private DocumentInfo createTestDocumentInfo(Destination destination, Credentials credentials, String PTID)
    {
        DocumentInfo info = new DocumentInfo();
        info.documentName = "Test Print Job";
        info.copiesRequested = 1;
        info.pages = 1;
        if ((credentials != null) && credentials.hasUsername())
        {
            info.userEmail = credentials.username;
            info.userPassword = credentials.password;
        }
        else
        {
            info.userEmail = System.getProperty("user.name");
        }
        
        if (PTID != null){
        	info.PTID = PTID; 
        }
        
        info.userUrl = "127.0.0.1";

        info.sollavikID = destination.sollavikName;
        info.compressionType = 0;
        info.encryptionType = 0;

        Logger.log(Level.FINE,"Generating test print job data for destination: " + destination.device + " of type: " + destination.getClass().getName());

        // If the destination doesn't support PDF, then select a data type that is compatible
        // with the destination.
        if (destination.isFormatSupported(DocumentInfo.DATA_TYPE_PDF.shortValue()))
        {
            info.dataType = DocumentInfo.DATA_TYPE_PDF;
        }
        else
        {
            info.dataType = (destination.isPlainDevice() ? RenderingPrinter.getPreferredFormat(destination) : DocumentInfo.DATA_TYPE_TEXT.shortValue());
        }
        Logger.log(Level.FINE,"Test print job data is dataType: " + info.dataType);

        return info;
    }

    // Runs the test job and waits up to two minutes for it to complete.
    private boolean processTestJob(Destination destination)
    {
    	TestPrintTaskFactory task = null;
        boolean submitSucceeded = false;
        try
        {
        	task = TestPrintTaskFactory.create(0, destination, this);
            if (task != null)
            {
            	// A fresh lock object and a cleared flag are set up before submitting, so
            	// completion of this task is the only thing that can release the wait below.
            	signalObject = new Object();
            	taskDone = false;
            	AsynchronousDispatcher.getInstance().submit(task);
            	// Wait for the submission to complete.
                synchronized (signalObject)
                {
                    try
                    {
                    	// taskDone is checked under the lock, so a task that finishes before this
                    	// thread reaches the wait is not waited on for the full 120000 ms.
                    	if (!taskDone)
                    	{
                    		signalObject.wait(120000);
                    	}
                    }
                    catch (InterruptedException e)
                    {
                        Logger.log(Level.FINE,("Test print job timed out!"));
                    }
                }

                // The task status is read whether the wait ended by notification or by timeout,
                // and only the status value 3 counts as success.
                if (task.getStatus() == 3)
                {
                    Logger.log(Level.FINE,("Test print job succeeded!"));
                    submitSucceeded = true;
                }
                else
                {
                    Logger.log(Level.FINE,("Test print job failed!"));
                    submitSucceeded = false;
                }
            }
            else
            {
                Logger.log(Level.FINE,("Unable to create test job?!"));
                submitSucceeded = false;
            }
        }
        catch (Exception e)
        {
            Logger.log(Level.FINE,"In processTestJob, caught exception: " + e.getMessage());
            submitSucceeded = false;
        }
        return submitSucceeded;
    }

    /**
     * Shared between processTestJob and taskComplete; taskDone is read and written only while
     * holding this object's monitor.
     */
    private Object signalObject = null;
    private boolean taskDone = false;

    /**
     * Progress updates from the test task are not used; only completion matters here.
     */
    @Override
    public void taskUpdate(AsynchronousTask task)
    {}

    /**
     * Sets the flag and wakes the thread waiting in processTestJob, both under the same monitor it
     * waits on.
     */
    @Override
    public void taskComplete(AsynchronousTask task)
    {
        synchronized (signalObject)
        {
            taskDone = true;
            signalObject.notifyAll();
        }
    }

    /**
     * Get the cached set of printers!
     * This call will filter the results before returning. Zero conf printers will not
     * be returned if the user has disabled zero conf browsing.
     * */
    public synchronized List<PrinterGroup> getVisiblePrinters()
    {
    	List<PrinterGroup> groups = null;
        if (cachedPrinterList == null)
        	return null;
       
        // With discovery off, a new list is built without the groups labelled as direct printers,
        // compared ignoring case. With discovery on, the cached list itself is returned, so a
        // caller changing it also changes the cache.
        if (ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected() == false)
        {
        	//User does not want to browse for Zero Conf printers!
        	groups = new ArrayList<PrinterGroup>();
        	for(PrinterGroup pg : cachedPrinterList)
        	{
        		if (!pg.getLabel().equalsIgnoreCase(PrinterGroup.directPrintersLabel))
        			groups.add(pg);
        	}
        	return groups;
        }
        else
        {
        	//User wants to browse for zero conf printers!
        	return cachedPrinterList;
        }
    }
    
    public synchronized void setCachedPrinters(final List<PrinterGroup> printers)
    {
    	// The given list is stored as is, not copied.
    	cachedPrinterList = printers;
    }
    
    public synchronized void clearCachedPrinters()
    {
    	// After this, getVisiblePrinters returns null until setCachedPrinters supplies a new list,
    	// and the printer tree dialog is asked to reload its browsing settings.
    	cachedPrinterList = null;

        PrinterTreeListDialog.reloadBrowsingSettings();
    }
}
