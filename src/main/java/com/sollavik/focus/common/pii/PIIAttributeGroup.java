package com.sollavik.focus.common.pii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One IPP attribute group: a group tag and its attributes. attributes gives lookup by name, and
 * orderedAttributes keeps arrival order and drives encoding. A repeated name stays twice in the
 * list but only the last one stays in the map.
 */
class PIIAttributeGroup {

	private byte groupType;

	private Map<String, PIIAttribute> attributes;

	private List<PIIAttribute> orderedAttributes;

	private int bytesUsed; // to hold number of bytes consumed during the
							// creation of this object.

	public PIIAttributeGroup(byte type) {

		PiiUtility.log("Constructing empty PIIAttributeGroup.");

		this.groupType = type;

		// map to hold the attribute collection pointed
		// to by this instance of PIIAttributeGroup

		this.attributes = new HashMap<>();

		orderedAttributes = new ArrayList<>();

		this.bytesUsed = 0;

	} // end PIIAttributeGroup( byte )

	public PIIAttributeGroup(byte[] ippData) {

		// map to hold the attribute collection pointed
		// to by this instance of PIIAttributeGroup

		this.attributes = new HashMap<>();

		orderedAttributes = new ArrayList<>();

		this.bytesUsed = 0;

		PiiUtility.log("PII AttributeGroup-- Using ipp formatted data to construct attribute group.");

		if (ippData == null) {
			// we don't have any data, so default to
			// the unsupported group
			this.groupType = 5;
			return;
		}

		this.groupType = ippData[0];

		// Tags above 7 become 5, the same value used for null data.
		if (this.groupType > 7) {
			this.groupType = 5;

		} // end if-then the type of this group is not an expected one

		this.bytesUsed += 1;

		int remainingBytes = ippData.length - this.bytesUsed; // we now know the
																// group tag, so
																// can subtract
																// the byte it
																// occupies from
																// the IPP data
																// length

		byte[] attrIPPData = null;

		// Each pass copies the unconsumed bytes and parses one attribute. The first attribute that
		// reports 0 ends the group, and its bytes are not counted. Example: a 1-byte group tag and
		// a 12-byte attribute leave bytesUsed at 13.
		while (remainingBytes > 0) {

			attrIPPData = new byte[remainingBytes];
			System.arraycopy(ippData, this.bytesUsed, attrIPPData, 0,
					remainingBytes);

			PIIAttribute pii = new PIIAttribute(attrIPPData);

			if (pii.getConsumedIPPDataSize() == 0) {
				PiiUtility.log("PII AttributeGroup -- Met invalid ipp data!");
				attrIPPData = null;
				break; // no more attributes in this map
			} 

			this.attributes.put(pii.getAttributeName(), pii);
			this.orderedAttributes.add(pii);

			this.bytesUsed += pii.getConsumedIPPDataSize();
			remainingBytes = ippData.length - this.bytesUsed;

		} // end while there are more IPP formatted attributes
		
		attrIPPData = null;

	} // end PIIAttributeGroup( byte [] )

	/**
	 * attrType is the group tag, already read by the caller. ippBuffer[1..2] must hold the first
	 * attribute's tag and the high byte of its name length.
	 */
	public PIIAttributeGroup(byte attrType, InputStream is, byte[] ippBuffer) {

		this.groupType = attrType;

		// map to hold the attribute collection pointed
		// to by this instance of PIIAttributeGroup

		this.attributes = new HashMap<>();

		orderedAttributes = new ArrayList<>();

		this.bytesUsed = 0;

		PiiUtility.log("PII AttributeGroup-- Using ipp formatted data to construct attribute group.");

		if (this.groupType > 7) {

			this.groupType = 5;

		} // end if-then the type of this group is not an expected one

		this.bytesUsed += 1;

		byte[] buffer = null;

		// sneak in a read of one byte to see if next attribute group or not
		buffer = new byte[1];
		PiiUtility.readData(is, buffer, 0, 1, 120000);

		// go back to the buffer which contains the first byte
		// read request-handler buffer
		ippBuffer[0] = ippBuffer[1];
		ippBuffer[1] = ippBuffer[2];
		ippBuffer[2] = buffer[0];
		buffer = null;

		// while we haven't hit the end of attributes
		while (true) {

			// All attributes share ippBuffer, and each leaves the next attribute's leading bytes
			// in it. They must be parsed in order with no other reads between them.
			PIIAttribute pii = new PIIAttribute(is, ippBuffer);

			int bytesConsumed = pii.getConsumedIPPDataSize();

			// End-of-attributes or the next group's tag fails the attribute's tag range check and
			// arrives here as 0.
			if (bytesConsumed == 0) {

				// this is an invalid attribute; no further processing...
				PiiUtility.log("No more attributes in this group.");

				return;

			} // end if-then we're not getting anymore information

			this.attributes.put(pii.getAttributeName(), pii);
			this.orderedAttributes.add(pii);

			this.bytesUsed += pii.getConsumedIPPDataSize();

		} // end while there are more IPP formatted attributes

	} // end PIIAttributeGroup( byte, InputStream, byte [] )

	public int getConsumedIPPDataSize() {

		return this.bytesUsed; // represents the bytes consumed while parsing
								// this group

	} // end getConsumedIPPDataSize()

	public byte getType() {

		return this.groupType;

	} // end getType()

	public boolean isEmpty() {
		return this.attributes.isEmpty();
	}

	public boolean contains(String attrName) {
		return this.attributes.containsKey(attrName);
	}

