package com.bbpos.audiocomm;

import com.bbpos.audiocomm.BaseController.ConnectionState;
import com.bbpos.audiocomm.BaseController.DeviceException;
import com.bbpos.audiocomm.BaseController.ErrorCode;
import com.bbpos.audiocomm.BaseController.NdefRecord;
import com.bbpos.audiocomm.BaseController.VasTerminalMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * All state is static, so every instance shares one command table, one session and one device.
 */
final class ControllerListener {
	// -----------------------------------------------------------------
	// Member variables - define internal variables
	// -----------------------------------------------------------------
	static boolean bbDeviceMode = false;
	static boolean initialized = false;
	static com.bbpos.bbdevice001.DeviceController device;
	private static boolean headsetRegistered;
	static Hashtable<Integer,String[]> commandTable;
	static String[] dataNames;
	private static int[] commandIds;
	private static ResponseParser session;
	private static HeadsetPlugReceiver headsetReceiver;
	private static String[] commandList;
	private static int chunkCount;
	private static int chunkIndex;
	private static Hashtable<Integer, String> errorMessages;

	void setTagGroups(Hashtable<Integer, String[]> tagTable) {
		if(getCurrentMode() == ConnectionState.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		// The table is stored before it is checked, so a rejected table still replaces the
		// previous commandTable, while the command lists below keep their earlier contents.
		commandTable = tagTable;
		if (tagTable == null || tagTable.size() == 0) {
			onError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		ArrayList<String> commands = new ArrayList<String>();
		Object[] keys = tagTable.keySet().toArray();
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
				// Entries after the first three of a "15" group become dataNames. If several keys
				// hold a "15" group, the last one in key order wins.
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
			// Example: "15" + a 14-character field + "0A0B" gives a 20-character command string.
			// Lengths are only checked, not content.
			String command = tagGroup[0] + tagGroup[1] + tagGroup[2];
			commands.add(command);
		}
		// Chunk counters and error messages are reset only after every group has passed
		// validation.
		chunkCount = 0;
		chunkIndex = 0;
		commandIds = new int[commands.size()];
		// Keys were sorted above, so commandIds[i] is the key of the group that produced
		// commandList[i], in ascending key order.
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
			else if(CommState.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		// Preconditions are checked on the caller's thread. The command itself runs on a new
		// thread only once waitForDeviceReady returns true.
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				headsetRegistered = false;
				if (bbDeviceMode) {
					device.getEmvCardData();
				}
				else {
					session.reset();
					DataCommand dataCommand = new DataCommand((byte)0x2C, new byte[]{CommState.commandSequence});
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
			else if(CommState.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				// This flag is the only difference from getEmvCardData, which sets it false. Both
				// send the same 0x2C command carrying just the sequence byte.
				headsetRegistered = true;
				if (bbDeviceMode) {
					device.getEmvCardNumber();
				}
				else {
					session.reset();
					DataCommand dataCommand = new DataCommand((byte)0x2C, new byte[]{CommState.commandSequence});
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
			else if(CommState.deviceBusy) {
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
					if(params.containsKey("vasTerminalMode")) {
						VasTerminalMode vasTerminalMode;
						// A value of the wrong type fails the cast and is reported as
						// INPUT_INVALID.
						try { vasTerminalMode = (VasTerminalMode)params.get("vasTerminalMode"); }
						catch (Exception e) { onError(ErrorCode.INPUT_INVALID, ""); return; }
						com.bbpos.bbdevice001.DeviceController.VasTerminalMode bbdevice001Mode = CapkValidator.convertVasTerminalMode(vasTerminalMode);
						if(bbdevice001Mode == null) { onError(ErrorCode.INPUT_INVALID, ""); return; }
						// The caller's params table is changed in place: the value is swapped for
						// the converted mode before being passed on.
						params.put("vasTerminalMode", bbdevice001Mode);
					}
					device.startNfcDetection(params);
				}
				else {
					// Without a bbDevice this is reported only after waitForDeviceReady returns
					// true on the worker thread.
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
			else if(CommState.deviceBusy) {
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
			else if(CommState.deviceBusy) {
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
					// Hashtable.clone is shallow, so replacing the record here leaves the caller's
					// table untouched while sharing its other values.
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
			else if(CommState.deviceBusy) {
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
					DataCommand dataCommand = new DataCommand((byte)0x2A, new byte[]{CommState.commandSequence});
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
			else if(CommState.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		// 480 hex characters is 240 bytes. The length is checked before the hex content.
		if(data.length() > 480) {
			onError(ErrorCode.INPUT_OUT_OF_RANGE, "");
			return;
		}
		else if(data.length()%2 != 0) {
			onError(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
		if(!CapkValidator.isValidHex(data)) {
			onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		Hashtable<String, String> tags = TlvParser.parseTlv(data);
		// Exactly one TLV is accepted. An input that parses to none is reported as a device
		// exception, not an input error.
		if(tags.size() > 1) {
			onError(ErrorCode.INPUT_INVALID, "Multiple TLV");
			return;
		}
		if(tags.size() == 0) {
			notifyDeviceException(DeviceException.TLV_INCORRECT);
			return;
		}
		Object[] keys = tags.keySet().toArray();
		Arrays.sort(keys);
		for (Object oKey : keys) {
			String sKey = (String)oKey;
			int iKey;
			try { iKey = Integer.parseInt(sKey,16); }
			catch (Exception e) { onError(ErrorCode.INPUT_INVALID, ""); iKey = 0; }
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
				// Lengths are in hex characters, twice the byte count in the messages: 9F01 needs
				// 12 characters, which is 6 bytes. Listed tags without a branch here accept any
				// length.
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
					notifyDeviceException(DeviceException.TAG_NOT_ALLOWED_TO_ACCESS);
					return;
				}
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				if (bbDeviceMode) {
					device.updateTerminalSetting(data);
				}
				else {
					// Hex is checked again on the worker thread before the bytes are built.
					if(!CapkValidator.isValidHex(data)) {
						onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					byte[] tagAndData = ByteUtil.hexToBytes(data);
					// Payload is the sequence byte followed by the raw TLV. For example,
					// "5F360102" becomes [seq, 5F, 36, 01, 02] under command 0x46.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(CommState.commandSequence);
					baos.write(tagAndData, 0, tagAndData.length);
					session.reset();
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
			else if(CommState.deviceBusy) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				if(!waitForDeviceReady()) {
					return;
				}
				// With a bbDevice the tag string is passed on without any of the checks below.
				if (bbDeviceMode) {
					device.readTerminalSetting(tags);
				}
				else {
					if(!CapkValidator.isValidHex(tags)) {
						onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					if(tags.length() == 0 || tags.length()%2 != 0) {
						onError(ErrorCode.INPUT_INVALID_FORMAT, "");
						return;
					}
					if(!CapkValidator.isValidHex(tags)) {
						onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					List<String> tagList = CapkValidator.splitTlvTags(tags);
					// Only one tag can be read per call, and the whole input string is compared
					// against the allowed list below. That list also allows 9F33 and 9F35, which
					// updateTerminalSetting rejects.
					if(tagList.size() > 1) {
						onError(ErrorCode.INPUT_INVALID, "Read multiple tags not supported.");
						return;
					}
					if(tagList.size() == 0) {
						onError(DeviceException.TLV_INCORRECT, "");
						return;
					}
					int iKey;
					// A non-hex tag reports an error and falls through with 0, so it is rejected
					// again by the range test.
					try { iKey = Integer.parseInt(tags,16); }
					catch (Exception e) { onError(ErrorCode.INPUT_INVALID, ""); iKey = 0; }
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
					// For example, "9F1A" is sent under command 0x48 as [seq, 9F, 1A].
					byte[] tagAndData = ByteUtil.hexToBytes(tags);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(CommState.commandSequence);
					baos.write(tagAndData, 0, tagAndData.length);
					session.reset();
					DataCommand dataCommand = new DataCommand((byte)0x48, baos.toByteArray());
					if(!sendCommand(dataCommand)) {
						onError(ErrorCode.DEVICE_BUSY, "");
					}
				}
			}
		}).start();
	}
}
