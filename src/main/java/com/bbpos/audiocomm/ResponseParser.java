/*
 * Turns response packets from a card-reading device into typed callbacks on a ControllerListener.
 * handlePacket switches on the command byte. Single-packet replies are decoded at once.
 * Multi-packet replies are first stitched together by assembleMessage or assembleHexMessage, which
 * share one byte buffer and one sequence counter. Nested classes decode magnetic-track and
 * encrypted-card payloads into string maps. Every packet passed to recordPacket becomes the
 * reference for dropping an identical repeat that carries a non-zero sub-command. Two branches
 * hand work to a new thread, so those callbacks run outside the synchronized parse.
 */
package com.bbpos.audiocomm;

import com.bbpos.audiocomm.BaseController.CardStatus;
import com.bbpos.audiocomm.ControllerTypes.DisplayMessage;
import com.bbpos.audiocomm.BaseController.ErrorCode;
import com.bbpos.audiocomm.ControllerTypes.PowerStatus;
import com.bbpos.audiocomm.ControllerTypes.ResultStatus;
import com.bbpos.audiocomm.ControllerTypes.TlvResult;
import com.bbpos.audiocomm.BaseController.TransactionResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

final class ResponseParser {

	/**
	 * Receives every decoded result. It is set once in the constructor and called from
	 * handlePacket and from the threads it starts.
	 */
	private ControllerListener callback;
	/**
	 * Collects the payload bytes of a multi-packet reply. It is shared by assembleMessage and
	 * assembleHexMessage, so only one such reply can be in flight at a time.
	 */
	private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
	/**
	 * Counts how many packets of the current multi-packet reply have been accepted. Packet index 1
	 * resets it to 0. The application-name list (command 0x07) uses the same counter.
	 */
	private int expectedPacketIndex = 0;
	/**
	 * Command byte of the last packet passed to recordPacket. It is compared against each new
	 * packet to drop repeats.
	 */
	private byte lastCommand;
	/**
	 * Payload of the last recorded packet. It is compared byte-for-byte by equalBytes when
	 * checking for a repeat.
	 */
	private byte[] lastData;
	/**
	 * Application names gathered across the packets of a command 0x07 reply. A new list is created
	 * when packet index 1 arrives.
	 */
	private ArrayList<String> applicationNames;

	static final byte[] KEY_PART = {0x00, 0x00, 0x00, 0x00};
	static final byte[] CIPHER_TAG = {0x44, 0x45, 0x53, 0x65, 0x64, 0x65, 0x2f, 0x45};

	ResponseParser(ControllerListener callback) {
		this.callback = callback;
	}

