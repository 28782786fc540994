package com.bbpos.audiocomm;

import android.os.Handler;

import com.bbpos.device.DeviceConnector;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the shared state of one batch-APDU run and forwards device events to the listener. Every
 * field is static, so all instances share one run and one device state.
 */
final class ControllerListener {
    static Hashtable<Integer, String[]> commandTable;
    static String[] dataNames;
    /**
     * Parallel to commandList: commandIds[i] is the key under which the response to commandList[i]
     * is stored in errorMessages.
     */
    private static int[] commandIds;
    private static String[] commandList;
    static BaseController.BaseListener listener;
    static DeviceConnector device;
    private static AudioCommandSender audioPlayer;
    private static Handler handler;
    private static ResponseParser session;
    private static HeadsetPlugReceiver headsetReceiver;

    /**
     * Monitor shared by waitForDeviceReady, which waits on it, and setDeviceData, which notifies
     * it.
     */
    static final Object lock = new Object();

    private static boolean cancelled;
    static boolean initialized;
    private static boolean headsetRegistered;
    static boolean bbDeviceMode;
    /**
     * Stays null until the device answers the 0x50 query. Once it is set, waitForDeviceReady no
     * longer sends that query.
     */
    static byte[] cardState = null;
    static boolean audioStopPending = false;
    private static Hashtable<Integer, String> errorMessages;
    /**
     * Index into commandList and commandIds. It advances in onCommandResponse.
     */
    private static int chunkCount;
    /**
     * Index into dataNames. It advances in sendNextCommand before each send.
     */
    private static int chunkIndex;

    /**
     * Sends commandList[chunkCount], the first phase of a batch. In audio mode it needs a plugged
     * headset and an idle Config.busy before any thread is started.
     */
    void sendCommands() {
        if (!bbDeviceMode) {
            ensureHeadsetReceiver();
            if (!headsetReceiver.isHeadsetPlugged()) {
                onNoDeviceDetected();
                return;
            } else if (Config.busy) {
                onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                return;
            }
        }
        // Runs on its own thread because waitForDeviceReady can block until the device answers.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (waitForDeviceReady() == false) {
                    return;
                }

