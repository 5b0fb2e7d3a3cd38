package com.sollavik.focus.common.pii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A single named IPP attribute value, held as raw bytes and written with a type tag and two-byte
 * lengths.
 */
public class PIISimpleItem extends PIIItem {

	protected byte[] data;

	public PIISimpleItem() {
		super();
		this.name = "no-name";
		// unknown value
		this.type = 0x12;
		this.data = new byte[0];
	}

	/**
	 * Contructor for the object with no data as of yet.
	 * 
	 * @param itemName
	 *            The name of this item.
	 * @param type
	 *            An IPP-defined type for this item.
	 */
	public PIISimpleItem(String itemName, byte type) {
		this.name = new String(itemName);
		this.type = type;
		this.data = new byte[0];
	}

	/**
	 * Contructor for the object that sets the item name and data
	 * 
	 * @param itemName
	 *            The name of this item.
	 * @param type
	 *            An IPP-defined type for this item.
	 * @param data
	 *            Raw byte data for this item.
	 */
	public PIISimpleItem(String itemName, byte type, byte[] data) {
		this.name = new String(itemName);
		this.type = type;
		// The array is stored by reference, with no copy made. Later changes to the caller's array
		// alter what gets written.
		this.data = data;
	}

	@Override
	public byte[] getData() {
		return this.data;
	}

	/**
	 * Returns 0 only when formatting failed and produced null.
	 */
	int getIPPFormattedAttributeDataSize() {
		byte[] data = this.getIPPFormattedAttributeData();
		int size = (data == null) ? 0 : data.length;

		return size;
	}

