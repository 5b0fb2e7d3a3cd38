/*
 * Runs once on its own thread and applies the zero-conf browsing setting: if ServerSettings
 * enables it, the shared ZeroConfManager starts listening; otherwise the listener is shut down, so
 * the same thread both starts and stops.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

final class ZeroConfListenerThread extends Thread {
    @Override
    public void run() {
        if (ServerSettings.getEnableZeroConfPrinterBrowsing()) {
            Logger.log(Level.FINER, "Starting ZeroConf Listener...");
            ZeroConfManager.getInstance().initializeListener();
            Logger.log(Level.FINER, "... ZeroConf listener started.");
        } else {
            Logger.log(Level.FINER, "Stopping ZeroConf Listener...");
            ZeroConfManager.getInstance().shutdownListener();
            Logger.log(Level.FINER, "... ZeroConf listener stopped.");
        }
    }
}
