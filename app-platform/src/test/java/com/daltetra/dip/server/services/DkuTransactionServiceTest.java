package com.daltetra.dip.server.services;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.fs.AtomicWriter;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction.TransactionGitCommitPolicy;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The transaction service of the started backend, over DIP_HOME/config and its git repository */
public class DkuTransactionServiceTest {
    static TransactionService ts;
    static File config;

    @BeforeAll
    static void start() throws Exception {
        TestBackend.get();
        ts = SpringUtils.getBean(TransactionService.class);
        config = TestBackend.dipHome.resolve("config").toFile();
    }

    static String git(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("git", "-C", config.getPath()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    static void write(String path, String content, String message) throws Exception {
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            t.writeStringUTF8(path, content);
            t.commit(message);
        }
    }

    @Test
    void usersStoreWriteIsReadBackByANewTransactionAndCommittedToGit() throws Exception {
        DkuUsersService users = SpringUtils.getBean(DkuUsersService.class);
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            users.createForeignUser(UserSourceType.LOCAL, "txuser", "Tx User", null, Set.of(), "NONE", null);
            t.commit("Create txuser");
        }
        assertFalse(TransactionContext.hasAttachedTransaction());
        assertEquals("Tx User", users.getUserWithCaseSensitiveRule("txuser").getDisplayName());
        assertTrue(new File(config, "users.json").isFile());
        assertEquals("daltetra|Create txuser", git("log", "-1", "--format=%an|%s", "--", "users.json"));
    }

    @Test
    void commitIsAuthoredByTheLoggedInUser() throws Exception {
        AuthCtx alice = new DkuTransactionService.DSSSystemAuthCtx() {
            @Override public String getIdentifier() { return "alice"; }
            @Override public String getUserEmail() { return "alice@example.com"; }
        };
        try (RWTransaction t = ts.beginWriteAsLoggedInUser(alice)) {
            t.writeStringUTF8("tx/alice.txt", "hi\n");
            t.commit("By alice");
        }
        assertEquals("alice <alice@example.com>|By alice", git("log", "-1", "--format=%an <%ae>|%s"));
    }

    @Test
    void rollbackLeavesNothing() throws Exception {
        String head = git("rev-parse", "HEAD");
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            t.writeStringUTF8("tx/rolledback.txt", "x");
            t.rollback();
            assertFalse(TransactionContext.hasAttachedTransaction());
        }
        try (Transaction r = ts.beginRead()) {
            assertFalse(r.exists("tx/rolledback.txt"));
        }
        assertFalse(new File(config, "tx/rolledback.txt").exists());
        assertEquals(head, git("rev-parse", "HEAD"));
    }

    @Test
    void delayedCommitIsFlushedByTheQueue() throws Exception {
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            t.writeStringUTF8("tx/delayed.txt", "d");
            t.commit("Delayed", 1500, TransactionGitCommitPolicy.YES);
        }
        // The file is written at once, the git commit later
        assertTrue(new File(config, "tx/delayed.txt").isFile());
        assertNotEquals("Delayed", git("log", "-1", "--format=%s"));
        long end = System.currentTimeMillis() + 10000;
        while (!git("log", "-1", "--format=%s").equals("Delayed") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("Delayed", git("log", "-1", "--format=%s"));
    }

    @Test
    void gitToolboxLogDiffAndTagsOnTheRepository() throws Exception {
        write("tx/b.txt", "one\ntwo\n", "Add b");
        String added = git("rev-parse", "HEAD");
        write("tx/b.txt", "one\n2\n", "Change b");
        String changed = git("rev-parse", "HEAD");
        GitLocalCommands cmds = new GitLocalCommands(((JGitManager) ts.getGitManager()).getGlobalGit());

        GitModel.DKULog log = cmds.getLog(List.of("tx/b.txt"), null, 1);
        assertEquals(List.of("Change b"), log.logEntries.stream().map(e -> e.message).toList());
        assertEquals(added, log.nextCommit);

        GitModel.SingleCommitObjectDiff add = cmds.singleCommitDiff(added);
        assertEquals(List.of(2, 0, 1), List.of(add.addedLines, add.removedLines, add.changedFiles));
        GitModel.MultiCommitDiff change = cmds.diff(added, changed, null, false);
        assertEquals(List.of(1, 1, 1), List.of(change.addedLines, change.removedLines, change.changedFiles));

        cmds.addTag(GitModel.GitAuthor.DALTETRA, "v1", "First b", added);
        GitModel.GitTag tag = cmds.findLastTag(changed, t -> true);
        assertEquals(List.of("v1", added, "First b"), List.of(tag.shortName, tag.commitId, tag.annotations.message));
        cmds.removeTag("v1");
        assertTrue(cmds.getTags().isEmpty());
    }

    @Test
    void journalOfAnInterruptedCommitIsReplayedAtNextStart(@TempDir File dir) throws Exception {
        File root = new File(dir, "store");
        root.mkdirs();
        DkuTransactionService.Settings settings = new DkuTransactionService.Settings(new File(dir, "tmp"));
        AtomicWriter.FailureInjector crashWhileApplying = new AtomicWriter.FailureInjector() {
            @Override public void shouldFailPhase1(RelFile rf) { }
            @Override public void shouldFailAfterWritingJournal() { }
            @Override public void shouldFailPhase2(RelFile rf, int type) throws IOException {
                throw new IOException("crash");
            }
        };
        try (TransactionProvider p = new TransactionProvider(root, settings, crashWhileApplying); RWTransaction t = p.beginWrite(null)) {
            t.writeStringUTF8("a.txt", "v1");
            assertThrows(TransactionBadlyFailedError.class, () -> t.commit("Write a"));
        }
        assertTrue(new File(root, ".journal").isFile());
        assertFalse(new File(root, "a.txt").exists());

        try (TransactionProvider p = new TransactionProvider(root, settings); Transaction r = p.beginRead()) {
            assertEquals("v1", r.readStringUTF8("a.txt"));
            assertFalse(new File(root, ".journal").exists());
        }
    }
}
