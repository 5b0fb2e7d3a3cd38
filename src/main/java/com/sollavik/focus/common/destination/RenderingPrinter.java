/*
 * A Printer whose supported formats include, when discovery is enabled, every format whose
 * rendering application path is found in the Windows registry through JNIWindows.
 * getNativelySupportedFormats merges the inherited nativelySupportedFormats with a discovery pass
 * and caches the union, rerunning discovery once the last pass is more than 5 seconds old. The
 * static helpers resolve a path per data type: a shared RenderingApp value first, then per-type
 * AppPath keys under two company names. Every copy method funnels into cloneRenderingPrinter,
 * which delegates to Printer.copyPrinter.
 */
package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JNIWindows;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The RenderingPrinter class is used to represent a Printer within PrintDelivery that is not ZeroConf, TCP/IP,
 * etc.
 * 
 */
public class RenderingPrinter extends Printer {

    public static final long serialVersionUID = 1L;

    // cache of discovered formats we've encountered
    private Set<Short> discoveredSupportedFormats = null;

    // cache of overall supported formats so we don't have to collate the lists over and over
    private Set<Short> overallSupportedFormats = null;
    /**
     * Time of the last discovery pass in epoch milliseconds; 0 means no pass yet, which makes the
     * cache stale on first use.
     */
    private long queryTimestamp = 0l;

    public RenderingPrinter(Destination config) {
        super(config);
        // NOP
    }

    public RenderingPrinter() {
        super();
    }

    /*--------------------------------------------------------------------*/

    @Override
    protected void initClassName() {
        // Runs from the AbstractDestination constructor, which every constructor of this class
        // reaches.
        className = "RenderingPrinter";
    }

    /*--------------------------------------------------------------------*/

    private synchronized Set<Short> discoverInstalledFormats() {
        // The same set object is reused; getNativelySupportedFormats copies its contents with
        // addAll, so clearing it here does not change a union already handed out.
        if (this.discoveredSupportedFormats == null) {
            this.discoveredSupportedFormats = new HashSet<Short>();
        } else {
            this.discoveredSupportedFormats.clear();
        }

        // check each possible DataType and see if we can dynamically discover it
        for (Iterator<Short> i = JobAttributeCodes.FORMAT_MIME_TYPES.keySet().iterator(); i.hasNext();) {
            Short type = i.next();
            // Each key of FORMAT_MIME_TYPES costs registry reads through getRenderingAppPath, up
            // to four for the Dr. Print type.
            if (isRenderingAppAvailable(type)) {
                discoveredSupportedFormats.add(type);
            }
        }

        // Stamped after the scan, so the 5-second window counts from when the results were ready.
        this.queryTimestamp = System.currentTimeMillis();
        return this.discoveredSupportedFormats;
    }

    @Override
    public synchronized Set<Short> getNativelySupportedFormats() {
        // With discovery disabled, queryTimestamp stays 0, so the cache always counts as stale and
        // the union is rebuilt on every call. Callers get the cached set itself; a refresh builds
        // a new set rather than changing the one already returned.
        if (overallSupportedFormats == null || isFormatCacheStale()) {
            overallSupportedFormats = new HashSet<Short>(nativelySupportedFormats);
            if (enableFormatDiscovery) {
                // don't re-discover/re-query for every data type we see for every document we see for every printer...
                // only re-discover our installed list if it's "stale'
                overallSupportedFormats.addAll(discoverInstalledFormats());
            }
        }
        return this.overallSupportedFormats;
    }

    private boolean isFormatCacheStale() {
        // Example: a pass finishing at t=10000 ms; a call at t=14000 reuses the cache, while one
        // at t=15001 rediscovers, since 5001 > 5000.
        return isOlderThan(5000L);
    }

    private boolean isOlderThan(long threshold) {
        return (System.currentTimeMillis() - this.queryTimestamp) > threshold;
    }

    /*--------------------------------------------------------------------*/

    public static boolean isRenderingAppAvailable(short dataType) {
        String appPath = getRenderingAppPath(dataType);
        // A null or empty path both mean the application is unavailable.
        return appPath != null && appPath.length() > 0;
    }

