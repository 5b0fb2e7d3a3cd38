package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.DelimitedTokenizer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpConstants;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.multipart.Attribute;
import org.jboss.netty.handler.codec.http.multipart.HttpDataFactory;
import org.jboss.netty.handler.codec.http.multipart.InterfaceHttpData;
import org.jboss.netty.util.internal.CaseIgnoringComparator;

/**
 * Decodes the FAPI parameters of a request from its query string and its
 * url-encoded or XML body.
 */
public class FapiRequestDecoder4 {
  /**
   * Factory used to create InterfaceHttpData
   */
  private final HttpDataFactory factory;

  /**
   * Request to decode
   */
  private final HttpRequest request;

  /**
   * Default charset to use
   */
  private final Charset charset;

  /**
   * Whether the body is to be decoded
   */
  private boolean decodeBody;

  /**
   * Whether the last chunk was already received
   */
  private boolean dataComplete;

  /**
   * HttpDatas from Body
   */
  private final List<InterfaceHttpData> httpDatas = new ArrayList<InterfaceHttpData>();

  /**
   * HttpDatas as Map from Body
   */
  private final Map<String, List<InterfaceHttpData>> dataByName = new TreeMap<String, List<InterfaceHttpData>>(
      CaseIgnoringComparator.INSTANCE);

  /**
   * Remaining data buffer
   */
  private ChannelBuffer undecodedBuffer;

  /**
   * Decode status
   */
  private DecodeStatus status = DecodeStatus.NOTSTARTED;

  /**
   * Method
   */
  private final HttpMethod method;

  /**
   * Current attribute being decoded
   */
  private Attribute currentAttribute;

  /**
   * The full FAPI string
   */
  private String fapiString;

  /**
   * The FAPI function
   */
  private String fapiFunc = null;

  /**
   * Parses the query string data. This method only parses the URI in this
   * request.
   */
  private void parseQueryString(HttpRequest therequest) throws ErrorDataDecoderException {

    String query = therequest.getUri();
    if (query.startsWith("/")) {
      query = query.substring(1);
    }

    if (query.startsWith("?")) {
      // remove '?' prefix
      query = query.substring(1);
    }

    // This local value steers the raw-value handling after the loop; the fapiFunc field is also
    // set from it so the body decoding sees the same function.
    String fapiFunc = "";
    String recipient_pwd = "";
    String encrypt_pwd = "";
    String job_info64 = "";
    String printerURI = "";

    String decodedValue;

    String name;
    String value;
    DelimitedTokenizer tokenizer = new DelimitedTokenizer("&", query);
    while ((name = tokenizer.nextToken()) != null) {
      if ((name) != null && name.indexOf("=") > -1) {
        decodedValue = null;
        // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c". Tokens with no '='
        // are skipped.
        value = name.substring(name.indexOf("=") + 1);
        name = name.substring(0, name.indexOf("="));
        if (name.equals("fcsAPIfunc")) {
          decodedValue = urlDecode(value, charset);
          fapiFunc = decodedValue;
          this.fapiFunc = decodedValue;
        } else {
          // These four names are kept raw and never decoded here. decodedValue stays null, so they
          // are stored after the loop, raw or decoded depending on the function.
          if (name.equals("job_recipient_password")) {
            recipient_pwd = value;
          } else if (name.equals("job_encryption_password")) {
            encrypt_pwd = value;
          }

          else if (name.equals("encoded_job_info")) {
            job_info64 = value;
          }

          else if (name.equals("printerURI")) {
            printerURI = value;
          }

          else {
            decodedValue = urlDecode(value, charset);
          }

        }

        logMessage("FapiRequestDecoder parsed query parameter with name: " + name + " - rawValue: " + maskSecret(name, value) + " - decodedValue: " + ((decodedValue == null) ? "null" : decodedValue));

        // Empty names, and values that decode to an empty string, are not stored.
        if (name.length() > 0 && decodedValue != null && decodedValue.length() > 0) {
          Attribute attribute = factory.createAttribute(therequest, name, decodedValue);

          addHttpData(attribute);

          try {
            logMessage("During parseQueryString(), decoded FAPI attribute with name: " + attribute.getName() + " - value: " + attribute.getValue());
          }

          catch (IOException ex) {
            logMessage("During parseQueryString(), unable to access attribute value due to IOException: " + ex.getClass().getName() + " - " + ex.getMessage());
          }

        }

      }
    }

    // The check comes after the loop, so fcsAPIfunc may appear anywhere in the query string. Raw
    // values keep their percent escapes, so "a%2Bb" stays "a%2Bb" instead of becoming "a+b".
    if ("NotifyPeer".equalsIgnoreCase(fapiFunc) || "ReplicateJob".equalsIgnoreCase(fapiFunc)) {
      // Replace these attributes with their raw (not URL-decoded) values

      if (recipient_pwd != null && recipient_pwd.length() > 0) {
        // Drops every entry under the name from the lookup map, so the raw attribute added next is
        // the one getHttpData returns.
        removeByName("job_recipient_password");
        addHttpData(factory.createAttribute(therequest, "job_recipient_password", recipient_pwd));
      }

      if (encrypt_pwd != null && encrypt_pwd.length() > 0) {
        removeByName("job_encryption_password");
        addHttpData(factory.createAttribute(therequest, "job_encryption_password", encrypt_pwd));
      }

      if (job_info64 != null && job_info64.length() > 0) {
        removeByName("encoded_job_info");
        addHttpData(factory.createAttribute(therequest, "encoded_job_info", job_info64));
      }
    }

    else if ("GetJobs".equalsIgnoreCase(fapiFunc) && printerURI != null && printerURI.length() > 0) {
      removeByName("printerURI");
      addHttpData(factory.createAttribute(therequest, "printerURI", printerURI));

    }

    if (!"NotifyPeer".equalsIgnoreCase(fapiFunc) && !"ReplicateJob".equalsIgnoreCase(fapiFunc)) {
      addDecodedQueryValue(therequest, "job_recipient_password", recipient_pwd);
      addDecodedQueryValue(therequest, "job_encryption_password", encrypt_pwd);
      addDecodedQueryValue(therequest, "encoded_job_info", job_info64);
    }
    if (!"GetJobs".equalsIgnoreCase(fapiFunc)) {
      addDecodedQueryValue(therequest, "printerURI", printerURI);
    }
  }

