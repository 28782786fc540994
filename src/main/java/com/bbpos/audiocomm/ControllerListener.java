package com.bbpos.audiocomm;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.audiocomm.SwipeController.BaseListener;
import com.bbpos.audiocomm.SwipeController.BatteryLevel;
import com.bbpos.audiocomm.SwipeController.CheckCardMode;
import com.bbpos.audiocomm.SwipeController.ConnectionState;
import com.bbpos.audiocomm.SwipeController.EncryptionMethod;
import com.bbpos.audiocomm.SwipeController.EncryptionPadding;
import com.bbpos.audiocomm.SwipeController.ErrorCode;
import com.bbpos.audiocomm.SwipeController.KeySource;
import com.bbpos.audiocomm.SwipeController.KeyUsage;
import com.bbpos.audiocomm.SwipeController.TransactionType2;
import com.bbpos.bbdevice001.BbDeviceController;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * All state is static, so every instance shares it. The constructor resets it and points Config at
 * the new instance, so only the most recently built controller is in effect.
 */
final class ControllerListener {
    private static String[] commandList;
    static String[] dataNames;
    static Hashtable<Integer, String[]> commandTable;
    private static int[] commandIds;
    private static Hashtable<Integer, String> errorMessages;
    private static boolean audioModeEnabled = false;
    private static Context context;
    static BaseListener listener;
    private static AudioReceiver audioRecorder;
    private static AudioCommandSender audioPlayer;
    private static ResponseParser session;
    static BbDeviceController device;
    private static HeadsetPlugReceiver headsetReceiver;
    static final Object lock = new Object();
    static byte[] cardState = null;
    static List<byte[]> dataChunks;
    static double audioLevel = 0.0;
    static boolean bbDeviceMode = false;
    static boolean audioStopping = false;
    static boolean audioStopPending = false;
    private static boolean headsetRegistered;
    private static int originalVolume = 0;
    static byte[] tagBytes = {67, 66, 47, 78, 111, 80, 97};
    private static boolean cancelled = false;
    private static Handler handler;
    private static int applicationCount = -1;
    private static boolean amountRequested = false;
    private static String amountText = "0";
    private static String cashbackAmount = "0";
    private static String currencyCode = "";
    private static TransactionType2 transactionType = null;
    private static byte[] pendingData;
    private static byte[] pendingData2 = null;
    private static int blockIndex = 0;
    static boolean initialized = false;
    private static int chunkCount;
    private static int chunkIndex;
    static boolean awaitingAck = false;
    private ConnectionState currentMode = ConnectionState.NONE;
    private static byte[] capkData;
    static final byte[] maskBytes = {-30, -104, -30, 49};
    private static final String LOG_TAG = ControllerListener.class.getName();

    ControllerListener(Context context, BaseListener listener) {
        // The application context is kept so that the static field does not hold on to an
        // Activity.
        ControllerListener.context = context.getApplicationContext();
        ControllerListener.listener = listener;
        // Runs before the new sender and receiver are built, so only instances already held in the
        // static fields can be reinitialised here.
        this.updateSettings(false);
        FileLogger.flush();
        ByteUtil.listener = this;
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one.
        handler = new Handler();
        audioPlayer = new AudioCommandSender(this, context);
        audioRecorder = new AudioReceiver(this);
        session = new ResponseParser(this);
        cardState = null;
        bbDeviceMode = false;
        audioStopPending = false;
        audioLevel = 0;
        cancelled = false;
        audioModeEnabled = false;
        applicationCount = -1;
        amountRequested = false;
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
        Config.controller = this;
        Config.audioPlayer = audioPlayer;
        Config.audioRecorder = audioRecorder;
        Config.context = context;
        // Registered last; this also records the volume that unregisterHeadsetReceiver restores.
        this.registerHeadsetReceiver();
    }

