package com.sollavik.focus.common.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.EncryptedStream;

/**
 * The job's own print data, read from its data file in the print job directory: the file is
 * decrypted with the job's password and then decompressed, by the job's encryption and
 * compression types (the same decoding openJobDataStream applies to data from a remote listener).
 */
public class DocumentDataInputStream extends FilterInputStream
{
    public DocumentDataInputStream(DocumentInfo doc) throws Exception
    {
        super(open(doc));
    }

    private static InputStream open(DocumentInfo doc) throws Exception
    {
        InputStream in = new BufferedInputStream(new FileInputStream(doc.getDataFile()), 32768);
        // Decryption wraps the file stream first, so any decompression below reads decrypted
        // bytes.
        if (doc.encryptionType != 0)
        {
            in = new EncryptedStream(in, null, doc.getEncryptionPassword(), false, doc.encryptionType).openInputStream();
        }
        // Types 1 and 3 both inflate zlib data, and type 2 is gzip. Any other value returns the
        // decrypted bytes unchanged.
        if (doc.compressionType == 1 || doc.compressionType == 3)
        {
            in = new InflaterInputStream(in);
        }
        else if (doc.compressionType == 2)
        {
            in = new GZIPInputStream(in, 32768);
        }
        return in;
    }
}