  /**
   * Entries with the same name are kept in arrival order. dataByName ignores case, so "Foo" and
   * "foo" share one list.
   */
  private void addHttpData(InterfaceHttpData data) {
    if (data == null) {
      return;
    }
    List<InterfaceHttpData> datas = dataByName.get(data.getName());
    if (datas == null) {
      datas = new ArrayList<InterfaceHttpData>(1);
      dataByName.put(data.getName(), datas);
    }
    datas.add(data);
    httpDatas.add(data);
  }

  /**
   * Clears the name from dataByName only; the name matches case-insensitively and httpDatas is
   * left as it is.
   */
  private void removeByName(String name) {
    if (name == null)
      return;

    List<InterfaceHttpData> currentList = dataByName.get(name);

    if (currentList == null)
      return;

    dataByName.remove(name);
  }

  /**
   * Stores a URL-decoded query value under the name when it is not empty.
   */
  private void addDecodedQueryValue(HttpRequest therequest, String name, String rawValue) throws ErrorDataDecoderException {
    if (rawValue != null && rawValue.length() > 0) {
      String decoded = urlDecode(rawValue, charset);
      if (decoded.length() > 0) {
        addHttpData(factory.createAttribute(therequest, name, decoded));
      }
    }
  }

  /**
   * When set, log messages are logged at Level.FINE and also printed to stdout
   */
  private boolean debug = false;

  /**
   * Create a FapiRequestDecoder4 with the default charset
   * {@link HttpConstants#DEFAULT_CHARSET}
   * 
   * @param factory
   *          the factory used to create InterfaceHttpData
   * @param request
   *          the request to decode
   * @throws NullPointerException
   *           for request or factory
   * @throws ErrorDataDecoderException
   *           if the default charset was wrong when decoding or other errors
   */
  public FapiRequestDecoder4(HttpDataFactory factory, HttpRequest request) throws ErrorDataDecoderException, IncompatibleDataDecoderException {
    this(factory, request, HttpConstants.DEFAULT_CHARSET);
  }

