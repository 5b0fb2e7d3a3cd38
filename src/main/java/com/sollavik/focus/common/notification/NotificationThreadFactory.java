/*
 * Creates the notification pool's workers as daemon threads named with a counter starting at 0, so
 * pool threads never keep the JVM running.
 */
package com.sollavik.focus.common.notification;

import java.util.concurrent.ThreadFactory;

class NotificationThreadFactory implements ThreadFactory {
    final NotificationRegistry registry;
    private long threadCount;

    NotificationThreadFactory(NotificationRegistry notReg) {
        this.registry = notReg;
        threadCount = 0;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread aThread = new Thread(r);
        aThread.setName("NotificationRegistry-thread-" + threadCount++);
        aThread.setDaemon(true);
        return aThread;
    }

}
