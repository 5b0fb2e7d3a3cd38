/*
 * Passes byte chunks from callers to a background thread that writes and flushes each chunk to the
 * output stream in order. write adds a chunk to a bounded deque and blocks while it is full. run
 * takes chunks until it is interrupted or asked to stop. close interrupts the thread and waits for
 * run to end. An IOException from the writing thread is kept and rethrown by a later write or
 * close.
 */
package com.sollavik.focus.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class AsyncStreamWriter extends Thread
{
    private OutputStream out = null;
    private int queueDepth = 100;
    private BlockingDeque<byte[]> jobQueue = null;
    /**
     * run notifies this monitor once isFinished is set, which wakes close and finish early from
     * their timed waits.
     */
    private Object notificationLock = new Object();
    private volatile boolean isFinished = false;
    private volatile boolean isStopRequested = false;
    /**
     * Holds the most recent IOException from writing or flushing; a later failure replaces an
     * earlier one.
     */
    private IOException exception = null;

    public AsyncStreamWriter(OutputStream out, int queueDepth)
    {
        this.out = out;
        this.queueDepth = queueDepth;
        initialize();
    }

    private void initialize()
    {
        super.setName("AsyncWriter-Thread");
        // LinkedBlockingDeque rejects a capacity of zero or less with an IllegalArgumentException.
        jobQueue = new LinkedBlockingDeque<>(queueDepth);
    }

    public void write(byte[] data) throws IOException, InterruptedException
    {
        if (exception != null)
        {
            throw exception;
        }

        // After requestStop the chunk is not queued, and write returns without an error.
        if (!isStopRequested)
        {
            // Blocks while queueDepth chunks are waiting, and throws InterruptedException if the
            // caller is interrupted during that wait.
            jobQueue.putLast(data);
        }
        
        // A failure recorded while the caller was blocked is reported now rather than on the next
        // call.
        if (exception != null)
        {
            throw exception;
        }
    }

    public void close() throws IOException
    {
        // The interrupt makes the next or current takeFirst fail, so run leaves its loop and
        // chunks still queued are not written.
        super.interrupt();

        if (exception != null)
        {
            throw exception;
        }
        
        super.interrupt();
        
        // Polls every 100 ms rather than waiting once, because notifyAll can come before this wait
        // starts. The thread must have been started, or this loop never ends.
        while (isFinished == false)
        {
            synchronized (notificationLock)
            {
                try
                {
                    notificationLock.wait(100);
                }
                catch (InterruptedException ix)
                {
                }
            }
        }

        try
        {
            jobQueue.clear();
        }
        catch (Throwable t)
        {
        }
        jobQueue = null;
        System.gc();

        if (exception != null)
        {
            throw exception;
        }
    }

    /**
     * Stops at once, dropping chunks not yet written.
     */
    public void abort() throws IOException
    {
        close();
    }

    /**
     * Waits until every queued chunk has been taken by the thread, then closes; the chunk being
     * written at that moment still completes, since the interrupt only ends the next take.
     */
    public void finish() throws IOException
    {
        // Also stops once the thread has ended, because nothing would empty the queue after that.
        while (!jobQueue.isEmpty() && !isFinished)
        {
            synchronized (notificationLock)
            {
                try
                {
                    notificationLock.wait(10);
                }
                catch (InterruptedException ix)
                {
                }
            }
        }
        close();
    }

    public boolean isFinished()
    {
        return isFinished;
    }

    public void requestStop()
    {
        isStopRequested = true;
        super.interrupt();
    }

    public void run()
    {
        // requestStop ends the loop before the next take, and its interrupt wakes a take that is
        // waiting.
        while (!isStopRequested)
        {
            byte[] data = null;
            
            try
            {
                data = jobQueue.takeFirst();
            }
            catch (InterruptedException ix)
            {
            }
            
            // data is null only when takeFirst was interrupted, so any interrupt ends the loop.
            if (data == null)
            {
                break;
            }
            
            if (out != null)
            {
                try
                {
                    out.write(data);
                    out.flush();
                }
                catch (IOException x)
                {
                    // The loop goes on with the next chunk, and the failure surfaces on the
                    // caller's side.
                    exception = x;
                }
            }
        }
        
        if (out != null)
        {
            try
            {
                out.flush();
            }
            catch (IOException x)
            {
                exception = x;
            }
        }
        
        // It is set before notifying, so close and finish see it when they wake and check their
        // loop conditions.
        isFinished = true;
        
        synchronized (notificationLock)
        {
            notificationLock.notifyAll();
        }
    }
}
