package com.sollavik.focus.director.settings;

/**
 * Provides a class to hold an entry in the data format table.
 * 
 */
public class DataFormatEntry implements Comparable {
    
    /**
     * Code is a boxed Short. Comparing it with a null code throws.
     */
    public Short code = -1;
    public boolean enabled = false;
    public String name = "nothing";

    /**
     * Constructor 
     * 
     * @param inCode the format code
     * @param inEnabled whether the format is enabled
     * @param inName the format name
     */
    public DataFormatEntry(Short inCode, boolean inEnabled, String inName) {
        code = inCode;
        enabled = inEnabled;
        name = inName;
    }
    
    /**
     * Orders entries by numeric code. For example, code 5 against code 7 gives -1.
     */
    public int compareByCode(DataFormatEntry dfe)
    {
        return code > dfe.code ? 1 : (code.equals(dfe.code) ? 0 : -1);
    }
    
    public int compareTo(Object o)
    {
        return compareByCode((DataFormatEntry)o);
    }
}
