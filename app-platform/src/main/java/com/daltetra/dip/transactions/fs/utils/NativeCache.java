/*
 * Builds a native filesystem rooted at a folder, wraps it in a LegacyCache, and joins the cache
 * and the filesystem through InterfaceCombiner into one object exposing both read-write and
 * cached-read methods.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.LegacyCache;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.utils.InterfaceCombiner;

import java.io.File;
import java.io.IOException;

public class NativeCache {
    public static CachedReadWriteFS build(File rootFolder) throws IOException {
        NativeFS fs = NativeFS.from(rootFolder).build();
        CachedReadFS cache = new LegacyCache(fs);

        InterfaceCombiner combiner = new InterfaceCombiner();
        combiner.add(cache);
        combiner.add(fs);
        return combiner.as(CachedReadWriteFS.class);
    }

    /**
     * Marker type combining both interfaces so the combiner can produce one object implementing
     * them.
     */
    public static interface CachedReadWriteFS extends ReadWriteFS, CachedReadFS {

    }
}
