/*
 * Wraps one TransactionProvider so that every transaction it begins is first checked against the
 * thread's TransactionContext, then wrapped in a proxy that attaches itself on construction and
 * detaches when its work ends. The write begin methods differ only in where the AuthCtx comes
 * from: the fixed system context, a context the caller gives, or one resolved from an HTTP request
 * by an authentication bean looked up at call time. Settings tells the provider how to build its
 * Git side: a manager over the root's own repository behind a global commit queue, and a stateless
 * commit behaviour that turns each commit into a single definition. Every other method forwards to
 * the provider unchanged.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.auth.UIAuthServiceBase;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.ProxiedReadWriteFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.git.jgit.SingleRepositoryGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction.TransactionGitCommitPolicy;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.SlowCodeReporter;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Transaction service over one TransactionProvider. Each begin attaches the new transaction to the
 * thread's TransactionContext, where the DAOs find it, and its end (commit, rollback or close)
 * detaches it. Writes carry the backend's own identity (beginWriteAsDSS) or the request's AuthCtx.
 */
public class DkuTransactionService implements TransactionService, AutoCloseable {
    /**
     * Every transaction, path, cache and Git call goes to this provider, and close() closes it.
     */
    private final TransactionProvider provider;
    /**
     * ObjectProvider defers the lookup to getObject(), so the authentication beans are resolved
     * only when a request-based write begins, not when this service is built.
     */
    @Autowired private ObjectProvider<UIAuthServiceBase> uiAuthService;
    @Autowired private ObjectProvider<TicketAuthService> ticketAuthService;

    public DkuTransactionService(TransactionProvider provider) {
        this.provider = provider;
        // A slow path marked inside a transaction is reported with the stack of the thread that began it
        SlowCodeReporter.setContextCapturer(() -> TransactionContext.hasAttachedTransaction() ? SlowBackendCodeContext.capture(TransactionContext.retrieveRead()) : null);
    }

    /**
     * Provider settings: main lock, every commit made in the root's own Git repository through one
     * global commit queue, write contents over 1 MiB kept in largeFileTempDir (wiped at start).
     */
    public static class Settings extends TransactionProvider.TransactionProviderSettings {
        public Settings(File largeFileTempDir) {
            super(true, false, true, FileContentCompressor.DEFLATE_COMPRESSOR, largeFileTempDir);
        }

        @Override
        public CommitQueuesManager buildCommitQueuesManager(File rootDir) throws IOException {
            // postInit runs on the new manager before it is handed to the queue behaviour, so the
            // queues never receive a manager that skipped it.
            GitManager gitManager = new GitManager(rootDir);
            gitManager.postInit();
            return new CommitQueuesManager(new CommitQueuesManager.GlobalCommitQueuesBehavior(gitManager));
        }

        @Override
        public ICommitBehavior buildCommitBehavior() {
            // The single shared instance serves every transaction, since the behaviour keeps no
            // state between calls.
            return COMMIT_BEHAVIOR;
        }
    }

    /**
     * One GLOBAL commit of all the changes, authored by the transaction's user. No change is
     * classified as auto or explicit, so every policy but NO commits.
     */
    static final ICommitBehavior COMMIT_BEHAVIOR = new ICommitBehavior() {
        @Override
        public void executeStartCommitTask() {
        }

        @Override
        public List<? extends CommitDef> getCommitList(File codeDir, AuthCtx authCtx, String message, TransactionGitCommitPolicy policy, List<RelFile> updated) {
            // With policy NO the list is empty, so nothing is committed to Git for this
            // transaction.
            if (policy == TransactionGitCommitPolicy.NO) {
                return List.of();
            }
            // A null context falls back to the fixed DALTETRA author.
            GitModel.GitAuthor author = authCtx != null ? new GitModel.GitAuthor(authCtx) : GitModel.GitAuthor.DALTETRA;
            // All updated files go into one GLOBAL definition, so a write touching several files
            // gives one commit carrying the caller's message.
            return List.of(new DSSCommitDef(DSSCommitDef.CommitDefType.GLOBAL, null, author, message, updated));
        }

        @Override
        public void executeEndCommitTask(AuthCtx authCtx, String message) {
        }
    };

