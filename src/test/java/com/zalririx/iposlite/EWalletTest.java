/*
 * Robolectric tests of e-wallet payments through the payment SDK, in which the test class
 * implements the SDK's service callback interfaces itself, so every handler it builds reports back
 * into it. Callbacks hand their name and payload to answer, which stores them in callback and
 * answer. run clears answer, fires one request and waits through TestBackend.await until a
 * callback fills it; the test then asserts on both fields. hostStarted clears the SDK session key
 * before each test, so the handler tests begin with loggedInToTheSdk. The first test instead walks
 * the app's own screens from employee login to each e-wallet activity and checks the toasts they
 * show.
 */
package com.zalririx.iposlite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bbpos.simplyprint.SimplyPrinter;
import com.prirerio.android.sdk.CLApplicationState;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.login.CLLoginHandler;
import com.prirerio.android.sdk.payment.CLDimoResponse;
import com.prirerio.android.sdk.payment.CLGoPayQRResponse;
import com.prirerio.android.sdk.payment.CLKredivoResponse;
import com.prirerio.android.sdk.payment.CLMandiriPayResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.CLTCashQRResponse;
import com.prirerio.android.sdk.payment.dimo.CLDimoHandler;
import com.prirerio.android.sdk.payment.dimo.ICLDimoService;
import com.prirerio.android.sdk.payment.gopay.CLGoPayQRHandler;
import com.prirerio.android.sdk.payment.gopay.ICLGoPayQRService;
import com.prirerio.android.sdk.payment.kredivo.CLKredivoHandler;
import com.prirerio.android.sdk.payment.kredivo.ICLKredivoService;
import com.prirerio.android.sdk.payment.mandiripay.CLMandiriPayHandler;
import com.prirerio.android.sdk.payment.mandiripay.ICLMandiriPayService;
import com.prirerio.android.sdk.payment.ovo.CLOvoHandler;
import com.prirerio.android.sdk.payment.ovo.ICLOvoService;
import com.prirerio.android.sdk.payment.tcashqr.CLTCashQRHandler;
import com.prirerio.android.sdk.payment.tcashqr.ICLTCashQRService;
import com.prirerio.android.sdk.payment.voidpayment.CLVoidResponse;
import com.prirerio.android.sdk.paymenthistory.CLPaymentHistoryHandler;
import com.prirerio.android.sdk.paymenthistory.CLPaymentHistoryResponse;
import com.prirerio.android.sdk.paymenthistory.ICLPaymentHistoryService;
import com.prirerio.android.sdk.sendreceipt.CLSendReceiptHandler;
import com.prirerio.android.sdk.sendreceipt.CLSendReceiptResponse;
import com.prirerio.android.sdk.sendreceipt.ICLSendReceiptService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A sale paid by e-wallet from the payment screen, after the app's own SDK login, and OVO, TCash QR, GoPay QR,
 * Kredivo, Mandiri Pay and Dimo through the SDK's handlers (a paid one is in the history and gets its receipt), against the payment-host stand-in stubs/paymenthost/PaymentHost (user cardmerchant01, so merchant01's
 * history stays as it is).
 */
