/*
 * Checks that the intercom client reaches the running backend and passes its shared-secret check.
 * A servlet added at runtime to the server's first servlet context answers with JSON saying
 * whether the request carries a valid shared secret. The client is pointed at the backend's port,
 * and a path the backend does not serve must make the client throw IOException.
 */
package com.daltetra.dip.rpc;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class LocalPrivilegedIntercomAPIClientTest {
    /** Stands in for a backend endpoint: answers whether the request carries the program's shared secret */
    public static class SharedSecretCheckServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Asks the running program's own SharedSecretAuthService, so the answer reflects the
            // secret the backend holds.
            boolean valid = SpringUtils.getBean(SharedSecretAuthService.class).hasValidSharedSecret(req);
            resp.setContentType("application/json");
            resp.getWriter().write("{\"valid\":" + valid + "}");
        }
    }

    @Test
    public void reachesTheRunningBackendWithItsSharedSecret() throws Exception {
        Server server = TestBackend.get();
        // Takes the first ServletContextHandler the server contains and maps the check servlet
        // there while the server is running.
        ServletContextHandler sch = server.getContainedBeans(ServletContextHandler.class).iterator().next();
        sch.getServletHandler().addServletWithMapping(new ServletHolder(new SharedSecretCheckServlet()), "/test-intercom/check");

        // The program created the secret at start
        assertEquals(64, Files.readString(TestBackend.dipHome.resolve("run/shared-secret.txt")).trim().length());

        LocalPrivilegedIntercomAPIClient client = new LocalPrivilegedIntercomAPIClient(TestBackend.port);
        Map<?, ?> answer = client.get("test-intercom/check", Map.class);
        assertEquals(Boolean.TRUE, answer.get("valid"));
        // A path the backend does not serve comes back as the client's error
        assertThrows(IOException.class, () -> client.get("dip/api/no-such-call", Map.class));
    }
}
