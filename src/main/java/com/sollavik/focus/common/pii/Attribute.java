package com.sollavik.focus.common.pii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/* *
* Class:          Attribute.java
*
* This class stores a single ipp attribute.
*/
public class Attribute {

 /**
  * Each entry is one raw value; the first is written with the name, every later one under an empty
  * name.
  */
 private List<byte[]> attributeValues;
 private byte attributeType;
 private String attributeName;

 /**
  * Reset to 0 by errorAttribute; callers treat a 0 count as a parse failure and stop reading.
  */
 private int bytesUsed; // this includes attribute-type, name-length, name,
			// the first value, and additionalValue.

 public Attribute(String name, byte type) {
  this.attributeName = name;
  this.attributeType = type;
  this.attributeValues = new ArrayList<byte[]>();
  this.bytesUsed = 0;
 }

 /*
  * attribute = attribute-tag name-length TEXT, attribute-value-length BYTES,
  * attribute-value attribute-tag name-length TEXT,//no name first iteration
  * attribute-value-length BYTES, attribute-value
  */

 // Pass in the data starting at the attribute tag. Just need to know
 // attribute tag, then name and length sizes so we know what to read in there.
 public Attribute(byte[] data) {
  this.attributeValues = new ArrayList<byte[]>();
  PiiUtility.log("Using IPP formatted data to construct Attribute Object.");

  this.bytesUsed = 0;

  byte[] generic = new byte[4];
  int sizeOfName = 0;
  int sizeOfValue = 0;

  int currentIndex = 0;
  int dataLength = data.length;

  // Below 4 bytes there is no room for a tag, name length and any value, so the input is rejected.
  if (dataLength < 4) {
   this.errorAttribute();
   return;
  }

  // parse attribute tag
  this.attributeType = data[currentIndex];
  // accept value tags as well as out-of-band tags
  if (attributeType < IPPAttributeType.IPP_UNSUPPORTED
          || attributeType > IPPAttributeType.IPP_MEMBER_ATTR_NAME) {
   this.errorAttribute();
   return;
  }
  // Counted only after the tag passes the range check, so a rejected tag leaves bytesUsed at 0.
  this.bytesUsed++;
  currentIndex++;

  // parse attribute name length
  generic[0] = 0;
  generic[1] = 0;
  // Needs two bytes past the tag; the length check above guarantees index 2 exists.
  generic[2] = data[currentIndex];
  generic[3] = data[currentIndex + 1];
  // Big-endian 16-bit length padded to four bytes, so the result is 0..65535 and never negative.
  sizeOfName = PiiUtility.byteArray2int(generic);
  this.bytesUsed += 2;
  currentIndex += 2;

  // parse attribute name
  if (sizeOfName > (dataLength - this.bytesUsed)) {
   // then name is incorrect, or value is, it's over someway
   this.errorAttribute();
   return;
  } else {
   // Decoded with the platform default charset; the writer encodes the name the same way.
   this.attributeName = new String(data, currentIndex, sizeOfName);
   this.bytesUsed += sizeOfName;
   currentIndex += sizeOfName;
  }

  // are we dealing with a name-only value?
  if (attributeType == IPPAttributeType.IPP_NO_VALUE) {
   // An IPP_NO_VALUE attribute stops after its name and zero value length, so it holds no value
   // entries.
   if (currentIndex + 2 <= dataLength) {
    this.bytesUsed += 2;
   }
   return;
  }

  // parse attribute value length
  if (currentIndex + 2 > dataLength) {
   // what we have isn't good enough; no room for the value length
   return;
  }
  // Reached only when two length bytes remain; if they do not, the attribute keeps its name and no
  // value.
  generic[0] = 0;
  generic[1] = 0;
  generic[2] = data[currentIndex];
  generic[3] = data[currentIndex + 1];
  sizeOfValue = PiiUtility.byteArray2int(generic);
  this.bytesUsed += 2;
  currentIndex += 2;

  // parse attribute value
  if (sizeOfValue > (dataLength - this.bytesUsed)) {
   // what we have isn't good enough; leave the value length unconsumed
   this.bytesUsed -= 2;
   return;
  } else {
   byte[] value = new byte[sizeOfValue];
   System.arraycopy(data, currentIndex, value, 0, sizeOfValue);
   this.attributeValues.add(value);
   this.bytesUsed += sizeOfValue;
   currentIndex += sizeOfValue;
  }

  // Later values follow as the same tag with a zero-length name; a different tag starts the next
  // attribute.
  while (currentIndex < dataLength) {
   // check if we're at another attribute, or at end of data
   if (data[currentIndex] != this.attributeType) {
    // perhaps it's a different attribute, which. if so, I'm done. We'll
    // return.
    return;
   } else {
    this.bytesUsed++;
    currentIndex++; // we know there has to be two more bytes in the stream
    // for the size of the name

    // detect name-length error
    if (currentIndex + 2 > dataLength) {
     // Undoes the tag byte so the caller resumes at that tag.
     this.bytesUsed--;
     return;
    }
    generic[0] = 0;
    generic[1] = 0;
    generic[2] = data[currentIndex];
    generic[3] = data[currentIndex + 1];
    // A non-zero name length means a new attribute that shares this tag, so the value loop ends.
    if (PiiUtility.byteArray2int(generic) != 0) {
     this.bytesUsed--;
     return;
    }

    this.bytesUsed += 2;
    currentIndex += 2;

    // get the sizeOfValue.
    if (currentIndex + 2 > dataLength) {
     // no room for the value length; leave this value unconsumed
     this.bytesUsed -= 3;
     return;
    }
    generic[0] = 0;
    generic[1] = 0;
    generic[2] = data[currentIndex];
    generic[3] = data[currentIndex + 1];
    sizeOfValue = PiiUtility.byteArray2int(generic);

    // detect length error
    if (sizeOfValue > (dataLength - this.bytesUsed - 2)) {
     // I don't have enough to make a value work; leave this value unconsumed
     this.bytesUsed -= 3;
     return;
    }

    currentIndex += 2;
    this.bytesUsed += 2;
    byte[] value = new byte[sizeOfValue];
    System.arraycopy(data, currentIndex, value, 0, sizeOfValue);
    this.attributeValues.add(value);
    this.bytesUsed += sizeOfValue;
    currentIndex += sizeOfValue;
   }
  }
 }

