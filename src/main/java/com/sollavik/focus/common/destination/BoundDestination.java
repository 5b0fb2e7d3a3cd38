package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.exceptions.ConfigKeyException;

/**
 * Destination that can be bound to a printer number, carrying a bound flag and an exclusive or
 * shared binding type.
 */
public class BoundDestination extends Destination {

	private static final long serialVersionUID = 1L;

	// -----------------------------------------------------------------------------------------------------
	// ---- ENUM: BoundDestination.BINDING_TYPE 
	// -----------------------------------------------------------------------------------------------------
	
	public static enum BINDING_TYPE {
		
		EXCLUSIVE ("Exclusive", 0),
		SHARED    ("Shared", 1);

		private String label;
		private int    type;
		
		private BINDING_TYPE(String label, int type) {
			this.label = label;
			this.type  = type;
		}
		
		public String toString() {return this.label;}
		
		public String localize() {
			return LocalizedStrings.getString("BindingType_" + this.label, "Common", AppEnvironment.getLocale()); 
		}
		
		/**
		 * Matches the stored label ignoring case; null, empty or unknown labels fall back to
		 * EXCLUSIVE rather than failing.
		 */
		public static BINDING_TYPE fromLabel(String label) {
			for (BINDING_TYPE bt : BINDING_TYPE.values()) {
				if (bt.label.equalsIgnoreCase(label)) {return bt;}
			}
			return BINDING_TYPE.EXCLUSIVE; // default value
		}
		
		/**
		 * Compares against the text localized for the current locale, so a label shown in another
		 * language falls back to EXCLUSIVE.
		 */
		public static BINDING_TYPE fromLocalizedLabel(String localizedLabel) {
			for (BINDING_TYPE bt : BINDING_TYPE.values()) {
				if (LocalizedStrings.getString("BindingType_" + bt.label, "Common", AppEnvironment.getLocale()).equalsIgnoreCase(localizedLabel)) {return bt;}
			}
			return BINDING_TYPE.EXCLUSIVE; // default value
		}
	}

	// -----------------------------------------------------------------------------------------------------
	// ---- CLASS FIELDS
	// -----------------------------------------------------------------------------------------------------

	public boolean bound;
	public BINDING_TYPE bindingType;

	/**
	 * A freshly built destination starts bound, unlike one built from an existing Destination.
	 */
	public BoundDestination() { 
		super();
		this.bound = true;			// Bound by default.
		this.bindingType = BINDING_TYPE.EXCLUSIVE; // Default bindingType is Exclusive...
	}
	
	/**
	 * Wrapping an existing Destination starts unbound; only the base fields are taken from dest.
	 */
	public BoundDestination(Destination dest) {
		super(dest);
		this.bound       = false;	// The default is UN-bound.
		this.bindingType = BINDING_TYPE.EXCLUSIVE; // Default bindingType is Exclusive...
	}

	@Override
    protected void initClassName() { className = "BoundDestination";}

	@Override
	public boolean loadFromConfig(int printerNumber) {
		// The result of the base load is ignored, so success here depends only on the two binding
		// keys below.
		super.loadFromConfig(printerNumber); //load base fields

		try {
			this.bound       = ConfigManager.getStore().getBoolean(ConfigSettings.printerBound, printerNumber);
			// A missing or unrecognised binding type label yields EXCLUSIVE through fromLabel.
			this.bindingType = BINDING_TYPE.fromLabel(ConfigManager.getStore().getString(ConfigSettings.printerBindingType, printerNumber));
			return true;
		} catch (ConfigKeyException ex) {
			return false;
		}
	}
	
	/**
	 * Returns whether printer binding types are enabled and this destination's binding type is "Shared."
	 * 
	 * @return boolean; 'true' if binding types are enabled and this destination is shared
	 */
	public boolean buildEncryptionSupported() {
		// Only considered when our configuration for the binding type setting is enabled...
		return (ServerSettings.getEnablePrinterBindingType() ? BoundDestination.isShared(this.bindingType) : false);
	}

