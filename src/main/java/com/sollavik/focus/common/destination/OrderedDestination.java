package com.sollavik.focus.common.destination;

/**
 * Used to order printers.
 *
 */
public class OrderedDestination implements Comparable {
    public Destination destination = null;
    public boolean shared = false;

    /**
     * Default constructor.
     * @param destination the server
     * @param isShared whether it is shared or not
     */
    public OrderedDestination(Destination destination, Boolean isShared) {
        this.destination = destination;
        // Unboxed here, so a null isShared throws NullPointerException.
        this.shared = isShared;
    }

    /**
     * Compare two destinations to see which will come first.
     * @param o the destination we want to compare to this one
     * @return the result of comparing the two destinations by name, or 0 if this one has no destination
     */
    public int compareDestinations(OrderedDestination o) {
        // When this destination is null the result is 0 whatever the other holds, so ordering with
        // null entries is not symmetric.
        if (destination != null) {
            return destination.compareByName(o.destination);
        } else {
            return 0;
        }
    }

    /**
     * @param o the object to compare to
     * @return the result of {@link #compareDestinations(OrderedDestination)}
     */
    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if given anything other than an OrderedDestination.
        return compareDestinations((OrderedDestination) o);
    }

}
