/*
 * Decodes the body of an IPP request carried in a Netty HTTP request into two stored attributes:
 * the raw header and attribute bytes under "ipp_request", and the document bytes that follow them
 * under "ipp_request_data". A body that is not chunked is parsed at once by the constructor. A
 * chunked body is fed in pieces through offer, which appends each piece to undecodedBuffer and
 * reruns the same resumable state machine. That machine walks the version, operation id, request
 * id, attribute groups and name/value pairs, and keeps currentStatus, neededBytes and the partial
 * field arrays in fields, so a field cut by a chunk boundary is finished on the next call. Once
 * the end-of-attributes tag is seen, the remaining bytes are streamed to a temporary file that
 * becomes the content of a DiskAttribute when the last chunk arrives; callers read results through
 * getBodyHttpData and release everything with destroy.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pii.PIISimpleItem;
import com.sollavik.focus.common.pii.PiiUtility;
import com.sollavik.focus.common.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.multipart.Attribute;
import org.jboss.netty.handler.codec.http.multipart.DiskAttribute;
import org.jboss.netty.handler.codec.http.multipart.HttpDataFactory;
import org.jboss.netty.handler.codec.http.multipart.InterfaceHttpData;
import org.jboss.netty.util.internal.CaseIgnoringComparator;

/**
 * Each instance holds the decoding state of a single request across calls, so one decoder must not
 * be shared between requests; the expected order is construct, offer chunks if the request is
 * chunked, read with getBodyHttpData, then destroy.
 */
public class IppRequestDecoder4 {
		
	/**
	 * Factory used to create InterfaceHttpData
	 */
	private final HttpDataFactory dataFactory;
	
	/**
	 * Request to decode
	 */
	private final HttpRequest request;
	
	/**
	 * Does the request have an associated body to decode?
	 */
	private boolean hasBody;
	
	/**
	 * Has the last chunk already been received
	 */
	private boolean complete;

	/**
      * HttpDatas from Body
     */
    private final List<InterfaceHttpData> bodyHttpDatas = new ArrayList<InterfaceHttpData>();
	
    /**
     * HttpDatas as Map from Body
     */
    private final Map<String, List<InterfaceHttpData>> bodyHttpDatasByName = new TreeMap<String, List<InterfaceHttpData>>(CaseIgnoringComparator.INSTANCE);
	
   /**
    * The current channelBuffer
   */
   private ChannelBuffer undecodedBuffer;
    
   /**
    * Current decoding status
    */
   private DecodeStatus currentStatus = DecodeStatus.NOTSTARTED;

   /**
    * The current Attribute that is currently in decode process
   */
   private Attribute currentAttribute;
	
   /**
     * The temporary file for data.  
    */
   private File tempFile;
   
   /**
    * The output stream we will use to store data temporarily.
   */
   private OutputStream tempOutputStream;
   
   /**
    * Minimum number of readable bytes the parse loop needs before it runs another step; each state
    * sets it to the size of the next field, and it persists between offer calls so a cut field
    * waits until enough bytes arrive.
    */
   private int neededBytes = 1;
   /**
    * The three header fields are copied into these fixed arrays, sized 2, 2 and 4 bytes, before
    * being logged; only the operation id is converted and kept.
    */
   private byte[] versionBytes = new byte[2];
   private byte[] operationIdBytes = new byte[2];
   private byte[] requestIdBytes = new byte[4];
   /**
    * Last group delimiter seen; it is 0 before the first group and is reset to 0 at the end tag,
    * and a value tag arriving while it is 0 is treated as a malformed stream.
    */
   private byte attributeGroupTag;
   /**
    * Value tag of the attribute being read; STARTATTRIBUTEGROUP and STARTATTRIBUTE compare the
    * next tag byte with it to tell whether the same tag continues or a new one starts.
    */
   private byte valueTag;
   /**
    * Length arrays are four bytes with the two wire bytes copied into positions 2 and 3, so the
    * upper two bytes stay zero when PiiUtility.byteArray2int combines them into an int.
    */
   private byte[] nameLengthBytes;
   private byte[] attributeNameBytes;
   private byte[] valueLengthBytes;
   private byte[] attributeValueBytes;
   /**
    * Set from the two operation id bytes and used only to choose the debug messages printed for
    * print-job and get-printer-attributes operations.
    */
   private int operationId;
   
   /**
    * Name of the most recent attribute; a zero-length name on the wire leaves it unchanged, so an
    * additional value is checked against the previous name, for example when looking for
    * "attribute-charset".
    */
   private String attributeName;
   /**
    * Charset used only to format attribute values for log output; it is replaced by the value of
    * an "attribute-charset" attribute when one is decoded.
    */
   private String charset = "utf-8";  // default value
   
   /**
    * Gates every System.out trace in the class; logging through Logger happens regardless of this
    * flag.
    */
   boolean debug = false;
   
	/**
	 * @param factory 
	 *            the HttpDataFactory to be used when using File to create Attribute
	 * @param request 
	 *            the request to be decoded
	 */
	public IppRequestDecoder4(HttpDataFactory factory, HttpRequest request) throws ErrorDataDecoderException, IncompatibleDataDecoderException {
				
		    // Both arguments are checked before anything else, so a null fails fast with the
		    // argument name as the message.
		    if (factory == null) {
		        throw new NullPointerException("factory");
		    }
		    if (request == null) {
		        throw new NullPointerException("request");
		    }
		
		    this.request = request;
		    HttpMethod method = request.getMethod();
		    // Only these three methods are treated as carrying a body; any other method ends
		    // construction with IncompatibleDataDecoderException further down.
		    if (method.equals(HttpMethod.POST) || method.equals(HttpMethod.PUT) || method.equals(HttpMethod.PATCH)) {
		        hasBody = true;
		    }
		    
		    dataFactory = factory;
		    if (!hasBody) {
		        throw new IncompatibleDataDecoderException("No Body to decode");
		    }
		    // A request that is not chunked already holds its whole body, so complete is set
		    // before parsing and the first parse runs straight through to EPILOGUE; a chunked
		    // request parses nothing until offer is called.
		    if (!this.request.isChunked()) {
		        undecodedBuffer = this.request.getContent();
		        complete = true;
		        parseBody();
		    }
	}		

    /**
     * Lookup is case-insensitive because bodyHttpDatasByName uses CaseIgnoringComparator, so
     * "IPP_REQUEST" finds "ipp_request"; when several entries share a name, the first one added is
     * returned, and an unknown name gives null.
     */
    public InterfaceHttpData getBodyHttpData(String name) throws NotEnoughDataDecoderException {
        // Results are refused until the last chunk has been seen; complete is set in offer before
        // the final parse runs, so it is true once that offer call returns.
        if (!complete) {
            throw new NotEnoughDataDecoderException();
        }
        List<InterfaceHttpData> list = bodyHttpDatasByName.get(name);
        if (list != null) {
            return list.get(0);
        }
        return null;
    }

