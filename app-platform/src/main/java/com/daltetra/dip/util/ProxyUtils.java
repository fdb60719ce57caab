/*
 * Turns one ProxySettings value into the proxy setup of many HTTP stacks: Apache HttpClient, the
 * Nimbus OAuth request, NetHttpTransport and the gax channel providers, the AWS SDK clients,
 * OkHttp, plain HttpURLConnection, and JDBC URL or property maps. Most methods check hasProxy
 * first and add credentials only when hasAuthentication is also true, so settings with no proxy
 * leave the target unchanged. Several overloads accept a null ProxySettings, but the AWS, gax,
 * map, JDBC and OkHttp methods dereference it at once. The two certificate-trust helpers at the
 * end serve the AWS Apache client path and the OkHttp path when the caller asks that every
 * certificate be accepted.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.legacy.aws.com.amazonaws.ClientConfiguration;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpHost;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthScope;
import com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.BasicCredentialsProvider;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.builder.SdkSyncClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpConfigurationOption;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ApacheHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ProxyConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.utils.AttributeMap;
import com.daltetra.dss.shadelibazure.okhttp3.Credentials;
import com.daltetra.dss.shadelibazure.okhttp3.OkHttpClient;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.httpjson.InstantiatingHttpJsonChannelProvider;
import com.daltetra.dss.shadelibgcp.io.grpc.HttpConnectProxiedSocketAddress;
import com.daltetra.dss.shadelibgcp.io.grpc.ManagedChannelBuilder;

import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ProxyUtils {

    /**
     * Sets the proxy as the client's default route parameter. With credentials, it adds them to
     * the client's existing credentials provider, scoped to the proxy host and port, so other
     * entries in that provider stay in place.
     */
    public static void applyProxySettings(ProxySettings proxySettings, DefaultHttpClient client) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            HttpHost proxyHost = new HttpHost(proxySettings.host, proxySettings.port);
            client.getParams().setParameter("http.route.default-proxy", proxyHost);
            if (proxySettings.hasAuthentication()) {
                client.getCredentialsProvider().setCredentials(new AuthScope(proxyHost),
                                                         new UsernamePasswordCredentials(proxySettings.username,
                                                                                         proxySettings.password));
            }
        }
    }

    /**
     * Unlike the DefaultHttpClient overload, this installs a new BasicCredentialsProvider holding
     * only the proxy credentials, which replaces any default provider set on the builder earlier.
     * Returns the same builder for chaining.
     */
    public static HttpClientBuilder applyProxySettings(ProxySettings proxySettings, HttpClientBuilder builder) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            HttpHost proxyHost = new HttpHost(proxySettings.host, proxySettings.port);
            builder.setProxy(proxyHost);
        
            if (proxySettings.hasAuthentication()) {
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(proxySettings.username,
                                                        proxySettings.password));
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }
        return builder;
    }

    public static void applyProxySettings(ProxySettings proxySettings, HTTPRequest httpRequest) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            // getProxy supplies the java.net.Proxy the request is sent through.
            httpRequest.setProxy(proxySettings.getProxy());

            if (proxySettings.hasAuthentication()) {
                // Credentials go out preemptively as a Basic header on the request itself; for
                // user "u" and password "p" the header value is "Basic dTpw".
                String proxyAuthString= proxySettings.username + ":" + proxySettings.password;
                httpRequest.setHeader("Proxy-Authorization", "Basic " + Base64.encode(proxyAuthString));
            }
        }
    }

    public static void applyProxySettings(@Nullable ProxySettings proxySettings, NetHttpTransport.Builder builder) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            // With credentials, builder.setProxy is not called. The connection factory opens every
            // connection through the proxy itself and adds the Basic header, so each request
            // carries it.
            if (proxySettings.hasAuthentication()) {
                builder.setConnectionFactory(url -> {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(proxySettings.getProxy());
                    String proxyAuthString= proxySettings.username + ":" + proxySettings.password;
                    httpURLConnection.setRequestProperty("Proxy-Authorization",
                            "Basic " + Base64.encode(proxyAuthString));
                    return httpURLConnection;
                });
            } else {
                builder.setProxy(proxySettings.getProxy());
            }
        }
    }

    /**
     * Builds a new transport on every call; with null or proxy-less settings the result is a
     * default transport.
     */
    public static NetHttpTransport getNetHttpTransport(@Nullable ProxySettings proxySettings) {
        NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
        applyProxySettings(proxySettings, builder);
        return builder.build();
    }

    public static void registerProxyAuthenticator(final Supplier<ProxySettings> proxySettingsSupplier) {
        // Authenticator.setDefault is JVM-wide, so this answers credential requests from every
        // java.net connection in the process, not only ones set up here.
        Authenticator.setDefault(getProxyAuthenticator(proxySettingsSupplier));
    }

    public static Authenticator getProxyAuthenticator(final Supplier<ProxySettings> proxySettingsSupplier) {
        return new Authenticator() {
            public PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() == RequestorType.PROXY) {
                    // The supplier is read on every challenge, so changed settings take effect
                    // without registering again.
                    ProxySettings pinnedSettings = proxySettingsSupplier.get();
                    // Answers only proxy challenges whose host (case-insensitive) and port match
                    // the current settings. Anything else gets null, meaning no credentials are
                    // offered.
                    if (pinnedSettings != null && pinnedSettings.hasProxy() && pinnedSettings.hasAuthentication() &&
                        getRequestingHost().equalsIgnoreCase(pinnedSettings.host) &&
                        pinnedSettings.port == getRequestingPort() ) {

                        return new PasswordAuthentication(pinnedSettings.username,
                                                          pinnedSettings.password.toCharArray());
                    }
                }
                return null;
            }
        };
    }


    /**
     * Adds only the preemptive Basic header; whether the connection goes through the proxy depends
     * on how it was opened.
     */
    public static void applyProxyAuthentication(ProxySettings proxySettings, HttpURLConnection httpURLConnection) {
        if (proxySettings != null && proxySettings.hasProxy() && proxySettings.hasAuthentication()) {
            String proxyAuthString= proxySettings.username + ":" + proxySettings.password;
            httpURLConnection.setRequestProperty("Proxy-Authorization",
                                             "Basic " + Base64.encode(proxyAuthString));
        }
    }

    /**
     * proxySettings must not be null here. Host, port and optional credentials are copied into the
     * AWS ClientConfiguration.
     */
    public static void applyProxySettings(ProxySettings proxySettings, ClientConfiguration awsConfig) {
        if (proxySettings.hasProxy()) {
            awsConfig.setProxyHost(proxySettings.host);
            awsConfig.setProxyPort(proxySettings.port);
            if (proxySettings.hasAuthentication()) {
                awsConfig.setProxyUsername(proxySettings.username);
                awsConfig.setProxyPassword(proxySettings.password);
            }
        }
    }

    /**
     * Same as the three-argument form, with certificate checking left on.
     */
    public static void addHttpClientBuilderAndApplyProxySettings(ProxySettings proxySettings, SdkSyncClientBuilder<?, ?> clientBuilder) {
        addHttpClientBuilderAndApplyProxySettings(proxySettings, clientBuilder, false);
    }

    public static void addHttpClientBuilderAndApplyProxySettings(ProxySettings proxySettings, SdkSyncClientBuilder<?, ?> clientBuilder, boolean disableSSLVerification) {
        // Without a proxy nothing is set, so the SDK keeps its default HTTP client and
        // disableSSLVerification is not applied either.
        if (proxySettings.hasProxy()) {
            ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();
            if (disableSSLVerification) {
                disableSslVerification(httpClientBuilder);
            }
            applyProxySettings(proxySettings, httpClientBuilder);
            clientBuilder.httpClientBuilder(httpClientBuilder);
        }
    }

    public static void applyProxySettings(ProxySettings proxySettings, ApacheHttpClient.Builder httpClientBuilder) {
        if (proxySettings.hasProxy()) {
            ProxyConfiguration.Builder proxyConfigurationBuilder = ProxyConfiguration.builder();
            proxyConfigurationBuilder.endpoint(URI.create("http://" + proxySettings.host + ":" + proxySettings.port));
            if (proxySettings.hasAuthentication()) {
                proxyConfigurationBuilder.username(proxySettings.username);
                proxyConfigurationBuilder.password(proxySettings.password);
            }
            httpClientBuilder.proxyConfiguration(proxyConfigurationBuilder.build());
        }
    }

    public static void applyProxySettings(ProxySettings proxySettings, NettyNioAsyncHttpClient.Builder asyncHttpClientBuilder) {
        if (proxySettings.hasProxy()) {
            // Same as the ApacheHttpClient overload, except that the Netty builder takes host and
            // port separately instead of a URI.
            com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.nio.netty.ProxyConfiguration.Builder proxyConfigurationBuilder = com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.nio.netty.ProxyConfiguration.builder();
            proxyConfigurationBuilder
                    .host(proxySettings.host)
                    .port(proxySettings.port);
            if (proxySettings.hasAuthentication()) {
                proxyConfigurationBuilder.username(proxySettings.username);
                proxyConfigurationBuilder.password(proxySettings.password);
            }
            asyncHttpClientBuilder.proxyConfiguration(proxyConfigurationBuilder.build());
        }
    }

    public static void applyProxySettings(ProxySettings proxySettings, InstantiatingGrpcChannelProvider.Builder channelProviderBuilder) {
        if (proxySettings.hasProxy()) {
            // The configurator fits every channel this provider creates with a proxy detector.
            // That detector sends each target through an HTTP CONNECT proxy, with no bypass for
            // any host.
            channelProviderBuilder.setChannelConfigurator(given -> {
                ManagedChannelBuilder managedChannelBuilder = (ManagedChannelBuilder)given;
                return managedChannelBuilder.proxyDetector(socketAddress -> {
                    HttpConnectProxiedSocketAddress.Builder addressBuilder = HttpConnectProxiedSocketAddress.newBuilder();
                    addressBuilder
                            .setProxyAddress(new InetSocketAddress(proxySettings.host, proxySettings.port))
                            .setTargetAddress((InetSocketAddress)socketAddress);
                    if (proxySettings.hasAuthentication()) {
                        addressBuilder
                                .setUsername(proxySettings.username)
                                .setPassword(proxySettings.password);
                    }
                    return addressBuilder.build();
                });
            });
        }
    }

    public static void applyProxySettings(ProxySettings proxySettings, InstantiatingHttpJsonChannelProvider.Builder channelProviderBuilder) {
        if (proxySettings.hasProxy()) {
            // The HTTP/JSON transport is built by getNetHttpTransport, so authentication uses that
            // method's header-adding connection factory.
            NetHttpTransport httpTransport = ProxyUtils.getNetHttpTransport(proxySettings);
            channelProviderBuilder.setHttpTransport(httpTransport);
        }
    }

    /**
     * Writes into the caller's map: with no proxy the map is untouched, and existing keys with
     * these names are overwritten.
     */
    public static void applyProxySettings(ProxySettings proxySettings, Map<String, String> accessInfo) {
        if (proxySettings.hasProxy()) {
            accessInfo.put("proxyHost", proxySettings.host);
            accessInfo.put("proxyPort", Integer.toString(proxySettings.port));
            if (proxySettings.hasAuthentication()) {
                accessInfo.put("proxyUser", proxySettings.username);
                accessInfo.put("proxyPassword", proxySettings.password);
            }
        }
    }

    /**
     * Returns semicolon-prefixed pairs to append to a JDBC URL, or an empty string when there is
     * no proxy. For host "h" and port 8080 it gives ";ProxyHost=h;ProxyPort=8080". Values are
     * appended as they are, without escaping.
     */
    public static String getJdbcUrlProxySettings(ProxySettings proxySettings) {
        StringBuilder jdbcUrlProxySettings = new StringBuilder();
        if (proxySettings.hasProxy()) {
            jdbcUrlProxySettings.append(";ProxyHost=").append(proxySettings.host).append(";ProxyPort=").append(proxySettings.port);
            if (proxySettings.hasAuthentication()) {
                jdbcUrlProxySettings.append(";ProxyUid=").append(proxySettings.username).append( ";ProxyPwd=").append(proxySettings.password);
            }
        }
        return jdbcUrlProxySettings.toString();
    }

    public static Map<String, String> getSimbaLikeProxyProperties(ProxySettings proxySettings) {

        // A new map is returned on each call, empty when there is no proxy. Flags use "1" for on,
        // and the port is its decimal string.
        Map<String, String> props = new HashMap<>();

        if (proxySettings.hasProxy()) {
            props.put("UseProxy", "1");
            props.put("ProxyHost", proxySettings.host);
            props.put("ProxyPort", ""+proxySettings.port);

            if (proxySettings.hasAuthentication()) {
                props.put("ProxyAuth", "1");
                props.put("ProxyUID", proxySettings.username);
                props.put("ProxyPWD", proxySettings.password);
            }
        }

        return props;
    }

    public static void applyToOkHttpClient(ProxySettings proxySettings, boolean trustAllCerts, OkHttpClient.Builder clientBuilder) throws NoSuchAlgorithmException, KeyManagementException {
        // No hasProxy check here: an HTTP proxy is always set, so the settings must name a usable
        // host and port, or InetSocketAddress throws.
        InetSocketAddress proxyInetAddress = new InetSocketAddress(proxySettings.host, proxySettings.port);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
        clientBuilder.proxy(proxy);
        if (proxySettings.hasAuthentication()) {
            // OkHttp calls this authenticator when authentication is needed. It returns a copy of
            // the request with the Basic Proxy-Authorization header, or null, which ends the
            // attempt.
            com.daltetra.dss.shadelibazure.okhttp3.Authenticator proxyAuthenticator = (route, response) -> {
                String credential = Credentials.basic(proxySettings.username, proxySettings.password);
                if (response.isSuccessful()) {
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", credential)
                            .build();
                } else {
                    return null;
                }
            };
            clientBuilder.proxyAuthenticator(proxyAuthenticator);
        }
        if (trustAllCerts) {
            // The SSL context's only trust manager is TRUST_ALL_CERTS, and the same manager is
            // passed to OkHttp next to the socket factory derived from it.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{TRUST_ALL_CERTS}, new SecureRandom());
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) TRUST_ALL_CERTS);
        }
    }

    /**
     * Sets TRUST_ALL_CERTIFICATES by reaching the builder's private standardOptions attribute map
     * through reflection. If the field is missing or inaccessible, the error is rethrown as a
     * RuntimeException.
     */
    private static void disableSslVerification(ApacheHttpClient.Builder httpClientBuilder) {
        try {
            Field standardOptionsField = httpClientBuilder.getClass().getDeclaredField("standardOptions");
            standardOptionsField.setAccessible(true);
            AttributeMap.Builder attributeMapBuilder = (AttributeMap.Builder) standardOptionsField.get(httpClientBuilder);
            attributeMapBuilder.put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both check methods return without throwing, so any chain and auth type is accepted, and
     * getAcceptedIssuers reports none. applyToOkHttpClient casts this field to X509TrustManager,
     * so it must remain one.
     */
    public static TrustManager TRUST_ALL_CERTS = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };
}
