package com.sollavik.focus.director.settings.portal;

import java.util.Comparator;

/**
 * Orders the site and portal names of the site tree alphabetically, ignoring case; names that
 * differ only in case keep their natural order, so no two of them merge in a sorted map.
 */
public class KeyComparator implements Comparator<String>
{
	public int compare(String a, String b)
	{
		// compareToIgnoreCase orders "apple" before "Banana". Only on a tie such as "Lab" and
		// "lab" does compareTo decide, putting "Lab" first, so the result is 0 only for equal
		// strings.
		int order = a.compareToIgnoreCase(b);
		return order != 0 ? order : a.compareTo(b);
	}
}
