/*
 * Drives the SDK's password-reset, payment-history, history-detail, image upload and download, and
 * send-receipt handlers against a locally launched payment host, then checks which callback fired
 * and what it carried. The test class is the listener for every handler: each callback goes
 * through answer(name, value), which appends the name to callbacks and stores the payload in
 * answer. run() clears both, starts a job, waits until answer is set and then about 300 ms more,
 * and requires exactly one callback. Because setUp clears the session key, calls made before
 * login() come back with error 1062, and several tests rely on that.
 */
package com.zalririx.iposlite;

import android.content.Context;
import android.net.ConnectivityManager;

import com.prirerio.android.sdk.CLApplicationState;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.login.CLLoginHandler;
import com.prirerio.android.sdk.login.CLLoginResponse;
import com.prirerio.android.sdk.login.ICLLoginService;
import com.prirerio.android.sdk.managepassword.CLManagePasswordHandler;
import com.prirerio.android.sdk.managepassword.CLManagePasswordResponse;
import com.prirerio.android.sdk.managepassword.ICLManagePasswordService;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.imagehandler.CLDownloadHandler;
import com.prirerio.android.sdk.imagehandler.CLDownloadImageResponse;
import com.prirerio.android.sdk.imagehandler.CLUploadHandler;
import com.prirerio.android.sdk.imagehandler.CLUploadResponse;
import com.prirerio.android.sdk.imagehandler.ICLDownloadService;
import com.prirerio.android.sdk.imagehandler.ICLUploadService;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.paymenthistory.CLPaymentHistoryHandler;
import com.prirerio.android.sdk.paymenthistory.CLPaymentHistoryResponse;
import com.prirerio.android.sdk.paymenthistory.ICLPaymentHistoryService;
import com.prirerio.android.sdk.paymenthistorydetail.CLPaymentHistoryDetailHandler;
import com.prirerio.android.sdk.paymenthistorydetail.CLPaymentHistoryDetailResponse;
import com.prirerio.android.sdk.paymenthistorydetail.ICLPaymentHistoryDetailService;
import com.prirerio.android.sdk.sendreceipt.CLSendReceiptHandler;
import com.prirerio.android.sdk.sendreceipt.CLSendReceiptResponse;
import com.prirerio.android.sdk.sendreceipt.ICLSendReceiptService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payment history and detail, sending a receipt and resetting a password, through the SDK's
 * own handlers, against the payment-host stand-in stubs/paymenthost/PaymentHost (stored payments in
 * stubs/paymenthost/data.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentSdkHistoryTest implements ICLLoginService, ICLManagePasswordService, ICLSendReceiptService,
        ICLPaymentHistoryService, ICLPaymentHistoryDetailService, ICLUploadService, ICLDownloadService {
    private Context context;
    /**
     * Names of the callbacks received since the last run(), in arrival order. run() asserts it
     * holds exactly one entry; the receipt test waits for two instead.
     */
    private final List<String> callbacks = new ArrayList<>();
    /**
     * Payload of the most recent callback, or null until one arrives, which is what the waits poll
     * on. Tests cast it to the response type of the callback that fired, or to CLErrorResponse
     * after an error callback.
     */
    private Object answer;

    @Before
    public void setUp() {
        // Starts the payment host through PaymentSdkTest, or reuses it, and points the SDK URL at
        // it, so both test classes share one host process per JVM.
        PaymentSdkTest.startHost();
        context = RuntimeEnvironment.getApplication();
        // Fixes the reported app version at 1.2 before each test; PaymentSdkTest shows that a
        // lower version (0.9) turns a valid login into onNewVersionAvailable.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.2";
        // Starts every test logged out whatever order the tests run in; tests that need a session
        // call login() themselves.
        CLApplicationState.getInstance(context).setSessionKey(null);
    }

    @After
    public void tearDown() {
        // Restores the SDK URL after tests that redirect it to an unreachable port, so later tests
        // reach the host again. This depends on startHost having already set prirerio.test.host.
        System.setProperty("prirerio.sdk.url", System.getProperty("prirerio.test.host"));
    }

    /** Runs a job and waits for its callback; fails if a second one follows. */
    private void run(Runnable job) {
        // Both are reset before the job starts so that a payload left from an earlier run cannot
        // satisfy the wait below.
        callbacks.clear();
        answer = null;
        job.run();
        // Handlers answer asynchronously; this blocks until some callback has set answer.
        TestBackend.await(() -> answer != null);
        // The extra wait of about 300 ms gives a late second callback time to land in callbacks
        // before the count is checked.
        long settle = System.currentTimeMillis() + 300;
        TestBackend.await(() -> System.currentTimeMillis() > settle);
        assertEquals("one callback", 1, callbacks.size());
    }

    /**
     * Name of the single callback that run() accepted; it is meaningful only after run().
     */
    private String callback() {
        return callbacks.get(0);
    }

    /**
     * Valid only when the last callback was an error callback; after a success callback the cast
     * throws ClassCastException.
     */
    private int errorCode() {
        return ((CLErrorResponse) answer).getErrorCode();
    }

    private void login() {
        // Uses an account the host accepts; every caller's later assertions need this login to
        // have opened a session.
        run(() -> new CLLoginHandler(context, this).doLogin("merchant01", "123456"));
        assertEquals("onLoginSuccess", callback());
    }

    private void resetPassword(String user) {
        run(() -> new CLManagePasswordHandler(context, this).doChangePassword(user));
    }

    @Test
    public void passwordResetHandshakesThenAsksTheHost() {
        // A user name that differs only in letter case still succeeds.
        resetPassword("Merchant01");
        assertEquals("onManagePasswordSuccess", callback());
        // The success message is the SDK's own string resource.
        assertEquals(context.getString(R.string.check_your_email), ((CLManagePasswordResponse) answer).getMessage());
    }

    @Test
    public void passwordResetFailuresReachTheErrorCallback() {
        // An empty user name is refused with 1002; this test does not check which callback carried
        // it.
        resetPassword("");
        assertEquals(1002, errorCode());
        // An unknown user reaches the host and comes back as 5010 through onManagePasswordError.
        resetPassword("nobody01");
        assertEquals("onManagePasswordError", callback());
        assertEquals(5010, errorCode());

        // Points the SDK at a local port with no payment host, so the request fails with 1010;
        // tearDown restores the URL.
        System.setProperty("prirerio.sdk.url", "http://127.0.0.1:9");
        resetPassword("merchant01");
        assertEquals(1010, errorCode());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the expected code is 1034 rather than 1010, even though the URL
        // is still redirected, so the missing network is reported instead of the failed
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        resetPassword("merchant01");
        assertEquals(1034, errorCode());
    }

    private CLPaymentHistoryHandler history() {
        // A new handler for each query, with this test as its listener.
        return new CLPaymentHistoryHandler(context, this);
    }

    /** The transaction ids on the page a history query answered. */
    private String page() {
        // Joins the ids with commas: a page holding TX1001 and TX1002 gives "TX1001,TX1002", and
        // an empty list gives an empty string.
        StringBuilder ids = new StringBuilder();
        for (CLPaymentResponse payment : ((CLPaymentHistoryResponse) answer).getPaymentList()) {
            ids.append(ids.length() == 0 ? "" : ",").append(payment.getTransactionId());
        }
        return ids.toString();
    }

    @Test
    public void historyFindsTheStoredPaymentsByEachQuery() {
        login();
        // Arguments are page number, invoice number and approval code; page 1 holds only the
        // payment matching that pair.
        run(() -> history().doGetSalesHistory(1, "000103", "APR103"));
        assertEquals("onSalesHistorySuccess", callback());
        assertEquals("TX1003", page());
        assertEquals(context.getString(R.string.get_history_success_info), ((CLPaymentHistoryResponse) answer).getMessage());
        run(() -> history().doGetPaymentByTransactionId(1, "TX1005"));
        assertEquals("TX1005", page());
        // Status 100 for TX1005 comes from the host's stored data.
        assertEquals(Integer.valueOf(100), ((CLPaymentHistoryResponse) answer).getPaymentList().get(0).getTransactionStatus());
        run(() -> history().doGetPaymentByMerchantTransactionId(1, "MTX-1002"));
        assertEquals("TX1002", page());
        run(() -> history().doGetPaymentByInvoiceAndApprovalCode(1, "000104", "APR104"));
        assertEquals("TX1004", page());
        // The transaction type read back from the host is mapped onto the SDK's TransactionType
        // enum.
        assertEquals(TransactionType.GOPAY_QR, ((CLPaymentHistoryResponse) answer).getPaymentList().get(0).getTransactionType());
        run(() -> history().doGetPaymentByDate(1, "2026-12-02"));
        assertEquals("TX1007", page());
        assertEquals("2026-12-02", ((CLPaymentHistoryResponse) answer).getPaymentList().get(0).getTransDate());
    }

    @Test
    public void historyPagesFiveAtATime() {
        login();
        // A date query with more than five matches: page 1 carries five payments, hasMore is true,
        // and the total across all pages is 6.
        run(() -> history().doGetPaymentByDate(1, "2026-12-01"));
        CLPaymentHistoryResponse first = (CLPaymentHistoryResponse) answer;
        assertEquals("TX1001,TX1002,TX1003,TX1004,TX1005", page());
        assertEquals(Boolean.TRUE, first.getHasMore());
        assertEquals(6, first.getTotalTransactionCount());
        assertEquals("2026-12-01", first.getPaymentList().get(0).getTransDate());
        // Page 2 holds the single remaining payment (6 = 5 + 1), and hasMore turns false.
        run(() -> history().doGetPaymentByDate(2, "2026-12-01"));
        assertEquals("TX1006", page());
        assertEquals(Boolean.FALSE, ((CLPaymentHistoryResponse) answer).getHasMore());
        // Empty invoice and approval code are accepted, whereas null is rejected in the next test.
        // Page 2 of this query holds two payments, so seven payments in all match the empty
        // filter.
        run(() -> history().doGetPaymentByInvoiceAndApprovalCode(2, "", ""));
        assertEquals("TX1006,TX1007", page());
        // pagingNo echoes the requested page.
        assertEquals(Integer.valueOf(2), ((CLPaymentHistoryResponse) answer).getPagingNo());
    }

    @Test
    public void historyChecksTheSessionAndTheQueryFirst() {
        // Before login both query kinds fail with 1062 in onSalesHistoryError, so the session
        // check comes before any request to the host.
        run(() -> history().doGetPaymentByInvoiceAndApprovalCode(1, "000103", "APR103"));
        assertEquals("onSalesHistoryError", callback());
        assertEquals(1062, errorCode());
        run(() -> history().doGetPaymentByDate(1, "2026-12-01"));
        assertEquals(1062, errorCode());
        login();
        // Page 0 is refused with 1067; pages start at 1.
        run(() -> history().doGetSalesHistory(0, "000103", "APR103"));
        assertEquals(1067, errorCode());
        // Each null argument has its own code: null invoice 1061, null approval code 1068, null
        // transaction id 1017, null merchant transaction id 1069, null date 1070.
        run(() -> history().doGetSalesHistory(1, null, "APR103"));
        assertEquals(1061, errorCode());
        run(() -> history().doGetPaymentByInvoiceAndApprovalCode(1, "000103", null));
        assertEquals(1068, errorCode());
        run(() -> history().doGetPaymentByTransactionId(1, null));
        assertEquals(1017, errorCode());
        run(() -> history().doGetPaymentByMerchantTransactionId(1, null));
        assertEquals(1069, errorCode());
        run(() -> history().doGetPaymentByDate(1, null));
        assertEquals(1070, errorCode());
    }

    @Test
    public void detailShowsOneStoredPayment() {
        // Detail also needs a session and fails with 1062 without one.
        run(() -> new CLPaymentHistoryDetailHandler(context, this).doGetSalesHistoryDetail("TX1003"));
        assertEquals("onSalesHistoryDetailError", callback());
        assertEquals(1062, errorCode());
        login();
        run(() -> new CLPaymentHistoryDetailHandler(context, this).doGetSalesHistoryDetail("TX1003"));
        assertEquals("onSalesHistoryDetailSuccess", callback());
        CLPaymentResponse payment = ((CLPaymentHistoryDetailResponse) answer).getPaymentResponse();
        // The amount comes back as a string, not a number.
        assertEquals("42000", payment.getAmount());
        assertEquals("000103", payment.getInvoiceNo());
        assertEquals(Integer.valueOf(102), payment.getTransactionStatus());
        assertEquals(TransactionType.CREDIT, payment.getTransactionType());
        // An id missing from the host's data comes back as 5043.
        run(() -> new CLPaymentHistoryDetailHandler(context, this).doGetSalesHistoryDetail("TX2001"));
        assertEquals("onSalesHistoryDetailError", callback());
        assertEquals(5043, errorCode());
    }

    /** Starts the S3 stand-in once per test JVM and points the SDK's storage client at it. */
    private static synchronized void startS3() throws Exception {
        // The endpoint property doubles as the started-once flag, and synchronized stops two
        // threads from launching two processes.
        if (System.getProperty("prirerio.s3.endpoint") != null) return;
        // Launches the storage host with the same Java installation as the tests, running
        // S3Host.java directly as a source program.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process s3 = new ProcessBuilder(java, "stubs/s3/S3Host.java", "0").redirectErrorStream(true).start();
        // The shutdown hook destroys the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(s3::destroy));
        // Only the first output line is read; because stderr is merged into stdout, a startup
        // error shows up in the failure message.
        String line = new BufferedReader(new InputStreamReader(s3.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("s3host ")) fail("S3Host did not start: " + line);
        // The rest of that line after the prefix is the endpoint that the SDK's storage client
        // uses.
        System.setProperty("prirerio.s3.endpoint", line.substring("s3host ".length()).trim());
    }

    @Test
    public void imagesGoUpToTheBucketAndComeBack() throws Exception {
        startS3();
        login();
        // Writes the bytes decoded from the Base64 literal into a temporary file with a .png
        // suffix.
        File image = File.createTempFile("item", ".png");
        Files.write(image.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        CLUploadHandler upload = new CLUploadHandler(context, this);
        run(() -> upload.doUpload(image.getPath()));
        assertEquals("onUploadSuccess", callback());
        // Uploading the same file a second time also succeeds; the file name from this second
        // response is the one downloaded below.
        run(() -> upload.doUpload(image.getPath()));
        assertEquals("onUploadSuccess", callback());
        String fileName = ((CLUploadResponse) answer).getFileName();
        // The response echoes the local path it was given.
        assertEquals(image.getPath(), ((CLUploadResponse) answer).getFilePath());

        // The download URL is the storage endpoint, then images/, then the name the upload
        // returned.
        String bucket = System.getProperty("prirerio.s3.endpoint") + "/images/";
        run(() -> new CLDownloadHandler(context, this).doDownload(bucket + fileName, true));
        assertEquals("onDownloadImageSuccess", callback());
        assertNotNull(((CLDownloadImageResponse) answer).getPhoto());
        // Downloading a name that was never uploaded fails with 1018.
        run(() -> new CLDownloadHandler(context, this).doDownload(bucket + "missing.jpg", true));
        assertEquals(1018, errorCode());
        // An empty path is refused with 1014 and the SDK's provide_valid_image_path message.
        run(() -> upload.doUpload(""));
        assertEquals(1014, errorCode());
        assertEquals(context.getString(R.string.provide_valid_image_path), ((CLErrorResponse) answer).getErrorMessage());
    }

    /**
     * Builds a bare payment with only id, type, status, email and phone set, the inputs the
     * receipt tests vary.
     */
    private static CLPaymentResponse payment(String id, TransactionType type, Integer status, String email, String phone) {
        CLPaymentResponse payment = new CLPaymentResponse();
        payment.setTransactionId(id);
        payment.setTransactionType(type);
        payment.setTransactionStatus(status);
        payment.setEmailAddress(email);
        payment.setHpNo(phone);
        return payment;
    }

    private void sendReceipt(CLPaymentResponse payment) {
        run(() -> new CLSendReceiptHandler(context, this).doSendReceipt(payment));
    }

    @Test
    public void receiptIsSentOnceTheHostTookIt() {
        login();
        CLPaymentResponse cash = payment("TX1001", TransactionType.CASH, 100, "buyer@example.com", "not a phone");
        // Cleared directly instead of through run(), because this request produces two callbacks
        // and run() would fail on the count.
        callbacks.clear();
        new CLSendReceiptHandler(context, this).doSendReceipt(cash);
        // The first answer is already set when doSendReceipt returns and carries the
        // receipt_only_email message, since the phone is not a valid number.
        assertEquals(context.getString(R.string.receipt_only_email), ((CLSendReceiptResponse) answer).getMessage());
        // A second callback follows once the host has taken the receipt.
        TestBackend.await(() -> callbacks.size() == 2);
        assertEquals("onSendReceiptSuccess", callbacks.get(1));
        assertEquals(context.getString(R.string.send_receipt_success_info), ((CLSendReceiptResponse) answer).getMessage());
        // The handler clears the invalid phone on the payment object itself.
        assertNull(cash.getHpNo());

        // An id unknown to the host passes the local checks and comes back as 5043.
        sendReceipt(payment("TX9999", TransactionType.DEBIT, 100, null, "081234567890"));
        assertEquals("onSendReceiptError", callback());
        assertEquals(5043, errorCode());
    }

    @Test
    public void receiptChecksThePaymentAndTheSessionFirst() {
        // The expected codes show the checks made before any session check: null payment 1019,
        // status 250 gives 1072, no email and no phone 1086, a malformed email 1083, a malformed
        // phone with no email 1085.
        sendReceipt(null);
        assertEquals(1019, errorCode());
        sendReceipt(payment("TX1004", TransactionType.GOPAY_QR, 250, "buyer@example.com", null));
        assertEquals(1072, errorCode());
        sendReceipt(payment("TX1001", TransactionType.CASH, 100, null, null));
        assertEquals(1086, errorCode());
        sendReceipt(payment("TX1001", TransactionType.CASH, 100, "buyer-at-example", null));
        assertEquals(1083, errorCode());
        sendReceipt(payment("TX1002", TransactionType.DEBIT, 100, null, "phone"));
        assertEquals(1085, errorCode());
        sendReceipt(payment("TX1001", TransactionType.CASH, 100, "buyer@example.com", null));
        // Only a payment that passes those checks reaches the session check, here 1062.
        assertEquals(1062, errorCode());
        login();
        sendReceipt(payment("TX1001", TransactionType.CASH, 100, null, "081234567890"));
        // With a session, a cash payment with a well-formed phone and no email is refused with
        // 1082, while the debit payment in the previous test, carrying the same phone, reached the
        // host.
        assertEquals(1082, errorCode());
    }

    /**
     * Shared sink for every listener method below: callbacks keeps every name, and answer keeps
     * only the last payload.
     */
    private void answer(String name, Object value) {
        callbacks.add(name);
        answer = value;
    }

    /**
     * Each override only records its own method name and argument, so asserting on callback()
     * checks which listener method the SDK chose.
     */
    @Override public void onLoginSuccess(CLLoginResponse response) { answer("onLoginSuccess", response); }
    @Override public void onLoginError(CLErrorResponse error) { answer("onLoginError", error); }
    @Override public void onNewVersionAvailable(CLErrorResponse error) { answer("onNewVersionAvailable", error); }
    @Override public void onApplicationExpired(CLErrorResponse error) { answer("onApplicationExpired", error); }
    @Override public void onStartActivation(String message) { answer("onStartActivation", message); }
    @Override public void onManagePasswordSuccess(CLManagePasswordResponse response) { answer("onManagePasswordSuccess", response); }
    @Override public void onManagePasswordError(CLErrorResponse error) { answer("onManagePasswordError", error); }
    @Override public void onSendReceiptSuccess(CLSendReceiptResponse response) { answer("onSendReceiptSuccess", response); }
    @Override public void onSendReceiptError(CLErrorResponse error) { answer("onSendReceiptError", error); }
    @Override public void onUploadSuccess(CLUploadResponse response) { answer("onUploadSuccess", response); }
    @Override public void onUploadError(CLErrorResponse error) { answer("onUploadError", error); }
    @Override public void onDownloadImageSuccess(CLDownloadImageResponse response) { answer("onDownloadImageSuccess", response); }
    @Override public void onDownloadImageError(CLErrorResponse error) { answer("onDownloadImageError", error); }
    @Override public void onSalesHistorySuccess(CLPaymentHistoryResponse response) { answer("onSalesHistorySuccess", response); }
    @Override public void onSalesHistoryError(CLErrorResponse error) { answer("onSalesHistoryError", error); }
    @Override public void onSalesHistoryDetailSuccess(CLPaymentHistoryDetailResponse response) { answer("onSalesHistoryDetailSuccess", response); }
    @Override public void onSalesHistoryDetailError(CLErrorResponse error) { answer("onSalesHistoryDetailError", error); }
    @Override public void onSalesHistoryImageSuccess(CLDownloadImageResponse response) { answer("onSalesHistoryImageSuccess", response); }
    @Override public void onSalesHistoryImageError(CLErrorResponse error) { answer("onSalesHistoryImageError", error); }
}
