package com.sollavik.focus.common.util;

/**
 * Converts between bytes and their hexadecimal text, two upper-case digits per byte. Built from
 * either form, it gives back both.
 */
public class HexCodec
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private byte[] bytes;
    private String text;

    public HexCodec(byte[] bytes)
    {
        this.bytes = bytes;
    }

    /**
     * The text holds two hex digits (either case) per byte.
     */
    public HexCodec(String text)
    {
        this.text = text;
    }

    /**
     * The hex text.
     */
    @Override
    public String toString()
    {
        if (text == null)
        {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes)
            {
                // The mask drops sign extension. Example: byte -1 gives (b >> 4) & 0x0F = 15 and b
                // & 0x0F = 15, so "FF".
                sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
            }
            // Cached, so later calls return the same String.
            text = sb.toString();
        }
        return text;
    }

    /**
     * The bytes; throws NumberFormatException when the text is not an even number of hex digits.
     */
    public byte[] toBytes()
    {
        if (bytes == null)
        {
            if (text.length() % 2 != 0)
            {
                throw new NumberFormatException("Odd number of hex digits");
            }
            byte[] result = new byte[text.length() / 2];
            for (int i = 0; i < result.length; i++)
            {
                // Character.digit takes upper or lower case and returns -1 for anything that is
                // not a hex digit.
                int hi = Character.digit(text.charAt(2 * i), 16);
                int lo = Character.digit(text.charAt(2 * i + 1), 16);
                if (hi < 0 || lo < 0)
                {
                    throw new NumberFormatException("Not a hex digit in: " + text);
                }
                // Example: "7f" gives (7 << 4) | 15 = 127.
                result[i] = (byte) ((hi << 4) | lo);
            }
            // The cached array is returned itself on every call, so changes a caller makes to it
            // show up in later calls.
            bytes = result;
        }
        return bytes;
    }

    public byte[] decode()
    {
        return toBytes();
    }
}
