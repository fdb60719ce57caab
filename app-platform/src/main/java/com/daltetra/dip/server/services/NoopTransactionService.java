/*
 * Transaction service that supports only reads. Each read entry point returns a new
 * FakeTransaction whose reads go to a BlackHoleFS. Every write, cache, git and commit method
 * throws NotImplementedException, and resolve throws Error. Closing the service does nothing, so
 * it can sit wherever a TransactionService that is also AutoCloseable is expected, as long as
 * callers never write.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.fs.BlackHoleFS;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.NotImplementedException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

public class NoopTransactionService implements AutoCloseable, TransactionService {

	@Override
	public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
		throw new NotImplementedException();
	}

	@Override
	public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
		throw new NotImplementedException();
	}

	@Override
	public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException {
		throw new NotImplementedException();
	}

	@Override
	public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException {
		throw new NotImplementedException();
	}

	@Override
	public void clearCache() {
		throw new NotImplementedException();
	}

	@Override
	public void invalidateCache(RelFile file) {
		throw new NotImplementedException();
	}

	@Override
	public CachedReadFS getCache() {
		throw new NotImplementedException();
	}

	@Override
	public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
		throw new NotImplementedException();
	}

	@Override
	public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
		// The isolation level and fake stack are ignored, and each call gets its own fresh
		// transaction.
		return new FakeTransaction();
	}

	@Override
	public RWTransaction beginWriteAsDSS(boolean committable) {
		throw new NotImplementedException();
	}

	/**
	 * Read-only transaction whose reads are proxied to a BlackHoleFS. It reports itself alive at
	 * all times, and closing it does nothing, so try-with-resources around it is harmless.
	 */
	static class FakeTransaction extends ProxiedReadOnlyFS implements Transaction {

		@Override
		public void close() {
		}

		@Override
		public File resolve(RelFile file) {
			throw new Error("unimplemented");
		}

		@Override
		public boolean isAlive() {
			return true;
		}

		@Override
		protected ReadOnlyFS getDelegateFS() {
			// A new BlackHoleFS is built on each delegate lookup, so no state carries over between
			// reads.
			return new BlackHoleFS();
		}

		@Override
		public TransactionDebugInfo getDebugInfo() {
			// Debug info carries null, so callers that read a stack from it get nothing from this
			// transaction.
			return new TransactionDebugInfo(null);
		}

	}

	@Override
	public Transaction retrieveOrBeginRead() {
		return new FakeTransaction();
	}

	@Override
	public synchronized void close() throws Exception {
	}

	@Override
	public Transaction beginRead() {
		// This overrides the default that would pass ISOLATED, though the result is the same fake
		// transaction either way.
		return new FakeTransaction();
	}

	@Override
	public File resolve(RelFile file) {
		throw new Error("unimplemented");
	}

	@Override
	public JGitManager getGitManager() {
		throw new NotImplementedException();
	}

	@Override
	public void performDirectCommit(DSSCommitDef def) {
		throw new NotImplementedException();
	}

	@Override
	public void flushPendingCommits(String projectKey) {
		throw new NotImplementedException();
	}
}