    /**
     * Compares bytes as unsigned 0..255, so 0x80 ranks above 0x7F. It loops over first.length, so
     * second must be at least that long; if first is a prefix of second, the result is 0. A null
     * first always gives -1.
     */
    private static int compareBytes(byte[] first, byte[] second) {
        if (first == null) {
            return -1;
        } else {
            for (int i = 0; i < first.length; ++i) {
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

    private void updateSettings(boolean enabled) {
        int previousEncoderMode = Config.encoderMode;
        boolean previousAudioTrackMode = Config.audioTrackMode;
        Config.applySettings(enabled);
        // The encoder and the audio track are rebuilt only when their Config setting actually
        // changed.
        if (audioRecorder != null && previousEncoderMode != Config.encoderMode) {
            audioRecorder.initEncoder();
        }

        if (audioPlayer != null && previousAudioTrackMode != Config.audioTrackMode) {
            audioPlayer.reinitAudioTrack();
        }

    }

    private void registerHeadsetReceiver() {
        // Drops a receiver left from an earlier instance. The exception is ignored because it may
        // no longer be registered.
        if (headsetReceiver != null) {
            try {
                context.unregisterReceiver(headsetReceiver);
            } catch (Exception e) {
            }
        }

        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        // Saved so that the stream 3 volume can be restored when the receiver is unregistered.
        originalVolume = audioManager.getStreamVolume(3);
        FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] originalVolume : " + originalVolume);
        IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        headsetReceiver = new HeadsetPlugReceiver(this);
        context.registerReceiver(headsetReceiver, filter);
    }

    private void unregisterHeadsetReceiver() {
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
        }

        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        audioManager.setStreamVolume(3, originalVolume, 0);
        this.log("[unregisterHeadsetPlugReceiver] setStreamVolume originalVolume : " + originalVolume);
        FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume originalVolume : " + originalVolume);
        // A null receiver is the marker that ensureHeadsetReceiver treats as deleted.
        headsetReceiver = null;
    }

    private void ensureHeadsetReceiver() {
        if (headsetReceiver == null) {
            this.clearMode();
            throw new IllegalStateException("EmvSwipeController has been deleted already");
        }
    }

    private void adjustVolume() {
        final AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        // This model is first set to 0, whatever branch follows.
        if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
            audioManager.setStreamVolume(3, 0, 0);
            this.log("[adjustVolume] setStreamVolume : 0 (1)");
        }

        if (Config.volumeAdjustEnabled) {
            // In this branch the target is set after a 300 ms delay, not right away.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Example: a maximum of 15 and volumeOffset 2 give a target of 13.
                    final int volume = audioManager.getStreamMaxVolume(3) - Config.volumeOffset;
                    audioManager.setStreamVolume(3, volume, 0);
                    ControllerListener.this.log("[adjustVolume] setStreamVolume : " + volume + " (2)");
                    FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: " + volume + " (2)");
                    if (audioManager.getStreamVolume(3) != volume) {
                        // Retry up to 10 times, once per second, until the volume sticks
                        ControllerListener.handler.post(new Runnable() {
                            public void run() {
                                int attempts = 0;

                                do {
                                    audioManager.setStreamVolume(3, volume, 1);
                                    ControllerListener.this.log("[adjustVolume] setStreamVolume : " + volume + " (3)");
                                    FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: " + volume + " (3)");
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
                        });
                    }

                }
            }, 300L);
        } else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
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
            final int volume = audioManager.getStreamMaxVolume(3) - Config.volumeOffset;
            audioManager.setStreamVolume(3, volume, 0);
            this.log("[adjustVolume] setStreamVolume : " + volume + " (6)");
            FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: " + volume + " (6)");
            if (audioManager.getStreamVolume(3) != volume) {
                handler.post(new Runnable() {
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
                });
            }
        }

    }

    void startDevice(final Hashtable<String, String> settings) {
        // Cleared first so the wait loop below does not return early on a controller left from an
        // earlier start.
        device = null;
        final InitCallback callback = new InitCallback(this);
        handler.post(new Runnable() {
            public void run() {
                if (Config.deviceBusy) {
                    ControllerListener.audioStopPending = true;
                }

                // audioStopping is true only while stopAudio runs. audioStopPending records that
                // the device was busy when the switch began.
                ControllerListener.audioStopping = true;
                ControllerListener.this.stopAudio();
                ControllerListener.audioStopping = false;
                ControllerListener.bbDeviceMode = true;
                ControllerListener.device = new BbDeviceController(ControllerListener.context, callback);
                ControllerListener.device.setHeadsetAudio(true);
                ControllerListener.device.start(settings);
                // The device ID is sent only when one is configured.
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
            // A further fixed 500 ms pause after the ready callback, before the caller goes on.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    boolean sendCommand(DataCommand command) {
        // The error count and flags are reset before each new command. A false result means the
        // command was not queued, and callers report DEVICE_BUSY.
        audioRecorder.errorCount = 0;
        awaitingAck = false;
        cancelled = false;
        return audioPlayer.enqueue(command);
    }

    void sendByte(byte cmd) {
        StatusCommand command = new StatusCommand(cmd, (byte) 0);
        audioPlayer.enqueue(command);
    }

    void sendAck(byte cmd) {
        // Sub-command -14 is the same value that handleStatusCommand treats as a request to resend
        // the current command.
        StatusCommand command = new StatusCommand(cmd, (byte) -14);
        audioPlayer.enqueue(command);
    }

    void handleStatusCommand(StatusCommand command) {
        // awaitingAck is cleared by every status and is set again only by sub-command -16.
        awaitingAck = false;
        // While cancelled, every status is dropped. sendCommand clears the flag.
        if (!cancelled) {
            // While the device is busy, only sub-command -12 has an effect: it resends the current
            // command.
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
                    // cardState == null marks that this status has not been seen yet. The first
                    // one sets cardState to three zero bytes and wakes the thread waiting on lock.
                    // Later ones raise CMD_NOT_AVAILABLE only if they refer to the command now
                    // being sent.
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
                        this.onBatteryLow(BatteryLevel.LOW);
                        audioPlayer.handleStatus(command);
                        if (command.getCmd() == 122) {
                            this.notifyCheckCardMode(CheckCardMode.SWIPE_OR_INSERT);
                        } else if (command.getCmd() == 126) {
                            this.onReturnCancelCheckCardResult(true);
                        } else if (command.getCmd() == 104) {
                            // A status for cmd 104 is the cue to upload the next CAPK block, so
                            // the upload continues one block per status until sendSecondaryBlock
                            // finds no bytes left.
                            this.sendSecondaryBlock();
                        }
                    } else if (command.getSubCmd() == -10) {
                        this.onBatteryLow(BatteryLevel.CRITICALLY_LOW);
                        audioPlayer.handleStatus(command);
                    } else {
                        audioPlayer.handleStatus(command);
                        if (command.getCmd() == 122) {
                            this.notifyCheckCardMode(CheckCardMode.SWIPE_OR_INSERT);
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

    void startPayment() {
        if (!headsetReceiver.isHeadsetPlugged()) {
            this.onNoDeviceDetected();
        } else if (Config.deviceBusy) {
            this.onError(ErrorCode.DEVICE_BUSY, "");
        } else {
            (new Thread(new Runnable() {
                public void run() {
                    if (ControllerListener.this.waitForDeviceReady()) {
                        // buildAmountData reads the amount fields before they are reset below.
                        // They are reset even if sending fails, so every payment needs fresh
                        // values.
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
        String amount = amountText;
        String cashbackAmount = ControllerListener.cashbackAmount;
        String currency = currencyCode;
        TransactionType2 type = transactionType;
        int decimals;
        // Currencies missing from the table are taken to have 2 decimals.
        if (CapkValidator.currencyDecimals.containsKey(currency)) {
            decimals = CapkValidator.currencyDecimals.get(currency);
        } else {
            decimals = 2;
        }

        String amountFraction = "";
        int amountDot = amount.indexOf(".");
        if (amountDot != -1) {
            amountFraction = amount.substring(amountDot + 1);
            amount = amount.substring(0, amountDot);
        }

        // Example with 2 decimals: "12.5" becomes "0000000012" + "50" = "000000001250", which is 6
        // bytes. With 0 decimals all 12 digits are integer digits. An empty string becomes all
        // zeros.
        while (amount.length() < 12 - decimals) {
            amount = "0" + amount;
        }

        while (amountFraction.length() < decimals) {
            amountFraction = amountFraction + "0";
        }

        byte[] amountBytes = ByteUtil.hexToBytes(amount + amountFraction);
        int cashbackDot = cashbackAmount.indexOf(".");
        String cashbackFraction = "";
        if (cashbackDot != -1) {
            cashbackFraction = cashbackAmount.substring(cashbackDot + 1);
            cashbackAmount = cashbackAmount.substring(0, cashbackDot);
        }

        while (cashbackAmount.length() < 12 - decimals) {
            cashbackAmount = "0" + cashbackAmount;
        }

        while (cashbackFraction.length() < decimals) {
            cashbackFraction = cashbackFraction + "0";
        }

        byte[] cashbackBytes = ByteUtil.hexToBytes(cashbackAmount + cashbackFraction);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] currencyBytes = ByteUtil.hexToBytes(currency);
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

        return stream.toByteArray();
    }

    // Sends the next block of at most 240 bytes of pendingData
    void sendDataBlock(final Hashtable<String, Object> settings) {
        int length;
        // Example: a 500-byte payload gives blocks of 240, 240 and 20 bytes for blockIndex 0, 1
        // and 2; at blockIndex 3 the length is -220 and nothing is sent. blockIndex is advanced
        // only inside the worker thread, after this copy is taken, so a second call before that
        // thread runs copies the same block again.
        if (blockIndex * 240 + 240 > pendingData.length) {
            length = pendingData.length - blockIndex * 240;
        } else {
            length = 240;
        }

        if (length <= 0) {
            return;
        }

        final byte[] block = new byte[length];
        System.arraycopy(pendingData, blockIndex * 240, block, 0, length);
        (new Thread(new Runnable() {
            public void run() {
                if (ControllerListener.this.waitForDeviceReady()) {
                    // In BbDevice mode the whole pendingData is handed over in one call, not this
                    // block. The settings table passed in is changed in place: enum values are
                    // replaced by their converted values.
                    if (ControllerListener.bbDeviceMode) {
                        if (settings != null) {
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
                            data.put("data", ControllerListener.pendingData);
                            ControllerListener.device.encryptDataWithSettings(data);
                        }

                    } else {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        stream.write(Config.messageType);
                        // The header is message type, total block count and the 1-based number of
                        // this block, e.g. 3 and then 1, 2, 3 for 500 bytes. write(int) keeps only
                        // the low 8 bits, so a count or index above 255 wraps.
                        stream.write((int) Math.ceil((double) ControllerListener.pendingData.length / 240.0D));
                        ++ControllerListener.blockIndex;
                        stream.write(ControllerListener.blockIndex);
                        stream.write(block, 0, block.length);
                        // The parser is reset before each block so that a reply is not read
                        // against bytes left over from the previous exchange.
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
                        ControllerListener.this.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
                    } else {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        stream.write(Config.messageType);
                        stream.write((int) Math.ceil((double) ControllerListener.capkData.length / 240.0D));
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
}
