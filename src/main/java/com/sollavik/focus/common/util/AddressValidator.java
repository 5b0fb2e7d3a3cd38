package com.sollavik.focus.common.util;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

/**
 * Dotted-quad IPv4 address arithmetic for the fixed-IP settings: validation, subnet and broadcast
 * computation, plus the resolver's DNS servers and the hardware (MAC) key.
 */
public class AddressValidator
{
    /**
     * True for exactly four dot-separated decimal parts, each 0 to 255.
     */
    public static boolean isValidAddress(String address)
    {
        return parseAddress(address) != null;
    }

    /**
     * The four octets of a valid address, or null when the address is not valid.
     */
    public static int[] parseAddress(String address)
    {
        if (address == null)
        {
            return null;
        }
        int[] octets = new int[4];
        int count = 0;
        DelimitedTokenizer tok = new DelimitedTokenizer(".", address.trim());
        String part;
        while ((part = tok.nextToken()) != null)
        {
            // The count check comes before storing, so a fifth part is refused instead of
            // overrunning octets. Parts longer than three characters are refused before parsing.
            if (count == 4 || part.length() == 0 || part.length() > 3)
            {
                return null;
            }
            for (int i = 0; i < part.length(); i++)
            {
                // Character.isDigit also accepts non-ASCII decimal digits, and Integer.parseInt
                // reads those as well.
                if (!Character.isDigit(part.charAt(i)))
                {
                    return null;
                }
            }
            // With at most three digits the value is at most 999 and cannot overflow.
            int value = Integer.parseInt(part);
            if (value > 255)
            {
                return null;
            }
            octets[count++] = value;
        }
        // Fewer than four parts, as in "10.0.0", are refused here.
        return (count == 4) ? octets : null;
    }

    /**
     * A netmask field (its name contains "Netmask") needs a valid address whose set bits are
     * contiguous from the top and not all zero; every other field needs a valid address other
     * than 0.0.0.0.
     */
    public static boolean isInvalidField(String fieldName, String value)
    {
        int[] octets = parseAddress(value);
        if (octets == null)
        {
            return true;
        }
        int bits = toInt(octets);
        // The name is matched without regard to case, so "ipNetmask" and "NETMASK2" both count.
        if (fieldName != null && fieldName.toLowerCase().contains("netmask"))
        {
            return bits == 0 || ((~bits + 1) & ~bits) != 0;
        }
        return bits == 0;
    }

    public static boolean isInvalid(String fieldName, String value)
    {
        return isInvalidField(fieldName, value);
    }

    /**
     * True when the gateway lies in the subnet of the address under the netmask.
     */
    public static boolean isGatewayInSubnet(String address, String netmask, String gateway)
    {
        int[] a = parseAddress(address);
        int[] m = parseAddress(netmask);
        int[] g = parseAddress(gateway);
        if (a == null || m == null || g == null)
        {
            return false;
        }
        int mask = toInt(m);
        return (toInt(a) & mask) == (toInt(g) & mask);
    }

    public static boolean isGatewayReachable(String address, String netmask, String gateway)
    {
        return isGatewayInSubnet(address, netmask, gateway);
    }

    public static boolean isReachable(String address, String netmask, String gateway)
    {
        return isGatewayInSubnet(address, netmask, gateway);
    }

    /**
     * The broadcast address of the address's subnet, or null when either value is not valid.
     */
    public static String computeBroadcast(String address, String netmask)
    {
        int[] a = parseAddress(address);
        int[] m = parseAddress(netmask);
        if (a == null || m == null)
        {
            return null;
        }
        int mask = toInt(m);
        int broadcast = (toInt(a) & mask) | ~mask;
        // The unsigned shift and & 0xFF read each octet as 0 to 255, even when the top bit makes
        // the int negative.
        return ((broadcast >>> 24) & 0xFF) + "." + ((broadcast >>> 16) & 0xFF) + "."
                + ((broadcast >>> 8) & 0xFF) + "." + (broadcast & 0xFF);
    }

    /**
     * The well-known port of a destination scheme given as "name://", or -1 when it has none.
     */
    public static int getDefaultPort(String scheme)
    {
        if (scheme.equals("http://") || scheme.equals("docapi://"))
        {
            return 80;
        }
        else if (scheme.equals("https://") || scheme.equals("ipps://") || scheme.equals("docapis://"))
        {
            return 443;
        }
        else if (scheme.equals("ipp://"))
        {
            return 631;
        }
        else if (scheme.equals("tcp://") || scheme.equals("raw://"))
        {
            return 9100;
        }
        else if (scheme.equals("lpr://"))
        {
            return 515;
        }
        else if (scheme.equals("ftp://"))
        {
            return 21;
        }
        return -1;
    }

    /**
     * The name servers of the platform's resolver settings, as the JNDI DNS provider reads them;
     * empty when there are none or they cannot be read.
     */
    public static List<String> getDnsServers()
    {
        List<String> servers = new ArrayList<String>();
        try
        {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
            InitialDirContext context = new InitialDirContext(env);
            Object urls = context.getEnvironment().get(Context.PROVIDER_URL);
            context.close();
            if (urls != null)
            {
                // The provider URLs are read back from the context's environment and split on
                // spaces.
                DelimitedTokenizer tok = new DelimitedTokenizer(" ", urls.toString());
                String url;
                while ((url = tok.nextToken()) != null)
                {
                    if (url.startsWith("dns://"))
                    {
                        url = url.substring(6);
                    }
                    if (url.endsWith("/"))
                    {
                        url = url.substring(0, url.length() - 1);
                    }
                    if (url.length() > 0)
                    {
                        servers.add(url);
                    }
                }
            }
        }
        catch (Exception ignore)
        {
        }
        // Any failure ends the loop quietly, and the servers found so far are returned.
        return servers;
    }

    /**
     * The resolver's name servers as one comma-separated line, or "none".
     */
    public static String getDnsServerDescription()
    {
        List<String> servers = getDnsServers();
        if (servers.isEmpty())
        {
            return "none";
        }
        StringBuilder sb = new StringBuilder();
        for (String server : servers)
        {
            if (sb.length() > 0)
            {
                sb.append(", ");
            }
            sb.append(server);
        }
        return sb.toString();
    }

    /**
     * The MAC address of the first non-loopback interface that has one, as 12 upper-case hex
     * digits, or null when there is none.
     */
    public static String getHardwareKey()
    {
        try
        {
            // If getNetworkInterfaces gives null, Collections.list throws and the catch leads to
            // null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                byte[] mac = ni.getHardwareAddress();
                // Only 6-byte addresses count, and "first" follows the platform's interface order.
                if (!ni.isLoopback() && mac != null && mac.length == 6)
                {
                    return new HexCodec(mac).toString();
                }
            }
        }
        catch (Exception ignore)
        {
        }
        return null;
    }

    public static String getHwKey()
    {
        return getHardwareKey();
    }

    private static int toInt(int[] octets)
    {
        return (octets[0] << 24) | (octets[1] << 16) | (octets[2] << 8) | octets[3];
    }
}
