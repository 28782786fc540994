/*
 * Drives a Bluetooth (and in part USB) receipt printer through one shared controller object and
 * reports every outcome to a single listener, always by posting to mainHandler. Public calls check
 * connectionMode and the IDLE/BUSY state, then take one of two paths chosen by deviceType. For
 * DeviceType.SIMPLYPRINT, sendPrintData sends a 0x52 settings command and parks the data in
 * pendingData; flushPendingData, when invoked, starts the job, which sendNextBlock splits into
 * 1000-byte 0x5E commands sent through connectionManager. For DeviceType.SIMPLYPRINTPRO, a worker
 * thread writes straight to PrinterInstance, and connection events come back as messages to
 * messageHandler. Responses arriving through handleResponse and handlePacket are routed by code,
 * and most result callbacks set the state back to IDLE.
 */
package com.bbpos.simplyprint;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.printer.sdk.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * listener, connectionManager, packetSender and receiverRegistered are static, so each
 * construction overwrites them for every holder of an older instance.
 */
public class SimplyPrintController {
    /**
     * Replaced by every getInstance call, so callbacks posted after that reach only the most
     * recently supplied listener.
     */
    private static SimplyPrintControllerListener listener;
    protected static SimplyPrintController instance;

    protected static byte[] magicBytes = new byte[] { 'C', 'B', '/', 'N', 'o', 'P', 'a' };
    /**
     * Set to true only when an 0xF0 or 0xF2 acknowledgement arrives; cleared by every response and
     * before every DataCommand is sent.
     */
    protected boolean commandPending = false;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the first
     * getInstance call must come from a thread that has one, and all listener callbacks run on
     * that thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * When true, handleResponse and handlePacket drop input; sendCommand resets it to false for
     * each DataCommand.
     */
    private boolean ignoreResponses = false;
    /**
     * Holds the whole job being sent in 1000-byte blocks; kept after the job so resendPrintData
     * can start it again.
     */
    protected byte[] printData = null;
    /**
     * Counts blocks already sent, starting from 0 in startPrint; after each send it equals the
     * 1-based number of the block just sent, and it stays -1 until the first job.
     */
    protected int currentBlock = -1;
    protected int blockCount = -1;
    private static final String TAG = SimplyPrintController.class.getName();
    private static ConnectionManager connectionManager;
    private BluetoothDevice bluetoothDevice = null;
    private UsbDevice usbDevice = null;
    /**
     * Picked by connectBT from the device name and returned to SIMPLYPRINT on every disconnect
     * callback.
     */
    protected DeviceType deviceType = DeviceType.SIMPLYPRINT;
    /**
     * Holds the data of a SIMPLYPRINT job between the settings command and flushPendingData, which
     * consumes it and sets it back to null.
     */
    private byte[] pendingData = null;
    /**
     * Written by the SIMPLYPRINTPRO worker thread and by setPrinterResult, then read when the
     * posted onReturnPrintResult2 runnable runs.
     */
    private PrinterResult printerResult = PrinterResult.WRONG_CMD;
    /**
     * Tracks whether aclReceiver is registered so that message 103 unregisters it only once;
     * Android throws IllegalArgumentException when asked to unregister a receiver it does not
     * hold.
     */
    private static boolean receiverRegistered = false;
    private State state = State.IDLE;
    private String charsetName = "EUC_KR";

    protected static enum DeviceType {
        SIMPLYPRINT, SIMPLYPRINTPRO,
    }

    protected static enum State {
        IDLE, BUSY,
    }

    public static enum PrinterResult {
        SUCCESS, NO_PAPER_OR_COVER_OPENED, WRONG_CMD, OVERHEAT,
    }

    public static enum BatteryStatus {
        LOW, CRITICALLY_LOW,
    }

    /**
     * Only COMM_LINK_UNINITIALIZED, UNKNOWN, COMM_ERROR, FAIL_TO_START_BT and TIMEOUT make
     * onError2 set the state back to IDLE; every other value leaves it unchanged.
     */
    public static enum Error {
        UNKNOWN,
        CMD_NOT_AVAILABLE,
        TIMEOUT,
        DEVICE_BUSY,
        INPUT_OUT_OF_RANGE,
        INPUT_INVALID,
        FAIL_TO_START_BT,
        COMM_LINK_UNINITIALIZED,
        INVALID_FUNCTION_IN_CURRENT_MODE,
        COMM_ERROR,
        HARDWARE_NOT_SUPPORTED,
        USB_NOT_SUPPORTED,
        FAIL_TO_START_USB,
        USB_DEVICE_PERMISSION_DENIED,
        USB_DEVICE_NOT_FOUND,
        BLUETOOTH_PERMISSION_DENIED,
        BLUETOOTH_LOCATION_PERMISSION_DENIED,
    }

