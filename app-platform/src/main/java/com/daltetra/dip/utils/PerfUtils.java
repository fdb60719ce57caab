package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.org.apache.http.HttpRequestInterceptor;

/**
 * Marks slow code paths for the SlowCodeReporter.
 */
public class PerfUtils {
    /** Marks every outgoing HTTP request as slow code. */
    public static final HttpRequestInterceptor MARK_HTTP_REQUEST_INTERCEPTOR = (request, context) -> markSlowCode();

    private PerfUtils() {
    }

    /**
     * Marks the calling code as slow. The reporter captures the stack from here, and reports cut it at
     * this frame (PerfUtils.markSlowCode), so they start at the caller.
     */
    public static void markSlowCode() {
        // Keep this a direct call: the capturer runs synchronously, so this frame and its caller
        // sit just below the reporter frames.
        SlowCodeReporter.report();
    }
}
