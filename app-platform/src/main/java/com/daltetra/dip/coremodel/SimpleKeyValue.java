package com.daltetra.dip.coremodel;

/** A key/value pair in a settings list */
public class SimpleKeyValue {
    /**
     * Plain fields with no checks; both start out null.
     */
    public String key;
    public String value;
}
