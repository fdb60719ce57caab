// Stand-in for net.sourceforge.spnego.SpnegoAuthenticator (SourceForge SPNEGO, not served by any
// registry; the real one takes javax.servlet types, this one jakarta.servlet types): only the
// members app-platform's SpnegoHelper calls. The JDK's JAAS Krb5LoginModule and GSS-API do the work.
package net.sourceforge.spnego;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.URIParameter;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Accepts SPNEGO (HTTP Negotiate) tokens. At construction the server logs in through the JAAS
 * entry named by spnego.login.server.module of the spnego.login.conf file (with
 * spnego.preauth.username/password when given), and spnego.krb5.conf becomes the JVM's Kerberos
 * configuration (java.security.krb5.conf, read when Kerberos is first used). Basic, NTLM and the
 * localhost bypass are not implemented: the caller always turns them off
 * (spnego.allow.basic/prompt.ntlm/allow.localhost = false); the other keys it sets
 * (allow.unsecure.basic, allow.delegation, login.client.module, logger.level) have no effect here.
 */
public class SpnegoAuthenticator {
    private static final Logger logger = Logger.getLogger("SpnegoHttpFilter");
    private static final String NEGOTIATE = "Negotiate";

    private final Subject serverSubject;
    private final Oid spnegoOid;

    public SpnegoAuthenticator(Map<String, String> config) throws LoginException, GSSException, URISyntaxException, IOException {
        String krb5Conf = config.get("spnego.krb5.conf");
        if (krb5Conf != null && !krb5Conf.isEmpty()) {
            // given either as a file:// URL or as a plain path
            System.setProperty("java.security.krb5.conf", krb5Conf.startsWith("file:") ? Paths.get(new URI(krb5Conf)).toString() : krb5Conf);
        }
        Configuration loginConf;
        try {
            loginConf = Configuration.getInstance("JavaLoginConfig", new URIParameter(new URI(config.get("spnego.login.conf"))));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Unable to read login configuration " + config.get("spnego.login.conf"), e);
        }
        String username = config.getOrDefault("spnego.preauth.username", "");
        String password = config.getOrDefault("spnego.preauth.password", "");
        CallbackHandler preauth = callbacks -> {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback && !username.isEmpty()) {
                    ((NameCallback) cb).setName(username);
                } else if (cb instanceof PasswordCallback && !password.isEmpty()) {
                    ((PasswordCallback) cb).setPassword(password.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(cb, "No pre-authentication credentials configured");
                }
            }
        };
        LoginContext loginContext = new LoginContext(config.get("spnego.login.server.module"), null, preauth, loginConf);
        loginContext.login();
        this.serverSubject = loginContext.getSubject();
        this.spnegoOid = new Oid("1.3.6.1.5.5.2");
        logger.info("SPNEGO server logged in as " + serverSubject.getPrincipals());
    }

    /**
     * Authenticates the request's "Authorization: Negotiate token" header. Without such a header,
     * the response gets a 401 with "WWW-Authenticate: Negotiate"; when the token needs a further
     * round, a 401 with the reply token. In both cases null is returned.
     *
     * @return the authenticated principal, or null when a challenge was set on the response
     * @throws GSSException if the token is refused
     * @throws IOException if the token is not valid base64
     */
    public SpnegoPrincipal authenticate(HttpServletRequest req, SpnegoHttpServletResponse resp) throws GSSException, IOException {
        String header = req.getHeader("Authorization");
        if (header == null || !header.startsWith(NEGOTIATE + " ")) {
            logger.fine("No Negotiate token, sending challenge");
            resp.setHeader("WWW-Authenticate", NEGOTIATE);
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }
        byte[] token;
        try {
            token = Base64.getDecoder().decode(header.substring(NEGOTIATE.length() + 1).trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("Negotiate token is not valid base64", e);
        }
        GSSContext context;
        byte[] reply;
        try {
            context = Subject.doAs(serverSubject, (PrivilegedExceptionAction<GSSContext>) () -> {
                GSSManager manager = GSSManager.getInstance();
                GSSCredential cred = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, spnegoOid, GSSCredential.ACCEPT_ONLY);
                return manager.createContext(cred);
            });
            reply = Subject.doAs(serverSubject, (PrivilegedExceptionAction<byte[]>) () -> context.acceptSecContext(token, 0, token.length));
        } catch (PrivilegedActionException e) {
            if (e.getException() instanceof GSSException) {
                throw (GSSException) e.getException();
            }
            throw new IOException(e.getException());
        }
        try {
            if (!context.isEstablished()) {
                logger.fine("SPNEGO negotiation continues");
                resp.setHeader("WWW-Authenticate", NEGOTIATE + (reply == null ? "" : " " + Base64.getEncoder().encodeToString(reply)));
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return null;
            }
            if (reply != null) {
                resp.setHeader("WWW-Authenticate", NEGOTIATE + " " + Base64.getEncoder().encodeToString(reply));
            }
            String name = context.getSrcName().toString();
            logger.fine("SPNEGO authenticated " + name);
            return new SpnegoPrincipal(name);
        } finally {
            context.dispose();
        }
    }
}
