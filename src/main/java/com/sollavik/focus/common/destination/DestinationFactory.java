package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.ZeroConfManager;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

/**
 * The DestinationFactory is used to return the proper Destination subclass
 * based on the information passed to it.
 *
 */
public class DestinationFactory {
    /**
     * Default constructor.
     */
    public DestinationFactory() {

    }

    /**
     * Create a Destination object from a device name if the settings specify
     * zeroconf browsing.
     * @param deviceName the name of the device
     * @return the created destination
     */
    public static Destination createDestination(String deviceName) {
        return createDestinationWithBrowsing(deviceName,
                ServerSettings.getEnableZeroConfPrinterBrowsing());
    }

    /**
     * Create a Destination object from a device name.
     * @param deviceName the name of the device
     * @param doBrowsing whether to browse zeroconf for a printer
     * @return the created destination
     */
    public static Destination createDestinationWithBrowsing(String deviceName, boolean doBrowsing) {
        Destination destination = null;
        String deviceUri = deviceName;

        // See if we need to handle printer resolution, which may take a while
        // as it retries with a short pause between attempts.
        if (Destination.isZeroconfUri(deviceUri) && (doBrowsing)) {
            // Director core makes three attempts, others two, each followed by a 250 ms pause, so
            // at most about 750 ms or 500 ms of waiting.
            for (int i = 0; i < (AppEnvironment.isDirectorCore() ? 3 : 2); i++) {
                Logger.log(Level.FINER, "DestinationList attempt " + i + " to resolve address for destination with device name: " + deviceUri);
                String resolvedAddress = ZeroConfManager.getInstance().findPrinterUrl(Destination.stripScheme(deviceUri));
                if (resolvedAddress != null) {
                    Logger.log(Level.FINER, "... at iteration #" + i + ", destination resolved to: " + resolvedAddress);
                    // A resolved address that is not an IP address is ignored and the next attempt
                    // is made.
                    if (Destination.isIpAddress(resolvedAddress)) {
                        // use the resolved address
                        deviceUri = resolvedAddress;
                        break;
                    }
                }
                try {
                    // Interruption is swallowed and the interrupt flag is not restored, so
                    // resolution just continues.
                    Thread.sleep(250);
                } catch (InterruptedException ignore) {
                }
            }
            // If no attempt resolved to an IP address, deviceUri is still the original zeroconf
            // name and the type checks below run on it.
            Logger.log(Level.FINER, "... destination resolved to: " + deviceUri);
        }

        // Order matters: the first matching URI test picks the class, and anything unmatched
        // becomes a plain Printer.
        if (Destination.isDocApiUri(deviceUri)) {
            // Construct the DocAPIPrinter
            destination = new DocAPIPrinter();
        } else if (Destination.isFileUri(deviceUri)) {
            // Construct the FilePrinter
            destination = new FilePrinter();
        } else if (Destination.isIpAddress(deviceUri)) {
            // IP address specified
            destination = new IPPPrinter();
        } else if (Destination.isPlainUri(deviceUri)) {
            // Construct the RenderingPrinter
            destination = new RenderingPrinter();
        } else if (Destination.isLrsqUri(deviceUri)) {
            // Construct the LRSQPrinter
            destination = new LRSQPrinter();
        } else {
            // Just a plain old Printer
            destination = new Printer();
        }

        // Never null from this method.
        return destination;
    }

    /**
     * A convenience method that returns a Printer object based on the passed in
     * name. Will return null if the name is not a Printer.
     * @param deviceName the name of the device
     * @return the created device
     */
    public static Printer createPrinter(String deviceName) {
        return createPrinterWithBrowsing(deviceName, ServerSettings.getEnableZeroConfPrinterBrowsing());
    }

    /**
     * A convenience method that returns a Printer object based on the passed in
     * name. Will return null if the name is not a Printer.
     * @param deviceName the name of the device
     * @param doBrowsing whether to browse zeroconf for the printer
     * @return the created device
     */
    public static Printer createPrinterWithBrowsing(String deviceName, boolean doBrowsing) {
        Destination destination = createDestinationWithBrowsing(deviceName, doBrowsing);
        Printer result = null;
        // Null only when the created destination is not a Printer.
        if (destination instanceof Printer) {
            result = (Printer) destination;
        }
        return result;
    }
}
