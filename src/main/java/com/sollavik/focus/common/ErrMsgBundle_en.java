/*
 * Holds the English error and status messages, keyed by code strings, with each value a
 * ReturnStatus that carries the text and an FCS code. Product names come from
 * AppEnvironment.getPdsName() and getPdhName() and are joined into the strings in the field
 * initializer. That makes them fixed for the life of each bundle instance rather than read again
 * on each lookup. Keys are matched as exact strings, so renaming a key here breaks any caller that
 * still asks for the old name.
 */
package com.sollavik.focus.common;

/**
 * This class encapsulates the error messages used by the Focus Director
 */

public class ErrMsgBundle_en extends TextResourceBundle
{

	/**
	 * Return the array of translatable resources
	 */
	@Override
	public Object[][] getContents()
	{
		// Hands out the live array rather than a copy, so any edit a caller makes to a row changes
		// this instance's table for later calls. Because the array is built while the object is
		// constructed, calling this after construction always sees the product names that
		// AppEnvironment returned at that moment. Several keys share a code: FCS0201 covers both
		// successful site updates, and FCS0202 covers both failed ones. Anything that branches on
		// the code instead of the key cannot tell those pairs apart.
		return contents;
	}

	/**
	 * The array of error message resources. Each row contains a key/value
	 * pair where the key is a code string that identifies the error message.
	 * The value object for each key is an instance of the ReturnStatus class
	 * which contains the actual error message.
	 */
	private Object[][] contents = { 
			{ "ConfigReadErr",new ReturnStatus("There was an error loading the configuration.\n Please contact Acme support.", "FCS0001") },
			{ "QueueMonitorCommunicationErr", 
				new ReturnStatus("Unable to communicate with " + AppEnvironment.getPdsName() + ".\n "
											+ "The Queue Monitor cannot run.", "FCS0002") },

			{ "SerialNumberValidationErr",new ReturnStatus("You have not entered a valid serial number.\n" + AppEnvironment.getPdsName() + " will not function with this setting.\n"
					+ "Do you wish to continue?", "FCS0003") }, 
											
			{ "DirectorServiceStartupErr",new ReturnStatus("Could not start the " + AppEnvironment.getPdsName() + " service.", "FCS0004") }, 


			{ "EventLogImprintErr",new ReturnStatus("There was an error during the Imprint Transaction.  Please check your Internet\nconnection and/or proxy settings and try again.", "FCS0008") }, 

			{ "ServiceControlCommunicationErr", 
				new ReturnStatus("Unable to communicate with the " + AppEnvironment.getPdsName() + " service.\n"
					+ "The Service Control panel cannot run.\n\n" + "Please start the " + AppEnvironment.getPdsName() + " service and try again.", "FCS0013") },

			
			{ "ListenerServiceStartupErr", new ReturnStatus("Could not start the " + AppEnvironment.getPdhName() + " service.", "FCS0014") }, 

			
			{ "PTSCommunicationErr", 
				new ReturnStatus("An error was encountered communicating with the Acme Web site.\n" 
				    + "Please try again in a few moments.  If the problem persists, please\n"
					+ "contact Acme support.", "FCS0015") }, 

			
			{ "PTSProcessingErr", 
				new ReturnStatus("The Acme Web site returned an error code but no explanatory text.\n" 
					+ "Please try again in a few moments.  If the problem persists, please contact\n"
					+ "Acme support.", "FCS0016") }, 

			
			{ "SiteUpdateSuccessfulDirector", 
				new ReturnStatus("Your installation of " + AppEnvironment.getPdsName() + " has been updated.", "FCS0201") }, 

			
			{ "SiteUpdateSuccessfulListener", new ReturnStatus("Your installation of " + AppEnvironment.getPdhName() + " has been updated.", "FCS0201") }, 
			

			
			{ "InstallPathInvalid", 
				new ReturnStatus("Unable to find an installation of " + AppEnvironment.getPdsName() + "\n"
					+ "or " + AppEnvironment.getPdhName() + " in the directory selected.\n\n"
					+ "Please check the directory and try again.", "FCS0200") }, 

			
			{ "SiteUpdateFailedDirector", 
				new ReturnStatus("There was an error trying to update the installation of\n " + AppEnvironment.getPdsName() + " in the directory selected.", "FCS0202") }, 
			

			{ "SiteUpdateFailedListener", new ReturnStatus("There was an error trying to update the installation of\n " + AppEnvironment.getPdhName() + " in the directory selected.", "FCS0202") }, 
			
			{ "LogSizeErr", new ReturnStatus("Please enter a number between 1 and 4096.", "FCS0203") }, 

			
			{ "CommTimeoutErr", new ReturnStatus("Please enter a number between 1 and 60.", "FCS0204") }, 
			
			{ "ProxyPasswordMismatchErr", new ReturnStatus("The passwords you have entered do not match.", "FCS0205") }, 

					
			{ "BadPrintJobDirectory", 
				new ReturnStatus("There was a problem accessing the print request directory.\n"
					+ "Either the directory does not exist or permission to access\n"
					+ "or create it was denied by the operating system.", "FCS0206") }, 
			

			{ "ProxyPortRangeErr", new ReturnStatus("You must enter a number between 1 and 65535.", "FCS0207") }, 

			
			{ "ProxyURLErr", new ReturnStatus("The HTTP Proxy name you have entered is invalid.", "FCS0208") }, 
			

			{ "InvalidSiteInfo", new ReturnStatus("The site information you have provided is invalid.", "FCS0209") }, 

			
			{ "NoSiteSelected", new ReturnStatus("Please select a site to use.", "FCS0210")}, 
			
				
																	
			{ "CouldNotStartDirectorService",
				new ReturnStatus("Unable to start the " + AppEnvironment.getPdsName() + " service!\n"
					+ "This program requires that the named service be running.\n"
					+ "Please use the Services Applet in the Control Panel to start\n"
					+ "the named service.", "FCS1103") },

			
			{ "DirectorEnvironmentError",
				new ReturnStatus("Unable to start the " + AppEnvironment.getPdsName() + " service!\n"
					+ "Please ensure that the service is invoked using the proper\n"
					+ "environment variables.", "FCS1104") },

			
			{ "CouldNotStartListenerService",
				new ReturnStatus("Unable to start the " + AppEnvironment.getPdhName() + " service!\n"
					+ "This program requires that the named service be running.\n"
					+ "Please use the Services Applet in the Control Panel to start\n"
					+ "the named service.", "FCS0603") },

			
			{ "ListenerEnvironmentError",
				new ReturnStatus("Unable to start the " + AppEnvironment.getPdhName() + " service!\n"
					+ "Please ensure that the service is invoked using the proper\n"
					+ "environment variables.", "FCS0604") },

			
			{ "DirectorServiceNotRunning",
				new ReturnStatus("The " + AppEnvironment.getPdsName() + " service is not running!\n"
					+ "This program requires that the " + AppEnvironment.getPdsName() + " service be running.\n"
					+ "Do you wish to start the service now?", "FCS1198") },

			
			{ "ListenerServiceNotRunning",
				new ReturnStatus("The " + AppEnvironment.getPdhName() + " service is not running!\n"
					+ "This program requires that the " + AppEnvironment.getPdhName() + " service be running.\n"
					+ "Do you wish to start the service now?", "FCS0698") },
			
			
			{ "FAPINoComms",
					new ReturnStatus("Unable to communicate with " + AppEnvironment.getPdsName() + ".", "FCS9000") },

			
			{ "FAPITimeout",
				new ReturnStatus("Processing timeout.", "FCS9001") },

			
			{ "FAPIUnknownFAPICommand",
				new ReturnStatus("Unknown or missing fcsAPIfunc in request.", "FCS9002") },

			
			{ "FAPINoPTIDorJobIDinRequest",
				new ReturnStatus("Invalid request - one of PTID or jobID must be present.", "FCS9003") },

			
			{ "FAPIUnknownURI",
				new ReturnStatus("Request targets unknown printerURI.", "FCS9004") },

			
			{ "FAPIBadParameter",
				new ReturnStatus("Request contains malformed parameter data - ", "FCS9005") },

			
			{ "FAPIProcessingError",
				new ReturnStatus("Unexpected server error.", "FCS9006") },

			
			{ "FAPIBadRequest",
				new ReturnStatus("Request string could not be parsed.", "FCS9007") },

			
			{ "FAPIMissingURIorPath",
				new ReturnStatus("Request must specify printerURI or use non-null path.", "FCS9008") },
			
			
			{ "FAPIJobDataTransformationError",
				new ReturnStatus("Could not decrypt and/or decompress job data.", "FCS9009") },
			
			
			{ "FAPIJobDataTransformationInvalid",
				new ReturnStatus("This server cannot decrypt job data.", "FCS9010") },
			
			
			{ "FAPINoValidAttributesFound",
				new ReturnStatus("No valid attributes found in request string.", "FCS9011") },
			
			
			{ "FAPIInvalidAttributeValueFound",
				new ReturnStatus("An invalid attribute value was found in the request string.", "FCS9012") },
			
			
			{ "FAPICommandNotSupported",
				new ReturnStatus("This server does not support this request type.", "FCS9013") },
			
			
			{ "UnsupportedHTTPMethod",
					new ReturnStatus("This server does not support this HTTP method.", "FCS9014") },

			
			{ "FAPINotEnabled",
				new ReturnStatus("This server does not support this API.", "FCS9015") },
			
			
			{ "FAPIJobCannotBeDeleted",
				new ReturnStatus("Could not mark the job for deletion.", "FCS9234") },
			
			
			{ "FAPIJobStatePreventsAction",
				new ReturnStatus("Current job state prevents the requested action.", "FCS9235") },
			
			
			{ "FAPIJobCannotBeHeld",
				new ReturnStatus("Could not hold the job.", "FCS9347") },
			
			
			{ "FAPIJobNotFound",
				new ReturnStatus("The job referred to does not exist on this server.", "FCS9990") },
			
			
			{ "FAPIJobDataNotFound",
				new ReturnStatus("The data file for the job referred to does not exist on this server.", "FCS9991") },
	
			
			{ "FAPIAuthenticationRequired",
					new ReturnStatus("Authentication required.", "FCS9998") },
			
		    { "FAPIPermissionDenied",
		        new ReturnStatus("Permission denied.", "FCS9999")} 
			};

			
}
