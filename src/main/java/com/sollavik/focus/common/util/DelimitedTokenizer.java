package com.sollavik.focus.common.util;

/**
 * Splits text at every occurrence of a delimiter string. Unlike StringTokenizer, two delimiters in
 * a row give an empty token; a delimiter at the very end gives no trailing empty token, and empty
 * or null text gives no tokens at all.
 */
public class DelimitedTokenizer
{
    private final String delim;
    private final String text;
    private int pos = 0;

    public DelimitedTokenizer(String delim, String text)
    {
        this.delim = delim;
        this.text = text;
    }

    /**
     * Returns the next token, or null when the text is used up.
     */
    public String nextToken()
    {
        if (text == null || pos >= text.length())
        {
            return null;
        }
        int end = text.indexOf(delim, pos);
        if (end == -1)
        {
            end = text.length();
        }
        String token = text.substring(pos, end);
        // Skips past the delimiter. After the last token pos is at or past the end, so the next
        // call returns null. Example: "a,,b" with "," gives "a", "", "b".
        pos = end + delim.length();
        return token;
    }
}
