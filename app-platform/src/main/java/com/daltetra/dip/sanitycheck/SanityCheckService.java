/*
 * Runs every injected detector in parallel as one background job and stores the merged result. run
 * saves the caller and the exclusion set in service fields, then submits a
 * SanityCheckFutureThread. Its execute reads those fields, spreads the detectors over a fixed-size
 * pool, merges their messages in submission order, clears runningJob and writes the messages
 * through the DAO. getLog reports progress by counting completed futures, and getLatestRun reads
 * the stored result back.
 */
package com.daltetra.dip.sanitycheck;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.SanityCheckDAO;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SanityCheckService {
    @Autowired FutureServiceBase futureService;

    @Autowired SanityCheckDAO sanityCheckDAO;

    @Autowired
    List<SanityCheckDetectorBase> detectors;

    private Set<String> exclusionList;
    private AuthCtx owner;

    public SanityCheckDAO.SanityCheckFile getLatestRun() {
        // When nothing has been stored yet, returns a new empty SanityCheckFile instead of null.
        return sanityCheckDAO.readIfExists().orElse(new SanityCheckDAO.SanityCheckFile());
    }

    /**
     * Holds the job started by the latest run call; execute resets it to null once every detector
     * has finished, before the result is written.
     */
    public FutureResponse<InfoMessages> runningJob = null;

    public FutureResponse<InfoMessages> run(AuthCtx owner, java.util.Set<String> exclusionList) throws Exception {
        // The job's detector tasks read these fields later, so a second run call replaces the
        // values an earlier job still reads.
        this.exclusionList = exclusionList;
        this.owner = owner;
        this.runningJob = futureService.runFuture(new SanityCheckFutureThread(null, "SanityCheckThread"), 0, new TypeToken<FutureResponse<InfoMessages>>(){});
        return this.runningJob;
    }

    public List<InfoMessage.MessageCode> getCodes() {
        // Flattens each detector's codes in injection order, and a code returned by several
        // detectors appears once per detector.
        return detectors.stream().flatMap(
                detector -> detector.getCodes().stream()
        ).collect(Collectors.toList());
    }
    
    class SanityCheckFutureThread extends FutureThreadBase<InfoMessages> {
        private final InfoMessages messages = new InfoMessages();
        private final List<Future<InfoMessages>> futures = new ArrayList<>();

        public SanityCheckFutureThread(String tenantId, String jobIdPrefix) {
            super(tenantId, jobIdPrefix);
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("instance-sanity-check", "Instance sanity check");
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public InfoMessages getResult() {
            return messages;
        }

        @Override
        public void execute() throws Exception {
            // Pool size comes from dku.sanitycheck.maxConcurrentThreads, default 4; when there are
            // more detectors than threads, the extra ones wait in the pool queue.
            ExecutorService es = Executors.newFixedThreadPool(DKUApp.getParams().getIntParam("dku.sanitycheck.maxConcurrentThreads", 4));
            // While the block runs, aborting the job calls shutdownNow on the pool, which tries to
            // interrupt running detectors and drops queued ones.
            try(FutureAborter.AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(es::shutdownNow)) {
                detectors.forEach(detector -> futures.add(es.submit(() -> {
                    logger.debugV("Starting analysis of detector %s", detector.getClass().getSimpleName());
                    InfoMessages infoMessages = new InfoMessages();
                    // An exception from a detector becomes its fatal message, so one failing
                    // detector neither stops the others nor fails the job.
                    try {
                        infoMessages.mergeFrom(detector.runAnalysis(exclusionList));
                    } catch (Exception e) {
                        logger.errorV(e, "Detector %s failed with an exception", detector.getClass().getSimpleName());
                        infoMessages.addMessage(detector.createFatalMessage(e));
                    } finally {
                        logger.debugV("Finished analysis of detector %s", detector.getClass().getSimpleName());
                    }
                    return infoMessages;
                })));
                // get blocks on each future in submission order, so results merge in detector
                // order whichever finishes first.
                for (Future<InfoMessages> f : futures) {
                    messages.mergeFrom(f.get());
                }

                es.shutdown();

                runningJob = null;
                sanityCheckDAO.writeResult(messages);
            }
        }

        @Override
        public String getOwnerIdentifier() {
            return SanityCheckService.this.owner.getIdentifier();
        }

        @Override
        public void preExecute() {
        }

        @Override
        public SmartLogTail getLog() {
            SmartLogTail smartLogTail = new SmartLogTail();

            // Counts done futures on a copy of the list; e.g. 5 submitted with 3 done reports 2 in
            // progress and 3 finished.
            long ended = new ArrayList<>(futures).stream().filter(Future::isDone).count();
            smartLogTail.appendLine("Detectors in progress: " + (futures.size() - ended));
            smartLogTail.appendLine("Finished detectors: " + ended);

            return smartLogTail;
        }
    }

    public static DKULogger logger = DKULogger.getLogger("dip.sanitycheck");
}