 // addition holds the attribute tag followed by the two name-length bytes
 public Attribute(InputStream in, byte[] addition) {
  this.attributeValues = new ArrayList<byte[]>();
  PiiUtility.log("Using IPP formatted data to construct Attribute Object.");

  this.bytesUsed = 0;

  byte[] attributeTag = new byte[1];
  byte[] generic = new byte[2]; // handle sizes of name and values
  String name = null;
  int sizeOfName = 0;
  int sizeOfValue = 0;

  attributeTag[0] = addition[0];
  this.attributeType = attributeTag[0];

  // confirm it's not nothing.	
  if ((attributeType < IPPAttributeType.IPP_UNKNOWN)
          || (attributeType > IPPAttributeType.IPP_MEMBER_ATTR_NAME)) {
   this.errorAttribute();
   return;
  }

  this.bytesUsed++;

  sizeOfName = PiiUtility.byteArray2int(new byte[]{0, 0, addition[1], addition[2]});

  this.bytesUsed += 2;

  byte[] bName = new byte[sizeOfName];
  // Reads with a 120000 timeout value, as every read in this constructor does.
  PiiUtility.readData(in, bName, 0, sizeOfName, 120000);

  name = new String(bName, 0, sizeOfName);
  this.attributeName = name;
  this.bytesUsed += sizeOfName;

  PiiUtility.readData(in, generic, 0, 2, 120000);
  sizeOfValue = PiiUtility.byteArray2int(new byte[]{0, 0, generic[0], generic[1]});

  PiiUtility.log("Attribute name: " + name);
  PiiUtility.log("Attribute data length is: " + sizeOfValue);

  this.bytesUsed += 2;

  byte[] value = new byte[sizeOfValue];
  PiiUtility.readData(in, value, 0, sizeOfValue, 120000);
  this.attributeValues.add(value);

  this.bytesUsed += sizeOfValue;

  // Only a 0x03 end tag or a non-zero name length ends the loop.
  while (true) {
   // Reuses the caller's addition buffer; on return it holds the next tag and name-length bytes.
   PiiUtility.readData(in, addition, 0, 1, 120000);
   this.bytesUsed++;

   // 0x03 is the end-of-attributes group tag; it is counted in bytesUsed.
   if (addition[0] == 0x03) {
    // then we're done
    return;
   } else {
    PiiUtility.readData(in, addition, 1, 2, 120000);
    int length = PiiUtility.byteArray2int(new byte[]{0, 0, addition[1], addition[2]});
    if (length != 0) {
     // then we're done, but without the 0x03
     this.bytesUsed--;
     return;
    }

    this.bytesUsed += 2;

    PiiUtility.readData(in, generic, 0, 2, 120000);
    sizeOfValue = PiiUtility.byteArray2int(new byte[]{0, 0, generic[0], generic[1]});
    this.bytesUsed += 2;

    value = new byte[sizeOfValue];
    PiiUtility.readData(in, value, 0, sizeOfValue,
            120000);
    this.attributeValues.add(value);

    this.bytesUsed += sizeOfValue;
   }
  }
 }

