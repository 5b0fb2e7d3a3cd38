package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager;

import java.io.File;
import java.util.Collections;

/**
 * Gives the tests of one JVM a program-data folder holding a settings file, as an installed
 * program has; ConfigManager reads it once and keeps it for the whole JVM.
 */
public final class TestProgramData {

    private TestProgramData() {
    }

    /**
     * Uses the given folder unless an earlier test already chose the program-data folder, and
     * writes a settings file there if there is none.
     */
    public static synchronized void install(File folder) throws Exception {
        if (System.getProperty("working.directory.path") == null) {
            System.setProperty("working.directory.path", folder.getPath());
        }
        File settings = new File(AppEnvironment.getProgramDataDirectory(), ConfigManager.getDefaultFileName());
        if (!settings.exists()) {
            settings.getParentFile().mkdirs();
            new ConfigManager.ConfigUpdater(settings).update(Collections.singletonMap("ServerName", "Test"));
            File backup = new File(settings.getName() + ".bak");
            for (int i = 0; i < 100 && (settings.length() <= 8 || backup.exists()); i++) {
                Thread.sleep(100);
            }
        }
    }
}
