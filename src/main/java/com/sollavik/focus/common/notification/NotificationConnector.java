/*
 * Sends HTTP replies to a notification client over one of two kinds of connection, a plain
 * OutputStream or a Netty channel context, fixed at construction as the Type. sendMessage,
 * isSameConnection and close all switch on that Type. An UNKNOWN connector only logs a warning
 * when asked to send, and close ignores it.
 */
package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

public class NotificationConnector
{
  public static enum Type
  {
    OUTPUTSTREAM, NETTY, UNKNOWN;
  }

  private OutputStream outputStream = null;
  private ChannelHandlerContext ctx = null;
  private int connectorId = 0;
  private final Type type;

  public NotificationConnector(int connectorId, ChannelHandlerContext ctx)
  {
    this.connectorId = connectorId;
    this.ctx = ctx;
    this.type = Type.NETTY;
  }

  public NotificationConnector(int connectorId, Object connection)
  {
    this.connectorId = connectorId;
    if ((connection instanceof OutputStream))
    {
      this.outputStream = ((OutputStream)connection);
      this.type = Type.OUTPUTSTREAM;
    }
    else if ((connection instanceof ChannelHandlerContext))
    {
      this.ctx = ((ChannelHandlerContext)connection);
      this.type = Type.NETTY;
    }
    else
    {
      this.type = Type.UNKNOWN;
    }
  }

  public int getConnectorId()
  {
    return this.connectorId;
  }

  public boolean isSameConnection(NotificationConnector c2)
  {
    // Connectors are equal only when they have the same Type and the very same underlying object;
    // two UNKNOWN connectors never match.
    if (this.type != c2.type) return false;
    
    switch (this.type) {
        case OUTPUTSTREAM   : if (this.outputStream == c2.outputStream) return true; break;
        case NETTY          : if (this.ctx == c2.ctx) return true; break;
        default : return false;
    }
    
    return false;
  }

  public void sendMessage(String msg, boolean keepAlive) throws IOException
  {
    switch (this.type) {
        // The stream path replies 200 as text/html through HttpUtil, while the Netty path uses
        // text/plain.
        case OUTPUTSTREAM   : HttpUtil.writeResponse(true, "HTTP/1.1", "200", false, keepAlive, msg.getBytes(), this.outputStream, 0, "text/html"); break;
        case NETTY          : sendNetty(msg, keepAlive); break;
        default:
            String errStr = "Unexpected NotificationClient connection type: " + this.type;
            Logger.log(Level.WARNING, errStr);
    }
  }

  private void sendNetty(String msg, boolean keepAlive)
  {
    ChannelBuffer buf = ChannelBuffers.copiedBuffer(msg, CharsetUtil.UTF_8);
    HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

    response.setContent(buf);
    response.setHeader("Content-Type", "text/plain; charset=UTF-8");
    // The length comes from the encoded buffer, so it counts bytes, not characters: "é" counts as
    // 2.
    response.setHeader("Content-Length", String.valueOf(buf.readableBytes()));
    
    // Netty writes asynchronously, so a failed write is not reported to the caller. Without
    // keepAlive, the listener closes the channel once the write completes.
    ChannelFuture future = this.ctx.getChannel().write(response);
    if (!keepAlive)
    {
      future.addListener(ChannelFutureListener.CLOSE);
    }
  }

  public void close()
  {
      try {
          switch (this.type) {
              case OUTPUTSTREAM   : if (this.outputStream != null) this.outputStream.close(); break;
              case NETTY          : if (this.ctx != null)
              {
                this.ctx.getChannel().close();
              }
              break;
          }
      } catch (Throwable ex) {
          // Any failure, checked or not, is rethrown unchanged, so close() can throw IOException
          // even though it declares nothing.
          throw sneakyThrow(ex);
      }
  }

  /**
   * Declares IOException so callers can catch it; the compiler rejects such a catch around close()
   * alone.
   */
  public void close2() throws IOException { close(); }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased, so the original throwable leaves as is; the
    // RuntimeException return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
