/*
 * Calls AddressValidator's static checks with fixed literal inputs. isInvalidField takes the
 * settings field name along with the value, so the same text can pass in one field and fail in
 * another. The gateway checks compare the network parts under a mask, and computeBroadcast sets
 * the host bits.
 */
package com.sollavik.focus.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fixed-IP rules: dotted-quad syntax, contiguous netmasks, the gateway inside the address's
 * subnet, and the subnet's broadcast address.
 */
public class AddressValidatorTest
{
    @Test
    public void addressesNeedFourOctetsInRange()
    {
        // A valid address parses to its four octets as ints.
        assertArrayEquals(new int[] { 192, 168, 1, 20 }, AddressValidator.parseAddress("192.168.1.20"));
        assertTrue(AddressValidator.isValidAddress("10.0.0.1"));
        assertFalse(AddressValidator.isValidAddress("10.0.0"));
        assertFalse(AddressValidator.isValidAddress("10.0.0.1.5"));
        assertFalse(AddressValidator.isValidAddress("10.0.0.256"));
        assertFalse(AddressValidator.isValidAddress("10..0.1"));
        // Too few or too many parts, an octet above 255, an empty or negative part, a host name
        // and null are all rejected.
        assertFalse(AddressValidator.isValidAddress("10.0.0.-1"));
        assertFalse(AddressValidator.isValidAddress("printer.local"));
        assertFalse(AddressValidator.isValidAddress(null));
        // The all-zero address is rejected as a fixed address.
        assertTrue(AddressValidator.isInvalidField("FixedIPAddress", "0.0.0.0"));
        assertFalse(AddressValidator.isInvalid("FixedIPGateway", "192.168.1.1"));
    }

    @Test
    public void netmasksMustBeContiguous()
    {
        assertFalse(AddressValidator.isInvalidField("FixedIPNetmask", "255.255.255.0"));
        assertFalse(AddressValidator.isInvalidField("FixedIPNetmask", "255.255.240.0"));
        assertFalse(AddressValidator.isInvalidField("FixedIPNetmask", "255.255.255.255"));
        assertTrue(AddressValidator.isInvalidField("FixedIPNetmask", "255.0.255.0"));
        assertTrue(AddressValidator.isInvalidField("FixedIPNetmask", "255.255.255.1"));
        // The all-zero mask is rejected, although it has no one-bit after a zero.
        assertTrue(AddressValidator.isInvalidField("FixedIPNetmask", "0.0.0.0"));
        // The same value is a valid address in any other field.
        assertFalse(AddressValidator.isInvalidField("FixedIPDNS1", "255.0.255.0"));
    }

    @Test
    public void gatewayMustLieInTheSubnet()
    {
        assertTrue(AddressValidator.isGatewayInSubnet("192.168.1.20", "255.255.255.0", "192.168.1.1"));
        assertFalse(AddressValidator.isGatewayInSubnet("192.168.1.20", "255.255.255.0", "192.168.2.1"));
        assertTrue(AddressValidator.isGatewayReachable("10.1.2.3", "255.0.0.0", "10.200.0.1"));
        assertFalse(AddressValidator.isReachable("10.1.2.3", "255.255.0.0", "10.200.0.1"));
        assertFalse(AddressValidator.isReachable("10.1.2.3", "255.255.0.0", "bad"));
    }

    @Test
    public void broadcastFillsTheHostBits()
    {
        assertEquals("192.168.1.255", AddressValidator.computeBroadcast("192.168.1.20", "255.255.255.0"));
        assertEquals("10.15.255.255", AddressValidator.computeBroadcast("10.3.4.5", "255.240.0.0"));
        // An all-ones mask leaves no host bits, so the broadcast is the address itself.
        assertEquals("172.16.5.7", AddressValidator.computeBroadcast("172.16.5.7", "255.255.255.255"));
        // An address with three octets gives null.
        assertNull(AddressValidator.computeBroadcast("172.16.5", "255.255.0.0"));
    }
}
