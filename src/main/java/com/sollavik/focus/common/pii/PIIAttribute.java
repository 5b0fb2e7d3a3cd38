package com.sollavik.focus.common.pii;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds one IPP attribute: a name, a value tag and its values in order. bytesUsed counts the input
 * bytes consumed while parsing, and 0 after a parse means the input was rejected, which
 * PIIAttributeGroup uses as its stop signal.
 */
public class PIIAttribute {

	private String name; //attribute name

	private byte type; //attribute type

	private List<PIIItem> attributeValues; //list of attribute values 

	private int bytesUsed;
	
	
	public PIIAttribute( String attributeName, byte attributeType ) {
		
		PiiUtility.log( "Constructing empty PIIAttribute Object." );
		
		this.name = new String( attributeName );
		
		this.type = attributeType;
		
		// initialize list to hold item(s) for this attribute  

		this.attributeValues = new ArrayList<>();
		
		this.bytesUsed = 0;
		
	} // end PIIAttribute( String, byte )
	
	
	/**
	 * Parses one attribute from the start of ippData, read as a stream, so ippData must begin with
	 * the value tag and the 2-byte name length. Bytes read past the attribute are not counted, so
	 * the caller can resume at getConsumedIPPDataSize().
	 */
	public PIIAttribute( byte [] ippData ) {

		PiiUtility.log( "Using IPP formatted data buffer to construct PIIAttribute Object." );

		// initialize list to hold item(s) for this attribute  

		this.attributeValues = new ArrayList<>();

		this.bytesUsed = 0;
		
		ByteArrayInputStream bais = new ByteArrayInputStream( ippData );
		
		byte [] ippBuffer = new byte[ 3 ]; // leading bytes for each attribute value, including 1-byte tag and 2-byte value size
		// init expects these three leading bytes to be in ippBuffer already.
		PiiUtility.readData( bais, ippBuffer, 0, 3, 120000 );
		
		// get the first entry  
		
		PIIItem attrValue = this.init( bais, ippBuffer );
		
		if( null != attrValue ) {

			this.attributeValues.add( attrValue );

			// constructCollection expects ippBuffer to hold the next entry's three leading bytes
			// on entry, so they are loaded first. construct reads its own tag bytes, so simple
			// attributes skip this.
			if( this.type == 52 ) { // begin-collection tag

				// get the actual attribute data
				
				PiiUtility.readData( bais, ippBuffer, 0, 3, 120000 );
				
				
				// processes all collections from first embedded
				// collection to the end of input stream
				
				constructCollection( bais, ippBuffer, (PIICollectionItem)attrValue );
				
			} else {

				this.construct( bais, ippBuffer );
				
			} // end if-then-else we have a collection (or not)
			
		} // end if-then we have at least one attribute value
		
	} // end PIIAttribute( byte [] )


	/**
	 * The caller has already read the value tag and 2-byte name length into ippBuffer[0..2]. On
	 * return ippBuffer holds the leading bytes of whatever follows (only the tag if it is
	 * end-of-attributes, 3), and the next PIIAttribute takes them as its input.
	 */
	public PIIAttribute( InputStream is, byte [] ippBuffer ) {

		PiiUtility.log( "Using IPP formatted InputStream to construct PIIAttribute Object." );

		// initialize list to hold item(s) for this attribute  

		this.attributeValues = new ArrayList<>();
		
		this.bytesUsed = 0;

		// get the first entry  
		
		PIIItem attrValue = this.init( is, ippBuffer ); // ippBuffer already contains leading bytes for each attribute value, 
														// including 1-byte tag and 2-byte value size
		
		if( null != attrValue ) {

			this.attributeValues.add( attrValue );

			if( this.type == 52 ) { // begin-collection tag

				// get the actual attribute data

				PiiUtility.readData( is, ippBuffer, 0, 3, 120000 );


				// processes all collections from first embedded
				// collection to the end of input stream

				constructCollection( is, ippBuffer, (PIICollectionItem)attrValue );

			} else {

				this.construct( is, ippBuffer );

			} // end if-then-else we have a collection (or not)

		} // end if-then we have at least one attribute value

	} // end PIIAttribute( InputStream, byte [] )


