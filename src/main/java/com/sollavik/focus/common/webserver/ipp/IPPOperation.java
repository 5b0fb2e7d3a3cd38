/*
 * Handles one IPP request per instance: a subclass is built for one operation id, and
 * processRequest then makes a response transport that copies the request's version and request id.
 * It adds default charset and language attributes, enforces ipp-attribute-fidelity, passes the
 * response to the subclass's handleRequest, and lists attributes it does not recognize. Exceptions
 * thrown along the way become IPP status codes according to the end of their message, so helpers
 * such as getRequestPath and addJobAttributes keep those message endings intact. Static helpers
 * find destinations and printer URIs, check the job directory using a result cached across all
 * instances, hand out job IDs from a stored counter, and decode attribute values by encryption
 * type.
 */
package com.sollavik.focus.common.webserver.ipp;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.crypto.ConfigBlockCodec;
import com.sollavik.focus.common.crypto.CryptoUtil;
import com.sollavik.focus.common.crypto.EncryptionHelper;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.Destination.DUPLEXING_TYPE;
import com.sollavik.focus.common.destination.DestinationList;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.pii.AttributeGroupException;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIAttribute;
import com.sollavik.focus.common.pii.PIIException;
import com.sollavik.focus.common.pii.PIIItem;
import com.sollavik.focus.common.pii.PiiUtility;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.util.HexCodec;
import com.sollavik.focus.common.webserver.Clock;
import com.sollavik.focus.common.webserver.ClientReplicator;
import com.sollavik.focus.common.webserver.UserAgentInfo;
import com.sollavik.focus.exceptions.ConfigKeyException;
import com.sollavik.focus.exceptions.WrongIPPOperationException;

import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply handleRequest. The instance keeps per-request state: the charset, the fidelity
 * flags and the requested-attributes cache. The cache is built once per instance and never
 * rebuilt.
 */
public abstract class IPPOperation {
	/**
	 * Holds the time of the latest directory check in milliseconds, together with whether that
	 * check found the job directory writable. Both are static, so every instance and thread
	 * calling ensureJobDirectory shares one cached result.
	 */
	private static long lastCheckTime = 0;
	private static boolean writableCached = false;
	
	/**
	 * Receives the response transport that processRequest is building, not the incoming request,
	 * which stays in the transport field. Anything it throws reaches processRequest's
	 * message-suffix mapping.
	 */
	public abstract void handleRequest( IPPTransport transport ) throws PIIException;
	
	/**
	 * Constructor for class.
	 * 
	 * @param operationID the operation this object handles
	 * @param headers request headers
	 * @param transport the incoming request
	 * @param requestUrl the request URL
	 * @param serverContext context used to decide whether the client is known
	 */
	protected IPPOperation( int operationID, Map<String, String> headers, IPPTransport transport,
			UrlParser requestUrl, UserAgentInfo serverContext ) {
		// The operation id must be assigned before bindTransport runs, because bindTransport
		// compares the transport's id with this field. Otherwise the field initializer's 0 would
		// be compared instead.
		this.operationId = operationID;
		this.headers = headers;
		// Throws from the constructor when the incoming transport carries a different operation
		// id, so no object exists for a mismatched request.
		bindTransport( transport );
		this.requestUrl = requestUrl;
		this.serverContext = serverContext;
	}
	
	/**
	 * Defaults to "utf-8" until loadCharset replaces it with the request's attributes-charset.
	 * isFidelityRequired, getPrinterUri and getEncryptionType read values with it.
	 */
	protected String charset = "utf-8";
	
	private int operationId = 0; //the current operation in effect for the request
	protected Map<String, String> headers; //request headers
	
	/**
	 * hasOnlyKnownAttributes and addUnsupportedAttributes treat a name as recognized if it is in
	 * this set, in extraKnownAttributes, or starts with "pon-ext-". The set is public, static and
	 * mutable, so any code that adds to it changes what every instance accepts.
	 */
	public static final Set<String> knownAttributes = new HashSet<>( 100 );
	
	static {
		// build set of known attributes
		knownAttributes.add( "attributes-charset" );
		knownAttributes.add( "attributes-natural-language" );
		knownAttributes.add( "charset-configured" );
		knownAttributes.add( "charset-supported" );
		knownAttributes.add( "compression" );
		knownAttributes.add( "compression-supported" );
		knownAttributes.add( "copies" );
		knownAttributes.add( "copies-default" );
		knownAttributes.add( "copies-supported" );
		knownAttributes.add( "date-time-at-completed" );
		knownAttributes.add( "date-time-at-creation" );
		knownAttributes.add( "date-time-at-processing" );
		knownAttributes.add( "detailed-status-message" );
		knownAttributes.add( "document-access-error" );
		knownAttributes.add( "document-format" );
		knownAttributes.add( "document-format-default" );
		knownAttributes.add( "document-format-supported" );
		knownAttributes.add( "document-name" );
		knownAttributes.add( "document-natural-language" );
		knownAttributes.add( "document-uri" );
		knownAttributes.add( "finishings" );
		knownAttributes.add( "finishings-default" );
		knownAttributes.add( "finishings-supported" );
		knownAttributes.add( "generated-natural-language-supported" );
		knownAttributes.add( "ipp-attribute-fidelity" );
		knownAttributes.add( "ipp-versions-supported" );
		knownAttributes.add( "job-detailed-status-messages" );
		knownAttributes.add( "job-document-access-errors" );
		knownAttributes.add( "job-hold-until" );
		knownAttributes.add( "job-hold-until-default" );
		knownAttributes.add( "job-hold-until-supported" );
		knownAttributes.add( "job-id" );
		knownAttributes.add( "job-impressions" );
		knownAttributes.add( "job-impressions-completed" );
		knownAttributes.add( "job-impressions-supported" );
		knownAttributes.add( "job-k-octets" );
		knownAttributes.add( "job-k-octets-processed" );
		knownAttributes.add( "job-k-octets-supported" );
		knownAttributes.add( "job-media-sheets" );
		knownAttributes.add( "job-media-sheets-completed" );
		knownAttributes.add( "job-media-sheets-supported" );
		knownAttributes.add( "job-message-from-operator" );
		knownAttributes.add( "job-more-info" );
		knownAttributes.add( "job-name" );
		knownAttributes.add( "job-originating-user-name" );
		knownAttributes.add( "job-printer-up-time" );
		knownAttributes.add( "job-printer-uri" );
		knownAttributes.add( "job-priority" );
		knownAttributes.add( "job-priority-default" );
		knownAttributes.add( "job-priority-supported" );
		knownAttributes.add( "job-sheets" );
		knownAttributes.add( "job-sheets-default" );
		knownAttributes.add( "job-sheets-supported" );
		knownAttributes.add( "job-state" );
		knownAttributes.add( "job-state-message" );
		knownAttributes.add( "job-state-reasons" );
		knownAttributes.add( "job-uri" );
		knownAttributes.add( "jpeg-k-octets-supported" );
		knownAttributes.add( "landscape-orientation-requested-preferred" );
		knownAttributes.add( "last-document" );
		knownAttributes.add( "limit" );
		knownAttributes.add( "media" );
		knownAttributes.add( "media-bottom-margin-supported" );
		knownAttributes.add( "media-col" );
		knownAttributes.add( "media-col-database" );
		knownAttributes.add( "media-col-default" );
		knownAttributes.add( "media-col-ready" );
		knownAttributes.add( "media-default" );
		knownAttributes.add( "media-left-margin-supported" );
		knownAttributes.add( "media-ready" );
		knownAttributes.add( "media-right-margin-supported" );
		knownAttributes.add( "media-supported" );
		knownAttributes.add( "media-top-margin-supported" );
		knownAttributes.add( "message" );
		knownAttributes.add( "my-jobs" );
		knownAttributes.add( "operation-id" );
		knownAttributes.add( "operations-supported" );
		knownAttributes.add( "output-bin" );
		knownAttributes.add( "output-bin-default" );
		knownAttributes.add( "output-bin-supported" );
		knownAttributes.add( "pdf-k-octets-supported" );
		knownAttributes.add( "print-color-mode-supported" );
		knownAttributes.add( "printer-info" );
		knownAttributes.add( "printer-make-and-model" );
		knownAttributes.add( "printer-more-info" );
		knownAttributes.add( "printer-name" );
		knownAttributes.add( "print-quality-supported" );
		knownAttributes.add( "printer-state" );
		knownAttributes.add( "printer-state-message" );
		knownAttributes.add( "printer-state-reasons" );
		knownAttributes.add( "printer-up-time" );
		knownAttributes.add( "printer-uri" );
		knownAttributes.add( "printer-uri-supported" );
		knownAttributes.add( "queued-job-count" );
		knownAttributes.add( "request-id" );
		knownAttributes.add( "requested-attributes" );
		knownAttributes.add( "requesting-user-name" );
		knownAttributes.add( "sides" );
		knownAttributes.add( "sides-supported" );
		knownAttributes.add( "status-code" );
		knownAttributes.add( "status-message" );
		knownAttributes.add( "uri-security-supported" );
		knownAttributes.add( "uri-authentication-supported" );
		knownAttributes.add( "version-number" );
		knownAttributes.add( "which-jobs" );
	}
	
