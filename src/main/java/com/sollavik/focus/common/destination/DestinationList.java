/*
 * Holds one process-wide map from name to Destination, filled from configuration: for each indexed
 * printer name, DestinationFactory picks a subclass and loadFromConfig fills it in. Lookups try
 * the exact name, then the slash-prefixed name, then a scan by printer number. Two serializers
 * emit a semicolon list or an XML document, and both skip FocusServer entries. reload rebuilds the
 * map from configuration, and replaceDestination swaps one entry. Instance methods other than size
 * hold the instance lock, and getInstance builds the single instance lazily under the class lock.
 */
package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The DestinationList class is responsible for maintaining the list of
 * Destinations that are tracked by PrintDelivery.
 * 
 */
@SuppressWarnings("rawtypes")
public class DestinationList {

    /**
     * Stays null until the first getInstance call; isInstantiated reads it without creating the
     * list.
     */
    protected static DestinationList instance = null;
    /**
     * Replaced with a new map by every initializeList call rather than cleared, so a reload
     * discards all earlier entries, including those put by replaceDestination.
     */
    private Map<String, Destination> destinationsByName = null;

    /*--------------------------------------------------------------------*/

    protected DestinationList() {
        // Construction reads the whole configuration and can sleep during zeroconf resolution: the
        // factory tries 2 or 3 times per name with a 250 ms pause after each failed try, so up to
        // 750 ms per configured zeroconf name.
        initializeList();
    }

    /*--------------------------------------------------------------------*/

    public static synchronized DestinationList getInstance() {
        if (instance == null) {
            // Built under the class lock, so concurrent first callers all receive the same
            // instance.
            instance = new DestinationList();
        }
        return instance;
    }

    /*--------------------------------------------------------------------*/

    public static synchronized boolean isInstantiated() {
        // Used to just determine if instance has been initialized.
        return instance != null;
    }

    /*--------------------------------------------------------------------*/

    private synchronized void initializeList() {
        Logger.log(Level.FINER, "This is DestinationList.initializeList().");

        // Keyed by sollavikName after loadFromConfig, so two configured printers with the same
        // name leave only the last one.
        this.destinationsByName = Collections.synchronizedMap(new HashMap<String, Destination>());

        // A ConfigKeyException from any call in this block ends the loop; entries put before the
        // failing index stay in the new map.
        try {
            // we need to iterate through the set of config settings that relate to the printers

            // first, find out how many printers are listed
            int numberOfPrinters = ConfigManager.getStore().getIntValue(ConfigSettings.numOfPrinters);

            // loop through the configuration file and pull out the printers
            for (int i = 0; i < numberOfPrinters; i++) {
                String printerName = ConfigManager.getStore().getIndexedValue(ConfigSettings.printerName, i);
                // The factory chooses the subclass from the form of the name (doc API, file, IP
                // address, plain or LRSQ URI, otherwise Printer), using the configured zeroconf
                // browsing setting.
                Destination destination = DestinationFactory.createDestination(printerName);
                if (destination != null) {
                    Logger.log(Level.FINER, "Adding Destination name: " + printerName + " of type: "
                            + destination.getClass().getSimpleName() + " to DestinationList.");
                    // The map key is read after loadFromConfig(i), so it is whatever sollavikName
                    // the configuration at index i leaves on the destination.
                    destination.loadFromConfig(i);
                    destinationsByName.put(destination.sollavikName, destination);
                } else {
                    Logger.log(Level.FINER, "Unable to construct Destination for device: " + printerName
                            + "; cannot add it to the DestinationList.");
                }
            }
        } catch (ConfigKeyException e) {
            // Logged only at FINER, so a configuration gap leaves a partial or empty list without
            // a visible error.
            Logger.log(Level.FINER, e.getMessage(), e);
        }
    }

    /*--------------------------------------------------------------------*/

    public synchronized List<Destination> getDestinations() {
        // a little convenience...
        return new ArrayList<Destination>(this.destinationsByName.values());
    }

