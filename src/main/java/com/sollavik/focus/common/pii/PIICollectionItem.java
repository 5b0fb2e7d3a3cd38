package com.sollavik.focus.common.pii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A sub-class of {@link PIIItem} which contains a name with a <b>collection</b>
 * value type. In this implementation, that's PIISimpleItems and/or
 * PIICollectionItems.
 */
public class PIICollectionItem extends PIIItem {

	private List<PIIItem> attributeValues;

	/**
	 * Constructor for the object with a collection value type. Initializes the
	 * underlying structure to hold the values to be added.
	 * 
	 * @see #addItem(PIIItem)
	 * @param itemName
	 *            The name of this item.
	 * @param type
	 *            An IPP-defined type for this item.
	 */
	public PIICollectionItem(String itemName, byte type) {
		this.name = new String(itemName);
		this.type = type;

		this.attributeValues = new ArrayList<PIIItem>();
	}

	/**
	 * Adds a single PIIItem as a value in this item with a collection value
	 * type. The values are added in the order they arrive. The values are
	 * formatted and inserted into the internal representation of a PIIItem in
	 * the order that they are added.
	 * 
	 * @param item
	 *            The PIIItem value to be added to the internal/underlying
	 *            representation.
	 */
	public void addItem(PIIItem item) {
		this.attributeValues.add(item);
	}

