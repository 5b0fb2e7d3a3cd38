package com.sollavik.focus.common;

import com.sollavik.focus.common.crypto.CryptoUtil;
import com.sollavik.focus.common.crypto.EncryptionHelper;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.Base64;
import com.sollavik.focus.common.util.TextUtil;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles parsing of job information XML into a DocumentInfo object.
 */
public class JobInfoXmlHandler extends DefaultHandler {

  // The DocumentInfo object in which to store the contents of the XML
  private DocumentInfo documentInfo = null;

  // Status values extracted from XML data
  private String returnCode = "";
  private String errorText = "";
  private String swVersion = "";

  // We currently have two encryption methods (AES and RSA) that may be employed
  private boolean aesEncrypted = false;
  /**
   * At most one of the two flags is set at a time; setEncryptionMode always sets both together.
   */
  private boolean rsaEncrypted = false;

  // To store the element data
  private StringBuilder textBuffer = new StringBuilder(512);

  /**
   * Creates a new <code>JobInfoXmlHandler</code> instance.
   * @param documentInfo the DocumentInfo object in which to store the XML data
   * extracted during parsing
   */
  public JobInfoXmlHandler(DocumentInfo documentInfo) {

    this.documentInfo = documentInfo;

  }

  /**
   * Process the start of an element in the XML output document.
   * @param namespaceURI the namespace URI
   * @param localName the local name
   * @param qName the qualified name
   * @param attrs the attributes attached to the element
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {

    String attrLocalName = null;
    String attrQName = null;
    String attrValue = null;
    // The buffer is cleared at the end of this method, so text seen before a child element starts
    // is discarded.
    int count = attrs.getLength();

    // Iterate through the attributes
    for (int i = 0;i < count;i++) {

      attrLocalName = attrs.getLocalName(i);
      attrQName = attrs.getQName(i);
      attrValue = attrs.getValue(i);

      // The version of the data
      if ((attrLocalName.equalsIgnoreCase("dataVersion")) || (attrQName.equalsIgnoreCase("dataVersion"))) {

        try {

          // No null check here, unlike the branch below; a null documentInfo throws
          // NullPointerException when dataVersion is present. Because this if runs before the
          // else-if chain, the dataVersion branch below it is never reached.
          documentInfo.version = Short.parseShort(attrValue);

        }
        catch (NumberFormatException nfe) {

          // Ignore and leave the version as is
        }

      }

      // The return code
      if (attrLocalName.equalsIgnoreCase("returnCode")) {

        returnCode = attrValue;

      }
      // the errorText
      else if (attrLocalName.equalsIgnoreCase("errorText")) {

        errorText = attrValue;

      }
      // the SW version
      else if (attrLocalName.equalsIgnoreCase("SWVer")) {

        swVersion = attrValue;

      }
      // The data version
      else if (attrLocalName.equalsIgnoreCase("dataVersion")) {

        try {

          if (documentInfo != null) {

            documentInfo.version = Short.parseShort(attrValue);

          }

        }
        catch (NumberFormatException nfe) {

          // Ignore and leave the version as is
        }

      }
      // The method of encryption used
      else if (attrLocalName.equalsIgnoreCase("dataEncryption")) {

        // Encryption mode persists for every later element until another dataEncryption attribute
        // changes it.
        setEncryptionMode(attrValue);

      }

    }

    // Clear the data buffer
    textBuffer.setLength(0);

  }

  /**
   * Sets the encryption mode to be used.
   *
   * @param encryptionModeTag The string representing the encryption mode.
   */
  private void setEncryptionMode(String encryptionModeTag) {
    // Matching is case-sensitive, so "aes" counts as not encrypted. A null value throws
    // NullPointerException.
    if (encryptionModeTag.equals("AES")) {

      // AES encrypted
      aesEncrypted = true;
      rsaEncrypted = false;

    } else if (encryptionModeTag.equals("RSA")) {

      // RSA encrypted
      aesEncrypted = false;
      rsaEncrypted = true;

    } else {

      // Not encrypted
      aesEncrypted = false;
      rsaEncrypted = false;

    }
  }

