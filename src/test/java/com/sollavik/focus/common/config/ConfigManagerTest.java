package com.sollavik.focus.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.crypto.ConfigBlockCodec;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings saved through ConfigManager come back from Director.properties in the program-data
 * folder, and a damaged settings file falls back to its backup.
 */
public class ConfigManagerTest {
	/**
	 * Made in the working directory, where the backup lives, so that the backup can be renamed
	 * into the folder as it can in the program, whose program-data folder is its working directory.
	 */
	@ClassRule
	public static TemporaryFolder programData = new TemporaryFolder(new File(System.getProperty("user.dir")));

	/**
	 * Director.properties in the temporary program-data folder, which ConfigManager reads once the
	 * properties below point there.
	 */
	private static File settingsFile;
	/** The writer and the reader keep the backup under the file's name in the working directory. */
	private static File backupFile;

	@BeforeClass
	public static void installSettingsFile() throws Exception {
		// Outside Windows the program-data folder is the working directory, which the
		// working.directory.path property sets; vm.name names the running program.
		System.setProperty("working.directory.path", programData.getRoot().getPath());
		System.setProperty("vm.name", "DirectorCore");
		assertEquals(programData.getRoot().getPath(), AppEnvironment.getProgramDataDirectory());

		settingsFile = new File(programData.getRoot(), "Director.properties");
		// A relative path, so it resolves against user.dir rather than the temporary folder.
		backupFile = new File(settingsFile.getName() + ".bak");
		// Another test class's settings writer may have left its backup here; it is not this file's.
		backupFile.delete();

		// ConfigManager reads an installed settings file; write the first one as it would.
		new ConfigManager.ConfigUpdater(settingsFile).update(Collections.singletonMap("ServerName", "First"));
		// Any whole file differs from an empty array, so this waits only for the first write to
		// finish and its backup to go.
		awaitWrite(new byte[0]);
	}

	@After
	public void removeBackup() {
		// The fallback test writes a backup by hand, and awaitWrite treats any backup as a write
		// still under way.
		backupFile.delete();
	}

	@Test
	public void savedSettingsAreReadBackFromTheFile() throws Exception {
		// Kept so that awaitWrite waits for new contents, not the file already there.
		byte[] before = Files.readAllBytes(settingsFile.toPath());
		ConfigManager manager = ConfigManager.getInstance();
		assertEquals("First", manager.getValue("ServerName"));

		manager.setValue("LogLevel", "FINE");
		manager.setValue("ServerName", "Second");
		// Set through the other settings store; the read below shows it lands in the same file as
		// the two keys above.
		ConfigManager2.getSettings().setBoolean(ConfigSettings.logEncrypted, true);
		manager.save();
		byte[] after = awaitWrite(before);

		Map<String, String> read = new PropertiesReader(settingsFile).read();
		assertEquals("FINE", read.get("LogLevel"));
		assertEquals("Second", read.get("ServerName"));
		assertEquals("true", read.get("LogEncrypted"));

		// The lines are sorted and stored encoded; the first block decodes to the first key.
		assertFalse(new String(after, StandardCharsets.ISO_8859_1).contains("LogLevel"));
		// Lines are sorted (LogEncrypted, LogLevel, ServerName) and encoded in 8-byte blocks, so
		// the first block decodes to the first 8 characters, "LogEncry".
		byte[] firstBlock = new ConfigBlockCodec().decode(Arrays.copyOf(after, 8));
		assertEquals("LogEncry", new String(firstBlock, StandardCharsets.ISO_8859_1));
	}

	/** A stop flushes the store and exits at once, so the flush returns only once the file is written. */
	@Test
	public void flushReturnsOnceTheFileIsWritten() throws Exception {
		ConfigSettings store = ConfigManager.getStore();
		store.setStringValue(ConfigSettings.logLevel, "WARNING");
		store.flush();
		assertEquals("WARNING", new PropertiesReader(settingsFile).read().get("LogLevel"));
	}

	@Test
	public void damagedFileFallsBackToItsBackup() throws Exception {
		Map<String, String> saved = new PropertiesReader(settingsFile).read();
		byte[] good = Files.readAllBytes(settingsFile.toPath());
		Files.write(backupFile.toPath(), good);
		try (RandomAccessFile raf = new RandomAccessFile(settingsFile, "rw")) {
			// Inverting all bits of byte 3 always changes it, so the trailing CRC no longer
			// matches and the reader must use the backup.
			raf.seek(3);
			raf.write(~good[3]);
		}

		Map<String, String> read = new PropertiesReader(settingsFile).read();

		assertEquals(saved, read);
		// The damaged file is rewritten from the backup byte for byte, and the backup is then
		// removed.
		assertTrue(Arrays.equals(good, Files.readAllBytes(settingsFile.toPath())));
		assertFalse(backupFile.exists());
	}

	/** A line whose carriage return is the last byte of a 256-byte read piece is read back whole. */
	@Test
	public void aLineEndingAtTheReadPieceBoundaryIsReadBack() throws Exception {
		File file = new File(programData.getRoot(), "Long.properties");
		StringBuilder value = new StringBuilder();
		// Stops at 255 characters, 8 for "LongKey=" and 247 for the value, so the carriage return
		// after them is the 256th byte.
		while (("LongKey=" + value).length() < 255) {
			value.append('v');
		}
		PropertiesWriter writer = new PropertiesWriter(file.getPath());
		try {
			writer.write(Collections.singletonMap("LongKey", value.toString()));
		} finally {
			// Stops the writer even when the write throws.
			writer.stop();
		}
		assertEquals(value.toString(), new PropertiesReader(file).read().get("LongKey"));
	}

	/**
	 * Waits until the background writer has replaced the given contents of the settings file with
	 * a whole file (trailing CRC) and removed its backup, so that reading cannot catch it half-way.
	 */
	private static byte[] awaitWrite(byte[] before) throws Exception {
		// 100 tries 100 ms apart: gives up after about 10 seconds.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			// More than 8 bytes are needed before an 8-byte trailer can be split off; fewer would
			// give a negative CRC range.
			if (settingsFile.length() > 8 && !backupFile.exists()) {
				byte[] now = Files.readAllBytes(settingsFile.toPath());
				CRC32 crc = new CRC32();
				crc.update(now, 0, now.length - 8);
				// The trailer is the CRC32 of all bytes before it, read as a big-endian long,
				// ByteBuffer's default order.
				boolean whole = crc.getValue() == ByteBuffer.wrap(now, now.length - 8, 8).getLong();
				// The backup is checked again after reading, since a new write may have started in
				// between.
				if (whole && !Arrays.equals(before, now) && !backupFile.exists()) {
					return now;
				}
			}
		}
		throw new AssertionError("the settings file was not written");
	}
}