  /**
   * Create a FapiRequestDecoder4 with the given charset
   * 
   * @param factory
   *          the factory used to create InterfaceHttpData
   * @param request
   *          the request to decode
   * @param charset
   *          the charset to use as default (cannot be null)
   * @throws NullPointerException
   *           for request or charset or factory
   * @throws ErrorDataDecoderException
   *           if the charset was wrong when decoding or other errors
   */
  public FapiRequestDecoder4(HttpDataFactory factory, HttpRequest request, Charset charset) throws ErrorDataDecoderException {
    if (factory == null) {
      throw new NullPointerException("factory");
    }
    if (request == null) {
      throw new NullPointerException("request");
    }
    if (charset == null) {
      throw new NullPointerException("charset");
    }
    // Fill default values

    this.request = request;
    this.charset = charset;
    this.factory = factory;

    method = request.getMethod();

    // Any method other than POST, PUT or PATCH leaves decodeBody false, so its body is never
    // decoded.
    if (method.equals(HttpMethod.POST) || method.equals(HttpMethod.PUT) || method.equals(HttpMethod.PATCH)) {
      decodeBody = true;
    } else if (method.equals(HttpMethod.GET))
      decodeBody = false;

    // Parse query string before content
    parseQueryString(request);
    // A request that is not chunked carries its whole body, so it is decoded at once; chunked
    // bodies come in through offer.
    if (!this.request.isChunked()) {
      dataComplete = true;
      if (decodeBody) {
        undecodedBuffer = this.request.getContent();
        decodeIfReady();
      }
    }
  }

  /**
   * Return the method of the request
   * 
   * @return the request method
   */
  public HttpMethod getMethod() {
    return method;
  }

  /**
   * Return the request http data list. Only available once all data has been
   * received.
   * 
   * @return the request http data list
   * @throws NotEnoughDataDecoderException
   *           if not all data has been received yet
   */
  public List<InterfaceHttpData> getHttpDatas() throws NotEnoughDataDecoderException {
    if (!dataComplete) {
      // disabled read if not finished
      throw new NotEnoughDataDecoderException();
    }

    return httpDatas;
  }

  /**
   * Return the first http data identified as {@code name}. Only available once
   * all data has been received.
   * 
   * @param name
   *          name of the field
   * @return the first http data
   * @throws NotEnoughDataDecoderException
   *           if not all data has been received yet
   */
  public InterfaceHttpData getHttpData(String name) throws NotEnoughDataDecoderException {
    if (!dataComplete) {
      // disabled read if not finished
      throw new NotEnoughDataDecoderException();
    }

    // The lookup ignores case; with duplicates, the earliest stored entry is returned.
    List<InterfaceHttpData> list = dataByName.get(name);
    if (list != null) {
      return list.get(0);
    }
    return null;
  }

  /**
   * Request body is chunked content
   * 
   * @param chunk
   *          the received chunk
   * @throws ErrorDataDecoderException
   *           if the chunk could not be decoded
   */
  public void offer(HttpChunk chunk) throws ErrorDataDecoderException {
    ChannelBuffer content = chunk.getContent();
    if (undecodedBuffer == null) {
      undecodedBuffer = content;
    } else {
      // Chunks are joined by wrapping rather than copying. Bytes arriving when decodeBody is false
      // are still gathered but never decoded.
      undecodedBuffer = ChannelBuffers.wrappedBuffer(undecodedBuffer, content);
    }
    if (chunk.isLast()) {
      dataComplete = true;
    }
    if (decodeBody) {
      decodeIfReady();
    }
  }

  /**
   * Decode the body data if it is ready
   */
  private void decodeIfReady() throws ErrorDataDecoderException {
    // Once a line end has been seen, later data is not decoded. The status only moves to EPILOGUE
    // when the last chunk is in.
    if (status == DecodeStatus.PREEPILOGUE || status == DecodeStatus.EPILOGUE) {
      if (dataComplete) {
        // EPILOGUE: FINISH
        status = DecodeStatus.EPILOGUE;
      }
    } else {
      decodeFromBackingArray();
    }
  }

