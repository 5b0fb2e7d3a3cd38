/*
 * Builds a request and a response with IPPTransport, turns each into bytes with
 * getIPPFormattedData and parses the bytes back with the two-argument constructor. The boolean
 * argument marks a request or a response: the request test sets an operation id and the response
 * test sets a status. bytes assembles the expected wire image, and value reads one formatted value
 * out of a parsed message.
 */
package com.sollavik.focus.common.pii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sollavik.focus.common.TestProgramData;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pii codec builds IPP messages in the wire format and parses them back.
 */
public class IPPTransportTest {

    @ClassRule
    public static TemporaryFolder programData = new TemporaryFolder();

    @BeforeClass
    public static void installSettings() throws Exception {
        TestProgramData.install(programData.getRoot());
    }

    /**
     * Strings become their UTF-8 bytes and byte arrays are copied whole. Each Integer becomes one
     * byte through ByteArrayOutputStream.write(int), which keeps only the low eight bits.
     */
    private static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.write(((String) part).getBytes("UTF-8"));
            } else if (part instanceof byte[]) {
                out.write((byte[]) part);
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    private static String value(IPPTransport message, int group, String name, int index) throws Exception {
        // group is narrowed to a byte tag. index picks one of the values stored under the name.
        return message.getAttributeValue((byte) group, name)[index].getFormattedAttributeValue("utf-8");
    }

    @Test
    public void requestIsWrittenInTheWireFormatAndReadBackWithItsDocument() throws Exception {
        IPPTransport request = new IPPTransport(true);
        request.setVersion((short) 0x0101);
        request.setOperationID((short) 0x0002);
        request.setRequestID(7);
        request.setAttributeValue((byte) 1, "attributes-charset", (byte) 0x47, "utf-8", false);
        request.setAttributeValue((byte) 1, "requested-attributes", (byte) 0x44, "job-id", false);
        request.setAttributeValue((byte) 1, "requested-attributes", (byte) 0x44, "job-name", false);

        byte[] wire = request.getIPPFormattedData();
        // The header is version 1.1 as 1,1, operation 2 as 0,2, request id 7 as four bytes
        // 0,0,0,7, then group tag 1. Each attribute is a value tag, a two-byte name length, the
        // name, a two-byte value length and the value; for example 18 is the length of
        // attributes-charset. The second requested-attributes value has a zero-length name, and
        // end tag 3 closes the message.
        assertArrayEquals(bytes(1, 1, 0, 2, 0, 0, 0, 7, 1,
                0x47, 0, 18, "attributes-charset", 0, 5, "utf-8",
                0x44, 0, 20, "requested-attributes", 0, 6, "job-id",
                0x44, 0, 0, 0, 8, "job-name", 3), wire);

        // Bytes after the end tag are the document, so the appended %!PS should come back from
        // getPrintData.
        IPPTransport parsed = new IPPTransport(true, bytes(wire, "%!PS"));
        assertEquals(0x0101, parsed.getVersion());
        assertEquals(2, parsed.getOperationID());
        assertEquals(7, parsed.getRequestID());
        // Index 1 is expected to be job-name, so the zero-length-name value joined the attribute
        // before it.
        assertEquals("job-name", value(parsed, 1, "requested-attributes", 1));
        assertArrayEquals("%!PS".getBytes("US-ASCII"), parsed.getPrintData());
    }

    @Test
    public void responseKeepsStatusGroupsAndTypedValues() throws Exception {
        IPPTransport response = new IPPTransport(false);
        response.setVersion((short) 0x0200);
        response.setStatus((short) 0x0406);
        response.setRequestID(9);
        response.setAttributeValue((byte) 1, "attributes-charset", (byte) 0x47, "utf-8", false);
        // The integer tag takes the bytes from PiiUtility.int2ByteArray, and its formatted value
        // is expected as 42.
        response.setAttributeValue((byte) 2, "job-id", (byte) 0x21, PiiUtility.int2ByteArray(42), false);
        // The non-ASCII letter checks that a UTF-8 name survives writing and parsing.
        response.setAttributeValue((byte) 2, "job-name", (byte) 0x42, "Zoë's report", false);
        // This range value is two integers in a row, formatted as lower:upper, here 1:99.
        response.setAttributeValue((byte) 2, "copies-supported", (byte) 0x33,
                bytes(PiiUtility.int2ByteArray(1), PiiUtility.int2ByteArray(99)), false);

        IPPTransport parsed = new IPPTransport(false, response.getIPPFormattedData());
        assertEquals(0x0406, parsed.getStatus());
        assertEquals(9, parsed.getRequestID());
        assertEquals("42", value(parsed, 2, "job-id", 0));
        assertEquals("Zoë's report", value(parsed, 2, "job-name", 0));
        assertEquals("1:99", value(parsed, 2, "copies-supported", 0));
        assertEquals("utf-8", value(parsed, 1, "attributes-charset", 0));
    }
}
