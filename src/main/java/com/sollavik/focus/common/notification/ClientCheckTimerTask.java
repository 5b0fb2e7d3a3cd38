/*
 * Timer callback for one NotificationClient. Each tick hands a CheckJobsTask to the registry's
 * executor so the check runs off the timer thread, until stop sets the cancelled flag.
 */
package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.webserver.Clock;

import java.util.TimerTask;

public class ClientCheckTimerTask extends TimerTask
{
  public boolean cancelled = false;
  final NotificationClient client;

  public ClientCheckTimerTask(NotificationClient client)
  {
    super();

    this.client = client;
  }

  @Override
  public void run()
  {
    if (!this.cancelled)
    {
      Clock.getInstance().getNotificationRegistry().getExecutor().submit(new CheckJobsTask(this));
    }
  }

  public void stop()
  {
    this.cancelled = true;

    // Cancelling stops future runs only, not one already in progress.
    if (this.client.timerTask != null)
    {
      this.client.timerTask.cancel();
    }
  }
}
