/*
 * Collects byte arrays into one growing array. Each append copies the old contents and the new
 * bytes into a fresh array, so getBuf returns every byte in append order.
 */
package com.sollavik.focus.common.util;

import com.sollavik.focus.exceptions.BufferException;

public class ByteAccumulator
{
    private byte[] data = null;

    public ByteAccumulator()
    {
        data = new byte[0];
    }

    public void append(byte[] add)
    {
        // An empty array leaves data unchanged, and a null array throws NullPointerException when
        // its length is read.
        if (add.length > 0)
        {   
            byte[] tmp = new byte[data.length + add.length];
            System.arraycopy(data, 0, tmp, 0, data.length);
            System.arraycopy(add, 0, tmp, data.length, add.length);
            data = tmp;
        }
    }

    public void append(String add) throws BufferException
    {
        if (add == null)
        {
            throw new BufferException("Incoming string is null.");
        }
        // getBytes uses the platform default charset.
        this.append(add.getBytes());
    }

    /* The names CollectRandomCanvas calls by reflection, as on its other seed buffer. */

    public void addToBuf(byte[] add) { append(add); }

    /**
     * Returns the internal array itself rather than a copy.
     */
    public byte[] getBuf() { return data; }
}
