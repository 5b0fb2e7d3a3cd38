package com.sollavik.focus.common.pii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
* Class:          AttributeGroup.java
*
* This class stores a single group of ipp attributes.
*/
class AttributeGroup {

 private byte groupType;
 private Map<String, Attribute> attributes;
 private List<Attribute> orderedAttributes;
 private int bytesUsed;

 public AttributeGroup(byte type) {
  this.groupType = type;
  this.attributes = new HashMap<String, Attribute>();
  this.orderedAttributes = new ArrayList<Attribute>();
  this.bytesUsed = 0;
 }

 // this will construct it with data, if data is present
 public AttributeGroup(byte[] data) {
  this.attributes = new HashMap<String, Attribute>();
  this.orderedAttributes = new ArrayList<Attribute>();

  this.bytesUsed = 0;

  PiiUtility.log(
          "PII AttributeGroup-- Using ipp formatted data to construct attribute group.");

  if (data == null) {
   // then just make an unsupported attributes group
   this.groupType = IPPAttributeGroupType.IPP_UNSUPPORTED_ATTRIBUTES;
   return;
  }

  // we have data, so grab the type
  groupType = data[0];

  if (groupType > IPPAttributeGroupType.IPP_NOTIFICATION_ATTRIBUTES) {
   this.groupType = IPPAttributeGroupType.IPP_UNSUPPORTED_ATTRIBUTES;
  }

  // handle data loading, multiple attributes, adding to map under their name
  // and adding to orderedAttributes.

  this.bytesUsed++;
  // make sure we don't exceed the array's length thru passed values on the bytesUsed
  int remainingLength = data.length - this.bytesUsed;
  Attribute useme = null;
  byte[] tmp = null;
  // Each pass copies the rest of the buffer; a parse that consumes 0 bytes ends the loop.
  while (remainingLength > 0) {
   tmp = new byte[remainingLength];
   System.arraycopy(data, this.bytesUsed, tmp, 0, remainingLength);
   useme = new Attribute(tmp);

   // check the remaining length of the byte array, if < 4, can't perform
   int success = useme.getConsumedIPPDataSize();

   if (success == 0) {
    PiiUtility.log(
            "PII AttributeGroup -- Met invalid ipp data!");
    return;
   } else {
    // A duplicate name replaces the map entry but stays in orderedAttributes twice.
    this.attributes.put(useme.getAttributeName(), useme);
    this.orderedAttributes.add(useme);
    this.bytesUsed += useme.getConsumedIPPDataSize();
    // keep reading until we hit something that isn't attribute-tag of a
    // different attribute from below.

    remainingLength = data.length - this.bytesUsed;
   }
  }
 }

 /**
  * addition holds bytes the caller already read; it is shifted left one byte and the new byte is
  * appended to form tag plus name length.
  */
 public AttributeGroup(byte type, InputStream in, byte[] addition) {
  this.groupType = type;
  this.attributes = new HashMap<String, Attribute>();
  this.orderedAttributes = new ArrayList<Attribute>();

  this.bytesUsed = 0;

  PiiUtility.log(
          "PII AttributeGroup-- Using ipp formatted data to construct attribute group.");

  if (this.groupType > IPPAttributeGroupType.IPP_NOTIFICATION_ATTRIBUTES) {
   this.groupType = IPPAttributeGroupType.IPP_UNSUPPORTED_ATTRIBUTES;
  }

  // Counts the group tag the caller already consumed.
  this.bytesUsed++;

  Attribute useme = null;
  byte[] attributeTag = new byte[1];
  PiiUtility.readData(in, attributeTag, 0, 1,
          120000);

  addition[0] = addition[1];
  addition[1] = addition[2];
  addition[2] = attributeTag[0];

  // Ends only when an attribute reports 0 bytes used, such as on a tag outside the attribute
  // range.
  while (true) {
   useme = new Attribute(in, addition);

   int success = useme.getConsumedIPPDataSize();

   if (success == 0) {
    // then there are no more attributes in this group.
    PiiUtility.log("No more attributes in this group.");
    return;
   } else {
    this.attributes.put(useme.getAttributeName(), useme);
    this.orderedAttributes.add(useme);
    this.bytesUsed += useme.getConsumedIPPDataSize();
   }
  }
 }

 public int getConsumedIPPDataSize() {
  return this.bytesUsed;
 }

 public byte getType() {
  return this.groupType;
 }

 public boolean isEmpty() {
  return this.attributes.isEmpty();
 }

 public boolean contains(String attributeName) {
  return this.attributes.containsKey(attributeName);
 }