	/**
     * Must be called when all data are feed or not.
     */
    public void destroy() {
    	// The factory releases what it created for this request first; the loop below then handles
    	// attributes in the decoder's own list, including the DiskAttribute that the factory did
    	// not create.
    	dataFactory.cleanRequestHttpDatas(request);     
        
    	
        // Only attributes backed by a file need work, so in-memory ones are skipped and the rest
        // go to cleanFileForAttribute, which closes them and deletes their file on another thread.
        for (InterfaceHttpData data: bodyHttpDatas) {
        	if(data instanceof Attribute) {
        		Attribute attribute = (Attribute)data;
        		
        		if ( debug ) System.out.println("Checking attribute with name: " + attribute.getName() );
        		
        		if ( attribute.isInMemory() ) {
        			// Do nothing
        			if ( debug ) System.out.println( "This attribute is in memory, so no file to clean up!" );
	        	} else {
	        		cleanFileForAttribute( attribute );
	        	}
        	}
        	
        }
        
        // An attribute still being filled has not yet been added to bodyHttpDatas, for example
        // when destroy is called before the last chunk, so it is checked separately here.
        if ( currentAttribute != null ) {
        	Attribute attribute = currentAttribute;
        	if ( debug ) System.out.println( "Checking attribute with name: " + attribute.getName() );
    		
    		if ( attribute.isInMemory() ) {
    			// Do nothing
    			if ( debug ) System.out.println( "This attribute is in memory, so no file to clean up!" );
        	} else {
        		cleanFileForAttribute( attribute );
        	}       	
        }
        
    	// The temporary document file is handled last; cleanUpTempFile closes the stream if it is
    	// still set and deletes the file.
    	cleanUpTempFile();
    }

    /**
     * Create a new OutputStream of the given File.  Keep trying until successful or 10 failed attempts have occurred,
     * pausing briefly after every failed attempt.
     */
    private OutputStream createOutputStream( File outputFile ) throws FileNotFoundException {
    	
    	// Output goes through a 32768-byte buffer, so small slices are grouped before they reach
    	// the file.
    	BufferedOutputStream outputStream = null;
		// Up to 10 attempts; each failure is logged at FINER with its exception class and message,
		// and the exception is not rethrown inside the loop.
		for ( int i = 0; i < 10 && outputStream == null; i++ ) {
			try {
				outputStream = new BufferedOutputStream( new FileOutputStream( outputFile ), 32768 );
			}
			catch ( Exception e ) {
				Logger.log( Level.FINER, "While attempting to create temporary file output stream, caught Exception: " + e.getClass().getName() + " - " + e.getMessage() );
			}
			
			// Leaving as soon as a stream exists skips the one-second pause, so the normal case
			// costs no delay.
			if ( outputStream != null ) {
				break;
			}
			
			try {
				// One second between attempts gives a worst case of about ten seconds before the
				// last attempt below; an interrupt during the pause is caught and the loop goes
				// on.
				Thread.sleep( 1000 );
			}
			catch ( InterruptedException ex ) {
			}
		}
		
		// If all 10 attempts have failed, try one more time.  If that fails, the exception is passed to the caller.
		if ( outputStream == null ) outputStream = new BufferedOutputStream( new FileOutputStream( outputFile ), 32768 );

		// When this returns, the stream is non-null, because the last attempt either succeeds or
		// throws FileNotFoundException to the caller.
		return outputStream;
    }
	
