package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses BoundDestinations from the query line.
 * 
 */
public class BoundDestinationParser {

    /*--------------------------------------------------------------------*/

    /**
     * Parses BoundDestinations from the query line.
     * 
     * @param message
     *            - The query line.
     * @return BoundDestination - The resulting BoundDestination object
     */
    public static BoundDestination parseBoundDestination(Map<String, String> message) {
        BoundDestination newDest = new BoundDestination();

        // Set the parsed parameters.
        newDest.sollavikName = getMapValue(message, "print_alias");
        newDest.sollavikNumber = getMapValue(message, "print_alias_num");
        // getMapValue never returns null, so these equals() calls are safe on missing keys;
        // missing means "0".
        newDest.isColour = getMapValue(message, "colour").equals("1");

        @SuppressWarnings("unused")
        boolean userCrypto = getMapValue(message, "user_crypto").equals("1");
        boolean printCrypto = getMapValue(message, "print_crypto").equals("1");
        boolean forceCrypto = getMapValue(message, "force_crypto").equals("1");
        String keyAlgorithm = getMapValue(message, "key_algorithm");

        // force_crypto takes precedence over print_crypto; user_crypto is read but not used.
        if (forceCrypto) {
            newDest.encryptionPolicy = "Always";
        } else if (printCrypto) {
            newDest.encryptionPolicy = "Optionally";
        } else {
            newDest.encryptionPolicy = "Never";
        }

        if ("Never".equals(newDest.encryptionPolicy)) {
            // "0" marks no encryption; otherwise the key_algorithm text is stored as the supported
            // encryption, even if empty.
            newDest.encryptionSupported = "0";
        } else {
            newDest.encryptionSupported = keyAlgorithm;
        }

        newDest.privacyPrintingScheme = Destination.PRIVACY_LEVEL.fromLabelIgnoreCase(getMapValue(message, "print_release_mode"));

        // try getting anonymity level from <printer_anonymity_level> ...
        String s = getMapValue(message, "printer_anonymity_level");
        if (s == null || s.length() == 0) {
            // ... or from <printerAnonymityLevel>
            s = getMapValue(message, "printerAnonymityLevel");
        }
        // Both anonymity keys missing gives "", which leaves the default anonymity level in place.
        if (s.length() > 0) {
            newDest.anonymityLevel = Destination.ANONYMITY_LEVEL.fromLevel(Integer.parseInt(s));
        }

        // try getting binding type from <printerBindingType> ...
        s = getMapValue(message, "printerBindingType");
        if (s == null || s.length() == 0) {
            // ... or from <printer_binding_type>
            s = getMapValue(message, "printer_binding_type");
        }
        // The camel-case key is tried first here, the reverse of the anonymity-level order above.
        newDest.bindingType = BoundDestination.BINDING_TYPE.fromLabel(s);

        // update the list of available paper sizes
        String paperSizePermitData = getMapValue(message, "paperSizePermit");
        // Missing data becomes "" and is parsed with just a declaration, which normally fails and
        // falls back to the default media sizes.
        newDest.mediaSizes = parsePaperSizes(paperSizePermitData);

        return newDest;
    }

    /*--------------------------------------------------------------------*/

    protected static String getMapValue(Map<String, String> map, String key) {
        if (map == null) {
            return "";
        }
        String value = map.get(key);
        // Values are URL-decoded then trimmed; null and empty both map to "".
        return (value == null || value.length() == 0 ? "" : urlDecode(value).trim());
    }

    /*--------------------------------------------------------------------*/

    protected static String urlDecode(String input) {
        try {
            // Decoding failure, including a malformed % escape, returns the input unchanged.
            return URLDecoder.decode(input, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
            // we tried, guess the input was already decoded
        } catch (Exception e) {
            // catch-all for everything else
        }
        return input;
    }

    /*--------------------------------------------------------------------*/

    /**
     * Converts data from <paperSizePermit> element/key into a list of valid media names
     * 
     * @param paperSizesXml
     *            - the xml data
     * @return - String which lists the various supported paper sizes along with notation about which one is the default
     */

    protected static String parsePaperSizes(String paperSizesXml) {
        try {
            String xmlData = null;

            // prepend an XML declaration if the data doesn't already start with one
            if (paperSizesXml.startsWith("<?xml version=\"1.0\" encoding=")) {
                // already has a declaration
                xmlData = paperSizesXml;
            } else {
                // Prepends a declaration so TextUtil.parseXml always receives a complete document.
                xmlData = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" + paperSizesXml;
            }

            PaperSizeHandler handler = new PaperSizeHandler();
            TextUtil.parseXml(xmlData, handler);

            List<String> paperSizes = handler.getPaperSizes();

            StringBuilder result = new StringBuilder();
            for (Iterator<String> i = paperSizes.iterator(); i.hasNext();) {
                String val = i.next();
                result.append(val).append(";");
            }

            // Sizes are joined with a trailing ";", e.g. "[A4];Letter;", and the default is
            // wrapped in brackets.
            return result.toString();

        } catch (Exception e) {
            Logger.log(Level.FINE, "While parsing <paperSizePermit> data, caught Exception: "
                    + e.getClass().getName() + " - " + e.getMessage());
            // Any parse failure yields the default media list rather than an empty one.
            return Destination.defaultMediaSizes();
        }
    }

}
