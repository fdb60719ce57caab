/*
 * Closeable holder pairing an AuthCtx with a payload object.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.AuthCtx;

public interface AuthCtxUsage extends AutoCloseable {
    AuthCtx getAuthCtx();

    Object getPayload();
}
