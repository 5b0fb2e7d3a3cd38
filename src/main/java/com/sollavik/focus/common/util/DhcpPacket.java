package com.sollavik.focus.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** A class to encapsulate a DHCP query and return reply
 */
public class DhcpPacket {

    /**
     * Fields are kept in the order toBytes and fromBytes read and write them, which is the fixed
     * DHCP header layout of 236 bytes before the options.
     */
    private byte            op;     /* the op code */
    private byte            htype;  /* Hardware address type, 1 is 10Mb ethernet */
    private byte            hlen;   /* Hardware address length */
    private byte            hops;   /* used by relays */
    private int             xid;    /* transaction ID */
    private short           secs;   /* seconds since boot began */
    private short           flags;  /* flags */
    private byte[]          ciaddr = new byte[4]; /* client IP */
    private byte[]          yiaddr = new byte[4]; /* 'your' IP address */
    private byte[]          siaddr = new byte[4]; /* server IP address */
    private byte[]          giaddr = new byte[4]; /* Gateway IP address */
    private byte[]          chaddr = new byte[16]; /* client hardware address */
    private byte[]          sname = new byte[64]; /* server host name */
    private byte[]          file = new byte[128]; /* boot file name */
    private DhcpOptions     options = null;     /* optional parameters */
    private int             port;       /* source or destination port */
    private InetAddress     address;    /* source or destination address */

    public     static InetAddress broadcastAddress = null;

    static {
        if(broadcastAddress == null)
            try {
                broadcastAddress = InetAddress.getByName("255.255.255.255");
            } catch(UnknownHostException e) {
                ;
            }
    }

    /** A constructor for creating a default packet
     */
    public DhcpPacket() {
        initOptions();
        address = broadcastAddress;
        port    = 67;
    }

    private void initOptions() {
        options = new DhcpOptions();
    }

    /** Convert the packet into an array of bytes
     */
    public synchronized byte[] toBytes() {
        // Output is always 236 header bytes plus 312 option bytes, 548 in total, whatever the
        // option contents.
        ByteArrayOutputStream   bs = new ByteArrayOutputStream();
        DataOutputStream        ds = new DataOutputStream(bs);
        try {
            ds.writeByte(op);
            ds.writeByte(htype);
            ds.writeByte(hlen);
            ds.writeByte(hops);
            ds.writeInt(xid);
            ds.writeShort(secs);
            ds.writeShort(flags);
            ds.write(ciaddr,    0, 4);
            ds.write(yiaddr,    0, 4);
            ds.write(siaddr,    0, 4);
            ds.write(giaddr,    0, 4);
            ds.write(chaddr,    0, 16);
            ds.write(sname,     0, 64);
            ds.write(file,      0, 128);
            final byte[] x = new byte[312];
            // Options are created lazily here so a packet whose options were never set still
            // encodes the magic cookie and end marker.
            if (options == null) {
                initOptions();
            }
            ds.write(options.toBytes(), 0, 312);
        } catch (IOException e) {}
        return bs.toByteArray();
    }

    /** Parse a byte array into a DHCP packet
     */
    public synchronized DhcpPacket fromBytes(byte[] bytes) {
        ByteArrayInputStream    bs = new ByteArrayInputStream(bytes, 0, bytes.length);
        DataInputStream         ds = new DataInputStream(bs);

        try {
             op      = ds.readByte();
             htype   = ds.readByte();
             hlen    = ds.readByte();
             hops    = ds.readByte();
             xid     = ds.readInt();
             secs    = ds.readShort();
             flags   = ds.readShort();
             ds.readFully(ciaddr,    0, 4);
             ds.readFully(yiaddr,    0, 4);
             ds.readFully(siaddr,    0, 4);
             ds.readFully(giaddr,    0, 4);
             ds.readFully(chaddr,    0, 16);
             ds.readFully(sname,     0, 64);
             ds.readFully(file,      0, 128);
             // The option area is read as up to 312 bytes, matching what toBytes writes; a shorter
             // one is padded with zeros, and a longer buffer, such as a 1500 byte receive buffer,
             // has its tail ignored.
             final byte[] x = new byte[312];
             ds.read(x, 0, 312);
             if (options == null) {
                 initOptions();
             }
             options.parse(x);
        } catch (IOException e) {
            throw new IllegalArgumentException("DHCP packet shorter than its 236 byte header", e);
        }
        return this;
    }

    public void setOp(byte o) { op = o; }
    public void setHtype(byte ht) { htype = ht; }
    public void setHops(byte h) { hops = h; }
    public void setXid(int x) { xid = x; }
    public void setSecs(short s) { secs = s; }
    public void setFlags(short f) { flags = f; }
    /**
     * The array is stored as given, not copied; toBytes still writes exactly 4 bytes from it, so
     * it must hold at least 4.
     */
    public void setCiaddr(byte[] ci) { ciaddr = ci; }
    public byte[] getServerAddress() { return siaddr; }
    public int getPort() { return port; }
    public String getAddressString() {
        if(address == null) {
            return null;
        } else {
            return address.getHostAddress();
        }
    }
    /**
     * Unlike getOption this does not create options lazily, but the constructor always has already
     * done so.
     */
    public void setOption(int code, byte[] value) {
        options.putOption((byte)code, value);
    }
    /**
     * The code is narrowed to a byte, so only 0 to 255 are distinct; 256 maps to 0.
     */
    public byte[] getOption(int code) {
        if (options == null) {
            initOptions();
        }
        return options.getData((byte)code);
    }
}
