/*
 * Sets up Jetty for the server: an HTTP configuration that hides the server version and accepts a
 * listed set of URI violations instead of rejecting them, and a handler chain installed by
 * addHandlers. In that chain MethodFilterHandler answers 405 for TRACE, MOVE, PROPFIND and
 * PROPPATCH. EmptySegmentRewriteHandler then collapses empty path segments before the servlet
 * context sees the request. Allowing AMBIGUOUS_EMPTY_SEGMENT in the compliance lets such URIs get
 * past Jetty's URI check and reach the rewrite.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.http.HttpMethod;
import com.daltetra.dss.shadelib.org.eclipse.jetty.http.HttpURI;
import com.daltetra.dss.shadelib.org.eclipse.jetty.http.UriCompliance;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Handler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Request;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Response;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.util.Callback;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JettyUtils {
    public static class MethodFilterHandler extends Handler.Wrapper {
        /**
         * Stores enum names so they can be compared directly with the request's method string; the
         * match is case-sensitive.
         */
        private final Set<String> forbiddenMethods = new HashSet<String>();

        public MethodFilterHandler(HttpMethod... methods) {
            for(HttpMethod mm : methods) {
                forbiddenMethods.add(mm.name());
            }
        }

        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            if (forbiddenMethods.contains(request.getMethod())) {
                logger.warn("Rejecting forbidden HTTP method: " + request.getMethod());
                // Sends 405 with no body and completes the callback; returning true tells the
                // Sequence the request is done, so the servlet context never sees it.
                response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                callback.succeeded();
                return true;
            }
            // As built in addHandlers this wrapper holds no child, so allowed methods return false
            // and the Sequence moves on to the next handler.
            return super.handle(request, response, callback);
        }
    }

    public static class EmptySegmentRewriteHandler extends Handler.Wrapper {

        public EmptySegmentRewriteHandler(Handler handler) {
            super(handler);
        }

        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            //Filters out path segments that are empty (e.g. /unesdf//a// becomes /unesdf/a)
            if (request.getHttpURI().hasViolation(UriCompliance.Violation.AMBIGUOUS_EMPTY_SEGMENT)) {
                // Only URIs flagged with an empty segment are rebuilt; all others pass through
                // unchanged.
                request = rewriteRequest(request);
            }
            return super.handle(request, response, callback);
        }

        Request rewriteRequest(Request request) {
            HttpURI rewrite = rewriteHttpURL(request);
            // serveAs wraps the original request so that it presents the rebuilt URI in place of
            // the received one.
            return Request.serveAs(request, rewrite);
        }

        private HttpURI rewriteHttpURL(Request base) {
            String param = base.getHttpURI().getParam();
            String query = base.getHttpURI().getQuery();
            // Example: "/a//b/" splits into "", "a", "", "b" and filtering leaves [a, b], so the
            // new path is "/a/b"; trailing slashes are dropped and a path of only slashes becomes
            // "/".
            List<String> segments = Arrays.stream(base.getHttpURI().getPath().split("/"))
                    .filter(v -> !v.isEmpty()).toList();
            var newPath = "/" + StringUtils.join(segments, "/");
            // Path parameters and the query string are carried over unchanged; only the path is
            // replaced.
            return HttpURI.build(base.getHttpURI(), newPath, param, query).asImmutable();
        }
    }

    public static HttpConfiguration createHttpConfiguration() {
        HttpConfiguration config = new HttpConfiguration();
        config.setSendServerVersion(false);
        // Each listed violation is tolerated rather than refused with an error.
        var compliance = UriCompliance.from(EnumSet.of(UriCompliance.Violation.SUSPICIOUS_PATH_CHARACTERS,
                UriCompliance.Violation.ILLEGAL_PATH_CHARACTERS,
                UriCompliance.Violation.AMBIGUOUS_PATH_SEGMENT,
                UriCompliance.Violation.AMBIGUOUS_PATH_SEPARATOR,
                UriCompliance.Violation.AMBIGUOUS_PATH_ENCODING,
                UriCompliance.Violation.AMBIGUOUS_EMPTY_SEGMENT,
                UriCompliance.Violation.UTF16_ENCODINGS,
                UriCompliance.Violation.USER_INFO));
        config.setUriCompliance(compliance);
        return config;
    }

    public static void addHandlers(Server server, ServletContextHandler servletContextHandler) {
        MethodFilterHandler handler = new MethodFilterHandler(HttpMethod.TRACE, HttpMethod.MOVE, HttpMethod.PROPFIND, HttpMethod.PROPPATCH);
        // Order matters: the method filter runs first, then the rewrite handler, which wraps the
        // servlet context.
        var handlers = new Handler.Sequence(handler, new EmptySegmentRewriteHandler(servletContextHandler));
        server.setHandler(handlers);
        // Runs after setHandler so that the servlet context's ServletHandler is among the server's
        // contained beans.
        server.getContainedBeans(ServletHandler.class).forEach(h -> h.setDecodeAmbiguousURIs(true));
    }

    /**
     * Reads the request body to its end.
     */
    public static void consumeRequest(HttpServletRequest req) throws IOException {
        // Reads and discards every remaining byte of the body.
        IOUtils.consume(req.getInputStream());

    }

    private static final DKULogger logger = DKULogger.getLogger("dku.server");
}
