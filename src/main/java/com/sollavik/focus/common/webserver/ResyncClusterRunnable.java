/*
 * Runs a cluster resynchronization through the file writer from PJAFileWriterLocator, logging any
 * Throwable at FINE instead of letting it end the thread.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

class ResyncClusterRunnable implements Runnable {
	// ------------------------------------------------------------------------------
	@Override
	public void run() {
		try {
			PJAFileWriterLocator.getPJAFileWriter().resynchCluster(false, true);
		} catch (Throwable t) {
			Logger.log(Level.FINE, "While processing ResyncClusterRunnable, caught Throwable: " + t.getClass().getName() + " - " + t.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}// end ResyncClusterRunnable class