 public int getConsumedIPPDataSize() {
  return this.bytesUsed;
 }

 /**
  * Callers detect failure by the 0 from getConsumedIPPDataSize, not by the placeholder name.
  */
 void errorAttribute() {
  this.bytesUsed = 0;
  this.attributeName = "Error-Data";
  this.attributeType = IPPAttributeType.IPP_UNKNOWN;

  PiiUtility.log("This is not IPP formatted/or qualified Data!");
 }

 public String getAttributeName() {
  return this.attributeName;
 }

 public byte getAttributeType() {
  return this.attributeType;
 }

 public int getNumberOfAttributeValues() {
  return this.attributeValues.size();
 }

 /**
  * blank true replaces all values with this one; false appends it. A null value is stored as an
  * empty array.
  */
 public boolean setAttributeValues(byte[] someValues, boolean blank) {
  if (someValues == null) {
   someValues = new byte[0];
  }

  if (blank) {
   this.attributeValues.clear();
   return this.attributeValues.add(someValues);
  } else {
   return this.attributeValues.add(someValues);
  }
 }

 /**
  * Returns null, not an empty array, when there are no values.
  */
 public Object[] getAttributeValues() {
  if (this.attributeValues.size() == 0) {
   return null;
  }

  return this.attributeValues.toArray();
 }

 public Object getFirstAttributeValue() {
  return this.attributeValues.size() == 0 ? null : this.attributeValues.get(0);
 }

 public String getFirstFormattedAttributeValue(String charSet) {
  List<String> formattedValues = this.getFormattedAttributeValues(charSet);
  if (formattedValues == null || formattedValues.size() <= 0) {
   return null;
  }

  return formattedValues.get(0);
 }

 public List<String> getFormattedAttributeValues(String charSet) {
  if (this.attributeValues == null) {
   return null;
  }

  List<String> ret = new ArrayList<String>();
  for (byte[] attributeValue : this.attributeValues) {
   ret.add(getFormattedAttributeValue(attributeValue, this.attributeType,
           charSet));
  }
  return ret;
 }

 public static String getFormattedAttributeValue(byte[] value, byte attr,
         String charSet) {
  StringBuilder builder = new StringBuilder();

  if (value != null) {
   switch (attr) {
    case IPPAttributeType.IPP_UNKNOWN:
     builder.append("unknown");
     break;
    case IPPAttributeType.IPP_NO_VALUE:
     builder.append("no-value");
     break;
    case IPPAttributeType.IPP_INTEGER:
    case IPPAttributeType.IPP_ENUM:
     // Passes the whole value array, so a value that is not 4 bytes long relies on byteArray2int.
     builder.append(PiiUtility.byteArray2int(value));
     break;
    case IPPAttributeType.IPP_BOOLEAN:
     builder.append(value.length > 0 && value[0] == 1 ? "true" : "false");
     break;
    case IPPAttributeType.IPP_TEXT_WITH_LANGUAGE:
    case IPPAttributeType.IPP_NAME_WITH_LANGUAGE:
    case IPPAttributeType.IPP_TEXT:
    case IPPAttributeType.IPP_NAME:
     builder.append(getFormattedAttributeString(value, attr, charSet));
     break;
    case IPPAttributeType.IPP_RANGE_OF_INTEGER:
     // A range needs two 4-byte integers; a shorter value gives an empty string.
     if (value.length < 8) {
      break;
     }
     int minValue = PiiUtility.byteArray2int(new byte[]{value[0],
        value[1], value[2], value[3]
       });
     int maxValue = PiiUtility.byteArray2int(new byte[]{value[4],
        value[5], value[6], value[7]
       });
     builder.append(minValue + "-" + maxValue);
     break;
    case IPPAttributeType.IPP_KEYWORD:
    case IPPAttributeType.IPP_URI:
    case IPPAttributeType.IPP_URI_SCHEME:
    case IPPAttributeType.IPP_CHARSET:
    case IPPAttributeType.IPP_NATURAL_LANGUAGE:
    case IPPAttributeType.IPP_MIME_MEDIA_TYPE:
     builder.append(new String(value));
     break;
    default:
     builder.append("?unknown?; type: " + attr);
     break;
   }
  }

  return builder.toString();
 }

