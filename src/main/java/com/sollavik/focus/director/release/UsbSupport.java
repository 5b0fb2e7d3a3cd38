package com.sollavik.focus.director.release;

/**
 * Tells whether serial/USB ports can be listed for Print Valet: they can when the serial port
 * library can be loaded through {@link SerialPortSupport}.
 */
public class UsbSupport {

    private UsbSupport() {
    }

    /**
     * Loads the serial port support if it is not loaded yet and returns whether it is available.
     */
    public static boolean isAvailable() {
        if (!SerialPortSupport.isLoaded()) {
            SerialPortSupport.load();
        }
        return SerialPortSupport.isLoaded();
    }
}
