// Stand-in for the maker's serial-number (licence) library, which cannot be had; it accepts no serial number.
package com.sollavik.serialnumber;

/**
 * Checks serial numbers. This stand-in knows no valid serial number, so every check fails.
 */
public class SerialNumber {

	/**
	 * @param serialNumber the serial number to check
	 * @return always false: no serial number is accepted
	 */
	public static boolean verify(String serialNumber) {
		return false;
	}
}
