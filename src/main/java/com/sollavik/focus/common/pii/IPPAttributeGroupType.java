package com.sollavik.focus.common.pii;

/**
* Class:          IPPAttributeGroupType.java
*
* These are the byte constants the PII driver uses to understand which
* type of attribute group it is getting. These are from the
* ipp spec.
*/
public class IPPAttributeGroupType {

 /**
  * Group tags are 0x00 to 0x07; AttributeGroup maps a larger positive tag to
  * IPP_UNSUPPORTED_ATTRIBUTES.
  */
 public static final byte IPP_RESERVED_ATTRIBUTES = (byte) 0x00;
 public static final byte IPP_OPERATION_ATTRIBUTES = (byte) 0x01;
 public static final byte IPP_JOB_ATTRIBUTES = (byte) 0x02;
 public static final byte IPP_END_OF_ATTRIBUTES = (byte) 0x03;
 public static final byte IPP_PRINTER_ATTRIBUTES = (byte) 0x04;
 public static final byte IPP_UNSUPPORTED_ATTRIBUTES = (byte) 0x05;
 public static final byte IPP_SUBSCRIPTION_ATTRIBUTES = (byte) 0x06;
 public static final byte IPP_NOTIFICATION_ATTRIBUTES = (byte) 0x07;
}
