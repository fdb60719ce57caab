package com.daltetra.dip.security.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.dip.security.SSOSettings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import net.sourceforge.spnego.SpnegoHttpServletResponse;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SPNEGO against an in-process Kerby KDC on 127.0.0.1 (TCP), with the HTTP service key in a keytab. */
class SpnegoHelperTest {
    static SimpleKdcServer kdc;
    static SSOSettings settings = new SSOSettings();
    static SpnegoHelper helper;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        int port;
        // A free loopback port is found by opening and closing a throwaway socket, and the KDC is
        // then told to use it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcHost("127.0.0.1");
        // TCP only. udp_preference_limit = 1 in krb5.conf makes the Kerberos client use TCP as
        // well.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.createPrincipal("alice@EXAMPLE.COM", "alice-pw");
        // The service principal is created without a password, and its key is exported to the
        // keytab that PREAUTH_KEYTAB mode reads.
        kdc.createPrincipal("HTTP/localhost@EXAMPLE.COM");
        kdc.exportPrincipal("HTTP/localhost@EXAMPLE.COM", dir.resolve("http.keytab").toFile());
        kdc.start();
        // Names the default realm and the KDC's TCP port; the helper is handed this file through
        // spnegoKrb5File.
        Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n default_realm = EXAMPLE.COM\n udp_preference_limit = 1\n"
                + "[realms]\n EXAMPLE.COM = {\n  kdc = 127.0.0.1:" + port + "\n }\n");

        settings.protocol = SSOSettings.SSOProtocol.SPNEGO;
        settings.spnegoStripRealm = true;
        settings.spnegoMode = SSOSettings.SpnegoMode.PREAUTH_KEYTAB;
        settings.spnegoPreauthKeytab = dir.resolve("http.keytab").toString();
        // Must match the principal exported to the keytab and the service name the client asks a
        // ticket for.
        settings.spnegoPreauthPrincipal = "HTTP/localhost@EXAMPLE.COM";
        settings.spnegoKrb5File = dir.resolve("krb5.conf").toString();
        helper = new SpnegoHelper(settings, dir.resolve("spnego-login.conf").toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        kdc.stop();
    }

    /** What a browser sends: a SPNEGO token for HTTP/localhost from alice's ticket. */
    private static String aliceToken() throws Exception {
        Configuration conf = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // With no options the module uses neither a ticket cache nor a keytab, so name and
                // password come from the callback handler below.
                return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of())};
            }
        };
        LoginContext lc = new LoginContext("client", new Subject(), callbacks -> {
            for (var cb : callbacks) {
                if (cb instanceof NameCallback) ((NameCallback) cb).setName("alice");
                if (cb instanceof PasswordCallback) ((PasswordCallback) cb).setPassword("alice-pw".toCharArray());
            }
        }, conf);
        lc.login();
        byte[] token = Subject.doAs(lc.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager m = GSSManager.getInstance();
            GSSContext ctx = m.createContext(m.createName("HTTP/localhost@EXAMPLE.COM", new Oid("1.2.840.113554.1.2.2.1")),
                    new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            // The first call, with empty input, gives the initial token that a browser puts after
            // "Negotiate ".
            return ctx.initSecContext(new byte[0], 0, 0);
        });
        return Base64.getEncoder().encodeToString(token);
    }

    private static HttpServletRequest request(String authorization) {
        // Only the Authorization header is answered; every other call returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(SpnegoHelperTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getHeader") && "Authorization".equals(a[0]) ? authorization : null);
    }

    /** Records setStatus and setHeader calls. */
    private static HttpServletResponse response(Map<String, Object> sent) {
        return (HttpServletResponse) Proxy.newProxyInstance(SpnegoHelperTest.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                (p, m, a) -> {
                    if (m.getName().equals("setStatus")) sent.put("status", a[0]);
                    // Headers are stored by name and the status under "status"; a later call
                    // overwrites an earlier one.
                    if (m.getName().equals("setHeader")) sent.put((String) a[0], a[1]);
                    return null;
                });
    }

    @Test
    void ticketFromKdcAuthenticatesPrincipal() throws Exception {
        var principal = helper.authenticate(request("Negotiate " + aliceToken()), new SpnegoHttpServletResponse(response(new HashMap<>())));
        assertEquals("alice@EXAMPLE.COM", principal.getName());
        assertEquals("alice", new UserMapper(settings).remapProvidedLogin(principal.getName()));
    }

    @Test
    void missingOrBadTokenIsChallengedOrRefused() {
        Map<String, Object> sent = new HashMap<>();
        // With no header, the helper answers 401 with a bare Negotiate challenge and throws the
        // pending exception, not a failure.
        assertThrows(SpnegoHelper.SPNEGONegotiationPending.class, () -> helper.authenticate(request(null), new SpnegoHttpServletResponse(response(sent))));
        assertEquals(401, sent.get("status"));
        assertEquals("Negotiate", sent.get("WWW-Authenticate"));

        // "Negotiate" with no token is a bad request, while a value that is not a token is an
        // authentication failure.
        assertThrows(SpnegoHelper.SPNEGOAuthenticationBadRequest.class, () -> helper.authenticate(request("Negotiate"), new SpnegoHttpServletResponse(response(sent))));
        assertThrows(SpnegoHelper.SPNEGOAuthenticationFailure.class,
                () -> helper.authenticate(request("Negotiate " + Base64.getEncoder().encodeToString("not a token".getBytes())), new SpnegoHttpServletResponse(response(sent))));
    }
}
