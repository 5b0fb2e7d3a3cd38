/*
 * Pulls scheme, host, port, path and query out of a URL string using index searches instead of a
 * full parse. Each getter works on the stored string on its own and returns null, "unk" or -1 when
 * the string is null or lacks the marker it looks for. getPathAndQuery joins getPath and getQuery.
 */
package com.sollavik.focus.common.util;

public class UrlParser
{
  private String url = null;

  public UrlParser()
  {

  }

  public UrlParser(String url)
  {
    this.url = url;
  }
 
  public String getUrl()
  {
    return this.url;
  }

  public String getScheme()
  {
    // Only http and https are recognized, with case ignored.
    if (url == null) return "unk";
    if (url.toLowerCase().startsWith("http://")) return "http";
    if (url.toLowerCase().startsWith("https://")) return "https";
    return "unk";
  }

  public String getProtocol()
  {
    return getScheme();
  }

  public String getHost()
  {
    if (url == null) return null;
    int ndx = url.indexOf("//");
    if (ndx == -1) return null;
    ndx += 2;
    if (ndx > url.length()) return null;
    int count = url.substring(ndx).indexOf("/");
    if (count == -1) count = url.substring(ndx).indexOf("?");
    if (count == -1) count = url.substring(ndx).length();
    int colonNdx = url.substring(ndx, ndx + count).indexOf(":");
    if (colonNdx != -1) count = colonNdx;
    return url.substring(ndx, ndx + count).trim();
  }

  public String getPath()
  {
    if (url == null) return null;
    int ndx = url.indexOf("//");
    if (ndx == -1) return null;
    ndx += 2;
    if (ndx > url.length()) return null;
    int slashNdx = url.substring(ndx).indexOf("/");
    // When no '/' follows the host, the path is empty rather than null.
    if (slashNdx == -1) return "";
    int queryNdx = url.substring(ndx).substring(slashNdx).indexOf("?");
    if (queryNdx == -1)
    {
      return url.substring(ndx).substring(slashNdx);
    }
    else
    {
      return url.substring(ndx).substring(slashNdx, slashNdx + queryNdx);
    }
  }

  public int getPort()
  {
    if (url == null) return -1;
    int ndx = url.indexOf(":");
    if (ndx == -1) return -1;
    ndx += 1;
    // the port follows the second colon
    int colonNdx = url.substring(ndx).indexOf(":");
    if (colonNdx == -1) return -1;
    // a colon after the host lies in the path or query, not before a port
    String beforeColon = url.substring(ndx).substring(0, colonNdx);
    if (beforeColon.indexOf("/", 2) != -1 || beforeColon.indexOf("?") != -1) return -1;
    colonNdx += 1;
    int endNdx = url.substring(ndx).substring(colonNdx).indexOf("/");
    if (endNdx == -1) endNdx = url.substring(ndx).substring(colonNdx).indexOf("?");
    if (endNdx == -1) endNdx = url.substring(ndx).substring(colonNdx).length();
    try
    {
      return Integer.parseInt(url.substring(ndx).substring(colonNdx, colonNdx + endNdx));
    }
    catch (NumberFormatException nfe)
    {
      return -1;
    }
  }

  public String getQuery()
  {
    if (url == null) return null;
    int i = url.indexOf("?");
    if (i == -1) return null;
    // The query is everything after the first '?', including any '#' part. A trailing '?' gives an
    // empty string.
    return url.substring(i + 1);
  }

  public String getQueryString()
  {
    return getQuery();
  }

  public String getPathAndQuery()
  {
    String query = getQuery();
    // Without a query the path is returned alone, and it may be null whenever getPath returns
    // null.
    if (query == null) return getPath();
    return getPath() + "?" + query;
  }

  public String getFile()
  {
    return getPathAndQuery();
  }

  public String getRawUrl()
  {
    return this.url;
  }

  public String toUrlString()
  {
    return getRawUrl();
  }

  public String toString()
  {
    return url;
  }
}