    /**
     * Model-specific value, chosen from the phone model, that is sent as the
     * first byte of the print commands.
     */
    private static byte modelType = 0x00;

    static {
        // Runs once, when the class loads: Build.MODEL is compared case-insensitively with each
        // group of model strings, the first group that matches sets the value, and any other model
        // gets 0x00.
        if (Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("LG-P920") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB525") || Build.MODEL.equalsIgnoreCase("ME722") || Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("XT882") || Build.MODEL.equalsIgnoreCase("ME600") || Build.MODEL.equalsIgnoreCase("HTC T528w") || Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("DROID RAZR HD") || Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("GT-P3110") || Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("ST25i") || Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("ME525+") || Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("Motorola Electrify")) {
            modelType = 0x01;
        }
        else if (Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("GT-I8268") || Build.MODEL.equalsIgnoreCase("vivo S3") || Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("XT390") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("SCH-R680")) {
            modelType = 0x02;
        }
        else if (Build.MODEL.equalsIgnoreCase("MT620")) {
            modelType = 0x03;
        }
        else {
            modelType = 0x00;
        }
    }

    /**
     * Recreated by each constructor; sendNextBlock resets it before each block, and handlePacket
     * compares its command code with each incoming packet.
     */
    private static PacketSender packetSender;

    /**
     * Every method is called through mainHandler, so implementations run on the thread that first
     * created the controller.
     */
    public static interface SimplyPrintControllerListener {
        public void onBTReturnScanResults(List<BluetoothDevice> foundDevices);

        public void onBTScanStopped();

        public void onBTScanTimeout();

        public void onBTConnected(BluetoothDevice bluetoothDevice);

        public void onBTDisconnected();

        public void onUsbConnected();

        public void onUsbDisconnected();

        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoTable);

        public void onReturnPrintResult(PrinterResult printerResult);

        public void onBatteryLow(BatteryStatus batteryStatus);

        public void onError(Error errorState, String errorMessage);

        public void onReturnSetDarknessResult(boolean isSuccess);

