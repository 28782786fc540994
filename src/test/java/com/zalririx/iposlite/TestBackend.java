package com.zalririx.iposlite;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Test support: runs stubs/backend/ShopServer as its own process at the address the system property
 * "iposlite.api" names (set by the build), once per test JVM, and waits for Volley's answers.
 */
final class TestBackend {
    static final File MAIL = new File("target/mail/sendmail.jsonl");

    private TestBackend() { }

    /** Starts the server unless it runs already; returns the direktori that logintoko hands out. */
    static synchronized String start() {
        String api = System.getProperty("iposlite.api");
        String running = System.getProperty("iposlite.test.direktori");
        if (running != null) return running;
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process server = new ProcessBuilder(java, "-Dshopserver.mail.dir=target/mail",
                    "stubs/backend/ShopServer.java", String.valueOf(URI.create(api).getPort()), "stubs/backend/data.json")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null || !line.contains("direktori ")) fail("ShopServer did not start: " + line);
            running = line.substring(line.indexOf("direktori ") + "direktori ".length()).trim();
            System.setProperty("iposlite.test.direktori", running);
            return running;
        } catch (Exception e) {
            throw new AssertionError("ShopServer did not start", e);
        }
    }

    /** Sets up data at the server directly: a form POST to direktori + endpoint, with the Auth header when a token is given. */
    static String post(String direktori, String endpoint, String token, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection http = (HttpURLConnection) new URL(direktori + endpoint).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (token != null) http.setRequestProperty("Auth", token);
            http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
                return in.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            throw new AssertionError(endpoint, e);
        }
    }

    /** Runs the main looper until the condition holds (Volley answers on the main thread). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the server's answer");
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }
}
