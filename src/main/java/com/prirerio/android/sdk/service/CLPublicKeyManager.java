/*
 * Validates server certificate chains with the platform's default trust managers and then pins the
 * leaf certificate's public key to one of two embedded RSA keys. checkServerTrusted first rejects
 * a null or empty chain and a null or empty auth type. It then wraps any failure of default
 * validation in CertificateException. It accepts a chain only when the leaf key matches the
 * production or staging key.
 */
package com.prirerio.android.sdk.service;

import android.util.Base64;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class CLPublicKeyManager implements X509TrustManager
{

	/**
	 * Both pinned keys are Base64 public keys split over several lines; the newlines are stripped
	 * before comparison, so the line layout does not affect matching.
	 */
	private static String PRODUCTION_PUB_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0o4x6s1fxPjfRDdnBE/4\n" +
			"tZbsPvWqk9XGBkd0zp+0RCj0m5PH2VWqzawILMLS1usGQkId5edB1bSOjNN9wQU9\n" +
			"pOAVgkhSlJHXJn2n0r70hS3mkmq9T9bNmhGbPITSVgRDHM3+PE1nJrrqmlmyT3wG\n" +
			"HI5MeD/c9J6iA5mqxb24JqOMhe/Nanl1B2WvIdZaCRebm8zzFFsbnxR7IyrVx3h2\n" +
			"fFPfjlwK4K+s0LxshBmTXP9zjCaMtglN3hJMs2+EE0EvgSdo9vSkO4E3OwTqnt15\n" +
			"Km3ddnoxnJY69dme/uXARg4PJAXMyBjNCw3rr+HIkemmLezJ7fSanxi97uRUEuVC\n" +
			"1QIDAQAB";
	private static String STAGING_PUB_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAy1DzXDTfTnD68k6KzzJ1+jC8VJGImh6/\n" +
			"9HOGxZn9lQ4QrR1bD6/JA5n20pyozL0tcWy5dhtcUZGbF0NVIFqkvXf18SCWLe2Rain/YxRGUaXP\n" +
			"i+XqqZXN+17Gk9NxVJHDXbdgmoRFMES3TpqA+Y5SEswYNzO5jZ305DUJBIdm2qFzBt1YezjvZ4VP\n" +
			"uiSSm59qYJ0RwQjSCHzQH2+IPJS9A/DV7QQ8V1BihshW4koleFz6SyKQ5dNPRNYlZIlysZ+Uh2u6\n" +
			"osuaUawboFgUam5IJZNyz/GfFYl7WhTENzksDFaakf1GeDI7m22swsHub3x5Gabe+lB+TE88FyvS\n" +
			"yz3G5wIDAQAB";

	private static final String[] VERIFIED_HOSTS = {
			"safe.gateway.example",
			"safe2.gateway.example",
			"secure.gateway.example",
			"secure2.gateway.example",
			"staging.gateway.example",
			"staging2.gateway.example"
	};

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// check that the array is not null and has elements, and that the auth type is present
		if (chain == null) {
			// A null or empty chain raises IllegalArgumentException rather than
			// CertificateException.
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
		}

		if (!(chain.length > 0)) {
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
		}

		// The auth type must be present; the server key itself is restricted by the pinning
		// below.
		if (null == authType || authType.length() == 0) {
			throw new CertificateException("checkServerTrusted: AuthType is null or empty");
		}


		// Perform customary SSL/TLS checks
		try {
			// Initialising with a null KeyStore loads the system's default trusted roots, so the
			// chain must first pass normal validation by every default trust manager.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			for (TrustManager trustManager : tmf.getTrustManagers()) {
				((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
			}
		}
		catch (Exception e) {
			// Any failure here, including a rejected chain, is rethrown as CertificateException.
			throw new CertificateException(e);
		}

		// pin the server certificate's public key to the production or staging key
		String encoded = Base64.encodeToString(((RSAPublicKey) chain[0].getPublicKey()).getEncoded(), 0);

		// Flag 0 is Base64.DEFAULT, which inserts line breaks, so both sides drop "\n" before a
		// case-insensitive match. Only chain[0], the server's own certificate, is checked, and its
		// key must be RSA for the cast to succeed.
		if (!PRODUCTION_PUB_KEY.replaceAll("\n", "").equalsIgnoreCase(encoded.replaceAll("\n", ""))
				&& !STAGING_PUB_KEY.replaceAll("\n", "").equalsIgnoreCase(encoded.replaceAll("\n", ""))) {
			// The message lists both expected keys and the key actually received.
			throw new CertificateException("checkServerTrusted: Expected public key: " +
					PRODUCTION_PUB_KEY + " or " + STAGING_PUB_KEY + " , got public key:" + encoded);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

}
