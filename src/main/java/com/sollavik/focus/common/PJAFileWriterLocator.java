/*
 * Picks and caches the JobManager for the running application. When AppEnvironment reports
 * director core or GUI it uses the director class, otherwise the listener class, and gets the
 * object by reflectively calling that class's static getInstance.
 */
package com.sollavik.focus.common;

import java.lang.reflect.InvocationTargetException;

public class PJAFileWriterLocator {

    private static JobManager pjaFileWriter = null;

    public static JobManager getPJAFileWriter() {
        if (pjaFileWriter != null) {
            return pjaFileWriter;
        }

        try {
            Class clazz = null;
            if (AppEnvironment.isDirectorCore() || AppEnvironment.isDirectorGui()) {
                clazz = Class.forName("com.sollavik.focus.director.DirectorPJAFileWriter");
            }
            else {
                clazz = Class.forName("com.sollavik.focus.listener.ListenerPJAFileWriter");
            }
            // Call the static getInstance method of the chosen class to get
            // its singleton instance.
            pjaFileWriter = (JobManager) clazz.getMethod("getInstance", (Class[]) null).invoke(clazz, (Object[]) null);
            return pjaFileWriter;
        }
        catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            return null;
        }
    }
}
