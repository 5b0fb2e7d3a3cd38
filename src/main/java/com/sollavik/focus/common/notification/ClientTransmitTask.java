/*
 * Sends one fixed status message to a single NotificationClient on a pool thread, saying whether a
 * pending job exists. A failed send retires that client from the registry. The registry creates
 * one task per send: hasJobs is true for job events and false for shutdown or removal notices, and
 * keepAlive is passed straight through to transmit.
 */
package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;

/**
 * 
 * ClientTransmitTask - Runnable that transmits a message to a
 * NotificationClient.
 * 
 */
class ClientTransmitTask implements Runnable {
    private NotificationClient client;
    private boolean hasJobs;
    private boolean keepAlive;

    // ATTRIBUTES:
    final NotificationRegistry registry;

    // CONSTRUCTOR:
    public ClientTransmitTask(NotificationRegistry notReg,
            NotificationClient theClient,
            boolean bHasJobs,
            boolean bKeepAlive) {
        this.registry = notReg;
        client = null;
        hasJobs = false;
        keepAlive = true;

        client = theClient;
        hasJobs = bHasJobs;
        keepAlive = bKeepAlive;
    }

    /**
     * run method; called from another thread to transmit a message to the
     * NotificationClient.
     */
    @Override
    public void run() {
        try {
            Logger.log(Level.FINER, "About to transmit message to NotificationClient with ID: " + client.getClientId());
            // Cancelling the client's pending timer task first means the timeout scheduled in
            // addClient does not fire for a client that is being messaged now.
            client.cancelTimerTask();
            // The two payloads differ only in num_jobs. The count is 1 or 0, never the real number
            // of pending jobs.
            if (hasJobs) {
                client.transmit("return_code=0?num_jobs=1".getBytes(), keepAlive);
            } else {
                client.transmit("return_code=0?num_jobs=0".getBytes(), keepAlive);
            }

            Logger.log(Level.FINER, "Message to NotificationClient with ID: " + client.getClientId() + " has been transmitted.");
        } catch (IOException ioex) {
            String sMessage = "While attempting to transmit notification to Client with ID: " + client.getClientId()
                    + ", caught IOException: "
                    + ioex.getClass().getName()
                    + " - "
                    + ioex.getMessage()
                    + " - this client will be retired.";
            Logger.log(Level.FINER, sMessage);
            // Removing with sendMessage false closes the connector instead of queuing another
            // transmit, so a client that keeps failing cannot start a chain of new send attempts.
            registry.removeClientAndNotify(client.getClientId(), false);
        }
    }

}