 /**
  * Names come in HashMap order, not wire order. An empty group throws.
  */
 public String[] getAttributeNames() throws AttributeException {
  int size = this.attributes.size();
  if (size < 1) {
   throw new AttributeException("There is no attributes in this group");
  }

  int place = 0;
  String[] vals = new String[size];
  for (String key : this.attributes.keySet()) {
   vals[place] = this.attributes.get(key).getAttributeName();
   place++;
  }

  return vals;
 }

 public boolean setAttributeValue(String attrName, byte attrType,
         byte[] attrValues, boolean overwrite) {
  Attribute temp = this.attributes.get(attrName);
  if (temp != null) {
   // make sure this is an ipp attribute
   if (temp.getAttributeType() != attrType) {
    PiiUtility.log("PII AttributeGroup --This is an invalid ipp attribute!");
    return false;
   } else {
    return temp.setAttributeValues(attrValues, overwrite);
   }
  } else {
   // if it is not already there, create a new attribute, set the values, add
   // it
   temp = new Attribute(attrName, attrType);
   temp.setAttributeValues(attrValues, overwrite);
   this.attributes.put(attrName, temp);
   this.orderedAttributes.add(temp);
   return true;
  }
 }

 public byte getAttributeType(String attributeName) {
  Attribute temp = this.attributes.get(attributeName);
  if (temp != null) {
   return temp.getAttributeType();
  } else {
   PiiUtility.log(
           "PII AttributeGroup-- This attribute group does not contain the attribute: "
                   + attributeName);
  }

  return IPPAttributeType.IPP_UNKNOWN;
 }

 public Attribute getAttribute(String name) {
  Attribute ret = null;
  ret = this.attributes.get(name);
  if (ret != null) {
   return ret;
  } else {
   PiiUtility.log(
           "PII AttributeGroup-- This attribute group does not contain the attribute: "
                   + name);
  }

  return null;
 }

 public Object[] getAttributeValue(String attributeName) {
  Attribute temp = this.attributes.get(attributeName);
  if (temp != null) {
   return temp.getAttributeValues();
  } else {
   PiiUtility.log(
           "PII AttributeGroup-- This attribute group does not contain the attribute: "
                   + attributeName);
  }

  return null;
 }

 public int getIPPFormattedAttributeGroupDataSize() {
  int mySize = 0;
  // Sums over the map, so an attribute added twice under the same name is counted once here but
  // written twice.
  for (Attribute attribute : this.attributes.values()) {
   mySize += attribute.getIPPFormattedAttributeDataSize();
  }

  if (mySize == 0) {
   return 0;
  }
  // 1 = byte to represent current group type;
  return mySize + 1;
 }

 /**
  * The group tag is always written, even for an empty group.
  */
 public byte[] getIPPFormattedAttributeGroupData() {
  try {
   ByteArrayOutputStream out = new ByteArrayOutputStream(256);

   // add group type by writing it out to the stream
   out.write(this.groupType);

   // get all attributes and add them to the stream
   int size = this.orderedAttributes.size();
   for (int i = 0; i < size; i++) {
    out.write(this.orderedAttributes.get(i).getIPPFormattedAttributeData());
   }

   return out.toByteArray();
  } catch (IOException e) {
   return new byte[0];
  }
 }

 /**
  * Walks the HashMap in its own order and returns the entry at position index-1; an index of 0
  * gives null.
  */
 public Attribute getAttributeAt(int index) {
  Attribute ret = null;
  Iterator<String> it = this.attributes.keySet().iterator();
  int x = 0;
  while (x < index) {
   if (it.hasNext()) {
    String key = it.next();
    ret = this.attributes.get(key);
   } else {
    ret = null;
    break;
   }

   x++;
  }

  return ret;
 }

 /**
  * Returns the live map; changes made through it bypass orderedAttributes.
  */
 public Map<String, Attribute> getAttributes() {
  return this.attributes;
 }

 public String toString() {
  switch (this.groupType) {
   case IPPAttributeGroupType.IPP_RESERVED_ATTRIBUTES:
    return "Reserved";
   case IPPAttributeGroupType.IPP_OPERATION_ATTRIBUTES:
    return "Operation";
   case IPPAttributeGroupType.IPP_JOB_ATTRIBUTES:
    return "Job";
   case IPPAttributeGroupType.IPP_END_OF_ATTRIBUTES:
    return "END";
   case IPPAttributeGroupType.IPP_PRINTER_ATTRIBUTES:
    return "Printer";
   case IPPAttributeGroupType.IPP_UNSUPPORTED_ATTRIBUTES:
    return "Unsupported";
   case IPPAttributeGroupType.IPP_SUBSCRIPTION_ATTRIBUTES:
    return "Subscription";
   case IPPAttributeGroupType.IPP_NOTIFICATION_ATTRIBUTES:
    return "Notification";
   default:
    return "--ERROR--";
  }
 }
}