	/**
	 * Parse the body using direct access to the buffer's backing array.
	 * 
	 * Falls back to parseBodyStandard() when the buffer has no backing array.
	 */
	private void parseBodyAttributes() throws ErrorDataDecoderException {

    	// IppBuffer exposes array, position and limitIndex for direct indexing; if it cannot be
    	// built the standard path runs instead, and because the state lives in fields that path
    	// resumes wherever this one stopped.
    	IppBuffer ippBuffer = null;
		try {
			ippBuffer = new IppBuffer( undecodedBuffer );
		} catch ( Exception e1 ) {	// SeekAheadNoBackArrayException, thrown sneakily by IppBuffer
			// Now, fallback to data buffer model!
        	parseBodyStandard();
        	return;
		}
		        
        // previousReaderIndex marks the first byte not yet handed to an attribute, position marks
        // how far parsing has got in buffer-index terms, and finalReaderIndex is the end of the
        // next slice to hand over.
        int previousReaderIndex = undecodedBuffer.readerIndex();
        int position = previousReaderIndex;	// keep track of offset from starting point.
        int finalReaderIndex = previousReaderIndex;
                
        // Only the first parse call starts the state machine; it expects the 2 version bytes first
        // and creates the "ipp_request" attribute that will receive the header and attribute
        // bytes.
        if ( currentStatus == DecodeStatus.NOTSTARTED ) {
        	currentStatus = DecodeStatus.VERSION;
        	neededBytes = 2;
        	
        	if ( currentAttribute == null ) {
        		currentAttribute = dataFactory.createAttribute(request, "ipp_request");
        	}
        }
          
        boolean keepGoing = true;
        try {
            // The loop runs only while at least neededBytes remain, so a state that lacks data
            // sets neededBytes and the loop ends, leaving the unread bytes for the next chunk.
            while ( ippBuffer.limitIndex - ippBuffer.position >= neededBytes && keepGoing ) {

                switch ( currentStatus ) {
                	case VERSION:
                		// This inner check repeats the loop condition for the field's own size;
                		// the else branch only restates how many bytes the field needs.
                		if ( ippBuffer.limitIndex - ippBuffer.position >= 2 ) {
                			System.arraycopy( ippBuffer.array, ippBuffer.position, versionBytes, 0, 2 );
                			ippBuffer.position += 2;
                			
                			position += 2;
                			
                			// Version bytes are logged as hex pairs, such as "01 01", and are not
                			// otherwise checked.
                			String logText = String.format( "Got ipp version bytes: %1$02X %2$02X\n", versionBytes[0], versionBytes[1] );
                			Logger.log( Level.FINER, logText );
                			if ( debug ) {
                				System.out.println( "-----" );
                				System.out.printf( logText );
                			}
                			currentStatus = DecodeStatus.OPERATIONID;
                			neededBytes = 2;
                		} else {
                			neededBytes = 2;
                		}
                	break;
                	case OPERATIONID:
                		if ( ippBuffer.limitIndex - ippBuffer.position >= 2 ) {
                			System.arraycopy( ippBuffer.array, ippBuffer.position, operationIdBytes, 0, 2 );
                			ippBuffer.position += 2;
                			
                			position += 2;
                			
                			String logText = String.format( "Got operation id bytes: %1$02X %2$02X\n", operationIdBytes[0], operationIdBytes[1] );
                			Logger.log( Level.FINER, logText );
                			if ( debug ) { 
                				System.out.printf( logText );
                			}
                			
                			// Padding with two zero bytes builds a four-byte array, so bytes 0x00
                			// 0x0B give 0x000B, which the debug output labels
                			// get-printer-attributes, and 0x00 0x02 gives 0x0002, labelled
                			// print-job.
                			operationId = PiiUtility.byteArray2int( new byte[] { 0, 0, operationIdBytes[0], operationIdBytes[1]} );
                			
                			if ( operationId == 0x0002 ) {
                				if ( debug ) System.out.println( "Operation is IPP_PRINT_JOB" );
                			} else if ( operationId == 0x000B ) {
                				if ( debug ) System.out.println( "Operation is IPP_GET_PRINTER_ATTRIBUTES" );
                			}
                			
                			currentStatus = DecodeStatus.REQUESTID;
                			neededBytes = 4;
                		} else {
                			neededBytes = 2;
                		}
                	break;
                	case REQUESTID:
                		if ( ippBuffer.limitIndex - ippBuffer.position >= 4 ) {
                			System.arraycopy( ippBuffer.array, ippBuffer.position, requestIdBytes, 0, 4 );
                			ippBuffer.position += 4;
                			
                			position += 4;
                			
                			// The request id is only converted for logging and is not kept after
                			// this step.
                			String logText = "Got request id: " + PiiUtility.byteArray2int( requestIdBytes );
                			Logger.log( Level.FINER, logText );
                			if ( debug ) System.out.println( logText );
                			
                			currentStatus = DecodeStatus.STARTATTRIBUTEGROUP;
                			neededBytes = 1;
                		} else {
                			neededBytes = 4;
                		}
                	break;
                	case STARTATTRIBUTEGROUP:
                		if ( ippBuffer.limitIndex - ippBuffer.position >= 1 ) {
                			// A single tag byte is read here: 1, 2, 4 and 5 open an attribute
                			// group, 3 ends the attributes, and any other byte is read as the
                			// value tag of the next attribute in the current group, since every
                			// finished value returns to this state.
                			byte b = ippBuffer.array[ ippBuffer.position ];
                			ippBuffer.position++;
                			
                			position++;
                			
                			if ( b == 1 ) {
                				attributeGroupTag = b;
                				currentStatus = DecodeStatus.STARTATTRIBUTE;
                			} else if ( b == 2 ) {
                				attributeGroupTag = b;
                				currentStatus = DecodeStatus.STARTATTRIBUTE;
                			} else if ( b == 3 ) {
                				// end of attributes
                				if ( operationId == 0x0002 ) {
                    				if ( debug ) System.out.println( "End of Attributes for IPP_PRINT_JOB" );
                    			} else if ( operationId == 0x000B ) {
                    				if ( debug ) System.out.println( "End of Attributes for IPP_GET_PRINTER_ATTRIBUTES" );
                    			}
                				
                				attributeGroupTag = 0;
                				currentStatus = DecodeStatus.ENDOFATTRIBUTES;
                			} else if ( b == 4 ) {
                				attributeGroupTag = b;
                				currentStatus = DecodeStatus.STARTATTRIBUTE;
                			} else if ( b == 5 ) {
                				attributeGroupTag = b;
                				currentStatus = DecodeStatus.STARTATTRIBUTE;
                			} else {
                				// Check if we're still working on a valid attribute value...
                				if ( b == valueTag ) { // we have another value
                					currentStatus = DecodeStatus.ATTRIBUTENAMELENGTH;
                				} else {
                					// A value tag before any group delimiter means the data is not
                					// an IPP stream; the catch block below moves the reader index
                					// back to previousReaderIndex before rethrowing.
                					if ( attributeGroupTag == 0 ) { // we haven't seen any attr groups so can't be anything else!
    	                    			attributeGroupTag = 0;
    	                    			String logText = "Expected IPP marker not found in data Stream; parsing cannot continue.  Got unexpected byte value: " + b + " at location: " + position;
    	                    			Logger.log( Level.FINER, logText );
    	                    			throw new ErrorDataDecoderException( "Expected IPP marker not found in data Stream." );
                    				}
                    				
                    				valueTag = b;
                    				currentStatus = DecodeStatus.ATTRIBUTENAMELENGTH;
                				}
                			}
                			
                			// Whatever the tag decided, the next state begins with a one-byte
                			// read, so one readable byte is enough to go on.
                			neededBytes = 1;
                		} else {
                			neededBytes = 1;
                		}
                	break;
                	case STARTATTRIBUTE:
                		if ( ippBuffer.limitIndex - ippBuffer.position >= 1 ) {
                			// This state is entered only right after a group delimiter, so the
                			// byte is normally the first attribute's value tag; a 2 here instead
                			// clears valueTag and goes back to read another delimiter.
                			byte b = ippBuffer.array[ ippBuffer.position ];
                			ippBuffer.position++;
                			
                			position++;
                			
                			if ( b == 2 ) {
                				valueTag = 0;
                				currentStatus = DecodeStatus.STARTATTRIBUTEGROUP;
                			} else if ( b == valueTag ) {
                				// We are still working on a valid attribute value.
                				currentStatus = DecodeStatus.ATTRIBUTENAMELENGTH;
                			} else {
                				// Now we have a completely new attribute value.
                				valueTag = b;
                				currentStatus = DecodeStatus.ATTRIBUTENAMELENGTH;
                			}
                			
                			neededBytes = 1;
                		} else {
                			neededBytes = 1;
                		}
                	break;
                	case ATTRIBUTENAMELENGTH:
                		if ( ippBuffer.limitIndex - ippBuffer.position >= 2 ) {
                			                			                			
                			// A fresh zeroed array is made for each name length, so no bytes from
                			// the previous attribute's length can leak into positions 0 and 1.
                			nameLengthBytes = new byte[4];
                			
                			System.arraycopy( ippBuffer.array, ippBuffer.position, nameLengthBytes, 2, 2 );
                			ippBuffer.position += 2;
                			
                			position += 2;
                			                			                			                			
                			currentStatus = DecodeStatus.ATTRIBUTENAME;
                			// Only one byte is required to enter ATTRIBUTENAME, which works out
                			// the full name length itself and raises neededBytes if the name is
                			// not yet fully buffered.
                			neededBytes = 1;
                		} else {
                			neededBytes = 2;
                		}
                	break;
                	case ATTRIBUTENAME:
                		
                		// The length is recomputed from nameLengthBytes each time this state runs,
                		// so a name cut by a chunk boundary is measured again when the next chunk
                		// arrives.
                		int nameLength = PiiUtility.byteArray2int( nameLengthBytes );
                		if ( nameLength > 50 ) {
                			if ( debug ) System.out.println( "Got a long attribute name, length: " + nameLength );
                		}
                		
                		// Now we know the length of this attribute name.  See if we have that many bytes to read!                		
                		if ( ippBuffer.limitIndex - ippBuffer.position >= nameLength ) {                			                			                			
                            
                			String logText = "attribute name length: " + nameLength;
            				Logger.log( Level.FINER, logText );
            				if ( debug ) System.out.println( logText );
                			
                			// A zero length, as from the bytes 0x00 0x00, marks an additional
                			// value of the previous attribute, so no bytes are read and
                			// attributeName keeps its earlier value.
                			if ( nameLength > 0 ) {
                				attributeNameBytes = new byte[ nameLength ];
                				
                				System.arraycopy( ippBuffer.array, ippBuffer.position, attributeNameBytes, 0, nameLength );                				
                				// The name is decoded with the platform default charset, not with
                				// the charset field.
                				attributeName = new String( attributeNameBytes );
                				
                				String logText2 = "attribute name: " + attributeName;
                				Logger.log( Level.FINER, logText2 );
                				if ( debug ) System.out.println( logText2 );
                				
                				ippBuffer.position += nameLength;
                				position += nameLength;
                			}
                			
                			currentStatus = DecodeStatus.ATTRIBUTEVALUELENGTH;
                			neededBytes = 2;
                		} else {
                			// Raising neededBytes to the full name length stops the loop until the
                			// whole name is readable; position is not advanced, so the partial
                			// name stays in the buffer.
                			neededBytes = nameLength;
                		}
                	break;
                	case ATTRIBUTEVALUELENGTH:
                		if ( ippBuffer.limitIndex - ippBuffer.position >= 2 ) {
                			valueLengthBytes = new byte[4];
                			
                			System.arraycopy( ippBuffer.array, ippBuffer.position, valueLengthBytes, 2, 2 );
                			ippBuffer.position += 2;
                			
                			position += 2;
                			                			                			                			
                			currentStatus = DecodeStatus.ATTRIBUTEVALUE;
                			neededBytes = 1;
                		} else {
                			neededBytes = 2;
                		}
                	break;
                	case ATTRIBUTEVALUE:
                		// As with names, the value length is rebuilt on each entry so a value
                		// split across chunks is retried with the saved length bytes.
                		int valueLength = PiiUtility.byteArray2int( valueLengthBytes );
                		if ( valueLength >= 256 ) {
                			if ( debug ) System.out.println( "Got a long attribute value, length: " + valueLength );
                		}
                		
                		// Now we know the length of this attribute value.  See if we have that many bytes to read!                		
                		if ( ippBuffer.limitIndex - ippBuffer.position >= valueLength ) {     
                			String logText = "attribute value length: " + valueLength;
            				Logger.log( Level.FINER, logText );
            				if ( debug ) System.out.println( logText );
                			
                			// The value is copied out only for the charset check and the formatted
                			// log line; the raw bytes stay in the buffer and are stored with the
                			// header slice later.
                			attributeValueBytes = new byte[ valueLength ];
                			
                			System.arraycopy( ippBuffer.array, ippBuffer.position, attributeValueBytes, 0, valueLength );
                			ippBuffer.position += valueLength;
                			
                			position += valueLength;
                			
                			// Check for charset and save it if found
                			if ( attributeName.equalsIgnoreCase( "attribute-charset" ) ) {
                				// From here on PIISimpleItem formats later values with this
                				// charset, while earlier log lines keep the default "utf-8".
                				charset = new String( attributeValueBytes );
                			}
                			
                			String logText2 = "attribute value: " + PIISimpleItem.getFormattedAttributeValue( attributeValueBytes, valueTag, charset );
                			Logger.log( Level.FINER, logText2 );
                			if ( debug ) System.out.println( logText2 );
                			
                			// After a value the machine returns to STARTATTRIBUTEGROUP, which
                			// accepts either a new group delimiter, the end tag, or the value tag
                			// of the next attribute.
                			currentStatus = DecodeStatus.STARTATTRIBUTEGROUP;
                			neededBytes = 1;
                		} else {
                			neededBytes = valueLength;
                		}
                	break;
                	case ENDOFATTRIBUTES:
                		
                		// This state reads no bytes, but it was entered with neededBytes of 1, so
                		// it runs only once a byte after the end tag is readable; when the end tag
                		// is the last byte of the body, the completion block after the loop stores
                		// the header instead.
                		finalReaderIndex = position;
                		
                		String logText = "This is parseBodyAttributes().ENDOFATTRIBUTES - final attributes data length: " + ( finalReaderIndex - previousReaderIndex );
                		Logger.log( Level.FINER, logText );
        				if ( debug ) System.out.println( logText );
        				
                        // Every byte from previousReaderIndex up to and including the end tag
                        // becomes the final content of "ipp_request"; for example, a header whose
                        // end tag sits at offset 211 after a start at 0 gives a slice of length
                        // 212.
                        setFinalBuffer( undecodedBuffer.slice(previousReaderIndex, finalReaderIndex - previousReaderIndex) );
                        previousReaderIndex = finalReaderIndex;
                        
                        // setFinalBuffer has already registered the attribute and set
                        // currentAttribute to null, so this call receives null and addHttpData
                        // returns without adding anything.
                        addHttpData( currentAttribute );
                       	        
                       		// reset our offset to beginning of data                		
                			undecodedBuffer.readerIndex( position );
                		
                        // From this point the document bytes belong to a new DiskAttribute named
                        // "ipp_request_data", and a non-null tempOutputStream switches both the
                        // chunk writes and setFinalBuffer to the temporary file.
                        currentAttribute = new DiskAttribute( "ipp_request_data" );
                       	        
                       	 // Make our temp file for the data.
                       	 tempFile = File.createTempFile( "TMP", ".PJ.TMP", new File(DiskAttribute.baseDirectory));
                       	 // The file is created under DiskAttribute.baseDirectory with the prefix
                       	 // "TMP" and the suffix ".PJ.TMP", and its stream comes from the retrying
                       	 // createOutputStream.
                       	 tempOutputStream = createOutputStream( tempFile );
                       	 
                		currentStatus = DecodeStatus.DATA;
                		neededBytes = 1;
                	break;
                	// Document bytes are not parsed; the loop only moves position over them in
                	// steps of at most 1048576 bytes, and the bytes are written out after the
                	// loop.
                	case DATA:
                		// Advance over the data, at most 1MB at a time.
                		int availableLength = ippBuffer.limitIndex - ippBuffer.position;
                		
                		// For example, 2621440 readable bytes take three passes: 1048576, 1048576
                		// and then the remaining 524288.
                		if ( availableLength >= 1048576 ) {
                			ippBuffer.position += 1048576;
                			position += 1048576;
                		} else {
                			ippBuffer.position = ippBuffer.limitIndex;
                			position += availableLength;
                		}
                	break;
                	default:
                		// this should never be reached!
                		keepGoing = false;
                }
            }
            // Once the last chunk is in, everything from previousReaderIndex to position is stored
            // as final content; with a 10000-byte body whose header ends at 212, the header goes
            // to "ipp_request" and the last 9788 bytes go to the temporary file.
            if ( complete && currentAttribute != null ) {  // end of this buffer and no more data
            	finalReaderIndex = position;
            	
            	if ( finalReaderIndex > previousReaderIndex ) {                		
	                setFinalBuffer( undecodedBuffer.slice(previousReaderIndex, finalReaderIndex - previousReaderIndex) );                		
            	} else if ( !currentAttribute.isCompleted() ) {
                    setFinalBuffer( ChannelBuffers.EMPTY_BUFFER );
                }
            	
            	previousReaderIndex = finalReaderIndex;
            	
                // EPILOGUE makes parseBody ignore any further data for this request.
                currentStatus = DecodeStatus.EPILOGUE;
                return;
            }
            // With more chunks to come, the bytes parsed so far are handed to the attribute now,
            // so the composite buffer built in offer does not keep growing.
            if ( keepGoing && currentAttribute != null ) {
            	// we have an attribute in progress
            	finalReaderIndex = position;
            	
            	// Take the attribute data in chunks rather than all in one shot, to limit memory use.
            	for (int i = previousReaderIndex; i < finalReaderIndex; i += 1048576) {
                    
            		// The range is written in slices of at most 1048576 bytes, with the last slice
            		// taking the remainder, which keeps each write to one megabyte.
            		int bytesToWrite = finalReaderIndex - i;
                    
                    if ( bytesToWrite >= 1048576 ) {  // only add 1MB at a time.
                        bytesToWrite = 1048576; 
                    }

            		// Before the end tag, partial header bytes are added to the in-memory
            		// "ipp_request" attribute; after it, document bytes go to the temporary file.
            		if ( tempOutputStream == null ) {
                		currentAttribute.addContent( undecodedBuffer.slice( i, bytesToWrite), false );                			
                	} else {
                		writeToTempFile( undecodedBuffer.slice( i, bytesToWrite), false);
                	}
            	}
            	
            	previousReaderIndex = finalReaderIndex;
            	// Moving the reader index to the handed-over point means offer later wraps only
            	// the unconsumed bytes in front of the next chunk.
            	undecodedBuffer.readerIndex( previousReaderIndex );            
            } else {
            	// When keepGoing is false or there is no current attribute, the reader index still
            	// moves to position so parsed bytes are not read again.
            	undecodedBuffer.readerIndex( position );
            }
        } catch ( ErrorDataDecoderException e ) {
            // error while decoding
        	undecodedBuffer.readerIndex( previousReaderIndex );
            throw e;
        } catch ( IOException e ) {
            // error while decoding
        	undecodedBuffer.readerIndex( previousReaderIndex );
            throw new ErrorDataDecoderException( e );
        }
	}	

	
    /**
     * This method fill the current Attribute and store it to disk
     * 
     * @param buffer
     * @throws IOException
     */
    private void setFinalBuffer(ChannelBuffer buffer) throws IOException {
        // Logged at FINEST with the attribute name, so each attribute that is finished can be
        // traced.
        String logText = "setFinalBufferIPP - currentAttribute name is: " + currentAttribute.getName();
        Logger.log( Level.FINEST, logText );
		if ( debug ) System.out.println( logText );
        
        // tempOutputStream tells the two attributes apart: it is still null while "ipp_request" is
        // finished, and it is set for "ipp_request_data".
        if ( tempOutputStream == null ) {
            currentAttribute.addContent(buffer, true);
            if ( debug ) {
            	// This debug path reads the whole attribute back as a byte array and prints it
            	// with the platform charset.
            	byte[] data222 = currentAttribute.get();
        		System.out.println( "in setFinalBufferIPP, the data is: " + new String( data222 ) );
            }
        } else {
        	// Passing true closes the stream after the last bytes are written, so the file is
        	// complete before the attribute points at it.
        	writeToTempFile( buffer, true);
        						        	
        	// The DiskAttribute takes the temporary file as its content.
        	currentAttribute.setContent( tempFile );
        }
                        
        // Registering here and then clearing currentAttribute means one attribute is added per
        // setFinalBuffer call, and the completion checks after the parse loop see null afterwards.
        addHttpData( currentAttribute );
        currentAttribute = null;
    }          
    
	
	/**
     * Write the buffer contents to the temporary file, closing it if this is the last part.
     * 
     * @param buffer
     * @throws IOException
     */
    private void writeToTempFile( ChannelBuffer buffer, boolean last) throws IOException {
		// A slice starts at index 0, so copying from 0 for readableBytes bytes takes the whole
		// slice into a heap array before it goes to the file.
		byte[] tmpBuf = new byte[ buffer.readableBytes() ];
		
		buffer.getBytes(0, tmpBuf);
		tempOutputStream.write( tmpBuf );
		
		// The stream is closed on the last write, but the field keeps its reference;
		// cleanUpTempFile later calls close on it again and then sets it to null.
		if ( last ) {
			tempOutputStream.close();
		}
    }          
	

