package com.sollavik.focus.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.zip.GZIPInputStream;

public class FileUtils {

    /** Deletes a file
     *
     * @param file      - File that needs to be deleted
     * @return          - The status of the file that is returned to the calling program
     *
     * @notes - any errors will be managed internally and will return 'true' if the file no longer exists and can perform garbage
     *              collections between delete retries withouth configuration of a timeout to allow for the filesystem change to occur
     */
    public static boolean deleteFile(File file) {
        boolean retStatus   = true;

        if(null == file)
            return retStatus;

        if(!file.exists())
        	return retStatus;

        try {
            // Success is judged by the file no longer existing, not by the return value of delete.
            for(int intCount = 0; intCount < 10; ++intCount) {
                file.delete();

                if(!file.exists()) {
                	return retStatus;
                }

                System.gc();

                try {
                    Thread.sleep( 50 * (intCount + 1) );
                }
                catch(InterruptedException ex) {
                    // if interrupted then continue...
                }
            }

            retStatus = false;
        }
        catch(Throwable e) {
            retStatus = false;
        }

        return retStatus;
    }


    // Return true if delete is successful otherwise false
    /** Deletes a file using the provided parent and filename  variables
     *
     * @param parentFolder      - The String containing the parent folder of the file to be deleted
     * @param fileToDelete      - The String containing the name of the file in the parent folder that is to be deleted
     * @return                  - The status of the file that is returned to the calling program
     *
     * @notes - simply converts the String values into File class objects and passes the File class object
     *            integer values to the delete(File) method for processing
     */
    public static boolean deleteFile(String parentFolder, String fileToDelete) {
        return deleteFile( new File(parentFolder, fileToDelete) );
    }

    public static boolean deleteFileIn(String parentFolder, String fileToDelete) {
        return deleteFile(parentFolder, fileToDelete);
    }


    // Return true if delete is successful otherwise false
    /** Deletes a file using the provided file name and location as the variable
     *
     * @param fileToDelete          - The String containing folder path and the file that is to be deleted
     * @return                      - The status of the file that is returned to the calling program
     *
     * @notes - delivers the String value into a File class object and passes that value to the
     *               delete(File) method for processing
     */
    public static boolean deleteFile(String fileToDelete) {
        return deleteFile( new File(fileToDelete) );
    }


    // Return true if move is successful otherwise false
    /** Moves a file from the srcfile location to the destfile location
     *
     * @param srcFile           - The String containing the name of the existing file that needs to be relocated
     * @param destFile          - The String containing the name of the file and the new location
     * @return                  - The status of the file that is returned to the calling program
     *
     * @notes                - converts the passed string values into File class objects and passes the objects
     *                               to the moveFile(File, File) method for processing
     */
    public static boolean moveFile(String srcFile, String destFile) {
        return moveFile( new File(srcFile), new File(destFile) );
    }

    /** Renames a file
     *
     * @param origFile      - File that needs to be moved
     * @param newFile       - There is a newly formatted name of the file given to the first file
     * @return              - The status of the file that is returned to the calling program
     *
     * @notes - any errors during this method will be managed and only return a status of 'true' when the renaming is
     *               successful and will perform up to 20 attempts with no configuration for any timeout period
     *         - if renaming keeps failing, the file is copied and the original deleted
     */
    public static boolean moveFile(File origFile, File newFile) {
        boolean response = true;
        File srcFile     = origFile;
        File destFile    = newFile;

        if(null == srcFile || null == destFile)
            return response = false;


        try {
            for(int intCounter = 0; intCounter < 20; ++intCounter) {
                try {
                    if(destFile.exists())
                        destFile.delete();
                }
                catch (Exception ex)
                {
                    // Do Nothing...
                }

                try {
                    srcFile.renameTo(destFile);
                }
                catch (Exception ex2)
                    {
                    // Do Nothing...
                }

                // Both checks are needed: the destination alone might be a leftover copy, so the
                // source must also be gone.
                if (destFile.exists() && !srcFile.exists()) {
                    return response;
                }

                System.gc();

                try {
                    Thread.sleep( 50 * (intCounter + 1) );
                }
                catch (InterruptedException ie) {
                    // if interrupted then continue...
                }
            }

            response = false;
            // After the copy succeeds the result depends on deleting the source; if that fails
            // both files remain and false is returned.
            if(copyFile(srcFile, destFile)) {
                response = deleteFile(srcFile);
            }
        }
        catch (Throwable e) {
            response = false;
        }

        return response;
    }


