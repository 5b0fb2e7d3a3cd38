/*
 * Maps the IPP job-state numbers 3 through 9 to their names and keeps a set of those names for
 * membership checks. The static block fills the map first and then builds the set from the map's
 * values, plus any static String field found by reflection.
 */
package com.sollavik.focus.common.pii;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IPPJobStatusIDDescription {

    /**
     * Keyed by state number. Because it is a HashMap, a lookup for an absent id returns null
     * rather than throwing.
     */
    private static final Map<Integer, String> ippJobStatusIDDescriptionMap = new HashMap<Integer, String>();
    private static final Set<String> recognizedValues;

    static {
        ippJobStatusIDDescriptionMap.put(3, "JOB_STATE_PENDING");
        ippJobStatusIDDescriptionMap.put(4, "JOB_STATE_PENDING_HELD");
        ippJobStatusIDDescriptionMap.put(5, "JOB_STATE_PROCESSING");
        ippJobStatusIDDescriptionMap.put(6, "JOB_STATE_PROCESSING_STOPPED");
        ippJobStatusIDDescriptionMap.put(7, "JOB_STATE_CANCELED");
        ippJobStatusIDDescriptionMap.put(8, "JOB_STATE_ABORTED");
        ippJobStatusIDDescriptionMap.put(9, "JOB_STATE_COMPLETED");
        
        recognizedValues = new HashSet<String>();
        recognizedValues.addAll(ippJobStatusIDDescriptionMap.values());
        // No field declared in this class holds a String, so this scan adds nothing. The set stays
        // equal to the seven map values.
        for (Field field : IPPJobStatusIDDescription.class.getDeclaredFields()) {
            Object value = null;
            
            try {
                value = field.get(null);
                if (value instanceof String) {
                    recognizedValues.add((String)value);
                }
                
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }

    public static boolean isRecognized(String s) {
        return recognizedValues.contains(s);
    }
    
    /**
     * Example: 5 yields "JOB_STATE_PROCESSING", while 2 or 10 yields null, so callers must handle
     * null.
     */
    public static String getStatusIDDescription(int id) {
        return ippJobStatusIDDescriptionMap.get(id);
    }
}
