/*
 * Handles tasks the notification pool refuses, such as those submitted after shutdown, by only
 * logging at FINER. The rejected transmit task is therefore dropped without running and without an
 * exception reaching the caller.
 */
package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class NotificationRejectedHandler implements RejectedExecutionHandler {
    final NotificationRegistry registry;

    NotificationRejectedHandler(NotificationRegistry notReg) {
        this.registry = notReg;
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        Logger.log(Level.FINER, "NotificationRejectedHandler.rejectedExecution() called.");
    }
}