    /** The provider root's own repository; a namespace is the folder of that name in it. */
    public static class GitManager extends SingleRepositoryGitManager {
        public GitManager(File repositoryRoot) throws IOException {
            super(repositoryRoot);
        }

        @Override
        protected String getPath(String namespace) {
            // No prefix or escaping is applied: namespace "abc" is the folder "abc" directly under
            // the repository root.
            return namespace;
        }
    }

    /** The backend's own identity, for the writes it makes by itself; commits show it as "daltetra". */
    static class DSSSystemAuthCtx extends AuthCtx {
        DSSSystemAuthCtx() {
            super(AuthSource.NONE);
        }

        /**
         * The class adds no fields, so a fresh instance serves as its deep copy.
         */
        @Override public AuthCtx deepCopy() { return new DSSSystemAuthCtx(); }
        @Override public String getIdentifier() { return GitModel.GitAuthor.DALTETRA.name; }
        @Override public AuthCtx refresh() { return this; }
        /**
         * No user is tied to this identity: the lookups return null, and the mandatory variant
         * throws, so code that needs a real user fails instead of going on with null.
         */
        @Override public String getAssociatedDSSUser() { return null; }
        @Override public String getAssociatedDSSUserMand() throws DKUSecurityException {
            throw new DKUSecurityException("The backend's own identity has no associated user");
        }
        @Override public String getAssociatedDSSUserMandNoExc() { return null; }
        @Override public String getDSSUserForImpersonation() { return null; }
        /**
         * Both code checks pass and isAdmin is true, so a write begun as DSS_SYSTEM passes any
         * check that consults these methods.
         */
        @Override public void failIfNoSafeCode(String clazz) { }
        @Override public void failIfNoUnsafeCode(String clazz) { }
        @Override public boolean isSafeCodeAllowed() { return true; }
        @Override public boolean isUnsafeCodeAllowed() { return true; }
        @Override public boolean isAdmin() { return true; }
    }

    /**
     * Shared by every beginWriteAsDSS call; its class adds no fields.
     */
    public static final AuthCtx DSS_SYSTEM = new DSSSystemAuthCtx();

    /**
     * The check comes before provider.beginWrite, so a thread that already holds a transaction is
     * refused before a second one is opened and left with no owner to close it.
     */
    private RWTransaction beginWrite(AuthCtx auth, boolean committable) {
        TransactionContext.assertNoAttachedTransaction();
        return new AttachedRWTransaction(provider.beginWrite(auth, committable));
    }

