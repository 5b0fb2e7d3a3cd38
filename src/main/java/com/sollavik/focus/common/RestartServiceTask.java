/*
 * Restarts the core process asynchronously through ServiceControl, as a single-slot, no-timeout
 * task. It then sets status 3 and notifies its listener, such as the dialog from
 * runWithBusyDialog.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;

class RestartServiceTask extends AsynchronousTask
{
   public RestartServiceTask(TaskListener tl)
   {
      super(tl);

      taskID = 1;
      poolName = "RestartService";
      maxActiveCount = 1;
      timeout = 0;
      retryNumber = 0;
      maxRetries = 1;
      status = 0;

      setName(poolName);
   }

   public void run()
   {
      initBeforeRun();

      ServiceControl.restartCoreProcess();
 
      status = 3;
      if (taskListener != null) {
         taskListener.taskComplete(this);
      }
   } 
}
