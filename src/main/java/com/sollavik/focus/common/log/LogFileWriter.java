/*
 * Appends formatted log records to a file. They are written as UTF-8 text or, when the
 * logEncrypted setting is true, as 8-byte blocks run through ConfigBlockCodec. The file is opened
 * in append mode and gets a three-line banner only when it is empty or absent. Output is buffered
 * without auto-flush, so nothing reaches disk until flush or close is called.
 */
package com.sollavik.focus.common.log;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.crypto.ConfigBlockCodec;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

public class LogFileWriter
{
  private PrintStream outputStream;
  private boolean logEncrypted = false;

  public LogFileWriter(String logFileName)
    throws IOException
  {
    init(logFileName);
  }

  private void writeHeader()
    throws IOException
  {
    write("=========================\r\n");
    write(getLogCopyrightStatement() + "\r\n");
    write("=========================\r\n");
  }

  private String getLogCopyrightStatement()
  {
    String textStatement = null;

    if (AppEnvironment.isDirectorCore())
    {
      textStatement = AppEnvironment.getPdsName() + " " + AppEnvironment.getInstance().getFullVersion() + " ";
    }
    else if (AppEnvironment.isListenerCore())
    {
      textStatement = AppEnvironment.getPdhName() + " " + AppEnvironment.getInstance().getFullVersion() + " ";
    }
    else
    {
      textStatement = "";
    }

    textStatement += AppEnvironment.getCommonText("LogCopyrightStatement");

    return textStatement;
  }

  private void init(String logFileName)
    throws IOException
  {
    // A missing logEncrypted key leaves plaintext logging on. Any other failure reading the store
    // asks AppEnvironment to shut down, and setup still goes on to open the file.
    try
    {
      logEncrypted = ConfigManager.getStore().getBoolean(ConfigSettings.logEncrypted);
    }
    catch (ConfigKeyException e)
    {
    }
    catch (Throwable t)
    {
      AppEnvironment.shutdown(false);
    }

    File logFile = new File(logFileName);
    // File.length returns 0 for a file that does not exist, so a new file also gets the header.
    if (logFile.length() == 0L)
    {
      outputStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFileName, true)), false);
      // The header goes through write(String), so it is encrypted as well when logEncrypted is
      // set.
      writeHeader();
    }
    else
    {
      outputStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFileName, true)), false);
    }
  }

  public void write(LogRecord rec)
    throws IOException
  {
    String msg = rec.outputRecord();

    write(msg);
  }

  private void write(String msg)
    throws IOException
  {
    // The encrypted path takes bytes in the platform default charset; the plain path uses UTF-8.
    if (logEncrypted)
      writeEncrypted(msg.getBytes());
    else
      this.outputStream.write(msg.getBytes("utf-8"));
  }

  // Encodes the data in 8-byte blocks; the last block is zero-padded.
  private void writeEncrypted(byte[] clearBuffer)
    throws IOException
  {
    ConfigBlockCodec cbc = new ConfigBlockCodec();
    byte[] decodeSrc = new byte[8];
    ByteArrayInputStream bais = new ByteArrayInputStream(clearBuffer);
    while (-1 != bais.read(decodeSrc))
    {
      outputStream.write(cbc.encodeBlock(decodeSrc));
      // Clearing after each block means a short final read leaves zeros, not bytes from the
      // previous block. A 20-byte message yields three blocks, the last holding 4 message bytes
      // and 4 zeros. An empty message writes nothing.
      Arrays.fill(decodeSrc, (byte)0);
    }
  }

  public void flush()
  {
    this.outputStream.flush();
  }

  public void close()
  {
    this.outputStream.close();
  }

  @SuppressWarnings("deprecation")
  protected void finalize()
  {
    if (outputStream != null)
    {
      close();
    }
  }
}