	/**
	 * Reads the first value: the tag from ippBuffer[0], the name length from ippBuffer[1..2], then
	 * the name, the 2-byte value length and the value from the stream. It sets this.type and
	 * this.name, so nested calls from constructCollection overwrite them too. Example: a 3-byte
	 * name and a 4-byte value add 1+2+3+2+4 = 12 to bytesUsed.
	 */
	private PIIItem init( InputStream is, byte [] ippBuffer ) {
		
		PiiUtility.log( "This is PIIAttribute.init()" );
		
		// to hold temporary byte array returned
		
		byte [] tmpBuf = new byte[4];
			
		this.type = ippBuffer[ 0 ];
		
		// check the validity of the type

		if( this.type < 0x10 || this.type > 0x4a ) { 
			this.errorAttribute();
			return null;
		} // end if type not within the proscribed range

		this.bytesUsed += 1;
		
		// extract the attribute name length and actual attribute name
		
		tmpBuf[0] = ippBuffer[ 1 ];
		tmpBuf[1] = ippBuffer[ 2 ];
		
		int nameLength = PiiUtility.byteArray2int( new byte [] {0,0,tmpBuf[0], tmpBuf[1]} );
		
		this.bytesUsed += 2;

		// Built from two bytes, so the name is at most 65535 bytes. A zero length gives an empty
		// name.
		byte [] tmp = new byte[ nameLength ];
		PiiUtility.readData( is, tmp, 0, nameLength, 120000 );
		// Decoded with the platform default charset.
		this.name = new String( tmp, 0, nameLength );
		
		this.bytesUsed += nameLength;

//TODO: Should we check for null length name?

		// get the value length and the value
				
		PiiUtility.readData( is, tmpBuf, 0, 2, 120000 );

		int dataLength = PiiUtility.byteArray2int( new byte [] {0,0,tmpBuf[0], tmpBuf[1]} );

		this.bytesUsed += 2;

		PiiUtility.log( "Attribute name: " + this.name + " - data length: " + dataLength );

		// For a collection these value bytes are read only to advance the stream and are not kept.
		tmp = new byte[ dataLength ];
		PiiUtility.readData( is, tmp, 0, dataLength, 120000 );

		this.bytesUsed += dataLength;

		// log this attribute for diagnostic purposes

		PiiUtility.log( "Parsing IPP stream, met IPP Attribute of name: " + this.name + " - type: " + this.type );

		if( this.type == 52 ) { // begin-collection tag
			
			PiiUtility.log( "PIIAttribute.init() is instantiating and returning new PIICollectionItem( "
					+ this.name + ", " + this.type + " )" );
			
			return new PIICollectionItem( this.name, this.type );
			
		} else {
			
			PiiUtility.log( "PIIAttribute.init() is instantiating and returning new PIISimpleItem( " + this.name 
						+ ", " + this.type + ", tmpBuf )" );
			
			return new PIISimpleItem( this.name, this.type, tmp );
			
		}  // end if-then-else we have a complex attribute or not

	} // end init( InputStream, byte[] ) 


	
	/**
	 * Parses an attribute and its additional values from a complete IPP data buffer.
	 */
	private void construct( byte [] ippData ) {
		
		int size = ippData.length;
		if( size < 4 ) {
			this.errorAttribute();
			return;
		}

		// check the validity of the type
		
		byte attrType = ippData[ 0 ];
		if( attrType < 0x10 || attrType > 0x4a ) {
			this.errorAttribute();
			return;
		} // end enforce valid type

		this.bytesUsed += 1;
		
		// extract the attribute name length and name proper

		int nameLength = PiiUtility.byteArray2int( new byte [] {0,0,ippData[ this.bytesUsed ], ippData[ this.bytesUsed+1 ]} );
				
		this.bytesUsed += 2;

		if( nameLength > size-this.bytesUsed ) {
			this.errorAttribute();
			return;
		}

		byte [] tmpBuf = new byte[ nameLength ];
		System.arraycopy( ippData, this.bytesUsed, tmpBuf, 0, nameLength );
		this.name = new String( tmpBuf );
		
		this.bytesUsed += nameLength;

		// handle special case where value of this attribute is "out-of-band"

		if( attrType == 19 ) {
			return;
		} // end if-then we have an out-of-band attribute 

		// get the actual attribute data
		
		if( size-this.bytesUsed < 2 ) {
			return;
		}

		int dataLength = PiiUtility.byteArray2int( new byte [] {0,0,ippData[ this.bytesUsed ], ippData[ this.bytesUsed+1 ]} );
					
		this.bytesUsed += 2;

		if( dataLength > size-this.bytesUsed ) {
			// Rewinds so bytesUsed points where the unusable value length begins.
			this.bytesUsed -= 2;
			return;
		}
		
		tmpBuf = new byte[ dataLength ];
		System.arraycopy( ippData, this.bytesUsed, tmpBuf, 0, dataLength );

		if( attrType == 52 ) { // handle attribute collections

			PIICollectionItem simpleItem = new PIICollectionItem( this.name, attrType );

			this.attributeValues.add( simpleItem );

			this.bytesUsed += dataLength; // processed tmpBuf of length dataLength at this point in code

			// Member entries go into attributeValues next to the collection item, not inside it.
			// The loop ends at end-of-attributes (3), end-of-collection (55), a nested collection,
			// or a truncated field.
			while (this.bytesUsed < size) {

				byte pType;
				pType = ippData[this.bytesUsed];
				this.bytesUsed += 1;

				if (pType == 3) { // end-of-attributes tag
					break;
				}

				if (pType == 55) { // end-of-collection tag
					break;
				}

				// The nested collection is parsed from a copy of the remaining bytes, and this
				// loop stops after it.
				if (pType == 52) {

					// recursively digest any embedded collection elements

					byte[] xbuf = new byte[ippData.length - this.bytesUsed];
					System.arraycopy(ippData, this.bytesUsed, xbuf, 0, xbuf.length);
					this.construct(xbuf);
					break;

				} // end if-then we have an embedded collection

				if (size - this.bytesUsed < 2) {
					break;
				}

				nameLength = PiiUtility.byteArray2int(new byte[]{0, 0, ippData[this.bytesUsed], ippData[this.bytesUsed + 1]});

				this.bytesUsed += 2; // advance bytes used count by number of bytes we just processed

				if (nameLength > size - this.bytesUsed) {
					break;
				}

				byte[] xbuf = new byte[nameLength];
				System.arraycopy(ippData, this.bytesUsed, xbuf, 0, nameLength);

				String tmpName = new String(xbuf);

				this.bytesUsed += nameLength; // advance bytes used count by number of bytes we just processed

				if (size - this.bytesUsed < 2) {
					break;
				}

				dataLength = PiiUtility.byteArray2int(new byte[]{0, 0, ippData[this.bytesUsed], ippData[this.bytesUsed + 1]});

				this.bytesUsed += 2; // advance bytes used count by number of bytes we just processed

				if (dataLength > size - this.bytesUsed) {
					break;
				}

				xbuf = new byte[dataLength];
				System.arraycopy(ippData, this.bytesUsed, xbuf, 0, dataLength);

				PIISimpleItem pii = new PIISimpleItem(tmpName, pType, xbuf);

				this.attributeValues.add(pii); // add new item to end of list

				this.bytesUsed += dataLength; // advance bytes used count by number of bytes we just processed

			} // end all attribute collection items have been processed

		} else { // handle regular attribute

			PIISimpleItem simpleItem = new PIISimpleItem( this.name, attrType, tmpBuf );
			
			this.attributeValues.add( simpleItem );

			this.bytesUsed += dataLength; // processed tmpBuf of length dataLength at this point in code

			// if have several same-named attributes
	
			while( this.bytesUsed < size ) {

				// Only entries that repeat this attribute's tag with a zero name length are
				// further values. Anything else starts another attribute and is left unconsumed.
				if( ippData[ this.bytesUsed ] != attrType ) {
					return;
				} // end if-then we met another attribute
				
				this.bytesUsed ++;

				if( size-this.bytesUsed < 4 ) {
					// Each rewind on the way out leaves bytesUsed at the tag of the entry that was
					// not taken.
					this.bytesUsed --; // to compensate for the extra pre-increment done above
					return;
				}
 	
				// determine if the bytes read are the separator byte (if so, all zenos)
				
				nameLength = PiiUtility.byteArray2int( new byte [] {0,0,ippData[ this.bytesUsed ], ippData[ this.bytesUsed+1 ]} );
				
				if( nameLength != 0) {
					this.bytesUsed --; // to compensate for the extra pre-increment done above
					return;
				}
				
				this.bytesUsed += 2;

				// get the actual next attribute value data
				
				dataLength = PiiUtility.byteArray2int( new byte [] {0,0,ippData[ this.bytesUsed ], ippData[ this.bytesUsed+1 ]} );

				// bytesUsed has not yet passed the 2-byte value length, hence the extra -2.
				if( dataLength > size-this.bytesUsed-2 ) {
					// Undoes the tag and the 2-byte name length.
					this.bytesUsed -= 3;
					return;
				}
				
				this.bytesUsed += 2;

				tmpBuf = new byte[ dataLength ];
				System.arraycopy( ippData, this.bytesUsed, tmpBuf, 0, dataLength );
				
				PIISimpleItem nextItem = new PIISimpleItem( this.name, attrType, tmpBuf );
				this.attributeValues.add( nextItem );
			
				this.bytesUsed += dataLength; // processed tmpBuf of length dataLength at this point in code
				
			} // end while this attribute has items

		} // end-if-then-else we have an attribute collection

		return;
		
	} // end construct( byte[] )


