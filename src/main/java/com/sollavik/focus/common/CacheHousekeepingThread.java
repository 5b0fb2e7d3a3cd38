package com.sollavik.focus.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// internal thread class definition - removes expired records from the owner's cache.
class CacheHousekeepingThread extends Thread {

    private boolean stopRequested = false;

    final CredentialValidationCache owner;
    
    public CacheHousekeepingThread(CredentialValidationCache owner) {
        super();
        this.owner = owner;
        setName("CredentialValidatorHousekeepingThread");
        // Make sure that if the main VM should need to exit that this thread doesn't prevent it from doing so.
        setDaemon(true);
    }
    
    @Override
    public void run() {
        while (!stopRequested) {
            long nextSleepTime = 1000l;
            // Locks the synchronized map so the values copy and the removals happen with no
            // concurrent puts in between.
            synchronized (owner.cache) {
                // for each remaining item in the list, check its timestamp to see if it's time to delete
                // the records
                List<ValidationRecord> sortedList = new ArrayList<ValidationRecord>(owner.cache.values());
                // Oldest first. Since every record has the same lifetime, the first unexpired one
                // means all later ones are live too, so the scan can stop early.
                Collections.sort(sortedList);
                Iterator<ValidationRecord> iter = sortedList.iterator();
                while (iter.hasNext()) {
                    ValidationRecord record = iter.next();
                    if (record == null) {
                        iter.remove();
                        continue;
                    }
                    if (record.isExpired()) {
                        owner.cache.remove(record.key);
                        iter.remove();
                    }
                    else {
                        // record NOT expired; the list is sorted by timestamp, so none of the next ones will be either
                        break;
                    }
                }
            }
            try {
                Thread.sleep(nextSleepTime);
            }
            catch (InterruptedException ignored) {
            }
        } // end of loop
    }

}
