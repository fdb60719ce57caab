/*
 * Entry points for opening transactions. Read-write transactions can be opened from UI, API or
 * ticket requests, as a logged-in user, or as the system itself, and read transactions are also
 * available. The interface also covers file resolution, git access, commits and cache control.
 * Default methods fill in arguments: reads use ISOLATED and no fake stack, and writes are
 * committable unless one of the non-committable variants is called.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.impl.CloseShieldTransaction;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Service providing all the main "entry points" for transactions.
 *
 */
public interface TransactionService {
    RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException;

    RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException;

    default RWTransaction beginWriteAsLoggedInUser(AuthCtx auth) {
        return beginWriteAsLoggedInUser(auth, true);
    }

    RWTransaction beginWriteAsLoggedInUser(AuthCtx auth, boolean committable);

    Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack);

    default Transaction beginRead(IsolationLevel isolationLevel) {
        return beginRead(isolationLevel, null);
    }

    default Transaction beginRead() {
        return beginRead(IsolationLevel.ISOLATED);
    }

    default RWTransaction beginWriteAsDSS() {
        return beginWriteAsDSS(true);
    }

    RWTransaction beginWriteAsDSS(boolean committable);

    File resolve(RelFile file);

    IGitManager getGitManager();

    void performDirectCommit(DSSCommitDef def) throws IOException;

    void flushPendingCommits(String projectKey) throws IOException;

    RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException, DKUSecurityException;

    RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException, DKUSecurityException;

    void clearCache();

    void invalidateCache(RelFile file);

    CachedReadFS getCache();

    default Transaction retrieveOrBeginRead() {
        return retrieveOrBeginRead(IsolationLevel.ISOLATED);
    }

    default Transaction retrieveOrBeginRead(IsolationLevel isolationLevel) {
        // Without an attached transaction, a new read is begun at the requested level. Otherwise
        // the attached one is wrapped in CloseShieldTransaction and the isolation argument is
        // ignored.
        if (!TransactionContext.hasAttachedTransaction())
            return beginRead(isolationLevel);
        else
            return new CloseShieldTransaction(TransactionContext.retrieveRead(), false);
    }

    /**
     * Passes committable=false to the same method used by beginWriteAsDSS().
     */
    default RWTransaction beginNonCommittableWriteAsDSS() {
        return beginWriteAsDSS(false);
    }

    default RWTransaction beginNonCommittableWriteAsLoggedInUser(AuthCtx auth) {
        return beginWriteAsLoggedInUser(auth, false);
    }

}
