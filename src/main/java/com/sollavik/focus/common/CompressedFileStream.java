package com.sollavik.focus.common;

import com.sollavik.focus.common.util.StreamTransform;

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
  extends StreamTransform {

  private boolean decompressing;
  private short compressionAlgorithm;

  public CompressedFileStream(File file, boolean decompress, short compressionAlgorithm)
    throws FileNotFoundException {
    super(file);
    this.decompressing = decompress;
    this.compressionAlgorithm = compressionAlgorithm;
  }

  @Override
  protected void runTransform() throws Exception {
    InputStream input2 = null;
    OutputStream output2 = null;

    try {
      // Returning here leaves input and output untouched; nothing is copied for algorithm 0.
      if (compressionAlgorithm == 0) {
        // no compression specified;
        return;
      }

      // Algorithms 1 and 3 both use zlib deflate, while 2 uses gzip framing; the two formats
      // cannot read each other's data.
      if ((compressionAlgorithm == 1)
          || (compressionAlgorithm == 3)) {
        if (decompressing) {
          input2 = new InflaterInputStream(input);
          output2 = output;
        }
        else {
          input2 = input;
          output2 = new DeflaterOutputStream(output);
        }
      }
      else if (compressionAlgorithm == 2) {
        if (decompressing) {
          input2 = new GZIPInputStream(input, bufferSize);
          output2 = output;
        }
        else {
          input2 = input;
          output2 = new GZIPOutputStream(output, bufferSize);
        }
      }
      else {
        // Any other value fails before any stream is wrapped, so the finally block has nothing to
        // close.
        throw new Exception("Unsupported compression algorithm: " + compressionAlgorithm);
      }

      copyStream(input2, output2);
    }
    finally {
      // The output is closed first so the deflater or gzip trailer is flushed. Exceptions from
      // close are swallowed, so a failed final write goes unreported.
      try {
        if (output2 != null) {
          output2.close();
        }
      }
      catch (Throwable t1) {
      }
      // prevent double-close.
      output2 = null;

      // Closing the wrapper also closes the base stream it wraps; with algorithm 0 both variables
      // stay null and nothing is closed here.
      try {
        if (input2 != null) {
          input2.close();
        }
      }
      catch (Throwable t1) {
      }
      // prevent double-close.
      input2 = null;
    }
  }
}
