/*
 * Builds a slow-code report for a backend transaction. It records the current thread's stack at
 * capture time and the formatted stack from where the transaction was started, and serializes both
 * to JSON under the type name passed to the parent.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.utils.SlowCodeReporter;
import com.daltetra.dip.utils.StackUtils;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A slow backend code path, captured by capturing the current exception and the transaction's one.
 *
 */
public class SlowBackendCodeContext extends SlowCodeReporter.SlowCodeContext {

	private final String txStackTrace;
	private final List<StackTraceElement> cleanStackTrace;
	private final List<StackTraceElement> simpleStackTrace;

	public static SlowBackendCodeContext capture(TransactionRef t) {
		// The transaction's own stack string is taken before the current stack is captured.
		String transactionStackTrace = t.getDebugInfo().getFormattedStackStrace();
		try {
			// Throwing and catching at once is how the stack of this call is obtained.
			throw new IllegalStateException();
		} catch (IllegalStateException ise) {
			StackTraceElement[] stackTrace = ise.getStackTrace();
			// Trimmed with PerfUtils.markSlowCode as the anchor, keeping at most 30 frames, for
			// the full report.
			List<StackTraceElement> cleanStackTrace = StackUtils.getStackFrom(stackTrace, PerfUtils.class.getCanonicalName(), "markSlowCode",30);
			// A shorter form of at most 10 frames, used to group duplicate reports.
			List<StackTraceElement> simpleStackTrace = StackUtils.getShortStackForDeduplication(stackTrace, PerfUtils.class.getCanonicalName(), "markSlowCode", 10);
			return new SlowBackendCodeContext(transactionStackTrace, cleanStackTrace, simpleStackTrace);
		}
	}

	private SlowBackendCodeContext(String txStackTrace, List<StackTraceElement> cleanStackTrace, List<StackTraceElement> simpleStackTrace) {
		super("slow_code_path_backend_transaction");
		this.txStackTrace = txStackTrace;
		this.cleanStackTrace = cleanStackTrace;
		this.simpleStackTrace = simpleStackTrace;
	}

	@Override
	public List<StackTraceElement> getStackTrace() {
		return cleanStackTrace;
	}

	@Override
	public List<StackTraceElement> getSimpleStackTrace() {
		return simpleStackTrace;
	}

	@Override
	public JsonObject serialize() {
		JsonObject json = new JsonObject();

		// Only the clean stack and the transaction stack are serialized. The short deduplication
		// stack stays out of the JSON.
		json.addProperty("stackTrace", StackUtils.getStringStack(cleanStackTrace));
		json.addProperty("transactionStartingThreadStackTrace", txStackTrace);

		return json;
	}
}
