/*
 * Parses page-range text such as 3-7, 3:7 or 5 into an immutable first and last page, and checks
 * single ranges and lists of ranges. parseList splits comma-separated specs and sorts the ranges
 * by first page through compareTo. areValid then checks that the sorted ranges are each valid and
 * do not overlap.
 */
package com.sollavik.focus.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.sollavik.focus.common.util.DelimitedTokenizer;

public class PageRange implements Comparable {

    public final int firstPage;
    public final int lastPage;

    public PageRange(final String s) {
        String sStartValue = "0";
        String sEndValue = "0";
        int iFirstPage = 0;
        int iLastPage = 0;
        // Both ':' and '-' are accepted as the range delimiter.
        final String tmp = s.replace('-', ':');
        // The delimiter is found in the copy but the substrings are cut from s; this works because
        // replacing one character keeps every index the same.
        final int delimPosition = tmp.indexOf(":");

        // If no delimiter was found, treat as single page.
        if (delimPosition == -1) {
            sStartValue = s.trim();
            try {
                iFirstPage = Integer.parseInt(sStartValue);
            }
            catch (final NumberFormatException e) {
                // Unparseable text becomes page 0, which isValidRange always rejects.
                iFirstPage = 0;
            }
            iLastPage = iFirstPage;
        }
        else {
            // Only the first delimiter splits. Example: 1-2-3 gives start 1 and end text 2-3,
            // which fails to parse and becomes 0, so the range is invalid.
            sStartValue = s.substring(0, delimPosition).trim();
            sEndValue = s.substring(delimPosition + 1).trim();
            try {
                iFirstPage = Integer.parseInt(sStartValue);
            }
            catch (final NumberFormatException e) {
                iFirstPage = 0;
            }

            try {
                iLastPage = Integer.parseInt(sEndValue);
            }
            catch (final NumberFormatException e) {
                iLastPage = 0;
            }
        }

        firstPage = iFirstPage;
        lastPage = iLastPage;
    }

    public boolean isValid() {
        final boolean fRc = isValidRange(firstPage, lastPage);
        return fRc;
    }

    /**
     * A range is valid when it starts at page 1 or later and does not end before it starts: 4:4
     * passes, while 0:3 and 5:2 fail.
     */
    public static boolean isValidRange(final int firstPage, final int lastPage) {
        boolean fRc = true;

        if (firstPage <= 0 || lastPage < firstPage) {
            fRc = false;
        }
        return fRc;
    }

    @Override
    public String toString() {
        final StringBuilder bf = new StringBuilder();
        // Single pages print as one number; other ranges always use a colon, even when they were
        // parsed from a dash.
        if (firstPage == lastPage) {
            bf.append(Integer.toString(firstPage));
        }
        else {
            bf.append(Integer.toString(firstPage));
            bf.append(":");
            bf.append(Integer.toString(lastPage));
        }
        return bf.toString();
    }

    public int compareByStart(PageRange other) {
        int c = firstPage - other.firstPage;
        int result = c < 0 ? -1 : (c > 0 ? 1 : 0);
        return result;
    }
    
    /**
     * Expects the list sorted by first page, as parseList returns it, and each range must start
     * after the previous one ends. Example: 1:3 then 4:5 passes, but 1:3 then 3:5 fails on the
     * shared page 3.
     */
    public static boolean areValid(List<PageRange> ranges) {
        if (ranges == null) {
            // Null list is not valid
            return false;
        }
        if (ranges.size() == 0) {
            // an empty list is valid
            return true;
        }
        // Get first item
        PageRange current = ranges.get(0);
        if (!current.isValid()) {
            return false;
        }
        for (int idx = 1; idx < ranges.size(); idx++) {
            PageRange next = ranges.get(idx);
            if (next == null) {
                return false;
            }
            if (!next.isValid()) {
                return false;
            }
            if (next.firstPage <= current.lastPage) {
                return false;
            }
            current = next;
        }
        return true;
    }             
    
    /**
     * Blank tokens are skipped, but ranges are not validated here. Example: 7-9, 1,3:4 yields 1,
     * 3:4, 7:9.
     */
    public static List<PageRange> parseList(String spec) {
        List<PageRange> results = new ArrayList<PageRange>();
        String token = null;
        DelimitedTokenizer t = new DelimitedTokenizer(",", spec);
        while ((token = t.nextToken()) != null) {
            if (token.trim().length() == 0) {
                continue;
            }
            PageRange range = new PageRange(token);
            results.add(range);         
        }
        Collections.sort(results);
        return results;
    }

    @Override
    public int compareTo(Object o) {
       return compareByStart((PageRange) o);
    }

}