    /**
     * Remove the temporary file created by this class.
    */
    public void cleanUpTempFile() {
		// Setting tempFile to null at the end makes repeated calls return here, so destroy can run
		// this more than once.
		if ( tempFile == null ) {
			if ( debug ) System.out.println( "tempFile is null, so nothing to clean up!" );
			return;
		} else {
			if ( tempOutputStream != null ) {
				// Finished writing to file, so close the stream now.
				try {
					// A failure to close is swallowed, so deletion below is still attempted.
					tempOutputStream.close();
				}
				catch ( IOException ex ) {
				}
				
				tempOutputStream = null;
			}
			
			if ( tempFile.exists() ) {
				if ( debug ) System.out.println( "About to clean up tempFile: " + tempFile.getName() );
			
				// The result of FileUtils.deleteFile only decides whether a debug line is printed;
				// a failed delete is not reported to the caller.
				boolean deleted = FileUtils.deleteFile( tempFile );
				
				if ( deleted ) {
					if ( debug ) System.out.println( "tempFile cleaned up OK!" );
				}
			} else {
				if ( debug ) System.out.println( "tempFile does not exist, so nothing to clean up!" );
			}
		}

		tempFile = null;
    }

	
	private void addHttpData( InterfaceHttpData data ) {
		
		// Null input is ignored, which also covers calls made after setFinalBuffer has cleared
		// currentAttribute.
		if ( data == null ) {
			return;
		}
		// Entries are grouped by name in the case-insensitive map and also kept in arrival order
		// in bodyHttpDatas, so a repeated name adds a second element to the same list instead of
		// replacing the first.
		List<InterfaceHttpData> datas = bodyHttpDatasByName.get(data.getName());
        if (datas == null) {
            datas = new ArrayList<InterfaceHttpData>(1);
            bodyHttpDatasByName.put(data.getName(), datas);
        }
        
        datas.add( data );
        
        bodyHttpDatas.add( data );
	}
	
