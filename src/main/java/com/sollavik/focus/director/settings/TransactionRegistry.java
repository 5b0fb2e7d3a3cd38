package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pts.BindPrinterTransaction;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to keep track of the transactions needed to bind and service
 * a set of printers.
 */
public class TransactionRegistry {
	private Map<String, BindPrinterTransaction> transactions;
	private Credentials lastTransaction;
	
	// Initialize the data structure
	public TransactionRegistry() { 
		transactions = new HashMap<String, BindPrinterTransaction>(); 		
	}

	// Retrieve a transaction in the structure
	public Credentials getTransaction(final String printerName) {
		// Falls back to the credentials from the most recent put or setLastTransaction when the
		// printer has no entry, and returns null if there are none.
		BindPrinterTransaction btp = transactions.get(printerName);
		if (btp != null) {
			return btp.getCredentials();
		} 
		
		if (lastTransaction != null) {
			return lastTransaction;
		}
		return null;
	}

	
	// Put a transaction into the structure
	public void putTransaction(final String printerName, final BindPrinterTransaction value) {
		transactions.put(printerName, value);
		lastTransaction = value.getCredentials();
	}
	
	// Remove a transaction from the structure
	public void removeTransaction(final String printerName) {
		transactions.remove(printerName);
		// Removing any printer clears the fallback credentials, including ones that came from a
		// different printer.
		lastTransaction = null;
	}
	
	// A destination is assigned a transaction, if it has
	// one in the structure.
	public boolean hasTransaction(final String printerName) {
		return !(transactions.get(printerName) == null);
	}
	
	// Returns the transaction entry stored for the printer
	public BindPrinterTransaction getTransactionEntry(final String printerName) {
		return transactions.get(printerName);
	}
	
	// This routine exercises the algorithm to determine
	// whether the various pieces of a (new)transaction differ
	// from an old transaction.  This determines if a rebind
	// is required.
	public boolean needsRebind(final String printerName, 
			final DirectorSettings oldSettings,
			final DirectorSettings newSettings) {		
		BindPrinterTransaction trans = transactions.get(printerName);
		// With no transaction, old and new settings are compared directly; the private key and its
		// format count only in this branch.
		if (trans == null) {
			if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
				Logger.log(Level.FINEST, "This destination has no transaction: " + printerName);  //$NON-NLS-1$
			}
			
			// There is no transaction for this printer!
			// Only rebind if the new settings have a different
			// encryption.
			if (!newSettings.rsaPublicKeyString.equals(oldSettings.rsaPublicKeyString)) return true;
			if (!newSettings.rsaPrivateKeyString.equals(oldSettings.rsaPrivateKeyString)) return true;
			if (!newSettings.rsaPrivateKeyFormat.equals(oldSettings.rsaPrivateKeyFormat)) return true;
			if (!newSettings.encryptionPolicy.equals(oldSettings.encryptionPolicy)) return true;
			if (newSettings.encryptionAlgorithmID != oldSettings.encryptionAlgorithmID) return true;
			if (!newSettings.directorSerialNumber.equals(oldSettings.directorSerialNumber)) return true;
		}
		else {
			if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
				Logger.log(Level.FINEST, "This destination has a transaction: " + printerName);  //$NON-NLS-1$
			}
			
			// There is an existing transaction for this printer,
			// check to see if any essential components have changed.
			
			// Has the PublicKey changed?
			if (!newSettings.rsaPublicKeyString.equals(trans.getPublicKey())) {
				if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
					Logger.log(Level.FINEST, printerName + " needs rebinding because the PublicKey is different.");  //$NON-NLS-1$
					Logger.log(Level.FINEST, "newSettings.rsaPublicKey: " +  newSettings.rsaPublicKeyString);  //$NON-NLS-1$
					Logger.log(Level.FINEST, "transaction.getPublicKey: " +  trans.getPublicKey());  //$NON-NLS-1$
				}
				return true;
			}
			
			// Has the EncryptionPolicy changed?
			if (!newSettings.encryptionPolicy.equals(trans.getEncryptionPolicy())) {
				if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
					Logger.log(Level.FINEST, printerName + " needs rebinding because the EncryptionPolicy is different.");  //$NON-NLS-1$
				}
				return true;
			}
			
			// Has the EncryptionAlgorithmId changed?
			if (newSettings.encryptionAlgorithmID != trans.getEncryptionAlgorithmId()) {
				if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
					Logger.log(Level.FINEST, printerName + " needs rebinding because the EncryptionAlgorithmID is different.");  //$NON-NLS-1$
				}
				return true;
			}
			
			// Has the SerialNumber changed?
			if (!newSettings.directorSerialNumber.equals(trans.getSerialNumber())) {
				if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
					Logger.log(Level.FINEST, printerName + " needs rebinding because the SerialNumber is different.");  //$NON-NLS-1$
				}
				return true;
			}
		}
		// nothing has changed that requires a rebind
		if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
			Logger.log(Level.FINEST, "Rebind not needed for: " + printerName + " since no critical setting changed.");  //$NON-NLS-1$
		}
		return false;
	}
	
	// This routine will compare each printer Destination 
	// and will quit immediately as soon as it determines
	// that one printer in the printer list must be
	// rebinded.  Thus, if printer one says rebind required,
	// printers two, three, four etc. will not be checked. 
	public boolean rebindRequired(final DirectorSettings oldSettings,
										final DirectorSettings newSettings) 
	{
		// Now check for changes that require a forced
		// rebind of all printers.
		if (oldSettings.criticalSettingChanged(newSettings)) {
			Logger.log(Level.FINEST, "Rebind needed because critical settings have changed.");  //$NON-NLS-1$
			return true;
		}
		
		// Check to see if number of printers have changed
		// or removed or added.
		if (newSettings.printerList.size() !=
			oldSettings.printerList.size()) {
			
			return true;
		}
		
		
		// Only printers in the new list are checked, so a removal that keeps the count the same is
		// caught only if a new printer needs a rebind.
		for (Printer destination : newSettings.printerList) {
			// Check for rebind, is so return it
			if (needsRebind(destination.sollavikName, oldSettings, newSettings)) {
				Logger.log(Level.FINEST, "Rebind for " + destination.sollavikName + " required.");  //$NON-NLS-1$  //$NON-NLS-2$
				return true;
			}
		}
		
		// No printer requires a rebind
		return false;	
	}
	
	public void setLastTransaction(final Credentials credentials) {		
		lastTransaction = credentials;
	}

	/** The credentials to use for the printer; see getTransaction. */
	public Credentials findCredentials(final String printerName) { return getTransaction(printerName); }

	/** Keeps credentials that worked as the fallback for printers without a transaction. */
	public void rememberCredentials(final Credentials credentials) { setLastTransaction(credentials); }

	public void setCredentials(final Credentials credentials) { setLastTransaction(credentials); }

	/** Saves the pending edits of the settings dialog to the configuration; see SettingsSession. */
	public void savePending() { new SettingsSession().savePending(); }


	public void clearTransactions() {
		transactions.clear();
	}	
}
