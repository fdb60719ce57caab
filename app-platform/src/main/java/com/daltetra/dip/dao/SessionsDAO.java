package com.daltetra.dip.dao;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;

import java.io.Closeable;
import java.io.IOException;

/**
 * Persistence layer abstracting the storage of user's sessions/tokens
 */
public interface SessionsDAO extends Closeable {

    /**
     * Persists a new session.
     *
     * @param userLogin the user
     * @param session the new session to be persisted
     * @throws IOException in case of unexpected storage errors
     */
    void addSession(String userLogin, UserSession session) throws IOException;

    /**
     * Removes all existing sessions for a given user.
     *
     * @param userLogin the user
     * @throws IOException in case of unexpected storage errors
     */
    void removeExistingSessionsForUser(String userLogin) throws IOException;

    /**
     * Removes the given session, based on its access token
     *
     * @param accessToken the session to destroy
     * @throws IOException in case of unexpected storage errors
     */
    void removeSession(String accessToken) throws IOException;

    /**
     * Retrieves the user tied to a given access token, while updating the session's access time
     *
     * @param accessToken the session token
     * @return the user session, null if token is unknown
     * @throws IOException in case of unexpected storage errors
     */
    UserSession getUserLoginWithSession(String accessToken) throws IOException;

    /**
     * Retrieves the user tied to a given identity token
     *
     * @param identityToken the identity token
     * @return the user session, null if identityToken is unknown
     * @throws IOException in case of unexpected storage errors
     */
    UserSession getUserLoginWithIdentity(String identityToken) throws IOException;

    /**
     * Returns the metrics of this session manager
     * @return the metrics
     */
    default MetricSet getMetrics() {
        // Default is an empty registry, so implementations without metrics need no override.
        return new MetricRegistry();
    }

    @Override
    default void close() {}
}