	@Override
	public byte[] getIPPFormattedAttributeData() {
		try {
			// build the IPP format data in a byte array stream
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] lengthAsBytes = new byte[2];

			// set the attribute type
			byteArrayOutputStream.write(type);

			// set parameter name length
			int len = this.name.length();
			// The length counts chars, but getBytes() uses the platform charset, so the two agree
			// only for single-byte text.
			lengthAsBytes[0] = (byte) (len / 256);
			lengthAsBytes[1] = (byte) (len % 256);
			byteArrayOutputStream.write(lengthAsBytes);

			// set parameter name
			byteArrayOutputStream.write(this.name.getBytes());

			// set property value
			lengthAsBytes[0] = (byte) (this.data.length / 256);
			lengthAsBytes[1] = (byte) (this.data.length % 256);
			byteArrayOutputStream.write(lengthAsBytes);
			byteArrayOutputStream.write(this.data);

			// write the byte array stream into the buffer
			byte[] ippFormattedData = byteArrayOutputStream.toByteArray();

			return (ippFormattedData);
		} catch (IOException e) {
			PiiUtility.log("While formatting ipp data for PIISimpleItem with name: " + this.name + ", caught IOException: " + e.getClass().getName() + " - "
					+ e.getMessage());

			// Callers get null on failure rather than an exception.
			return (null);
		}
	}

	// this is called in the context of a collection and writes the value
	// without the name: type, an empty name length, value length and value
	@Override
	public byte[] getAdditionalIPPFormattedAttributeData() {
		try {
			// build the IPP format data in a byte array stream
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] lengthAsBytes = new byte[2];

			// set the attribute type
			byteArrayOutputStream.write(type);

			// empty name length
			lengthAsBytes[0] = (byte) 0;
			lengthAsBytes[1] = (byte) 0;
			byteArrayOutputStream.write(lengthAsBytes);

			// set property value
			lengthAsBytes[0] = (byte) (this.data.length / 256);
			lengthAsBytes[1] = (byte) (this.data.length % 256);
			byteArrayOutputStream.write(lengthAsBytes);
			byteArrayOutputStream.write(this.data);

			// write the byte array stream into the buffer
			byte[] ippFormattedData = byteArrayOutputStream.toByteArray();

			return (ippFormattedData);
		} catch (IOException e) {
			PiiUtility.log("While formatting additional ipp data for PIISimpleItem with name: " + this.name + ", caught IOException: " + e.getClass().getName()
					+ " - " + e.getMessage());

			return (null);
		}
	}

	/**
	 * A null array gives an empty string. Fixed-width types index the array without checking its
	 * length, so short data throws ArrayIndexOutOfBoundsException.
	 */
	public static String getFormattedAttributeValue(byte[] data, byte itemType, String charset) {
		StringBuilder sb = new StringBuilder();

		if (data != null) {
			switch (itemType) {
			case 0x10: // unsupported
				sb.append("?unsupported?");
				break;
			case 0x12: // unknown
				sb.append("?unknown?");
				break;
			case 0x13: // no-value
				sb.append("no-value");
				break;
			case 0x22: // boolean
				// Only the byte value 1 reads as true; any other byte is false.
				sb.append(data[0] == (byte) 1 ? "true" : "false");
				break;
			case 0x21: // integer
			case 0x23: { // enum
				// With fewer than 4 bytes, byteArray2int returns the sentinel -100 and that value
				// is printed.
				int i = PiiUtility.byteArray2int(data);
				sb.append(i);
				break;
			}
			case 0x31: { // dateTime
				// the date is of the form ss.s(byte 7) dir(byte 8) hrs(byte 9)
				// min(byte 10)
				short year = PiiUtility.byteArray2short(new byte[] { data[0], data[1] });
				byte month = data[2];
				byte day = data[3];
				byte hour = data[4];
				byte minute = data[5];
				byte second = data[6];
				byte decisecond = data[7];
				// The direction byte is the UTC sign character '+' or '-', cast directly to a
				// char.
				char direction = (char) data[8];
				byte hours = data[9];
				byte minutes = data[10];
				// Example: year 2020, month 3, day 4, hour 5, minute 6, second 7, decisecond 8,
				// '+', 1, 0 gives "2020-03-04,05:06:07.8+1:0".
				String formattedDate = String.format("%1$04d-%2$02d-%3$02d,%4$02d:%5$02d:%6$02d.%7$1d%8$1s%9$d:%10$d",
						year, month, day, hour, minute, second, decisecond, direction, hours, minutes);
				sb.append(formattedDate);
				break;
			}
			case 0x32: { // resolution
				int xres = PiiUtility.byteArray2int(new byte[] { data[0], data[1], data[2], data[3] });
				int yres = PiiUtility.byteArray2int(new byte[] { data[4], data[5], data[6], data[7] });
				byte unit = data[8];
				// Units 3 mean dpi; every other unit value prints as dpc.
				String sres = "" + xres + "x" + yres + (unit == (byte) 0x03 ? "dpi" : "dpc");
				sb.append(sres);
				break;
			}
			case 0x33: { // rangeOfInteger
				int val1 = PiiUtility.byteArray2int(new byte[] { data[0], data[1], data[2], data[3] });
				int val2 = PiiUtility.byteArray2int(new byte[] { data[4], data[5], data[6], data[7] });
				String sres = "" + val1 + ":" + val2;
				sb.append(sres);
				break;
			}
			case 0x41: // textWithoutLanguage
			case 0x42: // nameWithoutLanguage
			case 0x49: // mimeMediaType
				sb.append(getFormattedAttributeString(data, charset));
				break;
			case 0x35: // textWithLanguage
			case 0x36: // nameWithLanguage
				sb.append(getFormattedWithLanguageAttributeString(data, charset));
				break;
			case 0x44: // keyword
			case 0x45: // uri
			case 0x46: // uriScheme
			case 0x47: // charset
			case 0x48: // naturalLanguage
				// Keyword-like types decode with the platform default charset, not the requested
				// one.
				sb.append(new String(data));
				break;
			default:
				sb.append("?unknown?; type: " + itemType);
				break;
			}
		}

		return (sb.toString());
	}

	@Override
	public String getFormattedAttributeValue(String charset) {
		String str = getFormattedAttributeValue(this.data, this.type, charset);

		return (str);
	}

	public static String getFormattedWithLanguageAttributeString(byte[] data, String charset) {
		// if this is a complex data packet, it will be encoded with a langauge
		// and an
		// actual piece of data. need to pick that out
		try {
			// The layout is a two-byte language length, the language, a two-byte text length, then
			// the text. Only the text is returned.
			short len = PiiUtility.byteArray2short(new byte[] { data[0], data[1] });

			byte[] language = new byte[len];
			System.arraycopy(data, 2, language, 0, len);
			short len2 = PiiUtility.byteArray2short(new byte[] { data[2 + len], data[2 + len + 1] });

			byte[] attr = new byte[len2];
			System.arraycopy(data, 2 + len + 2, attr, 0, len2);

			return (getFormattedAttributeString(attr, charset));
		} catch (Exception e) {
			// if we fail, then this will just show up as data
			return (getFormattedAttributeString(data, charset));
		}
	}

	public static String getFormattedAttributeString(byte[] data, String charset) {
		// if we have an attribute that is marked as a string, then try to
		// store that
		// as a string with the requested input encoding
		// if that fails, then just store it as a normal string
		try {
			try {
				return (new String(data, charset));
			} catch (UnsupportedEncodingException ueEx) {
				// An unknown charset name falls back to the platform default charset.
				return (new String(data));
			} catch (Exception ex) {
				return (new String(data));
			}
		} catch (Throwable t) {
			// An empty string is returned for any further failure, including null data.
			return ("");
		}
	}

}
