/*
 * Holds the parameters of one bind request. The caller sets the printer ID, credentials, action
 * and printer options through the setters, then calls execute, which runs the inherited
 * doTransaction against the BindPrinterURL setting. buildBody turns the fields into request
 * parameters that follow the client info built from the credentials. Once the transaction has run,
 * the getters return the reply's message class and the printer number, name and bytes that
 * PtsTransaction parsed from it.
 */
package com.sollavik.focus.common.pts;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.BoundDestination;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.exceptions.PTSException;

/**
 * Binds a printer to this server at the PTS, changes its binding or removes it (action ADD, MODIFY
 * or DELETE). The printer data in the reply is stored by PtsTransaction.
 */
public class BindPrinterTransaction extends PtsTransaction {
	private String printerId;
	private Credentials credentials;
	private String action;
	private String installMethod;
	/**
	 * These defaults are sent when no setter has been called: privacy AUTO, anonymity NONE and
	 * duplexing NOT_MANAGED.
	 */
	private Destination.PRIVACY_LEVEL privacyLevel = Destination.PRIVACY_LEVEL.AUTO;
	private Destination.ANONYMITY_LEVEL anonymityLevel = Destination.ANONYMITY_LEVEL.NONE;
	private Destination.DUPLEXING_TYPE duplexingType = Destination.DUPLEXING_TYPE.NOT_MANAGED;
	private boolean colour;
	/**
	 * No method of this class assigns bindingType, so the printer_binding_type parameter always
	 * carries EXCLUSIVE.
	 */
	private BoundDestination.BINDING_TYPE bindingType = BoundDestination.BINDING_TYPE.EXCLUSIVE;

	@Override
	protected String buildBody() {
		StringBuilder body = new StringBuilder(buildClientInfo(credentials));
		body.append(buildParam("print_alias=", printerId));
		body.append(buildParam("bind_cmd=", action));
		body.append(buildParam("install_method=", installMethod));
		body.append(buildParam("printer_privacy=", privacyLevel.toString()));
		// The anonymity level is sent as its numeric level, while privacy, duplexing and binding
		// type are sent as their toString text.
		body.append(buildParam("printer_anonymity_level=", Integer.toString(anonymityLevel.getLevel())));
		body.append(buildParam("printer_duplexing=", duplexingType.toString()));
		body.append(buildParam("printer_colour=", colour ? "1" : "0"));
		body.append(buildParam("printer_binding_type=", bindingType.toString()));
		// publicKey, forceCrypto and encryptionAlgorithmId are inherited from PtsTransaction, and
		// the algorithm ID is sent as its decimal text.
		body.append(buildParam("public_key=", publicKey));
		body.append(buildParam("force_crypto=", forceCrypto));
		body.append(buildParam("encryption_algorithm_id=", Integer.toString(encryptionAlgorithmId)));
		return body.toString();
	}

	@Override
	public String getUrl() throws PTSException {
		return getConfiguredUrl(ConfigSettings.bindPrinterURL);
	}

	public void execute() throws PTSException {
		doTransaction();
	}

	/**
	 * The class of the PTS message for a failed transaction: "1" for a credentials problem, "2"
	 * for one that a retry may solve; empty when the reply gave none.
	 */
	public String getMessageClass() {
		// A null responseParams and a reply without msg_class both give the empty string, so
		// callers can compare the result without a null check.
		String messageClass = (responseParams == null) ? null : responseParams.get("msg_class");
		return (messageClass == null) ? "" : messageClass;
	}

	public void setPrinterId(String printerId) {
		this.printerId = printerId;
	}

	public String getPrinterIdentifier() {
		return printerId;
	}

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public String getCommand() {
		return getAction();
	}

	public void setInstallMethod(String installMethod) {
		this.installMethod = installMethod;
	}

	/**
	 * These setters pass the serial number and RSA key-pair data on to the inherited
	 * PtsTransaction setters; of that data, only the public key is among the parameters built
	 * here.
	 */
	public void setDirectorSerialNumber(String serialNumber) {
		setSerialNumber(serialNumber);
	}

	public void setRsaPublicKey(String key) {
		setPublicKey(key);
	}

	public void setRsaPrivateKey(String key) {
		setPrivateKey(key);
	}

	public void setRsaPrivateKeyFormat(String format) {
		setPrivateKeyFormat(format);
	}

	public void setRsaKeyPairTimestamp(String timestamp) {
		setKeypairTimestamp(timestamp);
	}

	/**
	 * The policy is kept in the inherited forceCrypto field and is sent as force_crypto.
	 */
	public void setEncryptionPolicy(String policy) {
		forceCrypto = policy;
	}

	public String getEncryptionPolicy() {
		return forceCrypto;
	}

	public void setEncryptionAlgorithmID(int id) {
		encryptionAlgorithmId = id;
	}

	public int getEncryptionAlgorithmId() {
		return encryptionAlgorithmId;
	}

	public void setPrivacyPrintingScheme(Destination.PRIVACY_LEVEL level) {
		privacyLevel = level;
	}

	public Destination.PRIVACY_LEVEL getPrivacyLevel() {
		return privacyLevel;
	}

	public void setAnonymityLevel(Destination.ANONYMITY_LEVEL level) {
		anonymityLevel = level;
	}

	public Destination.ANONYMITY_LEVEL getAnonymityLevel() {
		return anonymityLevel;
	}

	public void setDuplexing(Destination.DUPLEXING_TYPE duplexing) {
		duplexingType = duplexing;
	}

	public Destination.DUPLEXING_TYPE getDuplexingType() {
		return duplexingType;
	}

	public void setColour(boolean colour) {
		this.colour = colour;
	}

	public boolean isColour() {
		return colour;
	}

	public BoundDestination.BINDING_TYPE getBindingType() {
		return bindingType;
	}

	/**
	 * These return the printer number, name and bytes that PtsTransaction stored from the reply of
	 * the last run.
	 */
	public String getSollavikNumber() {
		return getPrinterNumber();
	}

	public String getSollavikName() {
		return getPrinterName();
	}

	public byte[] getCrsVendorSeed() {
		return getPrinterBytes();
	}
}
