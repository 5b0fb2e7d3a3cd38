/*
 * Writes a settings map to its file in the encoded, checksummed form that PropertiesReader reads,
 * and owns the DelayedWriter thread that calls write in the background. Values become sorted
 * key=value lines ending in CR-LF, which ConfigBlockCodec encodes in 8-byte blocks, followed by an
 * 8-byte CRC32 of the encoded bytes. A .bak copy of the old file is made before writing and
 * deleted afterwards, so PropertiesReader can restore it if the file is missing or fails its
 * checksum.
 */
package com.sollavik.focus.common.config;

import com.sollavik.focus.common.crypto.ConfigBlockCodec;
import com.sollavik.focus.common.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class PropertiesWriter {
	private File file;
	volatile private DelayedWriter writer = null;
	private static boolean dirty = false;
	private static long writeCount = 0;
	
	public PropertiesWriter(String configFilePath) {
		file = new File(configFilePath);
		startWriter();
	}
	
	public void stop() {
		if (writer != null) {
			// A running writer is asleep between passes, so the interrupt ends the sleep early;
			// otherwise requestStop makes its next pass skip the sleep.
			if (writer.isRunning()) {
				try {
					writer.interrupt();
				} catch (Throwable t) {
				}
			} else {
				writer.requestStop();
			}
			// Returns only once what was queued is on disk.
			writer.writePending();
		}
	}
	
	public void queue(Map<String, String> values) {
		writer.enqueue(values);
	}
	
	private void startWriter() {
		if (this.writer == null) {
			DelayedWriter writer = new DelayedWriter(this);
			writer.start();
			this.writer = writer;
		}
	}
	
	/** <P>Writes the values contained in the specified string values map to
	 * the properties file.
	 * <P>
	 * When verification is enabled, the file is read back after writing and its
	 * values are compared against those written. If the values do not match, the
	 * write is retried, up to 10 attempts.
	 * 
	 * @param values the values to write
	 * 
	 * @throws IOException thrown if there is an exception writing the file
	 */
	final synchronized void write(Map<String, String> values) throws IOException {
		boolean verified = false;
		
		backupFile();
		
		for (int i = 0; (i < 10) && !verified; i++) {
			ByteArrayOutputStream bytes = serialize(values);
			writeEncoded(bytes);
			writeChecksum();

			// While dirty is false, the first attempt counts as verified and the loop ends after
			// one pass.
			if (dirty) {
				// Only verify data contents when valid data has been written.
				PropertiesReader reader = new PropertiesReader(file);
				Map<String, String> readValues = reader.read();
				verified = matches(values, readValues);
			} else {
				verified = true;
			}			
		}
		
		deleteBackup();
		
		writeCount++;
		if (writeCount >= Long.MAX_VALUE - 1) {
			writeCount = 0;
		}
	}
	
	/**
	 * Only the keys of original are checked, and a null or empty value matches an absent key; keys
	 * found only in loaded are ignored.
	 */
	private boolean matches(Map<String, String> original, Map<String, String> loaded) {
		for (String key : original.keySet()) {
			String value1 = original.get(key);
			String value2 = loaded.get(key);
			if (value2 == null) {
				if ((value1 == null) || (value1.length() == 0)) {
					continue;
				} else {
					return false;
				}
			} else if (value1 == null) {
				if (value2.length() == 0) {
					continue;
				} else {
					return false;
				}
			} else if (!value1.equals(value2)) {
				return false;
			}
		}
		return true;
	}
	
	private ByteArrayOutputStream serialize(Map<String, String> values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 * 1024);
		List<String> sortedKeys = new ArrayList<String>(256);
		StringBuilder builder = new StringBuilder(2 * 1024);
		
		// build the key=value lines, then sort them
		for (String key : values.keySet()) {
			String value = values.get(key);
			if ((key != null) && (key.length() > 0) && (value != null) && (value.length() > 0)) {
				builder.append(key);
				builder.append("=");
				builder.append(value);
				builder.append("\r\n");
				sortedKeys.add(builder.toString());
				builder.setLength(0);
			}
		}
		// Whole lines are sorted, so the separator takes part: "a.b=2" sorts before "a=1" because
		// '.' comes before '='.
		Collections.sort(sortedKeys);
		
		int count = sortedKeys.size();
		for (int i = 0; i < count; i++) {
			bytes.write(sortedKeys.get(i).getBytes());
		}
		
		return bytes;
	}
	
	private void writeEncoded(ByteArrayOutputStream bytes) throws IOException {
		OutputStream output = null;
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes.toByteArray());
			output = new BufferedOutputStream(new FileOutputStream(file), 32768);
			ConfigBlockCodec codec = new ConfigBlockCodec();
			byte[] block = new byte[8];
			// A short final read leaves zeros from the previous Arrays.fill in the rest of the
			// block, so the last block is zero-padded; the reader cuts each decoded block at its
			// first zero byte.
			while (-1 != input.read(block)) {
				output.write(codec.encode(block));
				Arrays.fill(block, (byte) 0);
			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (output != null) {
				try {
					 output.close();
				 } catch (Exception e) {
				 }
			}
		}
	}
	
	private void deleteBackup() {
		File backupFile = new File(file.getName() + ".bak");
		
		if (backupFile.exists()) {
			backupFile.delete();
		}
	}
	
	private void backupFile() {
		// The backup sits in the working directory under the file's bare name plus .bak, which is
		// where PropertiesReader.restoreBackup looks.
		File backupFile = new File(file.getName() + ".bak");
		File tempBackupFile = new File(file.getName() + ".bak.tmp");
		
		// If the file is gone but a non-empty backup exists, the backup is renamed into place and
		// then copied again; with neither file present, no backup is made.
		if (!file.exists()) {
			if (backupFile.exists() && (backupFile.length() > 0)) {
				// copy from backup 
				backupFile.renameTo(file);
				backupFile = new File(file.getName() + ".bak");
			} else {
				return;
			}
		}
		
		try {
			// The copy goes to a .bak.tmp name first and is then moved onto the .bak name; any
			// failure is ignored and the write goes ahead without a backup.
			FileUtils.copyFile(file, tempBackupFile);
			FileUtils.moveFile(tempBackupFile, backupFile);
		} catch (Throwable t) {
		}
	}
	
	private void writeChecksum() throws IOException {
		byte[] bytes = new byte[1 * 1024];
		int bytesRead = 0;
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.seek(0);
		CRC32 crc = new CRC32();
		
		// Reading to the end leaves the file pointer after the last byte, so writeLong appends the
		// CRC32 as 8 trailing bytes, which verifyChecksum leaves out when it recomputes the
		// checksum.
		while (-1 != (bytesRead = raf.read(bytes))) {
			crc.update(bytes, 0, bytesRead);
		}
		
		raf.writeLong(crc.getValue());
		raf.close();
	}
}
