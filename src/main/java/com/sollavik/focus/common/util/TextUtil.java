package com.sollavik.focus.common.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TextUtil
{
    /**
     * Shared factory. Each parse call builds its own parser from it, so concurrent callers never
     * share parser state.
     */
    private static final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

    static
    {
        saxParserFactory.setNamespaceAware(true);

        // Do not resolve external entities or load external DTDs
        try
        {
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception x)
        {
        }
    }

    /**
     * 
     * This method parses the supplied XML string, encoded as UTF-8,
     * with the supplied handler for XML events.
     * 
     */
    public static void parse(String xmlString, DefaultHandler handler) throws UnsupportedEncodingException
    {
        // The string is converted to UTF-8 bytes before parsing, so the parser decodes bytes
        // rather than reading chars.
        parse(new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))), handler);
    }
    
    public static void parse(byte[] xmlBytes, DefaultHandler handler)
    {
        parse(new InputSource(new ByteArrayInputStream(xmlBytes)), handler);
    }

    public static void parse(InputStream xmlInputStream, DefaultHandler handler)
    {
        parse(new InputSource(xmlInputStream), handler);
    }
    
    public static void parse(Reader xmlReader, DefaultHandler handler)
    {
        parse(new InputSource(xmlReader), handler);
    }
    
    /** 
     * 
     * This method parses the supplied source stream with the supplied handler for
     * XML events.
     *  
     */
    public static void parse(InputSource source, DefaultHandler handler)
    {
        // Any failure, including checked SAX and I/O exceptions, reaches the caller unwrapped even
        // though this method declares none.
        try
        {
            SAXParser parser = saxParserFactory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(source);
        }
        catch (Throwable rx)
        {
            throw sneakyThrow(rx);
        }
    }
    
    public static void parseXml(String xmlString, DefaultHandler handler) throws UnsupportedEncodingException
    {
        parse(xmlString, handler);
    }

    public static void parseXml(InputStream xmlInputStream, DefaultHandler handler)
    {
        parse(xmlInputStream, handler);
    }

    public static void parseXmlString(String xmlString, DefaultHandler handler) throws UnsupportedEncodingException
    {
        parse(xmlString, handler);
    }

    public static void parseXmlStream(InputStream xmlInputStream, DefaultHandler handler)
    {
        parse(xmlInputStream, handler);
    }

    public static void parseXmlReader(Reader xmlReader, DefaultHandler handler)
    {
        parse(xmlReader, handler);
    }

    /**
     *  This method escapes a string in such a way that it can be placed
     *  within XML without fear of comprising the integrity of said XML.
     */
    public static String escapeXml(String input)
    {
        if (input == null)
        {
            return "";
        }
        
        StringBuilder buffer = new StringBuilder(input.length() + 32);
        
        buffer.append(input);

        // '&' must be replaced first. Done later, it would re-escape the entities added below,
        // turning "<" into "&amp;lt;".
        replaceAllIn(buffer, "&", "&amp;");
        replaceAllIn(buffer, "<", "&lt;");
        replaceAllIn(buffer, ">", "&gt;");
        replaceAllIn(buffer, "\"", "&quot;");
        replaceAllIn(buffer, "\'", "&apos;");

        // Then escape control characters
        String result = escapeUnicode(buffer.toString());
        
        return result;
    }

    /**
     *  This method performs the opposite of escapeXml.
     */
    public static String unescapeXml(String input)
    {
        if (input == null)
        {
            return "";
        }
        
        String result;
        StringBuilder buffer = new StringBuilder(input);

        // '&' must be restored last. Done first, "&amp;lt;" would turn into "<" instead of "&lt;".
        replaceAllIn(buffer, "&lt;", "<");
        replaceAllIn(buffer, "&gt;", ">");
        replaceAllIn(buffer, "&quot;", "\"");
        replaceAllIn(buffer, "&apos;", "\'");
        replaceAllIn(buffer, "&amp;", "&");

        // Then unescape control characters
        result = unescapeUnicode(buffer.toString());
        
        return result;
    }

    public static String encode(String input)
    {
        return escapeXml(input);
    }

    public static String decode(String input)
    {
        return unescapeXml(input);
    }

    /**
     * Element text as a SAX handler collects it: the parser has already resolved the entities, so
     * only the control-character escapes that escapeXml added are left to undo.
     */
    public static String clean(String text)
    {
        return unescapeUnicode(text);
    }

    public static String normalize(String text)
    {
        return clean(text);
    }

    public static String normalizeText(String text)
    {
        return clean(text);
    }

    /**
     *  This method replaces all occurrences of 'target' with 'replacement'
     */
    public static StringBuilder replaceAllIn(StringBuilder input, final String target, final String replacement)
    {
        final int targetLen = target.length();
        final int replacementLen = replacement.length();
        int ndx = 0;
        
        // An empty target would match at every index, so it leaves the input unchanged.
        if (targetLen == 0)
        {
            return input;
        }
        
        // The search resumes after the inserted text, so a replacement that contains the target
        // (as "&amp;" contains "&") is not rescanned and the loop ends.
        while ((ndx = input.indexOf(target, ndx)) > -1)
        {
            input.replace(ndx, ndx + targetLen, replacement);
            ndx += replacementLen;
        }
        
        return input;
    }

    public static StringBuilder replaceAll(StringBuilder input, final String target, final String replacement)
    {
        return replaceAllIn(input, target, replacement);
    }

    /**
     * 
     * This method surrounds the supplied string "str" with
     * XML tags whose name is defined by "tagName".
     * For example, if "tagName" = "NAME" and its contents
     * is equal to "JOE", then this method would return
     * "<NAME>JOE</NAME>".
     * 
     * @param tagName
     *            The name of the XML tag to create
     * @param str
     *            The XML tag data
     * @return An XML element (tag surrounding data)
     */
    public static String toXmlElement(String tagName, String str)
    {
        // Null or empty content produces no element at all rather than an empty tag pair.
        if ((str == null) || (str.length() == 0))
        {
            return "";
        }
        
        StringBuilder buffer = new StringBuilder(tagName.length() + str.length() + 8 * 4);

        buffer.append("<");
        buffer.append(tagName.trim());
        buffer.append(">");
        buffer.append(escapeXml(str));
        buffer.append("</");
        buffer.append(tagName.trim());
        buffer.append(">");
        // Every element ends with CRLF, so consecutive elements fall on separate lines.
        buffer.append("\r\n");
        
        return buffer.toString();
    }
    
    public static String xmlElement(String tagName, String str)
    {
        return toXmlElement(tagName, str);
    }

    public static String element(String tagName, String str)
    {
        return toXmlElement(tagName, str);
    }

    public static String formatXMLElement(String tagName, String str)
    {
        return toXmlElement(tagName, str);
    }

    /**
     * 
     * This method replaces chars not valid in XML with
     * their hex code representation. For example, the
     * BEL char (0x07) would be replaced with a backslash,
     * the letter u and the four hex digits 0007.
     * 
     */
    public static String escapeUnicode(final String input)
    {
        // Escapes 0x01-0x1F except LF and CR, plus 0x7F-0x9F except 0x85. Tab is escaped; NUL
        // passes through unchanged. Each escape is six chars: 0x1B becomes backslash, 'u', "001b".
        char[] inChar = input.toCharArray();
        final int inputLength = inChar.length;
        StringBuilder result = new StringBuilder(inputLength);

        for (char c_int : inChar)
        {
            if ((c_int >= 0x01 && c_int <= 0x09) ||
                (c_int >= 0x0B && c_int <= 0x0C) ||
                (c_int >= 0x0E && c_int <= 0x1F) ||
                (c_int >= 0x7F && c_int <= 0x84) ||
                (c_int >= 0x86 && c_int <= 0x9F))
            {
                // Lowercase hex padded to four digits, which always suffices for a 16-bit char.
                result.append(String.format("\\u%1$04x", (int) c_int & 0xffff));
            }
            else
            {
                result.append(c_int);
            }
        }

        return result.toString();
    }

    /**
     * 
     * This method does the opposite of the escapeUnicode method.
     * It looks for any unicode escaped chars and converts them.
     * 
     * @param input
     *            The string to de-escape
     * @return The de-escaped string
     */
    public static String unescapeUnicode(final String input)
    {
        // Only the escapes that escapeUnicode makes are decoded; any other backslash-u, such as
        // the one in a Windows path, is text and is kept as it is.
        boolean finished = false;
        int start = 0;
        
        StringBuilder result = new StringBuilder();
        
        while (!finished)
        {
            int ndx = input.indexOf("\\u", start);

            if (ndx == -1)
            {
                finished = true;
                continue;
            }

            result.append(input.substring(start, ndx));

            String hex = input.substring(ndx + 2, Math.min(ndx + 6, input.length()));
            char unicode = hex.matches("[0-9a-f]{4}") ? (char) Integer.parseInt(hex, 16) : 0;

            if (unicode == 0 || escapeUnicode(String.valueOf(unicode)).length() == 1)
            {
                result.append("\\u");
                start = ndx + 2;
                continue;
            }

            result.append(unicode);

            start = ndx + 6;
        }

        result.append(input.substring(start));
        
        return result.toString();
    }
    
    /**
     * 
     * Rethrows the supplied throwable without declaring it.
     *
     * @param <T>   -- The exception type to throw
     * @param t     -- The exception to throw
     * @throws T
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // The cast is erased, so t is thrown as is. The RuntimeException return type only lets
        // callers write "throw sneakyThrow(x)".
        throw ((T)t);
    }
}