    public static String getRenderingAppPath(short dataType) {
        try {
            // The shared RenderingApp value wins for every data type; the per-type keys are read
            // only when it is null or empty.
            String regKey = "Software\\SollaVik Corporation\\Print Delivery Station";
            String regValue = "RenderingApp";
            String renderingApp = JNIWindows.getRegistryKey(regKey, regValue);
            if (renderingApp == null || renderingApp.length() == 0) {
                // Per-type keys are tried under the SollaVik Corporation name first, then the
                // Spicer Corporation name; the first non-empty value is kept.
                if (dataType == DocumentInfo.DATA_TYPE_TIFF) {
                    regKey = "Software\\SollaVik Corporation\\Dr. TIFF";
                    regValue = "AppPath";
                    renderingApp = JNIWindows.getRegistryKey(regKey, regValue);

                    if (renderingApp == null || renderingApp.length() == 0) {
                        regKey = "Software\\Spicer Corporation\\Dr. TIFF";
                        regValue = "AppPath";
                        renderingApp = JNIWindows.getRegistryKey(regKey, regValue);
                    }
                } else if (dataType == DocumentInfo.DATA_TYPE_DRPRINT) {
                    regKey = "Software\\SollaVik Corporation\\Dr. Print";
                    regValue = "AppPath";
                    renderingApp = JNIWindows.getRegistryKey(regKey, regValue);

                    if (renderingApp == null || renderingApp.length() == 0) {
                        regKey = "Software\\Spicer Corporation\\Dr. Print";
                        regValue = "AppPath";
                        renderingApp = JNIWindows.getRegistryKey(regKey, regValue);
                    }

                    // Dr. Print alone has a third fallback, the RenderDoc key under the SollaVik
                    // name.
                    if (renderingApp == null || renderingApp.length() == 0) {
                        regKey = "Software\\SollaVik Corporation\\RenderDoc";
                        regValue = "AppPath";
                        renderingApp = JNIWindows.getRegistryKey(regKey, regValue);
                    }
                } else if (dataType == DocumentInfo.DATA_TYPE_EMF) {
                    regKey = "Software\\SollaVik Corporation\\Dr. EMF";
                    regValue = "AppPath";
                    renderingApp = JNIWindows.getRegistryKey(regKey, regValue);

                    if (renderingApp == null || renderingApp.length() == 0) {
                        regKey = "Software\\Spicer Corporation\\Dr. EMF";
                        regValue = "AppPath";
                        renderingApp = JNIWindows.getRegistryKey(regKey, regValue);
                    }
                } else if (dataType == DocumentInfo.DATA_TYPE_URF) {
                    regKey = "Software\\SollaVik Corporation\\Dr. URF";
                    regValue = "AppPath";
                    renderingApp = JNIWindows.getRegistryKey(regKey, regValue);

                    if (renderingApp == null || renderingApp.length() == 0) {
                        regKey = "Software\\Spicer Corporation\\Dr. URF";
                        regValue = "AppPath";
                        renderingApp = JNIWindows.getRegistryKey(regKey, regValue);
                    }
                }
            }

            // Data types other than the four named ones return whatever the shared value held,
            // which may be null or empty.
            return renderingApp;
        } catch (Throwable t) {
            // Any Throwable, including one from the native registry call, ends in a null result,
            // so the type counts as unavailable.
            Logger.log(Level.FINE, "While looking for installed Rendering Application for data type: " + dataType
                    + " (" + JobAttributeCodes.FORMAT_MIME_TYPES.get(dataType) + "), caught throwable: "
                    + t.getClass().getName() + " - " + t.getMessage());
        }
        return null;
    }

    /**
     * Reads only the two Dr. Print AppPath keys, leaving out the shared RenderingApp value and the
     * RenderDoc key that getRenderingAppPath also consults.
     */
    public static boolean isDrPrintInstalled() {
        String regKey = "Software\\SollaVik Corporation\\Dr. Print";
        String regValue = "AppPath";
        String renderingApp = JNIWindows.getRegistryKey(regKey, regValue);

        if (renderingApp == null || renderingApp.length() == 0) {
            regKey = "Software\\Spicer Corporation\\Dr. Print";
            regValue = "AppPath";
            renderingApp = JNIWindows.getRegistryKey(regKey, regValue);
        }

        if (renderingApp == null) {
            return false;
        }

        return (renderingApp.length() > 0);
    }

    /**
     * The destination is only checked for null. When the shared RenderingApp value is set, the
     * first check succeeds for Dr. Print, so that type is chosen whatever else is installed.
     */
    public static short getPreferredFormat(Destination destination) {
        if (destination == null) {
            return DocumentInfo.DATA_TYPE_DEFAULT;
        }

        // we're either going to process through Dr. Print or one of the other Rendering Apps;
        // Dr. Print is checked first
        if (isRenderingAppAvailable(DocumentInfo.DATA_TYPE_DRPRINT)) {
            return DocumentInfo.DATA_TYPE_DRPRINT;
        } else if (isRenderingAppAvailable(DocumentInfo.DATA_TYPE_TIFF)) {
            return DocumentInfo.DATA_TYPE_TIFF;
        } else if (isRenderingAppAvailable(DocumentInfo.DATA_TYPE_EMF)) {
            return DocumentInfo.DATA_TYPE_EMF;
        } else if (isRenderingAppAvailable(DocumentInfo.DATA_TYPE_URF)) {
            return DocumentInfo.DATA_TYPE_URF;
        } else {
            return DocumentInfo.DATA_TYPE_DEFAULT;
        }
    }

    /*--------------------------------------------------------------------*/

    public RenderingPrinter cloneRenderingPrinter() throws CloneNotSupportedException {
        // Calling super.copyPrinter() skips this class's own override, which would loop back here;
        // the cast needs the returned copy to be a RenderingPrinter.
        return (RenderingPrinter) super.copyPrinter();
    }

    /**
     * Every copy entry point below returns the cloneRenderingPrinter result, so callers using any
     * base-class copy method get a RenderingPrinter.
     */
    @Override
    public Printer copyPrinter() throws CloneNotSupportedException {
        return cloneRenderingPrinter();
    }

    @Override
    public BoundDestination copyBound() throws CloneNotSupportedException {
        return cloneRenderingPrinter();
    }

    @Override
    public Destination copy() throws CloneNotSupportedException {
        return cloneRenderingPrinter();
    }

    @Override
    public AbstractDestination cloneDestination() throws CloneNotSupportedException {
        return cloneRenderingPrinter();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneRenderingPrinter();
    }

    /*--------------------------------------------------------------------*/
}
