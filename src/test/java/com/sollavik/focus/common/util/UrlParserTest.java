package com.sollavik.focus.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The host and port of a url, whose path or query may hold a colon.
 */
public class UrlParserTest
{
    @Test
    public void aColonInThePathOrQueryIsNotAPort()
    {
        UrlParser parser = new UrlParser("http://printhost/jobs?at=10:30");
        assertEquals("printhost", parser.getHost());
        // With no explicit port, getPort is -1. The colon in the query must not be read as a port.
        assertEquals(-1, parser.getPort());
        parser = new UrlParser("http://printhost:8080/jobs?at=10:30");
        assertEquals("printhost", parser.getHost());
        assertEquals(8080, parser.getPort());
    }
}
