package com.sollavik.focus.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Base64
{
	protected static final byte[] alphabet = 
	{ 
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c',
			'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', '+', '/' 
	};

	/**
	 * Indexed by the input byte value. Entries not in the alphabet hold -1, which the decoder
	 * treats as "skip".
	 */
	protected static final byte[] decodeTable = new byte[256];

	static
	{
		for (int i = 0; i < decodeTable.length; i++)
		{
			decodeTable[i] = (byte) -1;
		}

		// A byte counter is enough because the alphabet has 64 entries.
		for (byte i = 0; i < alphabet.length; i++)
		{
			decodeTable[alphabet[i]] = i;
		}

	}

	/** Encodes a string to base64 */
	public static String encode(String str)
	{
		// Both the input string and the result use the platform default charset.
		return new String(encode(str.getBytes()));
	}

	/** Encodes an array of bytes to base64 */
	public static byte[] encode(byte[] bytesIn)
	{
		int iLen;

		ByteArrayInputStream in = new ByteArrayInputStream(bytesIn);

		// round up to nearest increment of 3
		iLen = bytesIn.length;
		int oDataLen;
		if ((iLen % 3) != 0)
		{
			// Capacity estimate: 5 input bytes round up to 6, giving 8 output chars.
			oDataLen = iLen + (3 - (iLen % 3));
		}
		else
		{
			oDataLen = iLen;
		}
		oDataLen = (oDataLen * 4) / 3;
		ByteArrayOutputStream out = new ByteArrayOutputStream(oDataLen);

		try
		{
			// Byte-array streams do not throw here, so the ignored IOException cannot occur.
			encode(in, out, false);
		}
		catch (IOException e)
		{
			// ignored
		}

		return out.toByteArray();
	}

	/**
	 * Encodes the bytes of an input stream into Base64 notation.
	 *
	 * @param in
	 *            The stream supplying the data bytes to be encoded.
	 * @param out
	 *            encode into this output stream
	 * @param buf
	 *            whether to write a line break after every 76 output characters
	 */
	public static void encode(InputStream in, OutputStream out, boolean buf) throws IOException
	{
		// Read three bytes at a time; a short final group gets padding.
		int[] trio = new int[3];
		// Output is standard padded Base64 using '+' and '/'. With buf set, a '\n' follows every
		// 19 groups (76 chars).
		boolean done = false;
		int fromBuf = 0;
		while (!done && (trio[0] = in.read()) != -1)
		{
			trio[1] = in.read(); // could be -1
			trio[2] = in.read(); // could be -1
			// Each trio yields four 6-bit indexes. For example, "Ma" (0x4D 0x61) gives indexes 19,
			// 22, 4 and padding: "TWE=".
			out.write(alphabet[trio[0] >> 2]);
			if (trio[1] != -1)
			{
				out.write(alphabet[((trio[0] << 4) & 0x30) | (trio[1] >> 4)]);
				if (trio[2] != -1)
				{
					out.write(alphabet[((trio[1] << 2) & 0x3c) | (trio[2] >> 6)]);
					out.write(alphabet[trio[2] & 0x3f]);
				}
				else
				{
					out.write(alphabet[(trio[1] << 2) & 0x3c]);
					out.write('=');
					// A short group can only come last, so encoding stops after writing padding.
					done = true;
				}
			}
			else
			{
				out.write(alphabet[(trio[0] << 4) & 0x30]);
				out.write('=');
				out.write('=');
				done = true;
			}
			fromBuf += 4;
			if (buf && fromBuf >= 76)
			{
				out.write('\n');
				fromBuf = 0;
			}
		}
	}

	/** Decodes a base64 string */
	public static String decode(String str)
	{
		return new String(decode(str.getBytes()));
	}

	public static String decodeString(String str)
	{
		return decode(str);
	}

	/** Decodes an array of bytes from base64 */
	public static byte[] decode(byte[] bytesIn)
	{
		int iLen;
		ByteArrayInputStream in = new ByteArrayInputStream(bytesIn);

		// round up to nearest increment of 4
		iLen = bytesIn.length;
		int oDataLen;
		if ((iLen % 4) != 0)
		{
			oDataLen = iLen + (4 - (iLen % 4));
		}
		else
		{
			oDataLen = iLen;
		}
		// Capacity estimate: 8 chars give 6 bytes; 6 chars round up to 8 first.
		oDataLen = (oDataLen * 3) / 4;

		ByteArrayOutputStream out = new ByteArrayOutputStream(oDataLen);
		try
		{
			decode(in, out, false);
		}
		catch (IOException e)
		{
			// ignored
		}

		return out.toByteArray();
	}

	/**
	 * Returns the next 6-bit value, skipping everything outside the alphabet, including '=' and
	 * line breaks. Returns -1 at end of stream.
	 */
	private static int nextDecodedByte(InputStream in, boolean allowGarbage) throws IOException
	{
		while (true)
		{
			int next = in.read();
			if (next == -1) return -1;
			// when checking, reject anything but Base64 chars, whitespace and padding
			if (allowGarbage && decodeTable[next] == -1)
			{
				if (next != ' ' && next != '\n' && next != '\r' && next != '\t' && next != '\f' && next != '=')
				{
					throw new IOException("Unexpected Base64 character: " + next);
				}
			}
			byte nextByte = decodeTable[next];
			if (nextByte != -1) return nextByte;
		}
	}

	/**
	 * Decodes Base64 data from the input stream into octets on the output stream. Characters that are not
	 * Base64 are skipped; if allowGarbage is set, any of them other than whitespace or padding causes an IOException.
	 *
	 */
	public static void decode(InputStream in, OutputStream out, boolean allowGarbage) throws IOException
	{
		// decode four characters at a time
		int[] quad = new int[4];
		// A group needs at least two values to form a byte. A lone trailing value is dropped.
		boolean done = false;
		while (!done && (quad[0] = nextDecodedByte(in, allowGarbage)) != -1 && (quad[1] = nextDecodedByte(in, allowGarbage)) != -1)
		{
			quad[2] = nextDecodedByte(in, allowGarbage);
			quad[3] = nextDecodedByte(in, allowGarbage);
			// write keeps only the low 8 bits, which discards the bits shifted out of quad[0].
			// "TWE=" decodes to 0x4D 0x61.
			out.write((quad[0] << 2) | (quad[1] >> 4));
			if (quad[2] != -1)
			{
				out.write((quad[1] << 4) | (quad[2] >> 2));
				if (quad[3] != -1)
				{
					out.write((quad[2] << 6) | quad[3]);
				}
				else
				{
					done = true;
				}
			}
			else
			{
				done = true;
			}
		}
	}
}
