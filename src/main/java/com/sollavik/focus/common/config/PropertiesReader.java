package com.sollavik.focus.common.config;

import com.sollavik.focus.common.crypto.ConfigBlockCodec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

public class PropertiesReader {
	private File file;
	private InputStream stream;
	
	public PropertiesReader(String filePathName) throws FileNotFoundException {
		file = new File(filePathName);
		open(file);
	}
	
	public PropertiesReader(File file) throws FileNotFoundException {
		this.file = file;
		open(file);
	}
	
	public PropertiesReader(InputStream inputStream) {
		stream = inputStream;
	}
	
	private void open(File inputFile) throws FileNotFoundException {
		if (!inputFile.exists() && !restoreBackup()) {
			throw new FileNotFoundException(inputFile.getName());
		}
		// A file whose trailing CRC does not match its contents is replaced by the backup if the
		// backup's CRC does match.
		if (!verifyChecksum() && !restoreBackup()) {
			throw new FileNotFoundException(inputFile.getName());
		}
		stream = new BufferedInputStream(new FileInputStream(inputFile), 32768); 
	}
	
	public Map<String, String> read() throws IOException {
		return readSorted(true);
	}
	
	public Map<String, String> readSorted(boolean sortOutput) throws IOException {
		InputStream in = decodeStream();
		if (in == null) {
			return null;
		}

		Map<String, String> values = null;
		String key, value, s;
		byte[] buffer = new byte[256];
		int n;
		
		if (sortOutput == true) {
			// The TreeMap is copied into a HashMap, so the result has no sorted order either way.
			values = new HashMap<String, String>(new TreeMap<String, String>());
		} else {
			values = new HashMap<String, String>();
		}

		StringBuilder builder = new StringBuilder(256);

		while (0 < (n = readLine(in, buffer))) {
			// Lines come back in pieces of up to 256 bytes; only a piece ending in LF completes a
			// line, which is assumed to end in CR-LF.
			if (buffer[n - 1] == '\n') {
				// do not include the final two characters: CR-LF
				int count = n - 2;
				if (count < 0) {
					// the CR ended the previous piece, so drop it from what was gathered
					builder.setLength(Math.max(builder.length() - 1, 0));
					count = 0;
				}
				builder.append(new String(buffer, 0, count));

				s = builder.toString();

				if (!isBlank(s)) {
					key = readKey(s);
					value = s.substring(key.length());
					value = trimValue(value);
					// Keys with empty values are dropped, in line with the writer, which never
					// writes empty values.
					if (value != null && !value.equals("")) {
						values.put(key, value);
					}
				}
				builder.setLength(0);
			} else {
				builder.append(new String(buffer, 0, n));
			}
		}
		
		// Handles a last line with no terminating LF.
		if (builder.length() > 0) {
			s = builder.toString();
			if (!isBlank(s)) {
				key = readKey(s);
				value = s.substring(key.length());
				value = trimValue(value);
				if (value != null && !value.equals("")) {
					values.put(key, value);
				}
			}
		}
		
		return(values);
	}

	private InputStream decodeStream() throws IOException {
		// Note: the data, once read, must be decoded in 8-byte chunks.

		byte[] inputBlock = new byte[8];
		
		if (stream == null) {
			return null;
		}

		// available() is taken as the full remaining file size, which includes the trailing 8-byte
		// checksum.
		int length = stream.available();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(length);

		byte[] outputBlock;
		ConfigBlockCodec codec = new ConfigBlockCodec();
		int outputLength;

		// Loops while more than the checksum is left; the final data block is handled together
		// with the one before it.
		while (length > 8) {
			stream.read(inputBlock);
			length -= 8;

			outputBlock = codec.decode(inputBlock);
			outputLength = nullTerminatedLength(outputBlock);

			// When only one data block is left, decode it together with
			// the current one and end the result with CR-LF.
			if (16 == length) {
				// The block to be read is going to
				// have padding, and it needs to be
				// stripped.

				// read next block...
				stream.read(inputBlock);
				byte[] lastBlock = codec.decode(inputBlock);
				outputLength += nullTerminatedLength(lastBlock);

				// Two 8-byte blocks plus room for the added CR-LF; the stripping below makes room
				// for them first.
				byte[] concatenated = new byte[18];
				System.arraycopy(outputBlock, 0, concatenated, 0, outputBlock.length);
				System.arraycopy(lastBlock, 0, concatenated, outputBlock.length, lastBlock.length);
				outputBlock = concatenated;

				// Trailing CR and LF bytes are dropped so the file always ends with exactly one
				// CR-LF.
				while ((10 == outputBlock[outputLength - 1]) || (13 == outputBlock[outputLength - 1])) {
					outputLength--;
				}
				outputBlock[outputLength++] = 0x0D;	// CR
				outputBlock[outputLength++] = 0x0A; // LF

				// skip the trailing 8-byte checksum
				stream.read(inputBlock);
				length -= 16;
			}

			outputStream.write(outputBlock, 0, outputLength);
		}
		
		stream.close();
		
		return(new ByteArrayInputStream(outputStream.toByteArray()));
	}
	
