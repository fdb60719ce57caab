package com.daltetra.dip.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Redacts secrets embedded in http(s) URLs found in a text, before it is logged, audited or shown.
 */
public class UrlRedactionUtils {
    static final String REDACTED = "***";

    /**
     * A URL ends at whitespace, a quote, an angle bracket or a backtick. A URL quoted in JSON or
     * HTML therefore stops before its closing quote.
     */
    private static final Pattern HTTP_URL = Pattern.compile("(?i)\\bhttps?://[^\\s\"'<>`]+");
    /** Userinfo of the authority: everything up to the last '@' before the path, query or fragment */
    private static final Pattern USER_INFO = Pattern.compile("^(?i)(https?://)([^/?#]*)@");
    /** A name=value parameter in the query or the fragment */
    private static final Pattern PARAM = Pattern.compile("([?&;#])([^=&;#]+)=([^&;#]*)");
    /** Names containing a secret-looking word, or equal to a short one (e.g. key, sig, code) */
    private static final Pattern SECRET_PARAM_NAME = Pattern.compile(
            "(?i).*(pass|pwd|secret|token|api[_-]?key|access[_-]?key|private[_-]?key|signature|credential|session[_-]?id).*"
            + "|(?i)key|sig|auth|code|session");

    private UrlRedactionUtils() {}

    /**
     * In every http(s) URL of text: the password of a "user:password@" userinfo becomes ***, a userinfo
     * without password (often a token) becomes *** as a whole, and the value of any query or fragment
     * parameter whose name looks secret (password, token, key, signature...) becomes ***.
     * Null gives null; the rest of the text is unchanged.
     */
    public static String sanitizeHttpUrls(String text) {
        // Empty text is returned as is, like null.
        if (text == null || text.isEmpty()) {
            return text;
        }
        Matcher m = HTTP_URL.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // quoteReplacement keeps any $ or \ in the URL literal, so they are not read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(sanitizeUrl(m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String sanitizeUrl(String url) {
        Matcher ui = USER_INFO.matcher(url);
        if (ui.find()) {
            String userInfo = ui.group(2);
            int colon = userInfo.indexOf(':');
            // Everything after the first colon is redacted, so a password that contains ':' is
            // hidden whole.
            String redacted = colon >= 0 ? userInfo.substring(0, colon + 1) + REDACTED : REDACTED;
            url = ui.group(1) + redacted + "@" + url.substring(ui.end());
        }
        // Parameters are scanned in the URL as it is after the userinfo redaction.
        Matcher pm = PARAM.matcher(url);
        StringBuilder sb = new StringBuilder();
        while (pm.find()) {
            String replacement = pm.group();
            // Names must match whole and case-insensitively. "access_token" and "KEY" match, but
            // "keyboard" does not, so "?a=1&token=xyz" becomes "?a=1&token=***". An empty value
            // such as "token=" is left as is.
            if (SECRET_PARAM_NAME.matcher(pm.group(2)).matches() && !pm.group(3).isEmpty()) {
                replacement = pm.group(1) + pm.group(2) + "=" + REDACTED;
            }
            pm.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        pm.appendTail(sb);
        return sb.toString();
    }
}