	/**
	 * This is the stream version of <code>construct( byte[] )</code>, used for collection attributes. 
	 *   
	 */
	private void constructCollection( InputStream is, byte [] ippBuffer, PIICollectionItem parent ) { 


		PiiUtility.log( "This is constructCollection( " + parent.name + " )" );

		
		// this is responsible for the parsing of the bytes that follow 
		// the first leading set of bytes for the first collection 
		// attribute value item (i.e. the first 3 byte representing the
		// type and value length) -- note that we refer to this first collection 
		// item as "parent" 

		// This method attempts to minimize the quantity of bytes read. 
		// To this effect, it assumes that when it is called, it is the
		// responsibility of each attribute value to read the bytes it needs
		// proper (name-value) and the bytes of the next attribute value (if
		// it exists) ipp attribute value is responsible for the leading bytes
		//
		// Also, if the value is a collection, the constructCollection is 
		// called...

		
		// to hold temporary byte array returned
		
		byte [] tmpBuf = new byte[4];

		byte pType;
		int nameLength;

		
		// On each pass ippBuffer holds the current entry's tag and 2-byte name length. Every
		// branch that continues reloads it with the next entry's leading bytes first.
		while( true ) { 

			pType = ippBuffer[ 0 ];

			this.bytesUsed ++;

			if( pType == 3 ) { // end-of-attributes tag
				break;					
			}

			// The name length of end-of-collection is already in ippBuffer. The value length after
			// it is read and discarded, then the next tag is read. The four bytes counted here are
			// those two length fields.
			if( pType == 55 ) { // end-of-collection tag
				
				PiiUtility.log( "During constructCollection(), met IPP_END_OF_COLLECTION for " + parent.name );

				// we got the end of this collection
				
				// make sure we read in the remaining
				// 2-byte (16b), which are for an unspecified (empty, null)
				// length filed 

				this.bytesUsed += 2;
				PiiUtility.readData( is, ippBuffer, 0, 2, 120000 );
				
				// Now, we have the value length that should be 0
				// If so, read the tag (or the first byte) of the next 
				// attribute
				
				this.bytesUsed += 2;
				PiiUtility.readData( is, ippBuffer, 0, 1, 120000 );
				
				// The two name-length bytes are read only when more entries follow, so that
				// ippBuffer[0..2] is complete again. After tag 3 nothing more is read.
				if( ippBuffer[0] != 3 )  { 
					// first, make sure the next field is not the type-tag of the next attribute				
					// only read the next 2 bytes the for next ipp attribute type-tag

					PiiUtility.readData( is, ippBuffer, 1, 2, 12000 );
				} // end if-then we have more attributes to process
				
				break;

			} // end if-then we met the end of this collection

			if( pType == 52 ) { // while we have not met separator bytes, we may still run into collections...

				PiiUtility.log( "During constructCollection(), encountered embedded IPP_BEGIN_COLLECTION attribute type; about to call init()." );

				PIIItem xInit;
				
				// recursively digest the embedded collection elements
			
				xInit = this.init( is, ippBuffer ); // ippBuffer already contains 
												    // leading bytes for each attribute value 
												    // including 1-byte tag and 2-byte value size
						
				if( null != xInit ) {
				
					// An empty name marks an additional collection value, which takes the parent's
					// name.
					if( xInit.name.length() == 0 ) {
						
						// we are dealing with cascaded attribute collection values; attr name is always null
						xInit.name = parent.name;
						
					} 
					
					parent.addItem( xInit ); 
					
					if( xInit.type != 52 ) {
					
						PiiUtility.log( "While processing embedded IPP_BEGIN_COLLECTION attribute, "
								+ "encountered simple attribute; about to construct() it." );
						
						this.construct( is, ippBuffer );
						
					} else { // embedded attribute item is another collection
						
						// here, we count on the fact that init() does not read beyond the bytes
						// that identify the first embedded collection -- it is now up to this
						// method (i.e. constructCollection() ) to carry us through to the end of 
						// this embedded collection -- we go on by reading the bytes and calling
						// constructCollection recursively

						PiiUtility.log( "While processing embedded IPP_BEGIN_COLLECTION attribute, "
								+ "encountered another embedded IPP_BEGIN_COLLECTION attribute type; about to recurse." );

						
						// get the actual attribute data
					
						PiiUtility.readData( is, ippBuffer, 0, 3, 120000 );

						// The recursion leaves ippBuffer holding the leading bytes after the
						// nested collection, and the next pass reads them.
						this.constructCollection( is, ippBuffer, (PIICollectionItem)(xInit) ); 
						
						continue;
						
					} // end-if-then-else we have a simple item or not
						
   				} // end if-then our recursive call gave us an object to add to this collection

			} // end if-then we have a embedded collection

			// Example: a 4-byte member name followed by a 6-byte value adds 1+2+2+4+1+2+2+6 = 20
			// to bytesUsed. The next tag is counted on the next pass.
			PiiUtility.log( "constructCollection() is parsing the next item" );

			tmpBuf[0] = ippBuffer[ 1 ];
			tmpBuf[1] = ippBuffer[ 2 ];
			
			nameLength = PiiUtility.byteArray2int( new byte [] {0,0,tmpBuf[0], tmpBuf[1]} );

			// Entries inside a collection carry a zero name length. A nonzero one starts a new
			// attribute, so its tag is uncounted and left for the caller.
			if( nameLength != 0) {
				this.bytesUsed -= 1; // to compensate for the extra pre-increment done above
				break;
			}

			// The value of this entry becomes the name of the member that follows, and the tag
			// byte after it is that member's value tag.
			this.bytesUsed += 2;
			PiiUtility.readData( is, tmpBuf, 0, 2, 120000 );
			
			nameLength = PiiUtility.byteArray2int( new byte [] {0,0,tmpBuf[0], tmpBuf[1]} );

			this.bytesUsed += 2;

			byte [] tmp = new byte[ nameLength ];
			PiiUtility.readData( is, tmp, 0, nameLength, 120000 );
			
			this.bytesUsed += nameLength; // processed tmp of length nameLength at this point in code
		
			String tmpName = ( nameLength > 0 )? new String( tmp, 0, nameLength ): parent.name;

			PiiUtility.readData( is, tmpBuf, 0, 1, 120000 );

			pType = tmpBuf[0];
			this.bytesUsed += 1; 
			
			PIIItem pii = null;
			
			PiiUtility.log( "constructCollection() is parsing an item with name: " + tmpName + " and type: " + pType );

			// For a nested collection, the name length and value length after its tag are read and
			// skipped without reading a value. Then the next three leading bytes are loaded for
			// the recursive call.
			if( pType == 52 ) { // met embedded collection - setup the collection item
				
				PiiUtility.log( "During constructCollection(), met embedded IPP_BEGIN_COLLECTION attribute type." );
				
				pii = new PIICollectionItem( tmpName, pType );

				parent.addItem( pii ); // add new item to end of list
				
				// read the two separator bytes 
				
				PiiUtility.readData( is, ippBuffer, 0, 2, 120000 );
				
				this.bytesUsed += 2;
				
		        PiiUtility.readData( is, ippBuffer, 0, 2, 120000 );
				
		        this.bytesUsed += 2;
				
		        // get the actual attribute data
				
				PiiUtility.readData( is, ippBuffer, 0, 3, 120000 );
				
				// constructCollection will take care of updating its own bytesUsed variable

				this.constructCollection( is, ippBuffer, (PIICollectionItem)(pii) ); 
				
				continue;		
				
			} // end if-then we have a collection

			if( pType == 55 ) {
				PiiUtility.log( "During constructCollection(), met embedded IPP_END_COLLECTION attribute type." );
			}

			PiiUtility.log( "item with name: " + tmpName + " is a simple item of type: " + pType );

			// simple value - read in the length fields of the embedded additional value
			
			PiiUtility.readData( is, tmpBuf, 0, 2, 120000 );

			byte [] tmpLngBuf = new byte [] {0,0,0,0};
		
			tmpLngBuf[1] = tmpBuf[1];
			tmpLngBuf[2] = tmpBuf[2];
			
			int length = PiiUtility.byteArray2int( new byte [] {0,0,tmpLngBuf[1], tmpLngBuf[2]} );

			this.bytesUsed += 2;
			
			PiiUtility.readData( is, tmpBuf, 0, 2, 120000 );
			
			int attrLength = PiiUtility.byteArray2int( new byte [] {0,0,tmpBuf[0], tmpBuf[1]} );
			
			this.bytesUsed += 2;
			
			byte [] tmp1 = new byte[ attrLength ];
		    PiiUtility.readData( is, tmp1, 0, attrLength, 120000 );
		
		    this.bytesUsed += attrLength; // processed tmp1 of length attrLength at this point in code
			
		    PiiUtility.log( "constructCollection() has parsed a simple item with name: " + tmpName + " type: " + pType + " with value: " + PIISimpleItem.getFormattedAttributeValue( tmp1, pType, "utf-8" ));
		 
		    parent.addItem( new PIISimpleItem( tmpName, pType, tmp1 ) ); // add to end of list of items

		    // Loads the next entry's leading bytes. After end-of-attributes (3) only the tag is
		    // read.
		    PiiUtility.readData( is, ippBuffer, 0, 1, 120000 );
		
		    if( ippBuffer[0] != 3 ) {
		        PiiUtility.readData( is, ippBuffer, 1, 2, 120000 );
		    }

		} // end while contnuing on...
		
		return;
				
	} // end constructCollection( InputStream, byte [], PIICollectionItem parent ) 