	/**
	 * Parse the body by reading directly from the ChannelBuffer.
	 */
	private void parseBodyStandard() throws ErrorDataDecoderException {
		
        // This is the same state machine as parseBodyAttributes but it consumes undecodedBuffer
        // through readBytes. Because position is still tracked separately, the reader index is set
        // explicitly at the end.
        int previousReaderIndex = undecodedBuffer.readerIndex();
        // position starts at the reader index so that slices and the error reset use absolute
        // buffer indices, as in the array path.
        int position = previousReaderIndex;	// keep track of offset from starting point.
        int finalReaderIndex = previousReaderIndex;
                
        // Starting here has the same effect as in the array path, so a fallback after some parsing
        // carries on with the state and attribute already set.
        if ( currentStatus == DecodeStatus.NOTSTARTED ) {
        	currentStatus = DecodeStatus.VERSION;
        	neededBytes = 2;
        	
        	if ( currentAttribute == null ) {
        		currentAttribute = dataFactory.createAttribute(request, "ipp_request");
        	}
        }
          
        boolean keepGoing = true;
        try {
            // Here every field is taken with readBytes, so readableBytes shrinks as the header is
            // consumed, while position keeps its own count for slicing.
            while (undecodedBuffer.readableBytes() >= neededBytes && keepGoing ) {

                switch ( currentStatus ) {
                	case VERSION:
                		if ( undecodedBuffer.readableBytes() >= 2 ) {
                			undecodedBuffer.readBytes( versionBytes );
                			position += 2;
                			
                			String logText = String.format( "Got ipp version bytes: %1$02X %2$02X\n", versionBytes[0], versionBytes[1] );
                			Logger.log( Level.FINER, logText );
                			if ( debug ) {
                				System.out.println( "-----" );
                				System.out.printf( logText );
                			}
                			currentStatus = DecodeStatus.OPERATIONID;
                			neededBytes = 2;
                		} else {
                			neededBytes = 2;
                		}
                	break;
                	case OPERATIONID:
                		if ( undecodedBuffer.readableBytes() >= 2 ) {
                			undecodedBuffer.readBytes( operationIdBytes );
                			position += 2;
                			
                			String logText = String.format( "Got ipp operation id bytes: %1$02X %2$02X", operationIdBytes[0], operationIdBytes[1]);
                			Logger.log( Level.FINER,  logText );
                			if ( debug ) System.out.println( logText );
                			
                			operationId = PiiUtility.byteArray2int(  new byte[] {0, 0, operationIdBytes[0], operationIdBytes[1]} );
                			
                			if ( operationId == 0x0002 ) {
                				if ( debug ) System.out.println( "Operation is IPP_PRINT_JOB" );
                			} else if ( operationId == 0x000B ) {
                				if ( debug ) System.out.println( "Operation is IPP_GET_PRINTER_ATTRIBUTES" );
                			}
                			
                			
                			currentStatus = DecodeStatus.REQUESTID;
                			neededBytes = 4;
                		} else {
                			neededBytes = 2;
                		}
                	break;
                	case REQUESTID:
                		if ( undecodedBuffer.readableBytes() >= 4 ) {
                			undecodedBuffer.readBytes( requestIdBytes );
                			position += 4;
                			
                			String logText = "Got ipp request id: " + PiiUtility.byteArray2int( requestIdBytes );
                			Logger.log( Level.FINER, logText );
                			if ( debug ) System.out.println( logText );
                			
                			currentStatus = DecodeStatus.STARTATTRIBUTEGROUP;
                			neededBytes = 1;
                		} else {
                			neededBytes = 4;
                		}
                	break;
                	case STARTATTRIBUTEGROUP:
                		if ( undecodedBuffer.readableBytes() >= 1 ) {
                			// This branch does not compare the tag with valueTag, unlike the array
                			// path; any byte other than 1 to 5 after a group has opened becomes
                			// valueTag and leads to the name length.
                			byte b = undecodedBuffer.readByte();
                			position++;
                			
                			if ( b == 1 ) {
                				attributeGroupTag = b;
                				currentStatus = DecodeStatus.STARTATTRIBUTE;
                			} else if ( b == 2 ) {
                				attributeGroupTag = b;
                				currentStatus = DecodeStatus.STARTATTRIBUTE;
                			} else if ( b == 3 ) {
                				// end of attributes
                				if ( operationId == 0x0002 ) {
                    				if ( debug ) System.out.println( "End of Attributes for IPP_PRINT_JOB" );
                    			} else if ( operationId == 0x000B ) {
                    				if ( debug ) System.out.println( "End of Attributes for IPP_GET_PRINTER_ATTRIBUTES" );
                    			}
                				
                				attributeGroupTag = 0;
                				currentStatus = DecodeStatus.ENDOFATTRIBUTES;
                			} else if ( b == 4 ) {
                				attributeGroupTag = b;
                				currentStatus = DecodeStatus.STARTATTRIBUTE;
                			} else if ( b == 5 ) {
                				attributeGroupTag = b;
                				currentStatus = DecodeStatus.STARTATTRIBUTE;
                			} else {
                				if ( attributeGroupTag == 0 ) { // we haven't seen any attr groups so can't be anything else!
	                    			attributeGroupTag = 0;
	                    			String logText = "Expected IPP marker not found in data Stream; parsing cannot continue.  Got unexpected byte value: " + b + " at location: " + position;
	                    			Logger.log( Level.FINER, logText );
	                    			throw new ErrorDataDecoderException( "Expected IPP marker not found in data Stream." );
                				}
                				
                				valueTag = b;
                				currentStatus = DecodeStatus.ATTRIBUTENAMELENGTH;
                			}
                			
                			neededBytes = 1;
                		} else {
                			neededBytes = 1;
                		}
                	break;
                	case STARTATTRIBUTE:
                		if ( undecodedBuffer.readableBytes() >= 1 ) {
                			byte b = undecodedBuffer.readByte();
                			position++;
                			
                			if ( b == 2 ) {
                				valueTag = 0;
                				currentStatus = DecodeStatus.STARTATTRIBUTEGROUP;
                			} else if ( b == valueTag ) {
                				// We are still working on a valid attribute value.
                				currentStatus = DecodeStatus.ATTRIBUTENAMELENGTH;
                			} else {                			
                				// Now we have a completely new attribute value.
                				valueTag = b;
                				currentStatus = DecodeStatus.ATTRIBUTENAMELENGTH;
                			}
                						
                			neededBytes = 1;
                		} else {
                			neededBytes = 1;
                		}
                	break;
                	case ATTRIBUTENAMELENGTH:
                		if ( undecodedBuffer.readableBytes() >= 2 ) {
                			nameLengthBytes = new byte[4];
                			
                			// The two length bytes land in positions 2 and 3 of the new four-byte
                			// array, as in the array path.
                			undecodedBuffer.readBytes( nameLengthBytes, 2, 2 );
                			position += 2;
                			                			                			                			
                			currentStatus = DecodeStatus.ATTRIBUTENAME;
                			neededBytes = 1;
                		} else {
                			neededBytes = 2;
                		}
                	break;
                	case ATTRIBUTENAME:
                		
                		// Recomputed on each entry so a name cut by a chunk boundary is read once
                		// enough bytes arrive.
                		int nameLength = PiiUtility.byteArray2int( nameLengthBytes );
                		if ( nameLength > 50 ) {
                			if ( debug ) System.out.println( "Got a long attribute name, length: " + nameLength );
                		}
                		
                		// Now we know the length of this attribute name.  See if we have that many bytes to read!                		
                		if ( undecodedBuffer.readableBytes() >= nameLength ) {                			                			                			
                			
                			if ( nameLength > 0 ) {
                				attributeNameBytes = new byte[ nameLength ];
                				
                				undecodedBuffer.readBytes( attributeNameBytes );
                				position += nameLength;
                				
                				attributeName = new String( attributeNameBytes );
                				
                				String logText = "attribute name: " + attributeName;
                				Logger.log( Level.FINER, logText );
                				if ( debug ) System.out.println( logText );
                			}
                			
                			currentStatus = DecodeStatus.ATTRIBUTEVALUELENGTH;
                			neededBytes = 2;
                		} else {
                			// Nothing is consumed when the name is short, so the partial name
                			// stays readable for the next chunk.
                			neededBytes = nameLength;
                		}
                	break;
                	case ATTRIBUTEVALUELENGTH:
                		if ( undecodedBuffer.readableBytes() >= 2 ) {
                			valueLengthBytes = new byte[4];
                			
                			undecodedBuffer.readBytes( valueLengthBytes, 2, 2 );
                			position += 2;
                			                			                			                			
                			currentStatus = DecodeStatus.ATTRIBUTEVALUE;
                			neededBytes = 1;
                		} else {
                			neededBytes = 2;
                		}
                	break;
                	case ATTRIBUTEVALUE:
                		// The same value-length rebuild as the array path; for 0x00 0x00 the value
                		// is empty and an empty array is read.
                		int valueLength = PiiUtility.byteArray2int( valueLengthBytes );
                		if ( valueLength >= 256 ) {
                			if ( debug ) System.out.println( "Got a long attribute value, length: " + valueLength );
                		}
                		
                		// Now we know the length of this attribute value.  See if we have that many bytes to read!                		
                		if ( undecodedBuffer.readableBytes() >= valueLength ) {       
                			
                			if ( debug ) System.out.println( "attribute value length: " + valueLength );
                			
                			attributeValueBytes = new byte[ valueLength ];
                			
                			undecodedBuffer.readBytes( attributeValueBytes );
                			position += valueLength;
                			
                			// Check for charset and save it if found
                			if ( attributeName.equalsIgnoreCase( "attribute-charset" ) ) {
                				charset = new String( attributeValueBytes );
                			}
                			
                			String logText = "attribute value: " + PIISimpleItem.getFormattedAttributeValue( attributeValueBytes, valueTag, charset );
                			Logger.log( Level.FINER, logText );
                			if ( debug ) System.out.println( logText );
                			
                			currentStatus = DecodeStatus.STARTATTRIBUTEGROUP;
                			neededBytes = 1;
                		} else {
                			// The loop waits until the whole value is readable, leaving its bytes
                			// unread in the meantime.
                			neededBytes = valueLength;
                		}
                	break;
                	case ENDOFATTRIBUTES:
                		
                		// A new "ipp_request" attribute from the factory replaces the one created
                		// when decoding started, and it receives the header slice below.
                		currentAttribute = dataFactory.createAttribute(request, "ipp_request");                		                		
                		
                		finalReaderIndex = position;
                		
                		String logText = "This is parseBodyAttributesStandard().ENDOFATTRIBUTES - final attributes data length: " + ( finalReaderIndex - previousReaderIndex );
                		Logger.log( Level.FINER, logText );
        				if ( debug ) System.out.println( logText );
        				
        				// slice takes absolute indices, so the header slice from
        				// previousReaderIndex to position is correct even though readBytes has
        				// already moved the reader index.
        				setFinalBuffer( undecodedBuffer.slice(previousReaderIndex, finalReaderIndex - previousReaderIndex) );
                        previousReaderIndex = finalReaderIndex;
                        
                        addHttpData( currentAttribute );
                       	        
                       		// reset our offset to beginning of data                		
                			undecodedBuffer.readerIndex( position );
                		
                        currentAttribute = new DiskAttribute( "ipp_request_data" );
                       	        
                       	 // Make our temp file for the data.
                       	 tempFile = File.createTempFile( "TMP", ".PJ.TMP", new File(DiskAttribute.baseDirectory));
                       	 // As in the array path, a non-null tempOutputStream from here on sends
                       	 // every document byte to the temporary file.
                       	 tempOutputStream = createOutputStream( tempFile );
                       	 
                		currentStatus = DecodeStatus.DATA;
                		neededBytes = 1;
                	break;
                	// Nothing is read from the buffer in this state, so readableBytes does not
                	// shrink; the loop is stopped through keepGoing once position reaches the
                	// current count of readable bytes.
                	case DATA:
                		// Advance over the data, at most 1MB at a time.
                		int availableLength = undecodedBuffer.readableBytes();
                		
                		if ( availableLength >= 1048576 ) {
                			position += 1048576;
                		} else {
                			position += availableLength;
                		}
                		
                		if ( position >= undecodedBuffer.readableBytes() ) {
                			keepGoing = false;
                		}
                	break;
                	default:
                		// this should never be reached!
                		keepGoing = false;
                }
            }
            // The completion block works as in the array path: it stores the rest as final content
            // and moves to EPILOGUE.
            if ( complete && currentAttribute != null ) {  // end of this buffer and no more data
            	finalReaderIndex = position;
            	
            	if ( finalReaderIndex > previousReaderIndex ) {                		
	                setFinalBuffer( undecodedBuffer.slice(previousReaderIndex, finalReaderIndex - previousReaderIndex) );                		
            	} else if ( !currentAttribute.isCompleted() ) {
                    setFinalBuffer( ChannelBuffers.EMPTY_BUFFER );
                }
            	
            	previousReaderIndex = finalReaderIndex;
            	
                currentStatus = DecodeStatus.EPILOGUE;
                return;
            }
            if ( keepGoing && currentAttribute != null ) {
            	// we have an attribute in progress
            	finalReaderIndex = position;
            	
            	// This path hands the whole range over as one slice, not in one-megabyte pieces.
            	if ( tempOutputStream == null ) {
            		currentAttribute.addContent( undecodedBuffer.slice( previousReaderIndex, finalReaderIndex - previousReaderIndex), false );                			
            	} else {
            		writeToTempFile( undecodedBuffer.slice( previousReaderIndex, finalReaderIndex - previousReaderIndex), false);
            	}
            
            	previousReaderIndex = finalReaderIndex;
            	// Setting the reader index to the handed-over point leaves only unconsumed bytes
            	// for offer to join with the next chunk.
            	undecodedBuffer.readerIndex( previousReaderIndex );            
            } else {
            	undecodedBuffer.readerIndex( position );
            }
        } catch ( ErrorDataDecoderException e ) {
            // error while decoding
        	undecodedBuffer.readerIndex( previousReaderIndex );
            throw e;
        } catch ( IOException e ) {
            // error while decoding
        	undecodedBuffer.readerIndex( previousReaderIndex );
            throw new ErrorDataDecoderException( e );
        }
	}
    