 public static String getFormattedAttributeString(byte[] attributeValue,
         byte attr, String charSet) {
  String attrValue = "";

  try {
   // Any failure with the named charset falls back to the platform default. If that also fails,
   // the result is an empty string.
   try {
    attrValue = new String(attributeValue, charSet);
   } catch (UnsupportedEncodingException ex) {
    // use default encoding
    attrValue = new String(attributeValue);
   } catch (Exception e) {
    attrValue = new String(attributeValue);
   }
  } catch (Throwable t) {
   attrValue = "";
  }

  return attrValue;
 }

 public String toString() {
  return this.attributeName;
 }

 /**
  * Counts name characters, while the writer emits name bytes, so this can differ from the written
  * size for non-ASCII names.
  */
 int getIPPFormattedAttributeDataSize() {
  int mySize = 0;

  // add type
  mySize++; // for type byte

  // add name length
  mySize += 2; // for size of name
  mySize += this.attributeName.length();

  // add first value
  mySize += 2; // for size of value
  // Throws when there are no values, unlike getIPPFormattedAttributeData.
  mySize += this.attributeValues.get(0).length;

  // add next values and their prepended attribute tags
  int size = this.attributeValues.size();
  for (int i = 1; i < size; i++) {
   // add type
   mySize++; // for type byte

   // add blank length
   mySize += 2; // for size of nothing

   // add value
   mySize += 2; // for size of value
   mySize += this.attributeValues.get(i).length;
  }

  return mySize;
 }

 /*
  * This returns the following: Format is as follows:
  * 
  * attribute-tag: 1 byte to represent this variable name-length: 2 bytes in
  * big-endian to represent the size of the name and its data atribute-name:
  * variable size as defined by name-length byte attribute-value-length: 2
  * bytes in big-endian format to represent the size of the data for this
  * chunk attribute-value: variable dataat as defined by attribute-value-length
  * byte
  */
 public byte[] getIPPFormattedAttributeData() {
  // With no values nothing is written, not even the tag or name.
  if (this.attributeValues.size() == 0) {
   return new byte[0];
  }

  try {
   // buffered speed + extra room.
   ByteArrayOutputStream out = new ByteArrayOutputStream(
           this.attributeValues.size() * 64);

   byte[] lengthBytes = new byte[2];

   // write out type byte
   out.write(this.attributeType);

   // write out name length in bytes
   int valueLength = this.attributeName.length();
   // Lengths over 65535 wrap, because only the low 16 bits are written.
   lengthBytes[0] = (byte) (valueLength / 256);
   lengthBytes[1] = (byte) (valueLength % 256);
   out.write(lengthBytes);

   // write out name
   out.write(this.attributeName.getBytes());

   // write out first value size in bytes
   byte[] value = this.attributeValues.get(0);
   lengthBytes[0] = (byte) (value.length / 256);
   lengthBytes[1] = (byte) (value.length % 256);
   out.write(lengthBytes);

   // write out first value
   out.write(value);

   // write out nth values
   int size = this.attributeValues.size();
   // Each extra value uses 5 bytes of overhead: tag, 0x0000, then the length; for example a 3-byte
   // value takes 8 bytes.
   for (int i = 1; i < size; i++) {
    // write out type byte
    out.write(this.attributeType);

    // write 0 size for name
    lengthBytes[0] = 0;
    lengthBytes[1] = 0;
    out.write(lengthBytes);

    // write out size of value
    value = this.attributeValues.get(i);
    lengthBytes[0] = (byte) (value.length / 256);
    lengthBytes[1] = (byte) (value.length % 256);
    out.write(lengthBytes);

    // write out value
    out.write(value);
   }

   return out.toByteArray();
  } catch (IOException e) {
   return new byte[0];
  }
 }
}
