package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * One user-facing message: a severity, a machine code, a human title and details. Serialized as
 * JSON with the fields severity, isFatal, code, title and details.
 */
public class InfoMessage {
    public Severity severity;
    /** A fatal message means the operation it reports on could not be done */
    public boolean isFatal;
    public String code;
    public String title;
    public String details;

    public InfoMessage() {}

    /** An ERROR message built this way is fatal */
    public InfoMessage(Severity severity, MessageCode code, String details) {
        this(severity, severity == Severity.ERROR, code, details);
    }

    public InfoMessage(Severity severity, boolean isFatal, MessageCode code, String details) {
        // Both title and code are Strings, so they must stay in this order: title from
        // getCodeTitle, code from getCode. A null code gives a null title and a null code.
        this(severity, isFatal, code == null ? null : code.getCodeTitle(), code == null ? null : code.getCode(), details);
    }

    public InfoMessage(Severity severity, boolean isFatal, String title, String code, String details) {
        this.severity = severity;
        this.isFatal = isFatal;
        this.title = title;
        this.code = code;
        this.details = details;
    }

    /**
     * Warnings built this way carry no code and are never fatal.
     */
    public static InfoMessage warning(String title, String details) {
        return new InfoMessage(Severity.WARNING, false, title, null, details);
    }

    /**
     * Always an ERROR and always fatal. If format and args do not match, String.format throws
     * before any message is built.
     */
    public static InfoMessage fatalV(MessageCode code, String format, Object... args) {
        return new InfoMessage(Severity.ERROR, true, code, String.format(format, args));
    }

    public enum Severity {
        INFO,
        WARNING,
        ERROR
    }

    /** Who (or what) can fix the problem a code reports */
    public enum FixabilityCategory {
        USER_CONFIG,
        DATA,
        API_CALL,
        ADMIN_SETTINGS_SECURITY,
        ADMIN_SETTINGS_USER_PROFILE,
        ADMIN_SETTINGS_MISC,
        ADMIN_TROUBLESHOOTING,
        UNKNOWN,
        IRRELEVANT
    }

    /** An error/info code: machine code, human title, fixability and the HTTP status it maps to */
    public interface MessageCode {
        String getCode();

        String getCodeTitle();

        FixabilityCategory getFixability();

        /**
         * Codes that do not override this map to HTTP 500.
         */
        default HttpStatus getHttpStatus() {
            return HttpStatus.INTERNAL_SERVER_ERROR;
        }
    }

    /** Ordered list of messages, e.g. the report of a sanity check or of a users sync */
    public static class InfoMessages {
        public List<InfoMessage> messages = new ArrayList<>();

        public InfoMessages() {}

        public synchronized void addMessage(InfoMessage message) {
            messages.add(message);
        }

        /** Appends all messages of other (null is ignored) */
        public void mergeFrom(InfoMessages other) {
            // Merging into itself is skipped, since appending its own list would duplicate every
            // message.
            if (other == null || other == this) {
                return;
            }
            // The other list is copied under its own lock and appended under this one. The two
            // locks are never held at once, so two lists merging into each other cannot deadlock.
            List<InfoMessage> copy;
            synchronized (other) {
                copy = new ArrayList<>(other.messages);
            }
            synchronized (this) {
                messages.addAll(copy);
            }
        }

        /**
         * Null entries are skipped, not counted.
         */
        public synchronized boolean anyFatal() {
            return messages.stream().anyMatch(m -> m != null && m.isFatal);
        }

        public InfoMessages withInfoV(MessageCode code, String format, Object... args) {
            addMessage(new InfoMessage(Severity.INFO, false, code, String.format(format, args)));
            return this;
        }

        public InfoMessages withWarningV(MessageCode code, String format, Object... args) {
            addMessage(new InfoMessage(Severity.WARNING, false, code, String.format(format, args)));
            return this;
        }

        /**
         * Unlike the three-argument constructor, an error added here is not fatal. withFatal adds
         * a fatal one.
         */
        public InfoMessages withError(MessageCode code, String details) {
            addMessage(new InfoMessage(Severity.ERROR, false, code, details));
            return this;
        }

        public InfoMessages withErrorV(MessageCode code, String format, Object... args) {
            return withError(code, String.format(format, args));
        }

        public InfoMessages withFatal(MessageCode code, String details) {
            addMessage(new InfoMessage(Severity.ERROR, true, code, details));
            return this;
        }
    }
}
