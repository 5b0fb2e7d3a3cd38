package com.sollavik.focus.director;

/**
 * The upgrade on offer at the upgrade site, and the file last requested from it (the upgrade
 * information file that is parsed after its download).
 */
public class UpgradeInfo extends PdsInfo {

    private String requestedFile = null;

    public void setRequestedFile(String requestedFile) {
        this.requestedFile = requestedFile;
    }

    /**
     * Returns the name given to setRequestedFile, or null if none was set.
     */
    public String getInfoFileName() {
        return requestedFile;
    }
}