	/**
	 * Zero bytes mark the padding that the writer adds to the last block.
	 */
	private int nullTerminatedLength(byte[] block) {
		// counts all the way to the end of the block, or
		// until it finds the first zero.
		int i;
		for (i = 0; i < block.length; i++) {
			if (0 == block[i]) {
				break;
			}
		}
		return(i);
	}
	
	private int readLine(InputStream inputStream, byte[] buffer) {
		// reads until a newline is found, or until the buffer is filled
		int n = 0;
		byte b;
		try {
			while (-1 != (b = (byte) inputStream.read())) {
				buffer[n++] = b;
				if ((b == '\n') || (n == buffer.length)) {
					break;
				}
			}
		} catch (IOException e) {
			return(n);
		}

	    // Returns -1 at end of stream so the caller's loop stops; a partial line read before an
	    // IOException is still returned.
	    return n == 0 ? -1 : n;
	}
	
	private String trimValue(String value) {
		/*
		 * Skips leading whitespace and equals characters; the rest is the value.
		 * For example, in both cases, the value shown below will be "My Printers  Server".
		 * 
		 * key=  My Printers  Server
		 * key =  My Printers  Server
		 */
		int i = 0;
		int length = value.length();
		for (i = 0; i < length; i++) {
			char c = value.charAt(i);
			if (Character.isWhitespace(c) || (c == '=')) {
				continue;
			}
			break;
		}
		return(i < length) ? value.substring(i) : "";
	}
	
	/**
	 * The key runs from the first non-space character to the first whitespace or '='; the caller
	 * takes the value from key.length(), so leading spaces before a key are included in the value
	 * text, which trimValue then strips.
	 */
	private String readKey(String s) {
		int i = 0;
		int j = 0;
		int length = s.length();
		
		// forward over spaces, up to first non-space...
		for (i = 0; i < length; i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				continue;
			}
			break;
		}

		// forward to first whitespace (space, carriage return, etc) or equals
		j = i;
		while (j < length) {
			char c = s.charAt(j);
			if (Character.isWhitespace(c) || (c == '=')) {
				break;
			}
			j++;
		}

		return s.substring(i, j);
	}

	private boolean isBlank(String s) {
		int i = 0;
		for (i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				continue;
			}
			break;
		}

		return(i == s.length());
	}
	
	private boolean verifyChecksum() {
		boolean goodChecksum = false;
		long oldCheckSum = readChecksum();
		int bufferSize = 8192;
		int bytesRead = 0;

		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				byte[] bytes = new byte[bufferSize];
				CRC32 crc = new CRC32();

				raf.seek(0);
				
				// The last 8 bytes of the file are the stored checksum and are left out of the
				// CRC; this assumes the final read includes them in full.
				while (0 < (bytesRead = raf.read(bytes))) {
					if (raf.getFilePointer() == raf.length()) {
						bytesRead -= 8;
					}
					crc.update(bytes, 0, bytesRead);
				}

				long calculatedChecksum = crc.getValue();
				if (oldCheckSum == calculatedChecksum) {
					goodChecksum = true;
				}
			} catch (IOException e) {
			}
			try {
				raf.close();
			} catch (IOException e) {
			}
		} catch (FileNotFoundException e) {
		}

		return(goodChecksum);
	}
	
	private long readChecksum() {
		long checksum = 0;

		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				// A file shorter than 8 bytes makes the seek fail; the checksum then stays 0.
				raf.seek(raf.length() - 8);
				checksum = raf.readLong();
			} catch (IOException e)	{
			}

			try {
				raf.close();
			} catch (IOException e) {
			}

		} catch (FileNotFoundException e) {
		} catch (Throwable t) {
			System.out.println("Caught throwable t: " + t.getMessage());
		}

		return checksum;
	}
	
	private boolean restoreBackup() {
		// Assumes a backup copy is found in the current working directory
		// with the same name as the config file being read with a .bak
		// extension.
		boolean result = false;
		// Resolved against the working directory, not the config file's own directory.
		File backupFile = new File(file.getName() + ".bak");
		if (backupFile.exists()) {
			// delete current config file
			file.delete();
			// rename the backup to look like the current config file
			backupFile.renameTo(file);
			result = verifyChecksum();
		}
		return(result);
	}
}