	/**
	 * isAttributeRequested consults this set only when the client's requested-attributes includes
	 * the group keyword "job-template".
	 */
	protected static final Set<String> jobTemplateAttributes = new HashSet<>( 50 );
	
	static {
		// build set of attribute names that comprise the "Job Template Attributes" group
		jobTemplateAttributes.add( "job-priority" );
		jobTemplateAttributes.add( "job-priority-default" );
		jobTemplateAttributes.add( "job-priority-supported" );
		jobTemplateAttributes.add( "job-hold-until" );
		jobTemplateAttributes.add( "job-hold-until-default" );
		jobTemplateAttributes.add( "job-hold-until-supported" );
		jobTemplateAttributes.add( "job-sheets" );
		jobTemplateAttributes.add( "job-sheets-default" );
		jobTemplateAttributes.add( "job-sheets-supported" );
		jobTemplateAttributes.add( "multiple-document-handling" );
		jobTemplateAttributes.add( "multiple-document-handling-default" );
		jobTemplateAttributes.add( "multiple-document-handling-supported" );
		jobTemplateAttributes.add( "copies" );
		jobTemplateAttributes.add( "copies-default" );
		jobTemplateAttributes.add( "copies-supported" );
		jobTemplateAttributes.add( "finishings" );
		jobTemplateAttributes.add( "finishings-default" );
		jobTemplateAttributes.add( "finishings-default-supported");
		jobTemplateAttributes.add( "page-ranges" );
		jobTemplateAttributes.add( "page-ranges-supported" );
		jobTemplateAttributes.add( "sides" );
		jobTemplateAttributes.add( "sides-default" );
		jobTemplateAttributes.add( "sides-supported" );
		jobTemplateAttributes.add( "number-up" );
		jobTemplateAttributes.add( "number-up-default" );
		jobTemplateAttributes.add( "number-up-supported" );
		jobTemplateAttributes.add( "orientation-requested" );
		jobTemplateAttributes.add( "orientation-requested-default" );
		jobTemplateAttributes.add( "orientation-requested-supported" );
		jobTemplateAttributes.add( "output-bin" );
		jobTemplateAttributes.add( "output-bin-default" );
		jobTemplateAttributes.add( "output-bin-supported" );
		jobTemplateAttributes.add( "media-default" );
		jobTemplateAttributes.add( "media-ready" );
		jobTemplateAttributes.add( "media-supported" );
		jobTemplateAttributes.add( "printer-resolution" );
		jobTemplateAttributes.add( "printer-resolution-default" );
		jobTemplateAttributes.add( "printer-resolution-supported" );
		jobTemplateAttributes.add( "print-quality" );
		jobTemplateAttributes.add( "print-quality-default" );
		jobTemplateAttributes.add( "print-quality-supported" );
	}
	
	/**
	 * isAttributeRequested consults this set only when requested-attributes includes the group
	 * keyword "job-description".
	 */
	protected static final Set<String> jobDescriptionAttributes = new HashSet<>( 35 );
	
	static {
		// build set of attribute names that comprise the "Job Description Attributes" group
		jobDescriptionAttributes.add( "job-uri" );
		jobDescriptionAttributes.add( "job-id" );
		jobDescriptionAttributes.add( "job-printer-uri" );
		jobDescriptionAttributes.add( "job-more-info" );
		jobDescriptionAttributes.add( "job-name" );
		jobDescriptionAttributes.add( "job-originating-user-name" );
		jobDescriptionAttributes.add( "job-state" );
		jobDescriptionAttributes.add( "job-state-reasons" );
		jobDescriptionAttributes.add( "job-state-message" );
		jobDescriptionAttributes.add( "job-detailed-status-message" );
		jobDescriptionAttributes.add( "job-document-access-errors" );
		jobDescriptionAttributes.add( "number-of-documents" );
		jobDescriptionAttributes.add( "output-device-assigned" );
		jobDescriptionAttributes.add( "time-at-creation" );
		jobDescriptionAttributes.add( "time-at-processing" );
		jobDescriptionAttributes.add( "time-at-completed" );
		jobDescriptionAttributes.add( "job-printer-up-time" );
		jobDescriptionAttributes.add( "date-time-at-creation" );
		jobDescriptionAttributes.add( "date-time-at-processing" );
		jobDescriptionAttributes.add( "date-time-at-completed" );
		jobDescriptionAttributes.add( "number-of-intervening-jobs" );
		jobDescriptionAttributes.add( "job-message-from-operator" );
		jobDescriptionAttributes.add( "job-k-octets" );
		jobDescriptionAttributes.add( "job-impressions" );
		jobDescriptionAttributes.add( "job-media-sheets" );
		jobDescriptionAttributes.add( "job-k-octets-processed" );
		jobDescriptionAttributes.add( "job-impressions-completed" );
		jobDescriptionAttributes.add( "job-media-sheets-completed" );
		jobDescriptionAttributes.add( "attributes-charset" );
		jobDescriptionAttributes.add( "attributes-natural-language" );
	}

	/**
	 * Stays null until the first isAttributeRequested call fills it. After that it is reused for
	 * every later check on this instance.
	 */
	protected HashSet<String> requestedAttributes; //attributes named in requested-attributes, or "all"
	protected IPPTransport transport; //incoming
	protected UrlParser requestUrl; // request URL, used when the request has no printer-uri
	/**
	 * Read without a null check by hasOnlyKnownAttributes, addUnsupportedAttributes and
	 * isAttributeRequested, so it must be non-null before processRequest runs.
	 */
	protected Set<String> extraKnownAttributes; // these are additional attributes an IPP Operation object knows how to process
	
