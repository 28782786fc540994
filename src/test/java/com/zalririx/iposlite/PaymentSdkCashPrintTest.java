/*
 * Runs the payment SDK's login, cash payment, receipt printing and reader check against the host
 * started by PaymentSdkTest.startHost, with a printer paired over Robolectric's Bluetooth. Before
 * each test the SDK's companions and session key are cleared and it logs in as cardmerchant01.
 * Every request goes through run, which clears answer, fires the request and waits until the
 * overridden answer method records a callback's name and value. Assertions then read callback to
 * learn which path was taken and cast answer to the response or error type that path delivers.
 */
package com.zalririx.iposlite;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.bbpos.simplyprint.SimplyPrinter;
import com.prirerio.android.sdk.CLApplicationState;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.checkcompanion.CLCheckCompanionHandler;
import com.prirerio.android.sdk.checkcompanion.CLCompanionResponse;
import com.prirerio.android.sdk.companion.CLConnectionStatus;
import com.prirerio.android.sdk.companion.printer.bbpos.CLSimplyController;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.login.CLLoginHandler;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.noncash.CLPaymentHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A cash payment, a receipt on the companion printer and checking the reader, through the SDK's
 * handlers, against the payment-host stand-in stubs/paymenthost/PaymentHost (user cardmerchant01) and a SimplyPrint
 * printer on Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentSdkCashPrintTest extends PaymentServiceCallbacks {
    /**
     * A plain Activity built before each test, used as the context for the SDK handlers.
     */
    private Activity activity;
    private String callback;
    private Object answer;

    @Before
    public void loggedInToTheSdk() {
        PaymentSdkTest.startHost();
        Context context = RuntimeEnvironment.getApplication();
        // Sets the app's version name in Robolectric's package info before the SDK is used.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.2";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears the companions and the session key before logging in, so no state from an earlier
        // test carries over.
        resetCompanions(context);
        CLApplicationState.getInstance(context).setSessionKey(null);
        // The handler reports its result through this class's callbacks, which set callback and
        // answer.
        run(() -> new CLLoginHandler(context, this).doLogin("cardmerchant01", "333333"));
        assertEquals("onLoginSuccess", callback);
    }

    /** The SDK keeps its companions and the printer link for the process: each test starts with none. */
    static void resetCompanions(Context context) {
        // The SDK keeps its printer and reader companions in the application state object, so each
        // one is cleared explicitly.
        CLApplicationState.getInstance(context).setPrinterCompanion(null);
        CLApplicationState.getInstance(context).setReaderCompanion(null);
        // The printer controller and its connection status are static fields, reset by reflection
        // to no controller and DISCONNECTED.
        ReflectionHelpers.setStaticField(CLSimplyController.class, "simplyPrintController", null);
        ReflectionHelpers.setStaticField(CLSimplyController.class, "connectionStatus", CLConnectionStatus.DISCONNECTED);
    }

    private void run(Runnable request) {
        // Clearing answer first makes the wait below end on this request's callback, not on an
        // answer left by the previous request.
        answer = null;
        request.run();
        TestBackend.await(() -> answer != null);
    }

    /**
     * Builds a cash payment with the given amount and a fixed description; an empty amount is used
     * to provoke a refusal.
     */
    private static CLPayment cash(String amount) {
        CLPayment payment = new CLPayment();
        payment.setAmount(amount);
        payment.setDescription("Kopi");
        return payment;
    }

    /**
     * Valid only after an error callback, when answer holds a CLErrorResponse.
     */
    private int errorCode() {
        return ((CLErrorResponse) answer).getErrorCode();
    }

    @Test
    public void aCashPaymentIsApprovedByTheHost() {
        CLPaymentHandler handler = new CLPaymentHandler(activity, null);
        // The payment must be started with this as the listener before doProceedCashPayment is
        // called.
        handler.doStartPayment(this);
        run(() -> handler.doProceedCashPayment(cash("12500")));
        assertEquals("onCashPaymentSuccess", callback);
        CLPaymentResponse paid = (CLPaymentResponse) answer;
        assertEquals("12500", paid.getAmount());
        assertEquals(100, (int) paid.getTransactionStatus());
        assertEquals(TransactionType.CASH, paid.getTransactionType());
        assertEquals("Kopi", paid.getTransDesc());
        assertEquals("Toko Kartu", paid.getMerchant().getName());
    }

    @Test
    public void theReceiptIsPrintedOnThePairedSimplyPrint() throws Exception {
        // Pairs a printer with this name and address on Robolectric's Bluetooth; its text() is
        // what the receipt is checked against.
        SimplyPrinter printer = SimplyPrinter.pair("SIMPLYPRINT-4466", "00:11:22:33:44:66");
        CLPaymentHandler handler = new CLPaymentHandler(activity, null);
        handler.doStartPayment(this);
        CLApplicationState state = CLApplicationState.getInstance(activity);
        // Waits for the SDK to take up the paired printer and connect it, which follows
        // doStartPayment; printing needs that link.
        TestBackend.await(() -> state.getPrinterCompanion() != null && state.getPrinterCompanion().isConnected());
        run(() -> handler.doProceedCashPayment(cash("12500")));
        CLPaymentResponse paid = (CLPaymentResponse) answer;

        run(() -> handler.doPrint(paid));
        assertEquals("onPrinterSuccess", callback);
        assertTrue(printer.text(), printer.text().contains("CASH RECEIPT"));
        // The amount 12500 appears on the receipt with a thousands separator, as "Rp. 12,500".
        assertTrue(printer.text(), printer.text().contains("TOTAL      Rp. 12,500"));
        assertTrue(printer.text(), printer.text().contains(paid.getTransactionId()));
        assertTrue(printer.text(), printer.text().contains("RECEIVED BY :  cardmerchant01"));
    }

    @Test
    public void aLinkedReaderChecksOut() {
        // This serial number is one the host reports as linked.
        CLReaderCompanion reader = new CLReaderCompanion();
        reader.setSerialNumber("CP100S00000001");
        run(() -> new CLCheckCompanionHandler(activity, this).doCheckCompanion(reader));
        assertEquals("onCompanionSuccess", callback);
        assertEquals("Reader linked", ((CLCompanionResponse) answer).getMessage());
    }

    @Test
    public void refusalsReachTheErrorCallbacks() {
        // Bluetooth is switched on, but this test pairs no printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CLPaymentHandler handler = new CLPaymentHandler(activity, null);
        handler.doStartPayment(this);
        // An empty amount reaches the cash error callback with code 1023.
        run(() -> handler.doProceedCashPayment(cash("")));
        assertEquals("onCashPaymentError", callback);
        assertEquals(1023, errorCode());
        // Printing an empty response reaches the printer error callback with code 1028.
        run(() -> handler.doPrint(new CLPaymentResponse()));
        assertEquals("onPrinterError", callback);
        assertEquals(1028, errorCode());

        CLReaderCompanion reader = new CLReaderCompanion();
        // A serial number the host does not recognise, which fails the reader check with code
        // 1012.
        reader.setSerialNumber("CP100S99999999");
        run(() -> new CLCheckCompanionHandler(activity, this).doCheckCompanion(reader));
        assertEquals("onCompanionError", callback);
        assertEquals(1012, errorCode());

        // Clearing the session key makes the next payment fail with code 1062, even though its
        // amount is the valid 12500.
        CLApplicationState.getInstance(activity).setSessionKey(null);
        run(() -> handler.doProceedCashPayment(cash("12500")));
        assertEquals("onCashPaymentError", callback);
        assertEquals(1062, errorCode());
    }

    @Override
    void answer(String name, Object value) {
        callback = name;
        answer = value;
    }
}
