/*
 * Accepts only regular files whose leaf name ends with a case-sensitive suffix, combining a name
 * test with a filesystem type check.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.google.common.base.Preconditions;

import java.io.IOException;

public class FileFilter implements RelFileFilter {
    private String ext;

    public FileFilter(String ext) {
        Preconditions.checkNotNull(ext);
        this.ext = ext;
    }

    public static FileFilter json() {
        return new FileFilter(".json");
    }

    public static FileFilter all() {
        return new FileFilter("");
    }

    @Override
    public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException {
        // The name test runs first, so the filesystem is queried only for matching names; the
        // empty suffix from all() accepts every regular file.
        return file.getLeafName().endsWith(ext) && fs.isFile(file);
    }
}