                if (bbDeviceMode) {
                    // In bbDeviceMode the whole commandTable goes to the connector in one call, so
                    // the chunk counters are not used.
                    device.exchangeApduBatch(commandTable);
                } else {
                    session.reset();
                    // A non-hex entry ends the run with INPUT_INVALID. chunkCount stays on that
                    // entry.
                    if (!CapkValidator.isHexString(commandList[chunkCount])) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    byte[] data = ByteUtil.hexToBytes(commandList[chunkCount]);
                    // The frame is prefix, 0x21, 0xff, 0x00, 0x00, a two-byte length and the
                    // payload. A 300-byte payload gives length bytes 0x01 0x2C. Two bytes hold at
                    // most 65535.
                    stream.write(Config.commandPrefix);
                    stream.write(0x21);
                    stream.write(0xff);
                    stream.write(0x00);
                    stream.write(0x00);
                    // Payload length, big-endian
                    stream.write((data.length >> 8) & 0xff);
                    stream.write(data.length & 0xff);
                    stream.write(data, 0, data.length);

                    // The frame is wrapped in command 0x76. A send that is not accepted is
                    // reported as DEVICE_BUSY.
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
     * Second phase of a batch: sends dataNames[chunkIndex] one entry per call. When there is
     * nothing left, or no data list or table was given, the collected responses are reported
     * instead.
     */
    void sendNextCommand() {
        if (commandTable == null || dataNames == null || chunkIndex >= dataNames.length) {
            notifyViposBatchApduResult(errorMessages);
            return;
        }
        if (!bbDeviceMode) {
            ensureHeadsetReceiver();
            if (!headsetReceiver.isHeadsetPlugged()) {
                onNoDeviceDetected();
                return;
            } else if (Config.busy) {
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
                // The index advances before the send, so a failed send still moves past this
                // entry. A bad hex entry returns earlier and keeps the index on that entry.
                chunkIndex++;

                stream.write(Config.commandPrefix);
                // Same frame layout as in sendCommands, but with 0x1b as the second byte.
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
     * Records the response for the current command and moves on. While commandList has entries
     * left it sends the next one. After the last one it checks the status and starts the dataNames
     * phase.
     */
    void onCommandResponse(String response) {
        errorMessages.put(commandIds[chunkCount], response);
        chunkCount++;
        if (chunkCount < commandList.length) {
            sendCommands();
        }
        if (chunkCount >= commandList.length) {
            errorMessages.put(commandIds[chunkCount - 1], response);
            // "9000" is the ISO 7816 success status word. Any other ending stops the batch and
            // reports what was collected so far.
            if (!response.endsWith("9000")) {
                notifyViposBatchApduResult(errorMessages);
                return;
            }
            sendNextCommand();

        }
    }

    /**
     * With a dataNames phase running, every response is stored under the id of the last
     * commandList entry, so each one replaces the one before. This needs chunkCount >= 1, or the
     * index is -1.
     */
    void onBatchResponse(String response) {
        if (dataNames != null) {
            errorMessages.put(commandIds[chunkCount - 1], response);
            if (!response.endsWith("9000")) {
                notifyViposBatchApduResult(errorMessages);
                return;
            }
            sendNextCommand();
        } else {
            // Without dataNames this was a single exchange, and its raw response is reported.
            notifyViposApduResult(response);
        }
    }

    /**
     * Blocks the calling thread until setDeviceData runs, so it must not be called on the
     * handler's thread. It returns true only when cardState is set. An interrupted wait with no
     * answer gives false.
     */
    boolean waitForDeviceReady() {
        if (cardState == null) {
            // The query is the prefix, 0x00 and 0xfa in command 0x50. It is sent only while
            // cardState is null.
            boolean command = sendCommand(new DataCommand((byte) 0x50, new byte[]{Config.commandPrefix, (byte) 0x00, (byte) 0xfa}));
            if (!command) {
                onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                return false;
            }
            // Blocks until setDeviceData delivers the device's answer
            synchronized (ControllerListener.lock) {
                try {
                    ControllerListener.lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return !(cardState == null);
    }

    /**
     * Returns true as soon as the worker thread starts. The send result arrives later through
     * onError or the listener. Unlike sendCommands, it checks only the headset.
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

                // While an audio stop is pending, no 0x08 is sent. A running command is cleared
                // and cancelled, and then the thread returns.
                if (audioStopPending) {
                    if (Config.busy) {
                        audioPlayer.clearCurrent();
                        Config.cancelCurrentCommand();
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
     * Sends the prefix followed by data as command 0x4a. The return value only means the thread
     * was started.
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
                    if (Config.busy) {
                        audioPlayer.clearCurrent();
                        Config.cancelCurrentCommand();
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
     * cardState must be assigned before notify, so the woken waitForDeviceReady sees a non-null
     * value. notify wakes only one waiting thread.
     */
    void setDeviceData(byte[] deviceData) {
        ControllerListener.cardState = deviceData;
        updateSettings(false);
        synchronized (ControllerListener.lock) {
            ControllerListener.lock.notify();
        }
    }

    /**
     * Hands an incoming packet to the session. Packets are dropped after cancellation. A 0x4e
     * packet is also dropped while an audio command is still current.
     */
    void sendApdu(DataCommand command) {
        if (cancelled) {
            return;
        }

        if (command.getCommand() == 0x4e && audioPlayer.getCurrentCmd() != -1) {
            return;
        }

        // A change of command, or an empty packet, ends the current audio command before the
        // session handles the packet.
        if (session.getLastCommand() != command.getCommand() || command.getLength() == 0) {
            audioPlayer.clearCurrent();
        }

        session.handlePacket(command);
    }


    /**
     * The callbacks below log first and then post to handler, so listener methods always run on
     * the handler's thread and never on the worker threads.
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
     * Delegates to notifyCheckCardResult with no data, so the status is logged twice.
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
     * Reports the result with an empty KSN.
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
        // While Config.busy is set, the device info is swallowed and the listener is not called.
        // The current audio command is cleared and the busy state is reset instead.
        if (Config.busy) {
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

    void onReturnEmvCardDataResult(final boolean success, final String tlv) {
        FileLogger.logToFile("[EmvSwipe] [onReturnEmvCardDataResult] isSuccess : " + success);
        // headsetRegistered selects the mode: false passes the raw TLV on, true turns it into a
        // card-number callback.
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
                        Hashtable<String, String> tags = decodeTlv(tlv);
                        String cardNumber = tags.get("maskedPAN");
                        // A TLV without maskedPAN is reported as failure with an empty number.
                        if (cardNumber == null) {
                            listener.onReturnEmvCardNumber(false, "");
                            return;
                        }
                        // Every f or F becomes X, including ones in the middle. For example,
                        // "4761ffffffff0010f" becomes "4761XXXXXXXX0010X", and the loop then trims
                        // it to "4761XXXXXXXX0010".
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
        // Only the entry count is logged, and a null array is logged as "null".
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
}
