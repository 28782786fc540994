/*
 * Drives the SDK's login and activation handlers against a payment host process that is started
 * here once and shared per JVM through system properties. startHost launches the host, reads its
 * address from the host's first output line and sets the SDK URL; PaymentSdkHistoryTest reuses it.
 * Each test calls login or activate, which clear answer, call the handler with this class as
 * listener and wait until a callback fills answer and callback. setUp resets the app version to
 * 1.2 and clears the session, so outcomes do not depend on test order.
 */
package com.zalririx.iposlite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prirerio.android.sdk.CLApplicationState;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.activation.CLActivationHandler;
import com.prirerio.android.sdk.activation.ICLActivationService;
import com.prirerio.android.sdk.login.CLLoginHandler;
import com.prirerio.android.sdk.login.CLLoginResponse;
import com.prirerio.android.sdk.login.ICLLoginService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Activating and logging in through the SDK's own handlers, against the payment-host stand-in
 * stubs/paymenthost/PaymentHost (data: stubs/paymenthost/data.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentSdkTest implements ICLLoginService, ICLActivationService {
    private Context context;
    private Object answer;
    /**
     * Name of the last callback only; later callbacks overwrite it, so an extra callback would go
     * unnoticed here.
     */
    private String callback;

    /** Starts the stand-in once per test JVM and points the SDK at it. */
    static synchronized void startHost() {
        // Once the host runs, this property holds its address. Setting the SDK URL again here also
        // undoes a redirect left by an earlier test, because this class has no tearDown.
        if (System.getProperty("prirerio.test.host") != null) {
            System.setProperty("prirerio.sdk.url", System.getProperty("prirerio.test.host"));
            return;
        }
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Runs PaymentHost.java as a source program with the same Java installation, passing
            // it the data file path; its first output line must start with "paymenthost ".
            Process host = new ProcessBuilder(java, "stubs/paymenthost/PaymentHost.java", "0", "stubs/paymenthost/data.properties")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(host::destroy));
            String line = new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // fail throws AssertionError, an Error rather than an Exception, so it passes through
            // the catch below unchanged.
            if (line == null || !line.startsWith("paymenthost ")) fail("PaymentHost did not start: " + line);
            System.setProperty("prirerio.test.host", line.substring("paymenthost ".length()).trim());
            System.setProperty("prirerio.sdk.url", System.getProperty("prirerio.test.host"));
        } catch (Exception e) {
            // Wraps the I/O and process-start failures so that setUp fails with a clear message.
            throw new AssertionError("PaymentHost did not start", e);
        }
    }

    @Before
    public void setUp() {
        startHost();
        context = RuntimeEnvironment.getApplication();
        // Reports version 1.2; a test below lowers it to trigger the version check.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.2";
        CLApplicationState.getInstance(context).setSessionKey(null);
    }

    private void login(String user, String pin) {
        answer = null;
        new CLLoginHandler(context, this).doLogin(user, pin);
        // Waits only for the first callback to arrive.
        TestBackend.await(() -> answer != null);
    }

    private void activate(String code) {
        answer = null;
        new CLActivationHandler(context, this).doActivate(code);
        TestBackend.await(() -> answer != null);
    }

    private int errorCode() {
        return ((CLErrorResponse) answer).getErrorCode();
    }

    private String session() {
        // Null whenever no session is open.
        return CLApplicationState.getInstance(context).getSessionKey();
    }

    @Test
    public void loginHandshakesAndOpensASession() {
        login("merchant01", "123456");
        assertEquals("onLoginSuccess", callback);
        assertEquals("Login success", ((CLLoginResponse) answer).getMessage());
        assertNotNull(session());
        assertEquals("merchant01", CLApplicationState.getInstance(context).getUser().getUserId());
        // User and merchant come from the host's data and are stored in CLApplicationState by a
        // successful login.
        assertEquals("Toko Contoh", CLApplicationState.getInstance(context).getMerchant().getName());
    }

    @Test
    public void activationCodeActivatesTheUserTheLoginAskedFor() {
        // This user is not active yet: login ends in onStartActivation, the activation code then
        // applies to the user that login asked for, and after that the same login succeeds.
        login("newuser01", "654321");
        assertEquals("onStartActivation", callback);
        activate("ACT-1234");
        assertEquals("onActivationSuccess", callback);
        assertTrue(((CLResponse) answer).isSuccess());
        assertEquals("Activation success", ((CLResponse) answer).getMessage());
        login("newuser01", "654321");
        assertEquals("onLoginSuccess", callback);
    }

    @Test
    public void loginRefusalsReachTheirCallbacksAndExpiryRevokesTheSession() {
        // An empty PIN gives 1001; a wrong PIN reaches the host and gives 5010.
        login("merchant01", "");
        assertEquals("onLoginError", callback);
        assertEquals(1001, errorCode());

        login("merchant01", "000000");
        assertEquals("onLoginError", callback);
        assertEquals(5010, errorCode());

        // An expired account ends in onApplicationExpired with 3043 and leaves no session.
        login("expired01", "111111");
        assertEquals("onApplicationExpired", callback);
        assertEquals(3043, errorCode());
        assertNull(session());

        // Lowering the reported version turns an otherwise valid login into onNewVersionAvailable
        // with 3044, again with no session.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "0.9";
        login("merchant01", "123456");
        assertEquals("onNewVersionAvailable", callback);
        assertEquals(3044, errorCode());
        assertNull(session());
    }

    @Test
    public void activationRefusalsComeBackUnsuccessfulAndNeedASession() {
        // Activating with no pending login ends in onActivationError.
        activate("ACT-5678");
        assertEquals("onActivationError", callback);

        login("otheruser01", "222222");
        assertEquals("onStartActivation", callback);
        // An empty code comes back as an unsuccessful response with its own message; the callback
        // name is not checked here.
        activate("");
        assertFalse(((CLResponse) answer).isSuccess());
        assertEquals("Activation validation", ((CLResponse) answer).getMessage());
        // A wrong or refused code still arrives through onActivationSuccess, so callers must check
        // isSuccess as well as the callback name.
        activate("ACT-0000");
        assertEquals("onActivationSuccess", callback);
        assertFalse(((CLResponse) answer).isSuccess());
        assertEquals("Invalid activation code", ((CLResponse) answer).getMessage());
        activate("ACT-5678");
        assertFalse(((CLResponse) answer).isSuccess());
        assertEquals("Activation failed", ((CLResponse) answer).getMessage());
    }

    @Test
    public void noNetworkOrHostDownEndsInTheErrorCallbacks() {
        login("merchant01", "123456");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Without a network, activation ends in onActivationError and login in onLoginError with
        // 1034.
        activate("ACT-1234");
        assertEquals("onActivationError", callback);
        login("merchant01", "123456");
        assertEquals("onLoginError", callback);
        assertEquals(1034, errorCode());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back but the URL pointed at a local port with no host, login fails with
        // 1010; the next setUp restores the URL.
        System.setProperty("prirerio.sdk.url", "http://127.0.0.1:9");
        login("merchant01", "123456");
        assertEquals("onLoginError", callback);
        assertEquals(1010, errorCode());
    }

    /**
     * Overwrites both fields, so only the latest callback stays visible.
     */
    private void answer(String name, Object value) {
        callback = name;
        answer = value;
    }

    @Override public void onLoginSuccess(CLLoginResponse response) { answer("onLoginSuccess", response); }
    @Override public void onLoginError(CLErrorResponse error) { answer("onLoginError", error); }
    @Override public void onNewVersionAvailable(CLErrorResponse error) { answer("onNewVersionAvailable", error); }
    @Override public void onApplicationExpired(CLErrorResponse error) { answer("onApplicationExpired", error); }
    @Override public void onStartActivation(String message) { answer("onStartActivation", message); }
    @Override public void onActivationSuccess(CLResponse response) { answer("onActivationSuccess", response); }
    @Override public void onActivationError(CLErrorResponse error) { answer("onActivationError", error); }
}
