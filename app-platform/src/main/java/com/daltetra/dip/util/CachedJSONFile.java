package com.daltetra.dip.util;

import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

/**
 * 
 * This class keeps in memory the data it last read from a file and handles cache busting.
 * It doesn't synchronize file access.
 * You should ensure that only one file is a the given path otherwise the cache is pointless
 *
 */
public class CachedJSONFile<T> {

    private File path;

    private T lastObject;
    private long lastTS;
    private long lastLength;

    private Class<T> clazz;

    public CachedJSONFile(File path, Class<T> clazz) {
        this.path = path;
        this.clazz = clazz;
    }

    /**
     * The file is reread when its timestamp or length changes, or when either is 0; a zero length
     * therefore forces a reread on every call.
     */
    private void update() throws IOException {
        long ts = path.lastModified();
        long length = path.length();
        if (lastTS == 0 || (ts != lastTS) || lastLength == 0 || (length != lastLength)) {
            lastObject = JSON.parseFile(path, clazz);
            lastTS = ts;
            lastLength = length;
        }
    }

    /**
     * Resetting lastTS to 0 forces the next read to reparse the file.
     */
    public synchronized void clear() throws IOException {
        lastTS = 0;
        lastObject = null;
    }

    public synchronized void write(T newObj) throws IOException {
        // The cache is cleared before writing so a write that keeps the same timestamp and length
        // is still picked up.
        clear();
        JSON.prettyToFile(newObj, path);
    }

    /**
     * This method returns a copy of the internally cached JSON file
     * 
     * @throws IOException
     */
    public synchronized T get() throws IOException {
        if (!path.isFile())
            return null;
        update();
        // Round-trips through JSON so callers can modify the result without altering the cached
        // object.
        return JSON.parse(JSON.json(lastObject), clazz);
    }

    /**
     * This method returns the internally cached JSON file.
     * 
     * DO NOT MODIFY THE RESULT
     * 
     * @throws IOException
     */
    public synchronized T getUnsafe() throws IOException {
        if (!path.isFile())
            return null;
        update();
        return lastObject;
    }

}
