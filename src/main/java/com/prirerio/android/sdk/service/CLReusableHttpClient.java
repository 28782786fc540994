/*
 * Every factory method goes through open and differs only in HTTP method and timeout: the init and
 * confirm payment posts wait 60 s, all others 30 s. The https and http variants run the same code,
 * and the url's scheme alone decides whether the pinned-key trust manager is installed. Only an
 * HttpsURLConnection gets the custom socket factory. The returned connection is configured but not
 * yet connected, so callers can still add headers and write a body.
 */
package com.prirerio.android.sdk.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Opens the connections CLJsonHttpUtil posts on; an https connection only trusts the payment host's
 * pinned keys (CLPublicKeyManager). Payment requests wait longer for their answer.
 */
public class CLReusableHttpClient {

    /**
     * The payment host's cookie, as CLJsonHttpUtil last stored it.
     */
    public static String cookie;

    /**
     * Each timeout applies separately to connecting and to reading. A payment request can
     * therefore wait up to 60 + 60 = 120 s in total.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final int PAYMENT_TIMEOUT_MS = 60000;

    public static HttpURLConnection postHttpsInstance(String url) {
        return open(url, "POST", TIMEOUT_MS);
    }

    public static HttpURLConnection getHttpsInstance(String url) {
        return open(url, "GET", TIMEOUT_MS);
    }

    public static HttpURLConnection postHttpInstance(String url) {
        return open(url, "POST", TIMEOUT_MS);
    }

    public static HttpURLConnection getHttpInstance(String url) {
        return open(url, "GET", TIMEOUT_MS);
    }

    public static HttpURLConnection postHttpsInstanceInitPayment(String url) {
        return open(url, "POST", PAYMENT_TIMEOUT_MS);
    }

    public static HttpURLConnection postHttpsInstanceConfirmPayment(String url) {
        return open(url, "POST", PAYMENT_TIMEOUT_MS);
    }

    private static HttpURLConnection open(String url, String method, int timeoutMs) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                // A new SSL context is made for each connection. Null key managers mean no client
                // certificate, and a null SecureRandom leaves the choice to the platform.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new CLPublicKeyManager()}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            connection.setRequestMethod(method);
            // Output is enabled only for POST; on HttpURLConnection, enabling it would turn a GET
            // into a POST.
            connection.setDoOutput("POST".equals(method));
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            return connection;
        } catch (IOException | GeneralSecurityException e) {
            // Malformed urls, open failures and TLS setup failures all surface unchecked, with the
            // cause wrapped inside.
            throw new IllegalStateException(e);
        }
    }
}
