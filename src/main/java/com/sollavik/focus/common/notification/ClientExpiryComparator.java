/*
 * Orders NotificationClients by remaining time, soonest to expire first. It casts raw Objects, so
 * any other type throws ClassCastException.
 */
package com.sollavik.focus.common.notification;

import java.util.Comparator;

public class ClientExpiryComparator
  implements Comparator
{
  public int compareRemainingTime(NotificationClient c1, NotificationClient c2)
  {
    long rt1 = c1.getRemainingTime();
    long rt2 = c2.getRemainingTime();

    // Compares explicitly rather than subtracting, which could overflow an int.
    return rt1 > rt2 ? 1 : rt1 == rt2 ? 0 : -1;
  }

  public int compare(Object o1, Object o2)
  {
    return compareRemainingTime((NotificationClient)o1, (NotificationClient)o2);
  }
}
