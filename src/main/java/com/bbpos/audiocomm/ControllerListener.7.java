package com.bbpos.audiocomm;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Routes each request either to the device controller (when bbDeviceMode is set) or to a
 * DataCommand sent over the audio link. Each request method checks the link state on the calling
 * thread, then sends from a new thread after waitForDeviceReady. So errors found inside run() are
 * reported from that worker thread.
 */
final class ControllerListener {
	static com.bbpos.bbdevice001.DeviceController device;
	private static ResponseParser session;
	private static HeadsetPlugReceiver headsetReceiver;
	static boolean bbDeviceMode = false;
	/**
	 * Starts at -1, so selectApplication rejects every index, including 0, while it keeps that
	 * value.
	 */
	private static int applicationCount = -1;
	static boolean initialized = false;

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
		if (index < 0 || index >= applicationCount) {
			onError(BaseController.ErrorCode.INPUT_OUT_OF_RANGE, "");
			// A rejected index also cancels the selection in progress rather than leaving it
			// waiting.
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
					// Indexes are sent one-based because payload 0 on command 6 is the cancel
					// request.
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
		// Requires 4 to 12 ASCII digits, so every byte built below is 0 to 9. These values can
		// never collide with the 0xff bypass and 0xfe cancel payloads on the same command.
		if (!Pattern.matches("\\d{4,12}", pin)) {
			onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
			// An invalid PIN cancels PIN entry rather than leaving the prompt open.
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
					for (int i = 0; i < pin.length(); i++) {
						// Each digit is sent as its value, not its character, e.g. "1234" becomes
						// 01 02 03 04.
						pinData.write(Integer.parseInt(pin.substring(i,i+1)));
					}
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
					// The flag is inverted on the wire: enabled sends 0, disabled sends 1.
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
					if (onlineProcessResp != null) {
						// Hex is only checked in audio mode; in device mode the string is passed
						// through unchanged.
						if (!CapkValidator.isHexString(onlineProcessResp)) {
							onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
							return;
						}
						isResultSent = sendCommand(new DataCommand((byte) 18, ByteUtil.hexStringToBytes(onlineProcessResp)));
					} else {
						// A null response is sent as the command with a null payload instead of
						// being rejected.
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
					// Anything other than DECLINED, including null, is sent as 0x00.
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
		// Checked before the conversion, so the loop below always yields exactly 6 bytes.
		if (terminalTime.length() != 12) {
			onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
		// each pair of decimal digits becomes one byte
		final byte[] bcd;
		try {
			bcd = new byte[terminalTime.length()/2];
			for (int i = 0; i < terminalTime.length()-1; i+=2) {
				// Each pair is parsed as a decimal number and stored as that number, e.g. "240131"
				// becomes 24, 1, 31 (0x18, 0x01, 0x1F). A pair that is not a number lands in the
				// catch below.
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
					// (byte) -128 is command code 0x80.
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
					// Confirmed sends 0, declined sends 1.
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
					// The arqc value is only forwarded in device mode; the audio command carries
					// just the confirm flag.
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
					// The response parser is reset before the command is sent, so the reply is
					// parsed on its own.
					ControllerListener.session.reset();
					if (!sendCommand(new DataCommand((byte) 38, new byte[]{Config.commandParam}))) {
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
					if (!sendCommand(new DataCommand((byte) 40, new byte[]{Config.commandParam}))) {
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
		// The length must fit the two-byte header built below: 1 to 65535.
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
					// Cleared here, while sendRawApdu sets it. The flag records which of the two
					// APDU paths was used last.
					initialized = false;
					ControllerListener.session.reset();
					// two-byte big-endian length, then the APDU bytes
					ByteArrayOutputStream apduData = new ByteArrayOutputStream();
					// High byte first, e.g. 300 is sent as 0x01 0x2C.
					apduData.write((byte)(apduLength>>8&0xff));
					apduData.write((byte)(apduLength&0xff));
					// The length header is already written at this point. Invalid hex returns
					// without sending, so the partly built buffer is dropped.
					if (!CapkValidator.isHexString(apdu)) {
						onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					byte[] apduBytes = ByteUtil.hexStringToBytes(apdu);
					// apduLength is sent as given and is not compared with the number of decoded
					// bytes.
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
					// Raw APDUs are only supported over the audio link.
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				} else {
					initialized = true;
					ControllerListener.session.reset();
					ByteArrayOutputStream apduData = new ByteArrayOutputStream();
					// A zero length header marks a raw APDU, while sendApduData always sends 1 to
					// 65535.
					apduData.write((byte)0);
					apduData.write((byte)0);
					if (!CapkValidator.isHexString(apdu)) {
						onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					byte[] apduBytes = ByteUtil.hexStringToBytes(apdu);
					apduData.write(apduBytes, 0, apduBytes.length);

					if (!sendCommand(new DataCommand((byte) 120, apduData.toByteArray()))) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		})).start();
	}

}