    /**
     * Each chunk is appended and the parser runs right away, so data is handed to attributes as it
     * arrives and not held until the last chunk.
     */
    public void offer( HttpChunk chunk ) throws ErrorDataDecoderException {
    	
        // The chunk content is used as it is, so for the first chunk undecodedBuffer is the
        // chunk's own buffer.
        ChannelBuffer chunkBuffer = chunk.getContent();
        if ( undecodedBuffer == null ) {
            undecodedBuffer = chunkBuffer;
        } else {
        	// Leftover bytes from the previous call go first and the new chunk after them, so a
        	// field cut across the boundary reads in the right order.
        	ChannelBuffer newBuffers[] = { undecodedBuffer, chunkBuffer };
        	// Undecoded buffers always comes first!
        	undecodedBuffer = ChannelBuffers.wrappedBuffer( newBuffers );
        }
                
        // complete must be set before parseBody runs, so the final parse in this same call
        // finishes the open attribute.
        if ( chunk.isLast() ) {
            complete = true;
        }
        
        parseBody();
    }
    
    /**
     * Parse the Body once passed all data must be everything
     */
    private void parseBody() throws ErrorDataDecoderException {
        // After the end state is reached, further chunks change nothing beyond setting EPILOGUE
        // once complete is true.
        if ( currentStatus == DecodeStatus.PREEPILOGUE || currentStatus == DecodeStatus.EPILOGUE ) {
            if ( complete ) {
                currentStatus = DecodeStatus.EPILOGUE;
            }
            return;
        }
        
        // Each parse starts with the array-backed path, which falls back to parseBodyStandard on
        // its own when the buffer has no backing array.
        parseBodyAttributes();
        return;
    }