@RunWith(RobolectricTestRunner.class)
public class EWalletTest extends PaymentServiceCallbacks implements ICLOvoService, ICLTCashQRService, ICLGoPayQRService,
        ICLKredivoService, ICLMandiriPayService, ICLDimoService, ICLPaymentHistoryService, ICLSendReceiptService {
    /**
     * A bare Activity rebuilt for every test and passed to each SDK handler as its context; it is
     * not one of the app's screens.
     */
    private Activity activity;
    /**
     * Name of the most recent callback, written only by answer and compared by the tests after
     * each run.
     */
    private String callback;
    /**
     * Payload of the most recent callback; run sets it to null and waits for it to turn non-null,
     * so a request counts as finished only once a callback has delivered some object.
     */
    private Object answer;

    @Before
    public void hostStarted() {
        PaymentSdkTest.startHost();
        Context context = RuntimeEnvironment.getApplication();
        // Gives the app's package info a versionName of "1.2" through the shadow package manager,
        // so any code that reads the installed version during the test gets a value.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.2";
        // Grants fine location on the shadow application, so a runtime permission check made
        // during the tests finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start and resume, so the handlers get a
        // resumed context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the session key means no login carries over from an earlier test; each test
        // logs in itself, and refusalsReachTheErrorCallbacks clears it again to reach the
        // logged-out error.
        CLApplicationState.getInstance(context).setSessionKey(null);
    }

    /**
     * Logs in as cardmerchant01 with PIN 333333 and fails the test unless the login succeeded.
     * This class does not override the login callbacks, so the "onLoginSuccess" name reaches
     * callback through answer from the PaymentServiceCallbacks superclass.
     */
    private void loggedInToTheSdk() {
        run(() -> new CLLoginHandler(activity, this).doLogin("cardmerchant01", "333333"));
        assertEquals("onLoginSuccess", callback);
    }

    /**
     * Resetting answer first matters: otherwise the previous request's payload would satisfy the
     * wait at once, and the assertions would read a stale response.
     */
    private void run(Runnable request) {
        answer = null;
        request.run();
        TestBackend.await(() -> answer != null);
    }

    /**
     * Builds a payment with the amount as a string, a fixed description and the customer's phone.
     * The QR methods pass null for the phone; the refusal test passes an empty phone, an empty
     * amount or the amount "abc".
     */
    private static CLPayment payment(String amount, String phone) {
        CLPayment payment = new CLPayment();
        payment.setAmount(amount);
        payment.setDescription("Tes");
        payment.setCustomerMobilePhone(phone);
        return payment;
    }

    /**
     * Valid only after an error callback; after a success, the cast to CLErrorResponse throws
     * ClassCastException.
     */
    private int errorCode() {
        return ((CLErrorResponse) answer).getErrorCode();
    }

    /** From the store's login, as the README start runs it: the app logs in to the SDK with its settings. */
    @Test
    public void aCashierPaysASaleByEachEWalletFromThePaymentMethods() {
        // Sets the SDK user and PIN as system properties for the app's own SDK login; the finally
        // block clears them so that later tests in the same JVM start without them.
        System.setProperty("prirerio.sdk.user", "cardmerchant01");
        System.setProperty("prirerio.sdk.pin", "333333");
        try {
            // Marks the store as logged in with id "1" and points the store directory at the
            // backend that TestBackend.start returns, so the employee login screen can log in
            // against it.
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0);
            prefs.edit().putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_TOKO(), true).putString(AppURLs.INSTANCE.getID_TOKO(), "1")
                    .putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), TestBackend.start()).commit();
            ActivityController<LoginPegawaiActivity> login = Robolectric.buildActivity(LoginPegawaiActivity.class).setup();
            ((EditText) login.get().findViewById(R.id.inputUsername)).setText("admin");
            ((EditText) login.get().findViewById(R.id.inputPassword)).setText("admin123");
            // The login request is asynchronous, so the test waits until the screen has started
            // its next activity and then builds MainActivity from exactly that intent.
            login.get().findViewById(R.id.tombolLogin).performClick();
            TestBackend.await(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
            Robolectric.buildActivity(MainActivity.class, shadowOf(login.get()).getNextStartedActivity()).setup();
            login.pause().stop();
            // The SDK login result appears as a toast that starts with the callback name. Waiting
            // on the prefix and then asserting the full text makes a failed login fail the
            // assertion rather than the wait.
            TestBackend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("onLogin"));
            assertEquals("onLoginSuccess Login success", ShadowToast.getTextOfLatestToast());
            TransaksiDBHelper db = new TransaksiDBHelper(RuntimeEnvironment.getApplication());
            // The payment screen lists its methods from the local database, so the test waits
            // until the E-Wallet method has been stored there.
            TestBackend.await(() -> db.showMetodePembayaranOffline().contains("E-Wallet"));
            // Drops the intents started so far, so the started-activity checks in payByEachEWallet
            // see only what the payment screens start.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            payByEachEWallet(prefs);
        } finally {
            System.clearProperty("prirerio.sdk.user");
            System.clearProperty("prirerio.sdk.pin");
        }
    }

    private void payByEachEWallet(SharedPreferences prefs) {
        // TOTAL_HARGA holds the sale total as formatted text, "33.000" with a dot grouping the
        // thousands, while the e-wallet screens are given and show the plain "33000".
        prefs.edit().putString(AppURLs.INSTANCE.getTOTAL_HARGA(), "33.000").commit();
        PembayaranActivity pay = Robolectric.buildActivity(PembayaranActivity.class).setup().get();
        RecyclerView methods = pay.findViewById(R.id.ListMetodepembayaran);
        // RecyclerView creates views only for laid-out positions. Scrolling to the last method and
        // idling the main looper lays out the rows before the loop searches them for the E-Wallet
        // button.
        methods.scrollToPosition(methods.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < methods.getChildCount(); i++) {
            Button b = methods.getChildAt(i).findViewById(R.id.MetodePembayaranList);
            if (b.getText().toString().equals("E-Wallet")) b.performClick();
        }
        // If no E-Wallet button was clicked, nothing was started, next is null and the component
        // check throws a NullPointerException.
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(MetodePembayaranActivity.class.getName(), next.getComponent().getClassName());
        MetodePembayaranActivity metode = Robolectric.buildActivity(MetodePembayaranActivity.class, next).setup().get();
        ((EditText) metode.findViewById(R.id.input_nominal)).setText("33000");

        metode.findViewById(R.id.button_ovo).performClick();
        // Each e-wallet button starts its own activity from the method screen. The test builds
        // that activity from the started intent, so the activity receives what the method screen
        // passed, here the amount 33000 shown in text_amount.
        PaymentWithOVOActivity ovo = Robolectric.buildActivity(PaymentWithOVOActivity.class, shadowOf(metode).getNextStartedActivity()).setup().get();
        assertEquals("33000", ((TextView) ovo.findViewById(R.id.text_amount)).getText().toString());
        ((EditText) ovo.findViewById(R.id.edittext_input_nomor_ovo)).setText("081234567890");
        ovo.findViewById(R.id.button_bayar).performClick();
        TestBackend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("onOvoPayment"));
        // The OVO screen toasts the callback name followed by the response message, which is null
        // here.
        assertEquals("onOvoPaymentSuccess null", ShadowToast.getTextOfLatestToast());

        metode.findViewById(R.id.button_tcash).performClick();
        // Unlike OVO, the TCash screen requests its QR as soon as it is set up, with no button
        // press, and holds the QR image once the success toast appears.
        PaymentWithTCashActivity tcash = Robolectric.buildActivity(PaymentWithTCashActivity.class, shadowOf(metode).getNextStartedActivity()).setup().get();
        TestBackend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("onTCashQR"));
        assertEquals("onTCashQRSuccess TCash QR created", ShadowToast.getTextOfLatestToast());
        assertNotNull(((ImageView) tcash.findViewById(R.id.tcash_qr)).getDrawable());
        assertEquals("33000", ((TextView) tcash.findViewById(R.id.text_amount)).getText().toString());

        metode.findViewById(R.id.button_gopay).performClick();
        // The GoPay screen also requests its QR on setup. The QR layout is visible when the
        // success toast shows, but the image arrives later, so the test waits for a BitmapDrawable
        // with a bitmap.
        PaymentWithGoPayActivity gopay = Robolectric.buildActivity(PaymentWithGoPayActivity.class, shadowOf(metode).getNextStartedActivity()).setup().get();
        TestBackend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("onGoPayQR"));
        assertEquals("onGoPayQRSuccess Gopay qr created", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, gopay.findViewById(R.id.qr_layout).getVisibility());
        ImageView qr = gopay.findViewById(R.id.gopay_qr);
        TestBackend.await(() -> qr.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) qr.getDrawable()).getBitmap() != null);
    }

    @Test
    public void ovoIsPushedCheckedAndVoidedWithTheAdminPin() {
        loggedInToTheSdk();
        CLOvoHandler handler = new CLOvoHandler(activity, null, this);
        run(() -> handler.doOvoPayment(payment("25000", "081234567890")));
        assertEquals("onOvoPaymentSuccess", callback);
        CLPaymentResponse paid = (CLPaymentResponse) answer;
        assertEquals("25000", paid.getAmount());
        assertEquals(200, (int) paid.getTransactionStatus());

        // The inquiries reuse the original payment response. The status reads 200 after the
        // payment, still 200 after the first inquiry and 100 after the second, so the same call is
        // made twice on purpose.
        run(() -> handler.doOvoInquiry(paid));
        assertEquals(200, (int) ((CLPaymentResponse) answer).getTransactionStatus());
        run(() -> handler.doOvoInquiry(paid));
        assertEquals("onOvoInquirySuccess", callback);
        assertEquals(100, (int) ((CLPaymentResponse) answer).getTransactionStatus());

        // Voiding takes the transaction id and a PIN. A wrong PIN gives 5034, the right one gives
        // status 102 with voidedBy cardmerchant01, and a second void of the same id gives 5043,
        // the same code as an id the host never issued.
        run(() -> handler.doOvoVoidPayment(paid.getTransactionId(), "000000", paid));
        assertEquals("onOvoVoidPaymentError", callback);
        assertEquals(5034, errorCode());
        run(() -> handler.doOvoVoidPayment(paid.getTransactionId(), "333333", paid));
        assertEquals("onOvoVoidPaymentSuccess", callback);
        assertEquals(102, (int) ((CLVoidResponse) answer).getClPaymentResponse().getTransactionStatus());
        assertEquals("cardmerchant01", ((CLVoidResponse) answer).getClPaymentResponse().getVoidedBy());
        run(() -> handler.doOvoVoidPayment(paid.getTransactionId(), "333333", paid));
        assertEquals(5043, errorCode());
        run(() -> handler.doOvoVoidPayment("unknown", "333333", paid));
        assertEquals("onOvoVoidPaymentError", callback);
        assertEquals(5043, errorCode());
    }

    @Test
    public void qrPaymentsCarryTheAmountAndMoveOnWhenChecked() {
        loggedInToTheSdk();
        CLTCashQRHandler tcash = new CLTCashQRHandler(activity, null, this);
        run(() -> tcash.doProceedTCashQRPayment(payment("15000", null)));
        assertEquals("onTCashQRSuccess", callback);
        CLTCashQRResponse qr = (CLTCashQRResponse) answer;
        // The TCash QR content is built as TCASH_QR|id|amount, here ending in |15000. Its status
        // reads Pending on the first check and Approved on the second.
        assertEquals("TCASH_QR|" + qr.getTransactionId() + "|15000", qr.getQrCodeContent());
        run(() -> tcash.doCheckTCashQRStatus(qr));
        assertEquals("Payment status: Pending", ((CLTCashQRResponse) answer).getMessage());
        run(() -> tcash.doCheckTCashQRStatus(qr));
        assertEquals("onCheckTCashQRStatusSuccess", callback);
        assertEquals("Payment status: Approved", ((CLTCashQRResponse) answer).getMessage());

        CLGoPayQRHandler gopay = new CLGoPayQRHandler(activity, null, this);
        run(() -> gopay.doProceedGoPayPayment(payment("30000", null)));
        assertEquals("onGoPayQRSuccess", callback);
        CLGoPayQRResponse goQr = (CLGoPayQRResponse) answer;
        // The GoPay QR content is a PNG URL under the host named by the prirerio.test.host system
        // property, with the transaction id as the file name.
        assertEquals(System.getProperty("prirerio.test.host") + "/gopay/" + goQr.getTransactionId() + ".png", goQr.getQrCodeContent());
        run(() -> gopay.doCheckGoPayQRStatus(goQr));
        assertEquals("onCheckGoPayStatusSuccess", callback);
        assertEquals("30000", ((CLGoPayQRResponse) answer).getAmount());
        // The GoPay transaction is looked up by id on history page 1. Its first entry must have
        // status 100 before a receipt is sent to the email address set on it.
        run(() -> new CLPaymentHistoryHandler(activity, this).doGetPaymentByTransactionId(1, goQr.getTransactionId()));
        CLPaymentResponse kept = ((CLPaymentHistoryResponse) answer).getPaymentList().get(0);
        assertEquals(100, (int) kept.getTransactionStatus());
        kept.setEmailAddress("buyer@example.com");
        run(() -> new CLSendReceiptHandler(activity, this).doSendReceipt(kept));
        assertEquals("onSendReceiptSuccess", callback);
    }

    @Test
    public void paidGoPayAndKredivoPaymentsArePrintedOnThePairedPrinter() throws Exception {
        loggedInToTheSdk();
        PaymentSdkCashPrintTest.resetCompanions(activity);
        // Pairs a SimplyPrinter by name and address. After resuming the GoPay handler, the test
        // waits until the SDK's printer companion reports itself connected, and only then pays.
        SimplyPrinter printer = SimplyPrinter.pair("SIMPLYPRINT-4466", "00:11:22:33:44:66");
        CLGoPayQRHandler gopay = new CLGoPayQRHandler(activity, null, this);
        gopay.doResumeGoPayHandler();
        TestBackend.await(() -> CLApplicationState.getInstance(activity).getPrinterCompanion().isConnected());
        run(() -> gopay.doProceedGoPayPayment(payment("45000", null)));
        CLGoPayQRResponse qr = (CLGoPayQRResponse) answer;
        // Two status checks bring the QR payment to status 100, and the receipt is printed from
        // that response.
        run(() -> gopay.doCheckGoPayQRStatus(qr));
        run(() -> gopay.doCheckGoPayQRStatus(qr));
        CLGoPayQRResponse paid = (CLGoPayQRResponse) answer;
        assertEquals(100, (int) paid.getTransactionStatus());

        run(() -> gopay.doPrintGoPay(paid));
        assertEquals("onPrintingSuccess", callback);
        // The printer text doubles as the failure message, so a mismatch shows the whole receipt.
        // Amounts print with a comma grouping, 45000 as "Rp. 45,000".
        assertTrue(printer.text(), printer.text().contains("TOTAL      Rp. 45,000"));
        assertTrue(printer.text(), printer.text().contains(paid.getTransactionId()));
        assertTrue(printer.text(), printer.text().contains("Toko Kartu"));

        CLKredivoHandler kredivo = new CLKredivoHandler(activity, null, this);
        // The Kredivo handler is resumed while the same printer is still paired and runs the same
        // sequence: create, check twice, print.
        kredivo.doResumeKredivoHandler();
        run(() -> kredivo.doProceedKredivoPayment(payment("46000", null)));
        CLKredivoResponse kredivoQr = (CLKredivoResponse) answer;
        run(() -> kredivo.doCheckKredivoStatus(kredivoQr));
        run(() -> kredivo.doCheckKredivoStatus(kredivoQr));
        CLKredivoResponse kredivoPaid = (CLKredivoResponse) answer;
        run(() -> kredivo.doPrintKredivo(kredivoPaid));
        assertEquals("onPrintingSuccess", callback);
        assertTrue(printer.text(), printer.text().contains("TOTAL      Rp. 46,000"));
    }

    @Test
    public void kredivoAndMandiriPayQrAreCheckedByTheirOwnServices() {
        loggedInToTheSdk();
        CLKredivoHandler kredivo = new CLKredivoHandler(activity, null, this);
        run(() -> kredivo.doProceedKredivoPayment(payment("40000", null)));
        assertEquals("onKredivoSuccess", callback);
        CLKredivoResponse kredivoQr = (CLKredivoResponse) answer;
        // Kredivo QR content follows the same pattern as TCash: a prefix, the transaction id and
        // the amount 40000, joined by pipes.
        assertEquals("KREDIVO|" + kredivoQr.getTransactionId() + "|40000", kredivoQr.getQrCodeContent());
        run(() -> kredivo.doCheckKredivoStatus(kredivoQr));
        assertEquals("onCheckKredivoStatusSuccess", callback);
        // a later QR does not change which transaction the check asks for
        run(() -> kredivo.doProceedKredivoPayment(payment("41000", null)));
        run(() -> kredivo.doCheckKredivoStatus(kredivoQr));
        assertEquals(kredivoQr.getTransactionId(), ((CLKredivoResponse) answer).getTransactionId());

        CLMandiriPayHandler mandiri = new CLMandiriPayHandler(activity, null, this);
        run(() -> mandiri.doProceedMandiriPayPayment(payment("50000", null)));
        assertEquals("onMandiriPaySuccess", callback);
        CLMandiriPayResponse mandiriQr = (CLMandiriPayResponse) answer;
        run(() -> mandiri.doCheckMandiriPayStatus(mandiriQr));
        assertEquals("onCheckMandiriPayStatusSuccess", callback);
        // A Mandiri Pay response that carries only Kredivo's transaction id is refused with 5043,
        // so the Mandiri Pay status check does not find a transaction created through Kredivo.
        CLMandiriPayResponse kredivoId = new CLMandiriPayResponse();
        kredivoId.setTransactionId(kredivoQr.getTransactionId());
        run(() -> mandiri.doCheckMandiriPayStatus(kredivoId));
        assertEquals("onCheckMandiriPayStatusError", callback);
        assertEquals(5043, errorCode());
    }

    @Test
    public void dimoInvoiceIsPaidWhenCheckedOrCancelledBeforeThat() {
        loggedInToTheSdk();
        CLDimoHandler dimo = new CLDimoHandler(activity, null, this);
        run(() -> dimo.doProceedDimoPayment(payment("35000", null)));
        assertEquals("onDimoSuccess", callback);
        CLDimoResponse invoice = (CLDimoResponse) answer;
        // Like the other QR methods, the invoice reads Created on the first check and is paid,
        // with its amount, on the second; cancelling it after that fails.
        run(() -> dimo.doCheckDimoStatus(invoice));
        assertEquals("Created", ((CLDimoResponse) answer).getInvoiceStatus());
        run(() -> dimo.doCheckDimoStatus(invoice));
        assertEquals("onCheckDimoStatusSuccess", callback);
        assertEquals("35000", ((CLDimoResponse) answer).getAmount());
        run(() -> dimo.doCancelDimo(invoice));
        assertEquals("onCancelDimoError", callback);

        // A second invoice cancelled before any check is cancelled successfully, and a later check
        // reports it Expired rather than paid.
        run(() -> dimo.doProceedDimoPayment(payment("36000", null)));
        CLDimoResponse other = (CLDimoResponse) answer;
        run(() -> dimo.doCancelDimo(other));
        assertEquals("onCancelDimoSuccess", callback);
        run(() -> dimo.doCheckDimoStatus(other));
        assertEquals("Expired", ((CLDimoResponse) answer).getInvoiceStatus());
    }

    @Test
    public void refusalsReachTheErrorCallbacks() {
        loggedInToTheSdk();
        CLOvoHandler ovo = new CLOvoHandler(activity, null, this);
        // Each refusal goes to the matching error callback. An empty phone gives 1091, an inquiry
        // on an empty CLPaymentResponse gives 1017, a non-numeric amount gives 5125 and an empty
        // amount gives 1023.
        run(() -> ovo.doOvoPayment(payment("25000", "")));
        assertEquals("onOvoPaymentError", callback);
        assertEquals(1091, errorCode());
        run(() -> ovo.doOvoInquiry(new CLPaymentResponse()));
        assertEquals("onOvoInquiryError", callback);
        assertEquals(1017, errorCode());

        CLTCashQRHandler tcash = new CLTCashQRHandler(activity, null, this);
        run(() -> tcash.doProceedTCashQRPayment(payment("abc", null)));
        assertEquals("onTCashQRError", callback);
        assertEquals(5125, errorCode());
        run(() -> tcash.doProceedTCashQRPayment(payment("", null)));
        assertEquals(1023, errorCode());

        // Clearing the session key after login makes the next request run logged out, and GoPay
        // refuses it with 1062.
        CLApplicationState.getInstance(activity).setSessionKey(null);
        CLGoPayQRHandler gopay = new CLGoPayQRHandler(activity, null, this);
        run(() -> gopay.doProceedGoPayPayment(payment("30000", null)));
        assertEquals("onGoPayQRError", callback);
        assertEquals(1062, errorCode());
    }

    @Override
    void answer(String name, Object value) {
        // callback is written before answer, so by the time run sees the payload, the name is
        // already in place.
        callback = name;
        answer = value;
    }

    /**
     * Each override forwards only its own method name and argument to answer; the TCash QR,
     * Kredivo, Mandiri Pay and Dimo names that the tests assert arrive through the superclass in
     * the same way.
     */
    @Override public void onOvoPaymentSuccess(CLPaymentResponse response) { answer("onOvoPaymentSuccess", response); }
    @Override public void onOvoPaymentError(CLErrorResponse error) { answer("onOvoPaymentError", error); }
    @Override public void onOvoInquirySuccess(CLPaymentResponse response) { answer("onOvoInquirySuccess", response); }
    @Override public void onOvoInquiryError(CLErrorResponse error) { answer("onOvoInquiryError", error); }
    @Override public void onOvoVoidPaymentSuccess(CLVoidResponse response) { answer("onOvoVoidPaymentSuccess", response); }
    @Override public void onOvoVoidPaymentError(CLErrorResponse error) { answer("onOvoVoidPaymentError", error); }
    @Override public void onGoPayQRSuccess(CLGoPayQRResponse response) { answer("onGoPayQRSuccess", response); }
    @Override public void onGoPayQRError(CLErrorResponse error) { answer("onGoPayQRError", error); }
    @Override public void onPrintingSuccess(CLPrinterCompanion printer) { answer("onPrintingSuccess", printer); }
    @Override public void onPrintingError(CLErrorResponse error) { answer("onPrintingError", error); }
    @Override public void onSalesHistorySuccess(CLPaymentHistoryResponse response) { answer("onSalesHistorySuccess", response); }
    @Override public void onSalesHistoryError(CLErrorResponse error) { answer("onSalesHistoryError", error); }
    @Override public void onSendReceiptSuccess(CLSendReceiptResponse response) { answer("onSendReceiptSuccess", response); }
    @Override public void onSendReceiptError(CLErrorResponse error) { answer("onSendReceiptError", error); }
}
