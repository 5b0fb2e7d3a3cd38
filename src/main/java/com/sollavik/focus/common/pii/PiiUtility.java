package com.sollavik.focus.common.pii;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/**
 * This utility contains a number of methods that provide translation from 
 * int to byte-array and back, handling complex structures, such as "range of integer",
 * and also provides certain functionality that needs to be accessed from multiple 
 * entry points within the package(s), such as "getVersion", or "getOperationID".
 */
public class PiiUtility {

	/**
	 * This sentinel is also a valid decoded value, so a real -100 cannot be told apart from a
	 * failure.
	 */
	public  static final int INVALID_PII_INTEGER = -100;
	private static final int INTEGER_LENGTH = 4;
	private static final int BITS_PER_BYTE = 8;
	
	private static final short INVALID_PII_SHORT = -100; 
	private static final short SHORT_LENGTH = 2;

	/**
	 * Returns an IPP message's version from the initial 2 bytes in the incoming byte array.
	 * 
	 * @param data The IPP data packet to be evaluated.
	 * 
	 * @return A short representing the major and minor version of this IPP packet.
	 */
	public static short getVersion(byte[] data) {
		// these are the first 2 bytes in the message and indicate the ipp
		// version of the incoming data
		short version = 0;
		
		if ( data != null ) {
			if ( data.length >= 2 ) {
				// Both bytes are sign-extended. Bytes 0x01 0x01 give 257 (shown as "1.1"), but a
				// byte of 0x80 or above goes negative.
				int higherByte = (data[0] * 256);
				int lowerByte = data[1];
				
				version = (short)(higherByte + lowerByte);
			}
		}
		
		return( version );
	}
	
	/**
	 * Returns an IPP message's major version from the version short.
	 * 
	 * @param versionAsShort The IPP message version, as a short.
	 * 
	 * @return The IPP message major version, as a byte.
	 */
	public static byte getMajorVersion( short versionAsShort ) {
		// Signed division on the short. Versions below 128*256 split cleanly: 257 gives 1 and 1.
		byte majorVersionByte = (byte)(versionAsShort/256);
		return( majorVersionByte );
	}
	
	/**
	 * Returns an IPP message's minor version from the version short.
	 * 
	 * @param versionAsShort The IPP message version, as a short.
	 * 
	 * @return The IPP message minor version, as a byte.
	 */
	public static byte getMinorVersion( short versionAsShort ) {
		byte minorVersionByte = (byte)(versionAsShort % 256);
		return( minorVersionByte );
	}
	
	/**
	 * Returns a formatted IPP message version string (like "1.1") from the version short.
	 * 
	 * @param versionAsShort An IPP message version, as a short.
	 * 
	 * @return A formatted version (like "1.1") of the IPP message.
	 */
	public static String formatVersion( short versionAsShort ) {
		String formattedVersion = String.format("%1$d.%2$d", getMajorVersion(versionAsShort), getMinorVersion(versionAsShort));
		return( formattedVersion );
	}
	
	/**
	 * Returns the operation ID, as a short, from the incoming byte array.
	 * 
	 * @param data The IPP message incoming data.
	 * 
	 * @return The Operation ID, as a short, from the incoming IPP message.
	 */
	public static short getOperationID(byte[] data) {
		// these are the operation id as the 3rd and 4th byte in the message
		short operationID = 0;
		
		if ( data != null ) {
			if ( data.length >= 4 ) {
				// The same sign-extension applies as in getVersion, so operation IDs with the top
				// bit set in either byte come out wrong.
				int higherByte = (data[2] * 256);
				int lowerByte = data[3];
				
				operationID = (short) (higherByte + lowerByte);
			}
		}
		
		return( operationID );
	}
	
	/**
	 * Returns the request ID, as an integer, from the incoming byte array.
	 * 
	 * @param data The IPP message incoming data.
	 * 
	 * @return The Request ID, as an integer, from the incoming IPP message.
	 */
	public static int getRequestID(byte[] data) {
		// these are the request id as the 5th, 6th, 7th, and 8th byte in the message
		int requestID = 0;
		
		if ( data != null ) {
			// When fewer than 8 bytes are present, the result is 0 rather than the invalid
			// sentinel.
			if ( data.length >= 8  ) {
				byte[] intAsBytes = new byte[] { data[4], data[5], data[6], data[7] };
				requestID = byteArray2int(intAsBytes);
			} 
		}
		
		return( requestID );
	}
	
	
	/**
	 * Converts an integer data type into a 4-byte big-endian array
	 * 
	 * @param i An integer to be converted.
	 * 
	 * @return A 4-byte array from the incoming integer.
	 */
	public static byte[] int2ByteArray( int i ) {
		byte[] buffer = new byte[ INTEGER_LENGTH ];
		
		for ( int byteIndex = 0; byteIndex < INTEGER_LENGTH; ++byteIndex ) {
			int shiftBits = BITS_PER_BYTE * (INTEGER_LENGTH - byteIndex - 1); 
			// Example: 258 yields 00 00 01 02. The unsigned shift keeps the top byte from being
			// sign-filled.
			int mask = 0xff << shiftBits;
			buffer[ byteIndex ] = (byte) ( (i & mask) >>> shiftBits );
		}
		
		return( buffer );
	}
	
