/*
 * Mutable holder for access, secret and session credentials, RSA key material and client,
 * mobile-user and aggregator ids. CLManagePasswordPresenter passes the instance from the
 * application state along with each request. All fields start null, since no constructor is
 * declared, and setters store the given references with no checks.
 */
package com.prirerio.android.sdk.model;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * No toString is declared, so printing an instance gives Object's class-and-hash string, not its
 * fields.
 */
public class CLKeyJCE {
    private String accessKey;
    private String secretKey;
    private String sessionToken;
    /**
     * keyPair, rsaPublicKey and clientPrivateKey are separate fields; setting one leaves the
     * others as they were, so the pair and the single keys can differ.
     */
    private KeyPair keyPair;
    private RSAPublicKey rsaPublicKey;
    private String clientId;
    private RSAPrivateKey clientPrivateKey;
    private String mobileUserId;
    private String aggregatorId;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public RSAPublicKey getRsaPublicKey() {
        return rsaPublicKey;
    }

    public void setRsaPublicKey(RSAPublicKey rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public RSAPrivateKey getClientPrivateKey() {
        return clientPrivateKey;
    }

    public void setClientPrivateKey(RSAPrivateKey clientPrivateKey) {
        this.clientPrivateKey = clientPrivateKey;
    }

    public String getMobileUserId() {
        return mobileUserId;
    }

    public void setMobileUserId(String mobileUserId) {
        this.mobileUserId = mobileUserId;
    }

    public String getAggregatorId() {
        return aggregatorId;
    }

    public void setAggregatorId(String aggregatorId) {
        this.aggregatorId = aggregatorId;
    }
}
