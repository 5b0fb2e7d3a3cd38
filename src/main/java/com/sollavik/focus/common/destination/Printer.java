/*
 * A bound destination that adds a network authentication string, networkAuth, loaded from
 * configuration per printer number, written into its XML form, masked in logs and included in
 * equality and hashing. toXml builds the full element from the base, binding and authentication
 * fields, and hashCode derives from that XML plus networkAuth. The copy entry points all funnel
 * into copyPrinter, which each subclass overrides in turn so that copies keep their runtime type.
 */
package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.crypto.CryptoUtil;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.TextUtil;

public class Printer extends BoundDestination {

	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to NONE; logFields prints the value only when it equals NONE exactly and masks
	 * anything else.
	 */
	public String  networkAuth      = "NONE";

	public Printer(Destination dest) {super(dest);}
	public Printer() {super();}

	@Override
    protected void initClassName() {className = "Printer";}
	
	@Override
	public boolean loadFromConfig(int printerNumber) {
		// The base loader's boolean result is not checked; the return value reflects only whether
		// networkAuth could be read, and any Throwable from that read yields false with
		// networkAuth unchanged.
		super.loadFromConfig(printerNumber); // load base fields

		try {
			this.networkAuth = ConfigManager.getStore().getString(ConfigSettings.printerNetworkAuth, printerNumber);
			return true;
		} catch (Throwable t) { return false;}
	}

	/**
	 * Returns an XML formatted string defining this destination.
	 * 
	 * @return String; XML formatted string
	 */
	@Override
	public String toXml(boolean usePrinterNumberAsName) {
		// The element name is the runtime simple class name, so a FilePrinter produces
		// <FilePrinter>; unlike BoundDestination.toXml, IPPPrinter is not renamed to Printer here.
		String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

		StringBuilder b = new StringBuilder(1024);

		b.append("<");
		b.append(className);
		b.append(">");
		b.append("\r\n");
		
		String printerName;
		if (usePrinterNumberAsName && this.hasPrinterNumber()) 
			printerName = this.sollavikNumber;
		else
			printerName = this.sollavikName;

		b.append("<printAlias>/");
		b.append(TextUtil.escapeXml(printerName));
		b.append("</printAlias>");
		b.append("\r\n");

		//base fields
		b.append(TextUtil.xmlElement("printNumber", sollavikNumber));
		b.append(TextUtil.xmlElement("device", device));
		b.append(TextUtil.xmlElement("enabled", "true"));
		b.append(TextUtil.xmlElement("encryptionPolicy", encryptionPolicy));
		// encryptionSupported is written only when the policy is anything other than Never,
		// compared without regard to case.
		if (!encryptionPolicy.equalsIgnoreCase("Never")) {
			b.append(TextUtil.xmlElement("encryptionSupported", encryptionSupported));
		}
		b.append(TextUtil.xmlElement("privacyPrintingScheme", privacyPrintingScheme.toString()));
		b.append(TextUtil.xmlElement("anonymityLevel", Integer.toString(anonymityLevel.getLevel())));
		b.append(TextUtil.xmlElement("mediaSizes", mediaSizes));
		b.append(TextUtil.xmlElement("colour", java.lang.Boolean.toString(isColour)));
		b.append(TextUtil.xmlElement("duplexing", duplexing.toString()));
		b.append(TextUtil.xmlElement("ippServerAuthenticationType", ippServerAuthenticationType.toString()));
		b.append(TextUtil.xmlElement("nativelySupportedFormats", this.getFormatsString()));
		b.append(TextUtil.xmlElement("enableFormatDiscovery", Boolean.toString(this.enableFormatDiscovery)));
		
		b.append("<reprints>");
		b.append("\r\n");
		b.append(TextUtil.xmlElement("enableReprints", java.lang.Boolean.toString(enableReprints)));
		b.append(TextUtil.xmlElement("reprintsInterval", Integer.toString(reprintInterval)));
		b.append(TextUtil.xmlElement("maxReprints", Integer.toString(maxReprints)));
		b.append("</reprints>");
		b.append("\r\n");

		b.append(TextUtil.xmlElement("bound", java.lang.Boolean.toString(bound)));
		b.append(TextUtil.xmlElement("bindingType", bindingType.toString()));

		// Written as the output of CryptoUtil.encryptStringSafe rather than as the raw field.
		b.append(TextUtil.xmlElement("networkAuth", CryptoUtil.encryptStringSafe(networkAuth)));

		b.append("</");
		b.append(className);
		b.append(">");
		b.append("\r\n");			

		return b.toString();
	}

	@Override
	public void logFields(Level level) {
		super.logFields(level);
		// Credentials are not written to the log.
		String loggedAuth = "NONE".equals(this.networkAuth) ? this.networkAuth : "********";
		Logger.log(level, className + ".networkAuth: " + loggedAuth);
	}

	/**
	 * Compares two Printer objects' field values to see if they are equal.
	 * 
	 * @param  other  Printer object to compare with this one
	 * 
	 * @preconditions  any
	 * @postconditions none
	 * 
	 * @return boolean; true if two printers are equal, otherwise false.
	 */
	@Override
	public boolean equals(Object other) {
		// The base comparison runs first and logs its own mismatches; only if it passes is
		// networkAuth compared, case-sensitively.
		if (!super.equals(other)) {return false;}
		
		Level level = Level.FINE;
		
		if (other instanceof Printer) {
			Printer p = (Printer)other;
			if (!this.networkAuth.equals(p.networkAuth)) {
				Logger.log(level, "Printers are not equal; networkAuth values are not equal.");
				return false;
			}			
			return true;
		}
		
		Logger.log(level, "Printers are not equal; other destination is of type: " + other.getClass().getName());
		return false;
	}

	/**
	 * Hashes the no-argument XML form with the raw networkAuth appended, so a change to any field
	 * that appears in that XML changes the hash.
	 */
	@Override
	public int hashCode() { return (this.toXmlString() + this.networkAuth).hashCode();}

	public String toXmlString() { return toXml(); }

	/**
	 * Loads this printer's fields from the configuration entry at the given index.
	 */
	public void setConfigIndex(int index) { loadFromConfig(index); }

    public Printer copyPrinter() throws CloneNotSupportedException {
        // Calls BoundDestination.copyBound through super, which calls Destination.copy, so the
        // chain ends in the base copy and does not re-enter these overrides; the cast requires
        // that copy to keep the runtime class.
        return (Printer) super.copyBound();
    }

    @Override
    public BoundDestination copyBound() throws CloneNotSupportedException {
        return copyPrinter();
    }

    @Override
    public Destination copy() throws CloneNotSupportedException {
        return copyPrinter();
    }

    @Override
    public AbstractDestination cloneDestination() throws CloneNotSupportedException {
        return copyPrinter();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyPrinter();
    }
}
