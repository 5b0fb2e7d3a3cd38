/*
 * Sends log calls over RMI to a LogService bound on the local host, at the port given by
 * RemoteServiceClient, under a name chosen by which application is running. Each getInstance call
 * probes the shared instance's service and repeats the lookup if the probe fails. Remote failures
 * while logging go to handleRemoteException; any other failure is dropped.
 */
package com.sollavik.focus.common.log;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.RemoteServiceClient;
import com.sollavik.focus.common.rmi.LogService;

import java.io.IOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class RemoteLogDelegate extends RemoteServiceClient
  implements LogDelegate
{
  private static RemoteLogDelegate uniqueInstance = null;
  private LogService logService;
  private String rmiName;

  protected RemoteLogDelegate()
    throws IOException, NotBoundException
  {
  }

  /**
   * A Director GUI uses the director service name; every other process uses the listener name.
   */
  private String findInterface()
  {
    if (AppEnvironment.isDirectorGui())
    {
      return "FocusDirectorLogService";
    }
    return "FocusListenerLogService";
  }

  @Override
  protected boolean initRemoteObject() throws IOException, NotBoundException
  {
    rmiName = findInterface();

    try
    {
      logService = ((LogService)Naming.lookup("rmi://" + "127.0.0.1" + ":" + getPort() + "/" + rmiName));
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      throw e;
    }

    return true;
  }

  protected void ensureRemoteObjectOk() throws IOException, NotBoundException
  {
    try
    {
      // While logService is still null, this throws NullPointerException, which lands in the catch
      // and triggers the lookup. A lookup failure then propagates out of getInstance.
      logService.isInterfaceUp();
    }
    catch (Exception eAnyFailure)
    {
      initRemoteObject();
    }
  }

  public static RemoteLogDelegate getInstance() throws IOException, NotBoundException
  {
    if (uniqueInstance == null)
    {
      uniqueInstance = new RemoteLogDelegate();
    }

    uniqueInstance.ensureRemoteObjectOk();

    return uniqueInstance;
  }

  public void log(Level level, String message)
  {
    try
    {
      logService.log(level, message);
    }
    catch (RemoteException re)
    {
      handleRemoteException(re);
    }
    catch (Throwable t)
    {
    }
  }

  @Override
  public void log(Level level, String message, Throwable t)
  {
    try
    {
      logService.log(level, message, t);
    }
    catch (RemoteException re)
    {
      handleRemoteException(re);
    }
    catch (Throwable th)
    {
    }
  }
}
