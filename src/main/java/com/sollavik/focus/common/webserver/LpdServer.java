package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.jobs.JobQuery;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.webserver.ipp.IPPOperation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
*	LPD server for Focus
*/
public class LpdServer extends WebServerBase {
	//	display names for the job status codes
	public static final transient String statusNames[] = {
			/* 0 */  "New",
			/* 1 */ "Pending",
			/* 2 */  "Printed",
			/* 3 */  "Ready",
			/* 4 */  "Printing",
			/* 5 */  "Held",
			/* 6 */  "Delete Pending",
			/* 7 */  "Reject Pending",
			/* 8 */  "Deleted",
			/* 9 */  "Data Missing",
			/* 10 */ "Done",
			/* 11 */  "Rejected",
			/* 12 */  "Printer Error",
			/* 13 */ "Printed",
			/* 14 */ "Waiting",
			/* 15 */ "Deleted",
			/* 16 */ "Deleted",
			/* 17 */ "Purge Pending",
			/* 18 */ "Purged",
			/* 19 */ "Purged",
			/* 20 */ "Purged",
			/* 21 */ "Rejected",
			/* 22 */ "Rejected",
			/* 23 */ "Downloading",
			/* 24 */ "Deleting",
			/* 25 */ "Partially Downloaded",
			/* 26 */ "Download Pending",
			/* 27 */ "Printed", 
	};
	
	/**
	*	Constructor for the LPDServer.
	*
	*	@param	portNumber	This is the port number on which the LPD Server will be listening.
	*/
	public LpdServer(int portNumber) {
		super(portNumber);
		
		Logger.log(Level.INFO, "LPDServer starting up.  Listening on port " + portNumber);
	}

	@Override
	public int handleRequest(Socket newCommChannel, long rcvTimestamp) throws Exception {
		
		InputStream inStream = newCommChannel.getInputStream();
		OutputStream outStream = newCommChannel.getOutputStream();
		
		//	command codes used for LPD
		byte commandCode;
	
		try {
			
			Logger.log(Level.FINER, "Received communication from: " + newCommChannel.getInetAddress() + ":" + newCommChannel.getPort());
			
			BufferedInputStream bin = new BufferedInputStream(inStream);
			BufferedOutputStream bout = new BufferedOutputStream(outStream);
			
			//	we expect to get a command code and then some parameters
			commandCode = (byte)bin.read();
			Logger.log(Level.FINER, "LPDServer.handleRequest() got commandCode: " + commandCode);
			if (commandCode == (byte) 0x01) {
				//	this command has a queue name as a parameter
				processStartCommand(bin, bout);
			} else if (commandCode == (byte) 0x02) {
				//	this command has a queue name as a parameter
				processReceiveJobCommand(bin, bout);
			} else if (commandCode == (byte) 0x03) {
				//	this command has a queue name as a parameter
				processQueueStateShortCommand(bin, bout);
			} else if (commandCode == (byte) 0x04) {
				//	this command has a queue name as a parameter
				processQueueStateLongCommand(bin, bout);
			} else if (commandCode == (byte) 0x05) {
				//	this command has a queue name as a parameter
				processRemoveJobsCommand(bin, bout);
			} else {
				processUnknownCommand(bin, bout);
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException ex) {
			}	
			
		} catch (IOException ioex) {
			Logger.log(Level.FINER, ioex.getMessage(), ioex);
		}

		return 0;
	}

	@Override
	public synchronized void handleError(Exception e) {
		Logger.log(Level.FINER, e.getMessage(), e);
	}

