package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * ClientMapHousekeeper - class to perform housekeeping in the client
 * map
 * 
 */
class ClientMapHousekeeper implements Runnable {
    /**
     * Milliseconds until the next pass, at most 15000.
     */
    private long waitTime;
    private boolean idleLogged;

    // ATTRIBUTES:
    final NotificationRegistry registry;

    // CONSTRUCTOR:
    public ClientMapHousekeeper(NotificationRegistry notReg) {
        this.registry = notReg;
        waitTime = 0;
        idleLogged = false;
    }

    /**
     * Sort the clients by their time to expiration - remove idle clients that
     * have reached their retry limit and increment the retry count of the
     * other idle ones
     */
    @Override
    public void run() {
        int maxCheck = 500;

        while (!registry.stopped) {
            waitTime = 15000;
            List list = null;

            if (registry.clientMap.size() > 0) {
                idleLogged = false;
                list = new ArrayList(registry.clientMap.values());
            }

            if (list != null) {
                Collections.sort(list, new ClientExpiryComparator());

                int checkCount = 0;
                waitTime = 15000;

                boolean done = false;
                // The list is sorted by expiry, so the scan stops at the first active client;
                // later clients expire no sooner. At most 500 idle clients are handled per pass.
                while ((!done) && (checkCount < maxCheck)) {
                    if (list.size() > 0) {
                        NotificationClient client = (NotificationClient) list.get(0);

                        // determine if the client is idle; if so, increment the
                        // retry count and remove the client from the list -
                        // otherwise, determine when it *will* be idle
                        if (client.isInactive()) {
                            // A client is removed once it is found idle after three earlier retry
                            // increments. Touching it otherwise restarts its idle timer.
                            if (client.getRetryCount() >= 3) {
                                // remove this Client from the list AND from the
                                // clientMap
                                String message = "NotificationClient with ID: " + client.getClientId() + " has EXPIRED - cleaning up.";
                                Logger.log(Level.FINEST, message);

                                client.cancelTimerTask();
                                list.remove(0);
                                registry.clientMap.remove(client.getClientId());

                                // remove the printerId mappings for this client
                                String[] printerIds = client.getPrinterUris();
                                for (int i = 0; i < printerIds.length; i++) {
                                    registry.clientsByPrinterId.remove(printerIds[i]);
                                }

                                checkCount++;
                            } else {
                                String message = "NotificationClient with ID: " + client.getClientId() + " is IDLE - incrementing timeout count.";
                                Logger.log(Level.FINEST, message);
                                client.incrementRetryCount();

                                // remove this Client from the list
                                client.touch();
                                list.remove(0);
                                checkCount++;
                            }

                            // An idle client that was just touched becomes idle again after its
                            // full timeout, so that timeout bounds the next wait.
                            if (client.getTimeoutMillis() < waitTime) {
                                waitTime = client.getTimeoutMillis();
                            }
                        } else {
                            String message = "NotificationClient with ID: " + client.getClientId() + " is not IDLE.";
                            Logger.log(Level.FINEST, message);

                            if (client.getRemainingTime() < waitTime) {
                                waitTime = client.getRemainingTime();
                            }

                            String sVal = "shortestTimeToIdle value: " + waitTime;
                            Logger.log(Level.FINEST, sVal);
                            done = true;
                        }
                    } else {
                        // nothing to do
                        done = true;
                    }
                } // while
            } else {
                if (!idleLogged) {
                    Logger.log(Level.FINEST, "NotificationClientMap.size(): " + registry.clientMap.size());
                    idleLogged = true;
                }

                waitTime = 15000;
            }

            synchronized (registry.clientMapLock) {
                try {
                    // A zero or negative time means a client is already due, so the thread
                    // rechecks after 100 ms instead of passing 0, which would wait until notified.
                    if (waitTime <= 0) {
                        // make it a pretty short wait - 100 MS is arbitrary
                        registry.clientMapLock.wait(100);
                    } else if (waitTime < 15000) {
                        registry.clientMapLock.wait(waitTime);
                    } else {
                        registry.clientMapLock.wait(15000);
                    }
                } catch (InterruptedException ie) {
                    // no biggy - keep on truckin'
                }
            }
        } // while !registry.stopped

        Logger.log(Level.FINER, "NotificationRegistry.ClientMapHouskeepingRunnable has exited.");
    }

}