    /** This is a simple utility method that copies a file to another file.
     * @param src   - the file to copy
     * @param dest  - the file to write the copy to
     * @return      - true once the copy is complete
     * @throws IOException
     */
    public static boolean copyFile(File src, File dest) throws IOException {
        FileInputStream     fisFrom = null;
        FileChannel         fcFrom  = null;
        FileOutputStream    fosTo   = null;
        FileChannel         fcTo    = null;

        try {
            fisFrom = new FileInputStream( src );
            fcFrom  = fisFrom.getChannel();
            fosTo   = new FileOutputStream( dest );
            fcTo    = fosTo.getChannel();

            long size = fcFrom.size();
            long position = 0;

            while (position < size) {
                // Each transfer is capped just below 64 MiB, at 67,076,096 bytes, and transferTo
                // may move less, so the loop advances by the count actually moved until the whole
                // source size is copied.
                position += fcFrom.transferTo(position, (64 * 1024 * 1024) - (32 * 1024), fcTo);
            }

            return true;
        }
        finally {
            if(fcFrom != null) {
                fcFrom.close();
                fcFrom  = null;
            }

            if(fisFrom != null) {
                fisFrom.close();
                fisFrom = null;
            }

            if(fcTo != null) {
                fcTo.close();
                fcTo    = null;
            }

            if(fosTo != null) {
                fosTo.close();
                fosTo   = null;
            }
        }
    }

    /** Closes the stream, if any, ignoring a failure to close it. */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * Returns the byte count of the decompressed stream, or -1 if the file is missing, -2 on an
     * I/O or corrupt gzip error, and -3 on anything else.
     */
    public static long getUncompressedSize(File compressedFile) {
        InputStream iStream = null;
        try {
            long uncompressedSize = 0;
            int readResult = 0;

            byte[] readBuffer = new byte[16384];

            iStream = new GZIPInputStream(new FileInputStream(compressedFile), 32768);

            while(-1 != (readResult = iStream.read(readBuffer))) {
                uncompressedSize += readResult;
            }

            return uncompressedSize;
        }
        catch(FileNotFoundException fnfe) {
            return -1;
        }
        catch(IOException ioe) {
            return -2;
        }
        catch (Throwable ex) {
            return -3;
        }
        finally {
            if(null != iStream) {
                // Don't really care, just wanna free up the memory.
                try {
                    iStream.close();
                }
                catch (Throwable ex2) {
                    // Intentionally do nothing...
                }
                finally {
                    iStream = null;
                }
            }
        }
    }


    /**
     * Picks the largest unit the value strictly exceeds, so exactly 1,000,000 ns prints as
     * 1000.000 us, and 1,500,000 ns prints as 1.500 ms. Negative input prints the unknown text.
     */
    public static String formatDuration(long nanos) {
        if (nanos < 0L) {
            return " *unknown*";
        }

        if (nanos > (1000L * 1000L * 1000L)) {
            return String.format("%.3f s",(double)nanos / (1000.0 * 1000.0 * 1000.0));
        }

        if (nanos > (1000L * 1000L)) {
            return String.format("%.3f ms",(double)nanos / (1000.0 * 1000.0));
        }

        if (nanos > (1000L)) {
            return String.format("%.3f us",(double)nanos / (1000.0));
        }

        return nanos + " ns";
    }


