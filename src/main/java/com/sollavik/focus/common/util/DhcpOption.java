/*
 * Holds one DHCP option's code, one-byte length and data, plus the DhcpOptions collection that
 * created it.
 */
package com.sollavik.focus.common.util;

class DhcpOption {
    protected byte   code;
    protected byte   length;
    protected byte[] data;

    final DhcpOptions owner;

    public DhcpOption (DhcpOptions own, byte c, byte l, byte[] d) {
        owner = own;
        code = c;
        length = l;
        data = d;
    }
}
