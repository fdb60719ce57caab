package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.git.TransactionGitException;

import org.intellij.lang.annotations.PrintFormat;

/**
 * A minimal read-write transaction that allows commits
 */
public interface MinimalRWTransaction extends MinimalTransaction, UserAware, Hookable {
	/**
	 * Decides whether a transaction commit also makes a Git commit.
	 */
	enum TransactionGitCommitPolicy {
		IF_AUTO, // if all changes are auto, do not commit, else commit
		IF_NOT_ALL_EXPLICIT, // if a single change is not explicit, then commit
		/**
		 * Always commits to Git.
		 */
		YES,
		/**
		 * Never commits to Git.
		 */
		NO
	}

	void commit(String message, long gitCommitTimeout, TransactionGitCommitPolicy gitCommitPolicy) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException;

	void commit(String message) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException;

	void commitV(@PrintFormat String s, Object... args) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException;

	void rollback();


}
