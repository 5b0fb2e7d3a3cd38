/*
 * Tracks one notification subscriber: its ID, watched printer URIs, timeout, the connector used to
 * answer it, and an optional timer task that polls for jobs. Two clocks run against the same
 * timeoutMillis: createdTime measures total lifetime, and lastAccessTime measures inactivity and
 * is pushed forward by touch and recordMessageTime. transmit stops the polling task before
 * sending, so a delivered message ends that task's periodic checks.
 */
package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;
import java.util.TimerTask;

public class NotificationClient
{
  String clientId = null;
  private String[] printerUris = null;
  private long createdTime = 0L;
  private int timeoutMillis = 0;
  private NotificationConnector connector = null;
  /**
   * Package-private so ClientCheckTimerTask.stop can cancel it; it stays null until
   * getOrCreateTimerTask runs.
   */
  ClientCheckTimerTask timerTask = null;
  private String ipAddress = null;
  private int port = 0;
  private int connectorId = 0;
  private int retryCount = 0;
  private long lastAccessTime = 0L;
  private long lastMessageTime = 0L;
  private long messageCount = 0L;

  public NotificationClient(String clientId, String[] printerUris, int timeoutMillis, String ipAddress, int port, Object connection, int connectionId)
  {
    Logger.log(
    Level.FINER,
    "Constructing NotificationClient object for client id: " + 
    clientId + 
    " at ipAddress: " + 
    ipAddress + 
    " and port: " + 
    port);

    this.clientId = clientId;
    this.printerUris = printerUris;
    this.timeoutMillis = timeoutMillis;

    this.createdTime = System.currentTimeMillis();
    this.ipAddress = ipAddress;
    this.port = port;
    // The connection's runtime type picks the connector kind. Anything other than an OutputStream
    // or ChannelHandlerContext gives an UNKNOWN connector that sends nothing.
    this.connector = new NotificationConnector(connectionId, connection);
    this.connectorId = connectionId;

    this.lastAccessTime = this.createdTime;
    // Zero marks that no message has been sent yet.
    this.lastMessageTime = 0L;
  }

  public String getClientId()
  {
    return this.clientId;
  }

  public String[] getPrinterUris()
  {
    return this.printerUris;
  }

  public long getTimeoutMillis()
  {
    return this.timeoutMillis;
  }

  public String getIpAddress()
  {
    return this.ipAddress;
  }

  public int getPort()
  {
    return this.port;
  }

  public NotificationConnector getConnector()
  {
    return this.connector;
  }

  public int getConnectorId()
  {
    return this.connectorId;
  }

  /**
   * The test is strictly greater: with a 30000 ms timeout, an age of exactly 30000 ms is still
   * within the lifetime.
   */
  public boolean isLifetimeExceeded()
  {
    long lifetime = System.currentTimeMillis() - this.createdTime;
    return lifetime > this.timeoutMillis;
  }

  public void incrementRetryCount()
  {
    this.retryCount += 1;
  }

  public int getRetryCount()
  {
    return this.retryCount;
  }

  public void resetRetryCount()
  {
    this.retryCount = 0;
  }

  public void touch()
  {
    this.lastAccessTime = System.currentTimeMillis();
  }

  public boolean isInactive()
  {
    long inactivity = System.currentTimeMillis() - this.lastAccessTime;
    return inactivity > this.timeoutMillis;
  }

  /**
   * Goes negative once the client is inactive. With a timeout of 30000 ms, a last access 12000 ms
   * ago gives 18000, and one 45000 ms ago gives -15000.
   */
  public long getRemainingTime()
  {
    long age = System.currentTimeMillis() - this.lastAccessTime;
    return this.timeoutMillis - age;
  }

  public long getLastMessageTime()
  {
    return this.lastMessageTime;
  }

  public void recordMessageTime()
  {
    this.lastMessageTime = System.currentTimeMillis();
    this.lastAccessTime = this.lastMessageTime;
  }

  /**
   * Exact, case-sensitive match; a null URI or a null URI list gives false.
   */
  public boolean containsPrinterUri(String printerUri)
  {
    if ((printerUri == null) || (this.printerUris == null))
    {
      return false;
    }

    for (String uri : this.printerUris)
    {
      if (uri.equals(printerUri))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Takes the new client's connection and timing but keeps this client's ID, address, timer task,
   * message count and last message time; retries start over.
   */
  public void updateFrom(NotificationClient newClient)
  {
    this.printerUris = newClient.getPrinterUris();

    this.createdTime = newClient.createdTime;
    this.timeoutMillis = newClient.timeoutMillis;
    this.port = newClient.port;
    this.connector = newClient.connector;
    this.connectorId = newClient.connectorId;
    this.lastAccessTime = newClient.lastAccessTime;

    this.retryCount = 0;
  }

  public void transmit(byte[] bytes, boolean keepAlive)
    throws IOException
  {
    if (this.timerTask != null)
    {
      this.timerTask.stop();
    }

    String msg = "Transmitting message: " + new String(bytes) + " to NotificationClient ID: " + this.clientId;

    Logger.log(Level.FINER, msg);

    this.connector.sendMessage(new String(bytes), keepAlive);
    // The count rises only after sendMessage returns, so a failed send is not counted.
    this.messageCount += 1L;

    Logger.log(Level.FINER, "Message has been transmitted to NotificationClient with ID: " + this.clientId + "; completed message count: " + this.messageCount);
  }

  public TimerTask getOrCreateTimerTask()
  {
    if (this.timerTask == null)
    {
      this.timerTask = new ClientCheckTimerTask(this);
    }

    return this.timerTask;
  }

  /**
   * Nulling the field matters because a cancelled TimerTask cannot be scheduled again; the next
   * getOrCreateTimerTask builds a fresh one.
   */
  public void cancelTimerTask()
  {
    if (this.timerTask != null)
    {
      this.timerTask.stop();
    }

    this.timerTask = null;
  }
}
