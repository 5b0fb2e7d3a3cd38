/*
 * Holds fixed tables of short attribute codes and document format codes. When the class loads,
 * each of the twelve private code sets is copied into a sorted array. Those arrays are then probed
 * with binary search to fill a 12 by 28 boolean table, so each isInCodeSetN method is a range
 * check in isValidCode followed by one array read. Codes outside 0 to 27 test false in every
 * query. Format codes map to MIME strings, and SORT_KEYS lists the keys that SortComparator
 * accepts.
 */
package com.sollavik.focus.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Work with codes that represent job attributes and document formats.
 * 
 */
public class JobAttributeCodes {

  /**
   * Serial ID for java.io classes
   */
  public static final long serialVersionUID = 1L;

  /**
   * Sort keys known to the engine
   */
  public static final Set<String> SORT_KEYS = new HashSet<String>();
  static {
    // SortComparator adopts a key only if it is found here; any other non-null key leaves its
    // current key, which starts as requestid.
    SORT_KEYS.add("requestid");
    SORT_KEYS.add("ptid");
    SORT_KEYS.add("date");
    SORT_KEYS.add("time");
    SORT_KEYS.add("requestname");
    SORT_KEYS.add("printerid");
    SORT_KEYS.add("owner");
    SORT_KEYS.add("pages");
    SORT_KEYS.add("size");
  }

  /**
   * Attribute code constants.
   */
  public static final Short ATTR_CODE_0 = new Short((short)0);
  /**
   * Each constant is a separate Short object, so compare codes by value with shortValue or equals,
   * not with == between two Short references.
   */
  public static final Short ATTR_CODE_1 = new Short((short)1);
  public static final Short ATTR_CODE_2 = new Short((short)2);
  public static final Short ATTR_CODE_3 = new Short((short)3);
  public static final Short ATTR_CODE_4 = new Short((short)4);
  public static final Short ATTR_CODE_5 = new Short((short)5);
  public static final Short ATTR_CODE_6 = new Short((short)6);
  public static final Short ATTR_CODE_7 = new Short((short)7);
  public static final Short ATTR_CODE_8 = new Short((short)8);
  public static final Short ATTR_CODE_9 = new Short((short)9);
  public static final Short ATTR_CODE_10 = new Short((short)10);
  public static final Short ATTR_CODE_11 = new Short((short)11);
  public static final Short ATTR_CODE_12 = new Short((short)12);
  public static final Short ATTR_CODE_13 = new Short((short)13);
  public static final Short ATTR_CODE_14 = new Short((short)14);
  public static final Short ATTR_CODE_15 = new Short((short)15);
  public static final Short ATTR_CODE_16 = new Short((short)16);
  public static final Short ATTR_CODE_17 = new Short((short)17);
  public static final Short ATTR_CODE_18 = new Short((short)18);
  public static final Short ATTR_CODE_19 = new Short((short)19);
  public static final Short ATTR_CODE_20 = new Short((short)20);
  public static final Short ATTR_CODE_21 = new Short((short)21);
  public static final Short ATTR_CODE_22 = new Short((short)22);
  public static final Short ATTR_CODE_23 = new Short((short)23);
  public static final Short ATTR_CODE_24 = new Short((short)24);
  public static final Short ATTR_CODE_25 = new Short((short)25);
  public static final Short ATTR_CODE_26 = new Short((short)26);
  public static final Short ATTR_CODE_27 = new Short((short)27);
  /**
   * Being -1, this code fails isValidCode, so every set query returns false for it and never
   * indexes the table.
   */
  public static final Short ATTR_CODE_NONE = new Short((short)-1);

  /**
   * The codes whose job data file is about to be deleted ("Delete Pending", "Purge Pending" and
   * "Reject Pending").
   */
  public static final Short DELETE_PRINT_JOB_DATA_FILE_PENDING = ATTR_CODE_6;
  /**
   * Codes 17 and 7 belong to none of the code sets, so each set query and isSuppressedCode return
   * false for them. Code 6 is in set 1 and so counts as suppressed.
   */
  public static final Short CONSOLIDATION_DATA_FILE_DELETE_PENDING = ATTR_CODE_17;
  public static final Short PAYMENT_DATA_FILE_DELETE_PENDING = ATTR_CODE_7;