	/**
	 * Reads the additional values after the first. Each one is a tag, a zero name length, a 2-byte
	 * value length and the value, stored with this attribute's name and type whatever tag it
	 * carries. Example: a 3-byte value adds 1+2+2+3 = 8.
	 */
	private void construct( InputStream is, byte [] ippBuffer ) {

		PiiUtility.log( "This is construct()" );
		
		// to hold temporary byte array returned
		
		byte [] tmpBuf = new byte[4];

		while( true ) {
		
		 
			PiiUtility.readData( is, ippBuffer, 0, 1, 120000 );

			this.bytesUsed ++;

			// The end-of-attributes tag is counted here and stays in ippBuffer[0], where the next
			// PIIAttribute rejects it, ending the group.
			if( ippBuffer[ 0 ] == 3 ) { // end-of-attributes tag
				break; // once we evaluate this, we've each and every attribute in ipp buffer
			}

			PiiUtility.readData( is, ippBuffer, 1, 2, 120000 );

			tmpBuf[0] = ippBuffer[ 1 ];
			tmpBuf[1] = ippBuffer[ 2 ];
			
			int nameLength = PiiUtility.byteArray2int( new byte [] {0,0,tmpBuf[0], tmpBuf[1]} );
							
			// determine if the bytes read are the separator byte (if so, all zenos)

			if( nameLength != 0) {
				this.bytesUsed --; // to compensate for the extra pre-increment done above
				break;
			}

			this.bytesUsed += 2;

			// get the actual next attribute value data

			PiiUtility.readData( is, tmpBuf, 0, 2, 120000 );

			int dataLength = PiiUtility.byteArray2int( new byte [] {0,0,tmpBuf[0], tmpBuf[1]} );
			
			this.bytesUsed += 2;

			byte [] tmp = new byte[ dataLength ];

			PiiUtility.readData( is, tmp, 0, dataLength, 120000 );
			
			PIISimpleItem nextItem = new PIISimpleItem( this.name, this.type, tmp );
			this.attributeValues.add( nextItem );

			
			this.bytesUsed += dataLength; // processed "tmp" byte array of length dataLength at this point in code
			
		} // end while contnuing on...
		
		return;
		
	} // end construct( InputStream, byte [] )

	
	
	
	/**
	 * 0 after parsing means rejected input (see errorAttribute). An attribute built from a name
	 * and type also reports 0.
	 */
	public int getConsumedIPPDataSize() {
		
		return this.bytesUsed; // represents the bytes consumed while parsing this attribute
		
	} // end getConsumedIPPDataSize()
	

