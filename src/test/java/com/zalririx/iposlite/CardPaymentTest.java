package com.zalririx.iposlite;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alnolix.pclservice.PclService;
import com.alnolix.pclutilities.PclUtilities;
import com.bbpos.simplyprint.SimplyPrinter;

import com.prirerio.android.sdk.CLApplicationState;
import com.prirerio.android.sdk.CLCardProcessingMode;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.CLTransferDetail;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.login.CLLoginHandler;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.CLVerificationMode;
import com.prirerio.android.sdk.payment.noncash.CLPaymentHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying by card through a reader, through CLPaymentHandler as an integrator calls it, against the reader
 * stand-in stubs/java/com/bbpos/bbdevice/BBDeviceController (or an Ingenico terminal behind the PCL service) and the
 * payment-host stand-in stubs/paymenthost/PaymentHost (user cardmerchant01, its linked readers in stubs/paymenthost/data.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends PaymentServiceCallbacks {
    /** A 1x1 PNG, as a signature pad gives it. */
    private static final String SIGNATURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    private Activity activity;
    private final List<String> callbacks = new ArrayList<>();
    private final Map<String, Object> answers = new HashMap<>();

    @Before
    public void loggedInWithABondedReader() {
        PaymentSdkTest.startHost();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.2";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String p : new String[]{"bbdevice.card", "bbdevice.card.pan", "bbdevice.card.name", "bbdevice.card.pin", "bbdevice.card.declines"}) {
            System.clearProperty(p);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CLApplicationState state = CLApplicationState.getInstance(context);
        state.setSessionKey(null);
        PaymentSdkCashPrintTest.resetCompanions(context);
        new CLLoginHandler(context, this).doLogin("cardmerchant01", "333333");
        await("onLoginSuccess");
    }

    /** Bonds a reader named as its serial number (beside any device bonded before), with Bluetooth on. */
    private static void bondReader(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:A1");
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** A handler started as an integrator starts it, once its reader is connected and has told its serial number. */
    private CLPaymentHandler startedHandler(String reader) {
        bondReader(reader);
        CLPaymentHandler handler = new CLPaymentHandler(activity, null);
        handler.doStartPayment(this);
        TestBackend.await(() -> reader.equals(CLApplicationState.getInstance(activity).getReaderCompanion().getSerialNumber()));
        callbacks.clear();
        return handler;
    }

    private static CLPayment payment(String amount, CLCardProcessingMode mode, CLVerificationMode verification) {
        CLPayment payment = new CLPayment();
        payment.setAmount(amount);
        payment.setDescription("Tes kartu");
        payment.setCardProcessingMode(mode);
        payment.setVerificationMode(verification);
        return payment;
    }

    private void await(String callback) {
        try {
            TestBackend.await(() -> callbacks.contains(callback));
        } catch (AssertionError e) {
            throw new AssertionError("no " + callback + " after " + callbacks, e);
        }
    }

    private int errorCode(String callback) {
        return ((CLErrorResponse) answers.get(callback)).getErrorCode();
    }

    /** Lets late answers arrive, then gives the callbacks heard since the last clear. */
    private List<String> settled() {
        long end = System.currentTimeMillis() + 500;
        TestBackend.await(() -> System.currentTimeMillis() > end);
        return callbacks;
    }

    @Test
    public void aChipPaidWithItsPinIsApprovedOnceAfterItsTcAdvice() {
        CLPaymentHandler handler = startedHandler("CP100S00000001");
        System.setProperty("bbdevice.card", "chip");
        System.setProperty("bbdevice.card.pin", "1234");
        handler.doProceedPayment(payment("150000", CLCardProcessingMode.LOCAL_CARD, CLVerificationMode.PIN));
        await("onPaymentSuccess");
        assertEquals(Arrays.asList("onInsertOrSwipeDebitCard", "onRemoveCard", "onCardRemoved", "onPaymentSuccess"), settled());
        CLPaymentResponse paid = (CLPaymentResponse) answers.get("onPaymentSuccess");
        assertEquals(Integer.valueOf(100), paid.getTransactionStatus());
        assertEquals("150000", paid.getAmount());
        assertEquals(CLVerificationMode.PIN, paid.getVerificationMode());
        assertEquals("************1111", paid.getCardNo());
        assertEquals("TEST CARD", paid.getCardHolderName());
    }

    /** Signature: the host holds a chip payment until the signature is confirmed, then its TC advice approves it; a swipe's approves it. */
    @Test
    public void aSignatureIsAskedForThenConfirmedBeforeTheApproval() {
        CLPaymentHandler handler = startedHandler("CP100S00000001");
        System.setProperty("bbdevice.card", "chip");
        handler.doProceedPayment(payment("75000", CLCardProcessingMode.INTERNATIONAL_CARD, CLVerificationMode.SIGNATURE));
        await("onProvideSignatureRequest");
        assertEquals(Integer.valueOf(103), ((CLPaymentResponse) answers.get("onProvideSignatureRequest")).getTransactionStatus());

        handler.doProceedSignature("");
        assertEquals(1071, errorCode("onProvideSignatureError"));
        handler.doProceedSignature(SIGNATURE);
        await("onPaymentSuccess");
        assertEquals(Arrays.asList("onInsertOrSwipeDebitCard", "onProvideSignatureRequest", "onProvideSignatureError",
                "onRemoveCard", "onCardRemoved", "onPaymentSuccess"), settled());
        assertEquals(Integer.valueOf(100), ((CLPaymentResponse) answers.get("onPaymentSuccess")).getTransactionStatus());
        assertEquals(TransactionType.CREDIT, ((CLPaymentResponse) answers.get("onPaymentSuccess")).getTransactionType());

        callbacks.clear();
        System.setProperty("bbdevice.card", "swipe");
        handler.doProceedPayment(payment("65000", CLCardProcessingMode.LOCAL_CARD, CLVerificationMode.SIGNATURE));
        await("onProvideSignatureRequest");
        handler.doProceedSignature(SIGNATURE);
        await("onPaymentSuccess");
        assertEquals(Arrays.asList("onInsertOrSwipeDebitCard", "onProvideSignatureRequest", "onPaymentSuccess"), settled());
    }

    /** On a card: the approved payment's receipt prints the card's holder and the time zone. */
    @Test
    public void aPaidCardsReceiptIsPrintedWithTheCard() throws Exception {
        SimplyPrinter printer = SimplyPrinter.pair("SIMPLYPRINT-4466", "00:11:22:33:44:66");
        CLPaymentHandler handler = startedHandler("CP100S00000001");
        TestBackend.await(() -> CLApplicationState.getInstance(activity).getPrinterCompanion().isConnected());
        System.setProperty("bbdevice.card", "chip");
        System.setProperty("bbdevice.card.pin", "1234");
        handler.doProceedPayment(payment("60000", CLCardProcessingMode.LOCAL_CARD, CLVerificationMode.PIN));
        await("onPaymentSuccess");

        callbacks.clear();
        handler.doPrint((CLPaymentResponse) answers.get("onPaymentSuccess"));
        await("onPrinterSuccess");
        assertTrue(printer.text(), printer.text().contains("TEST CARD"));
        assertTrue(printer.text(), printer.text().contains("1111"));
        assertTrue(printer.text(), Pattern.compile("\\(GMT[+-]\\d\\d:\\d\\d\\)").matcher(printer.text()).find());

        // closed by hand, the printer is reported disconnected and no scan tries to connect it again
        handler.doCloseCompanionConnection();
        settled();
        assertEquals(1073, errorCode("onPrinterError"));
    }

    /** The host declines (with the acquirer's code); a chip that refuses the host's approval gets the payment reversed. */
    @Test
    public void declinesEndInPaymentErrorsAndARefusedApprovalIsReversed() {
        CLPaymentHandler handler = startedHandler("CP100S00000001");
        System.setProperty("bbdevice.card", "chip");
        System.setProperty("bbdevice.card.pin", "1234");
        handler.doProceedPayment(payment("9000000", CLCardProcessingMode.LOCAL_CARD, CLVerificationMode.PIN));
        await("onPaymentError");
        CLErrorResponse declined = (CLErrorResponse) answers.get("onPaymentError");
        assertEquals(8090, declined.getErrorCode());
        assertEquals("Insufficient Fund", declined.getHostErrorMessage());

        callbacks.clear();
        System.setProperty("bbdevice.card.declines", "true");
        handler.doProceedPayment(payment("120000", CLCardProcessingMode.LOCAL_CARD, CLVerificationMode.PIN));
        await("onPaymentError");
        assertEquals(1066, errorCode("onPaymentError"));
        assertEquals(Arrays.asList("onInsertOrSwipeDebitCard", "onRemoveCard", "onCardRemoved", "onPaymentError"), settled());
    }

    /** A reader the host has not linked to the merchant: INIT_PAYMENT answers 3030, the reader is marked disconnected. */
    @Test
    public void aReaderNotLinkedToTheMerchantIsRefusedAndMarkedDisconnected() {
        CLPaymentHandler handler = startedHandler("CP100S00000099");
        System.setProperty("bbdevice.card", "swipe");
        handler.doProceedPayment(payment("50000", CLCardProcessingMode.INTERNATIONAL_CARD, CLVerificationMode.NO_PIN));
        await("onPaymentError");
        assertEquals(3030, errorCode("onPaymentError"));
        assertFalse(CLApplicationState.getInstance(activity).getReaderCompanion().isConnected());
    }

    /** A reader out of reach fails to connect; once it is back, starting again connects it. */
    @Test
    public void aReaderThatFailedToConnectConnectsWhenStartedAgain() {
        bondReader("CP100S00000001");
        CLPaymentHandler handler = new CLPaymentHandler(activity, null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        handler.doStartPayment(this);
        await("onReaderError");
        startedHandler("CP100S00000001");
    }

    /** The card modes: none given, a local card without its verification mode, and a user without GPN. */
    @Test
    public void aCardPaymentNeedsACardModeItsVerificationAndGpn() {
        CLPaymentHandler handler = startedHandler("CP100S00000001");
        CLPayment noMode = payment("50000", null, CLVerificationMode.PIN);
        noMode.setTransactionType(TransactionType.INSTALLMENT);
        handler.doProceedPayment(noMode);
        assertEquals(1089, errorCode("onPaymentError"));
        handler.doProceedPayment(payment("50000", CLCardProcessingMode.LOCAL_CARD, null));
        assertEquals(1036, errorCode("onPaymentError"));

        new CLLoginHandler(activity, this).doLogin("cardmerchant02", "444444");
        await("onLoginSuccess");
        handler.doProceedPayment(payment("50000", CLCardProcessingMode.INTERNATIONAL_CARD, CLVerificationMode.PIN));
        assertEquals(1088, errorCode("onPaymentError"));
        assertEquals(Arrays.asList("onPaymentError", "onPaymentError", "onLoginSuccess", "onPaymentError"), settled());
    }

    /** No card presented at the reader: the reader process is reported interrupted. */
    @Test
    public void noCardAtTheReaderIsReportedAsAnInterruptedReaderProcess() {
        CLPaymentHandler handler = startedHandler("CP100S00000001");
        handler.doProceedPayment(payment("50000", CLCardProcessingMode.LOCAL_CARD, CLVerificationMode.PIN));
        await("onPaymentError");
        assertEquals(1087, errorCode("onPaymentError"));
    }

    /** Mini-ATM transfer (MANUAL for cardmerchant01) on the hybrid reader: its detail is confirmed before the payment starts. */
    @Test
    public void aManualTransferIsSwipedWithPinConfirmedAndPaid() {
        CLPaymentHandler handler = startedHandler("CP100P00000001");
        System.setProperty("bbdevice.card", "swipe");
        System.setProperty("bbdevice.card.pin", "1234");
        handler.doProceedDebitTransferPayment(payment("200000", null, null));
        assertEquals(1102, errorCode("onPaymentError"));

        CLPayment transfer = payment("200000", null, null);
        transfer.setTransferDetail(new CLTransferDetail("0008", "1234567890"));
        handler.doProceedDebitTransferPayment(transfer);
        await("onPaymentDebitTransferRequestConfirmation");
        assertEquals("1234567890", ((CLTransferDetail) answers.get("onPaymentDebitTransferRequestConfirmation")).getDestBankAccount());
        handler.doConfirmDebitTransferPayment(true);
        await("onPaymentSuccess");
        assertEquals(Arrays.asList("onPaymentError", "onSwipeDebitCard", "onPaymentDebitTransferRequestConfirmation", "onPaymentSuccess"), settled());
        CLPaymentResponse paid = (CLPaymentResponse) answers.get("onPaymentSuccess");
        assertEquals(Integer.valueOf(100), paid.getTransactionStatus());
        assertEquals(TransactionType.MINIATM_TRANSFER, paid.getTransactionType());
    }

    /** AUTO (cardmerchant02): the caller names no destination, the host hands back the merchant's account to confirm. */
    @Test
    public void anAutoTransferIsConfirmedWithTheAccountTheHostNames() {
        callbacks.clear();
        new CLLoginHandler(activity, this).doLogin("cardmerchant02", "444444");
        await("onLoginSuccess");
        CLPaymentHandler handler = startedHandler("CP100P00000002");
        System.setProperty("bbdevice.card", "swipe");
        System.setProperty("bbdevice.card.pin", "1234");
        handler.doProceedDebitTransferPayment(payment("200000", null, null));
        await("onPaymentDebitTransferRequestConfirmation");
        CLTransferDetail to = (CLTransferDetail) answers.get("onPaymentDebitTransferRequestConfirmation");
        assertEquals("1230009876543 TOKO KARTU DUA", to.getDestBankAccount() + " " + to.getDestAccHolderName());
        handler.doConfirmDebitTransferPayment(true);
        await("onPaymentSuccess");
    }

    /** The host can't be reached once the transfer is confirmed: the payment's outcome is unknown, so check the history. */
    @Test
    public void aConfirmedTransferTheHostDoesNotAnswerSaysCheckTheHistory() {
        CLPaymentHandler handler = startedHandler("CP100S00000001");
        System.setProperty("bbdevice.card", "swipe");
        System.setProperty("bbdevice.card.pin", "1234");
        CLPayment transfer = payment("200000", null, null);
        transfer.setTransferDetail(new CLTransferDetail("0008", "1234567890"));
        handler.doProceedDebitTransferPayment(transfer);
        await("onPaymentDebitTransferRequestConfirmation");
        System.setProperty("prirerio.sdk.url", "http://127.0.0.1:9");
        try {
            handler.doConfirmDebitTransferPayment(true);
            await("onPaymentTimeout");
        } finally {
            System.setProperty("prirerio.sdk.url", System.getProperty("prirerio.test.host"));
        }
        assertEquals(1090, errorCode("onPaymentTimeout"));
    }

    /**
     * The Ingenico reader: CLICMPController binds the PCL service, which reaches a terminal over Robolectric's Bluetooth.
     * The terminal tells its serial number, answers a first card request with a processing error and the next with a
     * swiped card, then shows the result and asks for the card to be removed; a third card request fails as the first.
     */
    @Test
    public void aCardSwipedOnTheIngenicoReaderAfterAProcessingErrorIsPaid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        bondReader("iCMP00000001");
        String address = "00:11:22:33:44:A1";
        context.getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE).edit().putInt("ConnectMode", 2).commit();
        List<String> commands = terminal(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))),
                "CE04200C0020DF9201083B34373631373339", "CE0400000000DF9201083B34373631373339", "CE04200C0020DF9201083B34373631373339");
        new PclUtilities(context, context.getPackageName(), "pairing_addr.txt").ActivateCompanion(address);
        Intent intent = new Intent(context, PclService.class).putExtra("PACKAGE_NAME", context.getPackageName()).putExtra("FILE_NAME", "pairing_addr.txt");
        ServiceController<PclService> service = Robolectric.buildService(PclService.class, intent).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, PclService.class), service.get().onBind(intent));
        try {
            byte[] status = new byte[1];
            TestBackend.await(() -> service.get().serverStatus(status) && status[0] == 0x10);
            CLPaymentHandler handler = new CLPaymentHandler(activity, null);
            handler.doStartPayment(this);
            // the controller writes 'P' over the sixth byte of the serial the terminal tells
            TestBackend.await(() -> "ICMP0P000001".equals(CLApplicationState.getInstance(activity).getReaderCompanion().getSerialNumber()));
            callbacks.clear();
            handler.doProceedPayment(payment("85000", CLCardProcessingMode.LOCAL_CARD, CLVerificationMode.NO_PIN));
            awaitReaderError();
            callbacks.clear();
            handler.doProceedPayment(payment("85000", CLCardProcessingMode.LOCAL_CARD, CLVerificationMode.NO_PIN));
            await("onPaymentSuccess");
            TestBackend.await(() -> commands.size() == 4);
            assertEquals(Arrays.asList("onInsertOrSwipeDebitCard", "onPaymentSuccess"), settled());
            CLPaymentResponse paid = (CLPaymentResponse) answers.get("onPaymentSuccess");
            assertEquals(Integer.valueOf(100), paid.getTransactionStatus());
            assertEquals("85000", paid.getAmount());
            assertTrue(commands.get(1), commands.get(1).startsWith("FC4CDC0146") && commands.get(1).contains("000000085000"));
            // the reader shows TRANSAKSI BERHASIL, then is asked to have the card removed
            assertTrue(commands.get(2), commands.get(2).substring(4).startsWith("DC014C") && commands.get(2).contains("424552484153494C"));
            assertTrue(commands.get(3), commands.get(3).startsWith("FC29DC0149"));

            // the paid payment's host reply does not carry over to the next one
            callbacks.clear();
            handler.doProceedPayment(payment("85000", CLCardProcessingMode.LOCAL_CARD, CLVerificationMode.NO_PIN));
            awaitReaderError();
        } finally {
            service.destroy();
        }
    }

    /** Waits for the payment error that a reader's error gives when the bridge closes, half a second later. */
    private void awaitReaderError() {
        TestBackend.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return callbacks.contains("onPaymentError");
        });
        assertEquals(1087, errorCode("onPaymentError"));
    }

    /**
     * A terminal on the socket: messages [type][2-byte length][data]; 1 its serial number, 2 a transaction (seven
     * TransactionIn fields, the application number, then the command, kept in hex). Card requests are answered in turn
     * with the given results (CE04 and the result code, card data in DF9201; the last repeats), any other command with
     * its result alone.
     */
    private static List<String> terminal(ShadowBluetoothSocket socket, String... cards) {
        List<String> commands = Collections.synchronizedList(new ArrayList<>());
        Thread thread = new Thread(() -> {
            int cardRequests = 0;
            try {
                DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
                DataOutputStream out = new DataOutputStream(socket.getInputStreamFeeder());
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] message = new byte[in.readUnsignedShort()];
                    in.readFully(message);
                    DataInputStream data = new DataInputStream(new ByteArrayInputStream(message));
                    String answer;
                    if (type == 1) {
                        answer = new BigInteger(1, "ICMP00000001".getBytes(StandardCharsets.US_ASCII)).toString(16);
                    } else if (type == 2) {
                        for (int i = 0; i < 7; i++) data.readUTF();
                        data.readShort();
                        StringBuilder hex = new StringBuilder();
                        while (data.available() > 0) hex.append(String.format("%02X", data.readUnsignedByte()));
                        answer = hex.indexOf("FC4CDC0146") == 0 ? cards[Math.min(cardRequests++, cards.length - 1)] : "CE0400000000";
                        commands.add(hex.toString());
                    } else {
                        continue;
                    }
                    byte[] bytes = new BigInteger("01" + answer, 16).toByteArray();
                    out.writeByte(type);
                    out.writeShort(bytes.length - 1);
                    out.write(bytes, 1, bytes.length - 1);
                    out.flush();
                }
            } catch (IOException e) {
                // the service closed the link
            }
        });
        thread.setDaemon(true);
        thread.start();
        return commands;
    }

    @Override
    void answer(String name, Object value) {
        callbacks.add(name);
        answers.put(name, value);
    }
}