  /**
   * Code sets.
   */

  // Codes for set 1.
  private static final Set<Short> CODE_SET_1 = new HashSet<Short>(8);
  static {
    // The set must be filled before the array declaration below, because that declaration takes
    // its length from the set's size. Static initializers run in textual order, so reordering them
    // would give an empty array.
    CODE_SET_1.add(ATTR_CODE_0);
    CODE_SET_1.add(ATTR_CODE_1);
    CODE_SET_1.add(ATTR_CODE_5);
    CODE_SET_1.add(ATTR_CODE_6);
    CODE_SET_1.add(ATTR_CODE_12);
  }
  /** Sorted list of attribute codes in set 1. */
  public static final short [] CODE_ARRAY_1 = new short[CODE_SET_1.size()];
  static {
    // i counts the filled slots and ends equal to the array length, since a set holds no
    // duplicates.
    int i = 0;
    for (Short s : CODE_SET_1) {
      CODE_ARRAY_1[i++] = s.shortValue();
    }
    // HashSet iteration order is unspecified, so the array is sorted here, because
    // Arrays.binarySearch in the CODE_TABLE block needs sorted input. For set 1 the result is {0,
    // 1, 5, 6, 12}.
    Arrays.sort(CODE_ARRAY_1);
  }

  // Code for set 2.
  private static final Set<Short> CODE_SET_2 = new HashSet<Short>(2);
  static {
    // One code gives the one-element array {27}; the capacity passed to the HashSet has no effect
    // on its size.
    CODE_SET_2.add(ATTR_CODE_27);
  }
  /** Sorted list of attribute codes in set 2. */
  public static final short [] CODE_ARRAY_2 = new short[CODE_SET_2.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_2) {
      CODE_ARRAY_2[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_2);
  }

  // Codes for set 3.
  private static final Set<Short> CODE_SET_3 = new HashSet<Short>(3);
  static {
    CODE_SET_3.add(ATTR_CODE_0);
    CODE_SET_3.add(ATTR_CODE_3);
  }
  /**
   * Sorted to {0, 3}; both codes also belong to set 4.
   */
  public static final short [] CODE_ARRAY_3 = new short[CODE_SET_3.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_3) {
      CODE_ARRAY_3[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_3);
  }

  // Codes for set 4.
  private static final Set<Short> CODE_SET_4 = new HashSet<Short>();
  static {
    CODE_SET_4.add(ATTR_CODE_0);
    CODE_SET_4.add(ATTR_CODE_3);
    CODE_SET_4.add(ATTR_CODE_1);
    CODE_SET_4.add(ATTR_CODE_5);
    CODE_SET_4.add(ATTR_CODE_9);
    CODE_SET_4.add(ATTR_CODE_12);
    CODE_SET_4.add(ATTR_CODE_23);
    CODE_SET_4.add(ATTR_CODE_25);
    CODE_SET_4.add(ATTR_CODE_26);
    CODE_SET_4.add(ATTR_CODE_27);
  }
  public static final short [] CODE_ARRAY_4 = new short[CODE_SET_4.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_4) {
      CODE_ARRAY_4[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_4);
  }

  // Codes for set 5.
  private static final Set<Short> CODE_SET_5 = new HashSet<Short>();
  static {
    // Set 5 currently equals the union of sets 6, 8 and 9: {10, 16, 20, 22}, {2, 8, 11, 18} and
    // {13, 15, 19, 21}. A change to any of those three leaves set 5 as it is unless it is edited
    // too.
    CODE_SET_5.add(ATTR_CODE_11);
    CODE_SET_5.add(ATTR_CODE_21);
    CODE_SET_5.add(ATTR_CODE_22);
    CODE_SET_5.add(ATTR_CODE_8);
    CODE_SET_5.add(ATTR_CODE_15);
    CODE_SET_5.add(ATTR_CODE_16);
    CODE_SET_5.add(ATTR_CODE_18);
    CODE_SET_5.add(ATTR_CODE_19);
    CODE_SET_5.add(ATTR_CODE_20);
    CODE_SET_5.add(ATTR_CODE_2);
    CODE_SET_5.add(ATTR_CODE_13);
    CODE_SET_5.add(ATTR_CODE_10);
  }
  public static final short [] CODE_ARRAY_5 = new short[CODE_SET_5.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_5) {
      CODE_ARRAY_5[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_5);
  }