	/**
	 * Returns an 8-byte array containing a low and high value for a range of 
	 * integer.
	 * 
	 * @param lowInt The low integer value of a range of integer.
	 * @param highInt The high integer value of a range of integer.
	 * 
	 * @return An 8-byte array, with the individual 4-byte arrays for the low and 
	 * high values placed one after the other.
	 */
	public static byte[] rangeOfInteger(int lowInt, int highInt) {
		byte[] riBuf = new byte[2*INTEGER_LENGTH];
		
		byte[] riLow = int2ByteArray(lowInt);
		riBuf[0] = riLow[0];
		riBuf[1] = riLow[1];
		riBuf[2] = riLow[2];
		riBuf[3] = riLow[3];
		
		byte[] riHigh = int2ByteArray(highInt);
		riBuf[4] = riHigh[0];
		riBuf[5] = riHigh[1];
		riBuf[6] = riHigh[2];
		riBuf[7] = riHigh[3];
		
		return( riBuf );
	}
	
	/**
	 * Extracts the low and high values from an incoming byte array, returned as 
	 * an instance of a RangeOfInteger object.
	 * 
	 * @param buf Incoming data representing the 8-byte array for a range of 
	 * integer.
	 * 
	 * @return A RangeOfInteger instance from the incoming byte array.
	 */
	public static RangeOfInteger rangeOfInteger(byte[] buf) {
		RangeOfInteger riBuf = new RangeOfInteger( buf );
		return( riBuf );
	}

	/**
	 * Converts a 4-byte array containing a big-endian integer into an integer.
	 * 
	 * @param ba The 4-byte array containing a big-endian integer.
	 * 
	 * @return The integer, or INVALID_PII_INTEGER if the array is null or too short.
	 */
	public static int byteArray2int(byte[] ba) {
		int intToReturn = 0;
		
		if ( ba != null ) {
			if ( ba.length >= 4 ) {
				// The high byte shifts into the sign bit, so 0xFF 0xFF 0xFF 0xFF yields -1.
				int b3 = ba[0] << 24;
				int mb3 = 0xFF000000;
				int b2 = ba[1] << 16 & 0x00FF0000;
				int b1 = ba[2] << 8 & 0x0000FF00;
				int b0 = ba[3] & 0x000000FF;
				
				intToReturn = b3 & mb3 | b2 | b1 | b0; 
			} else {
				intToReturn = INVALID_PII_INTEGER;
			}		
		} else {
			// the array itself was null and we cannot provide
			// a conversion to integer
			intToReturn = INVALID_PII_INTEGER;
		}
				
		return( intToReturn );
	}
	
	/**
	 * Converts a 2-byte array containing a big-endian short integer into a short.
	 * 
	 * @param ba The 2-byte array containing a short integer.
	 * 
	 * @return The short, or INVALID_PII_SHORT if the array is null or too short.
	 */
	public static short byteArray2short(byte[] ba ) {
		// With fewer than 2 bytes this returns -100. Callers that use the result as an array
		// length then fail.
		short shortToReturn = INVALID_PII_SHORT;
		
		if ( ba != null ) {
			if ( ba.length >= 2 ) {
				int b1 = ba[ 0 ] << 8 & 0xFF00;
				int b0 = ba[ 1 ] & 0x00FF;
				
				shortToReturn = (short)(b1 | b0);
			} 
		}
		
		return( shortToReturn );
	}
	
	/**
	 * Converts a string containing IPP formatted resolution info (like: "100x100dpc")
	 * into a byte array that contains 2 integer values (1 for xres and 1 for yres)
	 * and 1 more byte value for the units of measurement (either "03" for dpi or
	 * "04" for dpc).
	 * 
	 * @param resStr A representation of the resolution parse and used to build the 
	 * IPP formatted Resolution byte array.
	 * 
	 * @return A byte array that contains a 9-byte representation of a resolution 
	 * specification
	 */
	public static byte[] formatIPPResolutionString(String resStr) {
		// The input must end in exactly three unit chars. For "100x200dpi", xres is 100, yres is
		// 200 and units is "dpi". A missing "x" makes indexOf return -1, and substring then
		// throws.
		int xres = Integer.parseInt(resStr.substring(0, resStr.indexOf("x")));
		int yres = Integer.parseInt(resStr.substring(resStr.indexOf("x")+1, resStr.length() - 3));
		String units = resStr.substring(resStr.length() - 3);
		
		return( formatIPPResolutionInfo(xres, yres, units));
	}
	
