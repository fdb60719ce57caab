/*
 * Commits CommitDef values, each returning a String; it can be closed by try-with-resources, with
 * close narrowed to IOException.
 */
package com.daltetra.dip.transactions.git;

import java.io.IOException;

public interface IGitManager extends AutoCloseable {
    String commit(CommitDef commitDef) throws IOException;
    void postInit();
    @Override
    void close() throws IOException;
}