  /**
   * Add this InterfaceHttpData attribute
   * 
   * @param data
   */
  private void addDecodedData(InterfaceHttpData data) {
    if (data == null) {
      return;
    }
    List<InterfaceHttpData> datas = dataByName.get(data.getName());
    if (datas == null) {
      datas = new ArrayList<InterfaceHttpData>(1);
      dataByName.put(data.getName(), datas);
    }
    datas.add(data);
    httpDatas.add(data);
  }

  /**
   * Decode the attributes reading the buffer byte by byte
   * 
   * @throws ErrorDataDecoderException
   */
  private void decodeByteByByte() throws ErrorDataDecoderException {
    ChannelBuffer buffer = undecodedBuffer;
    int firstpos = buffer.readerIndex();
    int currentpos = firstpos;
    int backpos = currentpos;
    int contentpos = currentpos;
    // Now check if it is an attribute
    if (status == DecodeStatus.NOTSTARTED) {
      status = DecodeStatus.DISPOSITION;
    }

    boolean checkbytes = true;
    try {
      loop: while (buffer.readable() && checkbytes) {
        // Get the next byte
        char nextchar = (char) buffer.readUnsignedByte();
        currentpos++;
        switch (status) {
        case DISPOSITION:
          // search '='
          if (nextchar == '=') {
            status = DecodeStatus.FIELD;
            // backpos here is a length, not a position. For "ab=1" read from index 0, '=' leaves
            // currentpos at 3, so backpos = 3 - 1 - 0 = 2 and the name is "ab".
            backpos = currentpos - 1 - firstpos;

            String attributeName = buffer.toString(firstpos, backpos, charset);

            attributeName = urlDecode(attributeName, charset);

            // A leading '?' is dropped so a body that starts with one still names its first field
            // plainly.
            if (attributeName.startsWith("?")) {
              attributeName = attributeName.substring(1);
            }

            currentAttribute = factory.createAttribute(request, attributeName);

            firstpos = currentpos;
            continue loop;
          } else if (nextchar == '&') { // special empty FIELD
            // "a&" stores attribute "a" with an empty value and leaves no current attribute.
            status = DecodeStatus.DISPOSITION;
            backpos = currentpos - 1 - firstpos;
            String attributeName = buffer.toString(firstpos, backpos, charset);

            attributeName = urlDecode(attributeName, charset);

            currentAttribute = factory.createAttribute(request, attributeName);
            currentAttribute.setValue(""); // empty
            addDecodedData(currentAttribute);
            currentAttribute = null;
            firstpos = currentpos;
            continue loop;
          }

          else if (nextchar == '<' && buffer.readableBytes() >= 4) {
            // The four bytes after '<' are read with absolute gets, which leave the reader index
            // alone; readableBytes >= 4 keeps them in range.
            char nextnextchar = (char) buffer.getUnsignedByte(currentpos);
            char nextnextnextchar = (char) buffer.getUnsignedByte(currentpos + 1);
            char nextnextnextnextchar = (char) buffer.getUnsignedByte(currentpos + 2);
            char nextnextnextnextnextchar = (char) buffer.getUnsignedByte(currentpos + 3);

            // XML declaration: the rest of the buffer is the FAPI string
            if ('<' == nextchar && '?' == nextnextchar && 'x' == nextnextnextchar && 'm' == nextnextnextnextchar && 'l' == nextnextnextnextnextchar) {
              // Jump straight to the end of the readable bytes. firstpos is still at the start of
              // the pending name, so the stored value begins with the '<' itself and covers the
              // whole XML text.
              currentpos += buffer.readableBytes();
              // The XML text is stored under a named attribute, so processBuffer handles it in its
              // named branch rather than its currentAttribute == null branch.
              currentAttribute = factory.createAttribute(request, "fapiString");
              status = DecodeStatus.XML;
              buffer.readerIndex(currentpos);
              checkbytes = true;
            }
          }

          break;
        case FIELD:
          // search '&', CR LF or LF
          if (nextchar == '&') {
            status = DecodeStatus.DISPOSITION;
            // Here backpos is an absolute index, so the slice length is backpos - firstpos. For
            // "a=12&" from index 0, firstpos is 2 and '&' leaves currentpos at 5, giving backpos 4
            // and the value "12".
            backpos = currentpos - 1;
            processBuffer(buffer.slice(firstpos, backpos - firstpos));
            firstpos = currentpos;
            checkbytes = true;
            continue loop;
          } else if (nextchar == '\r') {
            if (buffer.readable()) {
              char nextnextchar = (char) buffer.readUnsignedByte();
              currentpos++;

              if (nextnextchar == '\n') {
                status = DecodeStatus.PREEPILOGUE;
                // Both the CR and the LF are left out of the value, hence minus 2. Once a line end
                // is seen the loop stops, and later bytes are never decoded.
                backpos = currentpos - 2;
                processBuffer(buffer.slice(firstpos, backpos - firstpos));
                firstpos = currentpos;
                checkbytes = false;
                continue loop;
              } else {
                // Error because nothing else can follow
                backpos = 0;
                throw new ErrorDataDecoderException("Bad end of line");
              }
            } else {
              // Leave the '\r' out of the field value for now
              backpos = 0;
              // A CR that ends the available data is given back. firstpos lands just before it and
              // the reader index is rewound there below, so the next chunk rereads it and can
              // check for the LF.
              currentpos--;
            }
          } else if (nextchar == '\n') {
            status = DecodeStatus.PREEPILOGUE;
            backpos = currentpos - 1;
            processBuffer(buffer.slice(firstpos, backpos - firstpos));
            firstpos = currentpos;
            checkbytes = false;
            continue loop;
          }
          break;
        case XML:
          currentpos += buffer.readableBytes();
          buffer.readerIndex(currentpos);
          checkbytes = true;
          break;
        default:
          // just stop
          checkbytes = false;
          break;
        }
      }
      // With the last chunk in, whatever lies between firstpos and currentpos is the final value.
      // A value with no bytes still gets an empty buffer so the attribute is completed and stored.
      // This runs before the partial-content step below, so the last chunk is never kept as
      // partial content.
      if (this.dataComplete && currentAttribute != null) {
        // special case for finished data
        contentpos = currentpos;
        if (contentpos > firstpos) {
          processBuffer(buffer.slice(firstpos, contentpos - firstpos));
        } else if (!currentAttribute.isCompleted()) {
          processBuffer(ChannelBuffers.EMPTY_BUFFER);
        }
        firstpos = currentpos;
        status = DecodeStatus.EPILOGUE;
        return;
      }
      if (checkbytes && currentAttribute != null) {
        // Keep the partial field content and rewind to the unprocessed bytes
        if (status == DecodeStatus.FIELD || status == DecodeStatus.XML) {
          // The bytes so far are appended as incomplete content and the reader index is moved past
          // them, so the next offer continues the same value without rereading them.
          currentAttribute.addContent(buffer.slice(firstpos, currentpos - firstpos), false);
          firstpos = currentpos;
        }
        buffer.readerIndex(firstpos);
      }
    } catch (ErrorDataDecoderException e) {
      // error while decoding
      undecodedBuffer.readerIndex(firstpos);
      throw e;
    } catch (IOException e) {
      // error while decoding
      undecodedBuffer.readerIndex(firstpos);
      throw new ErrorDataDecoderException(e);
    }
  }