    /**
     * Close the attribute and, if its file exists, delete it on a separate thread.
     */
    private void cleanFileForAttribute( Attribute attribute ) {
    	// A null attribute is logged at FINEST and ignored.
    	if ( attribute == null ) {
    		String logText = "This is cleanFileForAttribute( null ).";
    		Logger.log( Level.FINEST, logText );
    		if ( debug ) System.out.println( logText );
    		return;
    	}
    	
    	String logText = "This is cleanFileForAttribute( " + attribute.getName() + " )";
    	Logger.log( Level.FINEST, logText );
    	if ( debug ) System.out.println( logText );
    	
    	// In-memory attributes have no file, so nothing is closed or deleted for them here.
    	if ( attribute.isInMemory() ) {
    		String logText2 = "This attribute is in memory, so no file to clean up!";
    		Logger.log( Level.FINEST, logText2 );
    		if ( debug ) System.out.println( logText2 );
    		return;
    	}
    	
    	// An unfinished attribute gets an empty final buffer to complete it before its file is
    	// checked; an IOException from that is ignored so the check still runs.
    	if ( !attribute.isCompleted() ) {
    		try {
    			attribute.addContent( ChannelBuffers.EMPTY_BUFFER, true );
    		}
    		catch ( IOException e ) {
    		}
    	}
    	
    	if ( !attributeFileExists( attribute ) ) {
    		String logText2 = "The attribute file does not exist, so no file to clean up!";
    		Logger.log( Level.FINEST, logText2 );
    		if ( debug ) System.out.println( logText2 );
    	} else {
    		String logText2 = "Launching delete file thread for attribute with name:  " + attribute.getName();
    		Logger.log( Level.FINEST, logText2 );
    		if ( debug ) System.out.println( logText2 );
    		
    		// The delete runs on its own thread that gets this decoder and the attribute, so
    		// destroy returns without waiting for the file to be removed.
    		new Thread( new TempFileDeleter( this, attribute ) ).start();
    	}
    }

