/*
 * Maps numeric IPP status codes to symbolic names and keeps a set of names counted as recognized.
 * Both collections are filled once, in static initializers that run in source order. The code map
 * is filled first. The name set then copies the map's values and adds the value of any
 * String-typed static field found by reflection. After class loading, both collections are only
 * read.
 */
package com.sollavik.focus.common.pii;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IPPStatusCodeDescription {

	/**
	 * Keys are status codes. The gaps between the listed ranges, such as 0x0005 through 0x03FF and
	 * the single code 0x040C, have no entry.
	 */
	static private final Map<Integer, String> ippStatusCodeDescriptionMap;
	static {
		ippStatusCodeDescriptionMap = new HashMap<Integer, String>();
		ippStatusCodeDescriptionMap.put(0x0000, "IPPERR_OK");
		ippStatusCodeDescriptionMap.put(0x0001, "IPPERR_OK_IGNORED_ATTRS");
		ippStatusCodeDescriptionMap.put(0x0002, "IPPERR_OK_CONFLICTING_ATTRS");
		ippStatusCodeDescriptionMap.put(0x0003, "IPPERR_OK_IGNORED_SUBSCPTS");
		ippStatusCodeDescriptionMap.put(0x0004, "IPPERR_OK_PARTIAL_NOTIFICATION");
		ippStatusCodeDescriptionMap.put(0x0400, "IPPERR_BAD_REQUEST");
		ippStatusCodeDescriptionMap.put(0x0401, "IPPERR_FORBIDDEN");
		ippStatusCodeDescriptionMap.put(0x0402, "IPPERR_NOT_AUTHENTICATED");
		ippStatusCodeDescriptionMap.put(0x0403, "IPPERR_NOT_AUTHORIZED");
		ippStatusCodeDescriptionMap.put(0x0404, "IPPERR_NOT_POSSIBLE");
		ippStatusCodeDescriptionMap.put(0x0405, "IPPERR_TIMEOUT");
		ippStatusCodeDescriptionMap.put(0x0406, "IPPERR_NOT_FOUND");
		ippStatusCodeDescriptionMap.put(0x0407, "IPPERR_GONE");
		ippStatusCodeDescriptionMap.put(0x0408, "IPPERR_REQUEST_ENTITY_TOO_LARGE");
		ippStatusCodeDescriptionMap.put(0x0409, "IPPERR_REQUEST_VALUE_TOO_LONG");
		ippStatusCodeDescriptionMap.put(0x040A, "IPPERR_UNSUPPORTED_FORMAT");
		ippStatusCodeDescriptionMap.put(0x040B, "IPPERR_ATTRIB_NOT_SUPPORTED");
		ippStatusCodeDescriptionMap.put(0x040D, "IPPERR_CHARSET_NOT_SUPPORTED");
		ippStatusCodeDescriptionMap.put(0x040E, "IPPERR_CONFLICTING_ATTRS");
		ippStatusCodeDescriptionMap.put(0x040F, "IPPERR_COMPRESSION_NOT_SUPPORTED");
		ippStatusCodeDescriptionMap.put(0x0410, "IPPERR_COMPRESSION_ERROR");
		ippStatusCodeDescriptionMap.put(0x0411, "IPPERR_DOC_FORMAT_ERROR");
		ippStatusCodeDescriptionMap.put(0x0412, "IPPERR_DOC_ACCESS_ERROR");
		ippStatusCodeDescriptionMap.put(0x0500, "IPPERR_INTERNAL");
		ippStatusCodeDescriptionMap.put(0x0501, "IPPERR_OP_NOT_SUPPORTED");
		ippStatusCodeDescriptionMap.put(0x0502, "IPPERR_SERVICE_UNAVAILABLE");
		ippStatusCodeDescriptionMap.put(0x0503, "IPPERR_VERSION_NOT_SUPPORTED");
		ippStatusCodeDescriptionMap.put(0x0504, "IPPERR_DEVICE_ERROR");
		ippStatusCodeDescriptionMap.put(0x0505, "IPPERR_TEMPORARY_ERROR");
		ippStatusCodeDescriptionMap.put(0x0506, "IPPERR_NOT_ACCEPTING_JOBS");
		ippStatusCodeDescriptionMap.put(0x0507, "IPPERR_SERVER_BUSY");
		ippStatusCodeDescriptionMap.put(0x0508, "IPPERR_JOB_CANCELED");
		ippStatusCodeDescriptionMap.put(0x0509, "IPPERR_MULTIDOC_JOBS_NOT_SUPPORTED");
	}
	
	/**
	 * This set is built from ippStatusCodeDescriptionMap, so its initializer block must stay after
	 * the block that fills the map.
	 */
	private static final Set<String> recognizedValues;
	static {
		recognizedValues = new HashSet<String>();
		// The mapped names are recognized, and so is any static String field.
		recognizedValues.addAll(ippStatusCodeDescriptionMap.values());
		Field[] declaredFields = IPPStatusCodeDescription.class.getDeclaredFields();
		for (Field field : declaredFields) {
			Object value = null;
			try {
				// Passing a null receiver reads a static field's value. Because both exception
				// handlers are empty, a field that throws IllegalArgumentException or
				// IllegalAccessException simply adds nothing.
				value = field.get(null);
				if (value instanceof String) {
					recognizedValues.add((String)value);
				}
			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the set; a null argument is not found and gives false.
	 */
	public static boolean isRecognized(String value) {
		return recognizedValues.contains(value);
	}

	/**
	 * Plain map lookup with autoboxing. For example, 0x0406 returns IPPERR_NOT_FOUND, and a code
	 * without an entry, such as 0x040C, returns null.
	 */
	public static String getStatusCodeDescription(int statusCode) {
		return ippStatusCodeDescriptionMap.get(statusCode);
	}
}
