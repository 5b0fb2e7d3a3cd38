package com.sollavik.focus.common.rmi;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.rmi.RemoteException;

/**
 * Implementation of the log service: writes the records of the GUI VMs into the core's log.
 */
public class LogServiceImpl extends FocusRMIService implements LogService {

    public static final long serialVersionUID = 1L;

    /**
     * Construct the log service.
     * 
     * @throws RemoteException
     */
    public LogServiceImpl() throws RemoteException {
    }

    @Override
    public void log(Level level, String message) {
        // The instance is called directly, not the static log, so the core's own LogLevel and log
        // files decide whether and where the record is written.
        Logger.getInstance().logMessage(level, message);
    }

    @Override
    public void log(Level level, String message, Throwable throwable) {
        Logger.getInstance().logMessage(level, message, throwable);
    }
}