    /**
     * Check whether the file backing the given attribute exists.
     */
    final boolean attributeFileExists( Attribute attribute ) {
    	// Null attributes, a null file and an IOException from getFile all count as no file, so
    	// callers get false and no exception.
    	if ( attribute == null ) {
    		if ( debug ) System.out.println( "Attribute is null, so file cannot exist!" );
    		return false;
    	}
    	
    	try {
    		File file = attribute.getFile();
    		if ( file == null ) {
    			if ( debug ) System.out.println( "Attribute file is null." );
    			return false;
    		}
    		
    		if ( file.exists() ) {
    			if ( debug ) System.out.println( "Attribute file exists." );
    			return true;
    		}
    		
    		if ( debug ) System.out.println( "Attribute file does not exist." );
    		return false;
    	}
    	catch ( IOException e ) {
    		return false;
    	}
    }

    /**
     * States for Decoding
     */
    enum DecodeStatus {
        /**
         * Nothing yet has been decoded
         */
        NOTSTARTED,

        /**
         * IPP Version bytes
         */
        VERSION,

        /**
         * IPP Operation Id bytes
         */
        OPERATIONID,

        /**
         * IPP Request Id bytes
         */
        REQUESTID,

        /**
         * IPP Start Attribute Group byte
         */
        STARTATTRIBUTEGROUP,

        /**
         * IPP Start Attribute byte
         */
        STARTATTRIBUTE,

        ATTRIBUTETYPE,

        /**
         * IPP Attribute Name Length bytes
         */
        ATTRIBUTENAMELENGTH,

        /**
         * IPP Attribute Name bytes
         */
        ATTRIBUTENAME,

        /**
         * IPP Attribute Value Length bytes
         */
        ATTRIBUTEVALUELENGTH,

        /**
         * IPP Attribute Value bytes
         */
        ATTRIBUTEVALUE,

        /**
         * IPP End of Attributes byte
         */
        ENDOFATTRIBUTES, 
            
        /**
         * IPP Attribute Data
         */
        DATA,

        /**
         * The decoding of this request is done
         */
        PREEPILOGUE,

        /**
         * The decoding of this request is done (no more chunk)
         */
        EPILOGUE
    }

    /**
     * Thrown when the stream has no group delimiter before its first value tag, and used to wrap
     * IOExceptions from file writing during parsing.
     */
    public static class ErrorDataDecoderException extends Exception {

	    private static final long serialVersionUID = 5020247425493164465L;

	    public ErrorDataDecoderException() {
	    }

	    public ErrorDataDecoderException(String arg0) {
	        super(arg0);
	    }

	    public ErrorDataDecoderException(Throwable arg0) {
	        super(arg0);
	    }
    }

    /**
     * Thrown by the constructor when the request method is not POST, PUT or PATCH.
     */
    public static class IncompatibleDataDecoderException extends Exception {

        private static final long serialVersionUID = -953268047926250267L;

        public IncompatibleDataDecoderException() {
        }

        public IncompatibleDataDecoderException(String arg0) {
            super(arg0);
        }
    }

    /**
     * Thrown by getBodyHttpData when asked for results before the last chunk has been received.
     */
    public static class NotEnoughDataDecoderException extends Exception {

        private static final long serialVersionUID = -7846841864603865638L;
    }

    /**
     * Exception when try to access a ChannelBuffer as an array but not possible.
     */
    static class SeekAheadNoBackArrayException extends Exception {

    	private static final long serialVersionUID = -630418804938699495L;
    }
}
