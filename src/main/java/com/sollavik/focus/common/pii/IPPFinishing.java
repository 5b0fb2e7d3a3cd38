/*
 * Defines the IPP finishing enum values as int constants, with a check that tests a value against
 * four contiguous ranges whose ends are these constants, rather than comparing it to each constant
 * one by one.
 */
package com.sollavik.focus.common.pii;

/**
 * IPP Finishing definitions
 */
public class IPPFinishing {
	public static final int IPPFINISHING_NONE = 3;
	public static final int IPPFINISHING_STAPLE = 4;
	public static final int IPPFINISHING_PUNCH = 5;
	public static final int IPPFINISHING_COVER = 6;
	public static final int IPPFINISHING_BIND = 7;
	public static final int IPPFINISHING_SADDLE_STITCH = 8;
	public static final int IPPFINISHING_EDGE_STITCH = 9;
	public static final int IPPFINISHING_FOLD = 16;
	public static final int IPPFINISHING_TRIM = 17;
	public static final int IPPFINISHING_BALE = 18;
	public static final int IPPFINISHING_BOOKLET_MAKER = 19;
	public static final int IPPFINISHING_JOG_OFFSET = 20;
	public static final int IPPFINISHING_STAPLE_TOP_LEFT = 32;
	public static final int IPPFINISHING_STAPLE_BOTTOM_LEFT = 33;
	public static final int IPPFINISHING_STAPLE_TOP_RIGHT = 34;
	public static final int IPPFINISHING_STAPLE_BOTTOM_RIGHT = 35;
	public static final int IPPFINISHING_EDGE_STITCH_LEFT = 36;
	public static final int IPPFINISHING_EDGE_STITCH_TOP = 37;
	public static final int IPPFINISHING_EDGE_STITCH_RIGHT = 38;
	public static final int IPPFINISHING_EDGE_STITCH_BOTTOM = 39;
	public static final int IPPFINISHING_STAPLE_DUAL_LEFT = 40;
	public static final int IPPFINISHING_STAPLE_DUAL_TOP = 41;
	public static final int IPPFINISHING_STAPLE_DUAL_RIGHT = 48;
	public static final int IPPFINISHING_STAPLE_DUAL_BOTTOM = 49;
	public static final int IPPFINISHING_BIND_LEFT = 80;
	public static final int IPPFINISHING_BIND_TOP = 81;
	public static final int IPPFINISHING_BIND_RIGHT = 82;
	public static final int IPPFINISHING_BIND_BOTTOM = 83;

	/**
	 * Check whether an IPP finishing enum value is recognized.
	 * 
	 * @param value finishing enum value
	 * @return true if the finishing value is recognized
	 */
	public static final boolean isRecognized(int value) {
		// The ranges are 3–9, 16–20, 32–49 and 80–83, and anything between them is rejected: 12
		// lies between EDGE_STITCH and FOLD, so it fails every test and the method returns false;
		// 33 lies within 32–49, so it returns true; 0, 1 and 2 fall below NONE and return false.
		boolean recognized = (value >= IPPFINISHING_NONE && value <= IPPFINISHING_EDGE_STITCH) ||
				(value >= IPPFINISHING_FOLD && value <= IPPFINISHING_JOG_OFFSET) ||
				(value >= IPPFINISHING_STAPLE_TOP_LEFT && value <= IPPFINISHING_STAPLE_DUAL_BOTTOM) ||
				(value >= IPPFINISHING_BIND_LEFT && value <= IPPFINISHING_BIND_BOTTOM);
		return recognized;
	}
}
