package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrinterList 
{
	/**
	 * May be null when built from a null list; savePrinterList treats null like an empty list, and
	 * isEqualTo handles a null list on this side.
	 */
	protected List<Printer> printers = null;

	
	
	/*
	 * Loads the printer list from the config store.
	 */
	public PrinterList()
	{
		// loadPrinterList never returns null, so this constructor always leaves a list, possibly
		// empty.
		printers = loadPrinterList();
	}
	
	
	
	/* 
	 * Wraps an already built list of printers.
	 */
	public PrinterList(List<Printer> list)
	{
		// The reference is stored as given, so the caller and this object share the same list.
		printers = list;
	}

	
	
	/*
	 * Creates a Printer object for each printer name the config manager knows 
	 * to exist.  If a printer object cannot be created it is omitted from the 
	 * list. 
	 */
	public static List<Printer> loadPrinterList()
	{
		// Always returns a non-null list. If reading the count throws, the list is empty; if a
		// later slot throws, the printers read before it are kept and the rest are skipped.
		Level loggingLevel = Level.FINEST;
		Logger.log(loggingLevel, "This is PrinterList.loadPrinterList().");
		List<Printer> loadedPrinters = new ArrayList<Printer>();

		ConfigSettings settings = ConfigManager.getStore();

		int numOfPrinters = 0;
		Printer testPrinter = null;   
		
		try
		{
			numOfPrinters = settings.getInt(ConfigSettings.numOfPrinters); 

	    	for (int printerIndex=0; printerIndex < numOfPrinters; printerIndex++)
	    	{
	    		String printerName = settings.getStringAt(ConfigSettings.printerName, printerIndex);

	    		// A null result means no printer could be built for that slot; the slot is skipped
	    		// and the loop goes on.
	    		testPrinter = DestinationFactory.createPrinter(printerName);

	    		if (testPrinter == null)
	    		{
	    			Logger.log(Level.FINER, 
	    					   "Unable to construct Printer for device: " + printerName + "; cannot add it to the PrinterList.");
	    		}
	    		else
	    		{
    				Logger.log(loggingLevel, "Adding printer name: " + printerName + 
    						   " of type: " + testPrinter.getClass().getSimpleName() + " to PrinterList.");
    				// Records the stored slot, not the list position. If slot 1 is skipped, the
    				// printer from slot 2 becomes list element 1 but keeps config index 2.
    				testPrinter.setConfigIndex(printerIndex);
	    			
	    			loadedPrinters.add(testPrinter);
	    		}
	    	}
		}
		catch (ConfigKeyException e)
		{
			Logger.log(Level.FINER, 
					"During PrinterList.getPrinterList(), caught " + e.getClass().getName() + " - " + e.getMessage());
		}
		
		return loadedPrinters;
	}
	

	
	/*
	 * Saves the printer list persistently; an empty list resets the stored printer data.
	 */
	public boolean savePrinterList(int oldNumOfPrinters)
	{
		Level loggingLevel = Level.FINER;
		Logger.log(loggingLevel, "This is PrinterList.savePrinterList().");
		
		/*
		 * If the caller provided a empty list for saving, then in effect we'll be resetting the printer list.
	 	 */
		if ((printers == null) || (printers.size() == 0))
		{
			Logger.log(loggingLevel, "The printer list data is null or of zero length; the stored printer data will be reset.");
			resetPrinterList();
			Logger.log(loggingLevel, "The stored printer data has been reset.");
			return true;
		}
		
		ConfigSettings settings = ConfigManager.getStore();

		int masterCount = printers.size();

		Logger.log(loggingLevel, "PrinterList.savePrinerList() is storing a list of size: " + masterCount); 
		
		// Printer attribute singleton values
		String[] networkAuth = new String[masterCount];
		String[] sollavikNames = new String[masterCount];
		String[] sollavikNum = new String[masterCount];
		String[] deviceNames = new String[masterCount];
		boolean[] bounds = new boolean[masterCount];
		String[] privacyPrinting = new String[masterCount];
		int[] anonymityLevel = new int[masterCount];
		String[] crsVendorSeed = new String[masterCount];
		boolean[] enableReprints = new boolean[masterCount];
		int[] maxReprints = new int[masterCount];
		int[] reprintInterval = new int[masterCount];
		boolean[] colour = new boolean[masterCount];
		String[] bindingType = new String[masterCount];
		String[] mediaSizes = new String[masterCount];
		String[] duplexing = new String[masterCount];
		String[] authType = new String[masterCount];
		String[] formats = new String[masterCount];
		boolean[] enableFormatDiscovery = new boolean[masterCount];

		Logger.log(loggingLevel, "PrinterList.savePrinterList() is populating printer data attributes for storage.");
		
		/*
		 * Copy the list elements into the singletons arrays so that we can use 
		 * the array utility methods to write them out to the datastore.
		 */
		for (int jj = 0; jj < printers.size(); jj++)
		{
			Printer printer = printers.get(jj);
			
			networkAuth[jj] = printer.networkAuth;
			sollavikNames[jj] = printer.sollavikName;
			// A missing number is stored as the literal string "NULL", so readers must treat
			// "NULL" as absent. The vendor seed below follows the same rule.
			sollavikNum[jj] = ((printer.sollavikNumber == null) ? "NULL" : printer.sollavikNumber);
			deviceNames[jj] = printer.device;
			bounds[jj] = printer.bound;
			// privacyPrintingScheme, anonymityLevel, bindingType, duplexing and
			// ippServerAuthenticationType are dereferenced, so they must be non-null on every
			// printer.
			privacyPrinting[jj] = printer.privacyPrintingScheme.toString();
			anonymityLevel[jj] = printer.anonymityLevel.getLevel();

			if (printer.getCrsVendorSeed() == null)
			{
				crsVendorSeed[jj] = "NULL";
			} 
			else
			{
				crsVendorSeed[jj] = new String(printer.getCrsVendorSeed());
			}

			enableReprints[jj] = printer.enableReprints;
			maxReprints[jj] = printer.maxReprints;
			reprintInterval[jj] = printer.reprintInterval;
			colour[jj] = printer.isColour;
			bindingType[jj] = printer.bindingType.toString();
			mediaSizes[jj] = printer.mediaSizes;
			duplexing[jj] = printer.duplexing.toString();
			authType[jj] = printer.ippServerAuthenticationType.toString();
			formats[jj] = printer.getFormatsString();
			enableFormatDiscovery[jj] = printer.enableFormatDiscovery;
		}


		// Command the configuration store in the config manager to set this data
		settings.setStringArrayValue(ConfigSettings.printerNetworkAuth, networkAuth);
		// sollavikName is stored under the printerURL key.
		settings.setStringArrayValue(ConfigSettings.printerURL, sollavikNames);
		settings.setStringArrayValue(ConfigSettings.printerNumber, sollavikNum);
		// loadPrinterList reads device names back from this key to rebuild each printer.
		settings.setStringArrayValue(ConfigSettings.printerName, deviceNames);
		settings.setBooleanArray(ConfigSettings.printerBound, bounds);
		settings.setStringArrayValue(ConfigSettings.printerPrivacy, privacyPrinting);
		settings.setIntArrayValue(ConfigSettings.printerAnonymityLevel, anonymityLevel);
		settings.setStringArrayValue(ConfigSettings.printerCRSVendorSeed, crsVendorSeed);
		settings.setBooleanArray(ConfigSettings.printerEnableReprints, enableReprints);
		settings.setIntArrayValue(ConfigSettings.printerMaxReprints, maxReprints);
		settings.setIntArrayValue(ConfigSettings.printerReprintInterval, reprintInterval);
		settings.setBooleanArray(ConfigSettings.printerColour, colour);
		settings.setStringArrayValue(ConfigSettings.printerBindingType, bindingType);
		settings.setStringArrayValue(ConfigSettings.printerMediaSizes, mediaSizes);
		settings.setStringArrayValue(ConfigSettings.printerDuplexing, duplexing);
		settings.setStringArrayValue(ConfigSettings.printerAuthenticationType, authType);
		settings.setStringArrayValue(ConfigSettings.printerFormatsSupported, formats);
		settings.setBooleanArray(ConfigSettings.printerEnableFormatDiscovery, enableFormatDiscovery);

		Logger.log(loggingLevel, "PrinterList.savePrinterList() has populated printer data attributes for storage.");

		
		/* 
		 * Update the number of printers to match the actual size of the printer list about to be saved. 
		 * This also corresponds to the index of the first config key value pair we wish to delete 
		 * (since they are reference as "xyz0" to "xyz<n-1>").
		 */
		Logger.log(loggingLevel, "PrinterList.savePrinterList() is about to store the number of printers, value: " + masterCount);
		// The count is written after the arrays and bounds what loadPrinterList reads.
		settings.setIntOption(ConfigSettings.numOfPrinters, masterCount);
		Logger.log(loggingLevel, "PrinterList.savePrinterList() has stored the number of printers, value: " + masterCount);

		
		// Example: old count 5 and new count 3 means slots 3 and 4 get a loadFile call for each of
		// the 18 keys. Any key added to the writes above must also be added here and in
		// resetPrinterList.
		if (masterCount < oldNumOfPrinters)
		{
			Logger.log(loggingLevel, "PrinterList.savePrinterList() is about to trim the stored printer data, removing no longer used values.");
			
			
			for (int ix = masterCount; ix < oldNumOfPrinters; ix++)
			{
				settings.loadFile(ConfigSettings.printerNetworkAuth.name + ix);
				settings.loadFile(ConfigSettings.printerURL.name + ix);
				settings.loadFile(ConfigSettings.printerNumber.name + ix);
				settings.loadFile(ConfigSettings.printerName.name + ix);
				settings.loadFile(ConfigSettings.printerBound.name + ix);
				settings.loadFile(ConfigSettings.printerPrivacy.name + ix);
				settings.loadFile(ConfigSettings.printerAnonymityLevel.name + ix);
				settings.loadFile(ConfigSettings.printerCRSVendorSeed.name + ix);
				settings.loadFile(ConfigSettings.printerEnableReprints.name + ix);
				settings.loadFile(ConfigSettings.printerMaxReprints.name + ix);
				settings.loadFile(ConfigSettings.printerReprintInterval.name + ix);
				settings.loadFile(ConfigSettings.printerColour.name + ix);
				settings.loadFile(ConfigSettings.printerBindingType.name + ix);
				settings.loadFile(ConfigSettings.printerMediaSizes.name + ix);
				settings.loadFile(ConfigSettings.printerDuplexing.name + ix);
				settings.loadFile(ConfigSettings.printerAuthenticationType.name + ix);
				settings.loadFile(ConfigSettings.printerFormatsSupported.name + ix);
				settings.loadFile(ConfigSettings.printerEnableFormatDiscovery.name + ix);

			}
		
			Logger.log(loggingLevel, "PrinterList.savePrinterList() has trimmed the stored printer data.");
		} 
		else 
		{
			Logger.log(loggingLevel, "PrinterList.savePrinterList() didn't need to trim the stored printer data (because the new printer list is at least as long as the old list).");
		}

		Logger.log(loggingLevel, "... savePrinterList() completed.");
		
		return true;
	}

    
	
	/*
	 * Call this method to cause the PrinterList data values stored by the config manager to be reset to  
	 * an empty list.  
	 */
	public static boolean resetPrinterList()
	{
		Level loggingLevel = Level.FINER;
		Logger.log(loggingLevel, "This is PrinterList.resetPrinterList()");
		
		/*
		 * Remove all array elements up through the first value of printername that 
		 * has been set to null.  Removing the array elements also means removing
		 * the config store entries for the all related entries in the data list.
		 */
		for (int ix = 0; ix < Integer.MAX_VALUE; ix++)
		{
			String entry;
			try
			{
				entry = ConfigManager.getStore().getStringAt(ConfigSettings.printerName, ix);
			} 
			catch (ConfigKeyException ck)
			{
				break;
			}
			
			if (entry == null) 
				break;
			else
			{
				// Remove printername related entries for this printer index.
				ConfigManager.getStore().loadFile(ConfigSettings.printerNumber.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerURL.name + ix);;
				ConfigManager.getStore().loadFile(ConfigSettings.printerName.name + ix);

				// Remove all of the other entries for this printer index.
				ConfigManager.getStore().loadFile(ConfigSettings.printerNetworkAuth.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerBound.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerPrivacy.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerAnonymityLevel.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerCRSVendorSeed.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerEnableReprints.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerMaxReprints.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerReprintInterval.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerColour.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerBindingType.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerMediaSizes.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerDuplexing.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerAuthenticationType.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerFormatsSupported.name + ix);
				ConfigManager.getStore().loadFile(ConfigSettings.printerEnableFormatDiscovery.name + ix);
			}
		}

		Logger.log(loggingLevel, "PrinterList.resetPrinterList() is about to set NUMOFPRINTERS to zero.");
		// The count is cleared only after the per-slot calls, so it stays nonzero until they have
		// all run.
		ConfigManager.getStore().setIntOption(ConfigSettings.numOfPrinters, 0);
		Logger.log(loggingLevel, "PrinterList.resetPrinterList() has set NUMOFPRINTERS to zero.");
		
	    Logger.log(loggingLevel, "... leaving PrinterList.resetPrinterList()");
		return true;
	}
	

	
	/*
	 * Two lists are equal when they have the same size and every printer has an 
	 * equal printer with the same ID in the other list.
	 */
	public boolean isEqualTo(PrinterList otherList) 
	{
		// Two null lists are equal; a null list is never equal to a non-null one.
		if (printers == null && otherList == null) 
		{
			return true;
		}
		else if (printers == null && otherList != null)
		{
			return false;
		}
		else if (printers != null && otherList == null)
		{
			return false;
		}
			
			
		/*
		 * easy test first
		 */
		if (printers.size() != otherList.printers.size()) 
		{
			return false;
		}

		
		// Matching is by printer ID, not position, so order does not matter. Each printer on this
		// side is matched on its own, so two printers with the same ID can both match one printer
		// in the other list.
		Iterator<Printer> left = printers.iterator();
		
		while(left.hasNext())
		{
			Printer leftPrinter = left.next();
			Printer rightPrinter = findMatchingPrinter(leftPrinter, otherList.printers);
			
			if (rightPrinter == null)
			{
				return false;
			} 
			else if (!leftPrinter.equals(rightPrinter))
			{
				Logger.log(Level.FINER, "Printer lists are not equal; printer with activeID: " + leftPrinter.getPrinterId() 
						+ " has at least one different setting.");
				return false;
			}
		}
		
		return true;
	}
	
	
	
	/*
	 * Returns the printer in the list whose ID matches that of the given printer, or null.
	 */
	private Printer findMatchingPrinter(Printer printerObj, List<Printer> printersList)
	{
	    Iterator<Printer> printers = printersList.iterator();
	    while (printers.hasNext())
	    {
	    	Printer toBeTested = printers.next();
	    	if (toBeTested.matchesPrinter(printerObj.getPrinterId()))
	    	{
	    		return toBeTested;
	    	}
	    }
	    
	    return null;
	}
}
