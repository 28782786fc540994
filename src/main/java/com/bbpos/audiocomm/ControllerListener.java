/*
 * Connects the app's BaseListener to a card reader that is driven one of two ways: through a
 * BbDeviceController when bbDeviceMode is set, or through this class's own audio link of
 * AudioCommandSender, AudioReceiver and ResponseParser. Requests check their input on the caller's
 * thread. A worker thread then calls waitForDeviceReady, which queries the device once and blocks
 * on lock until cardState is stored. On the audio link each request becomes a DataCommand queued
 * by sendCommand, and replies come back through the notify* members to relays that post listener
 * calls on handler. Static fields carry pending amounts, block transfers and batch tables between
 * calls, so requests that share them must not overlap.
 */
package com.bbpos.audiocomm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.audiocomm.BaseController.BaseListener;
import com.bbpos.audiocomm.BaseController.BatteryLevel;
import com.bbpos.audiocomm.BaseController.CheckCardMode;
import com.bbpos.audiocomm.BaseController.ConnectionState;
import com.bbpos.audiocomm.BaseController.DeviceException;
import com.bbpos.audiocomm.BaseController.EncryptionMethod;
import com.bbpos.audiocomm.BaseController.EncryptionPadding;
import com.bbpos.audiocomm.BaseController.ErrorCode;
import com.bbpos.audiocomm.BaseController.KeySource;
import com.bbpos.audiocomm.BaseController.KeyUsage;
import com.bbpos.audiocomm.BaseController.NdefRecord;
import com.bbpos.audiocomm.BaseController.TransactionType2;
import com.bbpos.audiocomm.BaseController.VasTerminalMode;
import com.bbpos.bbdevice.DeviceController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.BbDeviceController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * All state is static, so every instance shares it. The constructor resets it and points Config at
 * the new instance, so only the most recently built controller is in effect.
 * <p>
 * Holds the shared state of one batch-APDU run and forwards device events to the listener. Every
 * field is static, so all instances share one run and one device state.
 * <p>
 * Relays device events to the app's listener. All state is static, so every instance shares one
 * listener, device and handler. Nearly every callback logs first and then posts the listener call
 * to handler, so the listener runs on the handler's thread, not the caller's. handler must be set
 * before any event arrives, or post throws NullPointerException.
 * <p>
 * Routes each request either to DeviceController when bbDeviceMode is set, or to the audio link,
 * where it builds and sends the command itself. All state is static, so every instance shares one
 * pending amount and one CAPK transfer.
 * <p>
 * Holds static transaction state that is shared by every call. The amount, cashback, currency and
 * transaction type are set by startEmv and consumed on a worker thread. Once consumed they are
 * reset to "0", "0", "" and null, so a later call that omits them does not send them again.
 * <p>
 * Routes each request either to the device controller (when bbDeviceMode is set) or to a
 * DataCommand sent over the audio link. Each request method checks the link state on the calling
 * thread, then sends from a new thread after waitForDeviceReady. So errors found inside run() are
 * reported from that worker thread.
 * <p>
 * All state is static, so every instance shares one command table, one session and one device.
 * <p>
 * Routes each call either to the BBDeviceController when bbDeviceMode is set or to the local audio
 * player, recorder and parser. All state except currentMode is static and shared by every
 * instance.
 */
final class ControllerListener {
    /**
     * Hex command strings for the first batch phase, one per tagTable key in ascending key order.
     * Each is made by joining a group's first three entries, and chunkCount points at the next one
     * to send.
     */
    private static String[] commandList;
    /**
     * Hex entries found after the third element of the group whose first entry is "15".
     * sendNextCommand sends them one at a time once the last commandList entry has been answered
     * with a response ending in "9000".
     */
    static String[] dataNames;
    /**
     * Table last given to setTagGroups. In bbDeviceMode it is passed whole to exchangeApduBatch;
     * while it is null, sendNextCommand reports the collected results at once.
     */
    static Hashtable<Integer, String[]> commandTable;
    /**
     * Keys of commandTable in the same sorted order as commandList, so commandIds[i] is the key
     * under which the response to commandList[i] is stored in errorMessages.
     */
    private static int[] commandIds;
    /**
     * Responses collected during a batch, keyed by commandIds. Each setTagGroups call makes a
     * fresh table, which is handed whole to notifyViposBatchApduResult when the batch ends.
     */
    private static Hashtable<Integer, String> errorMessages;
    /**
     * Set only by setHeadsetAudio. While false, HeadsetPlugReceiver sends no plug or unplug
     * callbacks to the listener and skips the muting that follows an unplug.
     */
    private static boolean audioModeEnabled = false;
    /**
     * Application context taken in the constructor. It lives as long as the app, so neither this
     * static field nor the registered receiver holds on to an activity.
     */
    private static Context context;
    /**
     * Target of every relay. Each new instance replaces it, so only the latest listener hears
     * events.
     */
    static BaseListener listener;
    private static AudioReceiver audioRecorder;
    /**
     * Outgoing command queue. enqueue returns false when it will not take a command, and every
     * caller reports that as DEVICE_BUSY.
     */
    private static AudioCommandSender audioPlayer;
    /**
     * Parser for incoming replies. Each audio request resets it before sending, so bytes of an
     * earlier reply are not joined to the new one; sendApdu compares its last command with each
     * incoming packet.
     */
    private static ResponseParser session;
    /**
     * Set by the task that startDevice posts; cleared by deleteDeviceController, close and the
     * unplug handler. Every bbDeviceMode branch dereferences it, so it must be non-null whenever
     * that flag is set.
     */
    static BbDeviceController device;
    /**
     * Null once unregisterHeadsetReceiver has run. ensureHeadsetReceiver treats null as a closed
     * controller and throws.
     */
    private static HeadsetPlugReceiver headsetReceiver;
    /**
     * Monitor shared by two groups. waitForDeviceReady and isDeviceHere wait on it; setDeviceData,
     * handleStatusCommand and onError(COMM_ERROR) notify it. notify wakes only one waiter.
     */
    static final Object lock = new Object();
    /**
     * Stays null until the device answers the 0x50 query. Once it is set, waitForDeviceReady no
     * longer sends that query.
     *
     * Compared against fixed byte thresholds in startEmv to choose the audio command layout.
     */
    static byte[] cardState = null;
    static List<byte[]> dataChunks;
    /**
     * Last auto-config percentage seen on the audio link. The constructor and resetAudio set it
     * back to 0.
     */
    static double audioLevel = 0.0;
    /**
     * When true, requests go through device. When false, they use the audio path: headset and
     * shutdown checks, session reset and sendCommand.
     *
     * When true, requests are handed to the DeviceController as a Hashtable. When false, a raw
     * command frame is built and sent over the audio link.
     */
    static boolean bbDeviceMode = false;
    /**
     * True only while startDevice's posted task runs stopAudio. This makes stopAudio keep
     * currentMode as AUDIO and skip the OTA notification during the switch to the device
     * controller.
     */
    static boolean audioStopping = false;
    /**
     * Set when startDevice runs while Config.deviceBusy is true. Then stopAudio and close leave
     * Config.endAudio uncalled, cancelCheckCard2 and sendData return without sending, and
     * onAutoConfigError clears it once by resetting the device's audio.
     */
    static boolean audioStopPending = false;
    /**
     * Set false by getEmvCardData and true by getEmvCardNumber. onReturnEmvCardDataResult reads it
     * to decide whether the listener gets the whole TLV or only the card number.
     */
    private static boolean headsetRegistered;
    /**
     * Music stream volume read when the receiver is registered; unregisterHeadsetReceiver puts it
     * back.
     */
    private static int originalVolume = 0;
    static byte[] tagBytes = {67, 66, 47, 78, 111, 80, 97};
    /**
     * Set by suspend. While true, sendApdu drops incoming packets and handleStatusCommand ignores
     * status frames; the next sendCommand clears it.
     */
    private static boolean cancelled = false;
    /**
     * Built in the constructor, so it posts to the Looper of the thread that built this
     * controller, and every listener call runs on that thread.
     */
    private static Handler handler;
    /**
     * -1 until onRequestSelectApplication stores the list size. selectApplication accepts only 0
     * to applicationCount - 1, so while the value is -1 every index is out of range.
     */
    private static int applicationCount = -1;
    /**
     * Set on the audio link when the device asks for an amount before one is stored;
     * setAmountValues then sends the amount at once through startPayment. startPayment, startEmv
     * and cancelSetAmount clear it.
     */
    private static boolean amountRequested = false;
    /**
     * Pending amount as decimal text such as "12.50", held together with the three fields below.
     * startEmv and setAmountValues write them, buildAmountData encodes them, and each sender sets
     * them back to "0", "0", "" and null.
     */
    private static String amountText = "0";
    private static String cashbackAmount = "0";
    private static String currencyCode = "";
    /**
     * A non-null type marks a pending amount. onRequestSetAmount then sends it without asking the
     * listener, and startEmv's audio frames include it.
     */
    private static TransactionType2 transactionType = null;
    /**
     * Bytes from encryptData or encryptDataWithSettings, sent in 240-byte blocks by sendDataBlock.
     */
    private static byte[] pendingData;
    private static byte[] pendingData2 = null;
    /**
     * Number of 240-byte blocks already sent from pendingData or capkData. Both transfers share
     * this counter, so only one may run at a time; it is reset to 0 before each first block.
     */
    private static int blockIndex = 0;
    /**
     * Set false by sendApduData and true by sendRawApdu just before each sends its 0x78 command,
     * so it records which of the two framings went last.
     */
    static boolean initialized = false;
    /**
     * Index in commandList of the next command in the batch's first phase; onCommandResponse
     * advances it.
     */
    private static int chunkCount;
    /**
     * Index in dataNames of the next entry to send; sendNextCommand advances it before sending.
     */
    private static int chunkIndex;
    /**
     * Set when a status frame with sub-command -16 arrives, after which notifyCommand acknowledges
     * the next reply. sendCommand and every status frame clear it.
     */
    static boolean awaitingAck = false;
    /**
     * The only per-instance state. It is NONE until startAudio or startAudioWithData, and while it
     * is NONE most requests report COMM_LINK_UNINITIALIZED.
     */
    private ConnectionState currentMode = ConnectionState.NONE;
    /**
     * TLV bytes of the CAPK that loadCapk is loading, sent in 240-byte blocks by
     * sendSecondaryBlock.
     */
    private static byte[] capkData;
    static final byte[] maskBytes = {-30, -104, -30, 49};
    private static final String LOG_TAG = ControllerListener.class.getName();
    static final byte[] keyBytes = {0, 0, 0, 0};
    static boolean simpleMode = false;
    static byte[] pendingBytes;
    boolean strictCrc = false;
    static final String INVALID_HEX_MESSAGE = "Invalid HEX string";
    static final String CHECK_CARD_TIMEOUT_INVALID_MESSAGE = "\"checkCardTimeout\" invalid";
    static final String CHECK_CARD_TIMEOUT_OUT_OF_RANGE_MESSAGE = "\"checkCardTimeout\" out of range";

    ControllerListener(Context context, BaseListener listener) {
        // The application context lives as long as the app, so keeping it in a static field does
        // not hold an activity in memory.
        ControllerListener.context = context.getApplicationContext();
        ControllerListener.listener = listener;
        // Runs before the audio objects are replaced. An encoder or AudioTrack change therefore
        // reinitializes the previous instance's objects, or nothing at all on first construction.
        this.updateSettings(false);
        FileLogger.flush();
        // From here on, ByteUtil reports through this instance.
        ByteUtil.listener = this;
        // new Handler() binds to the current thread's Looper. The constructor must therefore run
        // on a thread that has one, normally the main thread, or it throws.
        handler = new Handler();
        audioPlayer = new AudioCommandSender(this, context);
        audioRecorder = new AudioReceiver(this);
        session = new ResponseParser(this);
        // A null cardState makes the next waitForDeviceReady query the device again.
        cardState = null;
        bbDeviceMode = false;
        audioStopPending = false;
        audioLevel = 0;
        cancelled = false;
        audioModeEnabled = false;
        applicationCount = -1;
        amountRequested = false;
        // Empty strings here, whereas the senders reset these to "0". setAmountValues and startEmv
        // turn an empty amount into "0" before use.
        amountText = "";
        cashbackAmount = "";
        currencyCode = "";
        transactionType = null;
        pendingData2 = null;
        pendingData = null;
        blockIndex = 0;
        dataChunks = null;
        initialized = false;
        awaitingAck = false;
        commandTable = null;
        dataNames = null;
        commandIds = null;
        commandList = null;
        chunkCount = 0;
        chunkIndex = 0;
        errorMessages = null;
        headsetRegistered = false;
        // Config's static references give other classes the current controller, player, recorder
        // and context.
        Config.controller = this;
        Config.audioPlayer = audioPlayer;
        Config.audioRecorder = audioRecorder;
        Config.context = context;
        // Registered last, once the audio objects exist. HEADSET_PLUG is a sticky broadcast, so
        // the receiver soon gets the current plug state and sets headsetConnected.
        this.registerHeadsetReceiver();
    }

    /**
     * Compares two byte arrays as unsigned numbers, most significant byte first, over first's
     * length, and returns -1, 0 or 1; a null first counts as smaller. Example: {07,0B,62} against
     * {07,0B,61} matches on the first two bytes, and 0x62 > 0x61 gives 1. second must be at least
     * as long as first.
     */
    private static int compareBytes(byte[] first, byte[] second) {
        if (first == null) {
            return -1;
        } else {
            for (int i = 0; i < first.length; ++i) {
                // Masking with 255 ranks each byte from 0 to 255, so 0x80 counts above 0x7F rather
                // than below it as a signed byte would.
                if ((255 & first[i]) > (255 & second[i])) {
                    return 1;
                }

                if ((255 & first[i]) < (255 & second[i])) {
                    return -1;
                }
            }

            return 0;
        }
    }

    /**
     * Re-applies Config settings and rebuilds only what changed: the recorder's encoder when
     * encoderMode differs afterwards, and the player's AudioTrack when audioTrackMode does.
     * clearState passes true; the other callers pass false.
     */
    private void updateSettings(boolean enabled) {
        int previousEncoderMode = Config.encoderMode;
        boolean previousAudioTrackMode = Config.audioTrackMode;
        Config.applySettings(enabled);
        // The null checks cover the constructor's first call, which happens before the recorder
        // and player exist.
        if (audioRecorder != null && previousEncoderMode != Config.encoderMode) {
            audioRecorder.initEncoder();
        }

        if (audioPlayer != null && previousAudioTrackMode != Config.audioTrackMode) {
            audioPlayer.reinitAudioTrack();
        }

    }