  // Code for set 6.
  private static final Set<Short> CODE_SET_6 = new HashSet<Short>(6);
  static {
    // Codes 16, 22 and 10 are what toAttributeCode returns for bytes 7, 8 and 9.
    CODE_SET_6.add(ATTR_CODE_22);
    CODE_SET_6.add(ATTR_CODE_16);
    CODE_SET_6.add(ATTR_CODE_20);
    CODE_SET_6.add(ATTR_CODE_10);
  }
  /** Sorted list of attribute codes in set 6. */
  public static final short [] CODE_ARRAY_6 = new short[CODE_SET_6.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_6) {
      CODE_ARRAY_6[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_6);
  }

  /**
   * Codes for set 7.
   */
  private static Set<Short> CODE_SET_7 = new HashSet<Short>(3);
  static {
    // Both codes are also in set 4. Code 26 is in addition tested directly in isSuppressedCode.
    CODE_SET_7.add(ATTR_CODE_26);
    CODE_SET_7.add(ATTR_CODE_25);
  }
  private static final short [] CODE_ARRAY_7 = new short[CODE_SET_7.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_7) {
      CODE_ARRAY_7[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_7);
  }

  /**
   * Codes for set 8.
   */
  private static final Set<Short> CODE_SET_8 = new HashSet<Short>(6);
  static {
    CODE_SET_8.add(ATTR_CODE_2);
    CODE_SET_8.add(ATTR_CODE_8);
    CODE_SET_8.add(ATTR_CODE_18);
    CODE_SET_8.add(ATTR_CODE_11);
  }
  private static final short [] CODE_ARRAY_8 = new short[CODE_SET_8.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_8) {
      CODE_ARRAY_8[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_8);
  }

  /**
   * Codes for set 9.
   */
  private static final Set<Short> CODE_SET_9 = new HashSet<Short>(6);
  static {
    CODE_SET_9.add(ATTR_CODE_13);
    CODE_SET_9.add(ATTR_CODE_15);
    CODE_SET_9.add(ATTR_CODE_19);
    CODE_SET_9.add(ATTR_CODE_21);
  }
  private static final short [] CODE_ARRAY_9 = new short[CODE_SET_9.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_9) {
      CODE_ARRAY_9[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_9);
  }

  /**
   * Codes for set 10.
   */
  private static final Set<Short> CODE_SET_10 = new HashSet<Short>(2);
  static {
    // Sets 10 and 11 both hold only code 12, so isInCodeSet10 and isInCodeSet11 give the same
    // answer for every input.
    CODE_SET_10.add(ATTR_CODE_12);
  }
  private static final short [] CODE_ARRAY_10 = new short[CODE_SET_10.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_10) {
      CODE_ARRAY_10[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_10);
  }

  /**
   * Codes for set 11.
   */
  private static final Set<Short> CODE_SET_11 = new HashSet<Short>(2);
  static {
    CODE_SET_11.add(ATTR_CODE_12);
  }
  private static final short [] CODE_ARRAY_11 = new short[CODE_SET_11.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_11) {
      CODE_ARRAY_11[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_11);
  }

  /**
   * Codes for set 12.
   */
  private static final Set<Short> CODE_SET_12 = new HashSet<Short>(6);
  static {
    // Set 12 is set 1 with code 6 replaced by 26.
    CODE_SET_12.add(ATTR_CODE_0);
    CODE_SET_12.add(ATTR_CODE_1);
    CODE_SET_12.add(ATTR_CODE_5);
    CODE_SET_12.add(ATTR_CODE_26);
    CODE_SET_12.add(ATTR_CODE_12);
  }
  private static final short [] CODE_ARRAY_12 = new short[CODE_SET_12.size()];
  static {
    int i = 0;
    for (Short s : CODE_SET_12) {
      CODE_ARRAY_12[i++] = s.shortValue();
    }
    Arrays.sort(CODE_ARRAY_12);
  }

