/*
 * Supplies key lookup and key-set cache settings for checking token signatures against a remote
 * JWK set. selectKeysFromKidOrAlg wraps selectJWSKeys as a key selector for a JOSE processor. That
 * selector accepts only EC and RSA algorithms, looks keys up by the header's key ID or else by
 * algorithm, and turns an empty result into an error. dkuDefaultJwkSrcConfiguration applies
 * rate-limit, cache and refresh-ahead properties to a caller's JWKSource builder, and
 * getEventListener logs the cache's refresh events.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSAlgorithm;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSHeader;
import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.ECKey;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKMatcher;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKSelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKSet;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.RSAKey;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.CachingJWKSetSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.CachingJWKSetSource.RefreshCompletedEvent;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.RefreshAheadCachingJWKSetSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.RefreshAheadCachingJWKSetSource.ScheduledRefreshCompletedEvent;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.RefreshAheadCachingJWKSetSource.ScheduledRefreshFailed;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.JWSKeySelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.events.EventListener;

import java.security.Key;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class JwtVerificationService {
    private static final DKULogger logger = DKULogger.getLogger("dku.jwt");
    /**
     * Each property is paired with the default just below it; dkuDefaultJwkSrcConfiguration
     * converts minute and second values to milliseconds.
     */
    private static final String JWK_URL_CACHE_PROPERTY_CACHE_TIME_TO_LIVE_IN_MINUTES = "dku.oauth2.jwkurl.cache.timeToLiveInMinutes";
    private static final long DEFAULT_CACHE_TIME_TO_LIVE_IN_MINUTES = 60L;
    private static final String JWK_URL_CACHE_PROPERTY_CACHE_REFRESH_TIMEOUT_IN_SECONDS = "dku.oauth2.jwkurl.cache.refreshTimeoutInSeconds";
    private static final long DEFAULT_CACHE_REFRESH_TIMEOUT_IN_SECONDS = 15L;
    private static final String JWK_URL_CACHE_PROPERTY_CACHE_REFRESH_AHEAD_TIME_IN_MINUTES = "dku.oauth2.jwkurl.cache.refreshAHeadTimeInMinutes";
    private static final long DEFAULT_REFRESH_AHEAD_TIME_IN_MINUTES = 10L;
    private static final String JWK_URL_CACHE_PROPERTY_REFRESH_AHEAD_SCHEDULED = "dku.oauth2.jwkurl.cache.scheduled";
    private static final boolean DEFAULT_REFRESH_AHEAD_SCHEDULED = true;
    private static final String JWK_URL_CACHE_PROPERTY_REFRESH_AHEAD_EVENT_LOGGING_ENABLED = "dku.oauth2.jwkurl.cache.event.logging.enabled";
    private static final boolean DEFAULT_REFRESH_AHEAD_EVENT_LOGGING = true;
    private static final String JWK_URL_CACHE_PROPERTY_RATE_LIMIT = "dku.oauth2.jwkurl.cache.rateLimit";
    private static final boolean DEFAULT_RATE_LIMIT = false;

    /**
     * The returned selector keeps keySource and queries it again for every token, so a rotated key
     * is found once the source's cache holds it.
     */
    public JWSKeySelector<SecurityContext> selectKeysFromKidOrAlg(JWKSource<SecurityContext> keySource) {
        return (jwsHeader, securityContext) -> {
            return selectJWSKeys(keySource, jwsHeader, securityContext);
        };
    }

    private List<Key> selectJWSKeys(JWKSource<SecurityContext> keySource, JWSHeader jwsHeader, SecurityContext securityContext) throws KeySourceException {
        // This check runs before any key lookup: a header without alg, or with an HMAC algorithm
        // such as HS256, is refused, while EC algorithms like ES256 and RSA algorithms like RS256
        // go on.
        if (jwsHeader.getAlgorithm() == null || (!JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm()) && !JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm()) ))
            throw new RemoteJWKException(JWTError.ERR_JWT_ALGO_NOT_SUPPORTED, "The JWT algorithm '" + jwsHeader.getAlgorithm() + "' is not supported. Only EC or RSA are supported currently");

        List<Key> keysFound;
        // A non-blank kid takes priority; a blank or missing kid falls through to the
        // algorithm-based lookup below.
        if (!StringUtils.isBlank(jwsHeader.getKeyID())) {
            // The match is on key ID alone, with no check of the key's algorithm or use, and a
            // null security context is passed to the source; each match is then converted to a
            // Java public key.
            keysFound = keySource.get(new JWKSelector(new JWKMatcher.Builder().keyID(jwsHeader.getKeyID()).build()), null).stream()
                    .map((jwk) -> {
                        try {
                            // Any other key type is logged and mapped to null, and the filter
                            // below removes it; a conversion error is handled the same way, so one
                            // unusable key does not hide valid keys that share its kid.
                            if (jwk instanceof ECKey)
                                return ((ECKey) jwk).toECPublicKey();
                            else if (jwk instanceof RSAKey)
                                return ((RSAKey) jwk).toRSAPublicKey();
                            else {
                                logger.warnV("The JWK found '%s' is neither a RSA or EC key, JWK instance of '%s'. We skip this key", jwk.toJSONString(), jwk.getClass());
                                return null;
                            }
                        } catch (JOSEException ex) {
                            logger.warnV("Could not get public key from key '%s' of type '%s'. We skip this key", jwk.toJSONString(), jwk.getClass());
                            return null;
                        }
                    }).filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // An empty list can mean that no key has this kid or that every matching key was
            // skipped above; both cases give ERR_JWK_NOT_FOUND.
            if (keysFound.size() == 0) {
                logger.warnV("Couldn't find the JWK corresponding to kid %s in remote jwk set", jwsHeader.getKeyID());
                throw new RemoteJWKException(JWTError.ERR_JWK_NOT_FOUND, "Failed to find JWK for the following kid='" + jwsHeader.getKeyID() + "'");
            }
        } else {
            // Without a kid, the library selector returns the keys in the set that suit the
            // header's algorithm, which may be several candidates.
            keysFound = new JWSVerificationKeySelector(jwsHeader.getAlgorithm(), keySource).selectJWSKeys(jwsHeader, securityContext);
            if (keysFound.size() == 0) {
                logger.warnV("JWT has no KID and we couldn't find the JWK corresponding to the algorithm %s in remote jwk set", jwsHeader.getAlgorithm());
                throw new RemoteJWKException(JWTError.ERR_JWK_NOT_FOUND, "Failed to find JWK for the following alg='" + jwsHeader.getAlgorithm() + "'");
            }
        }
        return keysFound;
    }

    /**
     * Configures the caller's builder in place and returns nothing, so the caller must still build
     * the source. With the defaults, the set is cached for 60 min (3,600,000 ms), a blocking
     * refresh waits up to 15 s (15,000 ms), and a refresh starts 10 min (600,000 ms) before
     * expiry, on a schedule unless that property is false.
     */
    public void dkuDefaultJwkSrcConfiguration(JWKSourceBuilder<SecurityContext> jwkSourceBuilder, String jwksUri) {
        long cacheTimeToLiveInMs = 1000L * 60 * DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_CACHE_TIME_TO_LIVE_IN_MINUTES, DEFAULT_CACHE_TIME_TO_LIVE_IN_MINUTES);
        long cacheRefreshTimeoutInMs = 1000L * DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_CACHE_REFRESH_TIMEOUT_IN_SECONDS, DEFAULT_CACHE_REFRESH_TIMEOUT_IN_SECONDS);
        long cacheRefreshAHeadTimeInMs = 1000L * 60 * DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_CACHE_REFRESH_AHEAD_TIME_IN_MINUTES, DEFAULT_REFRESH_AHEAD_TIME_IN_MINUTES);
        boolean cacheRefreshAHeadScheduled = DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_REFRESH_AHEAD_SCHEDULED, DEFAULT_REFRESH_AHEAD_SCHEDULED);
        boolean rateLimit = DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_RATE_LIMIT, DEFAULT_RATE_LIMIT);
        boolean loggingEnabled = DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_REFRESH_AHEAD_EVENT_LOGGING_ENABLED,  DEFAULT_REFRESH_AHEAD_EVENT_LOGGING);

        jwkSourceBuilder.rateLimited(rateLimit);
        jwkSourceBuilder.cache(cacheTimeToLiveInMs, cacheRefreshTimeoutInMs);
        // When event logging is off, a no-op listener is passed rather than null, so the builder
        // always gets a listener.
        jwkSourceBuilder.refreshAheadCache(cacheRefreshAHeadTimeInMs, cacheRefreshAHeadScheduled, loggingEnabled ? getEventListener(jwksUri) : event -> {});
    }

    /**
     * Builds a listener tied to one JWK set URI, so each log line shows which source raised the
     * event.
     */
    private static EventListener<CachingJWKSetSource<SecurityContext>, SecurityContext> getEventListener(String jwksUri) {
        return event -> {
            // Every event is logged once at info by class name, then classified below.
            logger.infoV("JWKSet Event '%s' for source URI: %s", event.getClass().getSimpleName(), jwksUri);
            if (event instanceof RefreshCompletedEvent ||
                    event instanceof ScheduledRefreshCompletedEvent) {
                // Both kinds of completed-refresh event carry the newly fetched set. The full set
                // is logged only at trace, while each key's kid, type and use are summarised at
                // info, with 'unknown' or 'none' for a missing type or use.
                JWKSet jwkSet = null;
                if (event instanceof RefreshCompletedEvent)
                    jwkSet = ((RefreshCompletedEvent<SecurityContext>) event).getJWKSet();
                else if (event instanceof ScheduledRefreshCompletedEvent)
                    jwkSet = ((ScheduledRefreshCompletedEvent<SecurityContext>) event).getJWKSet();

                if (jwkSet != null) {
                    logger.traceV("JWK sets: %s", jwkSet);
                    logger.infoV("JWK Set contains %d keys: [%s]", jwkSet.getKeys().size(), jwkSet.getKeys().stream()
                            .map(jwk -> String.format("{kid: '%s', type: '%s', use: '%s'}", jwk.getKeyID(), jwk.getKeyType() != null ? jwk.getKeyType().getValue() : "unknown", jwk.getKeyUse() != null ? jwk.getKeyUse().identifier() : "none"))
                            .collect(Collectors.joining(", ")));
                } else
                    logger.infoV("No JWKs Set attached to the event");
            } else if (event instanceof  CachingJWKSetSource.WaitingForRefreshEvent || event instanceof  CachingJWKSetSource.RefreshInitiatedEvent) {
                // Routine progress events stay at trace; timeouts and failed refreshes below are
                // logged as errors, and only the scheduled-failure event includes its exception.
                logger.traceV("JWK set cache refresh event: %s", event.getClass().getSimpleName());
            } else if (event instanceof CachingJWKSetSource.RefreshTimedOutEvent) {
                logger.error("JWK set cache refresh timed out");
            } else if (event instanceof ScheduledRefreshFailed) {
                ScheduledRefreshFailed<SecurityContext> refreshOutcome = (ScheduledRefreshFailed<SecurityContext>) event;
                logger.error("JWK set scheduled refresh failed", refreshOutcome.getException());
            } else if (event instanceof CachingJWKSetSource.UnableToRefreshEvent || event instanceof RefreshAheadCachingJWKSetSource.UnableToRefreshAheadOfExpirationEvent) {
                logger.error("Unable to refresh the JWK set cache");
            } else {
                // Any other event type ends up here, so event types not listed above are still
                // traced.
                logger.traceV("JWK source event: %s", event.getClass().getSimpleName());
            }
        };
    }
}
