/*
 * Holds one cached validation result with its cache key and creation time. It expires once older
 * than 30000 ms, and ordering by timestamp lets the housekeeping sweep stop at the first record
 * that has not expired.
 */
package com.sollavik.focus.common;

// internal class definition
class ValidationRecord implements Comparable {

    String key = null;

    private long timestamp = 0;

    private boolean validated = false;
    
    final CredentialValidationCache owner;

    public ValidationRecord(CredentialValidationCache caller, String key, long timestamp, boolean validated) {
        this.owner = caller;
        this.key = key;
        this.timestamp = timestamp;
        this.validated = validated;
    }

    public boolean isValidated() {
        return validated;
    }

    public long getAge() {
        return System.currentTimeMillis() - timestamp;
    }

    /**
     * The test is strictly greater, so a record exactly 30000 ms old still counts as live.
     */
    public boolean isExpired() {
        final long age = getAge();
        return age > 30000l;
    }

    public int compareByTimestamp(ValidationRecord other) {
        return this.timestamp > other.timestamp ? 1 : (this.timestamp < other.timestamp ? -1 : 0);
    }

    @Override
    public int compareTo(Object o) {
        return compareByTimestamp((ValidationRecord) o);
    }

}
