/*
 * Accepts paths by a case-sensitive suffix test on the leaf name alone, without asking the
 * filesystem, so directories with a matching name pass too.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.google.common.base.Preconditions;

import java.io.IOException;

public class ExtensionFilter implements RelFileFilter {
    private String ext;

    public ExtensionFilter(String ext) {
        Preconditions.checkNotNull(ext);
        this.ext = ext;
    }

    public static ExtensionFilter json() {
        return new ExtensionFilter(".json");
    }

    public static ExtensionFilter all() {
        return new ExtensionFilter("");
    }

    @Override
    public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException {
        // With ".json", "a.json" passes and "a.JSON" fails; the empty suffix from all() matches
        // every name.
        return file.getLeafName().endsWith(ext);
    }
}