  /**
   * CODE_TABLE[set][code] is true if the attribute code is found in the code
   * set with that index (index 0 is set 1).
   */
  private static final boolean[][] CODE_TABLE = new boolean[12][28];
  static {
    // This block must stay below all twelve array initializers. It reads them at class load, and
    // any array declared after it would still be null here.
    for (int set = 0; set < 12; set ++) {
      Arrays.fill(CODE_TABLE[set], false);
    }
    for (int code = 0; code < 28; code++) {
      // A non-negative binarySearch result means the code is present. For code 12, searching {0,
      // 1, 5, 6, 12} returns 4, so CODE_TABLE[0][12] becomes true. For code 7 it returns -5, the
      // encoded insertion point, so the entry stays false.
      if (Arrays.binarySearch(CODE_ARRAY_1, (short)code) >= 0) {
        CODE_TABLE[0][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_2, (short)code) >= 0) {
        CODE_TABLE[1][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_3, (short)code) >= 0) {
        CODE_TABLE[2][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_4, (short)code) >= 0) {
        CODE_TABLE[3][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_5, (short)code) >= 0) {
        CODE_TABLE[4][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_6, (short)code) >= 0) {
        CODE_TABLE[5][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_7, (short)code) >= 0) {
        CODE_TABLE[6][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_8, (short)code) >= 0) {
        CODE_TABLE[7][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_9, (short)code) >= 0) {
        CODE_TABLE[8][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_10, (short)code) >= 0) {
        CODE_TABLE[9][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_11, (short)code) >= 0) {
        CODE_TABLE[10][code] = true;
      }
      if (Arrays.binarySearch(CODE_ARRAY_12, (short)code) >= 0) {
        CODE_TABLE[11][code] = true;
      }
    }
  }