	/**
	 * Synchronized, so one packet is parsed at a time and the shared buffer, counter and
	 * last-packet fields stay consistent. Any exception in the synchronous branches, such as an
	 * array index out of range on a short payload, reaches the outer catch. That catch prints the
	 * trace and reports notifyError for the command.
	 */
	synchronized void handlePacket(DataCommand packet) {
		byte cmd = packet.getCmd();
		// A packet with a non-zero sub-command whose command and payload equal the last recorded
		// packet is treated as a repeat. It is only re-recorded, which fires notifyCommand, and no
		// result callback is made. A sub-command of 0x00 always goes through full parsing. For
		// example, two identical 0x1D packets with sub-command 0x01 produce a single
		// notifyHexData.
		if (packet.getSubCmd() != 0x00 && cmd == lastCommand && equalBytes(packet.getData(), lastData)) {
			recordPacket(packet);
			return;
		}
		try {
			if (cmd == 0x7B) {
				int dataLength = 0;
				byte[] responseData;
				// The first payload byte is a card status. Statuses 0x04, 0x07 and 0x08, plus 0x09
				// when more bytes follow, carry track data after this byte. Status values above
				// 0x0A match no branch, so nothing is recorded or reported.
				byte responseStatus = packet.getData()[0];
				if (responseStatus == 0x00) {
					recordPacket(packet);
					callback.notifyCardStatus(CardStatus.NONE);
				} else if (responseStatus == 0x01) {
					recordPacket(packet);
					callback.notifyCardStatus(CardStatus.INSERTED_CARD);
				} else if (responseStatus == 0x02) {
					recordPacket(packet);
					callback.notifyCardStatus(CardStatus.NOT_ICC);
				} else if (responseStatus == 0x03) {
					recordPacket(packet);
					callback.notifyCardStatus(CardStatus.BAD_SWIPE);
				} else if (responseStatus == 0x04) {
					// Drops the status byte, so TrackData sees its own format byte at index 0. A
					// 120-byte payload becomes 119 bytes of track data.
					dataLength = packet.getData().length - 1;
					responseData = new byte[dataLength];
					System.arraycopy(packet.getData(), 1, responseData, 0, responseData.length);
					TrackData trackData = new TrackData(responseData);
					recordPacket(packet);
					callback.notifyStatus(CardStatus.MCR, trackData.toHashtable());
				} else if (responseStatus == 0x05) {
					recordPacket(packet);
					callback.notifyCardStatus(CardStatus.MAG_HEAD_FAIL);
				} else if (responseStatus == 0x06) {
					recordPacket(packet);
					callback.notifyCardStatus(CardStatus.NO_RESPONSE);
				} else if (responseStatus == 0x07) {
					dataLength = packet.getData().length - 1;
					responseData = new byte[dataLength];
					System.arraycopy(packet.getData(), 1, responseData, 0, responseData.length);
					TrackData trackData = new TrackData(responseData);
					recordPacket(packet);
					callback.notifyStatus(CardStatus.TRACK2_ONLY, trackData.toHashtable());
				} else if (responseStatus == 0x08) {
					dataLength = packet.getData().length - 1;
					responseData = new byte[dataLength];
					System.arraycopy(packet.getData(), 1, responseData, 0, responseData.length);
					TrackData trackData = new TrackData(responseData);
					recordPacket(packet);
					callback.notifyStatus(CardStatus.NFC_TRACK2, trackData.toHashtable());
				} else if (responseStatus == 0x09) {
					responseData = packet.getData();
					// Status 0x09 may come alone or with track data. With more than one byte, the
					// track fields go out with the status; with only the status byte, a bare card
					// status is sent.
					if (responseData.length > 1) {
						dataLength = responseData.length - 1;
						responseData = new byte[dataLength];
						System.arraycopy(packet.getData(), 1, responseData, 0, responseData.length);
						TrackData trackData = new TrackData(responseData);
						recordPacket(packet);
						callback.notifyStatus(CardStatus.USE_ICC_CARD, trackData.toHashtable());
					} else {
						recordPacket(packet);
						callback.notifyCardStatus(CardStatus.USE_ICC_CARD);
					}
				} else if (responseStatus == 0x0A) {
					recordPacket(packet);
					callback.notifyStatus(ErrorCode.INPUT_INVALID, "");
				}
			} else if (cmd == (byte)0x87) {
				byte[] data = packet.getData();
				// A one-byte reply is a pass or fail flag, where 0x00 means success. A ten-byte
				// reply is success with the whole payload passed on as hex. Any other length
				// reports notifyError without recording the packet.
				if (data.length == 1) {
					if (data[0] == (byte)0x00) {
						recordPacket(packet);
						callback.notifyStatus(ResultStatus.SUCCESS);
					} else {
						recordPacket(packet);
						callback.notifyStatus(ResultStatus.FAIL);
					}
				} else if (data.length == 10) {
					recordPacket(packet);
					callback.notifyStatus(ResultStatus.SUCCESS, ByteUtil.toHexString(data));
				} else {
					callback.notifyError(cmd);
				}
			} else if (cmd == 0x05) {
				recordPacket(packet);
				callback.onRequestSetAmount();
			} else if (cmd == 0x07) {
				byte[] data = packet.getData();
				// Byte 0 is the total packet count and byte 1 is this packet's 1-based index, the
				// same header that assembleMessage reads. For a 3-packet list, indexes 1, 2 and 3
				// arrive in turn.
				int packetLength = data[0] & 0xff;
				int packetIndex = data[1] & 0xff;
				if (packetIndex == 1) {
					applicationNames = new ArrayList<String>();
					expectedPacketIndex = 0;
				}
				// An index that is not one past the last accepted one is ignored without any
				// callback. For example, index 3 arriving after index 1 is dropped, and the list
				// never completes until a new index 1 restarts it.
				if (expectedPacketIndex + 1 != packetIndex) {
					return;
				}
				int index = 2;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Reads name bytes from offset 2 until a zero byte or the end of the payload. A
				// payload with a zero at offset 2 gives an empty name.
				while (index < data.length && data[index] != (byte) 0x00) {
					baos.write(data[index]);
					index++;
				}
				// Text from the first packet is read but never added to the list. Only packets 2
				// onward contribute names, so a 4-packet reply yields at most three names.
				if (packetIndex != 1) {
					applicationNames.add(new String(baos.toByteArray()));
				}
				expectedPacketIndex++;
				recordPacket(packet);
				// The list is handed over only when the index equals the announced count. A reply
				// whose last packet is lost never calls onRequestSelectApplication.
				if (packetIndex == packetLength) {
					callback.onRequestSelectApplication(applicationNames);
				}
			} else if (cmd == 0x0B) {
				recordPacket(packet);
				callback.notifyEvent();
			} else if (cmd == 0x09) {
				byte[] data = packet.getData();
				Hashtable<String, String> resultHash = new Hashtable<String, String>();
				String firmwareVersion = "";
				String terminalSettingVersion = "";
				String deviceSettingVersion = "";
				String productId = "";
				String vendorId = "";
				String hardwareVersion = "";
				String bootloaderVersion = "";
				String batteryLevelString = "";
				boolean isCharging = false;
				boolean isUsbConnected = false;
				String pinKsn = "";
				String trackKsn = "";
				String emvKsn = "";
				String uid = "";
				String csn = "";
				String formatId = "";

				// Track support is first set from byte 1. If the payload reaches byte 13, the flag
				// byte there overwrites all three values. Values of byte 1 other than the three
				// listed leave the track keys unset until then.
				if (data[1] == (byte) 0x0C) {
					resultHash.put("isSupportedTrack1", "true");
					resultHash.put("isSupportedTrack2", "true");
					resultHash.put("isSupportedTrack3", "false");
				} else if (data[1] == (byte) 0x17) {
					resultHash.put("isSupportedTrack1", "false");
					resultHash.put("isSupportedTrack2", "true");
					resultHash.put("isSupportedTrack3", "true");
				} else if (data[1] == (byte) 0x7B)  {
					resultHash.put("isSupportedTrack1", "true");
					resultHash.put("isSupportedTrack2", "true");
					resultHash.put("isSupportedTrack3", "true");
				}

				// When either hardware version byte is 0xFF, the version stays empty. That empty
				// value later also suppresses the batteryPercentage entry. Otherwise bytes 2 and 3
				// become "major.minor" as unsigned decimals, so 0x01 0x0A gives "1.10".
				if (data[2] == (byte) 0xFF || data[3] == (byte) 0xFF)
					hardwareVersion = "";
				else
					hardwareVersion = ""+ (data[2] & 0xff)+ "."
							+ (data[3] & 0xff);


				bootloaderVersion = ""+ (data[4] & 0xff) + "."
						+ (data[5] & 0xff);
				firmwareVersion = ""+ (data[6] & 0xff) + "."
						+ (data[7] & 0xff);

				isUsbConnected = (data[8] == (byte)0x01);
				isCharging = (data[9] == (byte)0x01);

				byte[] batteryLevelByte = new byte[2];
				System.arraycopy(data, 10, batteryLevelByte, 0,
						batteryLevelByte.length);
				// Bytes 10 and 11 form an unsigned big-endian reading, which the formula scales to
				// millivolts. For example, 0x4335 is 17205; 17205 / 47 * 69 / 5 * 3 / 4.096 is
				// about 3699.96, which rounds to 3700 and is stored as "3.7".
				double calculatedBatteryVoltage = Integer.parseInt(ByteUtil.toHexString(batteryLevelByte),
						16) / 47.0 * 69.0 / 5.0 * 3.0 / 4.096;
				// rounded millivolts, reported in volts
				batteryLevelString += Math.round(calculatedBatteryVoltage) / 1000.0;

				// Byte 12, if present, is appended to the firmware version as one character. A dot
				// is used when the major is above 8, or when it is exactly 8 with a minor above 2.
				// A major of 7 with minor 3 and suffix 'B' gives "7.3B", while 9.1 gives "9.1.B".
				if(data.length>=13) {
					if((data[6] & 0xff) >8)
						firmwareVersion = firmwareVersion+"."+new String(new byte[]{data[12]});
					else if((data[6] & 0xff)<8)
						firmwareVersion = firmwareVersion+new String(new byte[]{data[12]});
					else if((data[7] & 0xff)>2)
						firmwareVersion = firmwareVersion+"."+new String(new byte[]{data[12]});
					else
						firmwareVersion = firmwareVersion+new String(new byte[]{data[12]});
				}

				// isSupportedNfc stays empty when the payload has no byte 13, so callers can tell
				// "unknown" apart from "false".
				resultHash.put("isSupportedNfc", "");
				if(data.length>=14) {
					// Byte 13 is a flag set: 0x10 means NFC, 0x04 track 3, 0x02 track 2 and 0x01
					// track 1. For example, 0x13 reports NFC, track 1 and track 2 as supported and
					// track 3 as not.
					if((byte)(data[13] & 0x10)!=0) {
						resultHash.put("isSupportedNfc", "true");
					}
					else {
						resultHash.put("isSupportedNfc", "false");
					}
					if((byte)(data[13] & 0x4)!=0) {
						resultHash.put("isSupportedTrack3", "true");
					}
					else {
						resultHash.put("isSupportedTrack3", "false");
					}
					if((byte)(data[13] & 0x2)!=0) {
						resultHash.put("isSupportedTrack2", "true");
					}
					else {
						resultHash.put("isSupportedTrack2", "false");
					}
					if((byte)(data[13] & 0x1)!=0) {
						resultHash.put("isSupportedTrack1", "true");
					}
					else {
						resultHash.put("isSupportedTrack1", "false");
					}
				}

				// With at least 56 bytes, three 10-byte KSNs follow at offsets 14, 24 and 34, then
				// a 12-byte UID at 44. Each is reported as hex. Shorter payloads leave all four
				// empty.
				if(data.length>=56) {
					byte[] pinKsnByte = new byte[10];
					System.arraycopy(data, 14, pinKsnByte, 0, pinKsnByte.length);
					pinKsn = ByteUtil.toHexString(pinKsnByte);
					byte[] trackKsnByte = new byte[10];
					System.arraycopy(data, 24, trackKsnByte, 0, trackKsnByte.length);
					trackKsn = ByteUtil.toHexString(trackKsnByte);
					byte[] emvKsnByte = new byte[10];
					System.arraycopy(data, 34, emvKsnByte, 0, emvKsnByte.length);
					emvKsn = ByteUtil.toHexString(emvKsnByte);
					byte[] uidByte = new byte[12];
					System.arraycopy(data, 44, uidByte, 0, uidByte.length);
					uid = ByteUtil.toHexString(uidByte);
					// a placeholder PIN KSN takes its prefix from the track KSN
					if(pinKsn.startsWith("888888")) {
						if(trackKsn.startsWith("8001") || trackKsn.startsWith("8002") || trackKsn.startsWith("8003") ||
								trackKsn.startsWith("8004") || trackKsn.startsWith("8005")
								|| trackKsn.startsWith("8006") || trackKsn.startsWith("8007")
								|| trackKsn.startsWith("8008")) {
							pinKsn = trackKsn.substring(0, 4)+"01"+pinKsn.substring(6);
						}
					}

				}

				if(hardwareVersion.equals("")==false) {
					// The voltage string built above is parsed back into a number and placed
					// against a 101-entry ascending table. Each table index is a percentage from 0
					// to 100.
					double batteryVoltage = Double.parseDouble(batteryLevelString);
					double[] batteryVoltageLevels = {
							3.397, 3.442, 3.475, 3.500, 3.518, 3.534, 3.546, 3.555, 3.565, 3.573, 3.579, 3.584,
							3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637,
							3.641, 3.644, 3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672, 3.675,
							3.678, 3.681, 3.684, 3.688, 3.692, 3.695, 3.698, 3.702, 3.706, 3.710, 3.714, 3.717,
							3.721, 3.726, 3.730, 3.734, 3.738, 3.743, 3.748, 3.753, 3.758, 3.763, 3.768, 3.773,
							3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.830, 3.837, 3.843,
							3.850, 3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932,
							3.940, 3.948, 3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043,
							4.054, 4.066, 4.077, 4.092, 4.110};
					int batteryLevel = 0;
					// The result is the last index whose level is still below the voltage. The
					// scan stops at the first level that is not exceeded. For 3.7 V, entry 42
					// (3.698) is passed and entry 43 (3.702) is not, so the result is 42. A
					// reading at or below 3.397 gives 0, and one above 4.110 gives 100.
					for (int i = 0; i < batteryVoltageLevels.length; i++) {
						if (batteryVoltage > batteryVoltageLevels[i]) {
							batteryLevel = i;
						} else {
							break;
						}
					}
					resultHash.put("batteryPercentage", "" + batteryLevel);
				}

				byte[] csnByte;
				// A fixed 10-byte CSN sits at offset 64 when the payload reaches 74 bytes. A
				// length-prefixed CSN at offset 74, if present, replaces it.
				if(data.length>=74) {
					csnByte = new byte[10];
					System.arraycopy(data, 64, csnByte, 0, csnByte.length);
					csn = ByteUtil.toHexString(csnByte);
				}
				// The format ID follows the variable CSN. With no byte 74 it stays at offset 74.
				// Otherwise it moves to 75 plus the CSN length; a length of 8 puts the CSN at 75
				// to 82 and the format ID at 83.
				int index = 74;
				if(data.length>=75) {
					int csnLength = data[74] & 0xff;
					if(csnLength>0) {
						// A CSN length that runs past the payload reports notifyError and returns
						// early. No device info is sent and the packet is not recorded.
						if(data.length<75+csnLength) {
							callback.notifyError(cmd);
							return;
						}
						csnByte = new byte[csnLength];
						System.arraycopy(data, 75, csnByte, 0, csnByte.length);
						csn = ByteUtil.toHexString(csnByte);
					}

					index = index+1+csnLength;
				}
				// The format ID byte, when present, is stored as two hex digits and also appended
				// to the firmware version. For example, "7.3B" with 0x2A becomes "7.3B.2a", with
				// the letter case set by ByteUtil.
				if(data.length>=index+1) {
					formatId = ByteUtil.toHexString(data[index]);
					firmwareVersion = firmwareVersion+"."+ByteUtil.toHexString(data[index]);
				}

				resultHash.put("bootloaderVersion", bootloaderVersion);
				resultHash.put("firmwareVersion", firmwareVersion);

				resultHash.put("isUsbConnected", "" + isUsbConnected);
				resultHash.put("isCharging", "" + isCharging);
				resultHash.put("batteryLevel", batteryLevelString);
				resultHash.put("hardwareVersion", hardwareVersion);
				resultHash.put("pinKsn", pinKsn);
				resultHash.put("trackKsn", trackKsn);
				resultHash.put("emvKsn", emvKsn);
				resultHash.put("uid", uid);
				resultHash.put("csn", csn);
				resultHash.put("formatID", formatId);
				// These four entries are always empty strings: their variables are set to "" and
				// never changed in this branch.
				resultHash.put("terminalSettingVersion", terminalSettingVersion);
				resultHash.put("deviceSettingVersion", deviceSettingVersion);
				resultHash.put("productID", productId);
				resultHash.put("vendorID", vendorId);

				recordPacket(packet);
				callback.onReturnDeviceInfo(resultHash);
			} else if (cmd == 0x0D) {
				recordPacket(packet);
				callback.notifyCleared();
			} else if (cmd == 0x0F) {
				// assembleMessage returns null until the last packet of the sequence arrives, or
				// after a sequence error, so each early return just waits for more packets.
				String encMessage = assembleMessage(packet);
				if (encMessage == null) {
					return;
				}
				// A message starting with FF61 is checked before decoding. Crc.cal runs over every
				// byte except the first and the last, and the result must equal the last byte. For
				// a 10-byte message, bytes 1 to 8 are checked against byte 9. Messages without
				// this prefix are passed on as raw hex.
				if (encMessage.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
					byte[] encData = ByteUtil.hexToBytes(encMessage);
					byte[] crcData = new byte[encData.length - 2];
					System.arraycopy(encData, 1, crcData, 0, crcData.length);
					int calculatedCrc = Crc.cal(crcData);
					int givenCrc = encData[encData.length - 1];
					if (calculatedCrc != givenCrc) {
						callback.notifyStatus(ErrorCode.CRC_ERROR, "");
						return;
					}

					byte[] data = ByteUtil.hexToBytes(encMessage);
					// Only the finalMessage field of the decoded record is forwarded; the other
					// parsed fields reach just the log written by toHashtable.
					EncryptedCardData encryptedCardData = new EncryptedCardData(data);
					Hashtable<String, String> resultHash = encryptedCardData.toHashtable();
					callback.onRequestOnlineProcess(resultHash.get("finalMessage"));
				} else {
					callback.onRequestOnlineProcess(encMessage);
				}
			} else if (cmd == 0x15) {
				// Same FF61 check and decoding as the online-process branch above, but the result
				// is delivered as batch data.
				String encMessage = assembleMessage(packet);
				if (encMessage == null) {
					return;
				}
				if (encMessage.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
					byte[] encData = ByteUtil.hexToBytes(encMessage);
					byte[] crcData = new byte[encData.length - 2];
					System.arraycopy(encData, 1, crcData, 0, crcData.length);
					int calculatedCrc = Crc.cal(crcData);
					int givenCrc = encData[encData.length - 1];
					if (calculatedCrc != givenCrc) {
						callback.notifyStatus(ErrorCode.CRC_ERROR, "");
						return;
					}

					byte[] data = ByteUtil.hexToBytes(encMessage);
					EncryptedCardData encryptedCardData = new EncryptedCardData(data);
					Hashtable<String, String> resultHash = encryptedCardData.toHashtable();
					callback.onReturnBatchData(resultHash.get("finalMessage"));
				} else {
					callback.onReturnBatchData(encMessage);
				}
			} else if (cmd == 0x17) {
				// The assembled hex value is delivered only once the whole sequence is in;
				// intermediate packets just extend the shared buffer.
				String value = assembleMessage(packet);
				if (value != null) {
					callback.notifyValue(value);
				}
			} else if (cmd == 0x19) {
				String encMessage = assembleMessage(packet);
				if (encMessage == null) {
					return;
				}
				String hex = "";
				if (encMessage.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
					byte[] encData = ByteUtil.hexToBytes(encMessage);
					byte[] crcData = new byte[encData.length - 2];
					System.arraycopy(encData, 1, crcData, 0, crcData.length);
					int calculatedCrc = Crc.cal(crcData);
					int givenCrc = encData[encData.length - 1];
					if (calculatedCrc != givenCrc) {
						callback.notifyStatus(ErrorCode.CRC_ERROR, "");
						return;
					}
					// For FF61 messages, bytes 2 and 3 give a big-endian byte count, and the
					// payload starts at hex character 8, which is byte 4. A count of 0x0010 takes
					// characters 8 to 39, which is 16 bytes.
					int length = ((encData[2]&0xff)<<8) | (encData[3]&0xff);
					hex = encMessage.substring(8, 8+length*2);
				} else {
					hex = encMessage;
				}
				callback.onReturnReversalData(hex);
			} else if (cmd == 0x11) {
				byte[] data = packet.getData();
				// Maps the single result byte to a transaction outcome. Code 0x0E is reported as
				// invalid input instead. Unknown codes, including 0x0F to 0x13, report notifyError
				// without recording the packet.
				int responseCode = (data[0] & 0xff);
				TransactionResult result;
				if (responseCode == 0x00) {
					result = TransactionResult.APPROVED;
				} else if (responseCode == 0x01) {
					result = TransactionResult.TERMINATED;
				} else if (responseCode == 0x02) {
					result = TransactionResult.DECLINED;
				} else if (responseCode == 0x03) {
					result = TransactionResult.CANCELED_OR_TIMEOUT;
				} else if (responseCode == 0x04) {
					result = TransactionResult.CAPK_FAIL;
				} else if (responseCode == 0x05) {
					result = TransactionResult.NOT_ICC;
				} else if (responseCode == 0x06) {
					result = TransactionResult.CARD_BLOCKED;
				} else if (responseCode == 0x07) {
					result = TransactionResult.DEVICE_ERROR;
				} else if (responseCode == 0x08) {
					result = TransactionResult.CARD_NOT_SUPPORTED;
				} else if (responseCode == 0x09) {
					result = TransactionResult.MISSING_MANDATORY_DATA;
				} else if (responseCode == 0x0A) {
					result = TransactionResult.NO_EMV_APPS;
				} else if (responseCode == 0x0B) {
					result = TransactionResult.INVALID_ICC_DATA;
				} else if (responseCode == 0x0C) {
					result = TransactionResult.CONDITION_NOT_SATISFIED;
				} else if (responseCode == 0x0D) {
					result = TransactionResult.APPLICATION_BLOCKED;
				} else if (responseCode == 0x0E) {
					recordPacket(packet);
					callback.notifyStatus(ErrorCode.INPUT_INVALID, "");
					return;
				} else if (responseCode == 0x14) {
					result = TransactionResult.ICC_CARD_REMOVED;
				} else {
					callback.notifyError(cmd);
					return;
				}
				// The result map is always empty here; the outcome is carried only by the enum
				// value.
				Hashtable<String, String> resultHash = new Hashtable<String, String>();
				recordPacket(packet);
				callback.notifyTransactionResult(result, resultHash);
			} else if (cmd == 0x1B) {
				String hex = assembleMessage(packet);
				if (hex != null) {
					callback.notifyData(hex);
				}
			} else if (cmd == 0x1D) {
				String hex = ByteUtil.toHexString(packet.getData());
				recordPacket(packet);
				callback.notifyHexData(hex);
			} else if (cmd == (byte)0x81) {
				recordPacket(packet);
				callback.onRequestTerminalTime();
			} else if (cmd == 0x21) {
				byte[] data = packet.getData();
				byte responseCode = data[0];
				DisplayMessage displayMessage;
				// Maps the display code to a message. Codes 0x1C to 0x1E and any other unlisted
				// value are recorded but produce no display callback.
				if (responseCode == (byte) 0x01) {
					displayMessage = DisplayMessage.AMOUNT;
				} else if (responseCode == (byte) 0x02) {
					displayMessage = DisplayMessage.AMOUNT_OK_OR_NOT;
				} else if (responseCode == (byte) 0x03) {
					displayMessage = DisplayMessage.APPROVED;
				} else if (responseCode == (byte) 0x04) {
					displayMessage = DisplayMessage.CALL_YOUR_BANK;
				} else if (responseCode == (byte) 0x05) {
					displayMessage = DisplayMessage.CANCEL_OR_ENTER;
				} else if (responseCode == (byte) 0x06) {
					displayMessage = DisplayMessage.CARD_ERROR;
				} else if (responseCode == (byte) 0x07) {
					displayMessage = DisplayMessage.DECLINED;
				} else if (responseCode == (byte) 0x08) {
					displayMessage = DisplayMessage.ENTER_AMOUNT;
				} else if (responseCode == (byte) 0x09) {
					displayMessage = DisplayMessage.ENTER_PIN;
				} else if (responseCode == (byte) 0x0A) {
					displayMessage = DisplayMessage.INCORRECT_PIN;
				} else if (responseCode == (byte) 0x0B) {
					displayMessage = DisplayMessage.INSERT_CARD;
				} else if (responseCode == (byte) 0x0C) {
					displayMessage = DisplayMessage.NOT_ACCEPTED;
				} else if (responseCode == (byte) 0x0D) {
					displayMessage = DisplayMessage.PIN_OK;
				} else if (responseCode == (byte) 0x0E) {
					displayMessage = DisplayMessage.PLEASE_WAIT;
				} else if (responseCode == (byte) 0x0F) {
					displayMessage = DisplayMessage.PROCESSING_ERROR;
				} else if (responseCode == (byte) 0x10) {
					displayMessage = DisplayMessage.REMOVE_CARD;
				} else if (responseCode == (byte) 0x11) {
					displayMessage = DisplayMessage.USE_CHIP_READER;
				} else if (responseCode == (byte) 0x12) {
					displayMessage = DisplayMessage.USE_MAG_STRIPE;
				} else if (responseCode == (byte) 0x13) {
					displayMessage = DisplayMessage.TRY_AGAIN;
				} else if (responseCode == (byte) 0x14) {
					displayMessage = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
				} else if (responseCode == (byte) 0x15) {
					displayMessage = DisplayMessage.TRANSACTION_TERMINATED;
				} else if (responseCode == (byte) 0x16) {
					displayMessage = DisplayMessage.TRY_ANOTHER_INTERFACE;
				} else if (responseCode == (byte) 0x17) {
					displayMessage = DisplayMessage.ONLINE_REQUIRED;
				} else if (responseCode == (byte) 0x18) {
					displayMessage = DisplayMessage.PROCESSING;
				} else if (responseCode == (byte) 0x19) {
					displayMessage = DisplayMessage.WELCOME;
				} else if (responseCode == (byte) 0x1A) {
					displayMessage = DisplayMessage.PRESENT_ONLY_ONE_CARD;
				} else if (responseCode == (byte) 0x1B) {
					displayMessage = DisplayMessage.CAPK_LOADING_FAILED;
				} else if (responseCode == (byte) 0x1F) {
					displayMessage = DisplayMessage.LAST_PIN_TRY;
				} else {
					recordPacket(packet);
					return;
				}
				recordPacket(packet);
				callback.notifyDisplayMessage(displayMessage);
			} else if (cmd == 0x23) {
				recordPacket(packet);
					callback.onRequestClearDisplay();
			} else if (cmd == 0x25) {
				recordPacket(packet);
				callback.onRequestFinalConfirm();
			} else if (cmd == 0x27) {
				byte[] data = packet.getData();
				// With a non-empty payload, the last byte must equal Crc.CRC16 of all the bytes
				// before it. The first 10 bytes are passed on as the ATR hex. Bytes 10 and 11 give
				// the response length. The bytes from 12 up to the check byte are the response. A
				// 20-byte payload yields a 7-byte response from offsets 12 to 18, with the check
				// byte at 19.
				if (data == null || data.length == 0) {
					recordPacket(packet);
					callback.onReturnPowerOnIccResult(false, "", "", 0);
				} else {
					byte[] temp = new byte[data.length - 1];
					System.arraycopy(data, 0, temp, 0, temp.length);
					if ((data[data.length - 1] & 0xff) == Crc.CRC16(temp)) {
						byte[] atrData = new byte[10];
						System.arraycopy(data, 0, atrData, 0, atrData.length);
						int responseLength = (data[10] & 0xff) << 8
								| (data[11] & 0xff);
						byte[] responseData = new byte[data.length - 13];
						System.arraycopy(data, 12, responseData, 0,
								responseData.length);
						recordPacket(packet);
						callback.onReturnPowerOnIccResult(true,
								ByteUtil.toHexString(atrData), ByteUtil
										.toHexString(responseData),
								responseLength);
					} else {
						recordPacket(packet);
						callback.notifyStatus(ErrorCode.UNKNOWN, "");
					}
				}
			} else if (cmd == 0x29) {
				byte[] data = packet.getData();
				byte responseStatus = data[0];
				recordPacket(packet);
				if (responseStatus == 0x00) {
					callback.onReturnPowerOffIccResult(true);
				} else {
					callback.onReturnPowerOffIccResult(false);
				}
			} else if (cmd == 0x77) {
				byte[] data = packet.getData();
				if (data == null || data.length == 0) {
					recordPacket(packet);
					callback.notifyPayload("");
				} else {
					byte[] temp = new byte[data.length - 1];
					System.arraycopy(data, 0, temp, 0, temp.length);
					// Once the check byte matches, byte 1 gives the record length and the record
					// starts at offset 2. Byte 0 selects record A for 0x21 or record B for 0x1B.
					// Any other selector is recorded and reported as an unknown error.
					if ((data[data.length - 1] & 0xff) == Crc.CRC16(temp)) {
						byte[] responseData = new byte[data[1] & 0xff];
						System.arraycopy(data, 2, responseData, 0,
								responseData.length);
						recordPacket(packet);
						if (data[0] == (byte)0x21) {
							callback.notifyRecordA(ByteUtil.toHexString(responseData));
						} else if (data[0] == (byte)0x1b) {
							callback.notifyRecordB(ByteUtil.toHexString(responseData));
						} else {
							callback.notifyStatus(ErrorCode.UNKNOWN, "");
						}
					} else {
						recordPacket(packet);
						callback.notifyStatus(ErrorCode.UNKNOWN, "");
					}
				}
			} else if (cmd == (byte)0x79) {
				byte[] data = packet.getData();
				// An empty payload is reported as a failure, and the static simpleMode flag
				// chooses between the two-argument and three-argument callbacks. The same flag
				// selects the success callback further down.
				if (data == null || data.length == 0) {
					recordPacket(packet);
					if (ControllerListener.simpleMode) {
						callback.notifyMessage(false, "");
					} else {
						callback.notifyStatus(false, "", 0);
					}
				} else {
					String encData = assembleMessage(packet);
					if (encData == null) {
						return;
					}

					// After assembly, the hex is turned back into bytes. The last byte must equal
					// Crc.CRC16 of the bytes before it. The first two bytes give the response
					// length, and the bytes between them and the check byte form the response.
					// Nine assembled bytes yield a 6-byte response at offsets 2 to 7.
					byte[] decryptedData = ByteUtil.hexToBytes(encData);
					byte[] crcData = new byte[decryptedData.length - 1];
					System.arraycopy(decryptedData, 0, crcData, 0, crcData.length);
					int calculatedCrc = Crc.CRC16(crcData);
					int givenCrc = decryptedData[decryptedData.length - 1] & 0xff;
					if (calculatedCrc == givenCrc) {
						int responseLength = ((decryptedData[0] & 0xff) << 8)
								| (decryptedData[1] & 0xff);
						byte[] responseData = new byte[decryptedData.length - 3];
						System.arraycopy(decryptedData, 2, responseData, 0,
								responseData.length);
						if (ControllerListener.simpleMode) {
							callback.notifyMessage(true,
									ByteUtil.toHexString(responseData));
						} else {
							callback.notifyStatus(true,
									ByteUtil.toHexString(responseData),
									responseLength);
						}
					} else {
						callback.notifyStatus(ErrorCode.UNKNOWN, "");
					}
				}
			} else if (cmd == 0x2D) {
				byte[] data = packet.getData();
				if (data == null || data.length == 0) {
					recordPacket(packet);
					callback.onReturnEmvCardDataResult(false, "");
				} else {
					// A non-empty reply is assembled across packets first, and success is reported
					// only with the complete hex. An empty reply reports failure at once.
					String encData = assembleMessage(packet);
					if (encData == null) {
						return;
					}
					callback.onReturnEmvCardDataResult(true, encData);
				}
			} else if (cmd == 0x37) {
				byte[] contactlessPowerOnData = packet.getData();
				if (contactlessPowerOnData == null
						|| contactlessPowerOnData.length == 0) {
					recordPacket(packet);
					callback.notifyResponse(false, "", 0);
				} else {
					// Bytes 0 and 1 give a big-endian length, and all remaining bytes are the
					// response, with no check byte. A 5-byte payload 00 03 AA BB CC reports length
					// 3 and "AABBCC" in ByteUtil's case.
					int responseLength = ((contactlessPowerOnData[0] & 0xff) << 8)
							| (contactlessPowerOnData[1] & 0xff);

					byte[] responseData = new byte[contactlessPowerOnData.length - 2];
					System.arraycopy(contactlessPowerOnData, 2, responseData, 0,
							responseData.length);
					recordPacket(packet);
					callback.notifyResponse(true,
							ByteUtil.toHexString(responseData), responseLength);
				}
			} else if (cmd == 0x39) {
				byte contactlessPowerOffData[] = packet.getData();
				// Byte 0 of 0x00 means the check passed; any other value reports false.
				if (contactlessPowerOffData[0] == 0x00) {
					recordPacket(packet);
					callback.notifyCheckResult(true);
				} else {
					recordPacket(packet);
					callback.notifyCheckResult(false);
				}
			} else if (cmd == 0x41) {
				byte[] encPinData = packet.getData();
				// The payload holds a 10-byte KSN followed by an 8-byte encrypted PIN block at
				// offset 10. Both are passed on as hex. A payload shorter than 18 bytes throws and
				// ends in notifyError.
				byte[] ksn = new byte[10];
				System.arraycopy(encPinData, 0, ksn, 0, ksn.length);
				byte[] epb = new byte[8];
				System.arraycopy(encPinData, 10, epb, 0, epb.length);
				recordPacket(packet);
				Hashtable<String, String> encryptPinResultHash = new Hashtable<String, String>();
				encryptPinResultHash.put("epb", ByteUtil.toHexString(epb));
				encryptPinResultHash.put("ksn", ByteUtil.toHexString(ksn));
				callback.onReturnEncryptPinResult(true, encryptPinResultHash);
			} else if (cmd == 0x43) {
				byte[] data = packet.getData();
				// A one-byte reply is a communication error, not data, so it is reported before
				// any check-byte handling.
				if (data.length == 1) {
					recordPacket(packet);
					callback.notifyStatus(ErrorCode.COMM_ERROR, "");
					return;
				}

				byte[] temp = new byte[data.length - 1];
				System.arraycopy(data, 0, temp, 0, temp.length);
				// Each packet's last byte must equal Crc.CRC16 of its other bytes.
				// assembleHexMessage then strips that byte and collects the rest. In the full
				// message, the first 20 hex characters, or 10 bytes, are the KSN and the remainder
				// is the encrypted data.
				if ((data[data.length - 1] & 0xff) == Crc.CRC16(temp)) {
					String dataHex = assembleHexMessage(packet);
					if (dataHex != null) {
						String ksn = dataHex.substring(0, 20);
						String encMessage = dataHex.substring(20);

						Hashtable<String, String> encryptDataRequestHash = new Hashtable<String, String>();
						encryptDataRequestHash.put("ksn", ksn);
						encryptDataRequestHash.put("encData", encMessage);
						callback.onReturnEncryptDataResult(true, encryptDataRequestHash);
					} else if ((data[0] & 0xff) == (data[1] & 0xff)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
								callback.notifyEncryptData((Hashtable<String, String>)null);
							}
						}).start();
					}
				} else {
					recordPacket(packet);
					callback.notifyStatus(ErrorCode.UNKNOWN, "");
				}
			} else if (cmd == 0x45) {
				byte[] data = packet.getData();
				String resultData = "";
				// An empty or null payload is reported as an empty string, not as an error.
				if (data != null && data.length > 0) {
					resultData = ByteUtil.toHexString(data);
				}

				recordPacket(packet);
				callback.notifyResultData(resultData);
			} else if (cmd == 0x47) {
				byte[] data = packet.getData();
				if (data[0] == 0x00) {
					recordPacket(packet);
					callback.notifyTlvResult(TlvResult.SUCCESS);
				} else if (data[0] == 0x01) {
					recordPacket(packet);
					callback.notifyTlvResult(TlvResult.TAG_NOT_FOUND);
				} else if (data[0] == 0x02) {
					recordPacket(packet);
					callback.notifyTlvResult(TlvResult.LENGTH_INCORRECT);
				} else if (data[0] == 0x03) {
					recordPacket(packet);
					callback.notifyTlvResult(TlvResult.TLV_INCORRECT);
				} else {
					recordPacket(packet);
					callback.notifyStatus(ErrorCode.UNKNOWN, "");
				}
			} else if (cmd == 0x49) {
				byte[] dataRequestStatus = packet.getData();
				if (dataRequestStatus[0] == 0x00) {
					// On status 0x00, everything after the status byte is the value, passed on as
					// hex. A payload of just 00 gives an empty value.
					byte[] data = new byte[packet.getData().length - 1];
					System.arraycopy(packet.getData(), 1, data, 0,
							data.length);
					String value = ByteUtil.toHexString(data);
					recordPacket(packet);
					callback.notifyStatus(TlvResult.SUCCESS, value);
				} else if (dataRequestStatus[0] == 0x01) {
					recordPacket(packet);
					callback.notifyStatus(TlvResult.TAG_NOT_FOUND, "");
				} else if (dataRequestStatus[0] == 0x02) {
					recordPacket(packet);
					callback.notifyStatus(TlvResult.TLV_INCORRECT, "");
				} else {
					recordPacket(packet);
					callback.notifyStatus(ErrorCode.UNKNOWN, "");
				}
			} else if (cmd == 0x4B) {
				byte[] data = packet.getData();
				// ACK mode is switched on only when the payload matches Config.ACK_PACKET exactly,
				// and off for any other payload. The packet is not recorded.
				if (equalBytes(data, Config.ACK_PACKET)) {
					Config.setAckEnabled(true);
				} else {
					Config.setAckEnabled(false);
				}
			} else if (cmd == 0x51) {
				byte[] submitPayloadResult = packet.getData();
				byte[] val = new byte[3];
				// The high bit of the sub-command chooses where the three result bytes sit. When
				// it is clear they are at offsets 0 to 2, so 3 bytes are needed. When it is set
				// they are at 2 to 4, so 5 bytes are needed. A shorter payload reports
				// notifyError.
				if ((packet.getSubCmd() & 0x80) == 0) {
					if (submitPayloadResult.length >= 3) {
						System.arraycopy(submitPayloadResult, 0, val, 0, val.length);

						callback.notifyBytes(val);
					} else {
						callback.notifyError(cmd);
					}
				} else {
					if (submitPayloadResult.length >= 5) {
						System.arraycopy(submitPayloadResult, 2, val, 0, val.length);

						callback.notifyBytes(val);
					} else {
						callback.notifyError(cmd);
					}
				}
			} else if (cmd == 0x3B) {
				byte[] contactlessPowerOnData = packet.getData();
				// A payload of zero or one byte has no length field and counts as no response.
				if (contactlessPowerOnData == null
						|| contactlessPowerOnData.length == 0
						|| contactlessPowerOnData.length == 1) {
					recordPacket(packet);
					callback.notifyStatus(PowerStatus.NO_RESPONSE, "", 0);
				} else {
					int responseLength = ((contactlessPowerOnData[0] & 0xff) << 8)
							| (contactlessPowerOnData[1] & 0xff);
					byte[] responseData = new byte[contactlessPowerOnData.length - 2];
					System.arraycopy(contactlessPowerOnData, 2, responseData,
							0, responseData.length);
					recordPacket(packet);
					String responseDataStr = ByteUtil
							.toHexString(responseData);
					// A one-byte response of 01 or 02, with the length field also 1, is a status
					// code rather than data. Any other response reports success with its hex and
					// length.
					if (responseDataStr.equals("01") && responseLength == 1) {
						callback.notifyStatus(PowerStatus.NO_RESPONSE, "", 0);
					} else if (responseDataStr.equals("02")
							&& responseLength == 1) {
						callback.notifyStatus(PowerStatus.NOT_YET_POWER_ON, "",
								0);
					} else {
						callback.notifyStatus(PowerStatus.SUCCESS,
								ByteUtil.toHexString(responseData),
								responseLength);
					}
				}
			} else if (cmd == 0x3D) {
				byte[] contactlessPowerOnData = packet.getData();
				// Like the branch above, but the last byte is a Crc.CRC16 check. On success it
				// passes on all bytes before the check byte, length field included, and sends no
				// length. This branch does not record the packet.
				if (contactlessPowerOnData == null
						|| contactlessPowerOnData.length == 0
						|| contactlessPowerOnData.length == 1) {
					callback.notifyStatus(PowerStatus.NO_RESPONSE, "");
				} else {
					byte[] temp = new byte[contactlessPowerOnData.length - 1];
					System.arraycopy(contactlessPowerOnData, 0, temp, 0,
							temp.length);
					if ((contactlessPowerOnData[contactlessPowerOnData.length - 1] & 0xff) == Crc
							.CRC16(temp)) {
						int responseLength = ((contactlessPowerOnData[0] & 0xff) << 8)
								| (contactlessPowerOnData[1] & 0xff);
						// The response is taken from the unchecked bytes only, so for 00 01 02
						// plus a check byte it is "02". That is read as a not-yet-powered status.
						byte[] responseData = new byte[temp.length - 2];
						System.arraycopy(temp, 2,
								responseData, 0, responseData.length);
						String responseDataStr = ByteUtil
								.toHexString(responseData);
						if (responseDataStr.equals("01") && responseLength == 1) {
							callback.notifyStatus(PowerStatus.NO_RESPONSE, "");
						} else if (responseDataStr.equals("02")
								&& responseLength == 1) {
							callback.notifyStatus(PowerStatus.NOT_YET_POWER_ON,
									"");
						} else {
							callback.notifyStatus(PowerStatus.SUCCESS,
									ByteUtil.toHexString(temp));
						}
					} else {
						callback.notifyStatus(ErrorCode.UNKNOWN, "");
					}
				}
			} else if (cmd == 0x2B) {
				byte[] data = packet.getData();
				if (data == null || data.length == 0) {
					recordPacket(packet);
					callback.notifyKsnInfo((Hashtable<String, String>) null);
				} else {
					// The layout is PIN KSN at 0, track KSN at 10 and EMV KSN at 20, each 10
					// bytes, then a 12-byte UID at 30, ending at offset 42. A payload under 42
					// bytes throws and ends in notifyError.
					Hashtable<String, String> ksnInfo = new Hashtable<String, String>();
					byte[] pinKsn = new byte[10];
					byte[] trackKsn = new byte[10];
					byte[] emvKsn = new byte[10];
					byte[] uid = new byte[12];
					System.arraycopy(data, 0, pinKsn, 0, pinKsn.length);
					System.arraycopy(data, 10, trackKsn, 0, trackKsn.length);
					System.arraycopy(data, 20, emvKsn, 0, emvKsn.length);
					System.arraycopy(data, 30, uid, 0, uid.length);
					String pinKsnStr = ByteUtil.toHexString(pinKsn);
					String trackKsnStr = ByteUtil.toHexString(trackKsn);
					String emvKsnStr = ByteUtil.toHexString(emvKsn);
					String csn = "";
					// A fixed 10-byte CSN at 42 is used when 52 bytes are present. If a length
					// byte at 52 is also present and the payload holds that many bytes after it,
					// the CSN from offset 53 replaces the fixed one.
					if(data.length>=52) {
						byte[] csnByte = new byte[10];
						System.arraycopy(data, 42, csnByte, 0, csnByte.length);
						csn = ByteUtil.toHexString(csnByte);
					}
					if(data.length>=53) {

						int csnLength = data[52];
						if(data.length>=53+csnLength) {
							byte[] csnByte = new byte[csnLength];
							System.arraycopy(data, 53, csnByte, 0, csnByte.length);
							csn = ByteUtil.toHexString(csnByte);
						}
					}

					// a placeholder PIN KSN takes its prefix from the track KSN
					if(pinKsnStr.startsWith("888888")) {
						if(trackKsnStr.startsWith("8001") || trackKsnStr.startsWith("8002") || trackKsnStr.startsWith("8003") ||
								trackKsnStr.startsWith("8004") || trackKsnStr.startsWith("8005")
								|| trackKsnStr.startsWith("8006") || trackKsnStr.startsWith("8007")
								|| trackKsnStr.startsWith("8008")) {
							pinKsnStr = trackKsnStr.substring(0, 4)+"01"+pinKsnStr.substring(6);
						}
					}
					ksnInfo.put("pinKsn", pinKsnStr);
					ksnInfo.put("trackKsn", trackKsnStr);
					ksnInfo.put("emvKsn", emvKsnStr);
					ksnInfo.put("uid", ByteUtil.toHexString(uid));
					ksnInfo.put("csn", csn);
					recordPacket(packet);
					callback.notifyKsnInfo(ksnInfo);
				}
			} else if (cmd == 0x4D) {
				String value = assembleMessage(packet);
				if (value != null) {
					callback.onReturnBatchData(value);
				}
			} else if (cmd == (byte)0x95) {
				String encMessage = assembleMessage(packet);
				if (encMessage == null) {
					return;
				}
				callback.onRequestOnlineProcess(encMessage);
			} else if (cmd == (byte)0x97) {
				String encMessage = assembleMessage(packet);
				if (encMessage == null) {
					return;
				}
				callback.onRequestOnlineProcess(encMessage);
			} else if (cmd == (byte)0x93) {
				String value = assembleMessage(packet);
				if (value != null) {
					callback.onReturnBatchData(value);
				}
			} else if (cmd == 0x61) {
				String encMessage = assembleMessage(packet);
				if (encMessage == null) {
					return;
				}
				// The assembled hex is parsed as TLV and reduced to CapkInfo entries by
				// buildCapkList.
				List<CapkInfo> capkList = buildCapkList(TlvParser.parse(encMessage));
				callback.onReturnCAPKList(capkList);
			} else if (cmd == 0x65) {
				String encMessage = assembleMessage(packet);
				if (encMessage == null) {
					return;
				}
				List<CapkInfo> capkList = buildCapkList(TlvParser.parse(encMessage));
				// Only the first key found is reported; a message with none reports null.
				if (capkList.size() > 0) {
					callback.notifyCapk(capkList.get(0));
				} else {
					callback.notifyCapk((CapkInfo)null);
				}
			} else if (cmd == 0x67) {
				byte[] data = packet.getData();
				if (data == null || data.length == 0) {
					recordPacket(packet);
					callback.onReturnCAPKLocation("");
				} else {
					// The location is the value of tag DF824A in the TLV payload. A null value is
					// reported as an empty string.
					String dataStr = ByteUtil.toHexString(packet.getData());

					List<TlvNode> capkList = TlvParser.parse(dataStr);
					String capkLocation = TlvParser.findTag(capkList, "DF824A").value;
					if (capkLocation == null) {
						recordPacket(packet);
						callback.onReturnCAPKLocation("");
					} else {
						recordPacket(packet);
						callback.onReturnCAPKLocation(capkLocation);
					}
				}
			} else if (cmd == 0x69) {
				recordPacket(packet);
				byte[] data = packet.getData();
				if (data[0] == 0x00) {
					callback.onReturnUpdateCAPKResult(true);
				} else {
					callback.onReturnUpdateCAPKResult(false);
				}
			} else if (cmd == 0x6B) {
				String encMessage = assembleMessage(packet);
				if (encMessage == null) {
					return;
				}
				// Parses the assembled TLV into a map from each FF8240 group's DF24 value to its
				// 9F06 value.
				Hashtable<String, String> setResultHash = buildEmvReportMap(TlvParser.parse(encMessage));
				callback.onReturnEmvReportList(setResultHash);
			} else if (cmd == 0x6D) {
				String encMessage = assembleMessage(packet);
				if (encMessage == null) {
					return;
				}
				callback.onReturnEmvReport(encMessage);
			} else if (cmd == 0x4E) {
				callback.onPowerDown();
			} else {
				// Any command not matched above is handled on a new thread. The payload is
				// declared final so the anonymous Runnable can read it.
				final byte[] data = packet.getData();
				(new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Only payloads starting 0x50 0x01 are handled. All others are ignored
							// without any callback, and any exception inside the thread is
							// swallowed.
							if (data[0] == 0x50 && data[1] == 0x01) {
								byte[] temp = new byte[data.length - 1];
								System.arraycopy(data, 0, temp, 0,
										temp.length);
								// Crc.cal over every byte but the last must equal the last byte;
								// otherwise a CRC error is reported.
								if (Crc.cal(temp) == data[temp.length]) {
									if (data.length > 2 && data[0] == 0x50
											&& data[1] == 0x01
											&& data.length >= 5) {
										// Bytes 3 and 4 give the TLV length, so the payload needs
										// 5 + length + 1 bytes. A length of 0x0020 (32) needs 38
										// bytes. Crc.cal over the first 37 must then equal byte
										// 37, and the TLV runs from 5 to 36.
										int TLV_length = ((data[3] & 0xff) << 8)
												| (data[4] & 0xff);
										if (data.length >= 5 + TLV_length + 1) {
											byte[] TLV_data = new byte[5 + TLV_length];
											System.arraycopy(data, 0, TLV_data,
													0, 5 + TLV_length);
											if (Crc.cal(TLV_data) == data[TLV_data.length]) {
												byte[] tlvDataBytes = new byte[TLV_length];
												System.arraycopy(data, 5,
														tlvDataBytes, 0,
														tlvDataBytes.length);
												String tlvDataStr = ByteUtil
														.toHexString(tlvDataBytes);
												List<TlvNode> tlvList = TlvParser
														.parse(tlvDataStr);

												// The four config values come from tags D7, D3, D4
												// and DF3A of the parsed TLV and are delivered
												// together in one map.
												String firmwareVersion = TlvParser
														.findTag(tlvList,
																"D7").value;
												String productID = TlvParser
														.findTag(tlvList,
																"D3").value;
												String packetFormatID = TlvParser
														.findTag(tlvList,
																"D4").value;
												String maxSendPacketSize = TlvParser
														.findTag(tlvList,
																"DF3A").value;
												Hashtable<String, String> deviceConfigHash = new Hashtable<String, String>();
												deviceConfigHash.put(
														"firmwareVersion",
														firmwareVersion);
												deviceConfigHash.put(
														"productId", productID);
												deviceConfigHash.put(
														"packetFormatId",
														packetFormatID);
												deviceConfigHash.put(
														"maxSendPacketSize",
														maxSendPacketSize);
												callback.notifyDeviceConfig(deviceConfigHash);
											}
										}
									}
								} else {
									callback.notifyStatus(ErrorCode.CRC_ERROR,
											"");
								}
								// For any 0x50 0x01 payload, whether the check passed or not, the
								// shared pending bytes are cleared. Object.notify then wakes one
								// thread waiting on the shared lock.
								ControllerListener.pendingBytes = new byte[0];
								synchronized (ControllerListener.lock) {
									ControllerListener.lock.notify();
								}
							}
						} catch (Exception e) {
						}
					}
				})).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			callback.notifyError(cmd);
		}
	}

	/**
	 * Walks a TLV node list and builds one CapkInfo per FF8242 node from its child tags. It
	 * recurses into FF8241 nodes, so their nested keys are appended in order. Other tags are
	 * skipped, and an empty list returns empty.
	 */
	private List<CapkInfo> buildCapkList(List<TlvNode> nodes) {
		List<CapkInfo> capkList = new ArrayList<CapkInfo>();
		for (int i = 0; i < nodes.size(); i++) {
			TlvNode node = nodes.get(i);
			if (node.tag.equalsIgnoreCase("FF8242")) {
				List<TlvNode> tempNodes = node.children;
				CapkInfo capk = new CapkInfo();
				for (int j = 0; j < tempNodes.size(); j++) {
					TlvNode tempNode = tempNodes.get(j);
					if (tempNode.tag.equalsIgnoreCase("DF824A")) {
						capk.location = tempNode.value;
					} else if (tempNode.tag.equalsIgnoreCase("DF824B")) {
						capk.rid = tempNode.value;
					} else if (tempNode.tag.equalsIgnoreCase("DF824D")) {
						capk.exponent = tempNode.value;
						// The exponent keeps at most its first 6 hex characters, so a longer value
						// is cut down to its first six characters.
						if(capk.exponent.length()>6) {
							capk.exponent = capk.exponent.substring(0,6);
						}
					} else if (tempNode.tag.equalsIgnoreCase("DF824E")) {
						capk.modulus = tempNode.value;
					} else if (tempNode.tag.equalsIgnoreCase("DF824F")) {
						capk.checksum = tempNode.value;
					} else if (tempNode.tag.equalsIgnoreCase("DF8250")) {
						capk.size = tempNode.value;
					} else if (tempNode.tag.equalsIgnoreCase("9F22")) {
						capk.index = tempNode.value;
						// The key index keeps only its last two hex characters; "0092" becomes
						// "92".
						if(capk.index.length()>2) {
							capk.index = capk.index.substring(capk.index.length()-2, capk.index.length());
						}
					}
				}
				capkList.add(capk);
			} else if (node.tag.equalsIgnoreCase("FF8241")) {
				List<TlvNode> tempNodes = node.children;
				capkList.addAll(buildCapkList(tempNodes));
			}
		}
		return capkList;
	}

	/**
	 * Each FF8240 group adds one entry, with the DF24 value as the key and the 9F06 value as the
	 * value. A missing child leaves that side empty. Groups with the same DF24 value overwrite
	 * each other, so the last one wins.
	 */
	private Hashtable<String, String> buildEmvReportMap(List<TlvNode> nodes) {
		Hashtable<String, String> emvMap = new Hashtable<String, String>();
		for (int i = 0; i < nodes.size(); i++) {
			TlvNode node = nodes.get(i);
			if (node.tag.equalsIgnoreCase("FF8240")) {
				List<TlvNode> tempNodes = node.children;
				String value = "";
				String tag = "";
				for (int j = 0; j < tempNodes.size(); j++) {
					TlvNode tempNode = tempNodes.get(j);
					if (tempNode.tag.equalsIgnoreCase("DF24")) {
						tag = tempNode.value;
					} else if (tempNode.tag.equalsIgnoreCase("9F06")) {
						value = tempNode.value;
					}
				}
				emvMap.put(tag, value);
			}
		}
		return emvMap;
	}

	/**
	 * Clears the repeat-detection state, so the next packet is never treated as a repeat of an
	 * earlier one.
	 */
	void reset() {
		lastCommand = 0x00;
		lastData = null;
	}

	byte getLastCommand() {
		return lastCommand;
	}

	/**
	 * Stores the packet as the reference for repeat detection and tells the listener which command
	 * was handled. Branches call it before or after their result callback, and that order fixes
	 * which notification the listener sees first.
	 */
	private void recordPacket(DataCommand dataCommand) {
		lastCommand = dataCommand.getCmd();
		lastData = dataCommand.getData();
		callback.notifyCommand(lastCommand);
	}

	/**
	 * Appends one packet of a multi-packet reply to the shared buffer. Byte 0 is the total count,
	 * byte 1 is the 1-based index, and the payload starts at offset 2. Index 1 clears the buffer
	 * and counter. An out-of-order index reports notifyError and returns null. The complete hex is
	 * returned when the index equals the count, and null before that. For a 2-packet reply, the
	 * first call returns null and the second returns both payloads joined.
	 */
	private String assembleMessage(DataCommand packet) {
		byte[] data = packet.getData();
		int packetLength = data[0] & 0xff;
		int packetIndex = data[1] & 0xff;
		if (packetIndex == 1) {
			responseBuffer.reset();
			expectedPacketIndex = 0;
		}
		if (expectedPacketIndex + 1 != packetIndex) {
			callback.notifyError(packet.getCmd());
			return null;
		}
		responseBuffer.write(data, 2, data.length-2);
		expectedPacketIndex++;
		recordPacket(packet);
		if (packetIndex == packetLength) {
			String hexStr = ByteUtil.toHexString(responseBuffer.toByteArray());
			return hexStr;
		}
		return null;
	}

	/**
	 * Same sequencing as assembleMessage, but the last byte of each packet, the check byte
	 * verified by the 0x43 branch, is dropped before the header is read and the payload copied. A
	 * packet 02 01 AA BB CC contributes only AA BB.
	 */
	private String assembleHexMessage(DataCommand packet) {
		byte[] data = packet.getData();
		byte[] temp = new byte[data.length - 1];
		System.arraycopy(data, 0, temp, 0, temp.length);
		int packetLength = temp[0] & 0xff;
		int packetIndex = temp[1] & 0xff;
		if (packetIndex == 1) {
			responseBuffer.reset();
			expectedPacketIndex = 0;
		}
		if (expectedPacketIndex + 1 != packetIndex) {
			callback.notifyError(packet.getCmd());
			return null;
		}
		responseBuffer.write(temp, 2, temp.length - 2);
		expectedPacketIndex++;
		recordPacket(packet);
		if (packetIndex == packetLength) {
			String hexStr = ByteUtil.toHexString(responseBuffer.toByteArray());
			return hexStr;
		}
		return null;
	}

	/**
	 * Two nulls count as equal, and one null never equals an array. Otherwise the arrays must
	 * match in length and at every position.
	 */
	private boolean equalBytes(byte[] bytes1, byte[] bytes2) {
		if (bytes1 == null && bytes2 == null) {
			return true;
		} else if (bytes1 == null && bytes2 != null) {
			return false;
		} else if (bytes1 != null && bytes2 == null) {
			return false;
		}
		if (bytes1.length != bytes2.length) {
			return false;
		}
		for (int i = 0; i < bytes1.length; i++) {
			if (bytes1[i] != bytes2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Decodes one card-read payload, whose layout depends on its first byte. Each format fills a
	 * subset of the fields. Every other field stays an empty string, and an unknown format byte
	 * leaves all of them empty.
	 */
	private class TrackData {
		private String formatId = "";
		private String maskedPan = "";
		private String pan = "";
		private String expiryDate = "";
		private String cardholderName = "";
		private String ksn = "";
		private String serviceCode = "";
		private String track1Length = "";
		private String track2Length = "";
		private String track3Length = "";
		private String encTracks = "";
		private String encTrack1 = "";
		private String encTrack2 = "";
		private String encTrack3 = "";
		private String partialTrack = "";
		private String keyVersion = "";
		private String encoding = "";
		private String finalMessage = "";
		private String randomNumber = "";
		private String encWorkingKey = "";

		private TrackData(byte[] data) {
			byte[] temp;

			// This format's ID is written as decimal, so 0x16 becomes "22", while every other
			// format uses hex. The masked PAN is two digits from bytes 2 and 3 and two from bytes
			// 4 and 5, padded with X to the PAN length. For a length of 16, that gives 4 digits, 8
			// X and 4 digits.
			if (data[0] == (byte) 0x16) {
				formatId = "" + (data[0] & 0xff);

				int panLength = data[1] & 0xff;
				temp = new byte[2];
				System.arraycopy(data, 2, temp, 0, temp.length);
				String first4Digits = ByteUtil.toHexString(temp);
				temp = new byte[2];
				System.arraycopy(data, 4, temp, 0, temp.length);
				String last4Digits = ByteUtil.toHexString(temp);
				maskedPan = first4Digits;
				for (int i = 0; i < panLength - first4Digits.length()
						- last4Digits.length(); i++) {
					maskedPan += "X";
				}
				maskedPan += last4Digits;

				temp = new byte[2];
				System.arraycopy(data, 6, temp, 0, temp.length);
				expiryDate = ByteUtil.toHexString(temp);

				temp = new byte[26];
				System.arraycopy(data, 8, temp, 0, temp.length);
				partialTrack = new String(temp);
				// The cardholder name is the part of the 26-character partial track before the
				// first '^'. If there is no '^', it is the whole text.
				int index = partialTrack.indexOf("^");
				if (index > -1) {
					cardholderName = partialTrack.substring(0, index);
				} else {
					cardholderName = partialTrack;
				}

				temp = new byte[10];
				System.arraycopy(data, 34, temp, 0, temp.length);
				ksn = ByteUtil.toHexString(temp);

				temp = new byte[64];
				System.arraycopy(data, 44, temp, 0, temp.length);
				encTracks = ByteUtil.toHexString(temp);
			} else if (data[0] == (byte) 0x54) {
				formatId = "" + ByteUtil.toHexString(data[0]);
				// Byte 2 is a bit mask telling which fields follow from offset 3. Present fields
				// are read in a fixed order and index advances past each one. For example, a mask
				// of 0xC0 gives the masked PAN block (1 + 3 + 2 bytes) at 3 to 8, then the expiry
				// at 9 to 10.
				int index = 3;
				if ((data[2] & 0x80) != 0) {
					int panMaskLength = data[index] & 0xff;
					index++;
					temp = new byte[3];
					System.arraycopy(data, index, temp, 0, temp.length);
					String first6Digits = ByteUtil.toHexString(temp);
					index += temp.length;
					temp = new byte[2];
					System.arraycopy(data, index, temp, 0, temp.length);
					String last4Digits = ByteUtil.toHexString(temp);
					index += temp.length;
					maskedPan = first6Digits;
					for (int i = 0; i < panMaskLength
							- first6Digits.length() - last4Digits.length(); i++) {
						maskedPan += "X";
					}
					maskedPan += last4Digits;
				}

				if ((data[2] & 0x40) != 0) {
					temp = new byte[2];
					System.arraycopy(data, index, temp, 0, temp.length);
					expiryDate = ByteUtil.toHexString(temp);
					index += temp.length;
				}

				if ((data[2] & 0x20) != 0) {
					temp = new byte[26];
					System.arraycopy(data, index, temp, 0, temp.length);
					cardholderName = new String(temp);
					index += temp.length;
				}

				if ((data[2] & 0x10) != 0) {
					temp = new byte[10];
					System.arraycopy(data, index, temp, 0, temp.length);
					ksn = ByteUtil.toHexString(temp);
					index += temp.length;
				}

				if ((data[2] & 0x08) != 0) {
					temp = new byte[2];
					System.arraycopy(data, index, temp, 0, temp.length);
					// The two service-code bytes become four hex digits, and the first one is
					// dropped to leave three.
					serviceCode = ByteUtil.toHexString(temp).substring(1);
					index += temp.length;
				}

				if ((data[2] & 0x04) != 0) {
					temp = new byte[64];
					System.arraycopy(data, index, temp, 0, temp.length);
					encTrack1 = ByteUtil.toHexString(temp);
					index += temp.length;
				}

				if ((data[2] & 0x02) != 0) {
					temp = new byte[24];
					System.arraycopy(data, index, temp, 0, temp.length);
					encTrack2 = ByteUtil.toHexString(temp);
					index += temp.length;
				}

				if ((data[2] & 0x01) != 0) {
					temp = new byte[56];
					System.arraycopy(data, index, temp, 0, temp.length);
					encTrack3 = ByteUtil.toHexString(temp);
					index += temp.length;
				}
			} else if (data[0] == (byte) 0x36) {
				formatId = "" + ByteUtil.toHexString(data[0]);
				// The masked PAN is six digits from bytes 2 to 4 and four from bytes 5 and 6,
				// padded with X to the PAN length. A length of 16 gives 6 digits, 6 X and 4
				// digits. A length of 10 or less adds no X.
				int panLength = data[1] & 0xff;
				temp = new byte[3];
				System.arraycopy(data, 2, temp, 0, temp.length);
				String first6Digits = ByteUtil.toHexString(temp);
				temp = new byte[2];
				System.arraycopy(data, 5, temp, 0, temp.length);
				String last4Digits = ByteUtil.toHexString(temp);
				maskedPan = first6Digits;
				for (int i = 0; i < panLength - first6Digits.length()
						- last4Digits.length(); i++) {
					maskedPan += "X";
				}
				maskedPan += last4Digits;

				temp = new byte[2];
				System.arraycopy(data, 7, temp, 0, temp.length);
				expiryDate = ByteUtil.toHexString(temp);

				temp = new byte[26];
				System.arraycopy(data, 9, temp, 0, temp.length);
				cardholderName = new String(temp);

				temp = new byte[10];
				System.arraycopy(data, 35, temp, 0, temp.length);
				ksn = ByteUtil.toHexString(temp);

				// A length byte of 0xFF means the track is absent and is reported as 0.
				int track1Length = data[45] == (byte) 0xff ? 0
						: (data[45] & 0xff);
				int track2Length = data[46] == (byte) 0xff ? 0
						: (data[46] & 0xff);
				this.track1Length = "" + track1Length;
				this.track2Length = "" + track2Length;

				temp = new byte[120];
				System.arraycopy(data, 47, temp, 0, temp.length);
				encTracks = ByteUtil.toHexString(temp);
			} else if (data[0] == (byte) 0x46) {
				formatId = "" + ByteUtil.toHexString(data[0]);
				int panLength = data[1] & 0xff;
				temp = new byte[10];
				System.arraycopy(data, 2, temp, 0, temp.length);
				// The full PAN is the hex of ten bytes cut to panLength digits, so a length of 16
				// keeps the first 16 of 20 characters.
				pan = ByteUtil.toHexString(temp).substring(0, panLength);

				temp = new byte[2];
				System.arraycopy(data, 12, temp, 0, temp.length);
				expiryDate = ByteUtil.toHexString(temp);

				temp = new byte[10];
				System.arraycopy(data, 14, temp, 0, temp.length);
				ksn = ByteUtil.toHexString(temp);

				this.track2Length = "" + (data[24] & 0xff);
				this.track3Length = "" + (data[25] & 0xff);

				temp = new byte[40];
				System.arraycopy(data, 26, temp, 0, temp.length);
				// The encrypted tracks are raw character bytes, cut to a length derived from each
				// track length. A track 2 length of 37 gives ((37+1)/2+1)*2 = 40 characters. A
				// track 3 length of 104 gives ((104+1)/2+2)*2 = 108 characters.
				encTrack2 = new String(temp).substring(0,
						(((data[24] & 0xff) + 1) / 2 + 1) * 2);

				temp = new byte[108];
				System.arraycopy(data, 66, temp, 0, temp.length);
				encTrack3 = new String(temp).substring(0,
						(((data[25] & 0xff) + 1) / 2 + 2) * 2);

				temp = new byte[8];
				System.arraycopy(data, 174, temp, 0, temp.length);
				randomNumber = ByteUtil.toHexString(temp);

				if (data.length > 182) {
					temp = new byte[2];
					System.arraycopy(data, 182, temp, 0, temp.length);
					// The service code is the first three hex digits of two bytes at offset 182,
					// read only when the payload extends past offset 182.
					serviceCode = ByteUtil.toHexString(temp).substring(0, 3);
				}
			} else if (data[0] == (byte) 0x55) {
				formatId = "" + ByteUtil.toHexString(data[0]);
				int panLength = data[1] & 0xff;
				temp = new byte[10];
				System.arraycopy(data, 2, temp, 0, temp.length);
				pan = ByteUtil.toHexString(temp).substring(0, panLength);

				temp = new byte[2];
				System.arraycopy(data, 12, temp, 0, temp.length);
				expiryDate = ByteUtil.toHexString(temp);

				// This format carries a 16-byte encrypted working key and a 16-byte KSN, then
				// track lengths at 46 and 47. The two encrypted tracks follow, 40 and 104 bytes at
				// 48 and 88.
				temp = new byte[16];
				System.arraycopy(data, 14, temp, 0, temp.length);
				encWorkingKey = ByteUtil.toHexString(temp);

				temp = new byte[16];
				System.arraycopy(data, 30, temp, 0, temp.length);
				ksn = ByteUtil.toHexString(temp);

				this.track2Length = "" + (data[46] & 0xff);
				this.track3Length = "" + (data[47] & 0xff);

				temp = new byte[40];
				System.arraycopy(data, 48, temp, 0, temp.length);
				encTrack2 = ByteUtil.toHexString(temp);

				temp = new byte[104];
				System.arraycopy(data, 88, temp, 0, temp.length);
				encTrack3 = ByteUtil.toHexString(temp);

				if (data.length >= 194) {
					temp = new byte[2];
					System.arraycopy(data, 192, temp, 0, temp.length);
					serviceCode = ByteUtil.toHexString(temp).substring(0, 3);
				}
			} else if (data[0] == (byte) 0x60) {
				formatId = "" + ByteUtil.toHexString(data[0]);
				keyVersion = "" + (data[1] & 0xff);
				// Bytes 5 and 6 form a 16-bit field mask. The encrypted block is everything from
				// offset 7 up to, but not including, the last payload byte.
				int fieldMask = ((data[5] & 0xff) << 8) | (data[6] & 0xff);

				byte[] encData = new byte[data.length - 8];
				System.arraycopy(data, 7, encData, 0, encData.length);

				// the 24-byte key is assembled by XOR of parts held in several classes
				byte[] keyBytes = TripleDes.decrypt(encData, new byte[] {
						(byte) (DataCommand.keyBytes[0] ^ ControllerListener.keyBytes[0]),
						(byte) (DataCommand.keyBytes[1] ^ ControllerListener.keyBytes[1]),
						(byte) (DataCommand.keyBytes[2] ^ ControllerListener.keyBytes[2]),
						(byte) (DataCommand.keyBytes[3] ^ ControllerListener.keyBytes[3]),
						(byte) (ByteUtil.keyBytes[0] ^ AudioCommandSender.keyBytes[0]),
						(byte) (ByteUtil.keyBytes[1] ^ AudioCommandSender.keyBytes[1]),
						(byte) (ByteUtil.keyBytes[2] ^ AudioCommandSender.keyBytes[2]),
						(byte) (ByteUtil.keyBytes[3] ^ AudioCommandSender.keyBytes[3]),
						(byte) (Crc.keyBytes[0] ^ AudioReceiver.keyBytes[0]),
						(byte) (Crc.keyBytes[1] ^ AudioReceiver.keyBytes[1]),
						(byte) (Crc.keyBytes[2] ^ AudioReceiver.keyBytes[2]),
						(byte) (Crc.keyBytes[3] ^ AudioReceiver.keyBytes[3]),
						(byte) (SignalDecoder.SYNC_BYTES[0] ^ FileLogger.keyBytes[0]),
						(byte) (SignalDecoder.SYNC_BYTES[1] ^ FileLogger.keyBytes[1]),
						(byte) (SignalDecoder.SYNC_BYTES[2] ^ FileLogger.keyBytes[2]),
						(byte) (SignalDecoder.SYNC_BYTES[3] ^ FileLogger.keyBytes[3]),
						(byte) (SignalTracker.keyBytes[0] ^ Command.checkKey[0]),
						(byte) (SignalTracker.keyBytes[1] ^ Command.checkKey[1]),
						(byte) (SignalTracker.keyBytes[2] ^ Command.checkKey[2]),
						(byte) (SignalTracker.keyBytes[3] ^ Command.checkKey[3]),
						(byte) (KEY_PART[0] ^ StatusCommand.keyBytes[0]),
						(byte) (KEY_PART[1] ^ StatusCommand.keyBytes[1]),
						(byte) (KEY_PART[2] ^ StatusCommand.keyBytes[2]),
						(byte) (KEY_PART[3] ^ StatusCommand.keyBytes[3]) });

				// The last decrypted byte must equal Crc.cal over the other decrypted bytes. On a
				// mismatch, a CRC error is reported and the remaining fields stay empty.
				byte[] tempData = new byte[keyBytes.length - 1];
				System.arraycopy(keyBytes, 0, tempData, 0, tempData.length);
				if (Crc.cal(tempData) != keyBytes[keyBytes.length - 1]) {
					callback.notifyStatus(ErrorCode.CRC_ERROR, "");
					return;
				}

				int lengthOfData = 0;
				int encodingType = 0;
				// Fields are read from the decrypted bytes in order, starting at bit 15 of the
				// mask and moving down. lengthOfData is the running offset. A mask of 0xC000 reads
				// the 2-byte encoding word, then the masked PAN block at offset 2.
				if ((fieldMask & (1 << 15)) != 0) {
					int tempInt = ((keyBytes[lengthOfData] & 0xff) << 8)
							| (keyBytes[lengthOfData + 1] & 0xff);
					// The top three bits of the encoding word give the encoding type, and bit 0x10
					// picks BCD over ASCII. For 0x4010, the type is 2 and the encoding is BCD.
					encodingType = (tempInt >>> 13) & 0x07;
					encoding = ((tempInt & 0x10) == 0) ? "ASCII"
							: "BCD";

					lengthOfData += 2;
				}

				if ((fieldMask & (1 << (15 - 1))) != 0) {
					int tempMaskedPanLength = keyBytes[lengthOfData] & 0xff;
					lengthOfData += 1;
					temp = new byte[3];
					System.arraycopy(keyBytes, lengthOfData, temp, 0,
							temp.length);
					lengthOfData += temp.length;
					String first6Digits = ByteUtil.toHexString(temp);
					// A leading-digit field ending in "ff" keeps only its first four digits. Bytes
					// 12 34 FF give "1234". A length of 16 then pads 16 - 4 - 4 = 8 X before the
					// last four digits.
					if (first6Digits.endsWith("ff")) {
						first6Digits = first6Digits.substring(0, 4);
					}
					temp = new byte[2];
					System.arraycopy(keyBytes, lengthOfData, temp, 0,
							temp.length);
					lengthOfData += temp.length;
					String last4Digits = ByteUtil.toHexString(temp);
					maskedPan = first6Digits;
					for (int i = 0; i < tempMaskedPanLength
							- first6Digits.length() - last4Digits.length(); i++) {
						maskedPan += "X";
					}
					maskedPan += last4Digits;
				}

				if ((fieldMask & (1 << (15 - 2))) != 0) {
					temp = new byte[2];
					System.arraycopy(keyBytes, lengthOfData, temp, 0,
							temp.length);
					lengthOfData += temp.length;
					expiryDate = ByteUtil.toHexString(temp);
				}

				if ((fieldMask & (1 << (15 - 3))) != 0) {
					temp = new byte[26];
					System.arraycopy(keyBytes, lengthOfData, temp, 0,
							temp.length);
					lengthOfData += temp.length;
					cardholderName = new String(temp);
				}

				if ((fieldMask & (1 << (15 - 4))) != 0) {
					temp = new byte[2];
					System.arraycopy(keyBytes, lengthOfData, temp, 0,
							temp.length);
					lengthOfData += temp.length;
					serviceCode = ByteUtil.toHexString(temp).substring(0, 3);
				}

				if ((fieldMask & (1 << (15 - 5))) != 0) {
					int tempTrackKsnLength = keyBytes[lengthOfData] & 0xff;
					lengthOfData += 1;
					// The KSN length counts hex digits, and half that many bytes, rounded up, are
					// read. A length of 15 reads 8 bytes, or 16 digits, and keeps 15 of them.
					temp = new byte[(int) Math.ceil(tempTrackKsnLength / 2.0)];
					System.arraycopy(keyBytes, lengthOfData, temp, 0,
							temp.length);
					lengthOfData += temp.length;
					ksn = ByteUtil.toHexString(temp).substring(0,
							tempTrackKsnLength);
				}

				if ((fieldMask & (1 << (15 - 6))) != 0) {
					track1Length = "" + (keyBytes[lengthOfData] & 0xff);
					lengthOfData += 1;
					temp = new byte[80];
					System.arraycopy(keyBytes, lengthOfData, temp, 0,
							temp.length);
					lengthOfData += temp.length;
					encTrack1 = ByteUtil.toHexString(temp);
				} else {
					track1Length = "0";
				}

				if ((fieldMask & (1 << (15 - 7))) != 0) {
					track2Length = "" + (keyBytes[lengthOfData] & 0xff);
					lengthOfData += 1;
					// Track 2 takes 48 bytes when the encoding type is 2 and 40 bytes otherwise.
					// Reading the encoding word first is therefore needed for the correct offsets.
					temp = new byte[(encodingType == 2) ? 48 : 40];
					System.arraycopy(keyBytes, lengthOfData, temp, 0,
							temp.length);
					lengthOfData += temp.length;
					encTrack2 = ByteUtil.toHexString(temp);
				} else {
					track2Length = "0";
				}

				if ((fieldMask & (1 << (15 - 8))) != 0) {
					track3Length = "" + (keyBytes[lengthOfData] & 0xff);
					lengthOfData += 1;
					temp = new byte[112];
					System.arraycopy(keyBytes, lengthOfData, temp, 0,
							temp.length);
					lengthOfData += temp.length;
					encTrack3 = ByteUtil.toHexString(temp);
				} else {
					track3Length = "0";
				}

				if ((fieldMask & (1 << (15 - 9))) != 0) {
					// The PAN is read last, as a length in digits and then 10 bytes whose hex is
					// cut to that many digits.
					int tempPanLength = keyBytes[lengthOfData] & 0xff;
					lengthOfData += 1;
					temp = new byte[10];
					System.arraycopy(keyBytes, lengthOfData, temp, 0,
							temp.length);
					pan = ByteUtil.toHexString(temp).substring(0,
							tempPanLength);
				}
			} else if (data[0] == (byte) 0x61) {
				formatId = "" + ByteUtil.toHexString(data[0]);
				// Byte 1 gives the length of a TLV block starting at offset 2.
				// ControllerListener.decodeTlv turns it into a map. The masked PAN entry is
				// hex-encoded text and is converted back into characters.
				temp = new byte[data[1] & 0xff];
				System.arraycopy(data, 2, temp, 0, temp.length);
				Hashtable<String, String> responseData = ControllerListener.decodeTlv(ByteUtil.toHexString(temp));
				maskedPan = new String(ByteUtil.hexToBytes(responseData.get("maskedPAN")));
				finalMessage = responseData.get("finalMessage");
				serviceCode = responseData.get("serviceCode");
			} else if (data[0] == (byte) 0x64) {
				formatId = "" + ByteUtil.toHexString(data[0]);
				int panLength = data[1] & 0xff;
				temp = new byte[3];
				System.arraycopy(data, 2, temp, 0, temp.length);
				String first6Digits = ByteUtil.toHexString(temp);
				temp = new byte[2];
				System.arraycopy(data, 5, temp, 0, temp.length);
				String last4Digits = ByteUtil.toHexString(temp);
				maskedPan = first6Digits;
				for (int i = 0; i < panLength - first6Digits.length()
						- last4Digits.length(); i++) {
					maskedPan += "X";
				}
				maskedPan += last4Digits;

				temp = new byte[2];
				System.arraycopy(data, 7, temp, 0, temp.length);
				expiryDate = ByteUtil.toHexString(temp);

				temp = new byte[8];
				System.arraycopy(data, 9, temp, 0, temp.length);
				randomNumber = ByteUtil.toHexString(temp);

				temp = new byte[16];
				System.arraycopy(data, 17, temp, 0, temp.length);
				ksn = ByteUtil.toHexString(temp);

				this.track2Length = "" + (data[33] & 0xff);
				this.track3Length = "" + (data[34] & 0xff);

				temp = new byte[24];
				System.arraycopy(data, 35, temp, 0, temp.length);
				encTrack2 = ByteUtil.toHexString(temp);

				temp = new byte[56];
				System.arraycopy(data, 59, temp, 0, temp.length);
				encTrack3 = ByteUtil.toHexString(temp);

				// The service code needs 117 bytes and the full PAN needs 127; shorter payloads
				// leave them empty.
				if (data.length >= 117) {
					temp = new byte[2];
					System.arraycopy(data, 115, temp, 0, temp.length);
					serviceCode = ByteUtil.toHexString(temp).substring(0, 3);
				}
				if (data.length >= 127) {
					temp = new byte[10];
					System.arraycopy(data, 117, temp, 0, temp.length);
					pan = ByteUtil.toHexString(temp).substring(0, panLength);
				}
			}
		}

		/**
		 * Copies every field into a map under fixed keys, with "mac" always empty. It also writes
		 * a log line for the format, service code, track lengths, encrypted fields, random number
		 * and working key.
		 */
		private Hashtable<String, String> toHashtable() {
			Hashtable<String, String> resultData = new Hashtable<String, String>();
			resultData.put("formatID", formatId);
			resultData.put("maskedPAN", maskedPan);
			resultData.put("pan", pan);
			resultData.put("expiryDate", expiryDate);
			resultData.put("cardholderName", cardholderName);
			resultData.put("ksn", ksn);
			resultData.put("serviceCode", serviceCode);
			resultData.put("track1Length", track1Length);
			resultData.put("track2Length", track2Length);
			resultData.put("track3Length", track3Length);
			resultData.put("encTracks", encTracks);
			resultData.put("encTrack1", encTrack1);
			resultData.put("encTrack2", encTrack2);
			resultData.put("encTrack3", encTrack3);
			resultData.put("partialTrack", partialTrack);
			resultData.put("finalMessage", finalMessage);
			resultData.put("randomNumber", randomNumber);
			resultData.put("encWorkingKey", encWorkingKey);

			resultData.put("mac", "");

			String logString = "";
			logString += "formatID: " + formatId + "\n";
			logString += "serviceCode: " + serviceCode + "\n";
			logString += "track1Length: " + track1Length + "\n";
			logString += "track2Length: " + track2Length + "\n";
			logString += "track3Length: " + track3Length + "\n";
			logString += "encTracks: " + encTracks + "\n";
			logString += "encTrack1: " + encTrack1 + "\n";
			logString += "encTrack2: " + encTrack2 + "\n";
			logString += "encTrack3: " + encTrack3 + "\n";
			logString += "finalMessage: " + finalMessage + "\n";
			logString += "randomNumber: " + randomNumber + "\n";
			logString += "encWorkingKey: " + encWorkingKey + "\n";

			FileLogger.log(logString);

			return resultData;
		}
	}

	/**
	 * Decodes an FF61-prefixed message. The lengths in a fixed header set the size of each
	 * following field, so later offsets depend on earlier lengths.
	 */
	private class EncryptedCardData {

		private String formatId;
		private String finalMessage;
		private String encCardData;
		private String encCardRandomNumber;
		private String ksn;
		private String encPan;
		private String encPanRandomNumber;
		private String panSequenceNumber;
		private String expiryDate;
		private String macData;
		private String macRandomNumber;

		private EncryptedCardData(byte[] data) {

			byte[] temp;
			formatId = ByteUtil.toHexString(data[1]);
			// Bytes 2 and 3 give the length of the final message, which starts at offset 4. A
			// length of 0x0020 copies bytes 4 to 35.
			temp = new byte[((data[2] & 0xff) << 8) | (data[3] & 0xff)];
			System.arraycopy(data, 4, temp, 0, temp.length);
			finalMessage = ByteUtil.toHexString(temp);

			// The lengths of the fields that follow are read from bytes 7 to 12: a two-byte
			// card-data length, then one byte each for the card random number, PAN random number,
			// KSN and encrypted PAN.
			int encCardDataLength = ((data[7] & 0xff) << 8)
					| (data[8] & 0xff);
			int encCardRandomNumberLength = data[9] & 0xff;
			int encPanRandomNumberLength = data[10] & 0xff;
			int ksnLength = data[11] & 0xff;
			int encPanLength = data[12] & 0xff;

			temp = new byte[encCardDataLength];
			System.arraycopy(data, 13, temp, 0, temp.length);
			encCardData = ByteUtil.toHexString(temp);

			// The variable fields run back to back from offset 13 in this order: card data, card
			// random number, KSN, encrypted PAN, PAN random number. They are followed by a fixed
			// 3-byte sequence number, 4-byte expiry, 4-byte MAC and 4-byte MAC random number.
			int index = 13 + temp.length;
			temp = new byte[encCardRandomNumberLength];
			System.arraycopy(data, index, temp, 0, temp.length);
			encCardRandomNumber = ByteUtil.toHexString(temp);

			index = index + temp.length;
			temp = new byte[ksnLength];
			System.arraycopy(data, index, temp, 0, temp.length);
			ksn = ByteUtil.toHexString(temp);

			index = index + temp.length;
			temp = new byte[encPanLength];
			System.arraycopy(data, index, temp, 0, temp.length);
			encPan = ByteUtil.toHexString(temp);

			index = index + temp.length;
			temp = new byte[encPanRandomNumberLength];
			System.arraycopy(data, index, temp, 0, temp.length);
			encPanRandomNumber = ByteUtil.toHexString(temp);

			index = index + temp.length;
			temp = new byte[3];
			System.arraycopy(data, index, temp, 0, temp.length);
			panSequenceNumber = new String(temp);

			index = index + temp.length;
			temp = new byte[4];
			System.arraycopy(data, index, temp, 0, temp.length);
			expiryDate = new String(temp);

			index = index + temp.length;
			temp = new byte[4];
			System.arraycopy(data, index, temp, 0, temp.length);
			macData = ByteUtil.toHexString(temp);

			index = index + temp.length;
			temp = new byte[4];
			System.arraycopy(data, index, temp, 0, temp.length);
			macRandomNumber = ByteUtil.toHexString(temp);

			index = index + temp.length;
		}

		/**
		 * Copies each decoded field into a map under a fixed key and writes a log entry of the
		 * same fields except KSN and expiry date, one per CRLF-terminated line.
		 */
		private Hashtable<String, String> toHashtable() {
			Hashtable<String, String> resultData = new Hashtable<String, String>();
			resultData.put("formatID", formatId);
			resultData.put("finalMessage", finalMessage);
			resultData.put("encCardData", encCardData);
			resultData.put("encCardRandomNumber", encCardRandomNumber);
			resultData.put("ksn", ksn);
			resultData.put("encPan", encPan);
			resultData.put("encPanRandomNumber", encPanRandomNumber);
			resultData.put("panSequenceNumber", panSequenceNumber);
			resultData.put("expiryDate", expiryDate);
			resultData.put("macData", macData);
			resultData.put("macRandomNumber", macRandomNumber);

			String logString = "";
			logString += "formatID: " + formatId + "\r\n";
			logString += "finalMessage: " + finalMessage + "\r\n";
			logString += "encCardData: " + encCardData + "\r\n";
			logString += "encCardRandomNumber: " + encCardRandomNumber + "\r\n";
			logString += "encPan: " + encPan + "\r\n";
			logString += "encPanRandomNumber: " + encPanRandomNumber + "\r\n";
			logString += "panSequenceNumber: " + panSequenceNumber + "\r\n";
			logString += "macData: " + macData + "\r\n";
			logString += "macRandomNumber: " + macRandomNumber + "\r\n";

			FileLogger.log(logString);

			return resultData;
		}
	}

}
