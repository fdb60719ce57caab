/*
 * Holds a proxy host, port and credentials. It converts them to a java.net.Proxy, encrypts or
 * decrypts the password through PasswordEncryptionService, and formats them as a string.
 */
package com.daltetra.dip;

import com.daltetra.dip.security.PasswordEncryptionService;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.commons.lang.StringUtils;

public class ProxySettings {
    public String host;
    public int port;
    public String username;
    public String password;

    public ProxySettings() {

    }

    public ProxySettings(ProxySettings proxySettings) {
        this.host = proxySettings.host;
        this.port = proxySettings.port;
        this.username = proxySettings.username;
        this.password = proxySettings.password;
    }

    public ProxySettings deepCopy() {
        return new ProxySettings(this);
    }

    public boolean hasProxy() {
        // Requires a non-blank host and a port from 1 to 65535; otherwise getProxy returns
        // NO_PROXY.
        return !StringUtils.isBlank(host) && port > 0 && port < 65536;
    }

    public boolean hasAuthentication() {
        return !StringUtils.isBlank(username);
    }

    public boolean isHTTP() {
        // Always true, so getProxy only builds HTTP proxies and isSOCKS is always false.
        return true;
    }

    public boolean isSOCKS() {
        return !isHTTP();
    }

    public Proxy getProxy() {
        return hasProxy() ? new Proxy(isHTTP() ? Proxy.Type.HTTP : Proxy.Type.SOCKS, new InetSocketAddress(host, port)) : Proxy.NO_PROXY;
    }

    public void encryptFields(PasswordEncryptionService cryptoService) {
        // Only the password is transformed; the username stays as it is.
        this.password = cryptoService.encryptIfNotEncryptedOrEmpty(this.password);
    }

    public void decryptFields(PasswordEncryptionService cryptoService) {
        this.password = cryptoService.decryptIfEncrypted(this.password);
    }

    /**
     * Uses looser checks than hasProxy, since only an empty host and a zero port are rejected. For
     * example, host "h", port 8080, user "u" and password "p" give "u:p@h:8080", and without a
     * password the result is "u@h:8080".
     */
    public String getAsString() {
        String proxy = "";
        if (StringUtils.isNotEmpty(host) && port != 0) {
            proxy = host + ":" + port;
            if (StringUtils.isNotEmpty(username)) {
                if (StringUtils.isNotEmpty(password)) {
                    proxy = username + ":" + password + "@" + proxy;
                } else {
                    proxy = username + "@" + proxy;
                }
            }
        }

        return proxy;
    }
}