    /**
     * Replaces any earlier receiver, records the music volume so it can be restored later, and
     * registers a fresh HeadsetPlugReceiver for HEADSET_PLUG.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver != null) {
            // Dropping the old receiver first keeps a second construction from leaving two
            // receivers active. unregisterReceiver throws when the receiver is not registered, so
            // that failure is ignored.
            try {
                context.unregisterReceiver(headsetReceiver);
            } catch (Exception e) {
            }
        }

        // "audio" is Context.AUDIO_SERVICE, and stream 3 is AudioManager.STREAM_MUSIC, the stream
        // every volume call in this class uses.
        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        originalVolume = audioManager.getStreamVolume(3);
        FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] originalVolume : " + originalVolume);
        IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        headsetReceiver = new HeadsetPlugReceiver(this);
        context.registerReceiver(headsetReceiver, filter);
    }

    /**
     * Removes the receiver, sets the music volume back to originalVolume and nulls
     * headsetReceiver. After that, ensureHeadsetReceiver throws on every audio-path call.
     */
    private void unregisterHeadsetReceiver() {
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
        }

        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        audioManager.setStreamVolume(3, originalVolume, 0);
        this.log("[unregisterHeadsetPlugReceiver] setStreamVolume originalVolume : " + originalVolume);
        FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume originalVolume : " + originalVolume);
        headsetReceiver = null;
    }

    /**
     * Guard used by the audio-path requests. After close, headsetReceiver is null, so the mode
     * returns to NONE and the caller gets an IllegalStateException on its own thread.
     */
    private void ensureHeadsetReceiver() {
        if (headsetReceiver == null) {
            this.clearMode();
            throw new IllegalStateException("EmvSwipeController has been deleted already");
        }
    }

    /**
     * Raises the music stream to its maximum minus Config.volumeOffset; with a maximum of 15 and
     * an offset of 2 the target is 13. One model holds the stream at 0 instead. If the system does
     * not keep the value, a background thread sets it again once a second, at most ten times.
     */
    private void adjustVolume() {
        final AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        // For one device model the stream is first set to 0, and the branches below still run.
        if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
            audioManager.setStreamVolume(3, 0, 0);
            this.log("[adjustVolume] setStreamVolume : 0 (1)");
        }

        if (Config.volumeAdjustEnabled) {
            // With volumeAdjustEnabled the change waits 300 ms on the handler's thread, so this
            // method returns before the volume moves.
            handler.postDelayed(new Runnable() {
                public void run() {
                    final int volume = audioManager.getStreamMaxVolume(3) - Config.volumeOffset;
                    audioManager.setStreamVolume(3, volume, 0);
                    ControllerListener.this.log("[adjustVolume] setStreamVolume : " + volume + " (2)");
                    FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: " + volume + " (2)");
                    if (audioManager.getStreamVolume(3) != volume) {
                        // Retry up to 10 times, once per second, until the volume sticks
                        new Thread(new Runnable() {
                            public void run() {
                                int attempts = 0;

                                do {
                                    // Flag 1 is AudioManager.FLAG_SHOW_UI, so each retry shows the
                                    // system volume panel, unlike the first attempt, which uses
                                    // flag 0.
                                    audioManager.setStreamVolume(3, volume, 1);
                                    ControllerListener.this.log("[adjustVolume] setStreamVolume : " + volume + " (3)");
                                    FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: " + volume + " (3)");
                                    ++attempts;
                                    // The count is checked after each set and before the sleep, so
                                    // the tenth set is the last. The loop also ends as soon as
                                    // getStreamVolume reports the target.
                                    if (attempts >= 10) {
                                        return;
                                    }

                                    try {
                                        Thread.sleep(1000L);
                                    } catch (Exception e) {
                                    }
                                } while (audioManager.getStreamVolume(3) != volume);

                            }
                        }).start();
                    }

                }
            }, 300L);
        } else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
            // For another model the stream is held at 0 instead of raised. If that does not stick,
            // one more attempt is posted to the handler.
            audioManager.setStreamVolume(3, 0, 0);
            this.log("[adjustVolume] setStreamVolume : 0 (4)");
            if (audioManager.getStreamVolume(3) != 0) {
                handler.post(new Runnable() {
                    public void run() {
                        audioManager.setStreamVolume(3, 0, 1);
                        ControllerListener.this.log("[adjustVolume] setStreamVolume : 0 (5)");
                    }
                });
            }
        } else {
            // Default path: the target is set at once on the calling thread.
            final int volume = audioManager.getStreamMaxVolume(3) - Config.volumeOffset;
            audioManager.setStreamVolume(3, volume, 0);
            this.log("[adjustVolume] setStreamVolume : " + volume + " (6)");
            FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: " + volume + " (6)");
            // Retried only when the first read-back differs from the target.
            if (audioManager.getStreamVolume(3) != volume) {
                new Thread(new Runnable() {
                    public void run() {
                        int attempts = 0;

                        do {
                            audioManager.setStreamVolume(3, volume, 1);
                            ControllerListener.this.log("[adjustVolume] setStreamVolume : " + volume + " (7)");
                            FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: " + volume + " (7)");
                            ++attempts;
                            if (attempts >= 10) {
                                return;
                            }

                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e) {
                            }
                        } while (audioManager.getStreamVolume(3) != volume);

                    }
                }).start();
            }
        }

    }

    /**
     * Switches from the audio link to a BbDeviceController. A task on the handler stops this
     * class's audio, creates and starts the controller, and sends Config.deviceId if one is set.
     * Meanwhile the calling thread polls every 10 ms until the controller exists and InitCallback
     * reports ready, then waits 500 ms more. Called on the handler's own thread, it would wait for
     * its own queued task and never return.
     */
    void startDevice(final Hashtable<String, String> settings) {
        // Cleared first so the wait loop below cannot pass on an older controller.
        device = null;
        final InitCallback callback = new InitCallback(this);
        handler.post(new Runnable() {
            public void run() {
                // Records that audio was busy at the switch. stopAudio and close then leave
                // Config.endAudio uncalled, and onAutoConfigError later resets the device audio
                // once.
                if (Config.deviceBusy) {
                    ControllerListener.audioStopPending = true;
                }

                // With audioStopping set, stopAudio keeps currentMode as AUDIO and skips the OTA
                // notification.
                ControllerListener.audioStopping = true;
                ControllerListener.this.stopAudio();
                ControllerListener.audioStopping = false;
                // Set before the controller exists, so from this point requests route to device.
                ControllerListener.bbDeviceMode = true;
                ControllerListener.device = new BbDeviceController(ControllerListener.context, callback);
                ControllerListener.device.setHeadsetAudio(true);
                ControllerListener.device.start(settings);
                // An empty Config.deviceId sends nothing.
                if (!Config.deviceId.equals("")) {
                    ControllerListener.device.sendText(Config.deviceId);
                }

            }
        });

        // Block until the device controller has been created and reports ready
        while (device == null || !callback.ready) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues one command on the player after clearing the recorder's error count, any pending
     * acknowledgement request and the suspended flag, so a new request resumes a suspended
     * session. Returns the player's answer, which every caller reports as DEVICE_BUSY when false.
     */
    boolean sendCommand(DataCommand command) {
        audioRecorder.errorCount = 0;
        awaitingAck = false;
        cancelled = false;
        return audioPlayer.enqueue(command);
    }

    /**
     * Queues a status frame for cmd with sub-command byte 0.
     */
    void sendByte(byte cmd) {
        StatusCommand command = new StatusCommand(cmd, (byte) 0);
        audioPlayer.enqueue(command);
    }

    /**
     * Queues a status frame for cmd with sub-command -14. When that same value arrives in
     * handleStatusCommand, this side resends its current command.
     */
    void sendAck(byte cmd) {
        StatusCommand command = new StatusCommand(cmd, (byte) -14);
        audioPlayer.enqueue(command);
    }

    /**
     * Acts on a status frame by its signed sub-command byte. -16 asks for an acknowledgement, -14
     * for a resend, -15 answers the readiness query or rejects the command in flight, and -13
     * reports a timeout. -12 is ignored unless audio is busy, -11 and -10 report battery levels,
     * and any other value goes to the player with the same per-command follow-ups as -11. In hex
     * these are 0xF0, 0xF2, 0xF1, 0xF3, 0xF4, 0xF5 and 0xF6.
     */
    void handleStatusCommand(StatusCommand command) {
        // Any status settles an earlier request for acknowledgement.
        awaitingAck = false;
        // After suspend, every status is ignored until the next sendCommand clears cancelled.
        if (!cancelled) {
            // While audio is busy only -12 matters, and it resends the current command.
            if (Config.deviceBusy) {
                if (command.getSubCmd() == -12) {
                    audioPlayer.resendCurrent();
                }

            } else {
                if (command.getSubCmd() == -16) {
                    awaitingAck = true;
                } else if (command.getSubCmd() == -14) {
                    audioPlayer.resendCurrent();
                } else if (command.getSubCmd() == -15) {
                    // -15 with no cardState is taken as the answer to the readiness query: the
                    // placeholder 000000 is stored and the waiting thread is woken. compareBytes
                    // ranks 000000 below every startEmv threshold, so startEmv then uses its
                    // shortest audio frame.
                    if (cardState == null) {
                        audioPlayer.handleStatus(command);
                        cardState = ByteUtil.hexToBytes("000000");
                        synchronized (lock) {
                            lock.notify();
                        }
                    } else if (audioPlayer.getCurrentCmd() == command.getCmd()) {
                        this.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
                        audioPlayer.handleStatus(command);
                    }
                } else if (command.getSubCmd() == -13) {
                    this.onError(ErrorCode.TIMEOUT, "");
                    audioPlayer.handleStatus(command);
                } else if (command.getSubCmd() != -12) {
                    if (command.getSubCmd() == -11) {
                        // Low battery is reported, and then the frame is handled like a plain
                        // acceptance, including the follow-ups below.
                        this.onBatteryLow(BatteryLevel.LOW);
                        audioPlayer.handleStatus(command);
                        // Follow-ups by accepted command: 122, sent by checkCard, tells the
                        // listener a card is awaited; 126, sent by cancelCheckCard, reports a
                        // successful cancel; 104, sent by sendSecondaryBlock, sends the next CAPK
                        // block.
                        if (command.getCmd() == 122) {
                            this.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
                        } else if (command.getCmd() == 126) {
                            this.onReturnCancelCheckCardResult(true);
                        } else if (command.getCmd() == 104) {
                            // sendSecondaryBlock returns without sending once no bytes remain,
                            // which ends the CAPK transfer.
                            this.sendSecondaryBlock();
                        }
                    } else if (command.getSubCmd() == -10) {
                        // A critically low battery gets no per-command follow-up.
                        this.onBatteryLow(BatteryLevel.CRITICALLY_LOW);
                        audioPlayer.handleStatus(command);
                    } else {
                        audioPlayer.handleStatus(command);
                        if (command.getCmd() == 122) {
                            this.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
                        } else if (command.getCmd() == 126) {
                            this.onReturnCancelCheckCardResult(true);
                        } else if (command.getCmd() == 104) {
                            this.sendSecondaryBlock();
                        }
                    }
                }

            }
        }
    }

    /**
     * Sends the pending amount as command 4 from a worker thread after waitForDeviceReady, then
     * clears the pending fields so the amount is not sent twice. onRequestSetAmount calls it when
     * an amount is already stored; setAmountValues calls it when the device asked first.
     */
    void startPayment() {
        // headsetReceiver must be non-null here, since this method does not call
        // ensureHeadsetReceiver.
        if (!headsetReceiver.isHeadsetPlugged()) {
            this.onNoDeviceDetected();
        } else if (Config.deviceBusy) {
            this.onError(ErrorCode.DEVICE_BUSY, "");
        } else {
            (new Thread(new Runnable() {
                public void run() {
                    if (ControllerListener.this.waitForDeviceReady()) {
                        // The command is built before the fields are cleared, because
                        // buildAmountData reads them.
                        ControllerListener.this.sendCommand(new DataCommand((byte) 4, ControllerListener.this.buildAmountData()));
                        ControllerListener.amountText = "0";
                        ControllerListener.cashbackAmount = "0";
                        ControllerListener.transactionType = null;
                        ControllerListener.currencyCode = "";
                        ControllerListener.amountRequested = false;
                    }
                }
            })).start();
        }
    }

    // Encodes amount, cashback amount, currency code and the transaction type byte
    byte[] buildAmountData() {
        // Reads the shared fields into locals once; callers clear them only after this returns.
        String amount = amountText;
        String cashbackAmount = ControllerListener.cashbackAmount;
        String currency = currencyCode;
        TransactionType2 type = transactionType;
        int decimals;
        // The number of digits after the decimal point comes from the currency's exponent,
        // defaulting to 2 when the code is not in the table.
        if (CapkValidator.currencyExponents.containsKey(currency)) {
            decimals = CapkValidator.currencyExponents.get(currency);
        } else {
            decimals = 2;
        }

        String amountFraction = "";
        int amountDot = amount.indexOf(".");
        // Splits at the first '.', so "12.5" gives integer part "12" and fraction "5". Text
        // without a dot has an empty fraction.
        if (amountDot != -1) {
            amountFraction = amount.substring(amountDot + 1);
            amount = amount.substring(0, amountDot);
        }

        // Pads to 12 digits in all: with 2 decimals, "12" becomes "0000000012" and "5" becomes
        // "50". A fraction longer than the exponent is not cut here; the amount pattern in
        // setAmountValues and startEmv prevents one.
        while (amount.length() < 12 - decimals) {
            amount = "0" + amount;
        }

        while (amountFraction.length() < decimals) {
            amountFraction = amountFraction + "0";
        }

        // The 12 decimal digits are read as hex, so each digit pair becomes one BCD byte:
        // "000000001250" gives 00 00 00 00 12 50.
        byte[] amountBytes = ByteUtil.hexToBytes(amount + amountFraction);
        int cashbackDot = cashbackAmount.indexOf(".");
        String cashbackFraction = "";
        if (cashbackDot != -1) {
            cashbackFraction = cashbackAmount.substring(cashbackDot + 1);
            cashbackAmount = cashbackAmount.substring(0, cashbackDot);
        }

        // Cashback is padded the same way.
        while (cashbackAmount.length() < 12 - decimals) {
            cashbackAmount = "0" + cashbackAmount;
        }

        while (cashbackFraction.length() < decimals) {
            cashbackFraction = cashbackFraction + "0";
        }

        byte[] cashbackBytes = ByteUtil.hexToBytes(cashbackAmount + cashbackFraction);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The currency code was padded to four hex digits before it was stored, so it gives two
        // bytes.
        byte[] currencyBytes = ByteUtil.hexToBytes(currency);
        // Layout: 6 amount bytes, 6 cashback bytes, 2 currency bytes, then one type byte, which is
        // 4 here. SERVICES writes 8, CASHBACK 2, INQUIRY 6, TRANSFER 16, PAYMENT 18, REFUND 20 and
        // CASH 23.
        if (type == TransactionType2.GOODS) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(4);
        } else if (type == TransactionType2.SERVICES) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(8);
        } else if (type == TransactionType2.CASHBACK) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(2);
        } else if (type == TransactionType2.INQUIRY) {
            // An inquiry sends zero amount and zero cashback whatever was stored.
            stream.write(new byte[]{0, 0, 0, 0, 0, 0}, 0, 6);
            stream.write(new byte[]{0, 0, 0, 0, 0, 0}, 0, 6);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(6);
        } else if (type == TransactionType2.TRANSFER) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(16);
        } else if (type == TransactionType2.PAYMENT) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(18);
        } else if (type == TransactionType2.REFUND) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(20);
        } else if (type == TransactionType2.CASH) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(23);
        }

        // A null or unlisted type writes nothing, so the result is an empty array.
        return stream.toByteArray();
    }

    // Sends the next block of at most 240 bytes of pendingData
    void sendDataBlock(final Hashtable<String, Object> settings) {
        int length;
        // Length of the block at blockIndex: for 500 bytes, blocks 0 and 1 take 240, block 2 takes
        // 500 - 480 = 20, and block 3 gives -220.
        if (blockIndex * 240 + 240 > pendingData.length) {
            length = pendingData.length - blockIndex * 240;
        } else {
            length = 240;
        }

        // A length of zero or less means everything was sent, which ends the transfer. An empty
        // pendingData sends nothing.
        if (length <= 0) {
            return;
        }

        // The block is copied on the calling thread using blockIndex as it stands now; the worker
        // increments it later.
        final byte[] block = new byte[length];
        System.arraycopy(pendingData, blockIndex * 240, block, 0, length);
        (new Thread(new Runnable() {
            public void run() {
                if (ControllerListener.this.waitForDeviceReady()) {
                    // In bbDeviceMode the whole pendingData goes in one encryptDataWithSettings
                    // call, so block and blockIndex play no part.
                    if (ControllerListener.bbDeviceMode) {
                        if (settings != null) {
                            // The enum values are swapped for the device's values in the caller's
                            // own table, so the caller sees its table changed.
                            try {
                                if (settings.containsKey("encryptionMethod")) {
                                    settings.put("encryptionMethod", CapkValidator.encryptionMethodToValue((EncryptionMethod) settings.get("encryptionMethod")));
                                }

                                if (settings.containsKey("encryptionKeySource")) {
                                    settings.put("encryptionKeySource", CapkValidator.keySourceToValue((KeySource) settings.get("encryptionKeySource")));
                                }

                                if (settings.containsKey("encryptionPaddingMethod")) {
                                    settings.put("encryptionPaddingMethod", CapkValidator.encryptionPaddingToValue((EncryptionPadding) settings.get("encryptionPaddingMethod")));
                                }

                                if (settings.containsKey("keyUsage")) {
                                    settings.put("keyUsage", CapkValidator.keyUsageToValue((KeyUsage) settings.get("keyUsage")));
                                }

                                ControllerListener.device.encryptDataWithSettings(settings);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ControllerListener.this.onError(ErrorCode.INPUT_INVALID, "");
                            }
                        } else {
                            Hashtable data = new Hashtable<>();
                            // Without settings, the raw pendingData bytes go under "data".
                            data.put("data", ControllerListener.pendingData);
                            ControllerListener.device.encryptDataWithSettings(data);
                        }

                    } else {
                        // Audio frame: Config.messageType, the total block count, the 1-based
                        // block number, then the block. 500 bytes give a count of ceil(500 / 240)
                        // = 3 and block numbers 1, 2 and 3.
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        stream.write(Config.messageType);
                        stream.write((int) Math.ceil(ControllerListener.pendingData.length / 240.0D));
                        // Incrementing before writing makes the first number 1. It also leaves
                        // blockIndex on the next block for the call that notifyEncryptData makes
                        // when the device asks for more.
                        ++ControllerListener.blockIndex;
                        stream.write(ControllerListener.blockIndex);
                        stream.write(block, 0, block.length);
                        ControllerListener.session.reset();
                        if (!ControllerListener.this.sendCommand(new DataCommand((byte) 66, stream.toByteArray()))) {
                            ControllerListener.this.onError(ErrorCode.DEVICE_BUSY, "");
                        }

                    }
                }
            }
        })).start();
    }

    // Sends the next block of at most 240 bytes of capkData
    void sendSecondaryBlock() {
        // Same arithmetic as sendDataBlock, over capkData: a 250-byte CAPK goes as 240 bytes, then
        // 10.
        int length;
        if (blockIndex * 240 + 240 > capkData.length) {
            length = capkData.length - blockIndex * 240;
        } else {
            length = 240;
        }

        if (length <= 0) {
            return;
        }

        final byte[] block = new byte[length];
        System.arraycopy(capkData, blockIndex * 240, block, 0, length);
        (new Thread(new Runnable() {
            public void run() {
                if (ControllerListener.this.waitForDeviceReady()) {
                    if (ControllerListener.bbDeviceMode) {
                        // loadCapk's device path uses updateCAPK, so block sending is not offered
                        // to the device controller.
                        ControllerListener.this.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
                    } else {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        stream.write(Config.messageType);
                        // Same frame as sendDataBlock, sent as command 104. The next block follows
                        // when handleStatusCommand sees command 104 accepted.
                        stream.write((int) Math.ceil(ControllerListener.capkData.length / 240.0D));
                        ++ControllerListener.blockIndex;
                        stream.write(ControllerListener.blockIndex);
                        stream.write(block, 0, block.length);
                        ControllerListener.session.reset();
                        if (!ControllerListener.this.sendCommand(new DataCommand((byte) 104, stream.toByteArray()))) {
                            ControllerListener.this.onError(ErrorCode.DEVICE_BUSY, "");
                        }

                    }
                }
            }
        })).start();
    }

    /**
     * Sends commandList[chunkCount], the first phase of a batch. In audio mode it needs a plugged
     * headset and an idle Config.deviceBusy before any thread is started.
     */
    void sendCommands() {
        if (!bbDeviceMode) {
            ensureHeadsetReceiver();
            if (!headsetReceiver.isHeadsetPlugged()) {
                onNoDeviceDetected();
                return;
            } else if (Config.deviceBusy) {
                onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                return;
            }
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Runs on the new thread, so the readiness query can block without holding up the
                // caller.
                if (waitForDeviceReady() == false) {
                    return;
                }

                if (bbDeviceMode) {
                    // The device controller runs the whole table itself, so the per-command phases
                    // below apply only to the audio link.
                    device.exchangeApduBatch(commandTable);
                } else {
                    session.reset();
                    // Checked at send time; a non-hex command ends the batch with an error and no
                    // results callback.
                    if (!CapkValidator.isHexString(commandList[chunkCount])) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    byte[] data = ByteUtil.hexToBytes(commandList[chunkCount]);
                    // Frame: prefix, 0x21, 0xFF, 0x00, 0x00, a two-byte length, then the command
                    // bytes. A 10-byte command carries length 00 0A.
                    stream.write(Config.commandPrefix);
                    stream.write(0x21);
                    stream.write(0xff);
                    stream.write(0x00);
                    stream.write(0x00);
                    // Payload length, big-endian
                    stream.write((data.length >> 8) & 0xff);
                    stream.write(data.length & 0xff);
                    stream.write(data, 0, data.length);

                    // Wrapped as command 0x76.
                    boolean command1 = sendCommand(new DataCommand((byte) 0x76, stream.toByteArray()));
                    if (!command1) {
                        onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Second batch phase: sends one dataNames entry per call, with header byte 0x1B where the
     * first phase uses 0x21. When the batch is not set up, or every entry has been sent, it
     * reports the collected responses instead.
     */
    void sendNextCommand() {
        // With 2 entries, the third call finds chunkIndex 2 >= 2 and posts the results.
        if (commandTable == null || dataNames == null || chunkIndex >= dataNames.length) {
            notifyViposBatchApduResult(errorMessages);
            return;
        }
        if (!bbDeviceMode) {
            ensureHeadsetReceiver();
            if (!headsetReceiver.isHeadsetPlugged()) {
                onNoDeviceDetected();
                return;
            } else if (Config.deviceBusy) {
                onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                return;
            }
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (waitForDeviceReady() == false) {
                    return;
                }

                session.reset();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (!CapkValidator.isHexString(dataNames[chunkIndex])) {
                    onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
                byte[] data = ByteUtil.hexToBytes(dataNames[chunkIndex]);
                // Advanced before sending, so the next call, made from onBatchResponse, takes the
                // following entry.
                chunkIndex++;

                stream.write(Config.commandPrefix);
                stream.write(0x1b);
                stream.write(0xff);
                stream.write(0x00);
                stream.write(0x00);
                stream.write((data.length >> 8) & 0xff);
                stream.write(data.length & 0xff);
                stream.write(data, 0, data.length);

                boolean command = sendCommand(new DataCommand((byte) 0x76, stream.toByteArray()));
                if (!command) {
                    onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                }

            }
        });
        thread.start();
    }

    /**
     * Handles the response to a first-phase command: stores it under that command's key and sends
     * the next command. After the last command, a response ending in "9000" starts the dataNames
     * phase, and any other response ends the batch with the results gathered so far. With three
     * keys, the third response makes chunkCount 3 and takes the final branch.
     */
    void onCommandResponse(String response) {
        // Stored under the key of the command just answered, before chunkCount moves on.
        errorMessages.put(commandIds[chunkCount], response);
        chunkCount++;
        if (chunkCount < commandList.length) {
            sendCommands();
        }
        if (chunkCount >= commandList.length) {
            errorMessages.put(commandIds[chunkCount - 1], response);
            if (!response.endsWith("9000")) {
                notifyViposBatchApduResult(errorMessages);
                return;
            }
            sendNextCommand();

        }
    }

    /**
     * With dataNames set, a response to a data entry continues the batch if it ends in "9000" and
     * otherwise ends it with the results. Without dataNames, the response belongs to a single
     * exchange and goes straight to notifyViposApduResult.
     */
    void onBatchResponse(String response) {
        if (dataNames != null) {
            // Every data-entry response is stored under the key of the last first-phase command,
            // replacing the previous one, so only the latest remains.
            errorMessages.put(commandIds[chunkCount - 1], response);
            if (!response.endsWith("9000")) {
                notifyViposBatchApduResult(errorMessages);
                return;
            }
            sendNextCommand();
        } else {
            notifyViposApduResult(response);
        }
    }

    /**
     * Makes sure the device state is known before a request is sent. On first use it queues the
     * 0x50 query with payload prefix, 00, FA and blocks the calling thread on lock. It returns
     * true once cardState is set. A wake-up from onError(COMM_ERROR), which leaves cardState null,
     * or an interrupt makes it return false. Callers run it on worker threads.
     */
    boolean waitForDeviceReady() {
        if (cardState == null) {
            boolean command = sendCommand(new DataCommand((byte) 0x50, new byte[]{Config.commandPrefix, (byte) 0x00, (byte) 0xfa}));
            if (!command) {
                // A refused query fails the request at once, without waiting.
                onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                return false;
            }
            // Blocks until setDeviceData delivers the device's answer
            synchronized (ControllerListener.lock) {
                try {
                    // Checked again inside the lock, because the answer may have arrived after the
                    // send. The notifiers also take the lock, so no notify can slip in between
                    // this test and wait.
                    if (cardState == null) {
                        ControllerListener.lock.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        return !(cardState == null);
    }

    /**
     * Sends command 0x08 with the prefix as its payload, the same frame getDeviceInfo sends.
     * Returns false only when no headset is plugged; true means the worker was started, not that
     * the send succeeded.
     */
    boolean cancelCheckCard2() {
        if (!headsetReceiver.isHeadsetPlugged()) {
            onNoDeviceDetected();
            return false;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (waitForDeviceReady() == false) {
                    return;
                }

                // A stop recorded during startDevice ends busy audio here instead of sending.
                if (audioStopPending) {
                    if (Config.deviceBusy) {
                        audioPlayer.clearCurrent();
                        Config.endAudio();
                    }
                    return;
                }

                session.reset();
                boolean command = sendCommand(new DataCommand((byte) 0x08, new byte[]{Config.commandPrefix}));
                if (!command) {
                    onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                }
            }
        });
        thread.start();
        return true;
    }

    /**
     * Sends command 0x4A with the prefix followed by data as given. Waiting and queuing failures
     * come back as callbacks, not in the return value.
     */
    boolean sendData(final byte[] data) {
        if (!headsetReceiver.isHeadsetPlugged()) {
            onNoDeviceDetected();
            return false;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (waitForDeviceReady() == false) {
                    return;
                }

                if (audioStopPending) {
                    if (Config.deviceBusy) {
                        audioPlayer.clearCurrent();
                        Config.endAudio();
                    }
                    return;
                }

                session.reset();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(Config.commandPrefix);
                stream.write(data, 0, data.length);

                boolean command = sendCommand(new DataCommand((byte) 0x4a, stream.toByteArray()));
                if (!command) {
                    onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                }
            }
        });
        thread.start();
        return true;
    }

    /**
     * Stores the device's state bytes, re-applies Config settings, and wakes one thread blocked in
     * waitForDeviceReady or isDeviceHere.
     */
    void setDeviceData(byte[] deviceData) {
        ControllerListener.cardState = deviceData;
        updateSettings(false);
        synchronized (ControllerListener.lock) {
            ControllerListener.lock.notify();
        }
    }

    /**
     * Passes one incoming packet to the parser. Packets are dropped after suspend, and a 0x4E
     * packet is dropped while the player's current command is not -1. A packet for a different
     * command than the parser last saw, or an empty packet, first clears the player's current
     * command.
     */
    void sendApdu(DataCommand command) {
        if (cancelled) {
            return;
        }

        if (command.getCmd() == 0x4e && audioPlayer.getCurrentCmd() != -1) {
            return;
        }

        if (session.getLastCommand() != command.getCmd() || command.getLength() == 0) {
            audioPlayer.clearCurrent();
        }

        session.handlePacket(command);
    }

    /**
     * handleStatusCommand calls this with SWIPE_OR_INSERT when the device accepts command 122.
     */
    void onWaitingForCard(final BaseController.CheckCardMode checkCardMode) {
        FileLogger.logToFile("[EmvSwipe] [onWaitingForCard] checkCardMode : " + checkCardMode);
        handler.post(new Runnable() {
            public void run() {
                listener.onWaitingForCard(checkCardMode);
            }
        });
    }

    void onOnlineProcessDataDetected() {
        FileLogger.logToFile("[EmvSwipe] [onOnlineProcessDataDetected]");
        handler.post(new Runnable() {
            public void run() {
                listener.onOnlineProcessDataDetected();
            }
        });
    }

    void onBatchDataDetected() {
        FileLogger.logToFile("[EmvSwipe] [onBatchDataDetected]");
        handler.post(new Runnable() {
            public void run() {
                listener.onBatchDataDetected();
            }
        });
    }

    void onReversalDataDetected() {
        FileLogger.logToFile("[EmvSwipe] [onReversalDataDetected]");
        handler.post(new Runnable() {
            public void run() {
                listener.onReversalDataDetected();
            }
        });
    }

    /**
     * Goes through notifyCheckCardResult with no data, so the same log line is written twice.
     */
    void onCheckCardStatus(final BaseController.CardStatus status) {
        FileLogger.logToFile("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + status);
        notifyCheckCardResult(status, null);
    }

    void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnEncryptPinResult] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnEncryptPinResult(isSuccess, data);
            }
        });
    }

    void onReturnEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> resultTable) {
        FileLogger.logToFile("[EmvSwipe] [onReturnEncryptDataResult] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnEncryptDataResult(isSuccess, resultTable);
            }
        });
    }

    /**
     * The data table may be null, as it is when onCheckCardStatus calls this.
     */
    void notifyCheckCardResult(final BaseController.CardStatus status, final Hashtable<String, String> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + status);
        handler.post(new Runnable() {
            public void run() {
                listener.notifyCheckCardResult(status, data);
            }
        });
    }

    void onReturnCancelCheckCardResult(final boolean isSuccess) {
        FileLogger.logToFile("[EmvSwipe] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnCancelCheckCardResult(isSuccess);
            }
        });
    }

    /**
     * Reports the start result with an empty KSN by way of notifyStartEmvResultKsn.
     */
    void notifyStartEmvResult(BaseController.EmvStartResult result) {
        FileLogger.logToFile("[EmvSwipe] [onReturnStartEmvResult] result : " + result);
        notifyStartEmvResultKsn(result, "");
    }

    void notifyStartEmvResultKsn(final BaseController.EmvStartResult result, final String ksn) {
        FileLogger.logToFile("[EmvSwipe] [onReturnStartEmvResult] result : " + result);
        handler.post(new Runnable() {
            public void run() {
                listener.notifyStartEmvResult(result, ksn);
            }
        });
    }

    void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoTable) {
        FileLogger.logToFile("[EmvSwipe] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);
        // While Config.deviceBusy is set, the device info is swallowed and the listener is not called.
        // The current audio command is cleared and the busy state is reset instead.
        if (Config.deviceBusy) {
            audioPlayer.clearCurrent();
            Config.resetAfterDeviceInfo(true);
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDeviceInfo(deviceInfoTable);
            }
        });
    }

    void onReturnCAPKList(final List<CapkInfo> capkList) {
        FileLogger.logToFile("[EmvSwipe] [onReturnCAPKList] capkList : " + capkList);
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnCAPKList(capkList);
            }
        });
    }

    void notifyCapkDetail(final CapkInfo capkInfo) {
        FileLogger.logToFile("[EmvSwipe] [onReturnCAPKDetail] capk : " + capkInfo);
        handler.post(new Runnable() {
            public void run() {
                listener.notifyCapkDetail(capkInfo);
            }
        });
    }

    void onReturnCAPKLocation(final String location) {
        FileLogger.logToFile("[EmvSwipe] [onReturnCAPKLocation] location : " + location);
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnCAPKLocation(location);
            }
        });
    }

    void onReturnUpdateCAPKResult(final boolean isSuccess) {
        FileLogger.logToFile("[EmvSwipe] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnUpdateCAPKResult(isSuccess);
            }
        });
    }

    void onReturnEmvReportList(final Hashtable<String, String> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnEmvReportList]");
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnEmvReportList(data);
            }
        });
    }

    void onReturnEmvReport(final String report) {
        FileLogger.logToFile("[EmvSwipe] [onReturnEmvReport]");
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnEmvReport(report);
            }
        });
    }

    void notifyTransactionResult(final BaseController.TransactionResult result, final Hashtable<String, String> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnTransactionResult] transResult : " + result);
        handler.post(new Runnable() {
            public void run() {
                listener.notifyTransactionResult(result, data);
            }
        });
    }

    void onReturnBatchData(final String tlv) {
        FileLogger.logToFile("[EmvSwipe] [onReturnBatchData]");
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnBatchData(tlv);
            }
        });
    }

    void notifyTransactionLog(final String tlv) {
        FileLogger.logToFile("[EmvSwipe] [onReturnTransactionLog]");
        handler.post(new Runnable() {
            public void run() {
                listener.notifyTransactionLog(tlv);
            }
        });
    }

    void onReturnReversalData(final String tlv) {
        FileLogger.logToFile("[EmvSwipe] [onReturnReversalData]");
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnReversalData(tlv);
            }
        });
    }

    void onReturnPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {
        FileLogger.logToFile("[EmvSwipe] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", atr : " + atr + ", atrLength : " + atrLength);
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
            }
        });
    }

    void onReturnPowerOffIccResult(final boolean isSuccess) {
        FileLogger.logToFile("[EmvSwipe] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnPowerOffIccResult(isSuccess);
            }
        });
    }

    void notifyApduResult(final boolean isSuccess, final String apdu, final int apduLength) {
        FileLogger.logToFile("[EmvSwipe] [onReturnApduResult] isSuccess : " + isSuccess + ", apdu : " + apdu + ", apduLength : " + apduLength);
        handler.post(new Runnable() {
            public void run() {
                listener.notifyApduResult(isSuccess, apdu, apduLength);
            }
        });
    }

    void notifyApduResultPkcs7(final boolean isSuccess, final String apdu) {
        FileLogger.logToFile("[EmvSwipe] [onReturnApduResultWithPkcs7Padding] isSuccess : " + isSuccess + ", apdu : " + apdu);
        handler.post(new Runnable() {
            public void run() {
                listener.notifyApduResultPkcs7(isSuccess, apdu);
            }
        });
    }

    void notifyViposApduResult(final String apdu) {
        FileLogger.logToFile("[EmvSwipe] [onReturnViposExchangeApduResult] apdu : " + apdu);
        handler.post(new Runnable() {
            public void run() {
                listener.notifyViposApduResult(apdu);
            }
        });
    }

    void notifyViposBatchApduResult(final Hashtable<Integer, String> errorCodeResponse) {
        FileLogger.logToFile("[EmvSwipe] [onReturnViposBatchExchangeApduResult] data : " + errorCodeResponse);
        handler.post(new Runnable() {
            public void run() {
                listener.notifyViposBatchApduResult(errorCodeResponse);
            }
        });
    }

    void notifyEmvCardBalance(final boolean success, final String balance) {
        FileLogger.logToFile("[EmvSwipe] [onReturnEmvCardBalance] isSuccess : " + success);
        handler.post(new Runnable() {
            public void run() {
                listener.notifyEmvCardBalance(success, balance);
            }
        });
    }

    /**
     * Delivery depends on headsetRegistered: when false the TLV is passed through, and when true
     * it is reduced to the card number.
     */
    void onReturnEmvCardDataResult(final boolean success, final String tlv) {
        FileLogger.logToFile("[EmvSwipe] [onReturnEmvCardDataResult] isSuccess : " + success);
        if (!headsetRegistered) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onReturnEmvCardDataResult(success, tlv);
                }
            });
        } else {
            // Only the card number is wanted: take the masked PAN and strip its trailing padding
            handler.post(new Runnable() {
                public void run() {
                    if (!success) {
                        listener.onReturnEmvCardNumber(false, "");
                    } else {
                        // decodeTlv runs on the handler's thread, inside the posted task.
                        Hashtable<String, String> tags = decodeTlv(tlv);
                        String cardNumber = tags.get("maskedPAN");
                        // A TLV without maskedPAN is reported as a failure with an empty number.
                        if (cardNumber == null) {
                            listener.onReturnEmvCardNumber(false, "");
                            return;
                        }
                        // Both cases of f become X, and trailing X characters are dropped:
                        // "123456FFFFFF7890F" gives "123456XXXXXX7890".
                        cardNumber = cardNumber.replaceAll("f", "X").replaceAll("F", "X");
                        while (cardNumber.endsWith("X")) {
                            cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
                        }
                        listener.onReturnEmvCardNumber(true, cardNumber);
                    }
                }
            });
        }
    }

    void onReturnEmvCardNumber(final boolean isSuccess, final String cardNumber) {
        FileLogger.logToFile("[EmvSwipe] [onReturnEmvCardNumber] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnEmvCardNumber(isSuccess, cardNumber);
            }
        });
    }

    void notifyEmvLoadLogs(final String[] log) {
        FileLogger.logToFile("[EmvSwipe] [onReturnEmvLoadLog] loadLogs : " + (log == null ? "null" : String.valueOf(log.length)));
        handler.post(new Runnable() {
            public void run() {
                listener.notifyEmvLoadLogs(log);
            }
        });
    }

    void notifyEmvTransactionLogs(final String[] log) {
        FileLogger.logToFile("[EmvSwipe] [onReturnEmvTransactionLog] transactionLogs : " + (log == null ? "null" : String.valueOf(log.length)));
        handler.post(new Runnable() {
            public void run() {
                listener.notifyEmvTransactionLogs(log);
            }
        });
    }

    /**
     * Only logged; the listener is not called. The same holds for the power-off, NFC data and
     * Felica results below.
     */
    void notifyPowerOnNfc(boolean isSuccess, String atr, int atrLen) {
        FileLogger.logToFile("[EmvSwipe] [onReturnPowerOnNfcResult] isSuccess : " + isSuccess + ", response : " + atr + ", responseLength : " + atrLen);
    }

    void notifyPowerOffNfc(boolean isSuccess) {
        FileLogger.logToFile("[EmvSwipe] [onReturnPowerOffNfcResult] isSuccess : " + isSuccess);
    }

    void notifyNfcDataResult(BaseController.NfcStatus status, String data, int length) {
        FileLogger.logToFile("[EmvSwipe] [onReturnNfcDataResult] nfcDataExchangeStatus : " + status + ", dataLength : " + length);
    }

    void onReturnNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> decodeData) {
        FileLogger.logToFile("[EmvSwipe] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnNfcDataExchangeResult(isSuccess, decodeData);
            }
        });
    }

    void onReturnNfcDetectCardResult(final BaseController.NfcDetectCardResult nfcDetectCardResult, final Hashtable<String, Object> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(nfcDetectCardResult, data);
            }
        });
    }

    void onReturnFelicaCardDataResult(BaseController.NfcStatus nfcDataExchangeStatus, String result) {
        FileLogger.logToFile("[EmvSwipe] [onReturnFelicaCardDataResult] nfcDataExchangeStatus : " + nfcDataExchangeStatus);
    }

    void onReturnKsn(final Hashtable<String, String> ksnTable) {
        FileLogger.logToFile("[EmvSwipe] [onReturnKsn]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnKsn(ksnTable);
            }
        });
    }

    void onReturnUpdateTerminalSettingResult(final BaseController.DeviceException terminalSettingStatus) {
        FileLogger.logToFile("[EmvSwipe] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
            }
        });
    }

    void onReturnReadTerminalSettingValue(final BaseController.DeviceException terminalSettingStatus, final String value) {
        FileLogger.logToFile("[EmvSwipe] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus + ", value : " + value);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadTerminalSettingValue(terminalSettingStatus, value);
            }
        });
    }

    void onReturnReadTerminalSettingResult(final Hashtable<String, Object> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnReadTerminalSettingResult] data : " + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadTerminalSettingResult(data);
            }
        });
    }

    void onReturnUpdateAIDResult(final Hashtable<String, BaseController.DeviceException> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnUpdateAIDResult] data : " + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateAIDResult(data);
            }
        });
    }

    void onReturnReadAIDResult(final Hashtable<String, Object> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnReadAIDResult] data : " + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadAIDResult(data);
            }
        });
    }

    void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Delivered only when the listener implements EmvSwipeControllerListener;
                // otherwise the result is dropped.
                if (listener instanceof EmvSwipeController.EmvSwipeControllerListener)
                    ((EmvSwipeController.EmvSwipeControllerListener) listener).onReturnInjectMasterKeyResult(isSuccess, data);
            }
        });
    }

    void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnKeyExchangeResult] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same rule as the master-key result: only an EmvSwipeControllerListener hears it.
                if (listener instanceof EmvSwipeController.EmvSwipeControllerListener)
                    ((EmvSwipeController.EmvSwipeControllerListener) listener).onReturnKeyExchangeResult(isSuccess, data);
            }
        });
    }

    void onReturnIntegrityCheckResult(final boolean isSuccess) {
        FileLogger.logToFile("[EmvSwipe] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same listener-type rule as the two results above.
                if (listener instanceof EmvSwipeController.EmvSwipeControllerListener)
                    ((EmvSwipeController.EmvSwipeControllerListener) listener).onReturnIntegrityCheckResult(isSuccess);
            }
        });
    }

    void onRequestSelectApplication(final ArrayList<String> appList) {
        FileLogger.logToFile("[EmvSwipe] [onRequestSelectApplication] appList : " + appList);
        // Stored before posting, so selectApplication can check an index even before the listener
        // has run.
        applicationCount = appList.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSelectApplication(appList);
            }
        });
    }

    void onRequestSetAmount() {
        FileLogger.logToFile("[EmvSwipe] [onRequestSetAmount]");
        // A pending amount is sent at once and the listener is not asked. Otherwise, on the audio
        // link, amountRequested makes the next setAmountValues send the amount immediately.
        if (transactionType != null) {
            startPayment();
        } else {
            if (bbDeviceMode == false)
                amountRequested = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestSetAmount();
                }
            });
        }
    }

    void onRequestPinEntry() {
        FileLogger.logToFile("[EmvSwipe] [onRequestPinEntry]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry();
            }
        });
    }

    void onRequestVerifyId(final String tlv) {
        FileLogger.logToFile("[EmvSwipe] [onRequestVerifyID]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestVerifyId(tlv);
            }
        });
    }

    void onRequestCheckServerConnectivity() {
        FileLogger.logToFile("[EmvSwipe] [onRequestCheckServerConnectivity]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestCheckServerConnectivity();
            }
        });
    }

    void onRequestOnlineProcess(final String tlv) {
        FileLogger.logToFile("[EmvSwipe] [onRequestOnlineProcess]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.log("onRequestOnlineProcess");
                listener.onRequestOnlineProcess(tlv);
            }
        });
    }

    void onRequestTerminalTime() {
        FileLogger.logToFile("[EmvSwipe] [onRequestTerminalTime]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTerminalTime();
            }
        });
    }

    void onRequestDisplayText(final BaseController.DisplayText displayText) {
        FileLogger.logToFile("[EmvSwipe] [onRequestDisplayText] displayText : " + displayText);
        if (displayText == BaseController.DisplayText.ENTER_AMOUNT
                || displayText == BaseController.DisplayText.ENTER_PIN) {
            // Amount and PIN prompts are not forwarded to the listener
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestDisplayText(displayText);
                }
            });
        }
    }

    void onRequestClearDisplay() {
        FileLogger.logToFile("[EmvSwipe] [onRequestClearDisplay]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestClearDisplay();
            }
        });
    }

    void onRequestReferProcess(final String pan) {
        FileLogger.logToFile("[EmvSwipe] [onRequestReferProcess]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestReferProcess(pan);
            }
        });
    }

    void onRequestAdviceProcess(final String resultTable) {
        FileLogger.logToFile("[EmvSwipe] [onRequestAdviceProcess]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestAdviceProcess(resultTable);
            }
        });
    }

    void onRequestFinalConfirm() {
        FileLogger.logToFile("[EmvSwipe] [onRequestFinalConfirm]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }
        });
    }

    void onAutoConfigProgressUpdate(final double percentage) {
        FileLogger.logToFile("[EmvSwipe] [onAutoConfigProgressUpdate] percentage : " + percentage);
        // Kept only on the audio link; the device controller path leaves audioLevel unchanged.
        if (bbDeviceMode == false)
            audioLevel = percentage;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAutoConfigProgressUpdate(percentage);
            }
        });
    }

    void onAutoConfigCompleted(final boolean isDefaultSettings, final String autoConfigSettings) {
        FileLogger.logToFile("[EmvSwipe] [onAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
            }
        });
    }

    void onAutoConfigError(final BaseController.AutoConfigError autoConfigError) {
        FileLogger.logToFile("[EmvSwipe] [onAutoConfigError] autoConfigError : " + autoConfigError);
        // A stop recorded during startDevice turns the first auto-config error into an audio reset
        // on device and clears the record, and the listener hears nothing of that error. device
        // must be set by then.
        if (audioStopPending) {
            audioStopPending = false;
            device.resetAudio();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAutoConfigError(autoConfigError);
                }
            });
        }
    }

    void onBatteryLow(final BaseController.BatteryLevel batteryStatus) {
        FileLogger.logToFile("[EmvSwipe] [onBatteryLow] batteryStatus : " + batteryStatus);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }
        });
    }

    void onNoDeviceDetected() {
        FileLogger.logToFile("[EmvSwipe] [onNoDeviceDetected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoDeviceDetected();
            }
        });
    }

    void onDevicePlugged() {
        FileLogger.logToFile("[EmvSwipe] [onDevicePlugged]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDevicePlugged();
            }
        });
    }

    void onDeviceUnplugged() {
        FileLogger.logToFile("[EmvSwipe] [onDeviceUnplugged]");
        // The OTA controller is told of the disconnect, and any Throwable from it is ignored.
        if (BaseController.otaEnabled) {
            try{BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");}catch (Throwable ignored){}
        }
        // Drops the command in flight.
        audioPlayer.clearCurrent();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceUnplugged();
            }
        });
    }

    void onDeviceHere(final boolean isHere) {
        FileLogger.logToFile("[EmvSwipe] [onDeviceHere] isHere : " + isHere);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceHere(isHere);
            }
        });
    }

    /**
     * Reports an error to the listener after some side effects. COMM_ERROR also drops the command
     * in flight and wakes one thread blocked on lock; with cardState still null,
     * waitForDeviceReady then returns false. When OTA is enabled, several codes are also passed to
     * the OTA controller with a message chosen per code.
     */
    void onError(final BaseController.ErrorCode errorState, final String errorMessage) {
        FileLogger.logToFile("[EmvSwipe] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
        if (errorState == BaseController.ErrorCode.COMM_ERROR) {
            audioPlayer.clearCurrent();
            synchronized (lock) {
                lock.notify();
            }
        }
        // COMM_ERROR, CRC_ERROR, DEVICE_BUSY, INPUT_INVALID and UNKNOWN go with an empty message,
        // while CMD_NOT_AVAILABLE and TIMEOUT below carry their own texts.
        if (BaseController.otaEnabled && (errorState == BaseController.ErrorCode.COMM_ERROR ||
                errorState == BaseController.ErrorCode.CRC_ERROR ||
                errorState == BaseController.ErrorCode.DEVICE_BUSY ||
                errorState == BaseController.ErrorCode.INPUT_INVALID ||
                errorState == BaseController.ErrorCode.UNKNOWN)) {
            try{BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");}catch (Throwable ignored){}
        }
        if (errorState == BaseController.ErrorCode.CMD_NOT_AVAILABLE) {
            if (BaseController.otaEnabled) {
                try{BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");}catch (Throwable ignored){}
            }
        }
        if (errorState == BaseController.ErrorCode.TIMEOUT) {
            if (BaseController.otaEnabled) {
                try{BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");}catch (Throwable ignored){}
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorState, errorMessage);
            }
        });
    }

    void onPowerDown() {
        FileLogger.logToFile("[EmvSwipe] [onPowerDown]");
        // A pending shutdown consumes this event: the flag is cleared and the listener is not
        // told. The same holds for the three events below.
        if (Config.shutdownPending) {
            Config.setShutdownPending(false);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPowerDown();
                }
            });
        }
    }

    void onPowerButtonPressed() {
        FileLogger.logToFile("[EmvSwipe] [onPowerButtonPressed]");
        if (Config.shutdownPending) {
            Config.setShutdownPending(false);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPowerButtonPressed();
                }
            });
        }
    }

    void onDeviceReset() {
        FileLogger.logToFile("[EmvSwipe] [onDeviceReset]");
        if (Config.shutdownPending) {
            Config.setShutdownPending(false);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceReset();
                }
            });
        }
    }

    void onEnterStandbyMode() {
        FileLogger.logToFile("[EmvSwipe] [onEnterStandbyMode]");
        if (Config.shutdownPending) {
            Config.setShutdownPending(false);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEnterStandbyMode();
                }
            });
        }
    }

    void onUsbConnected() {
        FileLogger.logToFile("[EmvSwipe] [onUsbConnected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUsbConnected();
            }
        });
    }

    void onUsbDisconnected() {
        FileLogger.logToFile("[EmvSwipe] [onUsbDisconnected]");
        if (BaseController.otaEnabled) {
            try{BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");}catch (Throwable ignored){}
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUsbDisconnected();
            }
        });
    }

    void onSessionInitialized() {
        FileLogger.logToFile("[EmvSwipe] [onSessionInitialized]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }
        });
    }

    void onSessionError(final BaseController.SessionError sessionError, final String errorMessage) {
        FileLogger.logToFile("[EmvSwipe] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(sessionError, errorMessage);
            }
        });
    }

    void onReturnVasResult(final BaseController.VasResult vasResult, final Hashtable<String, Object> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnVasResult] result : " + vasResult + ", data : " + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnVasResult(vasResult, data);
            }
        });
    }

    void onRequestStartEmv() {
        FileLogger.logToFile("[EmvSwipe] [onRequestStartEmv]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStartEmv();
            }
        });
    }

    /**
     * On the audio link this checks Config.shutdownPending, not Config.deviceBusy, before
     * starting; getCAPKList and getCAPKDetail do the same.
     */
    void getDeviceInfo() {
        if (getCurrentMode() == BaseController.ConnectionState.NONE) {
            onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (bbDeviceMode == false) {
            ensureHeadsetReceiver();
            if (headsetReceiver.isHeadsetPlugged() == false) {
                onNoDeviceDetected();
                return;
            }
            if (Config.shutdownPending) {
                onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (waitForDeviceReady() == false) {
                    return;
                }
                if (bbDeviceMode) {
                    device.getDeviceInfo();
                } else {
                    session.reset();
                    // Audio frame: command byte 0x08, then a single payload byte,
                    // Config.commandPrefix. A false return from sendCommand is reported as
                    // DEVICE_BUSY.
                    if (sendCommand(new DataCommand((byte) 0x08, new byte[]{Config.commandPrefix})) == false) {
                        onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                    }
                }
            }
        }).start();
    }

    void getCAPKList() {
        if (getCurrentMode() == BaseController.ConnectionState.NONE) {
            onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (bbDeviceMode == false) {
            ensureHeadsetReceiver();
            if (headsetReceiver.isHeadsetPlugged() == false) {
                onNoDeviceDetected();
                return;
            }
            if (Config.shutdownPending) {
                onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (waitForDeviceReady() == false) {
                    return;
                }
                if (bbDeviceMode) {
                    device.getCAPKList();
                } else {
                    session.reset();
                    // Command 0x60 carries only the prefix.
                    if (sendCommand(new DataCommand((byte) 0x60, new byte[]{Config.commandPrefix})) == false) {
                        onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                    }
                }
            }
        }).start();
    }

    void getCAPKDetail(final String location) {
        if (getCurrentMode() == BaseController.ConnectionState.NONE) {
            onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (bbDeviceMode == false) {
            ensureHeadsetReceiver();
            if (headsetReceiver.isHeadsetPlugged() == false) {
                onNoDeviceDetected();
                return;
            }
            if (Config.shutdownPending) {
                onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (waitForDeviceReady() == false) {
                    return;
                }
                if (bbDeviceMode) {
                    device.getCAPKDetail(location);
                } else {
                    // The location is checked twice, once alone and once as a one-entry table,
                    // before framing.
                    if (CapkValidator.isValidLocation(location) == false) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    Hashtable<String, String> locationData = new Hashtable<String, String>();
                    locationData.put("location", location);
                    if (CapkValidator.validateLocationTable(locationData) == false) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid CAPK location");
                        return;
                    }
                    String paddedLocation = location;
                    // Odd-length hex gets a leading zero so it fills whole bytes: "3" becomes
                    // "03".
                    if (paddedLocation.length() % 2 != 0) {
                        paddedLocation = "0" + paddedLocation;
                    }
                    // TLV with tag DF824A holding the CAPK location
                    String tag = "DF824A" + TlvParser.encodeLength(paddedLocation.length() / 2) + paddedLocation;
                    ByteArrayOutputStream cmdBytes = new ByteArrayOutputStream();
                    cmdBytes.write(Config.commandPrefix);
                    // The hex text is twice as long as its bytes, so this writes every byte of the
                    // converted TLV.
                    cmdBytes.write(ByteUtil.hexToBytes(tag), 0, tag.length()/2);
                    session.reset();
                    // Sent as command 0x64.
                    if (sendCommand(new DataCommand((byte) 0x64, cmdBytes.toByteArray())) == false) {
                        onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                    }
                }
            }
        }).start();
    }

	void findCAPKLocation(final Hashtable<String, String> params) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}

			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				if (bbDeviceMode) {
					device.findCAPKLocation(params);
				} else {
					// Absent rid or index is an input error only on the audio link; the device
					// path receives params unchecked.
					String rid = params.get("rid");
					String index = params.get("index");

					if (rid == null || index == null) {
						onError(BaseController.ErrorCode.INPUT_INVALID, "");
						return;
					} else if (!CapkValidator.isValidCapkLocationInput(params)) {
						onError(BaseController.ErrorCode.INPUT_INVALID,
								"Invalid input");
						return;
					} else {
						if (index.length() % 2 != 0) {
							index = "0" + index;
						}
						// The index becomes a 9F22 TLV and the rid a DF824B TLV, each padded to
						// whole bytes, and they are sent in that order as command 102.
						index = "9F22" + TlvParser.encodeLength(index.length() / 2)
								+ index;

						if (rid.length() % 2 != 0) {
							rid = "0" + rid;
						}
						rid = "DF824B" + TlvParser.encodeLength(rid.length() / 2)
								+ rid;

						String tlv = index + rid;

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write(Config.commandPrefix);
						baos.write(
								ByteUtil.hexToBytes(tlv), 0,
								tlv.length() / 2);

						session.reset();
						if (!sendCommand(new DataCommand(
								(byte) 102,
								baos.toByteArray()))) {
							onError(BaseController.ErrorCode.DEVICE_BUSY, "");
							return;
						}
					}
				}
			}
		}).start();
	}

	void loadCapk(final CapkInfo capk) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}

			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				if (bbDeviceMode) {
					device.updateCAPK(CapkValidator.toDeviceCapk(capk));
				} else {
					// A CAPK must pass a format check and a checksum check; the checksum is
					// recomputed from its fields and compared ignoring case.
					if (!CapkValidator.isValidCapk(capk)) {
						onError(
								BaseController.ErrorCode.INPUT_INVALID,
								"Invalid input. CAPK format error");
						return;
					} else if (!CapkValidator.computeCapkChecksum(capk)
							.equalsIgnoreCase(capk.checksum)) {
						onError(
								BaseController.ErrorCode.INPUT_INVALID,
								"Invalid input. CAPK checksum error");
						return;
					} else {
						// Each field is appended as tag + length + zero-padded hex value
						String tlv = capk.location;
						if (tlv.length() % 2 != 0) {
							tlv = "0" + tlv;
						}
						// Field order: location DF824A, rid DF824B, index 9F22, exponent DF824D,
						// size DF8250, modulus DF824E, checksum DF824F.
						tlv = "DF824A" + TlvParser.encodeLength(tlv.length() / 2)
								+ tlv;

						String tmp = capk.rid;
						if (tmp.length() % 2 != 0) {
							tmp = "0" + tmp;
						}
						tmp = "DF824B" + TlvParser.encodeLength(tmp.length() / 2)
								+ tmp;
						tlv += tmp;

						tmp = capk.index;
						if (tmp.length() % 2 != 0) {
							tmp = "0" + tmp;
						}
						tmp = "9F22" + TlvParser.encodeLength(tmp.length() / 2) + tmp;
						tlv += tmp;

						tmp = capk.exponent;
						if (tmp.length() % 2 != 0) {
							tmp = "0" + tmp;
						}
						tmp = "DF824D" + TlvParser.encodeLength(tmp.length() / 2)
								+ tmp;
						tlv += tmp;

						tmp = capk.size;
						if (tmp.length() % 2 != 0) {
							tmp = "0" + tmp;
						}
						tmp = "DF8250" + TlvParser.encodeLength(tmp.length() / 2)
								+ tmp;
						tlv += tmp;

						tmp = capk.modulus;
						if (tmp.length() % 2 != 0) {
							tmp = "0" + tmp;
						}
						tmp = "DF824E" + TlvParser.encodeLength(tmp.length() / 2)
								+ tmp;
						tlv += tmp;

						tmp = capk.checksum;
						if (tmp.length() % 2 != 0) {
							tmp = "0" + tmp;
						}
						tmp = "DF824F" + TlvParser.encodeLength(tmp.length() / 2)
								+ tmp;
						tlv += tmp;

						if (!CapkValidator.isHexString(tlv)) {
							onError(BaseController.ErrorCode.INPUT_INVALID,
									"Invalid HEX string");
							return;
						}

						// Transfer state is set on this worker thread. Later blocks are sent from
						// handleStatusCommand as each 104 frame is accepted.
						capkData = ByteUtil.hexToBytes(tlv);
						blockIndex = 0;
						// sendSecondaryBlock starts yet another thread, which waits for readiness
						// again before sending.
						sendSecondaryBlock();
					}
				}
			}
		}).start();
	}

	void getEmvReportList() {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}

			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				if (bbDeviceMode) {
					device.getEmvReportList();
				} else {
					// Command 106 with only the prefix.
					byte[] tagData = new byte[1];
					tagData[0] = Config.commandPrefix;

					session.reset();
					if (!sendCommand(new DataCommand(
							(byte) 106, tagData))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
						return;
					}
				}
			}
		}).start();
	}

	void getEmvReport(final String tags) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}

			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				if (bbDeviceMode) {
					device.getEmvReport(tags);
				} else {
					if (!CapkValidator.isHexString(tags)) {
						onError(BaseController.ErrorCode.INPUT_INVALID,
								"");
						return;
					} else {
						String tmp = tags;
						if (tmp.length() % 2 != 0) {
							tmp = "0" + tmp;
						}
						// The requested tags go as one DF24 TLV, padded to whole bytes, in command
						// 108.
						tmp = "DF24" + TlvParser.encodeLength(tmp.length() / 2) + tmp;

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write(Config.commandPrefix);
						baos.write(
								ByteUtil.hexToBytes(tmp), 0,
								tmp.length() / 2);

						session.reset();
						if (!sendCommand(new DataCommand(
								(byte) 108,
								baos.toByteArray()))) {
							onError(BaseController.ErrorCode.DEVICE_BUSY, "");
							return;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * In bbDeviceMode the caller's transactionType is replaced in place with the device's type
	 * before device.setAmount. Otherwise the four values are read from the table and checked by
	 * setAmountValues.
	 */
	boolean setAmount(Hashtable<String, Object> params) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return false;
		}

		if (bbDeviceMode) {
			if (params.containsKey("transactionType")) {
				BaseController.TransactionType2 transactionType;
				try {
					// A value of another type fails the cast and is reported as an invalid
					// transactionType.
					transactionType = (BaseController.TransactionType2) params
							.get("transactionType");
				} catch (Exception e) {
					onError(BaseController.ErrorCode.INPUT_INVALID,
							"Invalid transactionType");
					return false;
				}

				DeviceController.TransactionType transactionType2 = CapkValidator
						.toDeviceTransactionType(transactionType);
				// Types with no device equivalent are rejected.
				if (transactionType2 == null) {
					onError(BaseController.ErrorCode.INPUT_INVALID,
							"Invalid transactionType");
					return false;
				} else {
					params.put("transactionType", transactionType2);
				}
			}

			return device.setAmount(params);
		} else {
			ensureHeadsetReceiver();

			String amount = "";
			// A value of the wrong type leaves the empty default. An absent key gives null, which
			// setAmountValues turns into "0" for the amounts and rejects for the currency and
			// type.
			try {
				amount = (String) params.get("amount");
			} catch (Exception e) {
			}

			String cashbackAmount = "";
			try {
				cashbackAmount = (String) params.get("cashbackAmount");
			} catch (Exception e) {
			}

			String currencyCode = "";
			try {
				currencyCode = (String) params.get("currencyCode");
			} catch (Exception e) {
			}

			BaseController.TransactionType2 transactionType = null;
			try {
				transactionType = (BaseController.TransactionType2) params
						.get("transactionType");
			} catch (Exception e) {
			}

			return setAmountValues(amount, cashbackAmount, currencyCode,
					transactionType);
		}
	}

	/**
	 * Checks and stores a pending amount. On the audio link it normalizes the text, requires a
	 * two-byte currency code found in the exponent table, matches both amounts against a digit
	 * pattern sized by that exponent, and applies per-type rules. Nothing is sent unless the
	 * device has already asked for the amount. In bbDeviceMode the values go straight to
	 * device.setAmount.
	 */
	boolean setAmountValues(String amount, String cashbackAmount,
			String currencyCode, BaseController.TransactionType2 transactionType) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return false;
		}

		if (bbDeviceMode) {
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("amount", amount);
			params.put("cashbackAmount", cashbackAmount);
			params.put("currencyCode", currencyCode);

			DeviceController.TransactionType transactionType2 = CapkValidator
					.toDeviceTransactionType(transactionType);
			if (transactionType2 == null) {
				onError(BaseController.ErrorCode.INPUT_INVALID, "");
				return false;
			} else {
				params.put("transactionType", transactionType2);
			}

			return device.setAmount(params);
		} else {
			ensureHeadsetReceiver();

			// Null or empty amounts count as zero.
			if (amount == null || amount.equals("")) {
				amount = "0";
			}

			if (cashbackAmount == null || cashbackAmount.equals("")) {
				cashbackAmount = "0";
			}

			// A comma is accepted as the decimal separator: "12,50" becomes "12.50".
			amount = amount.replaceAll(",", ".");
			cashbackAmount = cashbackAmount.replaceAll(",", ".");

			if (currencyCode == null) {
				onError(BaseController.ErrorCode.INPUT_INVALID, "");
				return false;
			}
			// Short codes are left-padded, so "840" becomes "0840", the two bytes 08 40. Longer or
			// non-hex codes are rejected below.
			while (currencyCode.length() < 4) {
				currencyCode = "0" + currencyCode;
			}
			try {
				byte[] currencyCodeByte = ByteUtil
						.hexToBytes(currencyCode);
				if (currencyCodeByte.length != 2) {
					onError(BaseController.ErrorCode.INPUT_INVALID, "");
					return false;
				}
			} catch (Exception e) {
				onError(BaseController.ErrorCode.INPUT_INVALID, "");
				return false;
			}

			if (transactionType == null) {
				onError(BaseController.ErrorCode.INPUT_INVALID, "");
				return false;
			}

			// The lookup uses the padded four-digit form of the code.
			if (CapkValidator.currencyExponents.containsKey(currencyCode)) {
				int currencyDigits = CapkValidator.currencyExponents
						.get(currencyCode);
				String regex;
				if (currencyDigits > 0) {
					// With exponent 2 the pattern is \d{1,10}(\.\d{1,2})?, so "1234567890.12"
					// passes while "12.345" and "12." fail. Exponent 0 allows up to 12 digits and
					// no fraction.
					regex = "\\d{1," + (12 - currencyDigits)
							+ "}(\\.\\d{1," + currencyDigits + "})?";
				} else {
					regex = "\\d{1,12}";
				}

				if (!Pattern.matches(regex, amount)) {
					onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT,
							"");
					return false;
				}
				double amountValue = Double.parseDouble(amount);

				if (!Pattern.matches(regex, cashbackAmount)) {
					onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT,
							"");
					return false;
				}
				double cashbackValue = Double.parseDouble(cashbackAmount);

				// Purchase-like types need a positive amount and no cashback, and CASHBACK needs
				// both to be positive. INQUIRY has no amount rule.
				if (transactionType == BaseController.TransactionType2.GOODS
						|| transactionType == BaseController.TransactionType2.SERVICES
						|| transactionType == BaseController.TransactionType2.TRANSFER
						|| transactionType == BaseController.TransactionType2.PAYMENT
						|| transactionType == BaseController.TransactionType2.REFUND
						|| transactionType == BaseController.TransactionType2.CASH) {
					if (amountValue <= 0.0) {
						onError(BaseController.ErrorCode.INPUT_INVALID, "");
						return false;
					} else if (cashbackValue > 0.0) {
						onError(
								BaseController.ErrorCode.CASHBACK_NOT_SUPPORTED,
								"");
						return false;
					}
				} else if (transactionType == BaseController.TransactionType2.CASHBACK) {
					if (amountValue <= 0.0 || cashbackValue <= 0.0) {
						onError(BaseController.ErrorCode.INPUT_INVALID, "");
						return false;
					}
				}

				// A value equal to zero is stored as "0", so "0.00" and "0" encode alike.
				ControllerListener.amountText = amountValue == 0.0 ? "0"
						: amount;
				ControllerListener.cashbackAmount = cashbackValue == 0.0 ? "0"
						: cashbackAmount;
				ControllerListener.currencyCode = currencyCode;
				ControllerListener.transactionType = transactionType;
				// The device asked first, so the amount is sent now.
				if (amountRequested) {
					startPayment();
				}

				// true means the amount was stored, not that it was sent.
				return true;
			} else {
				onError(BaseController.ErrorCode.INPUT_INVALID, "");
				return false;
			}
		}
	}

	void cancelSetAmount() {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (bbDeviceMode) {
			device.cancelSetAmount();
		} else {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}

			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}

			// Clears the pending amount before telling the device. On the device path the pending
			// fields are left as they are.
			amountRequested = false;
			amountText = "0";
			cashbackAmount = "0";
			currencyCode = "";
			transactionType = null;

			// Command 4 with the single byte F4; startPayment uses the same command to send the
			// amount data.
			if (!sendCommand(new DataCommand((byte) 4, new byte[] { -12 }))) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

	}

	void checkCardSwipeOrInsert() {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}

			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				if (bbDeviceMode) {
					Hashtable<String, Object> params = new Hashtable<String, Object>();
					params.put(
							"checkCardMode",
							DeviceController.CheckCardMode.SWIPE_OR_INSERT);
					device.checkCard(params);
				} else {
					// Command 122 with only the prefix, so unlike checkCard's frame it carries no
					// timeout, order ID or random number.
					session.reset();
					if (!sendCommand(new DataCommand(
							(byte) 122,
							new byte[] { Config.commandPrefix }))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
						return;
					}
				}
			}
		}).start();
	}

	void checkCard(final Hashtable<String, Object> hashtable) {
		final BaseController.ConnectionState mode = getCurrentMode();

		if (mode == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		Object object;
		final com.bbpos.bbdevice.DeviceController.CheckCardMode checkMode;
		// The mode comes either from a BaseController enum or from a string. The accepted strings
		// differ from the enum names, for example "SWIPE_INSERT" rather than "SWIPE_OR_INSERT".
		// With no key the mode is SWIPE_OR_INSERT, and the audio frame does not carry the mode.
		if (hashtable.containsKey("checkCardMode")) {
			object = hashtable.get("checkCardMode");
			if (object instanceof BaseController.CheckCardMode) {
				checkMode = CapkValidator.toDeviceCheckMode((BaseController.CheckCardMode) object);
				if (checkMode == null) {
					onError(BaseController.ErrorCode.INPUT_INVALID, "");
					return;
				}
			} else if (object instanceof String) {
				String tempString = (String) object;
				if (tempString.equals("SWIPE")) {
					checkMode = com.bbpos.bbdevice.DeviceController.CheckCardMode.SWIPE;
				} else if (tempString.equals("INSERT")) {
					checkMode = com.bbpos.bbdevice.DeviceController.CheckCardMode.INSERT;
				} else if (tempString.equals("TAP")) {
					checkMode = com.bbpos.bbdevice.DeviceController.CheckCardMode.TAP;
				} else if (tempString.equals("SWIPE_INSERT")) {
					checkMode = com.bbpos.bbdevice.DeviceController.CheckCardMode.SWIPE_OR_INSERT;
				} else if (tempString.equals("SWIPE_TAP")) {
					checkMode = com.bbpos.bbdevice.DeviceController.CheckCardMode.SWIPE_OR_TAP;
				} else if (tempString.equals("INSERT_TAP")) {
					checkMode = com.bbpos.bbdevice.DeviceController.CheckCardMode.INSERT_OR_TAP;
				} else if (tempString.equals("SWIPE_INSERT_TAP")) {
					checkMode = com.bbpos.bbdevice.DeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				} else if (tempString.equals("MANUAL_PAN_ENTRY")) {
					checkMode = com.bbpos.bbdevice.DeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
				} else if (tempString.equals("QR_CODE")) {
					checkMode = com.bbpos.bbdevice.DeviceController.CheckCardMode.QR_CODE;
				} else {
					onError(BaseController.ErrorCode.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(BaseController.ErrorCode.INPUT_INVALID, "");
				return;
			}
		} else {
			checkMode = com.bbpos.bbdevice.DeviceController.CheckCardMode.SWIPE_OR_INSERT;
		}

		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		final String timeout;
		final String orderId;
		final String randomNumber;
		final String encPinKey;
		final String encDataKey;
		final String encMacKey;
		final String amount;
		try {
			// Any conversion failure, including a wrong-typed value, is reported as invalid input.
			timeout = CapkValidator.toStringValue(hashtable.get("checkCardTimeout"));
			orderId = CapkValidator.toStringValue(hashtable.get("orderID"));
			randomNumber = CapkValidator.toStringValue(hashtable.get("randomNumber"));
			encPinKey = (String) hashtable.get("encPinKey");
			encDataKey = (String) hashtable.get("encDataKey");
			encMacKey = (String) hashtable.get("encMacKey");
			amount = CapkValidator.toAmountString(hashtable.get("amount"));
		} catch (Exception e) {
			onError(BaseController.ErrorCode.INPUT_INVALID, "");
			return;
		}

		if (randomNumber != null && timeout == null) {
			onError(BaseController.ErrorCode.INPUT_INVALID, "");
			return;
		}

		final int timeoutInSeconds;
		try {
			// parseInt also throws on null, so an absent checkCardTimeout is reported as an
			// invalid timeout on both paths.
			timeoutInSeconds = Integer.parseInt(timeout);
		} catch (Exception e) {
			onError(BaseController.ErrorCode.INPUT_INVALID, CHECK_CARD_TIMEOUT_INVALID_MESSAGE);
			return;
		}
		// Sent as two bytes, hence the range 0 to 65535.
		if (timeoutInSeconds < 0 || timeoutInSeconds > 0xffff) {
			onError(BaseController.ErrorCode.INPUT_OUT_OF_RANGE, CHECK_CARD_TIMEOUT_OUT_OF_RANGE_MESSAGE);
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				// The device path forwards only the values that are present, plus qrCodeData as
				// given.
				if (bbDeviceMode) {
					Hashtable<String, Object> deviceParams = new Hashtable<String, Object>();
					if (checkMode != null) {
						deviceParams.put("checkCardMode", checkMode);
					}
					if (timeout != null) {
						deviceParams.put("checkCardTimeout", timeout);
					}
					if (orderId != null) {
						deviceParams.put("orderID", orderId);
					}
					if (randomNumber != null) {
						deviceParams.put("randomNumber", randomNumber);
					}
					if (encPinKey != null) {
						deviceParams.put("encPinKey", encPinKey);
					}
					if (encDataKey != null) {
						deviceParams.put("encDataKey", encDataKey);
					}
					if (encMacKey != null) {
						deviceParams.put("encMacKey", encMacKey);
					}
					if (amount != null) {
						deviceParams.put("amount", amount);
					}
					if (hashtable.containsKey("qrCodeData")) {
						deviceParams.put("qrCodeData", hashtable.get("qrCodeData"));
					}
					device.checkCard(deviceParams);
					return;
				}

				session.reset();
				// Audio frame: prefix, timeout high and low bytes, then the order ID and the
				// random number, each as a length byte followed by its bytes, or a single 0 when
				// absent. Timeout 60 with orderID "0102" and no random number gives prefix, 00 3C,
				// 02 01 02, 00.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(Config.commandPrefix);
				baos.write((byte) (timeoutInSeconds >> 8));
				baos.write((byte) (timeoutInSeconds));
				if (orderId != null) {
					if (!CapkValidator.isHexString(orderId)) {
						onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
						return;

					} else {
						byte[] orderIdBytes = ByteUtil.hexToBytes(orderId);
						baos.write(orderIdBytes.length);
						baos.write(orderIdBytes, 0, orderIdBytes.length);
					}
				} else {
					baos.write(0);
				}

				if (randomNumber != null) {
					if (!CapkValidator.isHexString(randomNumber)) {
						onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
						return;
					}
					byte[] randomNumberBytes = ByteUtil.hexToBytes(randomNumber);
					baos.write(randomNumberBytes.length);
					baos.write(randomNumberBytes, 0, randomNumberBytes.length);
				} else {
					baos.write(0);
				}

				// Command 122; once the device accepts it, handleStatusCommand tells the listener
				// a card is awaited.
				DataCommand command = new DataCommand((byte) 122, baos.toByteArray());

				if (!sendCommand(command)) {
					onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					return;
				}
			}
		}).start();
	}

	void cancelCheckCard() {
		final BaseController.ConnectionState mode = getCurrentMode();

		if (mode == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				if (bbDeviceMode) {
					device.cancelCheckCard();
					return;
				}

				session.reset();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(Config.commandPrefix);
				// Command 126 with only the prefix; handleStatusCommand reports its acceptance as
				// a successful cancel.
				DataCommand command = new DataCommand((byte) 126, baos.toByteArray());

				if (!sendCommand(command)) {
					onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					return;
				}
			}
		}).start();
	}

	void encryptPin(final Hashtable<String, Object> params) {
		final BaseController.ConnectionState mode = getCurrentMode();

		if (mode == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		String tempPin = (String) params.get("pin");
		String tempPan = (String) params.get("pan");

		// The PIN is required. An absent PAN becomes an empty string and skips the PAN length
		// rule.
		boolean hasPin = tempPin != null;
		boolean hasPan = tempPan != null;

		if (!hasPin) {
			onError(BaseController.ErrorCode.INPUT_INVALID, "");
			return;
		}
		if (!hasPan) {
			tempPan = "";
		}

		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		final String pan = tempPan;
		final String pin = tempPin;

		final int panLength = pan.length();
		final int pinLength = pin.length();
		// A given PAN must have 13 to 19 characters, and a PIN 4 to 12.
		if (hasPan && (panLength < 13 || panLength > 19)) {
			onError(BaseController.ErrorCode.INPUT_INVALID, "");
			return;
		}
		if (hasPin && (pinLength < 4 || pinLength > 12)) {
			onError(BaseController.ErrorCode.INPUT_INVALID, "");
			return;
		}

		// Pad PAN and PIN with zeros to their fixed field widths
		String tempStr = pan;
		// The PAN fills 20 hex digits (10 bytes) and the PIN 12 digits (6 bytes): PIN "1234"
		// becomes "123400000000", the bytes 12 34 00 00 00 00.
		while (tempStr.length() < 20) {
			tempStr += "0";
		}
		final String panHex = tempStr;

		tempStr = pin;
		while (tempStr.length() < 12) {
			tempStr += "0";
		}
		final String pinHex = tempStr;

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				if (bbDeviceMode) {
					// The device path receives the caller's table as given.
					device.encryptPin(params);
					return;
				}

				if (!CapkValidator.isHexString(panHex)) {
					onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
					return;
				}
				if (!CapkValidator.isHexString(pinHex)) {
					onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
					return;
				}
				byte[] panBytes = ByteUtil.hexToBytes(panHex);
				byte[] pinBytes = ByteUtil.hexToBytes(pinHex);

				session.reset();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Frame for command 64: prefix, PAN length in characters, 10 PAN bytes, PIN
				// length, 6 PIN bytes. With no PAN the length byte is 0 and the PAN bytes are all
				// zero.
				baos.write(Config.commandPrefix);
				baos.write(panLength);
				baos.write(panBytes, 0, panBytes.length);
				baos.write(pinLength);
				baos.write(pinBytes, 0, pinBytes.length);
				DataCommand command = new DataCommand((byte) 64, baos.toByteArray());

				if (!sendCommand(command)) {
					onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					return;
				}
			}
		}).start();
	}

	void encryptData(final String data) {
		final BaseController.ConnectionState mode = getCurrentMode();

		if (mode == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		// Data must come in whole 8-byte units, so 16 hex digits pass and 12 fail.
		if (data.length() % 16 != 0) {
			onError(BaseController.ErrorCode.INPUT_INVALID, "");
			return;
		}
		if (!CapkValidator.isHexString(data)) {
			onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
			return;
		}

		// Starts a block transfer; later blocks follow through notifyEncryptData.
		pendingData = ByteUtil.hexToBytes(data);
		blockIndex = 0;
		sendDataBlock(null);
	}

	void encryptDataWithSettings(final Hashtable<String, Object> params) {
		final BaseController.ConnectionState mode = getCurrentMode();

		if (mode == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		if (!params.containsKey("data")) {
			onError(BaseController.ErrorCode.INPUT_INVALID, "");
			return;
		}

		String data;
		try {
			data = (String) params.get("data");
		} catch (Exception e) {
			onError(BaseController.ErrorCode.INPUT_INVALID, "");
			return;
		}
		// There is no length rule here, unlike encryptData.
		if (!CapkValidator.isHexString(data)) {
			onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
			return;
		}

		pendingData = ByteUtil.hexToBytes(data);
		blockIndex = 0;
		// The table is passed on so that sendDataBlock's device path can convert its enum
		// settings; the audio path ignores it.
		sendDataBlock(params);
	}

    void startEmv(Hashtable<String, Object> startEmvInputParameter) {
        if (getCurrentMode() == BaseController.ConnectionState.NONE) {
            onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        // Options are read as strings first; an absent key gives null, meaning the option is not
        // set.
        String terminalTime = CapkValidator.toTerminalTime(startEmvInputParameter.get("terminalTime"));

        String checkCardTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("checkCardTimeout"));
        String setAmountTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("setAmountTimeout"));
        String selectApplicationTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("selectApplicationTimeout"));
        String finalConfirmTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("finalConfirmTimeout"));
        String onlineProcessTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("onlineProcessTimeout"));
        String pinEntryTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("pinEntryTimeout"));
        String orderIdString = CapkValidator.toStringValue(startEmvInputParameter.get("orderID"));
        String randomNumberString = CapkValidator.toStringValue(startEmvInputParameter.get("randomNumber"));

        try {
            // Amount handling runs only when all four keys are present. Otherwise an amount stored
            // earlier by setAmount stays pending and is used below.
            if (startEmvInputParameter.containsKey("amount")
                    && startEmvInputParameter.containsKey("cashbackAmount")
                    && startEmvInputParameter.containsKey("currencyCode")
                    && startEmvInputParameter.containsKey("transactionType")) {
                // The values go straight into the shared pending fields; the exception path below
                // is the only exit that clears them.
                amountText = CapkValidator.toAmountString(startEmvInputParameter.get("amount"));
                cashbackAmount = CapkValidator.toAmountString(startEmvInputParameter.get("cashbackAmount"));
                currencyCode = CapkValidator.toStringValue(startEmvInputParameter.get("currencyCode"));
                transactionType = CapkValidator.toTransactionType(startEmvInputParameter.get("transactionType"));
                Object currencyExponentObject = startEmvInputParameter.get("currencyExponent");
                int currencyExponentInteger = 0;

                if (amountText == null || amountText.equals("")) {
                    amountText = "0";
                }
                if (cashbackAmount == null || cashbackAmount.equals("")) {
                    cashbackAmount = "0";
                }
                amountText = amountText.replaceAll(",", ".");
                cashbackAmount = cashbackAmount.replaceAll(",", ".");

                while (currencyCode.length() < 4) {
                    currencyCode = "0" + currencyCode;
                }
                try {
                    if (ByteUtil.hexToBytes(currencyCode).length != 2) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                if (transactionType == null) {
                    onError(BaseController.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // The audio link needs the currency in the exponent table. The device path may
                // instead supply currencyExponent, as a String or an Integer from 0 to 3.
                if (bbDeviceMode == false) {
                    if (!CapkValidator.currencyExponents.containsKey(currencyCode)) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid currencyCode");
                        return;
                    }
                    currencyExponentInteger = CapkValidator.currencyExponents.get(currencyCode);
                } else {
                    if (currencyExponentObject == null) {
                        if (!CapkValidator.currencyExponents.containsKey(currencyCode)) {
                            onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid currencyCode");
                            return;
                        }
                        currencyExponentInteger = CapkValidator.currencyExponents.get(currencyCode);
                    } else {
                        try {
                            if (currencyExponentObject instanceof String) {
                                currencyExponentInteger = Integer.parseInt((String) currencyExponentObject);
                            } else if (currencyExponentObject instanceof Integer) {
                                currencyExponentInteger = (Integer) currencyExponentObject;
                            } else {
                                onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                                return;
                            }

                            if (currencyExponentInteger < 0 || currencyExponentInteger > 3) {
                                onError(BaseController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                                return;
                            }
                        } catch (Exception e) {
                            onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                            return;
                        }
                    }
                }

                String pattern = "";
                // Same pattern as setAmountValues: exponent 3 gives \d{1,9}(\.\d{1,3})? and
                // exponent 0 gives \d{1,12}.
                if (currencyExponentInteger > 0) {
                    pattern = "\\d{1," + (12 - currencyExponentInteger) + "}(\\.\\d{1," + currencyExponentInteger + "})?";
                } else {
                    pattern = "\\d{1,12}";
                }

                if (!Pattern.matches(pattern, amountText)) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
                double amountDoubleValue = Double.parseDouble(amountText);

                if (!Pattern.matches(pattern, cashbackAmount)) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
                double cashbackAmountDoubleValue = Double.parseDouble(cashbackAmount);

                // Same per-type rules as setAmountValues.
                if ((transactionType == BaseController.TransactionType2.GOODS)
                        || (transactionType == BaseController.TransactionType2.SERVICES)
                        || (transactionType == BaseController.TransactionType2.TRANSFER)
                        || (transactionType == BaseController.TransactionType2.PAYMENT)
                        || (transactionType == BaseController.TransactionType2.REFUND)
                        || (transactionType == BaseController.TransactionType2.CASH)) {
                    if (amountDoubleValue <= 0) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "");
                        return;
                    } else if (cashbackAmountDoubleValue > 0) {
                        onError(BaseController.ErrorCode.CASHBACK_NOT_SUPPORTED, "");
                        return;
                    }
                } else if (transactionType == BaseController.TransactionType2.CASHBACK) {
                    if (amountDoubleValue <= 0 || cashbackAmountDoubleValue <= 0) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as one from a wrong-typed value, clears the pending amount
            // before the error is reported.
            amountText = "";
            cashbackAmount = "";
            currencyCode = "";
            transactionType = null;
            onError(BaseController.ErrorCode.INPUT_INVALID, "");
            return;
        }

        final BaseController.EmvOption emvOption;
        // Default is START; a string may be "", "START" or "START_WITH_FORCE_ONLINE".
        if (startEmvInputParameter.get("emvOption") == null) {
            emvOption = BaseController.EmvOption.START;
        } else if (startEmvInputParameter.get("emvOption") instanceof BaseController.EmvOption) {
            emvOption = (BaseController.EmvOption) startEmvInputParameter.get("emvOption");
        } else if (startEmvInputParameter.get("emvOption") instanceof String) {
            if (startEmvInputParameter.get("emvOption").equals("") || startEmvInputParameter.get("emvOption").equals("START")) {
                emvOption = BaseController.EmvOption.START;
            } else if (startEmvInputParameter.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                emvOption = BaseController.EmvOption.START_WITH_FORCE_ONLINE;
            } else {
                onError(BaseController.ErrorCode.INPUT_INVALID, "");
                return;
            }
        } else {
            onError(BaseController.ErrorCode.INPUT_INVALID, "");
            return;
        }

        final BaseController.CheckCardMode checkCardMode;
        // Default is INSERT, and an empty string gives null.
        if (startEmvInputParameter.get("checkCardMode") == null) {
            checkCardMode = BaseController.CheckCardMode.INSERT;
        } else if (startEmvInputParameter.get("checkCardMode") instanceof BaseController.CheckCardMode) {
            checkCardMode = (BaseController.CheckCardMode) startEmvInputParameter.get("checkCardMode");
        } else if (startEmvInputParameter.get("checkCardMode") instanceof String) {
            if (startEmvInputParameter.get("checkCardMode").equals("SWIPE")) {
                checkCardMode = BaseController.CheckCardMode.SWIPE;
            } else if (startEmvInputParameter.get("checkCardMode").equals("INSERT")) {
                checkCardMode = BaseController.CheckCardMode.INSERT;
            } else if (startEmvInputParameter.get("checkCardMode").equals("TAP")) {
                checkCardMode = BaseController.CheckCardMode.TAP;
            } else if (startEmvInputParameter.get("checkCardMode").equals("SWIPE_OR_INSERT")) {
                checkCardMode = BaseController.CheckCardMode.SWIPE_OR_INSERT;
            } else if (startEmvInputParameter.get("checkCardMode").equals("SWIPE_OR_TAP")) {
                checkCardMode = BaseController.CheckCardMode.SWIPE_OR_TAP;
            } else if (startEmvInputParameter.get("checkCardMode").equals("INSERT_OR_TAP")) {
                checkCardMode = BaseController.CheckCardMode.INSERT_OR_TAP;
            } else if (startEmvInputParameter.get("checkCardMode").equals("SWIPE_OR_INSERT_OR_TAP")) {
                checkCardMode = BaseController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
            } else if (startEmvInputParameter.get("checkCardMode").equals("MANUAL_PAN_ENTRY")) {
                checkCardMode = BaseController.CheckCardMode.MANUAL_PAN_ENTRY;
            } else if (startEmvInputParameter.get("checkCardMode").equals("QR_CODE")) {
                checkCardMode = BaseController.CheckCardMode.QR_CODE;
            } else if(startEmvInputParameter.get("checkCardMode").equals("")) {
                checkCardMode = null;
            } else {
                onError(BaseController.ErrorCode.INPUT_INVALID, "");
                return;
            }
        } else {
            onError(BaseController.ErrorCode.INPUT_INVALID, "");
            return;
        }

        // Passed to the device path as it is.
        final Object enableDisplayTextObject = startEmvInputParameter.get("enableDisplayText");

        if (bbDeviceMode == false) {
            ensureHeadsetReceiver();

            if (headsetReceiver.isHeadsetPlugged() == false) {
                onNoDeviceDetected();
                return;
            }

            if (Config.deviceBusy == true) {
                onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                return;
            }
        }

        // When given, terminalTime must be exactly 12 characters.
        if (terminalTime != null && terminalTime.length() != 12) {
            onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
            return;
        }

        final int checkCardTimeoutValue;
        final int setAmountTimeoutValue;
        final int selectAppTimeoutValue;
        final int finalConfirmTimeoutValue;
        final int onlineTimeoutValue;
        // If any timeout is given, the others take defaults: check card 60, set amount 30, select
        // application 10, final confirm 10, online 15 and PIN entry 60. All must then lie in 0 to
        // 65535. If none is given, all stay -1, which keeps the timeout bytes out of the audio
        // frames.
        if (checkCardTimeout != null || setAmountTimeout != null || selectApplicationTimeout != null || onlineProcessTimeout != null || finalConfirmTimeout != null || pinEntryTimeout != null) {
            if (checkCardTimeout != null && !checkCardTimeout.equalsIgnoreCase("")) {
                try {
                    checkCardTimeoutValue = Integer.parseInt(checkCardTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                checkCardTimeoutValue = 60;
            }
            if (setAmountTimeout != null && !setAmountTimeout.equalsIgnoreCase("")) {
                try {
                    setAmountTimeoutValue = Integer.parseInt(setAmountTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                setAmountTimeoutValue = 30;
            }
            if (selectApplicationTimeout != null && !selectApplicationTimeout.equalsIgnoreCase("")) {
                try {
                    selectAppTimeoutValue = Integer.parseInt(selectApplicationTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                selectAppTimeoutValue = 10;
            }
            if (finalConfirmTimeout != null && !finalConfirmTimeout.equalsIgnoreCase("")) {
                try {
                    finalConfirmTimeoutValue = Integer.parseInt(finalConfirmTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                finalConfirmTimeoutValue = 10;
            }
            if (onlineProcessTimeout != null && !onlineProcessTimeout.equalsIgnoreCase("")) {
                try {
                    onlineTimeoutValue = Integer.parseInt(onlineProcessTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                onlineTimeoutValue = 15;
            }
            int pinEntryTimeoutValue;
            if (pinEntryTimeout != null && !pinEntryTimeout.equalsIgnoreCase("")) {
                try {
                    pinEntryTimeoutValue = Integer.parseInt(pinEntryTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                // The PIN entry timeout is range-checked, but the audio frames carry only the
                // other five timeouts.
                pinEntryTimeoutValue = 60;
            }

            if (checkCardTimeoutValue < 0 || checkCardTimeoutValue > 0xffff
                    || setAmountTimeoutValue < 0 || setAmountTimeoutValue > 0xffff
                    || selectAppTimeoutValue < 0 || selectAppTimeoutValue > 0xffff
                    || finalConfirmTimeoutValue < 0 || finalConfirmTimeoutValue > 0xffff
                    || onlineTimeoutValue < 0 || onlineTimeoutValue > 0xffff
                    || pinEntryTimeoutValue < 0 || pinEntryTimeoutValue > 0xffff) {
                onError(BaseController.ErrorCode.INPUT_OUT_OF_RANGE, "");
                return;
            }
        } else {
            checkCardTimeoutValue = -1;
            setAmountTimeoutValue = -1;
            selectAppTimeoutValue = -1;
            finalConfirmTimeoutValue = -1;
            onlineTimeoutValue = -1;
        }


        final byte[] data;
        if (terminalTime != null) {
            try {
                byte[] array;
                array = new byte[terminalTime.length() / 2];
                // Each digit pair is parsed as a decimal number into one byte: "123456789012"
                // gives 0C 22 38 4E 5A 0C.
                for (int i = 0; i < terminalTime.length() - 1; i += 2) {
                    array[i / 2] = (byte) (Integer.parseInt(terminalTime.substring(i, i + 2)) & 0xff);
                }
                data = array;
            } catch (Exception e) {
                onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                return;
            }
        } else {
            data = null;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (waitForDeviceReady() == false) {
                    return;
                }

                // Device path: only the options that are present go into the table, and the
                // pending amount moves into it and is then cleared.
                if (bbDeviceMode) {
                    Hashtable<String, Object> booleanOptionBitsObject = new Hashtable<String, Object>();
                    com.bbpos.bbdevice.DeviceController.EmvOption paramEmvOption = CapkValidator.toEmvOption(emvOption);
                    if (paramEmvOption != null) {
                        booleanOptionBitsObject.put("emvOption", paramEmvOption);
                    }
                    com.bbpos.bbdevice.DeviceController.CheckCardMode paramCheckCardMode = CapkValidator.toDeviceCheckMode(checkCardMode);
                    if (paramCheckCardMode != null) {
                        booleanOptionBitsObject.put("checkCardMode", paramCheckCardMode);
                    }

                    if (terminalTime != null) {
                        booleanOptionBitsObject.put("terminalTime", terminalTime);
                    }

                    if (checkCardTimeout != null) {
                        booleanOptionBitsObject.put("checkCardTimeout", checkCardTimeout);
                    }
                    if (setAmountTimeout != null) {
                        booleanOptionBitsObject.put("setAmountTimeout", setAmountTimeout);
                    }
                    if (selectApplicationTimeout != null) {
                        booleanOptionBitsObject.put("selectApplicationTimeout", selectApplicationTimeout);
                    }
                    if (finalConfirmTimeout != null) {
                        booleanOptionBitsObject.put("finalConfirmTimeout", finalConfirmTimeout);
                    }
                    if (onlineProcessTimeout != null) {
                        booleanOptionBitsObject.put("onlineProcessTimeout", onlineProcessTimeout);
                    }
                    if (pinEntryTimeout != null) {
                        booleanOptionBitsObject.put("pinEntryTimeout", pinEntryTimeout);
                    }

                    if (orderIdString != null) {
                        booleanOptionBitsObject.put("orderID", orderIdString);
                    }

                    if (randomNumberString != null) {
                        booleanOptionBitsObject.put("randomNumber", randomNumberString);
                    }
                    if (enableDisplayTextObject != null) {
                        booleanOptionBitsObject.put("enableDisplayText", enableDisplayTextObject);
                    }

                    // The pending amount may come from this call or from an earlier setAmount.
                    if (transactionType != null) {
                        com.bbpos.bbdevice.DeviceController.TransactionType paramTransactionTypeValue = CapkValidator.toDeviceTransactionType(transactionType);
                        if (paramTransactionTypeValue == null) {
                            onError(BaseController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        booleanOptionBitsObject.put("transactionType", paramTransactionTypeValue);

                        booleanOptionBitsObject.put("currencyCode", currencyCode);
                        booleanOptionBitsObject.put("amount", amountText);
                        booleanOptionBitsObject.put("cashbackAmount", cashbackAmount);

                        amountText = "0";
                        cashbackAmount = "0";
                        transactionType = null;
                        currencyCode = "";
                    }
                    if (startEmvInputParameter.containsKey("encOnlineMessageTags")) {
                        booleanOptionBitsObject.put("encOnlineMessageTags", startEmvInputParameter.get("encOnlineMessageTags"));
                    }
                    if (startEmvInputParameter.containsKey("encBatchDataTags")) {
                        booleanOptionBitsObject.put("encBatchDataTags", startEmvInputParameter.get("encBatchDataTags"));
                    }

                    if (startEmvInputParameter.containsKey("encReversalDataTags")) {
                        booleanOptionBitsObject.put("encReversalDataTags", startEmvInputParameter.get("encReversalDataTags"));
                    }
                    if (startEmvInputParameter.containsKey("encPinKey")) {
                        booleanOptionBitsObject.put("encPinKey", startEmvInputParameter.get("encPinKey"));
                    }
                    if (startEmvInputParameter.containsKey("encDataKey")) {
                        booleanOptionBitsObject.put("encDataKey", startEmvInputParameter.get("encDataKey"));
                    }
                    if (startEmvInputParameter.containsKey("encMacKey")) {
                        booleanOptionBitsObject.put("encMacKey", startEmvInputParameter.get("encMacKey"));
                    }
                    if (startEmvInputParameter.containsKey("data")) {
                        booleanOptionBitsObject.put("data", startEmvInputParameter.get("data"));
                    }
                    if (startEmvInputParameter.containsKey("agnosInitTransactionParameter")) {
                        booleanOptionBitsObject.put("agnosInitTransactionParameter", startEmvInputParameter.get("agnosInitTransactionParameter"));
                    }
                    if (startEmvInputParameter.containsKey("disableQuickChip")) {
                        booleanOptionBitsObject.put("disableQuickChip", startEmvInputParameter.get("disableQuickChip"));
                    }
                    if (startEmvInputParameter.containsKey("currencyExponent")) {
                        booleanOptionBitsObject.put("currencyExponent", startEmvInputParameter.get("currencyExponent"));
                    }
                    if (startEmvInputParameter.containsKey("qrCodeData")) {
                        booleanOptionBitsObject.put("qrCodeData", startEmvInputParameter.get("qrCodeData"));
                    }

                    device.startEmv(booleanOptionBitsObject);
                } else {
                    // The audio frame begins with the prefix and an option byte, 00 for START and
                    // 01 otherwise. What follows depends on where cardState falls relative to the
                    // thresholds.
                    session.reset();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(Config.commandPrefix);

                    if (emvOption == BaseController.EmvOption.START) {
                        baos.write(0x00);

                    } else if (emvOption == BaseController.EmvOption.START_WITH_FORCE_ONLINE) {
                        baos.write(0x01);
                    } else {
                        baos.write(0x01);
                    }

                    boolean isSuccess = false;

                    // the command layout depends on which range cardState falls into
                    if (compareBytes(cardState, ByteUtil.hexToBytes("070963")) < 0) {
                        // Below the first threshold the frame stays at prefix and option byte and
                        // is sent as 0x86. The terminal time is kept in pendingData2 rather than
                        // sent.
                        pendingData2 = data;
                        isSuccess = sendCommand(new DataCommand((byte) 0x86, baos.toByteArray()));
                    }
                    else if (compareBytes(cardState, ByteUtil.hexToBytes("070963")) >= 0
                            && compareBytes(cardState, ByteUtil.hexToBytes("070B61")) < 0) {
                        // From the first threshold on, a frame with a terminal time becomes 0x87.
                        // It carries the time bytes and an amount flag: 01 followed by the encoded
                        // amount, or 00 with none.
                        if (data == null) {
                            isSuccess = sendCommand(new DataCommand((byte) 0x86, baos.toByteArray()));
                        } else {
                            baos.write(data, 0, data.length);

                            if (transactionType != null) {
                                baos.write(0x01);
                                byte[] autoSetAmountBytes;
                                autoSetAmountBytes = buildAmountData();
                                baos.write(autoSetAmountBytes, 0, autoSetAmountBytes.length);

                                // Cleared once written into the frame, so the amount is not sent
                                // again.
                                amountText = "0";
                                cashbackAmount = "0";
                                transactionType = null;
                                currencyCode = "";
                                amountRequested = false;
                            } else {
                                baos.write(0x00);
                            }

                            isSuccess = sendCommand(new DataCommand((byte) 0x87, baos.toByteArray()));
                        }
                    }
                    else if (compareBytes(cardState, ByteUtil.hexToBytes("070B61")) >= 0
                            && compareBytes(cardState, ByteUtil.hexToBytes("070B63")) < 0) {
                        // Between the second and third thresholds, the 0x87 frame also carries the
                        // five timeouts.
                        if (data == null) {
                            pendingData2 = data;
                            isSuccess = sendCommand(new DataCommand((byte) 0x86, baos.toByteArray()));
                        } else {
                            baos.write(data, 0, data.length);
                            if (transactionType != null) {
                                baos.write(0x01);
                                byte[] autoSetAmountBytes;
                                autoSetAmountBytes = buildAmountData();
                                baos.write(autoSetAmountBytes, 0, autoSetAmountBytes.length);

                                amountText = "0";
                                cashbackAmount = "0";
                                transactionType = null;
                                currencyCode = "";
                                amountRequested = false;
                            } else {
                                baos.write(0x00);
                            }

                            // Each timeout is two bytes, high first, so 30 gives 00 1E. A value of
                            // -1 means no timeout was given, and the bytes are left out.
                            if (setAmountTimeoutValue >= 0) {
                                baos.write((setAmountTimeoutValue >> 8) & 0xff);
                                baos.write(setAmountTimeoutValue & 0xff);
                                baos.write((checkCardTimeoutValue >> 8) & 0xff);
                                baos.write(checkCardTimeoutValue & 0xff);
                                baos.write((selectAppTimeoutValue >> 8) & 0xff);
                                baos.write(selectAppTimeoutValue & 0xff);
                                baos.write((finalConfirmTimeoutValue >> 8) & 0xff);
                                baos.write(finalConfirmTimeoutValue & 0xff);
                                baos.write((onlineTimeoutValue >> 8) & 0xff);
                                baos.write(onlineTimeoutValue & 0xff);
                            }
                            isSuccess = sendCommand(new DataCommand((byte) 0x87, baos.toByteArray()));
                        }
                    }
                    else if (compareBytes(cardState, ByteUtil.hexToBytes("070B63")) >= 0) {
                        // From the third threshold on, a frame without a terminal time is sent as
                        // 0x86. It carries the timeouts, then the order ID and random number as
                        // length-prefixed bytes, or 00 for each one absent.
                        if (data == null) {
                            pendingData2 = data;

                            if (setAmountTimeoutValue >= 0) {
                                baos.write((setAmountTimeoutValue >> 8) & 0xff);
                                baos.write(setAmountTimeoutValue & 0xff);
                                baos.write((checkCardTimeoutValue >> 8) & 0xff);
                                baos.write(checkCardTimeoutValue & 0xff);
                                baos.write((selectAppTimeoutValue >> 8) & 0xff);
                                baos.write(selectAppTimeoutValue & 0xff);
                                baos.write((finalConfirmTimeoutValue >> 8) & 0xff);
                                baos.write(finalConfirmTimeoutValue & 0xff);
                                baos.write((onlineTimeoutValue >> 8) & 0xff);
                                baos.write(onlineTimeoutValue & 0xff);
                            }

                            // Non-hex IDs are rejected here on the worker thread, even though the
                            // checks on the caller's thread passed.
                            if (orderIdString != null) {
                                if (CapkValidator.isHexString(orderIdString)) {
                                    byte[] orderIdValueBytes = ByteUtil.hexToBytes(orderIdString);
                                    baos.write(orderIdValueBytes.length);
                                    baos.write(orderIdValueBytes, 0, orderIdValueBytes.length);
                                } else {
                                    onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                                    return;
                                }
                            } else {
                                baos.write(0x00);
                            }
                            if (randomNumberString != null) {
                                if (CapkValidator.isHexString(randomNumberString)) {
                                    byte[] randomNumberValueBytes = ByteUtil.hexToBytes(randomNumberString);
                                    baos.write(randomNumberValueBytes.length);
                                    baos.write(randomNumberValueBytes, 0, randomNumberValueBytes.length);
                                } else {
                                    onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                                    return;
                                }
                            } else {
                                baos.write(0x00);
                            }
                            isSuccess = sendCommand(new DataCommand((byte) 0x86, baos.toByteArray()));
                        } else {
                            // With a terminal time, the 0x87 frame carries the time, the amount
                            // flag and data, a 00 byte, then the timeouts, order ID and random
                            // number.
                            baos.write(data, 0, data.length);
                            if (transactionType != null) {
                                baos.write(0x01);
                                byte[] autoSetAmountBytes;
                                autoSetAmountBytes = buildAmountData();
                                baos.write(autoSetAmountBytes, 0, autoSetAmountBytes.length);

                                amountText = "0";
                                cashbackAmount = "0";
                                transactionType = null;
                                currencyCode = "";
                                amountRequested = false;
                            } else {
                                baos.write(0x00);
                            }

                            baos.write(0x00);

                            if (setAmountTimeoutValue >= 0) {
                                baos.write((setAmountTimeoutValue >> 8) & 0xff);
                                baos.write(setAmountTimeoutValue & 0xff);
                                baos.write((checkCardTimeoutValue >> 8) & 0xff);
                                baos.write(checkCardTimeoutValue & 0xff);
                                baos.write((selectAppTimeoutValue >> 8) & 0xff);
                                baos.write(selectAppTimeoutValue & 0xff);
                                baos.write((finalConfirmTimeoutValue >> 8) & 0xff);
                                baos.write(finalConfirmTimeoutValue & 0xff);
                                baos.write((onlineTimeoutValue >> 8) & 0xff);
                                baos.write(onlineTimeoutValue & 0xff);
                            }

                            if (orderIdString != null) {
                                if (CapkValidator.isHexString(orderIdString)) {
                                    byte[] orderIdValueBytes = ByteUtil.hexToBytes(orderIdString);
                                    baos.write(orderIdValueBytes.length);
                                    baos.write(orderIdValueBytes, 0, orderIdValueBytes.length);
                                } else {
                                    onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                                    return;
                                }
                            } else {
                                baos.write(0x00);
                            }

                            if (randomNumberString != null) {
                                if (CapkValidator.isHexString(randomNumberString)) {
                                    byte[] randomNumberValueBytes = ByteUtil.hexToBytes(randomNumberString);
                                    baos.write(randomNumberValueBytes.length);
                                    baos.write(randomNumberValueBytes, 0, randomNumberValueBytes.length);
                                } else {
                                    onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                                    return;
                                }
                            } else {
                                baos.write(0x00);
                            }
                            isSuccess = sendCommand(new DataCommand((byte) 0x87, baos.toByteArray()));
                        }
                    } else {
                        onError(BaseController.ErrorCode.UNKNOWN, "");
                        return;
                    }
                    // A refused frame is reported as DEVICE_BUSY.
                    if (isSuccess == false) {
                        onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                        return;
                    }
                }
            }
        }).start();
    }

	void selectApplication(final int index) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		// An out-of-range index is reported and followed by cancelSelectApplication.
		if (index < 0 || index >= applicationCount) {
			onError(BaseController.ErrorCode.INPUT_OUT_OF_RANGE, "");
			cancelSelectApplication();
			return;
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.selectApplication(index);
				} else {
					// Command 6 carries index + 1, so index 0 sends 01, while
					// cancelSelectApplication sends 00.
					byte[] application = new byte[] {(byte)(index+1)};
					if (!sendCommand(new DataCommand((byte) 6, application))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void cancelSelectApplication() {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.cancelSelectApplication();
				} else {
					if (!sendCommand(new DataCommand((byte) 6, new byte[]{0}))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void sendPinEntryResult(final String pin) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		// The PIN must be four to twelve decimal digits; anything else is reported and PIN entry
		// is cancelled.
		if (!Pattern.matches("\\d{4,12}", pin)) {
			onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
			cancelPinEntry();
			return;
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.sendPinEntryResult(pin);
				} else {
					// one byte per PIN digit
					ByteArrayOutputStream pinData = new ByteArrayOutputStream();
					// "1234" gives the bytes 01 02 03 04.
					for (int i = 0; i < pin.length(); i++) {
						pinData.write(Integer.parseInt(pin.substring(i,i+1)));
					}
					// Command 10; bypassPinEntry sends FF and cancelPinEntry sends FE on the same
					// command.
					if (!sendCommand(new DataCommand((byte) 10, pinData.toByteArray()))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void bypassPinEntry() {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.bypassPinEntry();
				} else {
					// FF on command 10, in place of PIN digits.
					if (!sendCommand(new DataCommand((byte) 10, new byte[]{(byte)0xff}))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void cancelPinEntry() {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.cancelPinEntry();
				} else {
					// FE on command 10.
					if (!sendCommand(new DataCommand((byte) 10, new byte[]{(byte)0xfe}))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void setPinEntryEnabled(final boolean enabled) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				} else {
					// Command 12 with 00 to enable and 01 to disable; the device path does not
					// support it.
					if (!sendCommand(new DataCommand((byte) 12, new byte[]{(byte)(enabled?0:1)}))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void sendOnlineProcessResult(final String onlineProcessResp) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.sendOnlineProcessResult(onlineProcessResp);
				} else {
					boolean isResultSent = false;
					// A null response sends command 18 with no payload; otherwise the payload is
					// the response's hex bytes.
					if (onlineProcessResp != null) {
						if (!CapkValidator.isHexString(onlineProcessResp)) {
							onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
							return;
						}
						isResultSent = sendCommand(new DataCommand((byte) 18, ByteUtil.hexToBytes(onlineProcessResp)));
					} else {
						isResultSent = sendCommand(new DataCommand((byte) 18, null));
					}
					if (!isResultSent) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	@Deprecated
	void sendTransactionApproval(final BaseController.ApprovalResult playSound) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				} else {
					// Command 28 with 00 for APPROVED, 01 for DECLINED and 00 for any other value.
					if (!sendCommand(new DataCommand((byte) 28, new byte[]{(byte)(playSound==BaseController.ApprovalResult.APPROVED?0x00:(playSound==BaseController.ApprovalResult.DECLINED?0x01:0x00))}))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void sendTerminalTime(final String terminalTime) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		if (terminalTime.length() != 12) {
			onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
		// each pair of decimal digits becomes one byte
		final byte[] bcd;
		try {
			bcd = new byte[terminalTime.length()/2];
			// "123456789012" gives 0C 22 38 4E 5A 0C.
			for (int i = 0; i < terminalTime.length()-1; i+=2) {
				int n = Integer.parseInt(terminalTime.substring(i, i+2));
				bcd[i/2] = (byte)(n&0xff);
			}
		} catch (Exception e) {
			onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.sendTerminalTime(terminalTime);
				} else {
					// Command -128 is 0x80 as an unsigned byte.
					if (!sendCommand(new DataCommand((byte) -128, bcd))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void sendFinalConfirmResult(final boolean confirmed) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.sendFinalConfirmResult(confirmed);
				} else {
					// Command 36 with 00 when confirmed and 01 otherwise.
					if (confirmed ? !sendCommand(new DataCommand((byte) 36, new byte[]{0})) :
									!sendCommand(new DataCommand((byte) 36, new byte[]{1}))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void sendFinalConfirmResult(final boolean confirmed, final String arqc) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.sendFinalConfirmResult(confirmed, arqc);
				} else {
					// The ARQC goes only to the device path; the audio frame is the same as
					// without it.
					if (confirmed ? !sendCommand(new DataCommand((byte) 36, new byte[]{0})) :
									!sendCommand(new DataCommand((byte) 36, new byte[]{1}))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void powerOnIcc() {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.powerOnIcc();
				} else {
					ControllerListener.session.reset();
					// Command 38 with the prefix; powerOffIcc sends 40.
					if (!sendCommand(new DataCommand((byte) 38, new byte[]{Config.commandPrefix}))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void powerOffIcc() {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.powerOffIcc();
				} else {
					ControllerListener.session.reset();
					if (!sendCommand(new DataCommand((byte) 40, new byte[]{Config.commandPrefix}))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void sendApduData(final String apdu, final int apduLength) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		// apduLength must be positive and fit in two bytes. It is not compared with the length of
		// the apdu hex.
		if (apduLength <= 0 || apduLength >= 65536) {
			onError(BaseController.ErrorCode.INPUT_OUT_OF_RANGE, "");
			return;
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					Hashtable<String, Object> tlv = new Hashtable<String, Object>();

					tlv.put("apdu", apdu);
					tlv.put("apduLength", apduLength);
					device.sendApdu(tlv);
				} else {
					// Records that this 0x78 command uses the framing with a length field.
					initialized = false;
					ControllerListener.session.reset();
					// two-byte big-endian length, then the APDU bytes
					ByteArrayOutputStream apduData = new ByteArrayOutputStream();
					// Length 5 gives 00 05 ahead of the APDU bytes.
					apduData.write((byte)(apduLength>>8&0xff));
					apduData.write((byte)(apduLength&0xff));
					if (!CapkValidator.isHexString(apdu)) {
						onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					byte[] apduBytes = ByteUtil.hexToBytes(apdu);
					apduData.write(apduBytes, 0, apduBytes.length);

					if (!sendCommand(new DataCommand((byte) 120, apduData.toByteArray()))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	void sendRawApdu(final String apdu) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		} else if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			} else if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					// Raw APDUs go only over the audio link.
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				} else {
					// Records the raw framing, in which the length field is 00 00.
					initialized = true;
					ControllerListener.session.reset();
					ByteArrayOutputStream apduData = new ByteArrayOutputStream();
					apduData.write((byte)0);
					apduData.write((byte)0);
					if (!CapkValidator.isHexString(apdu)) {
						onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					byte[] apduBytes = ByteUtil.hexToBytes(apdu);
					apduData.write(apduBytes, 0, apduBytes.length);

					if (!sendCommand(new DataCommand((byte) 120, apduData.toByteArray()))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

	/**
	 * Builds a batch from tagTable and starts it. Each group needs at least three non-empty
	 * entries: a 2-character first, a 14-character second and an even-length third. Only a group
	 * whose first entry is "15" may carry more entries, each of even length, and those become
	 * dataNames. Keys are sent in ascending order.
	 */
	void setTagGroups(Hashtable<Integer, String[]> tagTable) {
		if(getCurrentMode() == ConnectionState.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		commandTable = tagTable;
		if (tagTable == null || tagTable.size() == 0) {
			onError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		ArrayList<String> commands = new ArrayList<String>();
		Object[] keys = tagTable.keySet().toArray();
		// Integer keys sort numerically, so keys 3, 1, 2 are sent as 1, 2, 3, and commandIds keeps
		// that order.
		Arrays.sort(keys);
		for (int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
			String[] tagGroup = tagTable.get(keys[keyIndex]);
			if (tagGroup == null || tagGroup.length < 3) {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			// only group "15" may carry more than three entries
			if(!tagGroup[0].equalsIgnoreCase("15") && tagGroup.length != 3) {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			for (int tagGroupIndex = 0; tagGroupIndex < tagGroup.length; tagGroupIndex++) {
				String tagGroupItem = tagGroup[tagGroupIndex];
				if(tagGroupItem == null || tagGroupItem.length() == 0) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
			}
			if (tagGroup[0].length() != 2) {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			if (tagGroup[1].length() != 14) {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			if (tagGroup[2].length() % 2 != 0) {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			if(tagGroup[0].equalsIgnoreCase("15")) {
				// Each "15" group replaces dataNames, so only the extras of the last such group
				// are kept.
				dataNames = new String[tagGroup.length-3];
				for (int dataNamesTableIndex = 0; dataNamesTableIndex < dataNames.length; dataNamesTableIndex++) {
					if(tagGroup[dataNamesTableIndex+3].length() % 2 != 0) {
						onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					else {
						dataNames[dataNamesTableIndex] = tagGroup[dataNamesTableIndex+3];
					}
				}
			}
			// The joined hex is "15", then the 14-character entry, then the third entry.
			String command = tagGroup[0] + tagGroup[1] + tagGroup[2];
			commands.add(command);
		}
		// The cursors are reset before the first phase starts.
		chunkCount = 0;
		chunkIndex = 0;
		commandIds = new int[commands.size()];
		for (int i = 0; i < keys.length; i++) {
			commandIds[i] = (Integer) keys[i];
		}
		commandList = new String[commands.size()];
		for (int i = 0; i < commands.size(); i++) {
			commandList[i] = commands.get(i);
		}
		errorMessages = new Hashtable<Integer, String>();

		sendCommands();
	}

	void getEmvCardData() {
		if(getCurrentMode() == ConnectionState.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if(!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			else if(Config.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				// Set on the worker before sending, so the reply's TLV is passed through whole.
				headsetRegistered = false;
				if (bbDeviceMode) {
					device.getEmvCardData();
				}
				else {
					session.reset();
					// Same 0x2C frame as getEmvCardNumber; only the flag differs.
					DataCommand dataCommand = new DataCommand((byte)0x2C, new byte[]{Config.commandPrefix});
					if(!sendCommand(dataCommand)) {
						onError(ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		}).start();
	}

	void getEmvCardNumber() {
		if(getCurrentMode() == ConnectionState.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if(!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			else if(Config.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				// Makes onReturnEmvCardDataResult reduce the reply to the card number.
				headsetRegistered = true;
				if (bbDeviceMode) {
					device.getEmvCardNumber();
				}
				else {
					session.reset();
					DataCommand dataCommand = new DataCommand((byte)0x2C, new byte[]{Config.commandPrefix});
					if(!sendCommand(dataCommand)) {
						onError(ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		}).start();
	}

	void startNfcDetection(final Hashtable<String, Object> params) {
		if(getCurrentMode() == ConnectionState.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if(!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			else if(Config.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					// The caller's vasTerminalMode is replaced in place by the device's enum, and
					// a value with no equivalent is rejected.
					if(params.containsKey("vasTerminalMode")) {
						VasTerminalMode vasTerminalMode;
						try { vasTerminalMode = (VasTerminalMode)params.get("vasTerminalMode"); }
						catch (Exception e) { onError(ErrorCode.INPUT_INVALID, ""); return; }
						com.bbpos.bbdevice001.DeviceController.VasTerminalMode bbdevice001Mode = CapkValidator.convertVasTerminalMode(vasTerminalMode);
						if(bbdevice001Mode == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
						params.put("vasTerminalMode", bbdevice001Mode);
					}
					device.startNfcDetection(params);
				}
				else {
					// Only the device controller supports NFC.
					onError(ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}

	void stopNfcDetection(final Hashtable<String, Object> params) {
		if(getCurrentMode() == ConnectionState.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if(!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			else if(Config.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.stopNfcDetection(params);
				}
				else {
					onError(ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}

	void nfcDataExchange(final Hashtable<String, Object> params) {
		if(getCurrentMode() == ConnectionState.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if(!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			else if(Config.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					// Works on a shallow copy, so the caller's table keeps its own NdefRecord.
					Hashtable<String, Object> bbdevice001Data = (Hashtable<String, Object>)params.clone();
					if(params.containsKey("readNdefRecord")) {
						NdefRecord baseNdefRecord = (NdefRecord)params.get("readNdefRecord");
						Object bbdevice001NdefRecord = CapkValidator.convertNdefRecord(baseNdefRecord);
						bbdevice001Data.put("readNdefRecord", bbdevice001NdefRecord);
					}
					device.nfcDataExchange(bbdevice001Data);
				}
				else {
					onError(ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}

	void resetTerminal() {
		if(getCurrentMode() == ConnectionState.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if(!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			else if(Config.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.resetTerminal();
				}
				else {
					session.reset();
					// Command 0x2A with the prefix.
					DataCommand dataCommand = new DataCommand((byte)0x2A, new byte[]{Config.commandPrefix});
					if(!sendCommand(dataCommand)) {
						onError(ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		}).start();
	}

	void updateTerminalSetting(final String data) {
		if(getCurrentMode() == ConnectionState.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if(!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			else if(Config.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		// At most 480 hex digits, that is 240 bytes, and only whole bytes.
		if(data.length() > 480) {
			onError(ErrorCode.INPUT_OUT_OF_RANGE, "");
			return;
		}
		else if(data.length()%2 != 0) {
			onError(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
		if(!CapkValidator.isHexString(data)) {
			onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		Hashtable<String, String> tags = TlvParser.parseTlv(data);
		// Exactly one TLV is allowed. None at all yields TLV_INCORRECT as a result, not an error.
		if(tags.size() > 1) {
			onError(ErrorCode.INPUT_INVALID, "Multiple TLV");
			return;
		}
		if(tags.size() == 0) {
			onReturnUpdateTerminalSettingResult(DeviceException.TLV_INCORRECT);
			return;
		}
		Object[] keys = tags.keySet().toArray();
		Arrays.sort(keys);
		for (Object oKey : keys) {
			String sKey = (String)oKey;
			int iKey;
			// The tag parsed as hex feeds the range check. If parsing fails, an error is reported
			// and the check continues with 0, which fails it.
			try { iKey = Integer.parseInt(sKey,16); }
			catch (Exception e) { onError(ErrorCode.INPUT_INVALID, ""); iKey = 0; }
			// The listed tags are accepted, some with a fixed value length counted in hex digits:
			// 9F01 needs 12, that is 6 bytes.
			if(	sKey.equalsIgnoreCase("9F01") ||
				sKey.equalsIgnoreCase("9F1A") ||
				sKey.equalsIgnoreCase("5F2A") ||
				sKey.equalsIgnoreCase("5F36") ||
				sKey.equalsIgnoreCase("9F4E") ||
				sKey.equalsIgnoreCase("9F16") ||
				sKey.equalsIgnoreCase("9F1C") ||
				sKey.equalsIgnoreCase("DF8238") ||
				sKey.equalsIgnoreCase("DF8272") ||
				sKey.equalsIgnoreCase("DF8273") ||
				sKey.equalsIgnoreCase("DF8274") ||
				sKey.equalsIgnoreCase("DF8275") ||
				sKey.equalsIgnoreCase("DF8276") ||
				sKey.equalsIgnoreCase("DF8277") ||
				sKey.equalsIgnoreCase("DF8367") ||
				sKey.equalsIgnoreCase("DF8370") ||
				sKey.equalsIgnoreCase("DF837B") ||
				sKey.equalsIgnoreCase("DFDF02") ||
				sKey.equalsIgnoreCase("DFDF05") ||
				sKey.equalsIgnoreCase("DFDF45") ||
				sKey.equalsIgnoreCase("DFDF46")) {
				String tagValue = tags.get(sKey);
				if(sKey.equalsIgnoreCase("9F01")) {
					if(tagValue.length() != 12) {
						onError(ErrorCode.INPUT_INVALID, "The length of 9F01 is not equal to 6");
						return;
					}
				}
				else if(sKey.equalsIgnoreCase("9F1A")) {
					if(tagValue.length() != 4) {
						onError(ErrorCode.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				}
				else if(sKey.equalsIgnoreCase("5F2A")) {
					if(tagValue.length() != 4) {
						onError(ErrorCode.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				}
				else if(sKey.equalsIgnoreCase("5F36")) {
					if(tagValue.length() != 2) {
						onError(ErrorCode.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				}
				else if(sKey.equalsIgnoreCase("9F4E")) {
					// any length accepted
				}
				else if(sKey.equalsIgnoreCase("9F16")) {
					if(tagValue.length() != 30) {
						onError(ErrorCode.INPUT_INVALID, "The length of 9F16 is not equal to 15");
						return;
					}
				}
				else if(sKey.equalsIgnoreCase("9F1C")) {
					if(tagValue.length() != 16) {
						onError(ErrorCode.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				}
				else if(sKey.equalsIgnoreCase("DF8367")) {
					if(tagValue.length() != 2) {
						onError(ErrorCode.INPUT_INVALID, "The length of DF8367 is not equal to 1");
						return;
					}
				}
				else if(sKey.equalsIgnoreCase("DF8370")) {
					if(tagValue.length() != 2
						&& tagValue.length() != 8) {
						onError(ErrorCode.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
						return;
					}
				}
				else if(sKey.equalsIgnoreCase("DF837B")) {
					if(tagValue.length() != 2) {
						onError(ErrorCode.INPUT_INVALID, "The length of DF837B is not equal to 1");
						return;
					}
				}
			}
			else {
				// tags DF8400 to DF847F are also accepted
				if(iKey >= 0xDF8400 && iKey <= 0xDF847F) {
					// valid tag
				}
				else {
					// Any unlisted tag outside the range ends with TAG_NOT_ALLOWED_TO_ACCESS as a
					// result.
					onReturnUpdateTerminalSettingResult(DeviceException.TAG_NOT_ALLOWED_TO_ACCESS);
					return;
				}
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				// The checks above apply to both paths.
				if (bbDeviceMode) {
					device.updateTerminalSetting(data);
				}
				else {
					if(!CapkValidator.isHexString(data)) {
						onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					byte[] tagAndData = ByteUtil.hexToBytes(data);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(Config.commandPrefix);
					baos.write(tagAndData, 0, tagAndData.length);
					session.reset();
					// Audio frame: prefix, then the TLV bytes, as command 0x46.
					DataCommand dataCommand = new DataCommand((byte)0x46, baos.toByteArray());
					if(!sendCommand(dataCommand)) {
						onError(ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		}).start();
	}

	void readTerminalSetting(final String tags) {
		if(getCurrentMode() == ConnectionState.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if(!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			else if(Config.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.readTerminalSetting(tags);
				}
				else {
					// In this method the checks run on the worker thread and apply only to the
					// audio link; the device path receives tags unchecked.
					if(!CapkValidator.isHexString(tags)) {
						onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					if(tags.length() == 0 || tags.length()%2 != 0) {
						onError(ErrorCode.INPUT_INVALID_FORMAT, "");
						return;
					}
					if(!CapkValidator.isHexString(tags)) {
						onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					// Exactly one tag may be read. None at all gives TLV_INCORRECT with an empty
					// value.
					List<String> tagList = CapkValidator.splitTlvTags(tags);
					if(tagList.size() > 1) {
						onError(ErrorCode.INPUT_INVALID, "Read multiple tags not supported.");
						return;
					}
					if(tagList.size() == 0) {
						onReturnReadTerminalSettingValue(DeviceException.TLV_INCORRECT, "");
						return;
					}
					int iKey;
					try { iKey = Integer.parseInt(tags,16); }
					catch (Exception e) { onError(ErrorCode.INPUT_INVALID, ""); iKey = 0; }
					// The readable list adds 9F33 and 9F35 to the updatable tags, and DF8400 to
					// DF847F are accepted too.
					if(	tags.equalsIgnoreCase("9F01") ||
						tags.equalsIgnoreCase("9F1A") ||
						tags.equalsIgnoreCase("5F2A") ||
						tags.equalsIgnoreCase("5F36") ||
						tags.equalsIgnoreCase("9F4E") ||
						tags.equalsIgnoreCase("9F16") ||
						tags.equalsIgnoreCase("9F1C") ||
						tags.equalsIgnoreCase("DF8238") ||
						tags.equalsIgnoreCase("DF8272") ||
						tags.equalsIgnoreCase("DF8273") ||
						tags.equalsIgnoreCase("DF8274") ||
						tags.equalsIgnoreCase("DF8275") ||
						tags.equalsIgnoreCase("DF8276") ||
						tags.equalsIgnoreCase("DF8277") ||
						tags.equalsIgnoreCase("9F33") ||
						tags.equalsIgnoreCase("9F35") ||
						tags.equalsIgnoreCase("DF8367") ||
						tags.equalsIgnoreCase("DF8370") ||
						tags.equalsIgnoreCase("DF837B") ||
						tags.equalsIgnoreCase("DFDF02") ||
						tags.equalsIgnoreCase("DFDF05") ||
						tags.equalsIgnoreCase("DFDF45") ||
						tags.equalsIgnoreCase("DFDF46")) {
						// valid tag
					}
					else {
						// tags DF8400 to DF847F are also accepted
						if(iKey >= 0xDF8400 && iKey <= 0xDF847F) {
							// valid tag
						}
						else {
							onError(ErrorCode.INPUT_INVALID, "Tag " + tags + " not allowed to read");
							return;
						}
					}
					byte[] tagAndData = ByteUtil.hexToBytes(tags);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(Config.commandPrefix);
					baos.write(tagAndData, 0, tagAndData.length);
					session.reset();
					// Command 0x48 with the prefix and the tag bytes.
					DataCommand dataCommand = new DataCommand((byte)0x48, baos.toByteArray());
					if(!sendCommand(dataCommand)) {
						onError(ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		}).start();
	}

	void readAID(final String aid) {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				
				if (bbDeviceMode) {
					device.readAID(aid);
				} else {
					// Only the device controller supports AID reads and updates.
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}

	void updateAID(final Hashtable<String, String> aidParams) {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				
				if (bbDeviceMode) {
					device.updateAID(aidParams);
				} else {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}

	/**
	 * Unlike most requests, this does not check the connection mode before starting.
	 */
	void sendStringCommand(final String command) {
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				
				if (bbDeviceMode) {
					device.sendStringCommand(command);
				} else {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}

	void requestDeviceInfo() {
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				
				if (bbDeviceMode) {
					device.requestDeviceInfo();
				} else {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}

	/**
	 * The device path answers through device. The audio path sends the 0x50 readiness query
	 * itself, whatever cardState holds, blocks a worker on lock, and once woken reports whether
	 * cardState is set.
	 */
	void isDeviceHere() {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (bbDeviceMode) {
			device.isDeviceHere();
		} else {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					session.reset();
					// Sent without waitForDeviceReady, since it is the same query.
					boolean isSent = sendCommand(new DataCommand((byte) 0x50, new byte[]{Config.commandPrefix, 0, (byte) 0xFA}));
					if (!isSent) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
						return;
					}
					// Tells the player a reply is due.
					audioPlayer.expectResponse();
					// Block until the lock is notified; cardState then tells whether the device answered
					synchronized (lock) {
						try {
							lock.wait();
						} catch (InterruptedException e) {}
					}
					if (cardState == null) {
						onDeviceHere(false);
					} else {
						onDeviceHere(true);
					}
				}
			}).start();
		}
	}

	/**
	 * Only in AUDIO mode. The audio path resets the parser, restarts the player and runs
	 * Config.beginAudio on a new thread; audioLevel is cleared on both paths.
	 */
	void resetAudio() {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (getCurrentMode() != ConnectionState.AUDIO) {
			onError(BaseController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			return;
		}
		audioLevel = 0;
		if (bbDeviceMode) {
			device.resetAudio();
		} else {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
			
			session.reset();
			audioPlayer.stop();
			audioPlayer.resume();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Config.beginAudio();
				}
			}).start();
		}
	}

	void pauseAudio() {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (getCurrentMode() != ConnectionState.AUDIO) {
			onError(BaseController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			return;
		}
		// The audio path acts only while audio is busy: it drops the command in flight and ends
		// audio.
		if (bbDeviceMode) {
			device.pauseAudio();
		} else {
			ensureHeadsetReceiver();
			if (Config.deviceBusy) {
				audioPlayer.clearCurrent();
				Config.endAudio();
			}
		}
	}

	/**
	 * On the device path the text goes through device and then, if audio is not busy, through
	 * Config as well.
	 */
	void sendText(final String text) {
		if (bbDeviceMode) {
			device.sendText(text);
		} else {
			ensureHeadsetReceiver();
		}
		if (!Config.deviceBusy) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Config.sendTextMessage(text);
				}
			}).start();
		} else {
			onError(BaseController.ErrorCode.DEVICE_BUSY, "");
		}
	}

	void clearState() {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (bbDeviceMode) {
			device.clearState();
		} else {
			ensureHeadsetReceiver();
		}
		// Forgets the last text, then re-applies settings with the true flag.
		Config.lastText = "";
		updateSettings(true);
	}

	public void initSession(final String sessionId) {
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				if (bbDeviceMode) {
					device.initSession(sessionId);
				} else {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}

	/**
	 * Always false on the audio link.
	 */
	public boolean isSessionInitialized() {
		if (bbDeviceMode) {
			return device.isSessionInitialized();
		}
		return false;
	}

	/**
	 * Does nothing on the audio link.
	 */
	public void resetSession() {
		if (bbDeviceMode) {
			device.resetSession();
		}
	}

	/**
	 * Joins fixed build text with BbDeviceController's version.
	 */
	static String getApiVersion() {
		return "2.13.1-beta3 Build : 1140 "
				+ "(BBDevice " + BbDeviceController.getApiVersion() + ")";
	}

	BaseController.ConnectionState getCurrentMode() {
		return currentMode;
	}

	void setCurrentMode(BaseController.ConnectionState mode) {
		this.currentMode = mode;
	}

	void clearMode() {
		currentMode = ConnectionState.NONE;
	}

	/**
	 * Only in AUDIO mode. Outside a startDevice switch it notifies the OTA controller. The device
	 * path stops the controller's audio and clears the mode. The audio path stops the player and
	 * recorder, ends busy audio unless a stop is pending, and keeps the mode during a switch.
	 */
	void stopAudio() {
		if (getCurrentMode() == ConnectionState.AUDIO) {
			if (!audioStopping && BaseController.otaEnabled) {
				try {
					BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
				} catch (Throwable t) {}
			}
			if (bbDeviceMode) {
				device.stopAudio();
				clearMode();
			} else {
				ensureHeadsetReceiver();
				audioPlayer.stop();
				audioRecorder.stop();
				if (Config.deviceBusy && !audioStopPending) {
					Config.endAudio();
				}
				if (!audioStopping) {
					clearMode();
				}
			}
		} else {
			onError(BaseController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Only from NONE, and the mode is set to AUDIO first. On the audio link, a recorder failure
	 * stops the player, resets the mode and reports FAIL_TO_START_AUDIO.
	 */
	void startAudio() {
		if (getCurrentMode() == ConnectionState.NONE) {
			setCurrentMode(ConnectionState.AUDIO);
			if (bbDeviceMode) {
				device.startAudio();
			} else {
				ensureHeadsetReceiver();
				audioPlayer.resume();
				try {
					audioRecorder.start();
				} catch (Exception e) {
					audioPlayer.stop();
					clearMode();
					onError(BaseController.ErrorCode.FAIL_TO_START_AUDIO, "");
				}
				// The volume is raised after starting.
				adjustVolume();
			}
		} else {
			onError(BaseController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Works like startAudio's audio path without the volume step, and it takes the audio path even
	 * in bbDeviceMode. It stores data as the device state, so waitForDeviceReady skips its query.
	 */
	void startAudioWithData(byte[] data) {
		if (getCurrentMode() == ConnectionState.NONE) {
			setCurrentMode(ConnectionState.AUDIO);
			ensureHeadsetReceiver();
			audioPlayer.resume();
			try {
				audioRecorder.start();
			} catch (Exception e) {
				audioPlayer.stop();
				clearMode();
				onError(BaseController.ErrorCode.FAIL_TO_START_AUDIO, "");
			}
			setDeviceData(data);
		} else {
			onError(BaseController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	void deleteDeviceController() {
		log("[deleteBBDeviceController]");
		if (device != null) {
			log("[deleteBBDeviceController] Checkpoint 1");
			// The connection in use, audio or USB, is stopped before the controller is deleted.
			if (device.getConnectionMode() == BbDeviceController.ConnectionMode.AUDIO) {
				log("[deleteBBDeviceController] Checkpoint 2");
				device.stopAudio();
				log("[deleteBBDeviceController] Checkpoint 3");
			} else if (device.getConnectionMode() == BbDeviceController.ConnectionMode.USB) {
				log("[deleteBBDeviceController] Checkpoint 4");
				device.stopUsb();
				log("[deleteBBDeviceController] Checkpoint 5");
			}
			log("[deleteBBDeviceController] deleteBBDeviceController");
			device.deleteBBDeviceController();
			device = null;
		}
		log("[deleteBBDeviceController] End");
	}

	void suspend() {
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
		}
		// Until the next sendCommand, incoming packets and statuses are ignored, and the command
		// in flight is dropped.
		cancelled = true;
		audioPlayer.clearCurrent();
	}

	void setHeadsetAudio(boolean enabled) {
		ensureHeadsetReceiver();
		// The volume is raised only on a switch from off to on, and only after a plug event has
		// shown a connected headset.
		if (audioModeEnabled != enabled && enabled && headsetReceiver.headsetPlugSeen
				&& headsetReceiver.headsetConnected) {
			adjustVolume();
		}
		audioModeEnabled = enabled;
	}

	boolean isHeadsetAudio() {
		ensureHeadsetReceiver();
		return audioModeEnabled;
	}

	/**
	 * The device path deletes the controller and returns to the audio link; a failure there means
	 * it was already deleted. Then the player and recorder stop, the receiver is removed and the
	 * volume restored, and busy audio ends unless a stop is pending. Afterwards
	 * ensureHeadsetReceiver throws.
	 */
	void close() {
		if (bbDeviceMode) {
			try {
				device.deleteBBDeviceController();
				device = null;
			} catch (Exception e) {
				throw new IllegalStateException("EmvSwipeController has been deleted already");
			}
			bbDeviceMode = false;
		} else {
			ensureHeadsetReceiver();
		}
		
		audioPlayer.stop();
		audioRecorder.stop();
		unregisterHeadsetReceiver();
		if (Config.deviceBusy && !audioStopPending) {
			Config.endAudio();
		}
	}

	/**
	 * Delegates to TlvParser.parseTlv; the card-number path uses it.
	 */
	static Hashtable<String, String> decodeTlv(String str) {
		return TlvParser.parseTlv(str);
	}

	private void log(String msg) {
	}

	void logMessage(final String msg) {
	}

	// ResponseParser reports what it reads from the device through the notify* members below;
	// each passes it on to the relay above that tells the listener.

	void notifyCardStatus(BaseController.CardStatus status) {
		// A card status alone, with no data table.
		onCheckCardStatus(status);
	}

	void notifyStatus(BaseController.CardStatus status, Hashtable<String, String> data) {
		notifyCheckCardResult(status, data);
	}

	void notifyStatus(ErrorCode errorCode, String message) {
		onError(errorCode, message);
	}

	void notifyStatus(ControllerTypes.ResultStatus status) {
		// Maps by enum name, so each ControllerTypes constant used must have a BaseController
		// constant of the same name, or valueOf throws IllegalArgumentException. The other
		// name-based mappings below follow the same rule.
		notifyStartEmvResult(BaseController.EmvStartResult.valueOf(status.name()));
	}

	void notifyStatus(ControllerTypes.ResultStatus status, String ksn) {
		notifyStartEmvResultKsn(BaseController.EmvStartResult.valueOf(status.name()), ksn);
	}

	void notifyStatus(ControllerTypes.TlvResult result, String value) {
		onReturnReadTerminalSettingValue(DeviceException.valueOf(result.name()), value);
	}

	void notifyStatus(ControllerTypes.PowerStatus status, String data) {
		onReturnFelicaCardDataResult(BaseController.NfcStatus.valueOf(status.name()), data);
	}

	void notifyStatus(ControllerTypes.PowerStatus status, String data, int length) {
		notifyNfcDataResult(BaseController.NfcStatus.valueOf(status.name()), data, length);
	}

	void notifyStatus(boolean isSuccess, String apdu, int apduLength) {
		notifyApduResult(isSuccess, apdu, apduLength);
	}

	void notifyMessage(boolean isSuccess, String apdu) {
		notifyApduResultPkcs7(isSuccess, apdu);
	}

	void notifyResponse(boolean isSuccess, String atr, int atrLength) {
		notifyPowerOnNfc(isSuccess, atr, atrLength);
	}

	void notifyCheckResult(boolean isSuccess) {
		notifyPowerOffNfc(isSuccess);
	}

	void notifyTlvResult(ControllerTypes.TlvResult result) {
		onReturnUpdateTerminalSettingResult(DeviceException.valueOf(result.name()));
	}

	void notifyDisplayMessage(ControllerTypes.DisplayMessage message) {
		onRequestDisplayText(BaseController.DisplayText.valueOf(message.name()));
	}

	void notifyCapk(CapkInfo capk) {
		notifyCapkDetail(capk);
	}

	void notifyKsnInfo(Hashtable<String, String> ksnInfo) {
		onReturnKsn(ksnInfo);
	}

	/**
	 * The device's answer to the 0x50 query: its three state bytes.
	 */
	void notifyBytes(byte[] deviceData) {
		setDeviceData(deviceData);
	}

	/**
	 * The device's configuration; its firmware version serves as the device state.
	 */
	void notifyDeviceConfig(Hashtable<String, String> deviceConfig) {
		// The firmwareVersion hex becomes cardState, which startEmv compares against its
		// thresholds.
		setDeviceData(ByteUtil.hexToBytes(deviceConfig.get("firmwareVersion")));
	}

	/**
	 * The device took a block of the data to encrypt and wants the next one.
	 */
	void notifyEncryptData(Hashtable<String, String> settings) {
		// settings is not used; sendDataBlock continues the audio transfer from blockIndex.
		sendDataBlock(null);
	}

	void notifyEvent() {
		// Relayed as a PIN entry request.
		onRequestPinEntry();
	}

	void notifyCleared() {
		onDeviceReset();
	}

	void notifyValue(String tlv) {
		onRequestVerifyId(tlv);
	}

	void notifyData(String tlv) {
		onRequestAdviceProcess(tlv);
	}

	void notifyHexData(String pan) {
		onRequestReferProcess(pan);
	}

	void notifyRecordA(String response) {
		// Responses in the first batch phase arrive here.
		onCommandResponse(response);
	}

	void notifyRecordB(String response) {
		// notifyRecordB and notifyPayload both lead to onBatchResponse.
		onBatchResponse(response);
	}

	void notifyPayload(String response) {
		onBatchResponse(response);
	}

	void notifyResultData(String tlv) {
		notifyTransactionLog(tlv);
	}

	void notifyError(byte cmd) {
		// cmd is not used; every such error reaches the listener as UNKNOWN with no message.
		onError(ErrorCode.UNKNOWN, "");
	}

	/**
	 * A reply was taken in; it is acknowledged when the device asked for that.
	 */
	void notifyCommand(byte cmd) {
		// Acknowledged when a -16 status asked for it or Config.ackEnabled is on.
		if (awaitingAck || Config.ackEnabled) {
			sendAck(cmd);
		}
	}

	/**
	 * Follows HEADSET_PLUG broadcasts for this controller and keeps the plug state that the
	 * audio-path requests check.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		private ControllerListener controller;
		/**
		 * True only after the last plug event reported both a plugged state and a microphone.
		 */
		private boolean headsetConnected = false;	
		/**
		 * Set by the first plug event; setHeadsetAudio adjusts the volume only after one has
		 * arrived.
		 */
		private boolean headsetPlugSeen = false;
		
		private HeadsetPlugReceiver(ControllerListener controller) {
			this.controller = controller;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			log("[HeadsetPlugReceiver][onReceive] context : " + context + ", intent : " + intent);
			// Plug events are ignored while the mode is neither AUDIO nor NONE.
			if (controller.getCurrentMode() != ConnectionState.AUDIO
					&& controller.getCurrentMode() != ConnectionState.NONE) {
				return;
			}
			if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
				headsetPlugSeen = true;
				// The broadcast's "state" extra is non-zero when a plug is in, and "microphone" is
				// non-zero when that plug has a microphone, so headphones without one count as
				// unplugged.
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				headsetConnected = (state != 0 && microphone != 0);

				final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (headsetConnected) {
					// Settings are re-applied on each plug.
					updateSettings(false);
					if (audioModeEnabled) {
						controller.onDevicePlugged();
					}
					
					// Restart recording on these models when a headset is plugged in
					if ((Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID2") 
							|| Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB612")
							|| Build.MODEL.equalsIgnoreCase("ME525+")) 
							&& audioRecorder.isRunning()) {
						// For a few models, when the recorder is running, recording is stopped,
						// paused for 200 ms and started again; a failed restart is ignored.
						audioRecorder.stop();
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							audioRecorder.start();
						} catch (Exception e) {}
					}
					
					// The volume is raised when headset audio is on or the link is in AUDIO mode.
					if (audioModeEnabled || (controller.getCurrentMode() == ConnectionState.AUDIO)) {
						adjustVolume();
					}
				} else {
					if (audioModeEnabled) {
						controller.onDeviceUnplugged();
					}
					
					if (bbDeviceMode) {
						// Read before deletion, to decide whether to restart the audio link.
						BbDeviceController.ConnectionMode deviceType = device.getConnectionMode();
						bbDeviceMode = false;
						device.stopAudio();
						device.deleteBBDeviceController();
						device = null;
						// If the controller had an audio connection, this class's own audio link
						// restarts. clearMode comes first because startAudio runs only from NONE.
						if (deviceType == BbDeviceController.ConnectionMode.AUDIO) {
							clearMode();
							startAudio();
						}
					}
					// Forgetting the state makes the next request query whichever device is
					// plugged in next.
					cardState = null;
					// Ends any request in progress, and later packets are dropped until a new
					// command is sent.
					suspend();
					
					if (audioModeEnabled && (controller.getCurrentMode() == ConnectionState.AUDIO)) {
						// With volumeDelayEnabled the stream is muted 300 ms later on its own
						// thread. One model gets maximum volume instead, and all others are muted
						// at once.
						if (Config.volumeDelayEnabled) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
									log("[onReceive] setStreamVolume : 0 (1)");
									FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: 0 (1)");
								}
							}).start();
						} else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
							log("[onReceive] setStreamVolume (Max vol) : " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + " (2)");
						} else {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
							log("[onReceive] setStreamVolume : 0 (3)");
							FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: 0 (3)");
						}
					}
					
					// Busy audio ends on unplug.
					if (Config.deviceBusy) {
						Config.endAudio();
					}
				}
			}
		}

		private boolean isHeadsetPlugged() {
			return headsetConnected;
		}
	}
}