    /**
     * @param includeOnlyNonEncrypted if true, bound destinations that are 'shared' are left out
     */
    public synchronized String buildDestinationString(boolean includeOnlyNonEncrypted) {

        // Capacity estimate is 64 characters per entry plus 16; for 3 entries that is 208, and the
        // builder grows past it when needed.
        StringBuilder destinations = new StringBuilder((this.destinationsByName.size() * 64) + 16);

        // Output order follows HashMap iteration, not configuration order. Each listed entry is
        // "/name;" with the slash added only when missing, then "/number;" when it has a printer
        // number; for example name "Lobby" with number "12" gives "/Lobby;/12;".
        for (Iterator i = this.destinationsByName.values().iterator(); i.hasNext();) {
            Destination destination = (Destination) i.next();

            // FocusServer entries never appear in the string.
            if (!(destination instanceof FocusServer)) {
                if (destination instanceof BoundDestination) {
                    BoundDestination transferedDest = (BoundDestination) destination;

                    // When false, every bound destination is listed; when true, only bound
                    // destinations whose buildEncryptionSupported() returns false are listed.
                    if (!includeOnlyNonEncrypted) { // add every bound destination to the string
                        // sollavikName must be non-empty here, since charAt(0) throws on an empty
                        // string.
                        if (transferedDest.sollavikName.charAt(0) != '/') {
                            destinations.append("/");
                        }
                        destinations.append(transferedDest.sollavikName);
                        destinations.append(";");

                        if (transferedDest.hasPrinterNumber()) {
                            destinations.append("/");
                            destinations.append(transferedDest.sollavikNumber);
                            destinations.append(";");
                        }
                    } else {
                        // 'shared' destinations are left out
                        if (transferedDest.buildEncryptionSupported()) {
                            // A true buildEncryptionSupported() is what marks a destination as
                            // 'shared' for this method.
                            Logger.log(Level.FINER, "This destination is 'shared': " + transferedDest.sollavikName
                                    + "; it will not be added to the list of destinations to process at this time.");
                        } else {
                            Logger.log(Level.FINER, "This destination is not 'shared': " + transferedDest.sollavikName
                                    + "; it will be added to the list of destinations to process at this time.");

                            if (transferedDest.sollavikName.charAt(0) != '/') {
                                destinations.append("/");
                            }
                            destinations.append(transferedDest.sollavikName);
                            destinations.append(";");

                            if (transferedDest.hasPrinterNumber()) {
                                destinations.append("/");
                                destinations.append(transferedDest.sollavikNumber);
                                destinations.append(";");
                            }
                        }
                    }
                } else {
                    // Destinations that are not bound are listed whatever includeOnlyNonEncrypted
                    // says.
                    Logger.log(Level.FINER, "This destination is not 'bound': " + destination.sollavikName
                            + "; it will be added to the list of destinations to process at this time.");
                    if (destination.sollavikName.charAt(0) != '/') {
                        destinations.append("/");
                    }
                    destinations.append(destination.sollavikName);
                    destinations.append(";");

                    if (destination.hasPrinterNumber()) {
                        destinations.append("/");
                        destinations.append(destination.sollavikNumber);
                        destinations.append(";");
                    }
                }
            }
        }

        // An empty map, or one holding only FocusServer entries, gives an empty string.
        return destinations.toString();
    }

    /*--------------------------------------------------------------------*/

    public synchronized String toXml() {
        // Reserves about 1024 characters per destination plus 32 for the declaration and root
        // tags.
        StringBuilder xml = new StringBuilder((1024 * this.destinationsByName.size()) + 32);

        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
        xml.append("<DestinationList>");
        xml.append("\r\n");

        for (Iterator i = this.destinationsByName.values().iterator(); i.hasNext();) {
            Destination destination = (Destination) i.next();
            if (!(destination instanceof FocusServer)) {
                xml.append(destination.toXml());
                // A destination with a printer number is listed a second time under that number,
                // as in the plain list above.
                if (destination.hasPrinterNumber()) {
                    xml.append(destination.toXml(true));
                }
            }
        }

        // With no listed destinations the result is only the declaration and an empty
        // DestinationList element.
        xml.append("</DestinationList>");
        return xml.toString();
    }

    /*--------------------------------------------------------------------*/

    public synchronized Destination getDestination(String deviceName) {
        if (deviceName == null) {
            return null;
        }

        // don't declare final in case destination didn't match, but still more lookup code below...
        Destination destination = this.destinationsByName.get(deviceName);
        // Lookup order is exact key, then the key with a leading slash; for example "Lobby" misses
        // but "/Lobby" can still hit.
        if (destination == null) {
            destination = this.destinationsByName.get("/" + deviceName);
        }

        // and if nothing found by name, then try looking by printer number
        if (destination == null) {
            // Reached only when neither name form matched, so a value that is one destination's
            // name and another's number resolves by name.
            destination = findDestinationByNumber(deviceName);
        }

        return destination;
    }

    /*--------------------------------------------------------------------*/

    private Destination findDestinationByNumber(String printerNumber) {
        if (printerNumber == null) {
            return null;
        }

        // Only the requested value is normalized; stored numbers are compared as they are, against
        // both the bare and the slash-prefixed form.
        String numberToLookFor = Destination.normalizePrinterNumber(printerNumber);
        String namePrefixedWithSlash = "/" + numberToLookFor;

        // brute force search for a destination whose printer number matches, with or without a leading slash
        for (Iterator i = this.destinationsByName.values().iterator(); i.hasNext();) {
            // Linear scan; when two destinations share a number, the first one in hash order wins.
            Destination destination = (Destination) i.next();
            if (destination instanceof FocusServer) {
                continue;
            }

            // Assumes sollavikNumber is non-null for every non-FocusServer entry.
            if (destination.sollavikNumber.equals(numberToLookFor)
                    || destination.sollavikNumber.equals(namePrefixedWithSlash)) {
                return destination;
            }
        }

        return null;
    }

    /*--------------------------------------------------------------------*/

    public synchronized void reload() {
        // Holds the instance lock for the whole rebuild, so every other synchronized method waits
        // through the configuration reads and any zeroconf retries.
        initializeList();
    }

    /*--------------------------------------------------------------------*/

    public synchronized void replaceDestination(String deviceName, Destination newDestination) {
        // FocusServer destinations are never stored, matching the serializers that skip them; on
        // this early return the entry under deviceName stays in place.
        if (newDestination instanceof FocusServer) {
            return;
        }

        // The new entry is keyed by its own sollavikName, which may differ from deviceName.
        this.destinationsByName.remove(deviceName);
        this.destinationsByName.put(newDestination.sollavikName, newDestination);
    }

    /*--------------------------------------------------------------------*/

    public int size() {
        // Reads without the instance lock; a null map counts as 0.
        return this.destinationsByName == null ? 0 : this.destinationsByName.size();
    }

}
