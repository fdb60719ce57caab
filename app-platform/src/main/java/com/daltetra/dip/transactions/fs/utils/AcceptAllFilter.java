/*
 * Accepts every path it is asked about, so it serves as the neutral starting filter for combining
 * with others.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

import java.io.IOException;

public class AcceptAllFilter implements RelFileFilter {
    @Override
    public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException {
        return true;
    }
}
