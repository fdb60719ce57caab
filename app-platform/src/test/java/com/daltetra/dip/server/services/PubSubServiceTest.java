/*
 * Tests the program's event bus: delivery after commit inside a write transaction, debounced
 * publication, and reporting of listener failures. Write transactions come from a provider built
 * once on a temporary folder. That provider has no commit queues manager and a commit behaviour
 * whose tasks do nothing and whose commit list is empty. Each event carries a name that picks the
 * subscribers and a label that the listeners push onto blocking queues the tests read. The tests
 * share one bus and never unsubscribe, so each test uses its own event names.
 */
package com.daltetra.dip.server.services;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.TransactionScope;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event bus of the started program. The write transactions come from a TransactionProvider of
 * their own (no Git), so the after-commit rule does not depend on the program's TransactionService.
 */
public class PubSubServiceTest {
    /**
     * JUnit fills this static folder before the BeforeAll method runs, so the provider's root
     * exists when start builds it.
     */
    @TempDir
    static Path txRoot;
    static TransactionProvider provider;
    static DkuPubSubService bus;

    /**
     * Only the name takes part in routing; the label is the value the listeners record.
     */
    record TestEvent(String name, String label) implements DSSEvent {
        @Override
        public String getName() {
            return name;
        }
    }

    @BeforeAll
    public static void start() throws Exception {
        TestBackend.get();
        bus = SpringUtils.getBean(DkuPubSubService.class);
        // The anonymous settings subclass replaces two factories, so committing never needs a
        // commit queue or any real commit work.
        provider = new TransactionProvider(txRoot.toFile(), new TransactionProvider.TransactionProviderSettings(false, false, false,
                FileContentCompressor.DEFLATE_COMPRESSOR, null) {
            @Override
            public CommitQueuesManager buildCommitQueuesManager(File rootDir) {
                return null;
            }

            @Override
            public ICommitBehavior buildCommitBehavior() {
                return new ICommitBehavior() {
                    @Override public void executeStartCommitTask() {}
                    @Override public List<? extends CommitDef> getCommitList(File codeDir, AuthCtx authCtx, String message,
                            MinimalRWTransaction.TransactionGitCommitPolicy policy, List<RelFile> updated) { return List.of(); }
                    @Override public void executeEndCommitTask(AuthCtx authCtx, String message) {}
                };
            }
        });
    }

    @AfterAll
    public static void stop() throws Exception {
        provider.close();
    }

    /**
     * Returns null after 5 seconds instead of throwing, so a missing event shows up as an
     * assertEquals failure against null.
     */
    private static <T> T next(BlockingQueue<T> q) throws InterruptedException {
        return q.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void theProgramsBusDeliversAnEventPublishedInAWriteTransactionOnlyAfterCommit() throws Exception {
        // The bean found through the interface is the same instance as the one used here, so these
        // tests exercise the program's bus.
        assertSame(bus, SpringUtils.getBean(IPubSubService.class));
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        DSSEventListener<TestEvent> listener = e -> got.add(e.label());
        // The second subscribe of the same listener object returns false, so a listener registered
        // twice still gets each event only once.
        assertTrue(bus.subscribe("test-tx", listener));
        assertFalse(bus.subscribe("test-tx", listener));

        // The scope makes t the current transaction; resources close in reverse order, so the
        // scope ends before the transaction closes.
        try (RWTransaction t = provider.beginWrite(null); TransactionScope s = TransactionContext.with(t)) {
            t.writeStringUTF8("a.txt", "a");
            bus.publishAfterTransaction(new TestEvent("test-tx", "committed"));
            // Nothing may arrive within 200 milliseconds while the write is uncommitted.
            assertNull(got.poll(200, TimeUnit.MILLISECONDS));
            t.commit("test");
        }
        // The event queued during the transaction is delivered once commit has run.
        assertEquals("committed", next(got));

        try (RWTransaction t = provider.beginWrite(null); TransactionScope s = TransactionContext.with(t)) {
            bus.publishAfterTransaction(new TestEvent("test-tx", "rolled back"));
            // The rolled-back event is not checked here; the assertion after the next publish
            // covers it.
            t.rollback();
        }
        // Without a transaction the event goes at once; events are dispatched in order, so the
        // rolled-back one would have come first
        bus.publishAfterTransaction(new TestEvent("test-tx", "no transaction"));
        // Had the rolled-back event been dispatched, next would return "rolled back" first and
        // this would fail.
        assertEquals("no transaction", next(got));
    }

    @Test
    public void debouncedPublicationsSendOnlyTheLastEventOfABurst() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        bus.subscribe("test-debounce", (TestEvent e) -> got.add(e.label()));
        // Both publications share the key "k" and a delay of 100, so the second replaces the first
        // within the burst.
        bus.publishWithDebounce("k", new TestEvent("test-debounce", "first"), 100);
        bus.publishWithDebounce("k", new TestEvent("test-debounce", "second"), 100);
        assertEquals("second", next(got));
        // Because dispatch keeps order, receiving the marker next shows no further debounced event
        // was sent between "second" and it.
        bus.publish(new TestEvent("test-debounce", "marker"));
        assertEquals("marker", next(got));
    }

    @Test
    public void aFailingListenerIsReportedAsAReflectedEventAndTheOthersStillRun() throws Exception {
        BlockingQueue<ReflectedEventEvent> reflected = new LinkedBlockingQueue<>();
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Failures are published as ReflectedEventEvent, so subscribing to its name captures them.
        bus.subscribe(ReflectedEventEvent.NAME, (ReflectedEventEvent e) -> reflected.add(e));
        // This listener always throws; the other subscriber to "test-fail" receiving "evt" shows
        // the failure did not stop dispatch.
        bus.subscribe("test-fail", e -> { throw new IllegalStateException("listener broke"); });
        bus.subscribe("test-fail", (TestEvent e) -> got.add(e.label()));

        bus.publish(new TestEvent("test-fail", "evt"));
        assertEquals("evt", next(got));
        ReflectedEventEvent r = next(reflected);
        // The payload message is fixed text, while the wrapped exception's message carries the
        // listener's own text.
        assertEquals("Notification handling failure", r.payload.message);
        assertTrue(r.payload.exception.message.contains("listener broke"), r.payload.exception.message);
    }
}
