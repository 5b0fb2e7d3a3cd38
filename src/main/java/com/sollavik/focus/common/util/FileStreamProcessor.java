package com.sollavik.focus.common.util;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Base of the transforms that rewrite a file in place (compression, encryption): a subclass reads
 * inputStream (the file) and writes outputStream (a temporary file beside it); when it succeeds,
 * the temporary file replaces the original.
 */
public abstract class FileStreamProcessor
{
    protected static final int bufferSize = 32768;

    protected InputStream inputStream;
    protected OutputStream outputStream;
    private final File file;
    private final File tempFile;

    public FileStreamProcessor(File file) throws FileNotFoundException
    {
        this.file = file;
        // The temporary file sits beside the original, so the move stays within one directory. An
        // existing file with this name is overwritten.
        this.tempFile = new File(file.getPath() + ".tmp");
        inputStream = new BufferedInputStream(new FileInputStream(file), bufferSize);
        outputStream = new BufferedOutputStream(new FileOutputStream(tempFile), bufferSize);
    }

    /**
     * Reads inputStream and writes the transformed data to outputStream.
     */
    protected abstract void processFile() throws Exception;

    /**
     * Runs the transform and replaces the file with its result.
     *
     * @return true if the file now holds the transformed data; false leaves it unchanged
     */
    public boolean process()
    {
        boolean done = false;
        try
        {
            processFile();
            done = true;
        }
        catch (Exception e)
        {
            Logger.log(Level.FINE, "Unable to process " + file.getName() + ": " + e.getMessage());
        }
        finally
        {
            // Both streams are closed before the move, so buffered output reaches the temporary
            // file and the original is no longer held open.
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(outputStream);
        }
        try
        {
            if (done)
            {
                Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e)
        {
            Logger.log(Level.FINE, "Unable to replace " + file.getName() + ": " + e.getMessage());
            done = false;
        }
        // Runs in every case. After a successful move there is nothing left to delete; after a
        // failure it removes the partial output.
        tempFile.delete();
        return done;
    }

    /**
     * Copies all of in to out, then flushes out.
     */
    protected void processStreams(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[bufferSize];
        int n;
        while (-1 != (n = in.read(buffer)))
        {
            out.write(buffer, 0, n);
        }
        // Only flushes; process closes both streams.
        out.flush();
    }
}
