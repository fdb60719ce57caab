/*
 * Builds a structured, frontend-facing description of a backend error from a Throwable. The main
 * constructor first picks the exception to report, then fills in messages, the optional stack
 * trace and the log tail. It then sets code, title and fixability from several sources in turn:
 * IOException text, a SocketBlockLinkKernelException title, and finally any ICodedException in the
 * cause chain, so each later source overrides the earlier ones. fillStack flattens the whole cause
 * chain into stackTrace, appendCause extends the detailed messages afterwards, and getLoggable
 * renders a plain-text form for logs.
 */
package com.daltetra.common.server;

import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.ExceptionWithDebuggingHint;
import com.daltetra.dip.exceptions.ExceptionWithForeignStackTrace;
import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.exceptions.StackTraceElt;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This is a structured description of an error that has occurred on the backend.
 *
 * It is used in many places, and sent back to the frontend in API responses.
 */
@UIModel
public class SerializedError {
    public String errorType; // Class name
    public String message; // Message
    public String detailedMessage;
    public String detailedMessageHTML;
    public String stackTraceStr; // Stack trace as a string
    /**
     * Starts empty so native frames and foreign frames can be appended without null checks; both
     * land in this one list, native frames first.
     */
    public List<StackTraceElt> stackTrace = new ArrayList<>(); // Parsed stack trace
    public SmartLogTail logTail;
    public ExceptionWithDebuggingHint.DebuggingHint debuggingHint;
    public String additionalInformationToLog;

    @UINullable
    public String code;

    @UINullable
    public String title;

    @UINullable
    public InfoMessage.FixabilityCategory fixability;

    public Object payload;

    /**
     * Being transient keeps it out of Java serialization; no constructor sets it, only
     * withRememberedOriginalThrowable does.
     */
    public transient Throwable originalThrowable;

    public SerializedError() {}

    public SerializedError(Throwable t, boolean storeStack) {
        this(t, storeStack, true, true);
    }

    public SerializedError withRememberedOriginalThrowable(Throwable t) {
        this.originalThrowable = t;
        return this;
    }

    /**
     * t must be non-null because t.getClass() is read first; the flags let callers skip the native
     * stack, the foreign stack and the log tail independently.
     */
    public SerializedError(Throwable t, boolean storeStack, boolean storeForeignStack, boolean storeLogTail) {
        final boolean isNestedException = "org.springframework.web.util.NestedServletException".equals(t.getClass().getCanonicalName());
        if ((t instanceof NullPointerException
                || t instanceof IndexOutOfBoundsException
                || t instanceof AssertionError
                || (isNestedException && t.getCause() instanceof AssertionError))) {
            // After wrapping, errorType and message report the generic internal error while the
            // original stays the cause, so fillStack lists it after a CausedBy marker.
            t = new DSSInternalErrorException("Internal error", t);
        }

        if (t instanceof IOException && t.getMessage() != null) {
            String message = t.getMessage();
            if (message.contains("No space left on device")) {
                // These codes can still be replaced: a SocketBlockLinkKernelException overwrites
                // the title, and a coded exception in the chain overwrites code, title and
                // fixability.
                withCode(MiscCodes.ERR_MISC_ENOSPC);
            } else if (message.contains("Too many open files")) {
                withCode(MiscCodes.ERR_MISC_EOPENF);
            }
        }

        this.errorType = t.getClass().getName();
        this.message = t.getMessage();
        this.detailedMessage = ExceptionUtils.getMessageWithCauses(t);
        this.detailedMessageHTML = ExceptionUtils.getMessageWithCausesHTML(t);
        if (storeStack) {
            storeStack(t);
        }

        if (t instanceof ExceptionWithDebuggingHint) {
            this.debuggingHint = ((ExceptionWithDebuggingHint)t).getDebuggingHint();
        }

        if (t instanceof ExceptionWithLogTail && storeLogTail) {
            this.logTail = ((ExceptionWithLogTail)t).getLogTail();
        }

        // Special case for process connection errors : include details of the actual link error in the
        // detailed message
        if (t instanceof SocketBlockLinkKernelException) {
            SocketBlockLinkKernelException sblke = (SocketBlockLinkKernelException)t;
            this.title = sblke.title;
            if (sblke.error != null) {
                // Blank parts become empty strings, so a title "Connection lost", error type
                // "EOFException" and blank message give "Connection lost : EOFException : ".
                this.detailedMessage = this.title + " : " + StringUtils.defaultIfBlank(sblke.error.errorType, "") + " : " + StringUtils.defaultIfBlank(sblke.error.message, "");
            }
        }

        if (t instanceof ExceptionWithForeignStackTrace && storeForeignStack) {
            List<StackTraceElt> foreignStackTrace = ((ExceptionWithForeignStackTrace)t).getForeignStackTrace();
            if (!foreignStackTrace.isEmpty()) {
                this.stackTrace.add(new StackTraceElt("CausedBy", "foreign code", 0));
                for (StackTraceElt elt : foreignStackTrace) {
                    String eltLine = elt.getForeignRepr();
                    if (StringUtils.isNotBlank(eltLine)) {
                        // stackTraceStr is null when storeStack was false; defaultIfBlank turns
                        // that into an empty start, so foreign lines either follow the native
                        // trace text or stand alone.
                        this.stackTraceStr = StringUtils.defaultIfBlank(this.stackTraceStr, "") + eltLine + "\n";
                    }
                    this.stackTrace.add(elt);
                }
            }
        }

        Throwable cur = t;
        // Visits t and every cause in turn. Each coded exception overwrites the earlier one, so
        // the deepest exception with a non-null code decides code, title and fixability, and the
        // deepest ICodedException of all sets payload, even when that payload is null.
        do {
            if (cur instanceof ICodedException) {
                ICodedException ie = (ICodedException) cur;
                InfoMessage.MessageCode ieCode = ie.getCode();
                if (ieCode != null) {
                    withCode(ieCode);
                }
                this.payload = ie.getPayload();
            }
            cur = cur.getCause();
        } while(cur != null);
    }