	/**
	 * Resetting bytesUsed to 0 is what makes PIIAttributeGroup stop. Name and type are replaced
	 * with fixed markers.
	 */
	void errorAttribute() {

		this.bytesUsed = 0;
		this.name = "Error-Data";
		this.type = 18;
		
		PiiUtility.log( "This is not IPP formatted/or qualified Data!" );

	} // end errorAttribute()
	

	/*
	 * Return the name of this attribute 
	 * 
	 */
	public String getAttributeName() {

		return this.name;
		
	} // end getAttributeName()
	
	
	/*
	 * Return the type of this attribute 
	 * 
	 */
	public byte getAttributeType() {

		return this.type;
		
	} // end getAttributeType()
	
	
	public int getNumberOfAttributeValues() {

		return this.attributeValues.size();

	} // end getNumberOfAttributeValues()
	

	/**
	 * A null value is stored as an empty array. For a collection attribute the value is ignored
	 * and an empty collection item is added. replace drops all existing values first.
	 */
	public boolean setAttributeValue( byte [] value, boolean replace ) {

		PIIItem pii;
		
		if( value == null ) {
			value = new byte[0];
		} 

		if( replace ) {
			this.attributeValues.clear();
		}
		
		
		pii = null;
		
		if( this.type == 52 ) { // begin-collection tag
			pii = new PIICollectionItem( this.name, this.type );
		} else {
			pii = new PIISimpleItem( this.name, this.type, value ); 
		}
		
		return this.attributeValues.add( pii );
		
	} // end setAttributeValue( byte [], boolean )

	
	/**
	 * Acts only on a collection attribute and adds to the first collection item named attrName.
	 * Returns false if the attribute is not a collection or no such item exists.
	 */
	public boolean addSimpleAttributeValueToCollection ( String attrName, String itemName, byte itemType, byte [] value ) {

		if( this.type == 52 ) {

			for( Iterator iter=this.attributeValues.iterator(); iter.hasNext(); ) {

				PIIItem pii = (PIIItem)(iter.next());

				if( pii instanceof PIICollectionItem && pii.getName().equals( attrName ) ) {
					
					((PIICollectionItem)(pii)).addItem( new PIISimpleItem( itemName, itemType, value ) );
					return true;
					
				} // end if-then we found the right collection attribute 
				
			} // end find the right collection attribute loop
			
			// if here, then didn't find the right collection attribute
			
			return false;
			
		} // end if-then we are working on a collection
		
		return false;
		
	} // end addSimpleAttributeValueToCollection ( String, String, byte, byte [] ) 
	
	
	/**
	 * Same lookup as addSimpleAttributeValueToCollection, but adds a ready-made item.
	 */
	public boolean addAttributeValueToCollection( String collectionName, PIIItem pii ) {
		
		if( this.type == 52 ) {

			for( Iterator iter=this.attributeValues.iterator(); iter.hasNext(); ) {

				PIIItem pi = (PIIItem)(iter.next());

				if( pi instanceof PIICollectionItem && pi.getName().equals( collectionName ) ) {
					
					((PIICollectionItem)(pi)).addItem( pii );
					return true;
					
				} // end if-then we found the right collection attribute 
				
			} // end find the right collection attribute loop
			
			// if here, then didn't find the right collection attribute
			
			return false;
			
		} // end if-then we are working on a collection
		
		return false;
		
	} // end addAttributeValueToCollection( String, PIIItem ) 
	
	
	public boolean addSimpleAttributeValue( String attrName, byte attrType, byte [] value ) {

		boolean result = this.attributeValues.add( new PIISimpleItem( attrName, attrType, value ) );
		
		return result;
		
	} // end addSimpleAttributeValue( String, byte, byte [] )

	
	/**
	 * attrName is not used. value is parsed as a complete encoded attribute and its items are
	 * appended flat. Returns true even when nothing was parsed.
	 */
	public boolean addCollectionAttributeValue( String attrName, byte [] value ) {

		boolean result;

		// NOTE: this is not a PIICollectionItem Object; rather, the 
		// collection attribute is parsed into individual IPP attributes 
		// of corresponding values (and collection attributes of
		// corresponding values) 

		PIIAttribute pia = new PIIAttribute( value );

		PIIItem [] pi = pia.getAttributeValue();

		if( pi != null ) {
			for( int i=0; i < pi.length; i++ ) {
				this.attributeValues.add( pi[i] ); // add to end of list
			}
		}
		
		result = true;
		
		return result;
		
	} // end addCollectionAttributeValue( String, byte [] )

	
	/**
	 * Returns null, not an empty array, when there are no values. The array is new, but it holds
	 * the same item objects.
	 */
	public PIIItem [] getAttributeValue() { 

		if( this.attributeValues.size() == 0 ) {
			return null;
		} // end if-then we have no data for this attribute

		PIIItem [] individualItems = new PIIItem[ this.attributeValues.size() ];

		int count = 0;
		for( Iterator iter=this.attributeValues.iterator(); iter.hasNext(); ) {
			PIIItem pii = (PIIItem)(iter.next());
			individualItems[count] = pii;
			count ++;
		}
		
		return individualItems;
		
	} // end getAttributeValue()
	