        public void onReturnGetDarknessResult(int darkness);

    }

    /**
     * Set only by connectBT for a SIMPLYPRINTPRO device and null before that; the print worker,
     * both receivers and disconnectBT use it.
     */
    private PrinterInstance printerInstance;

    private IntentFilter intentFilter;

    /**
     * sendCommand forwards only in BLUETOOTH_2 and BLUETOOTH_4; in NONE or USB it reports
     * COMM_LINK_UNINITIALIZED, so USB printing goes only through printerInstance.
     */
    protected static enum ConnectionModeInternal {
        NONE, BLUETOOTH_2, BLUETOOTH_4, USB
    }

    /**
     * disconnectBT passes NotifyOnBTv2Disconnected to connectionManager.disconnect.
     */
    protected static enum NotifyID {
        NotifyOnBTv2Disconnected, NotifyOnError,
    }

    /**
     * null until the constructor sets it to NONE; connectBT and startBTScan act only from NONE.
     */
    private ConnectionModeInternal connectionMode;
    private Context context;

    /**
     * ControllerRef.controller is set before PacketSender and ConnectionManager are built, and
     * both receive this instance; the state then starts as IDLE with no connection. getInstance is
     * the intended way in.
     */
    protected SimplyPrintController(Context context, SimplyPrintControllerListener listener) {
        Logger.logDebug("[SimplyPrintController] [SimplyPrintController]");
        this.context = context;
        SimplyPrintController.listener = listener;
        Logger.init();
        ControllerRef.controller = this;
        packetSender = new PacketSender(this);
        connectionManager = new ConnectionManager(context, this);
        setState(State.IDLE);
        setConnectionMode(ConnectionModeInternal.NONE);
    }

    /**
     * A null listener is rejected on every call, but context is checked and used only when the
     * first instance is built; later calls ignore context and only swap the listener.
     */
    public static SimplyPrintController getInstance(Context context, SimplyPrintControllerListener listener) {
        Logger.logDebug("[SimplyPrintController] [getInstance] context : " + context + ", listener : " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("SimplyPrintControllerListener cannot be null");
        }

        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new SimplyPrintController(context, listener);
        } else {
            SimplyPrintController.listener = listener;
        }

        return instance;
    }

    protected void setState(State state) {
        this.state = state;
    }

    protected State getState() {
        return this.state;
    }

    protected void setConnectionMode(ConnectionModeInternal connectionMode) {
        this.connectionMode = connectionMode;
    }

    /**
     * A DataCommand first clears ignoreResponses and commandPending. In a Bluetooth mode the
     * result is whatever connectionManager.send returns; otherwise COMM_LINK_UNINITIALIZED is
     * reported and true is returned, so callers do not also report DEVICE_BUSY.
     */
    protected boolean sendCommand(Command command) {
        if (command instanceof DataCommand) {
            ignoreResponses = false;
            commandPending = false;
        }

        if ((connectionMode == ConnectionModeInternal.BLUETOOTH_2) || (connectionMode == ConnectionModeInternal.BLUETOOTH_4)) {
            return connectionManager.send(command);
        } else {
            onError2(Error.COMM_LINK_UNINITIALIZED, "");
            return true;
        }
    }

    /**
     * Sends a StatusCommand with 0x00 as its second byte, and the send result is discarded.
     */
    protected void sendSimpleCommand(byte commandId) {
        sendCommand(new StatusCommand(commandId, (byte) 0x00));
    }

    /**
     * Same as sendSimpleCommand but with 0xF2 as the second byte.
     */
    protected void sendAltCommand(byte commandId) {
        sendCommand(new StatusCommand(commandId, (byte) 0xF2));
    }

    /**
     * commandPending is cleared before the ignoreResponses check, so even a response that is
     * dropped leaves it false.
     */
    protected void handleResponse(StatusCommand response) {
        commandPending = false;

        if(ignoreResponses) {
            return;
        }

        byte responseCode = response.getCode();
        // 0xF0 and 0xF2 are both acknowledgements: they mark the command pending and, in a
        // Bluetooth mode, tell connectionManager through onAck rather than handleResponse.
        if ((responseCode == (byte) 0xF0) || (responseCode == (byte) 0xF2)) {
            commandPending = true;
            if ((connectionMode == ConnectionModeInternal.BLUETOOTH_2) || (connectionMode == ConnectionModeInternal.BLUETOOTH_4)) {
                connectionManager.onAck();
            }
        } else if (response.getCode() == (byte) 0xF1) {
            // 0xF1 counts only when its sub-code matches the id of the last command sent;
            // otherwise the response is neither reported nor forwarded.
            if (((connectionMode == ConnectionModeInternal.BLUETOOTH_2) || (connectionMode == ConnectionModeInternal.BLUETOOTH_4)) && (connectionManager.getLastCommandId() == response.getSubCode())) {
                onError2(Error.CMD_NOT_AVAILABLE, "");
                connectionManager.handleResponse(response);
            }
        } else if (response.getCode() == (byte) 0xF3) {
            // TIMEOUT is one of the errors that reset the state to IDLE, so a new print can be
            // started afterwards.
            onError2(Error.TIMEOUT, "");

            if ((connectionMode == ConnectionModeInternal.BLUETOOTH_2) || (connectionMode == ConnectionModeInternal.BLUETOOTH_4)) {
                connectionManager.handleResponse(response);
            }
        } else if (response.getCode() == (byte) 0xF4) {
            // This response code is ignored
        } else if (response.getCode() == (byte) 0xF5) {
            // 0xF5 and 0xF6 report the battery level but, unlike errors, leave the state
            // unchanged.
            onBatteryLow2(BatteryStatus.LOW);

            if ((connectionMode == ConnectionModeInternal.BLUETOOTH_2) || (connectionMode == ConnectionModeInternal.BLUETOOTH_4)) {
                connectionManager.handleResponse(response);
            }
        } else if (response.getCode() == (byte) 0xF6) {
            onBatteryLow2(BatteryStatus.CRITICALLY_LOW);

            if ((connectionMode == ConnectionModeInternal.BLUETOOTH_2) || (connectionMode == ConnectionModeInternal.BLUETOOTH_4)) {
                connectionManager.handleResponse(response);
            }
        } else {
            // Any code not listed above goes to connectionManager unchanged, but only in a
            // Bluetooth mode.
            if ((connectionMode == ConnectionModeInternal.BLUETOOTH_2) || (connectionMode == ConnectionModeInternal.BLUETOOTH_4)) {
                connectionManager.handleResponse(response);
            }
        }
    }

    /**
     * Sends the block at index currentBlock. Example: a 2500-byte job has blockCount 3; the blocks
     * are 1000 bytes from offset 0, 1000 from 1000, and 500 from 2000, and a fourth call fails the
     * bound check.
     */
    protected void sendNextBlock() {
        if (printData == null) {
            onError2(Error.UNKNOWN, "");
            return;
        }

        // With no blocks left, the UNKNOWN error also sets the state back to IDLE.
        if (currentBlock >= blockCount) {
            onError2(Error.UNKNOWN, "");
            return;
        }

        // The last block takes what remains: for 2500 bytes at currentBlock 2, min(1000, 2500 -
        // 2000) = 500.
        int blockSize = Math.min(1000, printData.length - (currentBlock * 1000));

        byte[] dataBlock = new byte[blockSize];
        System.arraycopy(printData, (currentBlock * 1000), dataBlock, 0, dataBlock.length);
        // The increment happens before the header is built, so the header carries the 1-based
        // block number: 1, 2, 3 for a three-block job.
        currentBlock++;

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        output.write(modelType);
        output.write(0x11);
        output.write((byte) 0xE0);
        // ByteArrayOutputStream.write keeps only the low eight bits, so each of these two fields
        // holds 0 to 255.
        output.write(blockCount);
        output.write(currentBlock);
        // The length is big-endian: 1000 is written as 0x03, 0xE8, and 500 as 0x01, 0xF4.
        output.write((dataBlock.length >> 8) & 0xFF);
        output.write(dataBlock.length & 0xFF);
        output.write(dataBlock, 0, dataBlock.length);

        // Resetting packetSender before the send means the reply to this block is matched against
        // fresh state.
        packetSender.reset();
        // false from sendCommand means connectionManager refused the command; the not-connected
        // case returns true and has already reported its own error.
        if (!sendCommand(new DataCommand((byte) 0x5E, output.toByteArray()))) {
            onError2(Error.DEVICE_BUSY, "");
        }
    }

    /**
     * If the packet's code differs from the command packetSender expects, or its sub-code is 0x00,
     * connectionManager's pending command is cancelled; in every case the packet still goes on to
     * packetSender.
     */
    protected void handlePacket(DataCommand packet) {
        if (ignoreResponses) {
            return;
        }

        if (packetSender.getCommandCode() != packet.getCode() || packet.getSubCode() == 0x00) {
            if ((connectionMode == ConnectionModeInternal.BLUETOOTH_2) || (connectionMode == ConnectionModeInternal.BLUETOOTH_4)) {
                connectionManager.cancelPending();
            }
        }

        packetSender.handleResponse(packet);
    }

    protected void onBTv2Detected() {
        Logger.logDebug("[SimplyPrintController] [onBTv2Detected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * The list is handed to the listener as received, on the handler thread.
     */
    protected void onBTReturnScanResults2(final List<BluetoothDevice> foundDevices) {
        Logger.logDebug("[SimplyPrintController] [onBTReturnScanResults] (2) foundDevices : " + StringUtils.toDisplayString(foundDevices));
        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onBTReturnScanResults(foundDevices);
            }
        });
    }

    /**
     * The state is set on the calling thread at once, before the listener runs.
     */
    protected void onBTConnected2(final BluetoothDevice bluetoothDevice) {
        Logger.logDebug("[SimplyPrintController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);
        // Updating State
        setState(State.IDLE);

        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onBTConnected(bluetoothDevice);
            }
        });
    }

    /**
     * connectionMode, deviceType and bluetoothDevice are cleared here so that a later connectBT,
     * which requires NONE, can choose the device type again.
     */
    protected void onBTDisconnected2() {
        Logger.logDebug("[SimplyPrintController] [onBTDisconnected] (2)");
        setState(State.IDLE);
        setConnectionMode(ConnectionModeInternal.NONE);
        deviceType = DeviceType.SIMPLYPRINT;
        bluetoothDevice = null;

        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onBTDisconnected();
            }
        });
    }

    /**
     * stopBTScan calls this directly after stopping, so the listener hears of the stop whether or
     * not a scan was running.
     */
    protected void onBTScanStopped2() {
        Logger.logDebug("[SimplyPrintController] [onBTScanStopped]");
        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onBTScanStopped();
            }
        });
    }

    protected void onBTScanTimeout2() {
        Logger.logDebug("[SimplyPrintController] [onBTScanTimeout]");
        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onBTScanTimeout();
            }
        });
    }

    /**
     * Sets the state back to IDLE; nothing reaches the listener.
     */
    protected void onConnectionReset() {
        // Updating State
        setState(State.IDLE);

        this.mainHandler.post(new Runnable() {
            public void run() {
            }
        });
    }

    protected void onUsbConnected2() {
        Logger.logDebug("[SimplyPrintController] [onUsbConnected]");
        // Updating State
        setState(State.IDLE);

        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onUsbConnected();
            }
        });
    }

    /**
     * Unlike onBTDisconnected2, this leaves bluetoothDevice as it is.
     */
    protected void onUsbDisconnected2() {
        Logger.logDebug("[SimplyPrintController] [onUsbDisconnected]");
        // Updating State
        setState(State.IDLE);
        setConnectionMode(ConnectionModeInternal.NONE);
        deviceType = DeviceType.SIMPLYPRINT;

        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onUsbDisconnected();
            }
        });
    }

    /**
     * Runs on the handler thread. Data parked by sendPrintData wins and starts a new job from
     * block 0, after which pendingData is cleared; otherwise an unfinished job gets its next
     * block. Example: with a 2500-byte job, three calls send blocks 1, 2 and 3, and a fourth does
     * nothing because currentBlock equals blockCount.
     */
    protected void flushPendingData(int delay, boolean async) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (pendingData != null && pendingData.length > 0) {
                    startPrint(pendingData);
                    pendingData = null;
                } else if (printData != null && currentBlock < blockCount) {
                    sendNextBlock();
                }
            }
        });
    }

    protected void onReturnDeviceInfo2(final Hashtable<String, String> deviceInfoTable) {
        Logger.logDebug("[SimplyPrintController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);
        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onReturnDeviceInfo(deviceInfoTable);
            }
        });
    }

    /**
     * The assignment itself is posted, so it takes effect only after runnables already queued; an
     * onReturnPrintResult2 posted later sees the new value.
     */
    protected void setPrinterResult(final PrinterResult result) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                printerResult = result;
            }
        });
    }

    protected void onReturnGetDarknessResult2(final int darkness) {
        Logger.logDebug("[SimplyPrintController] [onReturnGetDarknessResult] value : " + darkness);
        // Updating State
        setState(State.IDLE);

        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onReturnGetDarknessResult(darkness);
            }
        });
    }

    protected void onReturnSetDarknessResult2(final boolean isSuccess) {
        Logger.logDebug("[SimplyPrintController] [onReturnSetDarknessResult] isSuccess : " + isSuccess);
        // Updating State
        setState(State.IDLE);

        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onReturnSetDarknessResult(isSuccess);
            }
        });
    }

    /**
     * The posted runnable reads printerResult when it runs, not when this method is called, so it
     * sees any assignment queued before it.
     */
    protected void onReturnPrintResult2() {
        Logger.logDebug("[SimplyPrintController] [onReturnPrintResult] printerResult : " + printerResult);
        // Updating State
        setState(State.IDLE);

        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onReturnPrintResult(printerResult);
            }
        });
    }

    protected void onBatteryLow2(final BatteryStatus batteryStatus) {
        Logger.logDebug("[SimplyPrintController] [onBatteryLow] batteryStatus : " + batteryStatus);
        this.mainHandler.post(new Runnable() {
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }
        });
    }

    protected void onCommandAck() {
        this.mainHandler.post(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Only the errors listed here reset the state. DEVICE_BUSY or INPUT_INVALID raised while a job
     * runs therefore leave that job's BUSY state in place.
     */
    protected void onError2(final Error error, final String errorMessage) {
        Logger.logDebug("[SimplyPrintController] [onError] error : " + error + ", errorMessage : " + errorMessage);
        if (error == Error.COMM_LINK_UNINITIALIZED || error == Error.UNKNOWN || error == Error.COMM_ERROR || error == Error.FAIL_TO_START_BT || error == Error.TIMEOUT) {
            setState(State.IDLE);
        }

        mainHandler.post(new Runnable() {
            public void run() {
                listener.onError(error, errorMessage);
            }
        });
    }

    protected void onStatusMessage(String status_message) {
        this.mainHandler.post(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Does nothing for SIMPLYPRINTPRO. Heights and times must fit in 16 bits, and speedType keeps
     * only its low byte. Example: (0x01, 30, 30) gives the payload modelType, 0x11, 0xE0, 0x01,
     * 0x00, 0x1E, 0x00, 0x1E.
     */
    protected void sendPrintSettings(int speedType, int inflectionHeight, int coolingTime) {
        if (deviceType == DeviceType.SIMPLYPRINTPRO) {
            return;
        }

        if (inflectionHeight < 0 || inflectionHeight > 0xFFFF || coolingTime < 0 || coolingTime > 0xFFFF) {
            onError2(Error.INPUT_OUT_OF_RANGE, "");
            return;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(modelType);
        output.write(0x11);
        output.write((byte) 0xE0);
        output.write(speedType & 0xFF);
        output.write((inflectionHeight >> 8) & 0xFF);
        output.write(inflectionHeight & 0xFF);
        output.write((coolingTime >> 8) & 0xFF);
        output.write(coolingTime & 0xFF);
        if (!sendCommand(new DataCommand((byte) 0x52, output.toByteArray()))) {
            onError2(Error.DEVICE_BUSY, "");
        }
    }

    /**
     * Sends print data to the connected printer. The result is reported
     * through the listener.
     * @param data the data to print
     */
    public void sendPrintData(final byte[] data) {
        // The checks run in order (link, then busy, then input), and each failure reports an error
        // and returns without touching the state.
        Logger.logDebug("[SimplyPrintController] [sendPrintData] data : " + StringUtils.toDisplayString(data));
        log("[sendPrintData] data : " + StringUtils.toDisplayString(data));

        if ((getConnectionMode() != ConnectionModeInternal.BLUETOOTH_2) && (getConnectionMode() != ConnectionModeInternal.BLUETOOTH_4) && (getConnectionMode() != ConnectionModeInternal.USB)) {
            onError2(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (getState() == State.BUSY) {
            onError2(Error.DEVICE_BUSY, "");
            return;
        }

        if (data == null) {
            onError2(Error.INPUT_INVALID, "Input null");
            return;
        } else if (data.length == 0) {
            onError2(Error.INPUT_INVALID, "Input empty");
            return;
        }

        if(deviceType == DeviceType.SIMPLYPRINTPRO) {
            // BUSY is set before the worker starts, so a second request made meanwhile is refused.
            setState(State.BUSY);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // 0 means ready. -1 reports COMM_ERROR, -3 reports UNKNOWN, and -2 and -4 both
                    // end the job as NO_PAPER_OR_COVER_OPENED; any other nonzero value matches no
                    // branch and printing goes ahead.
                    int currentStatus = printerInstance.getCurrentStatus();
                    log("[sendPrintData] currentStatus : " + currentStatus);
                    if (currentStatus != 0) {
                        if (currentStatus == -1) {
                            onError2(Error.COMM_ERROR, "Communication error (502)");
                            return;
                        } else if (currentStatus == -2) {
                            // The result is written directly from the worker thread before
                            // onReturnPrintResult2 posts the listener call that reads it.
                            printerResult = PrinterResult.NO_PAPER_OR_COVER_OPENED;
                            onReturnPrintResult2();
                            return;
                        } else if (currentStatus == -3) {
                            onError2(Error.UNKNOWN, "Unknown error (503");
                            return;
                        } else if (currentStatus == -4) {
                            printerResult = PrinterResult.NO_PAPER_OR_COVER_OPENED;
                            onReturnPrintResult2();
                            return;
                        }
                    }

                    // Reset the printer (ESC @) before sending the data.
                    printerInstance.sendBytesData(new byte[]{0x1B, 0x40});

                    printerInstance.sendBytesData(data);
                    StringBuffer text = new StringBuffer();

                    // Blocks the worker thread on PrinterInstance, with 15*1000 = 15000 as the
                    // argument. Each mapped value ends in onReturnPrintResult2 or in an error that
                    // resets the state, so the BUSY set before the worker started is cleared.
                    int ret = printerInstance.getPrintingStatus(15*1000);
                    log("[sendPrintData] ret : " + ret);

                    if (ret == 0) {
                        printerResult = PrinterResult.SUCCESS;
                        onReturnPrintResult2();
                    } else if (ret == -1) {
                        // -1 is reported as UNKNOWN, while -3 and -4 below are reported as print
                        // results, not errors.
                        onError2(Error.UNKNOWN, "Unknown (504)");
                    } else if (ret == -3) {
                        printerResult = PrinterResult.NO_PAPER_OR_COVER_OPENED;
                        onReturnPrintResult2();
                    } else if (ret == -4) {
                        printerResult = PrinterResult.NO_PAPER_OR_COVER_OPENED;
                        onReturnPrintResult2();
                    } else if (ret == -5) {
                        // -5, -6 and -7 all become COMM_ERROR; only the number in the message
                        // tells them apart.
                        onError2(Error.COMM_ERROR, "Communication error (505)");
                    } else if (ret == -6) {
                        onError2(Error.COMM_ERROR, "Communication error (506)");
                    } else if (ret == -7) {
                        onError2(Error.COMM_ERROR, "Communication error (507)");
                    }

                }
            })).start();
        } else {
            // Updating State
            setState(State.BUSY);
            // The settings go out first with speed type 0x01 and 30 for both inflection height and
            // cooling time; the data waits in pendingData until flushPendingData sends it.
            sendPrintSettings(0x01, 30, 30);
            pendingData = data;
        }
    }

    /**
     * Prints the data of the last print job again from its first block.
     */
    protected void resendPrintData() {
        // Starts again from block 0 with the same buffer; if no job has run yet, printData is null
        // and startPrint reports INPUT_INVALID.
        startPrint(printData);
    }

    /**
     * Does nothing for SIMPLYPRINTPRO, which prints through printerInstance instead of blocks.
     */
    protected void startPrint(byte[] data) {
        if (deviceType == DeviceType.SIMPLYPRINTPRO) {
            return;
        }

        if(data == null || data.length == 0) {
            onError2(Error.INPUT_INVALID, "");
            return;
        }

        printData = data;
        currentBlock = 0;
        // Floating-point division makes the count round up: 1000 bytes give 1 block, 1001 give 2,
        // 2500 give 3. Integer division would drop the partial last block.
        blockCount = (int) Math.ceil(printData.length / 1000.0);
        sendNextBlock();
    }

    protected ConnectionModeInternal getConnectionMode() {
        return connectionMode;
    }

    /**
     * Scanning is allowed only with no connection; in a Bluetooth mode it reports
     * INVALID_FUNCTION_IN_CURRENT_MODE, and in USB mode no branch matches, so the call does
     * nothing.
     */
    public void startBTScan(String[] deviceNamePrefix, int timeoutMs) {
        Logger.logDebug("[SimplyPrintController] [startBTScan] deviceNamePrefix : " + Arrays.toString(deviceNamePrefix) + ", timeout : " + timeoutMs);
        if (connectionMode == ConnectionModeInternal.NONE) {
            connectionManager.startScan(deviceNamePrefix, timeoutMs);
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError2(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError2(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    public void stopBTScan() {
        Logger.logDebug("[SimplyPrintController] [stopBTScan]");
        connectionManager.stopScan();
        onBTScanStopped2();
    }

    /**
     * connectionMode is set to BLUETOOTH_2 before the attempt starts, so the later connection
     * messages and callbacks are handled as Bluetooth. A device whose name contains
     * "simplyprintpro" in any case uses PrinterInstance; any other device goes through
     * connectionManager.
     */
    public void connectBT(BluetoothDevice bluetoothDevice) {
        Logger.logDebug("[SimplyPrintController] [connectBT] bluetoothDevice : " + bluetoothDevice);
        if (connectionMode == ConnectionModeInternal.NONE) {
            setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);

            // Check whether is SimplyPrintPro
            if (bluetoothDevice.getName().toLowerCase().contains(("SimplyPrintPro").toLowerCase())) {
                deviceType = DeviceType.SIMPLYPRINTPRO;

                connectionManager.stopScan();

                // PrinterInstance reports the outcome of openConnection by sending messages 101 to
                // 104 to messageHandler; the returned boolean is only logged.
                printerInstance = PrinterInstance.getPrinterInstance(bluetoothDevice, messageHandler);
                // Message 101 later passes this field to onBTConnected2, and aclReceiver compares
                // disconnecting devices against it.
                this.bluetoothDevice = bluetoothDevice;
                boolean openResult = printerInstance.openConnection();
                log("[connectBT] openResult : " + openResult);
            } else {
                deviceType = DeviceType.SIMPLYPRINT;
                connectionManager.connect(bluetoothDevice);
            }
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError2(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError2(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError2(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * For SIMPLYPRINTPRO the mode stays BLUETOOTH_2 here and is reset only when message 103 is
     * handled; for the other type it is reset at once after asking connectionManager to
     * disconnect.
     */
    public void disconnectBT() {
        Logger.logDebug("[SimplyPrintController] [connectBT] disconnectBT");
        if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            if(deviceType == DeviceType.SIMPLYPRINTPRO) {
                printerInstance.closeConnection();
            } else {
                connectionManager.disconnect(NotifyID.NotifyOnBTv2Disconnected);
                setConnectionMode(ConnectionModeInternal.NONE);
            }
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError2(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError2(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            onError2(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        } else {
            onError2(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Receives connection and status messages from the printer instance.
     */
    protected Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 101, connected: in Bluetooth mode the listener is told and aclReceiver is
                // registered for ACL disconnects, with receiverRegistered recording that.
                case 101:
                    log("[handleMessage] Connect.SUCCESS");
                    if (getConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
                        onBTConnected2(bluetoothDevice);

                        // Register myReceiver for detecting ACTION_ACL_DISCONNECTED signal
                        intentFilter = new IntentFilter();
                        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                        context.registerReceiver(aclReceiver, intentFilter);
                        receiverRegistered = true;
                    } else if (getConnectionMode() == ConnectionModeInternal.USB) {
                        onUsbConnected2();
                    }

                    break;
                // 102, failed: the mode goes back to NONE before the error so that connectBT can
                // be tried again. FAIL_TO_START_BT resets the state to IDLE; FAIL_TO_START_USB
                // does not.
                case 102:
                    log("[handleMessage] Connect.FAILED");
                    if (getConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
                        setConnectionMode(ConnectionModeInternal.NONE);
                        onError2(Error.FAIL_TO_START_BT, "Connect failed (500)");
                    } else if (getConnectionMode() == ConnectionModeInternal.USB) {
                        setConnectionMode(ConnectionModeInternal.NONE);
                        onError2(Error.FAIL_TO_START_USB, "Connect failed (508)");
                    }
                    break;
                // 103, closed: it unregisters aclReceiver if it was registered, then clears the
                // mode and runs the normal disconnect callback; aclReceiver sends this same
                // message.
                case 103:
                    log("[handleMessage] Connect.CLOSED");
                    if (getConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
                        if (receiverRegistered == true) {
                            log("[handleMessage] Connect.CLOSED. unregisterReceiver");
                            context.unregisterReceiver(aclReceiver);
                            receiverRegistered = false;
                        }
                        log("[handleMessage] Connect.CLOSED. onBTv2Disconnected");
                        setConnectionMode(ConnectionModeInternal.NONE);
                        onBTDisconnected2();
                    } else if (getConnectionMode() == ConnectionModeInternal.USB) {
                        log("[handleMessage] Connect.CLOSED. onUsbDisconnected");
                        setConnectionMode(ConnectionModeInternal.NONE);
                        onUsbDisconnected2();
                    }
                    break;
                // 104, no device: handled like 102 but with a different message.
                case 104:
                    log("[handleMessage] Connect.NODEVICE");
                    if (getConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
                        setConnectionMode(ConnectionModeInternal.NONE);
                        onError2(Error.FAIL_TO_START_BT, "Connect no device (501)");
                    } else if (getConnectionMode() == ConnectionModeInternal.USB) {
                        setConnectionMode(ConnectionModeInternal.NONE);
                        onError2(Error.FAIL_TO_START_USB, "Connect no device (509)");
                    }
                    break;

                // These printer status codes change no state; they only pass text to log.
                case 0:
                    log("[handleMessage] 打印机通信正常!");
                    break;
                case -1:
                    log("[handleMessage] 打印机通信异常常，请检查蓝牙连接!");
                    break;
                case -2:
                    log("[handleMessage] 打印机缺纸!");
                    break;
                case -3:
                    log("[handleMessage] 打印机开盖!");
                    break;
            }
        }
    };
    /**
     * Acts only on an ACL disconnect for the very device stored by connectBT, while a
     * printerInstance exists and the mode is BLUETOOTH_2; it closes the connection and sends 103,
     * so cleanup runs on the handler thread.
     */
    protected BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("[BroadcastReceiver] [onReceive] [myReceiver]");
            BluetoothDevice btDevice = null;
            String action = intent.getAction();
            btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) && (btDevice != null) && (printerInstance != null) && (getConnectionMode() == ConnectionModeInternal.BLUETOOTH_2)) {
                if (btDevice.equals(bluetoothDevice)) {

                    if (printerInstance != null) {
                        log("[BroadcastReceiver] [onReceive] [myReceiver] closeConnection");
                        printerInstance.closeConnection();
                    }

                    if (messageHandler != null) {
                        log("[BroadcastReceiver] [onReceive] [myReceiver] obtainMessage Connect.CLOSED");
                        messageHandler.obtainMessage(103).sendToTarget();
                    }
                }
            }
        }
    };

    // Debug output is disabled.
    private void log(String log) {
    }
    /**
     * Handles three USB actions: a permission reply, detach of one specific device, and attach,
     * which is only logged.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log("[BroadcastReceiver] [onReceive] [mUsbReceiver] action : " + action);
            if ("com.android.usb.USB_PERMISSION".equals(action)) {
                // The BroadCast is used for getting permission to connect to the device.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The local usbDevice hides the field, so the comparison names the
                    // controller's field explicitly; the connection opens only if permission was
                    // granted for that same device.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                            false) && (SimplyPrintController.this.usbDevice).equals(usbDevice)) {
                        boolean openResult = printerInstance.openConnection();
                        log("[BroadcastReceiver] [onReceive] [mUsbReceiver] openResult : " + openResult);
                    } else {
                        // Message 102 in USB mode resets the mode and reports FAIL_TO_START_USB.
                        messageHandler.obtainMessage(102).sendToTarget();
                        log("[BroadcastReceiver] [onReceive] [mUsbReceiver] Permission denied for device " + usbDevice);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Release the connection when the printer is detached.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Matches the detached device by vendor id 1155 and product id 22304; the receiver
                // unregisters itself before closing, and closes only a USB connection to a
                // SIMPLYPRINTPRO device.
                if (usbDevice.getVendorId() == 1155 && usbDevice.getProductId() == 22304) {
                    context.unregisterReceiver(usbReceiver);
                    if (connectionMode == ConnectionModeInternal.USB && deviceType == DeviceType.SIMPLYPRINTPRO) {
                        printerInstance.closeConnection();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                log("[BroadcastReceiver] [onReceive] [mUsbReceiver] ACTION_USB_DEVICE_ATTACHED. VID : " + usbDevice.getVendorId() + ", PID : " + usbDevice.getProductId());
            }
        }
    };
}