  /**
   * Decode the attributes by directly accessing the backing array if any.
   * 
   * @throws ErrorDataDecoderException
   */
  private void decodeFromBackingArray() throws ErrorDataDecoderException {
    FapiBuffer lineBuffer = null;
    try {
      // FapiBuffer throws when the buffer has no backing array, and the byte-by-byte decoder then
      // runs the same state machine. A change to one method belongs in the other too.
      lineBuffer = new FapiBuffer(undecodedBuffer);
    } catch (Exception ex1) { // SeekAheadNoBackArrayException, thrown sneakily by FapiBuffer
      // segment is not from a backing array: use other method
      decodeByteByByte();
      return;
    }

    ChannelBuffer buffer = undecodedBuffer;
    int firstpos = buffer.readerIndex();
    int currentpos = firstpos;
    int backpos = currentpos;
    int contentpos = currentpos;
    // Now check if it is an attribute
    if (status == DecodeStatus.NOTSTARTED) {
      status = DecodeStatus.DISPOSITION;
    }

    boolean checkbytes = true;
    try {
      // currentpos is kept in step with lineBuffer.position so that the slices and reader index
      // set on buffer match the bytes read from the array.
      loop: while (lineBuffer.position < lineBuffer.limitIndex && checkbytes) {
        // Get the next byte
        char nextchar = (char) (lineBuffer.array[lineBuffer.position++] & 0xFF);
        currentpos++;
        switch (status) {
        case DISPOSITION:
          // search '='
          if (nextchar == '=') {
            status = DecodeStatus.FIELD;
            backpos = currentpos - 1 - firstpos;

            String attributeName = buffer.toString(firstpos, backpos, charset);

            attributeName = urlDecode(attributeName, charset);

            if (attributeName.startsWith("?")) {
              attributeName = attributeName.substring(1);
            }

            currentAttribute = factory.createAttribute(request, attributeName);

            firstpos = currentpos;
            continue loop;
          } else if (nextchar == '&') { // special empty FIELD
            status = DecodeStatus.DISPOSITION;
            backpos = currentpos - 1 - firstpos;
            String attributeName = buffer.toString(firstpos, backpos, charset);

            attributeName = urlDecode(attributeName, charset);

            currentAttribute = factory.createAttribute(request, attributeName);
            currentAttribute.setValue(""); // empty
            addDecodedData(currentAttribute);
            currentAttribute = null;
            firstpos = currentpos;
            continue loop;
          }

          else if (nextchar == '<' && lineBuffer.limitIndex - lineBuffer.position >= 4) {
            char nextnextchar = (char) (lineBuffer.array[lineBuffer.position] & 0xFF);
            char nextnextnextchar = (char) (lineBuffer.array[lineBuffer.position + 1] & 0xFF);
            char nextnextnextnextchar = (char) (lineBuffer.array[lineBuffer.position + 2] & 0xFF);
            char nextnextnextnextnextchar = (char) (lineBuffer.array[lineBuffer.position + 3] & 0xFF);

            // XML declaration: the rest of the buffer is the FAPI string
            if ('<' == nextchar && '?' == nextnextchar && 'x' == nextnextnextchar && 'm' == nextnextnextnextchar && 'l' == nextnextnextnextnextchar) {
              currentpos += lineBuffer.limitIndex - lineBuffer.position;
              lineBuffer.position = lineBuffer.limitIndex;
              currentAttribute = factory.createAttribute(request, "fapiString");
              status = DecodeStatus.XML;
              buffer.readerIndex(currentpos);
              checkbytes = true;
            }
          }

          break;
        case FIELD:
          // search '&', CR LF or LF
          if (nextchar == '&') {
            status = DecodeStatus.DISPOSITION;
            backpos = currentpos - 1;
            processBuffer(buffer.slice(firstpos, backpos - firstpos));
            firstpos = currentpos;
            checkbytes = true;
            continue loop;
          } else if (nextchar == '\r') {
            if (lineBuffer.position < lineBuffer.limitIndex) {
              char nextnextchar = (char) (lineBuffer.array[lineBuffer.position++] & 0xFF);
              currentpos++;

              if (nextnextchar == '\n') {
                status = DecodeStatus.PREEPILOGUE;

                backpos = currentpos - 2;
                lineBuffer.unread(0);
                processBuffer(buffer.slice(firstpos, backpos - firstpos));
                firstpos = currentpos;
                checkbytes = false;
                continue loop;
              } else {
                // Error because nothing else can follow
                lineBuffer.unread(0);
                backpos = 0;
                throw new ErrorDataDecoderException("Bad end of line");
              }
            } else {
              if (lineBuffer.limitIndex > 0) {
                // Leave the '\r' out of the field value for now
                backpos = 0;
                currentpos--;
              }
            }
          } else if (nextchar == '\n') {
            status = DecodeStatus.PREEPILOGUE;
            backpos = currentpos - 1;
            lineBuffer.unread(0);
            processBuffer(buffer.slice(firstpos, backpos - firstpos));
            firstpos = currentpos;
            checkbytes = false;
            continue loop;
          }
          break;
        case XML:
          currentpos += lineBuffer.limitIndex - lineBuffer.position;
          lineBuffer.position = lineBuffer.limitIndex;
          buffer.readerIndex(currentpos);
          checkbytes = true;
          break;
        default:
          // just stop
          lineBuffer.unread(0);
          checkbytes = false;
          break;
        }
      }
      if (this.dataComplete && currentAttribute != null) {
        // special case for finished data
        contentpos = currentpos;
        if (contentpos > firstpos) {
          processBuffer(buffer.slice(firstpos, contentpos - firstpos));
        } else if (!currentAttribute.isCompleted()) {
          processBuffer(ChannelBuffers.EMPTY_BUFFER);
        }
        firstpos = currentpos;
        status = DecodeStatus.EPILOGUE;
        return;
      }
      if (checkbytes && currentAttribute != null) {
        // Keep the partial field content and rewind to the unprocessed bytes
        if (status == DecodeStatus.FIELD || status == DecodeStatus.XML) {
          currentAttribute.addContent(buffer.slice(firstpos, currentpos - firstpos), false);
          firstpos = currentpos;
        }
        buffer.readerIndex(firstpos);
      }
    } catch (ErrorDataDecoderException e) {
      // error while decoding
      undecodedBuffer.readerIndex(firstpos);
      throw e;
    } catch (IOException e) {
      // error while decoding
      undecodedBuffer.readerIndex(firstpos);
      throw new ErrorDataDecoderException(e);
    }
  }

