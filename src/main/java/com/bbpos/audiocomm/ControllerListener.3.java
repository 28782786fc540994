package com.bbpos.audiocomm;

import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.DeviceBridge;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Relays device events to the app's listener. All state is static, so every instance shares one
 * listener, device and handler. Nearly every callback logs first and then posts the listener call
 * to handler, so the listener runs on the handler's thread, not the caller's. handler must be set
 * before any event arrives, or post throws NullPointerException.
 */
final class ControllerListener {
    static BaseController.BaseListener listener;
    static DeviceBridge device;
    private static AudioCommandSender audioPlayer;
    private static ResponseParser session;
    private static HeadsetPlugReceiver headsetReceiver;

    static byte[] tagBytes = {67, 66, 47, 78, 111, 80, 97};

    static final Object lock = new Object();

    /**
     * When true, requests go through device. When false, they use the audio path: headset and
     * shutdown checks, session reset and sendCommand.
     */
    static boolean bbDeviceMode = false;
    static boolean audioStopPending = false;

    static double audioLevel = 0.0;

    private static int applicationCount = -1;
    private static boolean amountRequested = false;
    private static BaseController.TransactionType2 transactionType = null;

    static boolean initialized = false;

    private static Handler handler;

    void onReturnNfcDetectCardResult(final BaseController.NfcDetectCardResult nfcDetectCardResult, final Hashtable<String, Object> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(nfcDetectCardResult, data);
            }
        });
    }

    /**
     * Only logged; no listener method is called for this result.
     */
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

    /**
     * Only an EmvSwipeControllerListener receives this and the next two results. Any other
     * listener type gets nothing.
     */
    void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
        FileLogger.logToFile("[EmvSwipe] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess);
        handler.post(new Runnable() {
            @Override
            public void run() {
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
                if (listener instanceof EmvSwipeController.EmvSwipeControllerListener)
                    ((EmvSwipeController.EmvSwipeControllerListener) listener).onReturnIntegrityCheckResult(isSuccess);
            }
        });
    }

    void onRequestSelectApplication(final ArrayList<String> appList) {
        FileLogger.logToFile("[EmvSwipe] [onRequestSelectApplication] appList : " + appList);
        // Stored on the calling thread before the post, so the count is in place before the
        // listener runs. A null appList throws here, and the listener is not called.
        applicationCount = appList.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSelectApplication(appList);
            }
        });
    }

    /**
     * If a transaction type is already stored, the payment starts at once and the listener is not
     * asked for an amount. Otherwise the listener is asked, and amountRequested is recorded only
     * in audio mode.
     */
    void onRequestSetAmount() {
        FileLogger.logToFile("[EmvSwipe] [onRequestSetAmount]");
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
        // audioLevel tracks progress only in audio mode and keeps its old value in device mode.
        // The listener gets every update either way.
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
        // A pending audio stop turns the next auto-config error into an audio reset. The flag is
        // cleared, resetAudio runs on the calling thread, and the listener never hears of that
        // error. Each time the flag is set, only one error is dropped.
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
        if (BaseController.otaEnabled) {
            // Anything the OTA controller throws is swallowed, so the unplug is still handled and
            // forwarded.
            try{BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");}catch (Throwable ignored){}
        }
        // Cleared on the calling thread before the listener is posted, so the pending command is
        // gone by the time the app hears of the unplug.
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

    void onError(final BaseController.ErrorCode errorState, final String errorMessage) {
        FileLogger.logToFile("[EmvSwipe] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
        // On COMM_ERROR the current audio command is cleared and one thread waiting on lock is
        // woken. notify wakes a single waiter, not all of them. Both happen before the listener is
        // told.
        if (errorState == BaseController.ErrorCode.COMM_ERROR) {
            audioPlayer.clearCurrent();
            synchronized (lock) {
                lock.notify();
            }
        }
        // These five codes notify OTA with an empty message, and CMD_NOT_AVAILABLE and TIMEOUT
        // below carry their own text. Any other code skips OTA. Every code still reaches the
        // listener at the end.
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
        // Power-down, power button, reset and standby all share this rule. While a shutdown is
        // pending, the event only clears the pending flag and the listener is not told. So only
        // the first such event after the flag is set is dropped, and later ones are forwarded.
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
        // A USB disconnect notifies OTA with a message but leaves the current audio command alone,
        // unlike a headset unplug.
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
     * Checks run on the calling thread in this order: link mode first, then, in audio mode only,
     * headset plugged and no shutdown pending. The first failing check reports once and returns,
     * and no thread is started. The request itself runs on a new thread, so waitForDeviceReady is
     * never called on the caller's thread.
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
                // If the device is not ready, the thread ends here without calling onError itself.
                if (waitForDeviceReady() == false) {
                    return;
                }
                if (bbDeviceMode) {
                    device.getDeviceInfo();
                } else {
                    // The parser is reset before sending, so the reset cannot land after the reply
                    // to this command has begun.
                    session.reset();
                    // Audio frame: command byte 0x08, then a single payload byte,
                    // Config.sessionByte. A false return from sendCommand is reported as
                    // DEVICE_BUSY.
                    if (sendCommand(new DataCommand((byte) 0x08, new byte[]{Config.sessionByte})) == false) {
                        onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                    }
                }
            }
        }).start();
    }

    /**
     * Same gate and thread pattern as getDeviceInfo.
     */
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
                    // Command byte 0x60 with the session byte as the only payload.
                    if (sendCommand(new DataCommand((byte) 0x60, new byte[]{Config.sessionByte})) == false) {
                        onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                    }
                }
            }
        }).start();
    }

    /**
     * Same gate as getDeviceInfo. In device mode the location is passed on unchecked, and only the
     * audio path validates it.
     */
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
                    // Validated twice. A failure here is reported with an empty message, while a
                    // failure of the table check below carries a message.
                    if (CapkValidator.isValidLocation(location) == false) {
                        listener.onError(BaseController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    Hashtable<String, String> locationData = new Hashtable<String, String>();
                    locationData.put("location", location);
                    if (CapkValidator.validateLocationTable(locationData) == false) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid CAPK location");
                        return;
                    }
                    String paddedLocation = location;
                    // An odd-length hex string gets a leading zero so it splits into whole bytes.
                    // For example, "A1B" becomes "0A1B", which is 2 bytes.
                    if (paddedLocation.length() % 2 != 0) {
                        paddedLocation = "0" + paddedLocation;
                    }
                    // TLV with tag DF824A holding the CAPK location
                    String tag = "DF824A" + TlvParser.toHexLength(paddedLocation.length() / 2) + paddedLocation;
                    ByteArrayOutputStream cmdBytes = new ByteArrayOutputStream();
                    cmdBytes.write(Config.sessionByte);
                    // Writes the whole TLV, tag.length() / 2 bytes, so the payload is the session
                    // byte followed by the TLV.
                    cmdBytes.write(ByteUtil.hexToBytes(tag), 0, tag.length()/2);
                    session.reset();
                    // Command byte 0x64. A false return from sendCommand is reported as
                    // DEVICE_BUSY, as in the other requests.
                    if (sendCommand(new DataCommand((byte) 0x64, cmdBytes.toByteArray())) == false) {
                        onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                    }
                }
            }
        }).start();
    }

}