  /**
   * Is this code suppressed?
   *
   * @param code Raw attribute code value
   * @return true if code is in set 1 (0, 1, 5, 6 or 12), or is 26 while the
   * policy is not enabled.
   */
  public static boolean isSuppressedCode(short code) {
    // Out-of-range codes are rejected before the table is indexed. Otherwise the result is set 1
    // membership, or code 26 while the AppEnvironment policy flag is off. The flag is read on
    // every call, so changing it changes later answers. For example, 6 gives true, 26 gives true
    // only with the policy disabled, and 28 gives false.
    return isValidCode(code) ? (CODE_TABLE[0][code]
        || (! AppEnvironment.getInstance().isPolicyEnabled() && code == ATTR_CODE_26.shortValue()))
        : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is 2, 8, 10, 11, 13, 15, 16, 18, 19, 20, 21 or 22
   */
  public static boolean isInCodeSet5(short code) {
    // The row index is one less than the set number, so set 5 lives in row 4.
    return isValidCode(code) ? CODE_TABLE[4][code] : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is 0, 1, 3, 5, 9, 12, 23, 25, 26 or 27
   */
  public static boolean isInCodeSet4(short code) {
    return isValidCode(code) ? CODE_TABLE[3][code] : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is attribute type 0 or 3.
   */
  public static boolean isInCodeSet3(short code) {
    return isValidCode(code) ? CODE_TABLE[2][code] : false;
  }
  /**
   * @param code Raw attribute code value
   * @return true if code is 27
   */
  public static boolean isInCodeSet2(short code) {
    return isValidCode(code) ? CODE_TABLE[1][code] : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is 10, 16, 20 or 22
   */
  public static boolean isInCodeSet6(short code) {
    return isValidCode(code) ? CODE_TABLE[5][code] : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is 25 or 26
   */
  public static boolean isInCodeSet7(short code) {
    return isValidCode(code) ? CODE_TABLE[6][code] : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is 23
   */
  public static boolean isAlternateCode(short code) {
    // Code 23 is tested directly, not through the table; among the code sets it belongs only to
    // set 4.
    return isValidCode(code) ? (code == 23) : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is 2, 8, 11 or 18
   */
  public static boolean isInCodeSet8(short code) {
    return isValidCode(code) ? (CODE_TABLE[7][code]) : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is 13, 15, 19 or 21
   */
  public static boolean isInCodeSet9(short code) {
    return isValidCode(code) ? (CODE_TABLE[8][code]) : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is 12
   */
  public static boolean isInCodeSet10(short code) {
    return isValidCode(code) ? (CODE_TABLE[9][code]) : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is 12
   */
  public static boolean isInCodeSet11(short code) {
    return isValidCode(code) ? (CODE_TABLE[10][code]) : false;
  }

  /**
   * @param code Raw attribute code value
   * @return true if code is 0, 1, 5, 12 or 26
   */
  public static boolean isInCodeSet12(short code) {
    return isValidCode(code) ? (CODE_TABLE[11][code]) : false;
  }

  /**
   * Ensures that a code is useful as an array index.
   */
  protected static boolean isValidCode(short code) {
    // The upper bound 28 matches the second dimension of CODE_TABLE. A negative code such as
    // ATTR_CODE_NONE, or one of 28 and above, would otherwise throw
    // ArrayIndexOutOfBoundsException.
    return (code >= 0 && code < 28);
  }

  /**
   * Maps a byte value to an attribute code; unknown values map to code 4.
   */
  public static short toAttributeCode(byte ca) {
    // Each branch returns the short unboxed from its Short constant. For example, byte 8 gives 22,
    // byte 3 gives 0, and byte 0 or any other unlisted value gives 4, which is in no code set.
    if (ca == 7) {
      return ATTR_CODE_16;
    }
    if (ca == 8) {
      return ATTR_CODE_22;
    }
    if (ca == 9) {
      return ATTR_CODE_10;
    }
    if (ca == 3) {
      return ATTR_CODE_0;
    }
    return ATTR_CODE_4;
  }

  /**
   * Static constants that identify known document formats.
   */
  public static final Short FORMAT_UNKNOWN = new Short((short)-1);
  public static final Short FORMAT_OCTET_STREAM = new Short((short)0);
  public static final Short FORMAT_EMF_1003 = new Short((short)1);
  public static final Short FORMAT_EMF_1006 = new Short((short)2);
  public static final Short FORMAT_EMF_1007 = new Short((short)3);
  public static final Short FORMAT_EMF_1008 = new Short((short)4);
  public static final Short FORMAT_EMF = new Short((short)5);
  public static final Short FORMAT_X_EMF = new Short((short)6);
  public static final Short FORMAT_BMP = new Short((short)10);
  public static final Short FORMAT_GIF = new Short((short)11);
  public static final Short FORMAT_JPEG = new Short((short)12);
  public static final Short FORMAT_PNG = new Short((short)13);
  public static final Short FORMAT_PDF = new Short((short)15);
  public static final Short FORMAT_SWF = new Short((short)20);
  public static final Short FORMAT_JBIG = new Short((short)21);
  public static final Short FORMAT_JBIG1 = new Short((short)22);
  public static final Short FORMAT_JBIG2 = new Short((short)23);
  public static final Short FORMAT_TIFF = new Short((short)40);
  public static final Short FORMAT_URF = new Short((short)50);
  public static final Short FORMAT_POSTSCRIPT = new Short((short)100);
  public static final Short FORMAT_PS = new Short((short)101);
  public static final Short FORMAT_EPS = new Short((short)105);
  public static final Short FORMAT_PCL = new Short((short)150);
  public static final Short FORMAT_X_PCL = new Short((short)151);
  public static final Short FORMAT_VND_HP_PCL = new Short((short)152);
  /**
   * 32767 is Short.MAX_VALUE, the largest value a short format code can hold.
   */
  public static final Short FORMAT_PON_UNRENDERED = new Short((short)32767);




  /**
   * FORMAT_UNKNOWN (-1) is left out, so contains returns false for it. The elements are Short, and
   * Short.equals matches only another Short, so a lookup with an Integer of the same value also
   * fails.
   */
  public static final Collection<Short> KNOWN_FORMATS = new HashSet<Short>();
  static {
    KNOWN_FORMATS.add(FORMAT_OCTET_STREAM);
    KNOWN_FORMATS.add(FORMAT_EMF_1003);
    KNOWN_FORMATS.add(FORMAT_EMF_1006);
    KNOWN_FORMATS.add(FORMAT_EMF_1007);
    KNOWN_FORMATS.add(FORMAT_EMF_1008);
    KNOWN_FORMATS.add(FORMAT_EMF);
    KNOWN_FORMATS.add(FORMAT_X_EMF);
    KNOWN_FORMATS.add(FORMAT_BMP);
    KNOWN_FORMATS.add(FORMAT_GIF);
    KNOWN_FORMATS.add(FORMAT_JPEG);
    KNOWN_FORMATS.add(FORMAT_PNG);
    KNOWN_FORMATS.add(FORMAT_PDF);
    KNOWN_FORMATS.add(FORMAT_SWF);
    KNOWN_FORMATS.add(FORMAT_JBIG);
    KNOWN_FORMATS.add(FORMAT_JBIG1);
    KNOWN_FORMATS.add(FORMAT_JBIG2);
    KNOWN_FORMATS.add(FORMAT_TIFF);
    KNOWN_FORMATS.add(FORMAT_URF);
    KNOWN_FORMATS.add(FORMAT_POSTSCRIPT);
    KNOWN_FORMATS.add(FORMAT_PS);
    KNOWN_FORMATS.add(FORMAT_EPS);
    KNOWN_FORMATS.add(FORMAT_PCL);
    KNOWN_FORMATS.add(FORMAT_X_PCL);
    KNOWN_FORMATS.add(FORMAT_VND_HP_PCL);
    KNOWN_FORMATS.add(FORMAT_PON_UNRENDERED);
  }

  /**
   * Holds the same 25 codes as KNOWN_FORMATS. get returns null for FORMAT_UNKNOWN or any unlisted
   * code, so callers that need a string must handle null.
   */
  public static final Map<Short, String> FORMAT_MIME_TYPES = new HashMap<Short, String>();
  static {
    FORMAT_MIME_TYPES.put(FORMAT_OCTET_STREAM, "application/octet-stream");
    FORMAT_MIME_TYPES.put(FORMAT_EMF_1003, "image/x-emf-1.003");
    FORMAT_MIME_TYPES.put(FORMAT_EMF_1006, "image/x-emf-1.006");
    FORMAT_MIME_TYPES.put(FORMAT_EMF_1007, "image/x-emf-1.007");
    FORMAT_MIME_TYPES.put(FORMAT_EMF_1008, "image/x-emf-1.008");
    FORMAT_MIME_TYPES.put(FORMAT_EMF, "application/emf");
    FORMAT_MIME_TYPES.put(FORMAT_X_EMF, "application/x-emf");
    FORMAT_MIME_TYPES.put(FORMAT_BMP, "image/bmp");
    FORMAT_MIME_TYPES.put(FORMAT_GIF, "image/gif");
    FORMAT_MIME_TYPES.put(FORMAT_JPEG, "image/jpeg");
    FORMAT_MIME_TYPES.put(FORMAT_PNG, "image/png");
    FORMAT_MIME_TYPES.put(FORMAT_SWF, "image/swf");
    FORMAT_MIME_TYPES.put(FORMAT_JBIG, "image/jbig");
    FORMAT_MIME_TYPES.put(FORMAT_JBIG1, "image/jbig1");
    FORMAT_MIME_TYPES.put(FORMAT_JBIG2, "image/jbig2");
    FORMAT_MIME_TYPES.put(FORMAT_PDF, "application/pdf");
    FORMAT_MIME_TYPES.put(FORMAT_TIFF, "image/tiff");
    FORMAT_MIME_TYPES.put(FORMAT_URF, "image/urf");
    FORMAT_MIME_TYPES.put(FORMAT_POSTSCRIPT, "application/postscript");
    FORMAT_MIME_TYPES.put(FORMAT_PS, "application/ps");
    FORMAT_MIME_TYPES.put(FORMAT_EPS, "application/eps");
    FORMAT_MIME_TYPES.put(FORMAT_PCL, "application/pcl");
    FORMAT_MIME_TYPES.put(FORMAT_X_PCL, "application/x-pcl");
    FORMAT_MIME_TYPES.put(FORMAT_VND_HP_PCL, "application/vnd.hp-pcl");
    FORMAT_MIME_TYPES.put(FORMAT_PON_UNRENDERED, "application/vnd.pon-unrendered");
  }

  /* The octet-stream format code followed by a semicolon.
   */
  public static final String OCTET_STREAM_PARAM = FORMAT_OCTET_STREAM.toString() + ';';
}
