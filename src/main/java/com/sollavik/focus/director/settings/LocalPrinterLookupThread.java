/*
 * Runs on its own thread to list the print services installed on this machine through the Java
 * Print Service lookup, keeping each non-null name and sorting them. A caller polls getFinished
 * and reads getNames once it returns true.
 */
package com.sollavik.focus.director.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Implement a thread to gather a list of local printers.
 *
 */
public class LocalPrinterLookupThread extends Thread {

    private boolean finished = false;
    private List<String> names = new ArrayList<String>();
    
    public void run() {
        PrintService [] printers = PrintServiceLookup.lookupPrintServices(null, null);
        if (printers != null) {
            int size = printers.length;
            for (int i = 0; i < size; i++) {
                if (printers[i] != null) {
                    String name = printers[i].getName();
                    if (name != null)
                        names.add(name);
                }
            }
        }
        // sort the names list
        Collections.sort(names);
        // Set only after sorting, so a caller that sees true gets the full sorted list.
        finished = true;
    }
    
    public synchronized boolean getFinished() {
        return finished;
    }
    
    public synchronized List<String> getNames() {
        return names;
    }
}
