/*
 * Sends and receives DhcpPacket objects over UDP. sendPacket serializes the packet with toBytes
 * and sends it to the packet's own address and port. receivePacket reads one datagram and parses
 * it into the caller's packet. Both methods are synchronized on the socket.
 */
package com.sollavik.focus.common.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/** A class to represent a UDP sockets for sending and receiving DHCP packets
 */

public class DhcpSocket extends DatagramSocket {
    /**
     * Size of the receive buffer; a longer datagram is truncated by receive.
     */
    protected static int packetSize = 1500;

    private int        timeout = 3000;

    /** Create an unbound socket
     */
    public DhcpSocket() throws SocketException {
        super((SocketAddress)null);
    }

    /** Send a DHCP packet to the packet's address and port
     */
    public synchronized void sendPacket(DhcpPacket packet) throws IOException {
        byte[]             outBuffer = new byte[packetSize];
        byte[]             data = packet.toBytes();
        InetAddress        target = null;

        try {
            target = InetAddress.getByName(packet.getAddressString());
        }
        catch(UnknownHostException ex) {
            ;
        }

        DatagramPacket out = new DatagramPacket(data, data.length,
                                                target, packet.getPort());

        send(out);
    }

    public synchronized boolean receivePacket(DhcpPacket packet) {
        try {
            DatagramPacket in   = new DatagramPacket(new byte[packetSize], packetSize);

            receive(in);
            // The whole buffer is passed, not just in.getLength() bytes. fromBytes reads only the
            // 236-byte header and 312 option bytes, so trailing zeros are ignored.
            packet.fromBytes(in.getData());
            return true;
        } catch(IOException ex) {
            // Any IOException from receive or parsing is reported as false rather than thrown.
            return false;
        }
    }

}