  /**
   * Completes the current attribute with the given buffer and stores it. With
   * no current attribute, the buffer is read as the FAPI string.
   * 
   * @param buffer
   * @throws ErrorDataDecoderException
   *           on wrong Charset encoding
   * @throws IOException
   *           if the attribute content could not be accessed
   */
  private void processBuffer(ChannelBuffer buffer) throws ErrorDataDecoderException, IOException {
    if (currentAttribute == null) {
      // Only the fapiString field keeps this text. The attribute created here is not added to the
      // lists and is cleared at the end of this method.
      int readableBytes = buffer.readableBytes();
      if (readableBytes > 0) {
        byte[] bytes = new byte[readableBytes];
        buffer.readBytes(bytes);
        fapiString = new String(bytes, charset);
        currentAttribute = factory.createAttribute(request, "fapiString", fapiString);
        logMessage("Created fapiString attribute with value: " + fapiString);
      }
    } else {
      currentAttribute.addContent(buffer, true);

      String attributeName = currentAttribute.getName();
      String rawValue = currentAttribute.getChannelBuffer().toString(charset);

      String decodedValue = null;
      // fcsAPIfunc has to arrive before the attributes it affects, since fapiFunc is checked as
      // each later attribute completes. Attributes stored before it have already been URL-decoded.
      if (attributeName.equalsIgnoreCase("fcsAPIfunc")) {
        decodedValue = urlDecode(rawValue, charset);
        logMessage("Processing FAPI attribute with name: " + attributeName + " - rawValue: " + rawValue + " - decodedValue: " + decodedValue);
        fapiFunc = decodedValue;
        currentAttribute.setValue(decodedValue);
      } else if (("NotifyPeer".equalsIgnoreCase(fapiFunc) || "ReplicateJob".equalsIgnoreCase(fapiFunc)) && DocumentInfo
          .isRawValueAttribute(attributeName)) {
        logMessage("Processing FAPI attribute with name: " + attributeName + " - rawValue: " + maskSecret(attributeName, rawValue));

        currentAttribute.setValue(rawValue);
      }

      else if ("GetJobs".equalsIgnoreCase(fapiFunc) && "printerURI".equalsIgnoreCase(attributeName)) {
        logMessage("Processing FAPI attribute with name: " + attributeName + " - rawValue: " + rawValue);

        currentAttribute.setValue(rawValue);
      }

      else if (status == DecodeStatus.XML) {
        logMessage("Processing FAPI attribute with name: " + attributeName + " - rawValue: " + rawValue);

        currentAttribute.setValue(rawValue);
      }

      else {
        decodedValue = urlDecode(rawValue, charset);
        logMessage("Processing FAPI attribute with name: " + attributeName + " - rawValue: " + maskSecret(attributeName, rawValue) + " - decodedValue: " + maskSecret(attributeName, decodedValue));
        currentAttribute.setValue(decodedValue);
      }

      logMessage("Processed FAPI attribute with name: " + currentAttribute.getName() + " - value: " + maskSecret(currentAttribute.getName(), currentAttribute.getValue()));
      addDecodedData(currentAttribute);
    }
    // Every call leaves no current attribute, so the next '=' in the body starts a fresh one.
    currentAttribute = null;
  }

