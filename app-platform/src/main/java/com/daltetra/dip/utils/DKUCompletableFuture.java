package com.daltetra.dip.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Helpers around CompletableFuture.
 */
public class DKUCompletableFuture {
    private DKUCompletableFuture() {
    }

    /**
     * Waits for the future and returns its value. A failed future throws its original exception (not
     * wrapped in ExecutionException/CompletionException); a cancelled one throws CancellationException.
     */
    public static <T> T collectResponse(CompletableFuture<T> future) throws Exception {
        try {
            return future.get();
        } catch (ExecutionException | CompletionException e) {
            // get() wraps the failure in an ExecutionException; a wrapper with no cause is itself
            // what gets rethrown.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // A future completed with a CompletionException holds nested wrappers; they are peeled
            // down to the real failure. A wrapper with no cause stops the loop.
            while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof Exception) {
                throw (Exception) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            // Only reached when the cause is a Throwable that is neither an Exception nor an
            // Error.
            throw e;
        }
    }
}