  /**
   * Process the end of an element in the XML output document
   * @param namespaceURI the namespace URI
   * @param localName the local name
   * @param qName the qualified name
   */
  public void endElement(String namespaceURI, String localName, String qName) {

    try {

      // Grab the data in the buffer
      String data = TextUtil.clean(textBuffer.toString());
      // Depending on the encrypted mode, decryption of the data rests here
      if (aesEncrypted) {
        // The transport decryption is applied first. For version 1 data a second RSA decryption
        // follows, so version 1 text with RSA mode set is decrypted twice.
        data = CryptoUtil.decrypt(data);
      } else if (rsaEncrypted){
        data = EncryptionHelper.decrypt(data);
      }

      if (documentInfo != null && documentInfo.version == 1){
        data = EncryptionHelper.decrypt(data);
      }

      // The printer alias
      if (localName.equalsIgnoreCase("printAlias")) {

        documentInfo.sollavikID = data;

      }
      // The PTID
      else if (localName.equalsIgnoreCase("PTID")) {

        documentInfo.PTID = data;

      }
      // The job status
      else if (localName.equalsIgnoreCase("jobState")) {

        // Any parse or decrypt failure in this chain is caught below and logged at FINER, which
        // leaves the field unchanged and does not stop parsing.
        documentInfo.status = Short.parseShort(data);

      }
      // The job ID
      else if (localName.equalsIgnoreCase("jobID")) {

        documentInfo.jobId = Integer.parseInt(data);

      }
      // The job name
      else if (localName.equalsIgnoreCase("jobName")) {

        documentInfo.documentName = data;

      }
      // The job size
      else if (localName.equalsIgnoreCase("jobSize")) {

        documentInfo.fileSize = Double.parseDouble(data);

      }
      // Size of job so far transmitted
      else if (localName.equalsIgnoreCase("jobTransmittedSize")) {

        documentInfo.transmittedSize = Double.parseDouble(data);

      }
      // The job pages
      else if (localName.equalsIgnoreCase("jobPgCount")) {

        documentInfo.pages = Short.parseShort(data);

      }
      // The page ranges
      else if (localName.equalsIgnoreCase("pageRanges")) {

        documentInfo.pageRanges = data;

      }
      // The encryption type
      else if (localName.equalsIgnoreCase("jobCrypto")) {

        documentInfo.encryptionType = Short.parseShort(data);

      }
      // The job owner
      else if (localName.equalsIgnoreCase("jobOwner")) {

        documentInfo.userEmail = data;

      }
      // The job owner's password
      else if (localName.equalsIgnoreCase("jobOwnerPassword")) {

        // The password is decrypted again with CryptoUtil even after any mode-level decryption
        // above.
        documentInfo.userPassword = CryptoUtil.decrypt(data);

      }
      // The job owner's URL
      else if (localName.equalsIgnoreCase("jobOwnerURL")) {

        documentInfo.userUrl = data;

      }
      // The job recipient
      else if (localName.equalsIgnoreCase("jobRecipient")) {

        documentInfo.deliverToID = data;

      }
      // The job recipient's password
      else if (localName.equalsIgnoreCase("jobRecipientPassword")) {

        // Base64 content is passed as raw bytes using the platform default charset.
        documentInfo.setRecipientPassword(Base64.decode(data.getBytes()));

      }
      // The number of copies requested
      else if (localName.equalsIgnoreCase("jobCopiesRequested")) {

        documentInfo.copiesRequested = Short.parseShort(data);

      }
      // The job compression
      else if (localName.equalsIgnoreCase("jobCompressionType")) {

        documentInfo.compressionType = Short.parseShort(data);

      }
      // The job encryption type
      else if (localName.equalsIgnoreCase("jobEncryptionType")) {

        documentInfo.encryptionType = Short.parseShort(data);

      }
      // The job encryption password
      else if (localName.equalsIgnoreCase("jobEncryptionPassword")) {

        documentInfo.setEncryptionPassword(Base64.decode(data.getBytes()));

      }
      // The job privacy printing mode
      else if (localName.equalsIgnoreCase("jobPrivacy")) {

        documentInfo.privacyPrintingMode = Destination.PRIVACY_LEVEL.fromLabelIgnoreCase(data);

      }
      // The job privacy printing required flag
      else if (localName.equalsIgnoreCase("jobPrivacyRequired")) {

        documentInfo.privacyPrintingRequired = data.equalsIgnoreCase("true");

      }
      // The job privacy printing reference
      else if (localName.equalsIgnoreCase("jobPrivacyReference")) {

        documentInfo.privacyPrintingReference = data;

      }
      // The job anonymity level printing mode
      else if (localName.equalsIgnoreCase("jobAnonymityLevel")) {

        Destination.ANONYMITY_LEVEL anonymity = Destination.ANONYMITY_LEVEL.NONE;
        // While anonymity control is off the level is forced to NONE and the element text is never
        // parsed.
        if (ServerSettings.getEnablePrinterAnonymityControl()) {
          anonymity = Destination.ANONYMITY_LEVEL.fromLevel(Integer.parseInt(data));
        }
        documentInfo.anonymityLevel = anonymity;

      }
      // The time at which the document was created
      else if (localName.equalsIgnoreCase("timeAtCreation")) {

        documentInfo.timeReceived = Long.parseLong(data);

      }
      // The time at which the document was processed
      else if (localName.equalsIgnoreCase("timeAtProcessing")) {

        documentInfo.timeProcessed = Long.parseLong(data);

      }
      // The time at which notification took place
      else if (localName.equalsIgnoreCase("timeAtNotifying")) {

        documentInfo.timeNotified = Long.parseLong(data);

      }
      // The encoded job info blob
      else if (localName.equalsIgnoreCase("encodedJobInfo")) {

        documentInfo.encodedJobInfo = data;

      }
      // The PMS data
      else if (localName.equalsIgnoreCase("pmsData")) {

        documentInfo.pmsData = data;

      }
      // The PMS client UID
      else if (localName.equalsIgnoreCase("pmsClientUID")) {

        documentInfo.pmsClientUID = data;

      }
      // The PMS status
      else if (localName.equalsIgnoreCase("pmsStatus")) {

        documentInfo.pmsStatus = Short.parseShort(data);

      }
      // The job data type
      else if (localName.equalsIgnoreCase("dataType")) {

        documentInfo.dataType = Short.parseShort(data);

      }
      // The job print count
      else if (localName.equalsIgnoreCase("printCount")) {

        documentInfo.printCount = Short.parseShort(data);

      }
      // The first time the document was printed
      else if (localName.equalsIgnoreCase("firstPrintTime")) {

        documentInfo.firstPrintTime = Long.parseLong(data);

      }
      // Flag indicating whether the document is a URI or not
      else if (localName.equalsIgnoreCase("isURI")) {

        // Boolean.valueOf yields true only for "true" ignoring case; any other text, including an
        // empty string, gives false.
        documentInfo.isURI = Boolean.valueOf(data);

      }
      // Finishing
      else if (localName.equalsIgnoreCase("finishing")) {

        documentInfo.finishing = Integer.parseInt(data);

      }
      // Media
      else if (localName.equalsIgnoreCase("media")) {

        documentInfo.media = data;

      }
      // Orientation
      else if (localName.equalsIgnoreCase("orientation")) {

        documentInfo.orientation = Integer.parseInt(data);

      }
      // Output bin
      else if (localName.equalsIgnoreCase("outputBin")) {

        documentInfo.outputBin = data;

      }
      // Print quality
      else if (localName.equalsIgnoreCase("printQuality")) {

        documentInfo.printQuality = Integer.parseInt(data);

      }
      // Printer resolution
      else if (localName.equalsIgnoreCase("printerResolution")) {

        documentInfo.printerResolution = data;

      }
      // Sides
      else if (localName.equalsIgnoreCase("sides")) {

        documentInfo.sides = data;

      }
      // Colour mode
      else if (localName.equalsIgnoreCase("colourMode")) {

        documentInfo.colourMode = data;

      }
      // Any extension elements
      else if (localName.startsWith("pon-ext-")) {

        // Secret extension values carry an extra CryptoUtil layer on top of any mode-level
        // decryption.
        if (DocumentInfo.isSecretKey(localName)) {

          documentInfo.setExtension(localName, CryptoUtil.decrypt(data));

        }
        else {

          documentInfo.setExtension(localName, data);

        }

      }

    } catch (Exception exception) {

      // Only the exception message is logged, so the element name that failed is lost.
      Logger.log(Level.FINER, "caught exception: " + exception.getMessage());

    }

    // Clear the data buffer
    textBuffer.setLength(0);

  }

  /**
   * Process the characters of an element in the XML output document
   * @param ch the character array to store the characters in
   * @param start the start offset
   * @param length the length of the data to store
   */
  public void characters(char[] ch, int start, int length) {

    // SAX may deliver one element's text across several calls, so the chunks are appended here and
    // joined in endElement.
    if (length > 0) {

      textBuffer.append(ch, start, length);

    }

  }

  /**
   * Get the return code from the XML output document
   * @return a string containing the return code
   */
  public String getReturnCode() {

    // Returns "" when no returnCode attribute was seen. swVersion is collected during parsing but
    // has no getter.
    return returnCode;

  }

  /**
   * Get the error text from the XML output document
   * @return a string containing the error text
   */
  public String getErrorText() {

    return errorText;

  }

}