  /**
   * Decode an URL encoded String
   * 
   * @param s
   * @param charset
   * @return the URL decoded String
   * @throws ErrorDataDecoderException
   */
  private static String urlDecode(String s, Charset charset) throws ErrorDataDecoderException {
    // Null becomes an empty string. URLDecoder turns both '+' and "%20" into a space, so "a+b%20c"
    // becomes "a b c". A broken escape such as "%2" is reported as ErrorDataDecoderException.
    if (s == null) {
      return "";
    }
    try {
      return URLDecoder.decode(s, charset.name());
    } catch (UnsupportedEncodingException e) {
      throw new ErrorDataDecoderException(charset.toString(), e);
    } catch (IllegalArgumentException e) {
      throw new ErrorDataDecoderException("Bad string: '" + s + '\'', e);
    }
  }

  /**
   * Clean the http data of the request held by the factory. After calling this
   * method, you will not be able to decode anything with this object.
   */
  public void cleanUp() {
    factory.cleanRequestHttpDatas(request);
  }

  /**
   * Hide the value of a password attribute in log output
   * 
   * @param name
   *          The attribute name
   * @param value
   *          The attribute value
   * @return the value to log
   */
  private static String maskSecret(String name, String value) {
    // Names match case-insensitively; every other value is logged as given.
    if ("job_recipient_password".equalsIgnoreCase(name) || "job_encryption_password".equalsIgnoreCase(name)) {
      return "****";
    }
    return value;
  }