	/**
	 * processRequest sets this from the request. attributesSupported is computed only when
	 * fidelity is required, so otherwise it keeps its false default.
	 */
	protected boolean fidelityRequired = false; //this is if they pass in ipp-attribute-fidelity (false by default)
	protected boolean attributesSupported = false; //result of the known-attributes check
	
	/**
	 * context used to decide whether the client is known
	 */
	protected UserAgentInfo serverContext = null;
	
	@SneakyThrows
	private void bindTransport(IPPTransport transport) {
        // @SneakyThrows lets WrongIPPOperationException leave the constructor even though the
        // constructor does not declare it.
        if (transport.getOperationID() != operationId) {
            throw new WrongIPPOperationException();
        }
        
        this.transport = transport;
	}

	protected String loadCharset() {
		// TODO core: this should be more robust
		charset = readCharset( transport );
        return charset;
	}
	
	public static String readCharset(IPPTransport transport) {
		// TODO core: this should be more robust
		try {
			// Looks only in group 1. A missing attribute or a lookup exception both give "utf-8".
			// The first value is formatted as us-ascii because the charset is not yet known.
			PIIAttribute attribute =
                    transport.getAttribute((byte) 1, "attributes-charset");

            if (attribute == null) {
                return "utf-8";
            }
            return attribute.getFirstFormattedAttributeValue("us-ascii");
        } catch (PIIException e) {
            return "utf-8";
        }
	}	

    public IPPTransport processRequest() {
        Logger.log(Level.FINER, "This is IPPOperation.processRequest().");
        // Guards the log call so that formatting every request attribute only happens when FINER
        // logging is on.
        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            String operationName = getOperationName(transport.getOperationID());
            Logger.log(Level.FINER, "Received IPP/" + PiiUtility.formatVersion(transport.getVersion()) + " request of type " + operationName + " as follows: \r\n" + PiiUtility.formatAttributeValues(transport));
        }

        // The response mirrors the request's version and request id. Its status starts at 0 and
        // stays there unless a later step changes it.
        IPPTransport response = new IPPTransport(false);
        response.setVersion(transport.getVersion());
        response.setRequestID(transport.getRequestID());
        response.setStatus((short) 0);

        try {
            // add default operation attributes
            response.setAttributeValue(
                    (byte) 1,
                    "attributes-charset",
                    (byte) 71,
                    "utf-8",
                    false
            );

            response.setAttributeValue(
                    (byte) 1,
                    "attributes-natural-language",
                    (byte) 72,
                    "en-us",
                    false
            );

            // Must run before isFidelityRequired, which formats the fidelity value with the
            // charset loaded here.
            loadCharset();

            // check fidelity and support
            fidelityRequired = isFidelityRequired();
            // Example: with ipp-attribute-fidelity "true" and a request attribute "foo-bar" in no
            // known set, status becomes 1035 and handleRequest is skipped.
            // addUnsupportedAttributes still lists foo-bar.
            if (fidelityRequired) {
                attributesSupported = hasOnlyKnownAttributes(transport);
            }
            if (fidelityRequired && !attributesSupported) {
                response.setStatus((short) 1035);
            } else {
                handleRequest(response);
            }

            // add any unsupported attributes that were requested
            addUnsupportedAttributes(response);
        } catch (Exception e) {
            Logger.log(Level.FINER, e.getMessage(), e);
            // A null message becomes "" so the suffix checks cannot fail on it. Example:
            // getRequestPath's "Malformed URL in request: IPPERR_BAD_REQUEST" maps to 1024. A
            // message with none of the four endings gives 1284 plus a FINE log line.
            String message = (e.getMessage() == null) ? "" : e.getMessage();
            if (message.trim().endsWith("IPPERR_CONFLICTING_ATTRS")) {
                response.setStatus((short) 1038);
            } else if (message.trim().endsWith("IPPERR_ATTRIB_NOT_SUPPORTED")) {
                response.setStatus((short) 1035);
            } else if (message.trim().endsWith("IPPERR_DOCUMENT_FORMAT_NOT_SUPPORTED")) {
                response.setStatus((short) 1034);
            } else if (message.endsWith("IPPERR_BAD_REQUEST")) {
                response.setStatus((short) 1024);
            } else {
            	Logger.log(Level.FINE, this.getClass().getName() + " returning IPP_ERR_DEVICE_ERROR due to Exception: " +
            			e.getClass().getName() + " - " + e.getMessage());
                response.setStatus((short) 1284);
            }
        }