    /**
     * When the messages were never filled, as after the no-arg constructor, message seeds them,
     * HTML-escaped for the HTML variant, before the cause is appended to each.
     */
    public void appendCause(Throwable t) {
        if (this.detailedMessage == null) {
            this.detailedMessage = this.message;
        }
        if (this.detailedMessageHTML == null) {
            this.detailedMessageHTML = "<span><span class=\"err-msg\">" + StringEscapeUtils.escapeHtml(this.message) + "</span>";
        }
        this.detailedMessage = ExceptionUtils.appendCause(this.detailedMessage, t);
        this.detailedMessageHTML = ExceptionUtils.appendCause(this.detailedMessageHTML, t);
    }

    public void storeStack(Throwable t) {
        this.stackTraceStr = org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(t);
        fillStack(this, t);
    }

    public SerializedError withCode(InfoMessage.MessageCode code) {
        // code must be non-null; all three fields are overwritten together so they always describe
        // the same code, and returning this allows chaining from the constructor.
        this.code = code.getCode();
        this.title = code.getCodeTitle();
        this.fixability = code.getFixability();
        return this;
    }

    public static void fillStack(SerializedError ret, Throwable t) {
        Throwable cur = t;
        // Walks the cause chain: A caused by B yields A's frames, then a CausedBy entry naming B's
        // class and message, then B's frames.
        while (cur != null) {
            for (StackTraceElement nativeElt : cur.getStackTrace()) {
                StackTraceElt parsed = new StackTraceElt();
                parsed.file = nativeElt.getFileName();
                parsed.line = nativeElt.getLineNumber();
                parsed.function = nativeElt.getClassName() + "." + nativeElt.getMethodName();
                ret.stackTrace.add(parsed);
            }

            cur = cur.getCause();
            if (cur != null) {
                StackTraceElt parsed = new StackTraceElt();
                parsed.file = "CausedBy";
                String message;
                try {
                    // getMessage() may itself fail with an AssertionError
                    message = cur.getMessage();
                } catch (AssertionError e) {
                    message = cur.toString();
                }
                parsed.function = "Cause: " + cur.getClass().getCanonicalName() + ": " + message;
                ret.stackTrace.add(parsed);
            }
        }
    }

    /**
     * The message comes first even if it is null, followed by the stack string and then the log
     * tail lines, all joined by newlines; an empty stack or tail is left out entirely.
     */
    public String getLoggable() {
        ArrayList<String> parts = new ArrayList<>();
        parts.add(this.message);
        if (this.stackTraceStr != null && !this.stackTraceStr.isEmpty()) {
            parts.add(this.stackTraceStr);
        }
        if (this.logTail != null && !this.logTail.lines.isEmpty()) {
            parts.add("Log tail:");
            parts.addAll(this.logTail.lines);
        }

        return String.join("\n", parts);
    }
}