  /**
   * Log the message at the Level.FINER logging level, or at Level.FINE and to
   * stdout when debugging
   * 
   * @param message
   *          The message to log
   */
  private void logMessage(String message) {
    Logger.log((debug ? Level.FINE : Level.FINER), message);
    if (debug) {
      System.out.println(message);
    }
  }

  /**
   * Moves from NOTSTARTED to DISPOSITION on the first decode, between DISPOSITION and FIELD for
   * each name and value, from DISPOSITION to XML on an XML declaration, and from FIELD to
   * PREEPILOGUE at a line end. EPILOGUE is final.
   */
  enum DecodeStatus {
    /**
     * Nothing done
     */
    NOTSTARTED,
    /**
     * Reading a field name
     */
    DISPOSITION,
    /**
     * Reading a field value
     */
    FIELD,
    /**
     * Reading an XML body
     */
    XML,
    /**
     * End of line reached
     */
    PREEPILOGUE,
    /**
     * Decoding finished
     */
    EPILOGUE;
  }

  /**
   * Exception when an error occurs while decoding
   */
  public static class ErrorDataDecoderException extends Exception {

    private static final long serialVersionUID = 5020247425493164465L;

    public ErrorDataDecoderException() {

    }

    /**
     * @param message
     */
    public ErrorDataDecoderException(String message) {
      super(message);

    }

    /**
     * @param cause
     */
    public ErrorDataDecoderException(Throwable cause) {
      super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public ErrorDataDecoderException(String message, Throwable cause) {
      super(message, cause);
    }

  }

  public static class IncompatibleDataDecoderException extends Exception {

    private static final long serialVersionUID = -953268047926250267L;

  }

  /**
   * Exception when the data is read before all of it has been received
   */
  public static class NotEnoughDataDecoderException extends Exception {

    private static final long serialVersionUID = -7846841864603865638L;

  }

  /**
   * Exception when the underlying buffer is not backed by a byte array, so the
   * buffer cannot be read directly
   */
  static class SeekAheadNoBackArrayException extends Exception {

    private static final long serialVersionUID = -630418804938699495L;
  }
}
