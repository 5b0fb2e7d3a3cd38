/*
 * Maps each name to a list of string values and keeps every value added under that name in
 * insertion order. add creates the list on first use. The getters return null for an absent name,
 * and the remaining methods are aliases of add, getFirst and getAt.
 */
package com.sollavik.focus.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HashArray extends HashMap<String, List<String>>
{
    public static final long serialVersionUID = 1L;

    public String getFirst(String name)
    {
        if (super.containsKey(name))
        {
            List<String> list = super.get(name);
            // If put has mapped the name to an empty list, this throws IndexOutOfBoundsException.
            // add never stores an empty list.
            return list.get(0);
        } 
        else
        {
            return null;
        }
    }
    
    public String getAt(String name, int ndx)
    {
        if (super.containsKey(name))
        {
            List<String> list = super.get(name);
            
            try
            {
                // A negative or out-of-range index is caught and returns null instead of throwing.
                return list.get(ndx);
            } 
            catch (Exception e)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    public List<String> add(String name, String value)
    {
        List<String> list = null;

        if (super.containsKey(name))
        {
            list = super.get(name);
            // Duplicate values are kept. The returned list is the one stored in the map, so
            // changes made to it change the map.
            list.add(value);
        } 
        else
        {
            list = new ArrayList<>();
            list.add(value);
            super.put(name, list);
        }
        
        return list;
    }

    public List<String> addValue(String name, String value)
    {
        return add(name, value);
    }

    public List<String> putValue(String name, String value)
    {
        return addValue(name, value);
    }

    public String getParameter(String name)
    {
        return getFirst(name);
    }

    public String getParameter(String name, int ndx)
    {
        return getAt(name, ndx);
    }

    public String getParameterAt(String name, int ndx)
    {
        return getAt(name, ndx);
    }

    public String getValue(String name)
    {
        return getFirst(name);
    }

    public String getHeader(String name)
    {
        return getFirst(name);
    }
}