    /**
     * With bUseMEGA100 the base is 1000 and units read KB, MB; otherwise 1024 with KiB, MiB. For
     * example 1,572,864 bytes at base 1024 gives 1.500 MiB. Values at or below one base unit print
     * as plain B.
     */
    public static String formatBytes(long iByteCount, boolean bUseMEGA100) {
        String prefix =  "", mult = "";
        double divisor = 1;
        double base = 1024;

        if (bUseMEGA100)
            base = 1000.0;

        if (!bUseMEGA100)
            mult = "i";

        if (iByteCount > Math.pow(base, 5)) {
            prefix = "P";
            divisor = Math.pow(base, 5);
        }
        else if (iByteCount > Math.pow(base, 4)) {
            prefix = "T";
            divisor = Math.pow(base, 4);
        }
        else if (iByteCount > Math.pow(base, 3)) {
            prefix = "G";
            divisor = Math.pow(base, 3);
        }
        else if (iByteCount > Math.pow(base, 2)) {
            prefix = "M";
            divisor = Math.pow(base, 2);
        }
        else if (iByteCount > base) {
            prefix = "K";
            divisor = base;
        }
        else {
            // Plain bytes drop the "i" so the unit never reads "iB".
            mult = "";
        }

        return String.format("%.3f %s%sB", (double)iByteCount / divisor, prefix, mult);
    }


    public static String formatRate(long iByteCount, long nanos, boolean bUseMEGA100) {
        String prefix =  "", mult = "";
        double divisor = 1;
        double base    = 1024;
        // Zero nanos divides by zero in floating point, giving Infinity or NaN rather than an
        // exception, and that prints in the P unit row or as NaN B/s.
        double bytesPerSec = iByteCount/((double)nanos/1000/1000/1000);

        if (bUseMEGA100)
            base = 1000.0;

        if (!bUseMEGA100)
            mult = "i";

        if (bytesPerSec > Math.pow(base, 5)) {
            prefix = "P";
            divisor = Math.pow(base, 5);
        }
        else if (bytesPerSec > Math.pow(base, 4)) {
            prefix = "T";
            divisor = Math.pow(base, 4);
        }
        else if (bytesPerSec > Math.pow(base, 3)) {
            prefix = "G";
            divisor = Math.pow(base, 3);
        }
        else if (bytesPerSec > Math.pow(base, 2)) {
            prefix = "M";
            divisor = Math.pow(base, 2);
        }
        else if (bytesPerSec > base) {
            prefix = "K";
            divisor = base;
        }
        else {
            mult = "";
        }

        return String.format("%.3f %s%sB/s", bytesPerSec / divisor, prefix, mult);
    }


    /**
     * Returns the byte order mark for the named encoding as a one-character string decoded in that
     * same encoding, or null for any other name. The name is matched ignoring case; a null name
     * throws.
     */
    public static String decodeBom(String encoding) throws UnsupportedEncodingException {
        final int bomBytes2 = 2;
        final int bomBytes3 = 3;
        final int bomBytes4 = 4;

        if ("UTF-8".equals(encoding.toUpperCase())) {
            // Return the UTF BOM or null
            final byte[] bom = new byte[bomBytes3];
            bom[0] = (byte)0xEF;
            bom[1] = (byte)0xBB;
            bom[2] = (byte)0xBF;
            return new String(bom, encoding.toUpperCase());

        } else if ("UTF-16BE".equals(encoding.toUpperCase())) {
            // Return the UTF BOM or null
            final byte[] bom = new byte[bomBytes2];
            bom[0] = (byte)0xFE;
            bom[1] = (byte)0xFF;
            return new String(bom, encoding.toUpperCase());

        } else if ("UTF-16LE".equals(encoding.toUpperCase())) {
            // Return the UTF BOM or null
            final byte[] bom = new byte[bomBytes2];
            bom[0] = (byte)0xFF;
            bom[1] = (byte)0xFE;
            return new String(bom, encoding.toUpperCase());

        } else if ("UTF-32BE".equals(encoding.toUpperCase())) {
            // Return the UTF BOM or null
            final byte[] bom = new byte[bomBytes4];
            bom[0] = (byte)0x00;
            bom[1] = (byte)0x00;
            bom[2] = (byte)0xFE;
            bom[3] = (byte)0xFF;
            return new String(bom, encoding.toUpperCase());

        } else if ("UTF-32LE".equals(encoding.toUpperCase())) {
            // Return the UTF BOM or null
            final byte[] bom = new byte[bomBytes4];
            bom[0] = (byte)0xFF;
            bom[1] = (byte)0xFE;
            bom[2] = (byte)0x00;
            bom[3] = (byte)0x00;
            return new String(bom, encoding.toUpperCase());
        }

        return null;
    }
}
