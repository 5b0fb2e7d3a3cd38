/*
 * Printer destination that adds a lookup for an external data transmission application, which
 * isInstalled uses to report whether it is present, plus copy overrides that return this subclass.
 * The path is read only from the Windows registry, so on any other platform the lookup yields null
 * and isInstalled is false.
 */
package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.JNIWindows;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

public class LRSQPrinter extends Printer {
		
	public LRSQPrinter() {super();}
	
	@Override
    protected void initClassName() { className = "LRSQPrinter";}
	
	/**
	 * True only for a non-null, non-empty path; formatCode does not affect the lookup and only
	 * appears in the failure log.
	 */
	public static boolean isInstalled(short formatCode) {
		String path = findTransmissionAppPath(formatCode);
		return (path != null && path.length() > 0);
	}
	
	public static String findTransmissionAppPath(short formatCode) {	
		try {
			String appPath = null;

			// The installation path is only looked up in the Windows registry.
			if (AppEnvironment.isWindows()) {
				appPath = JNIWindows.getRegistryKey("Software\\Levi, Ray & Shoup, Inc.\\LRSQueue", "Location");
			}

			// A missing registry value and a non-Windows host both log the warnings and return the
			// value unchanged, so callers may get an empty string as well as null.
			if (appPath == null || appPath.length() == 0) {
				Logger.log(Level.WARNING, "Unable to locate Data Transmission Application for LRSQPrinter!");
				Logger.log(Level.WARNING, "Please ensure the LRS Queue Data Transmission Application is installed properly!");
			} else {
				Logger.log(Level.FINER, "Located Data Transmission Application at path: " + appPath);
			}
			return appPath;
		} catch (Throwable t) {
			Logger.log(Level.FINE, "While looking for installed Data Transmission Application for data type: " + formatCode + " (" + JobAttributeCodes.FORMAT_MIME_TYPES.get(formatCode) + "), caught throwable: " + t.getClass().getName() + " - " + t.getMessage());
			return null;
		}
	}

    public LRSQPrinter copyLRSQPrinter() throws CloneNotSupportedException {
        return (LRSQPrinter) super.copyPrinter();
    }

    @Override
    public Printer copyPrinter() throws CloneNotSupportedException {
        return copyLRSQPrinter();
    }

    @Override
    public BoundDestination copyBound() throws CloneNotSupportedException {
        return copyLRSQPrinter();
    }

    @Override
    public Destination copy() throws CloneNotSupportedException {
        return copyLRSQPrinter();
    }

    @Override
    public AbstractDestination cloneDestination() throws CloneNotSupportedException {
        return copyLRSQPrinter();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyLRSQPrinter();
    }
}
