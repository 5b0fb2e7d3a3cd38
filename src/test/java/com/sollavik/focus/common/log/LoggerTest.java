/*
 * Installs the settings once per class. Before each test, points the log folder at a new per-test
 * folder, sets the level to INFO and sets both size limits to 1. Each test logs through Logger,
 * then reads the newest file that FileHandler.findLatestLog names.
 */
package com.sollavik.focus.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logger writes records at or above the LogLevel setting into the LogDirectory setting, and starts
 * a new file past LogFileSize.
 */
public class LoggerTest
{
  @ClassRule
  public static TemporaryFolder programData = new TemporaryFolder();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File logDir;

  @BeforeClass
  public static void installSettings() throws Exception
  {
    // Must run before configure, which writes its values through ConfigManager.getStore.
    TestProgramData.install(programData.getRoot());
  }

  @Before
  public void configure() throws Exception
  {
    // tmp is a per-test rule, so each test logs into an empty folder of its own.
    logDir = tmp.newFolder("logs");
    ConfigSettings settings = ConfigManager.getStore();
    settings.setStringValue(ConfigSettings.logDirectory, logDir.getPath());
    settings.setStringValue(ConfigSettings.logLevel, "INFO");
    // These are the smallest limits. The 1100-character record in startsNewFilePastFileSize is
    // expected to go past them.
    settings.setIntOption(ConfigSettings.logFileSize, 1);
    settings.setIntOption(ConfigSettings.logTotalSize, 1);
  }

  @Test
  public void writesAtConfiguredLevelAndDropsBelow() throws Exception
  {
    Logger.log(Level.INFO, "kept line");
    Logger.log(Level.FINE, "dropped line");
    Logger.log(Level.SEVERE, "severe line", new IllegalStateException("cause"));

    String latest = FileHandler.findLatestLog();
    assertNotNull(latest);
    // Comparing canonical files keeps a relative or linked temp path from failing a match on the
    // same folder.
    assertEquals(logDir.getCanonicalFile(), new File(latest).getCanonicalFile().getParentFile());
    String text = new String(Files.readAllBytes(new File(latest).toPath()), "utf-8");
    // The message follows a space after the record's prefix, and the line ends in CRLF.
    assertTrue(text.contains(" kept line\r\n"));
    assertFalse(text.contains("dropped line"));
    // The throwable's text starts on the line right after the message.
    assertTrue(text.contains("severe line\r\njava.lang.IllegalStateException: cause"));
  }

  @Test
  public void startsNewFilePastFileSize() throws Exception
  {
    char[] big = new char[1100];
    java.util.Arrays.fill(big, 'x');
    Logger.log(Level.INFO, new String(big));
    String first = FileHandler.findLatestLog();
    Thread.sleep(5);
    Logger.log(Level.INFO, "next line");

    String second = FileHandler.findLatestLog();
    // The record after the large one is expected in a new file, which is now the latest.
    assertFalse(first.equals(second));
    assertTrue(new String(Files.readAllBytes(new File(second).toPath()), "utf-8").contains("next line"));
  }
}
