/*
 * Collects sanity-check messages on top of the InfoMessages container and adds two builders. One
 * formats an HTML template whose arguments are HTML-escaped. The other attaches a summary string
 * and a details string to a message through the nested message subclass.
 */
package com.daltetra.dip.sanitycheck;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.util.Arrays;

public class SanityCheckInfoMessages extends InfoMessage.InfoMessages {

    public void withTrustedHTMLV(InfoMessage.Severity severity, InfoMessage.MessageCode code, String details, String... args) {
        // Only the args are escaped before String.format, and the template in details is inserted
        // unchanged; e.g. details "<p>%s</p>" with arg "a<b" yields "<p>a&lt;b</p>".
        String escapedContent = String.format(details, Arrays.stream(args).map(HtmlEscapers.htmlEscaper().asFunction()).toArray());
        addMessage(new InfoMessage(severity, code, escapedContent));
    }

    public void withHTMLAndExtraInfo(InfoMessage.Severity severity, InfoMessage.MessageCode code, String details, String extraInfoSummary, String extraInfoDetails) {
        addMessage(new InfoMessageWithExtraInfo(severity, code, details, extraInfoSummary, extraInfoDetails));
    }

    public static class InfoMessageWithExtraInfo extends InfoMessage {
        public String extraInfoSummary;
        public String extraInfoDetails;

        public InfoMessageWithExtraInfo(Severity severity, MessageCode codeObj, String message, String extraInfoSummary, String extraInfoDetails) {
            // The second super argument is true exactly when severity is ERROR.
            super(severity, severity == Severity.ERROR, codeObj, message);
            this.extraInfoSummary = extraInfoSummary;
            this.extraInfoDetails = extraInfoDetails;
        }

        public InfoMessageWithExtraInfo(Severity severity, String code, String title, String details, String extraInfoSummary, String extraInfoDetails) {
            super(severity, severity == Severity.ERROR, title, code, details);
            this.extraInfoSummary = extraInfoSummary;
            this.extraInfoDetails = extraInfoDetails;
        }
    }

}