	private String readLine(InputStream bin) throws IOException {
		Logger.log(Level.FINER, "This is readLine.");
		byte byteBuffer [] = null;

		StringBuilder sb = new StringBuilder();
		while (true) {
			if (bin.available() > 0) {
			}
			byteBuffer = new byte [1];
			int read = bin.read(byteBuffer);
			if (read == 0) {
				Logger.log(Level.FINER, "read zero bytes?!");
			} else if (read > 0) {
				Logger.log(Level.FINER, "readLine read some bytes, count: " + read + "; value: " + new String(byteBuffer));
			} else {
				Logger.log(Level.FINER, "End of input stream reached");
			}
			if (byteBuffer[0] == (byte) 0x0a) {
				//	got value for this field, or have exceeded length
				return new String(sb);
			} else if (byteBuffer[0] > 0) {
				sb.append(new String(byteBuffer));
				Logger.log(Level.FINER, "appending character: " + new String(byteBuffer));
			} else {
				return new String(sb);		//	to guard against infinite loop
			}
		}
	}

	private String readField(InputStream bin) throws IOException {
		Logger.log(Level.FINER, "This is readField.");
		byte byteBuffer [] = new byte [1];
		StringBuilder sb = new StringBuilder();
		
		while (true) {
			if (bin.read(byteBuffer) < 0) {
				return new String(sb);		//	end of stream; the buffer still holds the last byte
			}
			if (byteBuffer[0] == (byte) 0x20) {
				//	got value for this field, or have exceeded length
				return new String(sb);
			} else if (byteBuffer[0] > 0) {
				sb.append(new String(byteBuffer));
			} else {
				return new String(sb);		//	to guard against infinite loop
			}
		}
	}

	private void sendSuccess(OutputStream bout) throws IOException {
		Logger.log(Level.FINEST, "LPDServer sending success message.");
		bout.write(new byte[] { (byte)0x00 });
		bout.flush();
	}

	private void sendFailure(OutputStream bout) throws IOException {
		Logger.log(Level.FINEST, "LPDServer sending failure message.");
		bout.write(new byte[] { (byte)0x01 });
		bout.flush();
	}

	private void processStartCommand(InputStream bin, OutputStream bout) throws IOException {
		Logger.log(Level.FINER, "This is processStartCommand");
		sendSuccess(bout);
	}

