/*
 * An IPP printer destination that asks the device which document formats it accepts and merges
 * them with the configured ones. getNativelySupportedFormats builds the merged set, calling
 * discoverSupportedFormats when discovery is enabled, which sends Get-Printer-Attributes through
 * queryPrinterAttributes to the device string resolved to an http or https URI. Both caches age
 * against queryTimestamp, which only a successful query moves forward, and a successful response
 * also fills the map returned by getAdditionalParameters.
 */
package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.ZeroConfManager;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIException;
import com.sollavik.focus.common.pii.PIIItem;
import com.sollavik.focus.common.pii.PiiUtility;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IPPPrinter extends Printer {
	public static final long serialVersionUID = 1l;

	private Set<Short> discoveredSupportedFormats = null;
	private Set<Short> overallSupportedFormats = null;
	private Map<String,String> additionalParametersMap = new TreeMap<String,String>();
	private long queryTimestamp = 0;

	public IPPPrinter() {super();}

	@Override
    protected void initClassName() { className = "IPPPrinter";}

	@Override
	public synchronized Set<Short> getNativelySupportedFormats() {
		// Staleness is measured from the last successful query, not the last rebuild, and is
		// strictly greater than 60,000 ms: with queryTimestamp T, T + 60,000 is fresh and T +
		// 60,001 is stale. With discovery off or queries failing, queryTimestamp stays put and the
		// set is rebuilt on every call.
		if (this.overallSupportedFormats == null || isFormatCacheExpired()) {
			this.overallSupportedFormats = new HashSet<Short>(nativelySupportedFormats);
			if (this.enableFormatDiscovery) {
				overallSupportedFormats.addAll(getDiscoveredSupportedFormats());
			}
		}
		return overallSupportedFormats;
	}

	private boolean isFormatCacheExpired() {
		return isQueryStale(60 * 1000);
	}

	private boolean isQueryStale(long maxAge) {
		return (System.currentTimeMillis() - queryTimestamp) > maxAge;
	}

	public synchronized Set<Short> getDiscoveredSupportedFormats() {
		return discoverSupportedFormats(60 * 1000);
	}

	public synchronized Set<Short> discoverSupportedFormats(long cacheTime) {
		// Query the printer only if nothing is cached yet or the last query is older than cacheTime.
		if (this.discoveredSupportedFormats == null || isQueryStale(cacheTime)) {

			IPPTransport printerAttr = null;
			int retries = 0;

			int maxRetries = 3;
			// retries is compared before it is incremented, so the body runs at most three times,
			// and the break leaves the loop on the first success.
			while (printerAttr == null && retries++ < maxRetries) {
				try {
					printerAttr = queryPrinterAttributes();
					queryTimestamp = System.currentTimeMillis();
					break;
				}
				catch (Exception ex) {
					// Only the final failed attempt is logged.
					if (retries >= maxRetries) {
						Logger.log(Level.FINE, "Unable to obtain printer attributes for destination: " + this.device + "; caught exception: " + ex.getClass().getName() + ": " + ex.getMessage());
					}
					// Pause briefly between attempts.
					try {
						// The pause also follows the last failed attempt, delaying the return by
						// 250 ms; an interrupt during it is ignored.
						Thread.sleep(250);
					}
					catch (InterruptedException iex) {
						// Ignored.
					}
				}
			}

			// If printerAttr is null at this point, we've retried as many times as we're willing to and still not received a valid response.
			Set<Short> supportedFormats = new HashSet<Short>();
			// All attempts failed: the empty set is still stored below, so callers see no
			// discovered formats, and because queryTimestamp is unchanged the next call queries
			// again.
			if (printerAttr == null) {
				Logger.log(Level.FINE, "Unable to obtain printer attributes for destination: " + this.device + " after all retries.");
			}
			else {

				// Obtain the printer's source document formats...
				PIIItem[] print_format_supported_response = PiiUtility.getPrinterAttribute(printerAttr, "document-format-supported");
				// The extra attributes below are recorded only inside this branch, so a response
				// without document-format-supported leaves the parameter map as it was.
				if (print_format_supported_response != null) {
					for (int i = 0; i < print_format_supported_response.length; i++) {
						// Decoded with the platform default charset; a MIME string that is not a
						// value of DocumentInfo.FORMAT_MIME_TYPES is dropped, and one matching
						// several keys maps to the first key in the map's iteration order.
						String mimeType = new String((byte[]) print_format_supported_response[i].getData());
						if (DocumentInfo.FORMAT_MIME_TYPES.containsValue(mimeType)) {
							for (Short formatCode : DocumentInfo.FORMAT_MIME_TYPES.keySet()) {
								if (DocumentInfo.FORMAT_MIME_TYPES.get(formatCode).equals(mimeType)) {
									supportedFormats.add(formatCode);
									break;
								}
							}
						}
					}

					// Record additional printer attributes.
					PIIItem[] urf_supported_response = PiiUtility.getPrinterAttribute(printerAttr, "urf-supported");
					if (urf_supported_response != null) {
						String urfValue = "";
						for (int i = 0; i < urf_supported_response.length; i++) {
							String tmp = new String((byte[]) urf_supported_response[i].getData());
							// Values a and b become a,b after the trailing comma is trimmed; an
							// empty attribute array yields an empty string, which is still stored.
							urfValue += tmp + ",";
						}
						if (urfValue.endsWith(",")) {
							urfValue = urfValue.substring(0, urfValue.length() - 1);
						}
						
						synchronized(this.additionalParametersMap) {
							// put overwrites and nothing is removed, so a value from an earlier
							// query stays if a later response omits that attribute.
							this.additionalParametersMap.put("URF", urfValue);
						}
					}

					PIIItem[] printer_device_id_response = PiiUtility.getPrinterAttribute(printerAttr, "printer-device-id");
					if (printer_device_id_response != null && printer_device_id_response.length > 0) {
						String printerDeviceId = printer_device_id_response[0].getFormattedAttributeValue("utf-8");
						if (printerDeviceId != null && printerDeviceId.length() > 0) {
							synchronized(this.additionalParametersMap) {
								this.additionalParametersMap.put("printer-device-id", printerDeviceId);
							}
						}
					}
					
					PIIItem[] printer_resolution_default_response = PiiUtility.getPrinterAttribute(printerAttr, "printer-resolution-default");
					if (printer_resolution_default_response != null && printer_resolution_default_response.length > 0) {
						String printerDeviceId = printer_resolution_default_response[0].getFormattedAttributeValue("utf-8");
						if (printerDeviceId != null && printerDeviceId.length() > 0) {
							synchronized(this.additionalParametersMap) {
								this.additionalParametersMap.put("printer-resolution-default", printerDeviceId);
							}
						}
					}

					PIIItem[] printer_resolution_supported_response = PiiUtility.getPrinterAttribute(printerAttr, "printer-resolution-supported");
					if (printer_resolution_supported_response != null && printer_resolution_supported_response.length > 0) {
						StringBuilder resolutionStr = new StringBuilder();
						// Each non-empty value is followed by a semicolon, trailing one included:
						// a and b give a;b; and the entry is stored only if at least one value is
						// non-empty.
						for (PIIItem res : printer_resolution_supported_response) {
							String resolution = res.getFormattedAttributeValue("utf-8");
							if (resolution != null && resolution.length() > 0) {
								resolutionStr.append(resolution);
								resolutionStr.append(";");
							}
						}
						if (resolutionStr.length() > 0) {
							synchronized(this.additionalParametersMap) {
								this.additionalParametersMap.put("printer-resolution-supported", resolutionStr.toString());
							}
						}
					}
				}
			}
			this.discoveredSupportedFormats = supportedFormats;
		}
		return this.discoveredSupportedFormats;
	}

	public Map<String,String> getAdditionalParameters() {
		synchronized (this.additionalParametersMap) {
			return this.additionalParametersMap;
		}
	}

	private IPPTransport queryPrinterAttributes() throws Exception {
		String printerUri = getPrinterUri();

		if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST))
			Logger.log(Level.FINEST, "Firing Get-Printer-Attributes on IPP Printer: " + printerUri);

        IPPTransport req = new IPPTransport(true);
		if (req == null) {
			Logger.log(Level.FINER, "Failed to create instance of IPP GetPrinterAttributes request.");
			throw new Exception("Failed to create instance of IPP 'GET_PRINTER_ATTRIBUTES' request.");
		}
		
		req.setTimeOut(1000);
		req.setOperationID((short) 11);
		// Each query takes a fresh request id from AppEnvironment.nextSequence; the printer-uri
		// attribute carries the resolved URI encoded as US-ASCII bytes.
		req.setRequestID(AppEnvironment.nextSequence());
		req.setAttributeValue((byte) 0x01, "attributes-charset", (byte) 0x47, "utf-8", false);
		req.setAttributeValue((byte) 0x01, "attributes-natural-language", (byte) 0x48, "en-us", false);
		req.setAttributeValue((byte) 0x01, "printer-uri", (byte) 0x45, printerUri.getBytes("us-ascii"), false);

		req.setPrinterURI(printerUri);
		if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
			Logger.log(Level.FINER, "Get-Printer-Attributes query prepared; sending...");

		// A RuntimeException while opening is rewrapped as PIIException naming the URI and cause;
		// other exceptions pass straight up, and discoverSupportedFormats catches both and
		// retries.
		try {req.openIPPConnection(0);} 
		catch (RuntimeException ex) {
			Logger.log(Level.INFO, "The printer " + this.device + " is not responding or is offline.");
			throw new PIIException("The requested printer, " + printerUri + ", is not responding, or is offline.  Attempt a retry later.  (Underlying cause: " + ex.getClass().getName() + " - " + ex.getMessage() + ")");
		}
		
		if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST))
			Logger.log(Level.FINEST, "... sent IPP Get-Printer-Attributes query.");

		req = req.closeIPPConnection();

		return req;
	}

	private String getPrinterUri() {
		return isIppOrHttpUri(this.device);
	}

	private static String isIppOrHttpUri(String uri) {
		if (uri.startsWith("zc://")) {
			return isIppOrHttpUri(ZeroConfManager.getInstance().findPrinterUrl(Destination.stripScheme(uri)));
		}
		if (uri.startsWith("http://")) {return uri;}
		if (uri.startsWith("https://")) {return uri;}
		if (uri.startsWith("ipp://")) {return("http://" + withDefaultIppPort(uri.substring(6)));}
		if (uri.startsWith("ipps://")) {return("https://" + withDefaultIppPort(uri.substring(7)));}
		return ("http://" + uri);
	}

	/** Adds the IPP port, 631, to the authority of an ipp URI without its scheme when it names no port. */
	public static String withDefaultIppPort(String rest) {
		// The authority ends at the first slash; user info up to the last @ is skipped when
		// looking for a port but kept in the result, so u@h/p gives u@h:631/p.
		int slash = rest.indexOf('/');
		String authority = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "" : rest.substring(slash);
		String host = authority.substring(authority.lastIndexOf('@') + 1);
		// A colon after the last ] means a port is present: [::1] gets :631, while [::1]:8631 and
		// h:8631 are returned unchanged; with neither character both indexes are -1 and the port
		// is added.
		if (host.lastIndexOf(':') > host.lastIndexOf(']')) {return rest;}
		return authority + ":631" + path;
	}

	public IPPPrinter copyIPPPrinter() throws CloneNotSupportedException {
		// Calls Printer.copyPrinter through super, not the overrides below, so the chain ends in
		// the base copy; the cast needs that copy to be an IPPPrinter.
		return (IPPPrinter) super.copyPrinter();
	}

	@Override
	public Printer copyPrinter() throws CloneNotSupportedException {
		return copyIPPPrinter();
	}

	@Override
	public BoundDestination copyBound() throws CloneNotSupportedException {
		return copyIPPPrinter();
	}

	@Override
	public Destination copy() throws CloneNotSupportedException {
		return copyIPPPrinter();
	}

	@Override
	public AbstractDestination cloneDestination() throws CloneNotSupportedException {
		return copyIPPPrinter();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copyIPPPrinter();
	}

}
