package com.sollavik.focus.common.util;

import java.util.Hashtable;
import java.util.Iterator;

/** Class to encapsulate a collection of default DHCP options
 */

public class DhcpOptions {
    private Hashtable<Byte, DhcpOption> options = null;

    public DhcpOptions() {
         options = new Hashtable<Byte, DhcpOption>();
    }

    public boolean hasOption(byte code) {
        return options.containsKey(code);
    }

    public byte[] getData(byte code) {
        if (hasOption(code)) {
            return options.get(code).data;
        } else {
            return null;
        }
    }

    /**
     * Length is stored as a byte, so data longer than 255 bytes wraps; a null data array throws.
     */
    public void putOption(byte code, byte[] data) {
        options.put(code, new DhcpOption(this, code, (byte)data.length, data));
    }

    private byte[] copyBytes(int length, int start, byte[] buf) {
        final byte[] rval = new byte[length];
        for (int i = 0; i < length; i++) {
            rval[i] = buf[start + i];
        }
        return rval;
    }

    /**
     * Parsing starts after the 4-byte magic cookie, which is not checked, and stops at the 255 end
     * marker, at the end of the buffer, or when a length runs past the end. Pad bytes of 0 are
     * skipped.
     */
    public void parse(byte[] buf) {
        int i = 4;
        while (i < buf.length && buf[i] != (byte)255) {
            byte code = buf[i++];
            if (code == 0) {
                continue;
            }
            if (i >= buf.length) {
                break;
            }
            final int length = buf[i++] & 0xFF;
            if (length > buf.length - i) {
                break;
            }
            putOption(code, copyBytes(length, i, buf));
            i += length;
        }
    }

    /**
     * Options are written in Hashtable order, not by code, and all options must fit in 307 bytes
     * after the cookie and before the end marker, or the array index overflows.
     */
    public byte[] toBytes() {
        final byte[] buf = new byte[312];
        //  set up magic cookie
        buf[0] = 0x63;              /* '0x63825363' magic cookie */
        buf[1] = (byte)0x82;
        buf[2] = (byte)0x53;
        buf[3] = 0x63;

        int i = 4;
        Iterator<DhcpOption> it = options.values().iterator();
        while (it.hasNext()) {
            final DhcpOption o = it.next();
            buf[i++] = o.code;
            buf[i++] = o.length;
            for (int j = 0; j < (o.length & 0xFF); j++)
                buf[i++] = o.data[j];
        }
        buf[i] = (byte)255; /* end option */
        return buf;
        
    }
}
