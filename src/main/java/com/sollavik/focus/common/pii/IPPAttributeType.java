package com.sollavik.focus.common.pii;

/**
* Class:          IPPAttributeType.java
*
* These are the byte constants the PII driver uses to understand which
* type of attribute it is getting from the data stream. These are from the
* ipp spec.
*/
public class IPPAttributeType {

 /**
  * 0x10 to 0x17 are out-of-band tags, which carry no real value; IPP_NO_VALUE makes the byte-array
  * parser stop after the name and its zero value length.
  */
 public static final byte IPP_UNSUPPORTED = (byte) 0x10;
 public static final byte IPP_DEFAULT = (byte) 0x11;
 public static final byte IPP_UNKNOWN = (byte) 0x12;
 public static final byte IPP_NO_VALUE = (byte) 0x13;
 public static final byte IPP_NOT_SETTABLE = (byte) 0x15;
 public static final byte IPP_DELETE_ATTR = (byte) 0x16;
 public static final byte IPP_ADMIN_DEFINE = (byte) 0x17;

 /**
  * Attribute constructors accept a tag only from the lower bound up to IPP_MEMBER_ATTR_NAME, so
  * adding tags above 0x4a means changing those checks.
  */
 public static final byte IPP_RESERVED_INTEGER = (byte) 0x20;
 public static final byte IPP_INTEGER = (byte) 0x21;
 public static final byte IPP_BOOLEAN = (byte) 0x22;
 public static final byte IPP_ENUM = (byte) 0x23;

 public static final byte IPP_OCTET_STRING_UNSPEC = (byte) 0x30;
 public static final byte IPP_DATE_TIME = (byte) 0x31;
 public static final byte IPP_RESOLUTION = (byte) 0x32;
 /**
  * Formatted as "min-max" from two big-endian 4-byte integers.
  */
 public static final byte IPP_RANGE_OF_INTEGER = (byte) 0x33;
 public static final byte IPP_BEGIN_COLLECTION = (byte) 0x34;
 public static final byte IPP_TEXT_WITH_LANGUAGE = (byte) 0x35;
 public static final byte IPP_NAME_WITH_LANGUAGE = (byte) 0x36;
 public static final byte IPP_END_COLLECTION = (byte) 0x37;

 public static final byte IPP_RESERVED_GENERIC_STR = (byte) 0x40;
 public static final byte IPP_TEXT = (byte) 0x41;
 public static final byte IPP_NAME = (byte) 0x42;
 public static final byte IPP_RESERVED_FUTURE_DOC_NAME = (byte) 0x43;
 public static final byte IPP_KEYWORD = (byte) 0x44;
 public static final byte IPP_URI = (byte) 0x45;
 public static final byte IPP_URI_SCHEME = (byte) 0x46;
 public static final byte IPP_CHARSET = (byte) 0x47;
 public static final byte IPP_NATURAL_LANGUAGE = (byte) 0x48;
 public static final byte IPP_MIME_MEDIA_TYPE = (byte) 0x49;
 public static final byte IPP_MEMBER_ATTR_NAME = (byte) 0x4a;
}
