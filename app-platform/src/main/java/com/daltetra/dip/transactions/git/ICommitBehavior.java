/*
 * Declares a commit workflow in three calls: a start task; building the CommitDef list from a code
 * directory, author context, message, commit policy and updated files; and an end task taking the
 * author and message.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;

import java.io.File;
import java.util.List;

public interface ICommitBehavior {
    void executeStartCommitTask();
    List<? extends CommitDef> getCommitList(File codeDir, AuthCtx authCtx, String message, MinimalRWTransaction.TransactionGitCommitPolicy transactionGitCommitPolicy, List<RelFile> updated) throws TransactionFailedException;
    void executeEndCommitTask(AuthCtx authCtx, String message);
}
