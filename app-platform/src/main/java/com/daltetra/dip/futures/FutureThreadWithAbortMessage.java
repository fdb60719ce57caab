package com.daltetra.dip.futures;

/** Interface enabling a FutureThread to give a meaningful abort message to users
 */

public interface FutureThreadWithAbortMessage  {
    /**
     * The message is shown to users instead of a plain abort.
     */
    public void abort(String abortUserMessage);
}