	private void processReceiveJobCommand(InputStream bin, OutputStream bout) throws Exception {
		Logger.log(Level.FINER, "This is processReceiveJobCommand");
		
		//	get the rest of the command, which might look like:
		//		queueName\n
		boolean success = true;
		boolean SentStartJobMsg = true;
		boolean JobRecvd = false;
		String queueName = readLine(bin);
		Logger.log(Level.FINER, "queue is: " + queueName);
		
		Destination dest = IPPOperation.findDestination(queueName);
		if (dest == null) {
			sendFailure(bout);
			return;
		} else {
			sendSuccess(bout);
		}
		DocumentInfo info = null;
		int size = 0;
		String controlFileStr = null;
		//	a data file that came before its control file waits here for it
		byte[] pendingData = null;
		try 
		{
			receiveLoop:
			while (true) {
				byte readByte = (pendingData != null && info != null) ? (byte)0x03 : (byte)bin.read();
				if (readByte == (byte)0x01) {
					//	abort job
					bin.read();
					success = true;
					JobRecvd = true;
					if (SentStartJobMsg) {
						sendSuccess(bout);
						continue;
					}
					break;
				} else if (readByte == (byte)0x02) {
					Logger.log(Level.FINER, "This is Receive Control File");
					//	get the control file
					//		size SP name
					String szLine = readField(bin);
					String ctlFileName = readLine(bin);
					sendSuccess(bout);
					int controlFileSize = Integer.parseInt(szLine);
					Logger.log(Level.FINER, "Expecting control file of length: " + controlFileSize + " bytes.");
					
					if (controlFileSize <= 0) {
						size = 0;
						StringBuilder sb = new StringBuilder();
						while (true) {
							int nextByte = bin.read();
							if (nextByte == -1) {
								success = false;
								break receiveLoop;
							}
							byte tempByte = (byte)nextByte;
							if (tempByte == (byte)0x00) {
								//	got the field terminator
								if (sb.length() > 0) {
									//	got a legitimate end to the value
									controlFileStr = new String(sb);
								} else {
									//	error on this one
									success = false;
									break receiveLoop;
								}
								break;
							}
							sb.append(new String(new byte[] { tempByte }));
						}
					} else {
						size = 0;
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < controlFileSize; i++) {
							int nextByte = bin.read();
							if (nextByte == -1) {
								success = false;
								break receiveLoop;
							}
							byte tempByte = (byte)nextByte;
							sb.append(new String(new byte[] { tempByte }));
						}
						//	get the terminating 0x00 for the file
						byte zeroByte = (byte)bin.read();
						if (zeroByte != (byte)0x00) {
							//	something's wrong
							success = false;
							break;
						} else {
							controlFileStr = new String(sb);
						}
					}
					Logger.log(Level.FINER, "Received control file: " + controlFileStr);
					
					//	now parse him into a DocumentInfo object
					info = parseControlFile(controlFileStr);
					
					JobRecvd = true;
					
					//	the waiting data file is stored next, and that reply answers this file too
					if (pendingData != null) {
						continue;
					}
					//	reply with a zero byte
					if (SentStartJobMsg) {
						sendSuccess(bout);
						continue;
					}
					break;
				} else if (readByte == (byte)0x03) {
					Logger.log(Level.FINER, "This is Receive Data File");
					byte data [] = pendingData;
					pendingData = null;
					if (data == null) {
						//	get the data file
						//		size SP name
						String szLine = readField(bin);
						String dataFileName = readLine(bin);
						sendSuccess(bout);
					
						int dataFileSize = 0;
						try {
							dataFileSize = Integer.parseInt(szLine);
						} catch (NumberFormatException numEx) {
							//	do nothing
						}
						Logger.log(Level.FINER, "Expecting data file of: " + dataFileSize + " bytes.");
										
						if (dataFileSize <= 0) {
							byte temp[] = new byte[1];
							ByteArrayOutputStream sb = new ByteArrayOutputStream();
							int numbytes = bin.read(temp);
							while (numbytes != -1) {
								sb.write(temp, 0, numbytes);
								numbytes = bin.read(temp);
							}
						
							if (sb.size() != 0)
							{
								JobRecvd = true;
								data = sb.toByteArray();
							}
							else
							{
								success = false;
								break;
							}
						} else {
							ByteArrayOutputStream received = new ByteArrayOutputStream();
							size = 0;
							for (int i = 0; i < dataFileSize; i++) {
								int nextByte = bin.read();
								if (nextByte == -1) {
									success = false;
									break receiveLoop;
								}
								received.write(nextByte);
							}
							data = received.toByteArray();
							byte zeroByte = (byte) bin.read();
							if (zeroByte != (byte)0x00) {
								//	something's wrong
								success = false;
								break;
							}
							else {
								JobRecvd = true;
							}
						}
					}
					
					Logger.log(Level.FINER, "received a data file of length: " + data.length);
					
					if (data.length > 0 && info == null) {
						//	the control file may follow the data file; the data waits for it
						pendingData = data;
						sendSuccess(bout);
						continue;
					}
					if (data.length > 0 && info != null) {
						//	we can store this job file
						int index = IPPOperation.nextJobId();

						//	the job id is the next id followed by the destination name
						String DestName = IPPOperation.resolveDestinationName(queueName);
						index = Integer.parseInt(index + DestName);

						// store the Data File
						String dataFileName2 = DocumentInfo.buildDataFileName(index);
						String jobStoreLocation = ServerSettings.getPrintJobDirectory();

						File f = new File(jobStoreLocation, dataFileName2);
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(data);
						fos.flush();
						fos.close();
						
						//	build the DocumentInfo from the control file
						info = parseControlFile(controlFileStr);
						info.version = 0;
						info.jobId = index;
						info.timeReceived = (new java.util.Date()).getTime() / 1000;      //in seconds                
						info.sollavikID = queueName;
						info.fileSize = (double)data.length / 1024.0;
						info.compressionType = 0;
						info.encryptionType = 0;
						info.status = DocumentInfo.STATUS_RECEIVED;
						
						// store the Attribute Info
						boolean addJobResult = PJAFileWriterLocator.getPJAFileWriter().addJob(info, true, true);
						if (!addJobResult) {
							Logger.log(Level.FINE, "Can not save attribute info for: " + info.getDataFileName());
							f.delete();
							sendFailure(bout);
							throw new Exception("Unable to store attribute information: ");
						
						} else {
							Logger.log(Level.INFO, "Successfully received job: " + info.jobId);
							Logger.log(Level.FINE, "   printer ID: " + info.sollavikID);
							Logger.log(Level.FINE, "   document name: " + info.documentName);
							Logger.log(Level.FINE, "   document size: " + info.fileSize);
							Logger.log(Level.FINE, "   document pages: " + info.pages);
							Logger.log(Level.FINE, "   user IP: " + info.userUrl);
							Logger.log(Level.FINE, "   user Email: " + info.userEmail);
							Logger.log(Level.FINE, "   Transaction ID: " + info.PTID);
							
						}
						success = true;
						JobRecvd = true;
						if (SentStartJobMsg) {
							sendSuccess(bout);
							continue;
						}
						break;
					}
					//	nothing could be stored
					success = false;
					break;
				} else {
					//	we have a problem.  process this in the master error check outside the loop.
					if(!JobRecvd) {
						success = false;
					}
					break;
				}
			}
		} catch (IOException iox) {
			Logger.log(Level.FINE, "Caught IOException: " + iox.getMessage());
		}
		
		
		if (!success && !JobRecvd) {
			sendFailure(bout);
		} else {
			if (!SentStartJobMsg) {
				sendSuccess(bout);
			}
		}
	}
	
	private void processQueueStateShortCommand(InputStream bin, OutputStream bout) throws IOException {
		Logger.log(Level.FINER, "This is processQueueStateShortCommand");

		//	bin should have the queue name terminated by 0x0a (new-line)
		BufferedInputStream bufIn = new BufferedInputStream(bin);
		String queueName = readField(bufIn);
		readLine(bufIn);
		BufferedOutputStream bufOut = new BufferedOutputStream(bout);
		try {
			//	first, is the printer ready
			String message = null;
			Destination dest = IPPOperation.findDestination(queueName);
			message = queueName + " is ";
			if (dest != null) {
				message += "ready\n";
			} else {
				message += "unknown\n";
			}
			bufOut.write(message.getBytes());
			//	list out the queue contents
			if (dest != null) {
				//	list out the contents of this queue
				List jobList = PJAFileWriterLocator.getPJAFileWriter().getJobs(new JobQuery(queueName), true);
				if (jobList == null || jobList.size() == 0) {
					message = "no entries\n";
				} else {
					message = "";
					
					DocumentInfo prtrJob = null;
					Iterator it = jobList.iterator();
					while (it.hasNext()) {
						prtrJob = (DocumentInfo)it.next();
						message += prtrJob.jobId + " " + prtrJob.userEmail + " " + statusNames[prtrJob.status] + "\n";
					}
				}
				bufOut.write(message.getBytes());
			}
			bufOut.flush();
		} catch (Exception ex) {
			return;
		}
	}	
	
	private void processQueueStateLongCommand(InputStream bin, OutputStream bout) throws IOException {
		Logger.log(Level.FINER, "This is processQueueStateLongCommand");

		//	bin should have the queue name terminated by 0x0a (new-line)
		String queueName = readField(bin);
		readLine(bin);
		try {
			//	first, is the printer ready
			String message = null;
			Destination dest = IPPOperation.findDestination(queueName);
			message = queueName + " is ";
			if (dest != null) {
				message += "ready\n";
			} else {
				message += "unknown\n";
			}
			bout.write(message.getBytes());
			//	list out the queue contents
			if (dest != null) {
				//	list out the contents of this queue
				List jobList = PJAFileWriterLocator.getPJAFileWriter().getJobs(new JobQuery(queueName), true);
				if (jobList == null || jobList.size() == 0) {
					message = "no entries\n";
				} else {
					message = "";
					
					DocumentInfo prtrJob = null;
					Iterator it = jobList.iterator();
					while (it.hasNext()) {
						prtrJob = (DocumentInfo)it.next();
						message += prtrJob.jobId + " " + prtrJob.userEmail + " " + statusNames[prtrJob.status] + "\n";
					}
				}
				bout.write(message.getBytes());
			}
			bout.flush();
		} catch (Exception ex) {
			return;
		}
	}

	private void processRemoveJobsCommand(InputStream bin, OutputStream bout) throws IOException {
		Logger.log(Level.FINER, "This is processRemoveJobsCommand");
		//	we don't yet have a way to identify and remove jobs from the queue
		//	so this is a no-op and we'll just send a positive acknowledgement
		sendSuccess(bout);
	}

	private void processUnknownCommand(InputStream bin, OutputStream bout) throws IOException {
		Logger.log(Level.FINER, "This is processUnknownCommand");
		
		sendFailure(bout);
	}
	
	private DocumentInfo parseControlFile(String controlFile) {
		Logger.log(Level.FINER, "This is parseControlFile");
		DocumentInfo info = null;
		String host = null;
		String user = null;
		String documentName = null;
		String userEmail = null;
		String pagesStr = null;
		String str = new String(controlFile);
		try {
			while (str.length() > 0) {
				int index = str.indexOf('\n');
				String line;
				if (index == -1) {
					Logger.log(Level.FINER, "No newline character found.");
					break;
				} else {
					line = str.substring(0, index);
					try {
						str = str.substring(index + 1);
					} catch (IndexOutOfBoundsException iobEx) {
						//	we've already got what we want.  might not be any more.
						break;
					}
				}
				Logger.log(Level.FINER, "Got a line: " + line);
				Logger.log(Level.FINER, "Remaining string is: " + str);
				if (line.startsWith("H")) {
					//	process host
					host = line.substring(1);
				} else if (line.startsWith("J")) {
					//	this is the job name.  won't use for now.
					String jobInfoName = line.substring(1);
				} else if (line.startsWith("N")) {
					//	this is the document name
					documentName = line.substring(1);
				} else if (line.startsWith("P")) {
					//	what is this P for.  anyway, this is the user (actually, their e-mail address)
					userEmail = line.substring(1);
				} else if (line.startsWith("xpages")) {
					//	this is the number of pages.  notice the missing 'P'
					pagesStr = line.substring(6);
				}
			}
		} catch (Exception ex) {
			//	ignore and use whatever was parsed so far
		}
		
		if (host != null) {
			try {
				if (info == null) {
					info = new DocumentInfo();
				}
				info.userUrl = java.net.InetAddress.getByName(host).getHostAddress();
			} catch (Exception ex) {
				//	in case it failed.  just use the 'host' as it was in the file, rather than trying to identify it.
				if (info == null) {
					info = new DocumentInfo();
				}
				info.userUrl = host;
			}
		}
		if (documentName != null) {
			if (info == null) {
				info = new DocumentInfo();
			}
			info.documentName = documentName; 
		}
		if (userEmail != null) {
			if (info == null) {
				info = new DocumentInfo();
			}
			info.userEmail = userEmail;
		}
		if (pagesStr != null) {
			short numpages = 0;
			try {
				numpages = Short.parseShort(pagesStr);
			} catch (NumberFormatException nfe) {
				//	do nothing.  already set to zero.
			}
			info.pages = numpages;
		}
		return info;
	}
	
} // end of class LPDServer
