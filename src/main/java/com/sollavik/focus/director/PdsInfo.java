package com.sollavik.focus.director;

/**
 * Release information about the director software as the upgrade site publishes it: a version,
 * the file that holds it and where to download it, and the upgrade on offer.
 */
public class PdsInfo {

    /**
     * Each field stays null when the file leaves its element out; upgradeInfo stays null without
     * an UpgradeInfo element.
     */
    private String version = null;
    private String upgradeFileName = null;
    private String downloadUrl = null;
    private UpgradeInfo upgradeInfo = null;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpgradeFileName() {
        return upgradeFileName;
    }

    public void setUpgradeFileName(String upgradeFileName) {
        this.upgradeFileName = upgradeFileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public UpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public void setUpgradeInfo(UpgradeInfo upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
    }
}