        // Logs the finished response, including a status set in the catch block.
        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            Logger.log(Level.FINER, "Transmitting IPP/" + PiiUtility.formatVersion(response.getVersion()) + " response as follows: \r\n" + PiiUtility.formatAttributeValues(response));
        }
        return response;
    }
    
    
    /**
     * Walks the request group by group from group 1, asking for items 1, 2, … until one is null,
     * then moves to item 1 of the next group. A null at item 1 means the group is empty and ends
     * the scan, so any group after an empty one is never checked. Returns false on the first
     * unrecognized name.
     */
    protected boolean hasOnlyKnownAttributes(IPPTransport transport ) {
    	PIIAttribute attribute = null;
        int group = 1;
        int item = 0;
    	
    	while( true ) {
            item++;
            attribute = transport.getAttribute( group, item );
            
            // deal with iterating through various attribute groups
            if( attribute == null ) {
                if( item == 1 ) {
                    // no more attributes
                    return true;
                } else {
                    // already at end of item collection, move on to next group, i.e. get first item
                    item = 0;
                    group ++;
                }
            } else {
            	// if we find an attribute that's not on one of the known sets and can't be handled, count it as bad...
                String attrName = attribute.getAttributeName();
            	// A name passes if it is in knownAttributes or extraKnownAttributes, or has the
            	// "pon-ext-" prefix. This is the same test addUnsupportedAttributes uses, so the
            	// two methods agree on what is unknown.
            	if (!knownAttributes.contains(attrName) && !extraKnownAttributes.contains(attrName) && !attrName.startsWith("pon-ext-")) return false;
            }
    	}
    }
    
    /**
     * Add all attributes that were requested but that we don't recognize, so the
     * client knows about it.
     * 
     * @param response the response transport to which attributes should be added
     * @return true unless there was an exception
     */
    protected boolean addUnsupportedAttributes( IPPTransport response ) {
        // The first pass walks the request's attributes in the same way as hasOnlyKnownAttributes.
        // Each unknown name is added to response group 5 with tag 16 and a null value.
        PIIAttribute attribute = null;
        int group = 1;
        int item = 0;

        // look at all top-level attributes, looking for attributes that appear not to be supported/recognized
        while( true ) {
            item++;
            attribute = transport.getAttribute( group, item );
            if (attribute == null) {
                if (item == 1) {
                    // no more attributes
                    break;
                } else {
                    // already at end of item collection, move on to next group, i.e. start processing with first item
                    item = 0;
                    group++;
                }
            } else {
                // if we find an attribute that's not on one of the known sets, report it as unsupported...
                String attrName = attribute.getAttributeName();
                if (!knownAttributes.contains(attrName) && !extraKnownAttributes.contains(attrName) && !attrName.startsWith("pon-ext-")) {
                    try {
                        // If adding fails, the method returns false at once and the
                        // requested-attributes pass below never runs.
                        response.setAttributeValue( (byte) 5, attrName, (byte) 16, (byte[])null, true );
                        if ( response.getStatus() == 0 ) {
                            response.setStatus((short) 1);
                        }
                    } catch( Exception e ) {
                    	return false;
                    }
                }
            }
        }
        
        // look at all requested attributes, see if any of them are not supported by us...
        try {
			// The second pass handles names the client asked for but this code does not provide. A
			// missing requested-attributes, a null value array or an AttributeGroupException all
			// end the method with true.
			PIIAttribute reqdAttr = transport.getAttribute((byte) 1, "requested-attributes");
			if (reqdAttr == null) return true;
			
			// go through all the requested attributes, and add any unknown ones as unsupported
			PIIItem[] reqdAttrs = reqdAttr.getAttributeValue();
			if (reqdAttrs == null) return true;
			for (PIIItem reqdItem : reqdAttrs) {
				// Uses each item's name here, while isAttributeRequested uses each item's value
				// formatted as us-ascii.
				String attrName = reqdItem.getName();
        		if (!knownAttributes.contains(attrName)
        				&& !extraKnownAttributes.contains(attrName)
        				&& !attrName.startsWith("pon-ext-")) {
        			try {
    					response.setAttributeValue((byte) 5, attrName, 
    							(byte) 16, (byte[])null, true );
    					if ( response.getStatus() == 0 ) {
    						response.setStatus((short) 1);
    					}
    				} catch( Exception e ) {
        				return false;
        			}
        		}
			}
		} catch (AttributeGroupException e) {
			return true;
		}
        return true;
    }
    
    /**
     * Sees if an attribute with the specified name is requested.
     * 
     * @param attributeName the name of the attribute in question
     * @return true if this attribute was requested
     */
    public boolean isAttributeRequested( String attributeName ) {
        if( requestedAttributes == null ) {
            // Built lazily on the first call. Later calls only check the cached set, so changes to
            // the request afterwards are not seen.
            requestedAttributes = new HashSet<>();
            
            try {    
                PIIItem[] values = transport.getAttributeValue( (byte) 1, "requested-attributes" );

                // When requested-attributes is absent, or reading it throws, "all" is recorded,
                // and every attribute counts as requested apart from the special cases below.
                if( values == null ) {
                    requestedAttributes.add( "all" );
                } else {
                    for( int jj = 0; jj < values.length; jj++ ) {
                        //TODO locale
                        String value = values[jj].getFormattedAttributeValue( "us-ascii" );
                        requestedAttributes.add( value );
                    }
                }
            } catch( PIIException e ) {
            	Logger.log(Level.FINER, e.getMessage());
                requestedAttributes.add( "all" );
            }
        }
        
        // An explicitly requested name always returns true. This includes media-col-database and
        // any "pon-ext-" name, bypassing the checks below.
        if( requestedAttributes.contains( attributeName ) ) return true;

        // Runs only when a group keyword covers this attribute: "all" covers every name, while
        // "job-template" and "job-description" cover only their own sets.
        if( requestedAttributes.contains( "all" )
        		|| (requestedAttributes.contains( "job-template" ) && jobTemplateAttributes.contains(attributeName))
        		|| (requestedAttributes.contains( "job-description" ) && jobDescriptionAttributes.contains(attributeName))) {
        	
        	// This attribute was not explicitly requested, but a request for a group of attributes is being
        	// satisfied, now apply special knowledge...
        	
        	if (attributeName.equals("media-col-database")) {
        		// special case: never sent unless explicitly requested
        		return false;
        	} else if (extraKnownAttributes.contains(attributeName)) {
        		// Across both client branches, an attribute in extraKnownAttributes is dropped
        		// only when it starts with "pon-ext-" and extensions are disabled. The client
        		// check does not change the result here.
        		if (serverContext.isKnownClient()) {
        			if (ServerSettings.getEnablePONIPPExtensionAttributes()) {
        				return true;  // known client and we allow sending extensions
        			}
        			if (attributeName.startsWith("pon-ext-")) {
        				return false;  // known client, but sending our own extensions is disabled
        			}
        			return true;
        		}
        		else {
        			if (attributeName.startsWith("pon-ext-") && !ServerSettings.getEnablePONIPPExtensionAttributes()) {
        				return false; // suppress since sending extensions is disabled
        			}
        			return true;  // if it's not a "pon-ext-" attribute, we allow it to pass
        		}
        	}
        	else if (attributeName.startsWith("pon-ext-")) {
        		// special case: this is one of our own custom extension attributes
        		if (serverContext.isKnownClient()) {
        			// A "pon-ext-" name outside extraKnownAttributes is sent only to a known
        			// client when extensions are enabled. Example: an unknown client asking for
        			// "all" never gets it.
        			if (ServerSettings.getEnablePONIPPExtensionAttributes()) {
        				return true;  // known client and we allow sending extensions
        			}
        		}
        		return false;  // otherwise we always suppress
        	} else {
        		return true;
        	}
        	
        }

        // Reached when the name was not listed and no group keyword covers it.
        return false;
    }
    
    
    /* access to attribute tools */

    protected boolean isFidelityRequired() throws AttributeGroupException {
    	
        // Reads group 1 only. A missing attribute, or any value other than a case-insensitive
        // "true", means fidelity is not required.
        PIIAttribute attribute = transport.getAttribute( 
                (byte) 1, "ipp-attribute-fidelity" );
        
        if( attribute == null ) 
            return false;
        else 
        	return "true".equalsIgnoreCase( attribute.getFirstFormattedAttributeValue(charset) );
    }
    
    /**
     * Returns 3 for a destination that is not being removed when there is capacity, otherwise 5.
     * 
     * @param d the destination (checked to see if it is being removed)
     */
    protected static int getDestinationPrinterState(Destination d) {

    	// Without capacity, or with a null destination, the result is always 5. Only a present
    	// destination that is not being removed gets 3.
    	if (AppEnvironment.getInstance().hasCapacity() && (d != null)) {
    		return d.isBeingRemoved() ? 5 : 3;
    	}
    	return 5;
    }
    
    /**
     * Resolves the destination name for the given name. On a listener core in promiscuous mode,
     * the configured listener ID is returned instead.
     * @param name partial destination name
     * @return the resolved destination name
     */
    public static String resolveDestinationName(String name) {
    	
    	// On a listener core in promiscuous mode, the configured listener ID is returned whatever
    	// name is passed. An Exception is logged, while an Error triggers
    	// AppEnvironment.shutdown(false). In both cases the code then falls through to
    	// ClientReplicator's resolveName.
    	if (AppEnvironment.isListenerCore()) {
    		try {
				if (ServerSettings.getPromiscuousMode()) {
					return ConfigManager.getStore().getString(ConfigSettings.listenerID);
				}
    		} catch (Exception e) {
            	Logger.log(Level.FINER, "Caught exception: " + e.getMessage());
			} catch (Throwable t) {
				AppEnvironment.shutdown(false);
			}
    		return ClientReplicator.getInstance().resolveName(name);
    	} else {
            return ClientReplicator.getInstance().resolveName(name);
        }

    }
    
    public static String getJobIdOffset() {
    	
    	// findUniqueJobId appends this value as decimal text to the job number. A listener core
    	// gives "1", or the listener ID in promiscuous mode; other cores give "0". A failed config
    	// read on a listener core falls back to "1".
    	if (AppEnvironment.isListenerCore()) {
    		try {
    			if (!ServerSettings.getPromiscuousMode()) {
    				return "1";
    			} else {
    				return ConfigManager.getStore().getString(ConfigSettings.listenerID);
    			}
    		} catch (Exception e) {
            	Logger.log(Level.FINER, "Caught exception: " + e.getMessage());
			} catch (Throwable t) {
				AppEnvironment.shutdown(false);
			}
    		return "1";
    	} else {
    		return "0";
    	}
    }
    
    
    /**
     * Evaluate the printer URI (will pull off of transport, if not found will use request url) and make sure we have
     * something that looks like a valid URL.
     * 
     * @return a valid printer URI to work with
     */
    protected String getPrinterUri() {
    	// Uses the charset field, so it gives the intended result only after loadCharset has run.
    	return getRequestPrinterUri(transport, requestUrl, charset);
    }
    
    /**
     * Takes the printer-uri of the request, or the request URL if there is none, and adds the
     * scheme's default port when no port is given.
     * 
     * @param transport
     * @param url
     * @param charset
     * @return something that looks like an ipp(s)/http(s) URI
     */
    public static String getRequestPrinterUri(IPPTransport transport, UrlParser url, String charset) {
    	PIIItem printerUri[] = null;
    	
		try {
			// Lookup exceptions are ignored. As with a missing attribute or an empty first value,
			// the code then uses the request URL.
			printerUri = transport.getAttributeValue((byte) 1, "printer-uri");
		} catch (PIIException e) { }
		
		// Only the first printer-uri value is used.
		String uri = printerUri == null ? "" : printerUri[0].getFormattedAttributeValue(charset);
		
		if (uri.length() == 0)  {
			uri = url.toString();
		}
	
		return normalizeUri(uri);
    }

    protected static String normalizeUri(String uri) {
    	String scheme = Destination.extractScheme(uri);
    	UrlParser p = new UrlParser(uri);
    	int port = p.getPort();
    	
    	if (port == -1) {
    		port = getDefaultPort(scheme);
    	}
    	
    	
    	// A port of -1 remains only for a scheme getDefaultPort does not know; the port part is
    	// then left out.
    	return  scheme + p.getHost() + ((port == -1) ? "" : ":" + port) + p.getFile();
    }
    
    protected static int getDefaultPort(String scheme) {
        // The scheme strings include "://" to match the form Destination.extractScheme returns as
        // used here. Both https and ipps map to 443.
        if (scheme.equals("http://")) {
        	return 80;
        } else if (scheme.equals("https://")) {
        	return 443;
        } else if (scheme.equals("ipp://")) {
        	return 631;
        } else if (scheme.equals("ipps://")) {
        	return 443;
        }

        return -1;
    } 

    public static Destination findDestination( String printerUri ) {
        // A listener core looks the URI up in ClientReplicator. When nothing is found, promiscuous
        // mode creates a destination for the URI; otherwise the result is null.
        if (AppEnvironment.isListenerCore()) {
        	
        	Destination dest = ClientReplicator.getInstance().findDestination(printerUri);
        	
        	if (dest == null) {
        		if (ServerSettings.getPromiscuousMode()) {
        			Logger.log(Level.FINER, "Destination: " + printerUri + " not found but Promiscuous Mode is enabled.");
        			
        			dest = Destination.createDestination(printerUri);
        			return dest;
        		} else {
        			Logger.log(Level.FINER, "Destination: " + printerUri + " not found and Promiscuous Mode is not enabled.");
        			return null;
        		}
        	} else {
        		return dest;
        	}
        	
        } else {
        	boolean localListenerRun = false;
        	
			try {
				// A missing config key is logged and leaves localListenerRun false. An Error
				// triggers shutdown, and the code then continues with false.
				localListenerRun = ConfigManager.getStore().getBoolean(ConfigSettings.localComm);
			} catch (ConfigKeyException e) {
            	Logger.log(Level.FINER, e.getMessage());
			} catch (Throwable t) {
				AppEnvironment.shutdown(false);
			}
        	
        	Logger.log(Level.FINER, "In IPPOperation.getDestination(), localListenerRun is: " + localListenerRun);
        	
        	// Without local communication the result is always null, whatever the URI.
        	if (localListenerRun) {    
	            Destination dest = DestinationList.getInstance().getDestination(printerUri);
	            
	            // If destination was not found, but we are in promiscuous mode, add it
	            if (dest == null && ServerSettings.getPromiscuousMode()){
	            	dest = Destination.createDestination(printerUri);
	            }
	            
	            return dest;
        	} else {
        		return null;
        	}
        }
    }
    
    /**
     * Returns ["none"] for null or any case of "NONE", and ["basic"] for any case of "Basic". Any
     * other string gives an empty array.
     */
    protected String[] toAuthMethods( String authString ) {
        List<String> list = new ArrayList<>();
        if (authString == null) {
            list.add("none");
        } else if (authString.equalsIgnoreCase("NONE")) {
            list.add("none");
        } else if (authString.equalsIgnoreCase("Basic")) {
            list.add("basic");
        }
        return list.toArray(new String[]{});
    }
    
    protected void addJobAttributes( DocumentInfo documentInfo, int group, IPPTransport response ) throws PIIException{
    	try {
	    	PIIAttribute attribute;
	    	
	        // The printer URI comes from the request's printer-uri, or the request URL when
	        // absent. The same value feeds both job-printer-uri and job-uri.
	        attribute = transport.getAttribute( (byte) 1, "printer-uri" );
	        String printerUri = (attribute == null) ? requestUrl.toString() : attribute.getFirstFormattedAttributeValue( "us-ascii" );
	        if( isAttributeRequested( "job-printer-uri" ) ) {
	            response.setAttributeValue( (byte) 2, group, "job-printer-uri", (byte) 69, printerUri, false );
	        }
	        
			int jobID = documentInfo.jobId;
	        if( isAttributeRequested( "job-uri" ) ) {
	            response.setAttributeValue( (byte) 2, group, "job-uri", (byte) 69, buildJobUriForId( jobID, printerUri ), false );
	        }
	        if( isAttributeRequested( "job-id" ) ) {
	            response.setAttributeValue( (byte) 2, group, "job-id", (byte) 33, PiiUtility.int2ByteArray( jobID ), false );
	        }
	        if( isAttributeRequested( "pon_ptid" ) ) {
	        	response.setAttributeValue( (byte) 2, group, "pon_ptid", (byte) 65, documentInfo.PTID, false );
	        }
	        String jobName = documentInfo.documentName;
	        if( isAttributeRequested( "job-name" ) ) {
	        	response.setAttributeValue( (byte) 2, group, "job-name", (byte) 66, jobName, false );
	        }
	        // either "userEmail" if it exists, otherwise "userUrl"
	        String userInfo = "";
	        // Uses the trimmed e-mail unless it is blank, and then the trimmed userUrl. Both
	        // fields must be non-null, or trim throws.
	        if (documentInfo.userEmail.trim().equalsIgnoreCase("")) {
	        	userInfo = documentInfo.userUrl.trim();
	        } else {
	        	userInfo = documentInfo.userEmail.trim();
	        }
	        if( isAttributeRequested( "job-originating-user-name" ) ) {
	        	
	        	response.setAttributeValue( (byte) 2, group, "job-originating-user-name", (byte) 66, userInfo, false );
	        }
	        
	        String deliverToID = documentInfo.deliverToID.trim();
	        
	        if( isAttributeRequested( "pon-deliver-to-id" ) ) {
	        	response.setAttributeValue( (byte) 2, group, "pon-deliver-to-id", (byte) 66, deliverToID, false );
	        }
	        
	        if( isAttributeRequested( "job-state" ) ) {
	        	// The status byte is sent as a four-byte big-endian integer whose upper three
	        	// bytes are zero.
	        	byte code = documentInfo.getStatusCodeByte();
	        	response.setAttributeValue( (byte) 2, group, "job-state", (byte) 35, new byte[]{0,0,0,code}, false );
	        }
	        
	        if( isAttributeRequested( "job-state-reasons" ) ) {
	            response.setAttributeValue( (byte) 2, group, "job-state-reasons", (byte) 68, documentInfo.getStatusName(), false );
	        }
	        
	        // Converts times to seconds relative to the clock's start time. Example: start at 1000
	        // s and timeReceived 1250 gives time-at-creation 250. Any time before the start gives
	        // 0.
	        int currentTime = (int)(Clock.getInstance().getStartTime() / 1000);
	        
	        int timeAtCreation = (int)documentInfo.timeReceived;
	        if( timeAtCreation < currentTime ) timeAtCreation = 0; else timeAtCreation = timeAtCreation - currentTime;
	        if( isAttributeRequested( "time-at-creation" ) ) {
	            response.setAttributeValue( (byte) 2, group, "time-at-creation", (byte) 33, PiiUtility.int2ByteArray( timeAtCreation ), false );
	        }
	        
	        int timeAtProcessing = (int)documentInfo.timeProcessed;
	        if( timeAtProcessing < currentTime ) timeAtProcessing = 0; else timeAtProcessing = timeAtProcessing - currentTime;
	        if( isAttributeRequested( "time-at-processing" ) ) {
	        	response.setAttributeValue( (byte) 2, group, "time-at-processing", (byte) 33, PiiUtility.int2ByteArray( timeAtProcessing ), false );
	        }
	        
	        // Completed jobs report time-at-completed from timeProcessed, so it equals
	        // time-at-processing.
	        if( documentInfo.isCompleted() ) {
	            int timeAtCompleted = (int)documentInfo.timeProcessed;
	            if( timeAtCompleted < currentTime ) timeAtCompleted = 0; else timeAtCompleted = timeAtCompleted - currentTime;
	            if( isAttributeRequested( "time-at-completed" ) ) {
	            	response.setAttributeValue( (byte) 2, group, "time-at-completed", (byte) 33, PiiUtility.int2ByteArray( timeAtCompleted ), false );
	            }
	        } else {
	            if( isAttributeRequested( "time-at-completed" ) ) {
	                // For a job that is not completed, the attribute is sent with tag 19 and an
	                // empty value.
	                response.setAttributeValue( (byte) 2, group, "time-at-completed", (byte) 19, "", false );
	            }
	        }
	        
	        if( isAttributeRequested( "job-printer-up-time" ) ) {
	        	// Sends the up time in seconds, capped by getPrinterUpTime.
	        	response.setAttributeValue( (byte) 2, group, "job-printer-up-time", (byte) 33, PiiUtility.int2ByteArray( getPrinterUpTime() ), false );
	        }
	        
	        if( isAttributeRequested( "copies" ) ) {
	            response.setAttributeValue( (byte) 2, group, "copies", (byte) 33,
	            		PiiUtility.int2ByteArray(documentInfo.copiesRequested), false );
	        }
	        
	        if( isAttributeRequested( "finishings" ) ) {
	            response.setAttributeValue( (byte) 2, group, "finishings", (byte) 35, PiiUtility.int2ByteArray( documentInfo.finishing ), false );
	        }
	        
	        // From media through sides, the calls use the setAttributeValue overload without the
	        // group index.
	        if (isAttributeRequested("media")) {
	            response.setAttributeValue( (byte) 2, "media", (byte) 68, documentInfo.media, false );
	        }
	        
	        if ( isAttributeRequested( "orientation-requested" ) ) {
	        	response.setAttributeValue( (byte) 2, "orientation-requested", (byte) 35, PiiUtility.int2ByteArray(documentInfo.orientation), false);
	        }
	        
	        if ( isAttributeRequested( "output-bin" ) ) {
	        	response.setAttributeValue( (byte) 2, "output-bin", (byte) 68, documentInfo.outputBin, false);
	        }
	        
	        if ( isAttributeRequested( "print-quality" ) ) {
	        	response.setAttributeValue( (byte) 2, "print-quality", (byte) 35, PiiUtility.int2ByteArray(documentInfo.printQuality), false);
	        }
	        
	        if ( isAttributeRequested( "printer-resolution" ) ) {
        		response.setAttributeValue( (byte) 2, "printer-resolution", (byte) 50, PiiUtility.formatIPPResolutionString(documentInfo.printerResolution), false);
	        }
	        
	        if( isAttributeRequested( "sides" ) ){
	            response.setAttributeValue( (byte) 2, "sides", (byte) 68, documentInfo.sides, false );
	        }
	        
	        // Each requested extension is sent with tag 65. Values of names that
	        // DocumentInfo.isSecretKey flags are replaced by "<suppressed>".
	        for (Iterator<String> it = documentInfo.getExtensionNames(); it.hasNext(); ) {
	        	String extName = it.next();
	        	if (isAttributeRequested(extName)) {
	        		 response.setAttributeValue((byte) 2, group, extName, 
	        				 (byte) 65, 
	        				 (DocumentInfo.isSecretKey(extName) ? "<suppressed>" : documentInfo.getExtension(extName)), false );
	        	}
	        }
    	} catch (PIIException e) {
        	Logger.log(Level.FINER, "Caught PIIException: " + e.getMessage());
    		// Rethrows with the same message, so processRequest's suffix mapping still applies.
    		throw new PIIException(e.getMessage());
    	}
    }
    
    protected static short getStatusForCode(String code) {
    	// Maps null to 1284 and "0" to 0, and each of the two listed codes to its own status. Any
    	// other string gives 1028.
    	if (code == null) return 1284;
    	else if (code.equals("0")) return 0;
    	else if (code.equals("FCS9990")) return 1031;
    	else if (code.equals("FCS9999")) return 1027;
    	else return 1028;
    }
    
    protected static String toDuplexValue( DUPLEXING_TYPE d ) {
    	// NOT_MANAGED and both single-sided settings give "one-sided", and both double-sided
    	// settings give "two-sided-long-edge". A value the switch does not list also falls back to
    	// "one-sided".
    	switch( d ) {
    		case NOT_MANAGED :
    		case DEFAULT_TO_SINGLE_SIDED :
    		case SINGLE_SIDED_ONLY :
    			return "one-sided";
    			
    		case DEFAULT_TO_DOUBLE_SIDED :
    		case DOUBLE_SIDED_ONLY :
    			return "two-sided-long-edge";
    	}
    	return "one-sided";
    }
    
    protected static List<String> toSupportedDuplexValues( DUPLEXING_TYPE d ) {
    	// The two DEFAULT_TO settings advertise both values, while the ONLY settings and
    	// NOT_MANAGED advertise one. Unlisted values get "one-sided".
    	List<String> list = new ArrayList<>();
    	
    	switch( d ) {
    		case NOT_MANAGED :
    		case SINGLE_SIDED_ONLY :
    			list.add( "one-sided" );
    			break;
    			
    		case DEFAULT_TO_SINGLE_SIDED :
    		case DEFAULT_TO_DOUBLE_SIDED :
    			list.add( "one-sided" );
    			list.add( "two-sided-long-edge" );
    			break;
    			
    		case DOUBLE_SIDED_ONLY :
    			list.add( "two-sided-long-edge" );
    			break;
    			
    		default :
    			list.add( "one-sided" );
    			break;
    	}
		return list;
    }
    
    protected String getAuthorization() {
    	// Returns null when there are no headers. The key lookup is exact and follows the map's
    	// own key rules.
    	return (headers == null) ? null : headers.get( "Authorization" );
    }
    
    /**
     * Checks to see if the job directory exists and is writable.  The check is retried
     * several times before saying we can't use it.
     * @param jobRootDir the jobs root directory
     * @return true if directory exists and is writable
     */
    protected static boolean ensureJobDirectory( String jobRootDir ) {
    	
    	/*
    	 * Ensuring file writability can be costly, therefore, a positive result
    	 * is cached as a static for 5 seconds after the check.
    	 */
    	if (!writableCached || (System.currentTimeMillis() - lastCheckTime) > 5000L) {
    		
    		// A null or empty path is recorded as not writable without touching the file system.
    		if (jobRootDir == null || jobRootDir.length() == 0) {
    			Logger.log(Level.CONFIG, "Print job directory is undefined.");
    			writableCached = false;
    	    	return writableCached;
    		} else {
            	// Makes up to 100 attempts 50 ms apart, so a directory that never becomes usable
            	// delays the caller by about five seconds. lastCheckTime is reset on every
            	// attempt, and only a writable result leaves early.
            	for (int i=0; i<100; i++) {
            		lastCheckTime = System.currentTimeMillis();
            		
                    File fJobRootDir = new File(jobRootDir);
                    
                	if (fJobRootDir.exists()) {
	                    if (fJobRootDir.isDirectory()) {
	                    	if (fJobRootDir.canWrite()) {
	                    		Logger.log(Level.FINER, "Print job directory " + jobRootDir + " exists and appears to be usable (read-write permissions seem OK).");
	                        	writableCached = true;
	            		    	return writableCached;
	            			} else {
	            				Logger.log(Level.CONFIG, "Print job directory " + jobRootDir + " is read-only but read-write permissions are required.");
	                        	writableCached = false;
	            			}
	                    	
	                    } else {
                        	Logger.log(Level.FINE, "Print job directory " + jobRootDir + " exists but appears to be a file?!");
                        	writableCached = false;
	                    }
                    	
                	} else {
                    	Logger.log(Level.CONFIG, "Print job directory " + jobRootDir + " does not exist or permission to access it was denied.");
                    	writableCached = false;
                	}
                	
                	// small delay between directory checks
                	if (i < 99) {
                    	// No sleep follows the last attempt. An interrupt only cuts the current
                    	// wait short.
                    	try {
            				Thread.sleep(50);
            			} catch (InterruptedException e0) { }
                	}
                	
            	}
    		}
    	} 
    	// Returns the cached true while it is within its 5000 ms window. Otherwise it returns the
    	// result of the check just made.
    	return writableCached;
    }
    
    protected static boolean createJobDirectory( String jobRootDir ) {	
		
		try {
			
			// Tries the cached check first. Directory creation is attempted only when that check
			// has failed, and a failed check has already waited through its retries.
			boolean success = ensureJobDirectory(jobRootDir);
			if (success) return true;
			
	    	File fJobRootDir = new File( jobRootDir );
	    	
	    	for( int ii = 0; ii < 3; ii++ ) {
	        	// mkdirs returns false when the directory already exists, so a directory created
	        	// in the meantime is still counted as a failed attempt here. A success does not
	        	// update the writable cache.
	        	if( fJobRootDir.mkdirs() ) {
					Logger.log(Level.CONFIG, "Attempt to create print job file directory: " + jobRootDir + " appears to have succeeded.");
		        	return true;
	        	} else {
					Logger.log(Level.CONFIG, "Attempt to create print job file directory: " + jobRootDir + " on attempt " + (ii+1) + " of " + 3 + " appears to have FAILED.");
	        	}
	        	
	        	// The code requests a garbage collection and waits 100 ms between the three
	        	// creation attempts.
	        	System.gc();
	        	
	        	try {
					Thread.sleep(100);
				} catch (InterruptedException e) { }
	        }
			
	    } catch (Exception e) {
			// Any Exception, including one from ensureJobDirectory, is logged and gives false.
			Logger.log(Level.CONFIG, "While attempting to check print job file directory: " + jobRootDir + ", caught exception: " + e.getClass() + " - " + e.getMessage());
			return false;
		}
	    
	    return false;
    }
    
    /**
     * Reads "pon-attr-encryption" from group 1 using the request charset. A missing attribute, a
     * non-numeric value or an AttributeGroupException all give 0.
     */
    protected short getEncryptionType() {
		short encryptionType = 0;
		PIIItem[] encryptionValue = null;
		try {
			encryptionValue = transport.getAttributeValue((byte) 1,
	                "pon-attr-encryption");
			if (encryptionValue == null) {
				encryptionType = 0;
			} else {
				String encryptionStr = encryptionValue[0].getFormattedAttributeValue(charset);
				try {
					encryptionType = Short.parseShort(encryptionStr);
				} catch (NumberFormatException nfe) {
					encryptionType = 0;
				}
			}
		} catch (AttributeGroupException e) { }
		
		return encryptionType;
	}
    
    /**
     * Returns the path of the request URI without its leading "/".
     * 
     * @param requestUri the URI as it was passed to us
     * @return the path of the URI
     * @throws PIIException in case of parsing or other processing problems
     */
    public static String getRequestPath(String requestUri) throws PIIException {
    	String path = "";
    	
    	try {
    		path = (new UrlParser(requestUri)).getPath();
    		if( path.charAt( 0 ) == '/' ) { path = path.substring( 1 ); }
    		return path;
    	} catch (Exception e) {
        	Logger.log(Level.FINER, "Malformed URL: " + requestUri);
        	throw new PIIException("Malformed URL in request: IPPERR_BAD_REQUEST");
    	}
    }
    
    
    /**
     * Decode the attribute value depending on the encryption type.
     * 
     * @param encryptionType
     * @param val
     * @return the decoded value
     */
    protected static String decodeAttributeValue(short encryptionType, String val) {
    	
    	// The checks run in order and the first match wins. Type 0 returns the value unchanged.
    	// Type 3 is decrypted only on a director core. Any other unmatched type returns the value
    	// as given.
    	if (encryptionType == 0) {
    		return val;
    	} else if (CipherKeySizes.isBlockCodecType(encryptionType)) {
			ConfigBlockCodec codec = new ConfigBlockCodec();
			// Uses the platform default charset for both getBytes and new String.
			byte[] ret = codec.decode(val.getBytes());
			return new String (ret);
		} else if (CipherKeySizes.isHexCipherType(encryptionType)) {
			val = CryptoUtil.decryptStringSafe(new HexCodec(val).toString());
		} else if (encryptionType == 3) {
			if (AppEnvironment.isDirectorCore()) {
				val = EncryptionHelper.decrypt(val);
			}
		}
		
		return val;
    }    
    
      /**
     * Obtain the next job number to be used, which generally means returning
     * the current number and updating.  The job ID offset of this core is taken
     * into account when checking that the number is not in use.
     * 
     * @return the next job id to be used
     */
    public static synchronized int nextJobId() {
    	
    	// This method is synchronized, so concurrent callers cannot read and store the same
    	// counter value. Any Throwable, including a parse failure in findUniqueJobId, is logged
    	// and yields 1 without updating the counter.
    	try {
    	
	    	int nextJobId = ConfigManager.getStore().getInt(ConfigSettings.nextJobID);
	   
			// Clamps the stored counter to 1..9999999. A stored 10000000 or 0 restarts at 1.
			if (nextJobId > 9999999 || nextJobId < 1)
				nextJobId = 1;
			
			nextJobId = findUniqueJobId(nextJobId);
			
			// Stores the next candidate. This can become 10000000, which the clamp above resets on
			// the following call.
			ConfigManager.getStore().setInt(ConfigSettings.nextJobID, nextJobId+1);
			
	        return nextJobId;
    	} catch (Throwable t) {
    		Logger.log(Level.SEVERE, "Unable to process job ID counter... assigning job ID: 1");
    		return 1;
    	}
    }
    
    /**
     * Finds the first job ID, starting at the given one, for which no job exists
     * (stored as the ID followed by the job ID offset); wraps around below 9999999.
     * @param origJobId
     */
    private static int findUniqueJobId(int origJobId) {
    	
    	// Tries at most 9999998 candidates, because tries starts at 1 and the test is strict.
    	int tries = 1;
    	int nextJobId = origJobId;
    	
    	JobManager jobManager = PJAFileWriterLocator.getPJAFileWriter();
    	
    	while (tries++ < 9999999) {
    		// Example: candidate 42 with offset "1" looks up job 421; with offset "0" it looks up
    		// 420. A long listener ID can make the text too large for an int, and parseInt then
    		// throws.
    		DocumentInfo docInfo = jobManager.getJob(new JobIdQuery(Integer.parseInt(nextJobId + getJobIdOffset())));
    		
    		if (docInfo == null) {
    			return nextJobId;   // we found a unique ID
    		}
    		
    		// Wraps at 9999999 itself, so the search never returns that number after incrementing.
    		nextJobId++;  // Ensure we aren't overflowing the job id range
    		if (nextJobId >= 9999999) {
    			nextJobId = 1;
    		}
    	}
    	
    	Logger.log(Level.WARNING, "Unable to find unique job ID for incoming job, resetting to: 1"); 
    	return 1;
    }
    
    protected short toPrinterCode(String printer) {
        // A null name gives the default code. To get a stored code, the name must first pass
        // containsValue, which is exact; only then does the case-insensitive loop return its key.
        if (printer == null) {
            return DocumentInfo.DEFAULT_PRINTER_CODE;
        } else {
            if (DocumentInfo.PRINTER_CODES.containsValue( printer )) {
                for( Short code : DocumentInfo.PRINTER_CODES.keySet()) {
                    if( printer.equalsIgnoreCase( DocumentInfo.PRINTER_CODES.get(code) ) ) {
                        return code;
                    }
                }
            }

            // The unmatched code covers every non-null name that fails the exact containsValue
            // check or matches no entry.
            return DocumentInfo.UNMATCHED_PRINTER_CODE;
        }
    }
    
    protected int getPrinterUpTime() {
        // Converts milliseconds to seconds and caps the result at Integer.MAX_VALUE, so the cast
        // to int cannot wrap.
        return (int)Math.min(Clock.getInstance().getUpTime() / 1000, Integer.MAX_VALUE);
    }
    
    /**
     * A null input throws. The pattern removes every NUL character, not just trailing ones.
     */
    protected String stripNulls( String input ) {
    	// The expression \0 is an octal escape which matches a null character in a Java regular expression.
    	return input.replaceAll("\0", "");
    }
    
    protected static String toIppScheme( String s ) {
    	if( s.startsWith( "http:" ) ) return "ipp:" + s.substring( 5 );
    	if( s.startsWith( "https:" ) ) return "ipps:" + s.substring( 6 );
    	return s;
    }
    
    
    protected String buildJobUriForId(int id, String printerUri) {
    	return buildJobUri(Integer.toString(id), printerUri);
    }
    
    protected String buildJobUri( String jobId, String printerUri ) {
    	// drop the scheme of the printer URI and build an ipp:// job URI from the rest
    	String host = printerUri;
    	if( printerUri.indexOf("://") > -1) host = printerUri.substring( printerUri.indexOf( "://" ) + 3 );
    	return "ipp://" + host + "/job-" + jobId;
    }
    
    
    /**
     * Logs the job id at INFO, the document and user details at FINE, and the compression and
     * encryption types only at FINER.
     */
    protected void logReceivedJob( DocumentInfo documentInfo ) {
        Logger.log(Level.INFO, "Successfully received job: " + documentInfo.jobId);
        Logger.log(Level.FINE, "   printer name: " + documentInfo.sollavikID);
        Logger.log(Level.FINE, "   document name: " + documentInfo.documentName);
        Logger.log(Level.FINE, "   document size: " + documentInfo.fileSize);
        Logger.log(Level.FINE, "   document pages: " + documentInfo.pages);
        Logger.log(Level.FINE, "   user IP: " + documentInfo.userUrl);
        Logger.log(Level.FINE, "   user Email: " + documentInfo.userEmail);
        Logger.log(Level.FINE, "   Transaction ID: " + documentInfo.PTID);
        
        Logger.log(Level.FINER, "   Compression type: " + documentInfo.compressionType);
        Logger.log(Level.FINER, "   Encryption type: " + documentInfo.encryptionType);
    }
    
    /**
     * Covers ids 0 to 27. Any other id, including a negative one, gives "unknown code", so the
     * initial "unknown" is never returned.
     */
    public static String getOperationName(short id) {
    	
    	String name = "unknown";
    	
    	switch (id) {
    		case 0: name = "IPPOP_RESERVED1"; break;
    		case 1: name = "IPPOP_RESERVED2"; break;
    		case 2: name = "IPPOP_PRINT_JOB"; break;
    		case 3: name = "IPPOP_PRINT_URI"; break;
    		case 4: name = "IPPOP_VALIDATE_JOB"; break;
    		case 5: name = "IPPOP_CREATE_JOB"; break;
    		case 6: name = "IPPOP_SEND_DOCUMENT"; break;
    		case 7: name = "IPPOP_SEND_URI"; break;
    		case 8: name = "IPPOP_CANCEL_JOB"; break;
    		case 9: name = "IPPOP_GET_JOB_ATTRS"; break;
    		case 10: name = "IPPOP_GET_JOBS"; break;
    		case 11: name = "IPPOP_GET_PRINTER_ATTRIBUTES"; break;
    		case 12: name = "IPPOP_HOLD_JOB"; break;
    		case 13: name = "IPPOP_RELEASE_JOB"; break;
    		case 14: name = "IPPOP_RESTART_JOB"; break;
    		case 15: name = "IPPOP_RESERVED_FUTURE1"; break;
    		case 16: name = "IPPOP_PAUSE_PRINTER"; break;
    		case 17: name = "IPPOP_RESUME_PRINTER"; break;
    		case 18: name = "IPPOP_PURGE_JOBS"; break;
    		case 19: name = "IPPOP_SET_PRINTER_ATTRS"; break;
    		case 20: name = "IPPOP_SET_JOB_ATTRS"; break;
    		case 21: name = "IPPOP_GET_PRINTER_SUPPORTED_VALUES"; break;
    		case 22: name = "IPPOP_CREATE_PRINTER_SUBSCRIPTION"; break;
    		case 23: name = "IPPOP_CREATE_JOB_SUBSCRIPTION"; break;
    		case 24: name = "IPPOP_GET_SUBSCRIPTION_ATTRS"; break;
    		case 25: name = "IPPOP_GET_SUBSCRIPTIONS"; break;
    		case 26: name = "IPPOP_RENEW_SUBSCRIPTION"; break;
    		case 27: name = "IPPOP_CANCEL_SUBSCRIPTION"; break;
    		default: name = "unknown code"; break;
    	}
    	
    	return name;
    }
    
}