    @Override
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        TransactionContext.assertNoAttachedTransaction();
        return new AttachedTransaction(provider.beginRead(isolationLevel, fakeStack));
    }

    @Override
    public RWTransaction beginWriteAsDSS(boolean committable) {
        return beginWrite(DSS_SYSTEM, committable);
    }

    @Override
    public RWTransaction beginWriteAsLoggedInUser(AuthCtx auth, boolean committable) {
        return beginWrite(auth, committable);
    }

    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
        UIAuthServiceBase auth = uiAuthService.getObject();
        // checkXSRF only picks the lookup: getMandatoryUser when true, getMandatoryUserNoXSRF when
        // false. Either way the write is committable.
        return beginWrite(checkXSRF ? auth.getMandatoryUser(req) : auth.getMandatoryUserNoXSRF(req), true);
    }

    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
        // Defaults to the XSRF-checking lookup.
        return beginWriteForUI(req, true);
    }

    /** The API key header is read by the same authentication service as the UI's. */
    @Override
    public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException {
        return beginWrite(uiAuthService.getObject().getMandatoryUser(req), true);
    }

    @Override
    public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException, DKUSecurityException {
        // The ticket is resolved before beginWrite is called, so a DKUSecurityException from the
        // ticket service leaves no transaction begun.
        return beginWrite(ticketAuthService.getObject().getMandTicketAuthCtx(req), true);
    }

    @Override
    public File resolve(RelFile file) {
        return file.resolve(provider.getRoot());
    }

    @Override
    public JGitManager getGitManager() {
        // A provider whose Git manager is not a JGitManager makes this cast throw
        // ClassCastException.
        return (JGitManager) provider.getGitManager();
    }

    @Override
    public void performDirectCommit(DSSCommitDef def) throws IOException {
        provider.performDirectCommit(def);
    }

    @Override
    public void flushPendingCommits(String projectKey) throws IOException {
        provider.flushPendingCommits(projectKey);
    }

    @Override
    public void clearCache() {
        provider.clearCache();
    }

    @Override
    public void invalidateCache(RelFile file) {
        provider.invalidateCache(file);
    }

    @Override
    public CachedReadFS getCache() {
        return provider.getCache();
    }

    @Override
    public void close() throws IOException {
        provider.close();
    }

    /** A read transaction attached to the thread that began it, until it is closed. */
    private static class AttachedTransaction extends ProxiedReadOnlyFS implements Transaction {
        /**
         * The provider's transaction; reads reach it through getDelegateFS.
         */
        private final Transaction t;
        /**
         * Changed only inside the synchronized close, so a second close does not detach again.
         */
        private boolean attached = true;

        AttachedTransaction(Transaction t) {
            this.t = t;
            // Attaching the proxy, not t, means code that retrieves the thread's transaction gets
            // this wrapper.
            TransactionContext.attach(this);
        }

        @Override protected ReadOnlyFS getDelegateFS() { return t; }
        @Override public boolean isAlive() { return t.isAlive(); }
        @Override public File resolve(RelFile file) { return t.resolve(file); }
        @Override public TransactionDebugInfo getDebugInfo() { return t.getDebugInfo(); }

        @Override
        public synchronized void close() {
            // t.close() runs first and the detach sits in finally, so the thread is freed even
            // when closing throws.
            try {
                t.close();
            } finally {
                if (attached) {
                    attached = false;
                    TransactionContext.detach(this);
                }
            }
        }
    }

    /**
     * A write transaction attached to the thread that began it. It is detached by the first
     * post-commit task, so the other tasks may begin transactions of their own, or at the end of a
     * failed commit, rollback or close.
     */
    private static class AttachedRWTransaction extends ProxiedReadWriteFS implements RWTransaction {
        private final RWTransaction t;
        /**
         * Set to false by the first detach; every later call to detach does nothing.
         */
        private boolean attached = true;

        AttachedRWTransaction(RWTransaction t) {
            this.t = t;
            TransactionContext.attach(this);
            // Registered in the constructor, before a caller can add hooks of its own through
            // onPostCommit.
            t.onPostCommit(this::detach);
        }

        /**
         * Synchronized and guarded by attached, so the post-commit hook and the finally blocks
         * below can all call it while TransactionContext.detach runs at most once.
         */
        private synchronized void detach() {
            if (attached) {
                attached = false;
                TransactionContext.detach(this);
            }
        }

        @Override protected ReadWriteFS getDelegateFS() { return t; }
        @Override public boolean isAlive() { return t.isAlive(); }
        @Override public File resolve(RelFile file) { return t.resolve(file); }
        @Override public TransactionDebugInfo getDebugInfo() { return t.getDebugInfo(); }
        @Override public AuthCtx getUser() { return t.getUser(); }
        @Override public void onPostCommit(Runnable hook) { t.onPostCommit(hook); }

        @Override
        public void commit(String message, long gitCommitTimeout, TransactionGitCommitPolicy policy) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
            // detach in finally frees the thread whether the commit succeeds or throws. After a
            // successful commit the post-commit hook may already have detached, and then this call
            // does nothing.
            try {
                t.commit(message, gitCommitTimeout, policy);
            } finally {
                detach();
            }
        }

        @Override
        public void commit(String message) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
            try {
                t.commit(message);
            } finally {
                detach();
            }
        }

        @Override
        public void commitV(String s, Object... args) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
            try {
                t.commitV(s, args);
            } finally {
                detach();
            }
        }

        /**
         * As with commit, the thread is detached in finally even if rollback or close throws, so
         * it can begin a new transaction afterwards.
         */
        @Override
        public void rollback() {
            try {
                t.rollback();
            } finally {
                detach();
            }
        }

        @Override
        public void close() {
            try {
                t.close();
            } finally {
                detach();
            }
        }
    }
}