	/**
	 * The output starts with a begin-collection tag 0x34, then the two-byte name length and the
	 * name, then an empty value length. Each member is emitted as a memberAttrName tag 0x4A and
	 * ends with the end-collection tag 0x37 and two empty lengths.
	 */
	@Override
	public byte[] getIPPFormattedAttributeData() {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			byte[] lengthAsBytes = new byte[2];

			// begin collection
			byteArrayOutputStream.write(0x34);

			// The length is taken in chars, but the name is written with getBytes() in the
			// platform charset. A non-ASCII name can therefore write more bytes than the length
			// field declares.
			int len = this.name.length();

			// name length
			lengthAsBytes[0] = (byte) (len / 256);
			// Big-endian 16-bit length: a 300-char name gives 0x01 0x2C. Lengths of 65536 or more
			// lose their high bits.
			lengthAsBytes[1] = (byte) (len % 256);
			byteArrayOutputStream.write(lengthAsBytes);

			// name
			byteArrayOutputStream.write(this.name.getBytes());

			// value length
			byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });

			// now loop through remaining items in this collection
			for (PIIItem attr : this.attributeValues) {
				// member attribute Name
				byteArrayOutputStream.write(0x4A);
				// The member-name tag carries an empty attribute name; the member's own name
				// follows as the value of this tag.
				byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });

				// set parameter name length
				int mlen = attr.getName().length();
				lengthAsBytes[0] = (byte) (mlen / 256);
				lengthAsBytes[1] = (byte) (mlen % 256);
				byteArrayOutputStream.write(lengthAsBytes);

				// set parameter name
				byteArrayOutputStream.write(attr.getName().getBytes());

				// Each member is written as a memberAttrName entry followed by a value entry with
				// an empty name. Only PIISimpleItem and PIICollectionItem members produce value
				// bytes; any other PIIItem subtype writes its type and name length but no value
				// length.
				byte[] dataToWrite = null;
				// type
				byteArrayOutputStream.write(attr.getType());
				// ipp name length
				byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });

				if (attr instanceof PIISimpleItem) {
					// data
					dataToWrite = ((PIISimpleItem) attr).getData();
					// Throws NullPointerException if the member was built with null data, and that
					// exception is not caught by the IOException handler below.
					int dataLen = dataToWrite.length;

					// data length
					lengthAsBytes[0] = (byte) (dataLen / 256);
					lengthAsBytes[1] = (byte) (dataLen % 256);
					byteArrayOutputStream.write(lengthAsBytes);

					// data
					byteArrayOutputStream.write(((PIISimpleItem) attr).getData());
				} else if (attr instanceof PIICollectionItem) {
					// a nested collection is written without its name
					byte[] addnlData = ((PIICollectionItem) attr).getAdditionalIPPFormattedAttributeData();
					// The nested bytes begin with their own two-byte empty value length (the "min
					// key space") and end with their own 0x37 marker. That makes the nesting
					// self-delimiting.
					byteArrayOutputStream.write(addnlData);
				}
			}

			// end collection name
			byteArrayOutputStream.write(0x37);
			// The 0x37 tag is followed by an empty name length and then an empty value length,
			// giving five bytes in total.
			byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });

			// end collection data
			byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });
		} catch (IOException e) {
			// ByteArrayOutputStream does not really throw here. If it did, the partial bytes
			// written so far would still be returned.
			PiiUtility.log(getClass().getSimpleName() + ".getIPPFormattedData()" + " caught IOException: "
					+ e.getClass().getName() + " - " + e.getMessage());
		}

		byte[] data = byteArrayOutputStream.toByteArray();

		return data;
	}

	/**
	 * The individual members of the collection
	 * 
	 * @see com.sollavik.focus.common.pii.PIIItem#getData()
	 */
	@Override
	public Object getData() {
		// Returns the live internal list, so callers can change the members without going through
		// addItem.
		return this.attributeValues;
	}

	/**
	 * This method is called to format attribute data other than name or type -
	 * this allows us to use the same code when extracting data for a collection
	 * found inside of a collection
	 * 
	 * @return - the formatted data for an entire collection
	 */
	@Override
	public byte[] getAdditionalIPPFormattedAttributeData() {
		// This form omits the 0x34 tag and the name, and keeps only the zero value length, the
		// members and the end marker. It lets a collection nested as a member value reuse the same
		// layout.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			byte[] lengthAsBytes = new byte[2];

			// write the min key space
			byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });

			// now loop through remaining items in this collection
			for (PIIItem attr : this.attributeValues) {
				// member attribute Name
				byteArrayOutputStream.write(0x4A);
				byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });

				// set parameter name length
				int mlen = attr.getName().length();
				lengthAsBytes[0] = (byte) (mlen / 256);
				lengthAsBytes[1] = (byte) (mlen % 256);
				byteArrayOutputStream.write(lengthAsBytes);

				// set parameter name
				byteArrayOutputStream.write(attr.getName().getBytes());

				byte[] dataToWrite = null;
				// type
				byteArrayOutputStream.write(attr.getType());
				// ipp name length
				byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });

				if (attr instanceof PIISimpleItem) {
					// data
					dataToWrite = ((PIISimpleItem) attr).getData();
					int dataLen = dataToWrite.length;

					// data length
					lengthAsBytes[0] = (byte) (dataLen / 256);
					lengthAsBytes[1] = (byte) (dataLen % 256);
					byteArrayOutputStream.write(lengthAsBytes);

					// data
					byteArrayOutputStream.write(((PIISimpleItem) attr).getData());
				} else if (attr instanceof PIICollectionItem) {
					// a nested collection is written without its name
					byte[] addnlData = ((PIICollectionItem) attr).getAdditionalIPPFormattedAttributeData();
					byteArrayOutputStream.write(addnlData);
				}
			}

			// end collection name
			byteArrayOutputStream.write(0x37);
			byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });

			// end collection data
			byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });
		} catch (IOException e) {
			// The log text names getIPPFormattedData even though this is a different method.
			PiiUtility.log(getClass().getSimpleName() + ".getIPPFormattedData()" + " caught IOException: "
					+ e.getClass().getName() + " - " + e.getMessage());
		}

		byte[] data = byteArrayOutputStream.toByteArray();

		return data;

	}

	/**
	 * This method is invoked when a collection has no name, but is instead a
	 * member of a collection that has a name. In that case, we don't need all
	 * this extra information, so we pull out just the data that we need.
	 * 
	 * @return The collection's members, formatted as PIIItems
	 */
	public byte[] getCollectionMembersIPPFormattedAttributeData() {
		// Writes the members only, with no leading value length and no end-collection marker. A
		// caller must supply the framing.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			byte[] lengthAsBytes = new byte[2];

			// now loop through the items of this collection
			for (PIIItem attr : this.attributeValues) {
				// member attribute Name
				byteArrayOutputStream.write(0x4A);
				byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });

				// set parameter name length
				int mlen = attr.getName().length();
				lengthAsBytes[0] = (byte) (mlen / 256);
				lengthAsBytes[1] = (byte) (mlen % 256);
				byteArrayOutputStream.write(lengthAsBytes);

				// set parameter name
				byteArrayOutputStream.write(attr.getName().getBytes());

				byte[] dataToWrite = null;
				// type
				byteArrayOutputStream.write(attr.getType());
				// ipp name length
				byteArrayOutputStream.write(new byte[] { 0x00, 0x00 });

				if (attr instanceof PIISimpleItem) {
					// data
					dataToWrite = ((PIISimpleItem) attr).getData();
					int dataLen = dataToWrite.length;

					// data length
					lengthAsBytes[0] = (byte) (dataLen / 256);
					lengthAsBytes[1] = (byte) (dataLen % 256);
					byteArrayOutputStream.write(lengthAsBytes);

					// data
					byteArrayOutputStream.write(((PIISimpleItem) attr).getData());
				} else if (attr instanceof PIICollectionItem) {
					// a nested collection is written without its name
					byte[] addnlData = ((PIICollectionItem) attr).getAdditionalIPPFormattedAttributeData();
					byteArrayOutputStream.write(addnlData);
				}
			}
		} catch (IOException e) {
			// The log text names getIPPFormattedData even though this is a different method.
			PiiUtility.log(getClass().getSimpleName() + ".getIPPFormattedData()" + " caught IOException: "
					+ e.getClass().getName() + " - " + e.getMessage());
		}

		byte[] data = byteArrayOutputStream.toByteArray();

		return data;

	}

	/**
	 * The formatted value(s) for a PIICollectionItem include the name, type and
	 * formatted value of each item, inside of "{ }" in the incoming charset.
	 * Each item in the collection will be separated by a comma and a space
	 * (", "); items with an empty value are skipped.
	 * 
	 * @param charset
	 *            The charset used to decode string values.
	 * @return The values from this PIICollectionItem instance, formatted as a
	 *         string, and inside of curly braces ("{ ... , ... }")
	 */
	@Override
	public String getFormattedAttributeValue(String charset) {
		StringBuilder sb = new StringBuilder();

		sb.append("{ ");
		int i = 0;
		for (PIIItem attr : this.attributeValues) {
			String formattedAttributeValue = attr.getFormattedAttributeValue(charset);
			// A member whose formatted value is empty is skipped entirely. An empty collection
			// therefore formats as "{  }".
			if (formattedAttributeValue.length() <= 0)
				continue;

			// The counter only advances for printed members, so skipped members never leave a
			// stray separator.
			if (i++ > 0)
				sb.append(", ");

			// The type prints as a signed decimal byte, so for example 0x44 appears as (68).
			sb.append(attr.name + "(" + attr.type + ") = " + formattedAttributeValue);
		}
		sb.append(" }");

		return (sb.toString());
	}

}
