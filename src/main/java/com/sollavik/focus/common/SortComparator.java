package com.sollavik.focus.common;

import java.util.Comparator;

/**
 * Class that implements the <code>java.util.Comparator</code> interface to
 * compare <code>DocumentInfo</code> objects.
 */

public class SortComparator implements Comparator {

  /**
   * Field used for sorting
   */
  private String sortKey = "requestid";

  /**
   * Creates a new <code>SortComparator</code> instance.
   * @param key the field to use for sorting
   */
  public SortComparator(String key) {

    // An unknown key leaves the field default "requestid" in place, because setSortKey ignores it.
    setSortKey(key);

  }

  /**
   * Sets the sort key used in the comparison. Keys not found in
   * <code>JobAttributeCodes.SORT_KEYS</code> are ignored. If the key parameter is null, the value
   * "requestid" is used.
   * @param key the sort key
   */
  private void setSortKey(String key) {

    // A null key and an unrecognised key both end up as "requestid", but only null assigns it
    // explicitly.
    if (key == null) {

      sortKey = "requestid";

    }
    else {

      if (JobAttributeCodes.SORT_KEYS.contains(key)) {

        sortKey = key;

      }

    }

  }

  /**
   * Compares two <code>DocumentInfo</code> objects.
   * @param a the first DocumentInfo object to compare
   * @param b the second DocumentInfo object to compare
   * @return a negative integer, zero, or a positive integer as the first
   * argument is less than, equal to, or greater than the second
   */
  public int compareDocuments(DocumentInfo a, DocumentInfo b) {

    // The final argument true is passed unchanged to compareByField; the ordering rules live in
    // DocumentInfo.
    return DocumentInfo.compareByField(a, b, sortKey, true);

  }

  /**
   * Indicates whether some other object is "equal to" this Comparator.
   * @return true if o is identical to this Comparator; false otherwise
   */
  public boolean equals(Object o) {

    // Only identity counts as equal. Two comparators with the same key are not equal, and hashCode
    // is left as the Object default, which matches that rule.
    if (o == this) {

      return true;

    }

    return false;

  }

  /**
   * Compares its two <code>DocumentInfo</code> arguments for order.
   * @param o1 the first DocumentInfo object to compare
   * @param o2 the second DocumentInfo object to compare
   * @return a negative integer, zero, or a positive integer as the first
   * argument is less than, equal to, or greater than the second
   */
  public int compare(Object o1, Object o2) {

    // Cast the objects as DocumentInfo objects
    DocumentInfo a = (DocumentInfo)o1;
    // Any element that is not a DocumentInfo throws ClassCastException here, which aborts the
    // sort.
    DocumentInfo b = (DocumentInfo)o2;

    return compareDocuments(a, b);

  }

}
