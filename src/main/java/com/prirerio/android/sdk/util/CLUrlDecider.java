package com.prirerio.android.sdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Decides which payment-host address a request goes to: the one that answered fastest, with an
 * address that failed last. The addresses come from the system property "prirerio.sdk.url"
 * (comma-separated) when it is set, e.g. a stand-in host in tests; otherwise the host's own.
 */
public class CLUrlDecider {

    private static final String URLS = "https://safe.gateway.example,https://safe2.gateway.example";

    private static final Map<String, Long> latency = new HashMap<>();

    public static synchronized String getUrl() {
        String[] urls = System.getProperty("prirerio.sdk.url", URLS).split(",");
        String url = urls[0];
        for (String candidate : urls) {
            if (latencyOf(candidate) < latencyOf(url)) {
                url = candidate;
            }
        }
        return url;
    }

    public static synchronized void updateLatency(String url, long latencyMs) {
        latency.put(url, latencyMs);
    }

    public static synchronized void failedUrl(String url) {
        latency.put(url, Long.MAX_VALUE);
    }

    private static long latencyOf(String url) {
        Long ms = latency.get(url);
        return ms == null ? 0 : ms;
    }
}