	/**
	 * Throws instead of returning an empty array. Names come in map order, not encoding order.
	 */
	public String[] getAttributeNames() throws AttributeException {

		int size = this.attributes.size();

		if (size < 1) {
			throw new AttributeException("There is no attributes in this group");
		}

		String[] attrNames = new String[size];
		int count = 0;
		for (Iterator iter = this.attributes.keySet().iterator(); iter
				.hasNext();) {

			String key = (String) (iter.next());

			attrNames[count] = this.attributes.get(key)
					.getAttributeName();

			count++;

		}

		return attrNames;

	} // end getAttributeNames()

	/**
	 * A new name is appended to the encoding order. For an existing name the type must match,
	 * otherwise nothing changes and false is returned.
	 */
	public boolean setAttributeValue(String name, byte attributeType,
			byte[] value, boolean replace) {

		PIIAttribute pii = this.attributes.get(name);

		if (pii == null) {

			pii = new PIIAttribute(name, attributeType);

			pii.setAttributeValue(value, replace);

			this.attributes.put(name, pii);
			orderedAttributes.add(pii);
			return true;

		} else {

			if (pii.getAttributeType() != attributeType) {
				PiiUtility.log("PII AttributeGroup --This is an invalid ipp attribute!");

				return false;

			} // end not the right type

			return pii.setAttributeValue(value, replace);

		}

	} // end setAttributeValue( String, byte, byte [], boolean )

	public byte getAttributeType(String name) {

		PIIAttribute pii = this.attributes.get(name);

		if (pii != null) {
			return pii.getAttributeType();
		}

		PiiUtility
				.log("PII AttributeGroup-- This attribute group does not contain the attribute: "
						+ name);

		// The same type errorAttribute sets.
		return 18;

	} // end getAttributeType(String)

	public PIIAttribute getAttribute(String name) {

		PIIAttribute pii = this.attributes.get(name);

		if (pii != null) {
			return pii;
		}

		PiiUtility
				.log("PII AttributeGroup-- This attribute group does not contain the attribute: "
						+ name);

		return null;

	} // end getAttribute(String)

	public PIIItem[] getAttributeValue(String name) {

		PIIAttribute pii = this.attributes.get(name);

		if (pii != null) {
			return pii.getAttributeValue();
		}

		PiiUtility
				.log("PII AttributeGroup-- This attribute group does not contain the attribute: "
						+ name);

		return null;

	} // end getAttributeValue(String)

	public int getIPPFormattedAttributeGroupDataSize() {
		if (this.attributes.size() == 0)
			return 0;
		// The size is found by encoding the whole group.
		return getIPPFormattedAttributeGroupData().length;
	} // end getIPPFormattedAttributeGroupDataSize()

	/**
	 * Writes the group tag, then each attribute in arrival order, with no end tag. Returns null
	 * when the group is empty or writing fails.
	 */
	public byte[] getIPPFormattedAttributeGroupData() {

		if (this.attributes.size() > 0) {

			try {

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(this.groupType);

				PIIAttribute pii = null;
				int size = orderedAttributes.size();
				for (int i = 0; i < size; i++) {

					pii = this.orderedAttributes.get(i);

					bos.write(pii.getIPPFormattedAttributeData());

				}

				return bos.toByteArray();

			} catch (IOException ex) {

				PiiUtility
						.log(this.getClass().getName()
								+ ".getIPPFormattedAttributeGroupData() caught IOException: "
								+ ex.getClass().getName() + " - "
								+ ex.getMessage());

			}

		}

		return null;

	} // end getIPPFormattedAttributeGroupData()

	public PIIAttribute getAttributeAt(int position) {
		// position is one-based, as IPPOperation counts its items from 1
		if (position < 1 || position > this.orderedAttributes.size()) {
			return null;
		} // end if-then there are no more attributes

		return this.orderedAttributes.get(position - 1);

	} // end getAttributeAt( int )

	/**
	 * This is the internal map itself. Changes made through it are not mirrored in
	 * orderedAttributes, so encoding ignores them.
	 */
	public Map<String, PIIAttribute> getAttributes() {

		return this.attributes;

	} // end getAttributes()

	@Override
	public String toString() {

		switch (this.groupType) {

		case 3:
			return "END";
		case 2:
			return "Job";
		case 7:
			return "Notification";
		case 1:
			return "Operation";
		case 4:
			return "Printer";
		case 0:
			return "Reserved";
		case 6:
			return "Subscription";
		case 5:
			return "Unsupported";

		default:
			return "--ERROR--";

		}

	} // end toString()

	/**
	 * One line per attribute, in map order, as name(type) = values joined by single spaces.
	 */
	public List<String> getFormattedAttributeValuesInGroup( String charset ) {

		PiiUtility.log("Formatting attribute values for group: " + this.groupType);

		List<String> formattedAttributeValuesInGroup = new ArrayList<>();

		for (Iterator iter = this.attributes.values().iterator(); iter
				.hasNext();) {
			PIIAttribute attribute = (PIIAttribute) iter.next();

			// return list of strings -- i.e. multiple entries, since may be the
			// case that we have a single-valued attribute, collection-valued
			// attribute, or list of same-named attributes

			List av = attribute.getFormattedAttributeValues( charset );

			StringBuilder sb = new StringBuilder();
			int count = 0;
			for( Iterator iterator = av.iterator(); iterator.hasNext(); ) {
				if( count++ > 0 ) {
					sb.append( " " );
				}
				sb.append((String)iterator.next());
			}

			formattedAttributeValuesInGroup.add(attribute.getAttributeName()
					+ "(" + attribute.getAttributeType() + ")" + " = "
					+ sb.toString());

		} // end all attributes loop

		return formattedAttributeValuesInGroup;

	} // end getFormattedAttributeValuesInGroup()

} // end class PIIAttributeGroup
