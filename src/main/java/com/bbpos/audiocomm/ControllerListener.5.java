package com.bbpos.audiocomm;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class ControllerListener {

	static final String INVALID_HEX_MESSAGE = "Invalid HEX string";
	static final String CHECK_CARD_TIMEOUT_INVALID_MESSAGE = "\"checkCardTimeout\" invalid";
	static final String CHECK_CARD_TIMEOUT_OUT_OF_RANGE_MESSAGE = "\"checkCardTimeout\" out of range";

	static boolean bbDeviceMode = false;
	static com.bbpos.bbdevice.DeviceController device;

	private static ResponseParser session;
	private static HeadsetPlugReceiver headsetReceiver;

	/**
	 * Starts a card check. Input is validated on the calling thread and the device exchange runs
	 * on a new thread. Every failure goes through onError or onNoDeviceDetected rather than a
	 * return value.
	 */
	void checkCard(final Hashtable<String, Object> hashtable) {
		final BaseController.ConnectionState mode = getCurrentMode();

		if (mode == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		Object object;
		final com.bbpos.bbdevice.DeviceController.CheckCardMode checkMode;
		// checkCardMode may be a BaseController.CheckCardMode or one of the fixed strings below.
		// Any other type or string is rejected, and an absent key falls back to SWIPE_OR_INSERT.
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

		// The headset and busy checks apply only to the audio link. In bbDevice mode the
		// DeviceController handles presence itself.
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

		final String timeout;
		final String orderId;
		final String randomNumber;
		final String encPinKey;
		final String encDataKey;
		final String encMacKey;
		final String amount;
		try {
			// A value of a type these converters reject lands in the catch and is reported as
			// invalid input.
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

		// A random number needs a timeout to go with it.
		if (randomNumber != null && timeout == null) {
			onError(BaseController.ErrorCode.INPUT_INVALID, "");
			return;
		}

		final int timeoutInSeconds;
		try {
			// A missing checkCardTimeout reaches parseInt as null and fails here, so in practice
			// the timeout is required in both modes.
			timeoutInSeconds = Integer.parseInt(timeout);
		} catch (Exception e) {
			onError(BaseController.ErrorCode.INPUT_INVALID, CHECK_CARD_TIMEOUT_INVALID_MESSAGE);
			return;
		}
		// The timeout is sent as two bytes, so it must fit in 0..65535.
		if (timeoutInSeconds < 0 || timeoutInSeconds > 0xffff) {
			onError(BaseController.ErrorCode.INPUT_OUT_OF_RANGE, CHECK_CARD_TIMEOUT_OUT_OF_RANGE_MESSAGE);
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// If the device never becomes ready, this thread ends without reporting an error
				// of its own.
				if (!waitForDeviceReady()) {
					return;
				}

				// Only non-null values are forwarded. encPinKey, encDataKey, encMacKey, amount and
				// qrCodeData reach the device only through this path, and the audio frame below
				// never carries them.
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
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(Config.commandPrefix);
				// Big-endian timeout. For example, 300 is written as 0x01 0x2C.
				baos.write((byte) (timeoutInSeconds >> 8));
				baos.write((byte) (timeoutInSeconds));
				if (orderId != null) {
					// The order ID is hex-checked only here, after the device wait, so a bad value
					// is reported from the worker thread.
					if (!CapkValidator.isValidHex(orderId)) {
						onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
						return;

					} else {
						byte[] orderIdBytes = ByteUtil.hexToBytes(orderId);
						// The length prefix is one byte, so write keeps only the low 8 bits of the
						// byte count.
						baos.write(orderIdBytes.length);
						baos.write(orderIdBytes, 0, orderIdBytes.length);
					}
				} else {
					// A zero length marks an absent order ID. The random number below uses the
					// same layout.
					baos.write(0);
				}

				if (randomNumber != null) {
					byte[] randomNumberBytes = ByteUtil.hexToBytes(randomNumber);
					baos.write(randomNumberBytes.length);
					baos.write(randomNumberBytes, 0, randomNumberBytes.length);
				} else {
					baos.write(0);
				}

				// Frame: prefix, 2-byte timeout, order ID length and bytes, random number length
				// and bytes.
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
			} else if (Config.busy) {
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

		// pin is required. pan is optional and becomes an empty string when absent.
		String tempPin = (String) params.get("pin");
		String tempPan = (String) params.get("pan");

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
			} else if (Config.busy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		final String pan = tempPan;
		final String pin = tempPin;

		final int panLength = pan.length();
		final int pinLength = pin.length();
		// The PAN length (13 to 19 digits) is enforced only when a PAN was given.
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
		// The PAN is padded to 20 hex digits (10 bytes) and the PIN to 12 (6 bytes). For example,
		// PIN "1234" becomes 12 34 00 00 00 00. The real lengths are sent separately so the device
		// can drop the padding.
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
					// bbDevice mode receives the caller's original params, not the padded values.
					device.encryptPin(params);
					return;
				}

				if (!CapkValidator.isValidHex(panHex)) {
					onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
					return;
				}
				if (!CapkValidator.isValidHex(pinHex)) {
					onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
					return;
				}
				byte[] panBytes = ByteUtil.hexToBytes(panHex);
				byte[] pinBytes = ByteUtil.hexToBytes(pinHex);

				session.reset();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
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

	/**
	 * Static shared state holds one data encryption at a time. Starting another resets it.
	 */
	private static byte[] pendingData;
	private static int blockIndex = 0;
	static boolean initialized = false;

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
			} else if (Config.busy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		// The data must be whole 8-byte blocks, which is 16 hex digits each.
		if (data.length() % 16 != 0) {
			onError(BaseController.ErrorCode.INPUT_INVALID, "");
			return;
		}
		if (!CapkValidator.isValidHex(data)) {
			onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
			return;
		}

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
			} else if (Config.busy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}

		// The "data" key is required. Unlike encryptData, no block-length check is made here.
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
		if (!CapkValidator.isValidHex(data)) {
			onError(BaseController.ErrorCode.INPUT_INVALID, INVALID_HEX_MESSAGE);
			return;
		}

		// Restart at the first block. The settings go along with the first block, while plain
		// encryptData passes null.
		pendingData = ByteUtil.hexToBytes(data);
		blockIndex = 0;
		sendDataBlock(params);
	}

}