	/**
	 * Returns whether the passed in printer binding type is "Shared."
	 * 
	 * @param bt  BoundDestination.BINDING_TYPE to evaluate
	 * 
	 * @preconditions  any
	 * @postconditions any
	 * 
	 * @return boolean; true if the binding type is "Shared"
	 */
	static public boolean isShared(BINDING_TYPE bt) {
		// A null binding type counts as not shared.
		if (bt == null) {return false;}
		return (bt == BINDING_TYPE.SHARED);
	}

	/**
	 * Returns an XML formatted string defining this destination.
	 * 
	 * @param usePrinterNumberAsName  boolean, if passed 'true', then the printer's assigned number will be 
	 *                                         used as this printer's name.  If passed 'false', then the
	 *                                         configured this.sollavikName attribute will be used instead.
	 *                                         If no printer number has been assigned, then the method will
	 *                                         default to using the this.sollavikName in any case.
	 * 
	 * @return String; XML formatted string
	 */
	@Override
	public String toXml(boolean usePrinterNumberAsName) {
		// Element name is the runtime simple class name, so subclasses get their own tag without
		// overriding this method.
		String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
		// IPPPrinter output is written under the Printer tag.
		if (className.equalsIgnoreCase("IPPPrinter")) {
			className = "Printer";
		}
		
		StringBuilder b = new StringBuilder(1024);

		b.append("<");
		b.append(className);
		b.append(">");
		b.append("\r\n");
		
		String printerName;
		// Falls back to sollavikName when no printer number is assigned, even if the number was
		// requested.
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
		// encryptionSupported is written only when the policy is not "Never" (case ignored);
		// encryptionPolicy must be non-null here.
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
		// bindingType must be non-null here; its label ("Exclusive" or "Shared") is written,
		// matching what fromLabel reads back.
		b.append(TextUtil.xmlElement("bindingType", bindingType.toString()));

		b.append("</");
		b.append(className);
		b.append(">");
		b.append("\r\n");			

		return b.toString();
	}

	@Override
	public void logFields(Level level) {
		super.logFields(level);
		Logger.log(level, className + ".bound: " + this.bound);
		Logger.log(level, className + ".bindingType: " + this.bindingType);
	}

	/**
	 * Compares two BoundDestination objects' field values to see if they are equal.
	 * 
	 * @param  other  BoundDestination object to compare with this one
	 * 
	 * @preconditions  any
	 * @postconditions none
	 * 
	 * @return boolean; true if two destinations are equal, otherwise false.
	 */
	public boolean equals(Object other) {
		// Base field comparison runs first; the binding fields are checked only when the base
		// fields match.
		if (!super.equals(other)) {return false;}
		
		Level l = Level.FINE;
		
		if (other instanceof BoundDestination) {
			BoundDestination p = (BoundDestination)other;
			if (this.bound != p.bound) {
				Logger.log(l, "BoundDestinations are not equal; bound values are not equal.");
				return false;
			}			
			if (this.bindingType != p.bindingType) {
				Logger.log(l, "BoundDestinations are not equal; bindingType values are not equal.");
				return false;
			}			
			return true;
		}
		
		// Reached only when the base equals accepted an object that is not a BoundDestination.
		Logger.log(l, "BoundDestinations are not equal; other destination is of type: " + other.getClass().getName());
		return false;
	}

    /**
     * The copy methods all route through copyBound so subclasses can override one typed copy and
     * have every clone entry point return their own type.
     */
    public BoundDestination copyBound() throws CloneNotSupportedException {
        return (BoundDestination) super.copy();
    }

    @Override
    public Destination copy() throws CloneNotSupportedException {
        return copyBound();
    }

    @Override
    public AbstractDestination cloneDestination() throws CloneNotSupportedException {
        return copyBound();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyBound();
    }
}
