/*
 * Plain holder for an outgoing message, which createMessage turns into MIME. Both constructors set
 * only the sender, subject, body, format flag and to, and leave cc and bcc null.
 */
package com.daltetra.dip.integrations.mail;

import java.util.Arrays;
import java.util.List;

public class Mail {

    public String from;
    public List<String> to, cc, bcc;
    public String subject;
    public String body;
    public boolean plainText;

    public Mail(String from, String subject, List<String> to, String body, boolean plainText) {
        this.from = from;
        this.subject = subject;
        this.body = body;
        this.to = to;
        this.plainText = plainText;
    }

    public Mail(String from, String subject, String to, String body, boolean plainText) {
        this(from, subject, Arrays.asList(to), body, plainText);
    }
}
