package com.bbpos.audiocomm;

import com.bbpos.bbdevice.DeviceController;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Routes each request either to DeviceController when bbDeviceMode is set, or to the audio link,
 * where it builds and sends the command itself. All state is static, so every instance shares one
 * pending amount and one CAPK transfer.
 */
final class ControllerListener {
	static boolean bbDeviceMode = false;

	static DeviceController device;
	private static HeadsetPlugReceiver headsetReceiver;
	static BaseController.BaseListener listener;
	private static ResponseParser session;

	private static byte[] capkData;
	private static boolean amountRequested = false;
	/**
	 * Amount defaults are "0", not empty. cancelSetAmount restores these same values.
	 */
	private static String amountText = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static BaseController.TransactionType2 transactionType = null;
	private static int blockIndex = 0;

	static boolean initialized = false;

	void findCAPKLocation(final Hashtable<String, String> params) {
		// The checks up to the thread start run on the caller's thread, so these errors arrive
		// before this method returns. Device mode skips the headset and busy checks.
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

		// The command is sent on a new thread after waitForDeviceReady. If that returns false,
		// this method reports nothing further.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				if (bbDeviceMode) {
					device.findCAPKLocation(params);
				} else {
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
						// Odd-length hex is left-padded so it converts to whole bytes. For
						// example, index "5" becomes "05", giving "9F22" + length for 1 byte +
						// "05".
						if (index.length() % 2 != 0) {
							index = "0" + index;
						}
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
						// The hex length was made even above, so length / 2 covers every converted
						// byte.
						baos.write(
								ByteUtil.hexToBytes(tlv), 0,
								tlv.length() / 2);

						// The parser is reset before sending so the reply is not mixed with an
						// earlier one.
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

						// Padding does not check characters, so the assembled TLV is validated as
						// hex before conversion.
						if (!CapkValidator.isHexString(tlv)) {
							onError(BaseController.ErrorCode.INPUT_INVALID,
									"Invalid HEX string");
							return;
						}

						capkData = ByteUtil.hexToBytes(tlv);
						// The index is reset together with the new data so sendSecondaryBlock does
						// not pick up a position from an earlier load.
						blockIndex = 0;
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
						listener.onError(BaseController.ErrorCode.INPUT_INVALID,
								"");
						return;
					} else {
						String tmp = tags;
						if (tmp.length() % 2 != 0) {
							tmp = "0" + tmp;
						}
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

	boolean setAmount(Hashtable<String, Object> params) {
		if (getCurrentMode() == BaseController.ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return false;
		}

		if (bbDeviceMode) {
			// This replaces the caller's TransactionType2 with the DeviceController type in the
			// same table. A wrong-typed value fails the cast and is reported as INPUT_INVALID.
			if (params.containsKey("transactionType")) {
				BaseController.TransactionType2 transactionType;
				try {
					transactionType = (BaseController.TransactionType2) params
							.get("transactionType");
				} catch (Exception e) {
					onError(BaseController.ErrorCode.INPUT_INVALID,
							"Invalid transactionType");
					return false;
				}

				DeviceController.TransactionType transactionType2 = CapkValidator
						.toDeviceTransactionType(transactionType);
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

			// A wrong-typed value keeps "", while a missing key yields null. For the two amounts,
			// both cases become "0" in setAmountValues.
			String amount = "";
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

			if (amount == null || amount.equals("")) {
				amount = "0";
			}

			if (cashbackAmount == null || cashbackAmount.equals("")) {
				cashbackAmount = "0";
			}

			// A comma decimal separator is accepted: "12,50" becomes "12.50".
			amount = amount.replaceAll(",", ".");
			cashbackAmount = cashbackAmount.replaceAll(",", ".");

			// The currency code is left-padded to four hex digits, which is two bytes. For
			// example, "840" becomes "0840", and anything that converts to a length other than 2
			// bytes is rejected.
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

			// Only currencies listed in currencyExponents are accepted. Their exponent sets how
			// many fraction digits an amount may have.
			if (CapkValidator.currencyExponents.containsKey(currencyCode)) {
				int currencyDigits = CapkValidator.currencyExponents
						.get(currencyCode);
				String regex;
				if (currencyDigits > 0) {
					// Integer and fraction digits share a budget of 12. With exponent 2 the
					// pattern is \d{1,10}(\.\d{1,2})?, so "1234.5" passes and "1.234" fails. Signs
					// and thousands separators never match.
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

				// These types need a positive amount and no cashback. CASHBACK needs both values
				// positive. Any other type skips the value checks.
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

				// A zero value is stored as "0", so "0.00" and "0" end up identical.
				ControllerListener.amountText = amountValue == 0.0 ? "0"
						: amount;
				ControllerListener.cashbackAmount = cashbackValue == 0.0 ? "0"
						: cashbackAmount;
				ControllerListener.currencyCode = currencyCode;
				ControllerListener.transactionType = transactionType;
				// If amountRequested is already set, payment starts right away with the values
				// just stored. Otherwise they wait in the static fields.
				if (amountRequested) {
					startPayment();
				}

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

			// Stored amount state is cleared before the cancel command is sent, so it stays
			// cleared even if sending fails. This path sends on the caller's thread.
			amountRequested = false;
			amountText = "0";
			cashbackAmount = "0";
			currencyCode = "";
			transactionType = null;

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
					// In device mode the same request is expressed as a checkCard call in
					// SWIPE_OR_INSERT mode.
					device.checkCard(params);
				} else {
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
}
