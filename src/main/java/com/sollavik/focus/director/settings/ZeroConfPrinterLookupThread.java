package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ZeroConfManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implement a thread to gather a list of zeroconf printers.
 *
 */
public class ZeroConfPrinterLookupThread extends Thread {

    /**
     * Volatile so that getPrinters sees the end of run() from another thread.
     */
    private volatile boolean loaded = false;
    private List<String> printers = new ArrayList<String>();
    
    /**
     * Replaces the list with the manager's list and sorts it in place.
     */
    public void run() {
    	printers = ZeroConfManager.getInstance().getPrinterList();
        // sort the names list
        Collections.sort(printers);
        loaded = true;
    }
    
    public synchronized List<String> getPrinters() {
        // Polls every 250 ms with no limit. If run() never finishes, this call never returns.
        while (!loaded) {  // wait for the list to be loaded
        	try { Thread.sleep(250); } catch (InterruptedException ex) {}
        }
        return printers;
    }
}
