/*
 * Asks whether the client's printers have jobs and replies to the client with num_jobs=0 or
 * num_jobs=1, keeping the connection open. It runs on the notification registry's executor, where
 * ClientCheckTimerTask hands it over.
 */
package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.commands.CheckJobsCommand;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;

class CheckJobsTask
  implements Runnable
{
  final ClientCheckTimerTask pollTask;

  CheckJobsTask(ClientCheckTimerTask pollTask)
  {
    this.pollTask = pollTask;
  }

  public void run()
  {
    try
    {
      CheckJobsCommand cmd = new CheckJobsCommand();
      cmd.setPrinterURIs(this.pollTask.client.getPrinterUris());
      cmd.process();

      String result = cmd.getResponse();

      // Any response without the text "num_jobs=0" is sent as num_jobs=1. A null response throws
      // NullPointerException here.
      if (result.indexOf("num_jobs=0") > -1)
      {
        this.pollTask.client.transmit("return_code=0?num_jobs=0".getBytes(), true);
      }
      else
      {
        this.pollTask.client.transmit("return_code=0?num_jobs=1".getBytes(), true);
      }
    }
    catch (IOException e)
    {
      String msg = "While transmitting message to NotificationClient with ID: " + this.pollTask.client.clientId + ", caught IOException: " + e.getClass().getName() + " - " + e.getMessage();

      Logger.log(Level.FINE, msg);
    }
  }
}