	/**
	 * Builds an IPP formatted resolution byte array from an incoming x and y resolution 
	 * as well as an incoming string indicating units (dpi or dpc)
	 * 
	 * @param xres The horizontal resolution parsed and used build the Resolution information.
	 * @param yres The vertical resolution parsed and used build the Resolution information.
	 * @param units The units of measurement. Should be either "dpi" or "dpc".
	 * 
	 * @return A byte array that contains a 9-byte representation of a resolution 
	 * specification
	 */
	public static byte[] formatIPPResolutionInfo(int xres, int yres, String units) {
		byte[] xresBytes = int2ByteArray(xres);
		byte[] yresBytes = int2ByteArray(yres);
		// Any unit string other than "dpi", case-insensitive, is encoded as dpc.
		int intUnits = units.equalsIgnoreCase("dpi") ? (byte)0x03 : (byte)0x04;
		
		byte[] retBytes = {xresBytes[0], xresBytes[1], xresBytes[2], xresBytes[3],
						   yresBytes[0], yresBytes[1], yresBytes[2], yresBytes[3],
						   (byte)(intUnits)};
		
		return( retBytes );
	}
	
	/**
	 * Formats a byte array of text info along with additional information about the
	 * text's locale.
	 * 
	 * @param text Text that carries the locale info for an attribute.
	 * @param localeInfo Information describing the locale of the text.
	 * 
	 * @return A byte array that contains a formatted representation of text-with-locale 
	 * specification
	 */
	public static byte[] formatTextWithLanguageInfo(String text, String localeInfo) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			// the value will be of the form: lang len == 2 bytes, lang name,
			// text len == 2 bytes, text value
			byte[] localeBytes = localeInfo.getBytes();
			byte[] b = int2ByteArray(localeBytes.length);
			byte[] ba = new byte[] { b[2], b[3] };
			byteArrayOutputStream.write(ba);
			byteArrayOutputStream.write(localeBytes);
			byte[] textBytes = text.getBytes();
			b = int2ByteArray(textBytes.length);
			ba = new byte[] { b[2], b[3] };
			byteArrayOutputStream.write(ba);
			byteArrayOutputStream.write(textBytes);
		} catch (IOException e) {
			// nothing to do - we wouldn't be able to write the buffer, but
			// that's okay
		}

		return( byteArrayOutputStream.toByteArray() );
	}
	
	
	/**
	 * Reads IPP data from an incoming inputStream into the incoming IPP data byte array buffer.
	 * 
	 * @param in InputStream from which to read the IPP data.
	 * @param dataBuffer Buffered storage for data.
	 * @param offset The offset position for the IPP data byte array buffer instance into which to read the data.
	 * @param length Number of bytes to be read.
	 * @param expectedLength Not used.
	 */
	@SneakyThrows
	public static void readData(InputStream in, byte[] dataBuffer, int offset, int length, int expectedLength) {
		if (dataBuffer == null) {
			String error = "Null buffer supplied; cannot use!";

			throw new IOException(error);
		} else if ((length + offset) > dataBuffer.length) {
			String error = "Insufficient buffer size.";

			throw new IOException(error);
		}

		int totalBytesRead = 0;
		while (totalBytesRead < length) {
			int bytesReadCount = in.read(dataBuffer, offset + totalBytesRead, length - totalBytesRead);

			// End of stream after a partial read breaks out of the loop, and the size check below
			// then reports how many bytes arrived. End of stream before any data throws its own
			// message.
			if (bytesReadCount == -1) {
				// end of stream
				if (totalBytesRead == 0) {
					String error = "Unable to read any bytes.";

					throw new IOException(error);
				}

				break;
			}

			// update how many bytes were read
			totalBytesRead += bytesReadCount;
		}

		if (totalBytesRead < length) {
			throw new IOException("Unable to read required number of bytes; " + "expecting: " + length + " got: " + totalBytesRead);
		}
	}
	
	/**
	 * Returns an instance of a PIIItem (or null, if that item is not found in the request, or 
	 * if the "getAttributeValue()" method referenced in IPPTransport is unsuccessful).
	 * 
	 * @param requestTransport An instance of an "ipp request or response" that contains, hopefully, the attribute of
	 * interest.
	 * @param attributeName The "sought after" or "searched for" attribute.
	 * 
	 * @return A PIIItem-derived instance that contains the attribute of interest (if it exists).
	 */
	public static PIIItem[] getOperationAttribute(IPPTransport requestTransport, String attributeName) {
		// Every failure inside getAttributeValue becomes a null result, so callers cannot tell
		// "absent" from "error".
		PIIItem[] item = null;
		
		try {
			// operation attributes group
			item = requestTransport.getAttributeValue((byte) 0x01, attributeName);
		} catch( Exception ex ) {
			// if we have an exception, then let's just return null
		}
		
		return( item );
	}

	public static PIIItem[] getJobAttribute(IPPTransport requestTransport, String attributeName) {
		PIIItem[] item = null;
		
		try {
			// job attributes group
			item = requestTransport.getAttributeValue((byte) 0x02, attributeName);
		} catch( Exception ex ) {
			// if we have an exception, then let's just return null
		}
		
		return( item );
	}

	public static PIIItem[] getPrinterAttribute(IPPTransport requestTransport, String attributeName) {
		PIIItem[] item = null;
		
		try {
			// printer attributes group
			item = requestTransport.getAttributeValue((byte) 0x04, attributeName);
		} catch( Exception ex ) {
			// if we have an exception, then let's just return null
		}
		
		return( item );
	}


	public static String getAttributeEncoding(IPPTransport requestTransport) {
		// since attributes within this transport may be encoded in any charset, we
		// need to first obtain that charset information in order to process the data
		String charset = "utf-8";
		
		if (requestTransport != null) {
	 		PIIItem[] items = PiiUtility.getOperationAttribute(requestTransport, "attributes-charset");

			if (items != null) {
				// the charset value itself is stored as us-ascii
				charset = ((PIISimpleItem) items[0]).getFormattedAttributeValue("us-ascii");
			}
			// otherwise no charset data; default to utf-8
		}
		
		return(charset);
	}
	
	/**
	 * Builds a printable string representation of all of the attributes (and groups)
	 * found in the incoming IPPTransport instance.
	 * 
	 * @param ippTransport An IPPTransport object
	 * 
	 * @return String with a formatted (printable) version of the attribute 
	 * values in the incoming IPPTransport object
	 */
	public static String formatAttributeValues(IPPTransport ippTransport) {
		List<String> lines = new ArrayList<String>(); 
		
		try {
			// the status is only shown for a response
			if (!ippTransport.isRequest()) {
				lines.add("IPP Response Status: " + ippTransport.getStatus() + " " + IPPStatusCodeDescription.getStatusCodeDescription(ippTransport.getStatus()));
			}
			
			// then add those items in various groups
			List<String> lines2 = ippTransport.getFormattedAttributeValuesInGroup((byte) 0x01);
			if (lines2.size() > 0) {
				Collections.sort(lines2);
				lines.add("--> Operation Attributes:");
				lines.addAll(lines2);
			}	
						
			List<String> lines3 = ippTransport.getFormattedAttributeValuesInGroup((byte) 0x04);
			if (lines3.size() > 0) {
				Collections.sort(lines3);
				lines.add("--> Printer Attributes:");
				lines.addAll(lines3);
			}	
				
			List<String> lines4 = ippTransport.getFormattedAttributeValuesInGroup((byte) 0x02);
			if (lines4.size() > 0) {
				Collections.sort(lines4);
				lines.add("--> Job Attributes:");
				lines.addAll(lines4);
			}	
			
			List<String> lines5 = ippTransport.getFormattedAttributeValuesInGroup((byte) 0x05);
			if (lines5.size() > 0) {
				Collections.sort(lines5);
				lines.add("--> Unsupported Attributes:");
				lines.addAll(lines5);
			}	
		} catch (Exception e) {
			PiiUtility.log( "While handling ippResponse, caught Exception: " + e.getClass().getName() + " - " + e.getMessage());
		}		
		
		// The lines list is never null here, so this branch does not run.
		if( lines == null ) {
			return("");
		}
		
		StringBuilder sb = new StringBuilder((lines.size()*32) + 32);
		
		int i = 0;
		for(String line : lines) {
			if(i++ > 0) {
				sb.append("\r\n");
			}
			
			sb.append(line);
		}
		
		return(sb.toString());
	}
	
	/**
	 * Logs a <code>message</code> at FINEST level.
	 * 
	 * @param message The message to log.
	 */
	public static void log(String message) {
		Logger.log(Level.FINEST, message);
	}

	/**
	 * Holds the low and high values of an IPP range of integer.
	 */
	public static class RangeOfInteger {
		public final int lowValue;
		public final int highValue;

		public RangeOfInteger(int low, int high) {
			this.lowValue = low;
			this.highValue = high;
		}

		/**
		 * The array must hold at least 8 bytes, otherwise the constructor throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public RangeOfInteger(byte[] buf) {
			byte[] lowInt = new byte[] { buf[0], buf[1], buf[2], buf[3] };
			byte[] highInt = new byte[] { buf[4], buf[5], buf[6], buf[7] };

			this.lowValue = PiiUtility.byteArray2int(lowInt);
			this.highValue = PiiUtility.byteArray2int(highInt);
		}

	}

}
