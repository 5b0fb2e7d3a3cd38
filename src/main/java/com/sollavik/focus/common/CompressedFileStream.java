/*
 * Wraps the inherited input or output stream in a deflate or gzip filter, chosen by a numeric
 * algorithm code and a direction flag, then hands the pair to the inherited processStreams.
 * Algorithm 0 does nothing, 1 and 3 use the deflate streams, 2 uses gzip with the inherited buffer
 * size, and any other value throws. Decompression wraps only the input and compression wraps only
 * the output, so the other side passes through unchanged.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.util.FileStreamProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decorator which can compress or decompress any input.
 *
 */
public class CompressedFileStream
  extends FileStreamProcessor {

  private boolean decompressing;
  private short compressionAlgorithm;

  public CompressedFileStream(File file, boolean decompress, short compressionAlgorithm)
    throws FileNotFoundException {
    super(file);
    this.decompressing = decompress;
    this.compressionAlgorithm = compressionAlgorithm;
  }

  @Override
  protected void processFile() throws Exception {
    InputStream input = null;
    OutputStream output = null;

    try {
      // With code 0 the method returns before anything is wrapped or processed, and the finally
      // block then finds both locals null and closes nothing.
      if (compressionAlgorithm == 0) {
        // no compression specified;
        return;
      }

      if ((compressionAlgorithm == 1)
          || (compressionAlgorithm == 3)) {
        if (decompressing) {
          input = new InflaterInputStream(inputStream);
          output = outputStream;
        }
        else {
          input = inputStream;
          output = new DeflaterOutputStream(outputStream);
        }
      }
      else if (compressionAlgorithm == 2) {
        if (decompressing) {
          input = new GZIPInputStream(inputStream, bufferSize);
          output = outputStream;
        }
        else {
          input = inputStream;
          output = new GZIPOutputStream(outputStream, bufferSize);
        }
      }
      else {
        throw new Exception("Unsupported compression algorithm: " + compressionAlgorithm);
      }

      processStreams(input, output);
      // Closing here, not only in finally, lets an exception from writing the compressed trailer
      // reach the caller. Nulling the local stops the finally block from closing it a second time.
      output.close();
      output = null;
    }
    finally {
      // The output is closed first so the deflater or gzip trailer is flushed. Exceptions from
      // close here are swallowed; a normal run has already closed the output above.
      try {
        if (output != null) {
          output.close();
        }
      }
      catch (Throwable t1) {
      }
      // prevent double-close.
      output = null;

      try {
        if (input != null) {
          input.close();
        }
      }
      catch (Throwable t1) {
      }
      // prevent double-close.
      input = null;
    }
  }
}