	/**
	 * The first value is written in full form with tag and name, and each later one in
	 * additional-value form, so item order decides the encoding. On IOException the bytes written
	 * so far are returned.
	 */
	public byte [] getIPPFormattedAttributeData() {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {

		    int count = 0; 
		    for( Iterator iter = this.attributeValues.iterator(); iter.hasNext(); ) {

		    	PIIItem pii = (PIIItem)(iter.next());
		    	
		        if( count++ == 0 ) { // add attribute "label"

		    	    bos.write( pii.getIPPFormattedAttributeData() );

		        } else {

		    	    bos.write( pii.getAdditionalIPPFormattedAttributeData() );

		       }

		    }
		    
		} catch( IOException ex ) {

			PiiUtility.log( this.getClass().getName() + ".getIPPFormattedData() caught IOException: " +
					ex.getClass().getName() + " - " + ex.getMessage() );

		}

		return bos.toByteArray();
		
	} // end getIPPFormattedAttributeData()

	
	int getIPPFormattedAttributeDataSize() {
		
		int size = 0;
		
		if( this.attributeValues != null ) {
			
			for( int i=0; i < this.attributeValues.size(); i++ ) {
				
				size += this.attributeValues.get( i ).getIPPFormattedAttributeData().length;
				
			} // end amass the sum of size of each and every encoding
			
		} // end if-then we have some non-null attribute values
		
		return size;
		
	} // getIPPFormattedAttributeDataSize()
	

	@Override
	public String toString() {

		return this.name;
		
	} // end toString()


	public PIIItem getFirstAttributeValue() {
		
		if( this.attributeValues != null && this.attributeValues.size() > 0) {
			return this.attributeValues.get( 0 );
		} // end if-then we have some meaningful data
		
		return null;
		
	} // end getFirstAttributeValue()

	
	public String getFirstFormattedAttributeValue( String charset ) {
		
		if( this.attributeValues != null && this.attributeValues.size() > 0) {	
				return this.attributeValues.get( 0 ).getFormattedAttributeValue( charset );
		} // end if-then we have some meaningful data
		
		return null;
		
	} // end getFirstFormattedAttributeValue()


	/**
	 * One string per value, in stored order.
	 */
	public List<String> getFormattedAttributeValues( String charset ) {
		
		if( this.attributeValues == null )
			return null;
		
		List<String> formattedAttributeValues = new ArrayList<>();

		for( Iterator iter = this.attributeValues.iterator(); iter.hasNext(); ) {
			PIIItem pii = (PIIItem)iter.next();
			formattedAttributeValues.add( pii.getFormattedAttributeValue( charset ) );
		}
		
		return formattedAttributeValues;
		
	}
	
} // end class PIIAttribute
