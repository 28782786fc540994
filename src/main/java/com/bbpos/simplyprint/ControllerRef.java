/*
 * Builds the byte frames sent to the device, and provides hex helpers and static state for the
 * command classes. buildFrame lays out code, subcode, a two-byte length and the data, while
 * buildShortFrame lays out 0xF1, code and subcode. Both then append the CRC-8 from ChecksumUtil,
 * wrap the result between 0xAA and 0xBB with 0xCC escapes, log the unescaped bytes through Logger
 * and the static controller, and return the wrapped array. A static initializer picks two zero-run
 * lengths from the Android device model and builds them along with two alternating byte patterns.
 */
package com.bbpos.simplyprint;

import android.os.Build;

import java.io.ByteArrayOutputStream;

class ControllerRef {
	/**
	 * Encodes one command with a payload; data may be null, which gives a zero length field and no
	 * payload bytes.
	 */
	protected static byte[] buildFrame(byte code, byte subcode, byte[] data) {
		// Sets the high bit of the subcode, so 0x01 goes out as 0x81; the checksum below covers
		// this changed value.
		subcode |= (byte) 0x80;
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		bao.write(code);
		
		bao.write(subcode);
		
		// The length is big-endian in two bytes, so 300 bytes of data give 0x01 0x2C; lengths
		// above 65535 keep only their low 16 bits.
		bao.write(data == null ? 0 : (byte) ((data.length >> 8) & 0xff));
		bao.write(data == null ? 0 : (byte) (data.length & 0xff));
		
		if (data != null) {
			bao.write(data, 0, data.length);
		}
		
		// bao2 holds the same header and payload again; its checksum is appended to bao, and bao3
		// copies bao2 plus that checksum for the log line.
		ByteArrayOutputStream bao2 = new ByteArrayOutputStream();
		bao2.write(code);
		
		bao2.write(subcode);
		
		bao2.write(data == null ? 0 : (byte) ((data.length >> 8) & 0xff));
		bao2.write(data == null ? 0 : (byte) (data.length & 0xff));
		
		if (data != null) {
			bao2.write(data, 0, data.length);
		}
		
		bao.write(ChecksumUtil.checksum(bao2.toByteArray()));
		
		ByteArrayOutputStream bao3 = new ByteArrayOutputStream();
		bao3.write(bao2.toByteArray(), 0, bao2.size());
		bao3.write(ChecksumUtil.checksum(bao2.toByteArray()));
		
		byte[] frame = bao.toByteArray();
		bao.reset();
		
		// wrap in start/end markers, escaping any marker or escape byte inside the frame
		bao.write(0xAA);
		// Each 0xAA, 0xBB or 0xCC inside the frame, the checksum byte included, gets a 0xCC
		// prefix, so a data byte 0xBB is sent as CC BB and is not read as the end marker.
		for (int i = 0; i < frame.length; i++) {
			if (frame[i] == (byte) 0xAA || frame[i] == (byte) 0xBB || frame[i] == (byte) 0xCC) {
				bao.write(0xCC);
			}
			bao.write(frame[i]);
		}
		bao.write(0xBB);
		
		// The logged hex is the frame before markers and escaping are added.
		Logger.log("out: " + toHex(bao3.toByteArray()));
		controller.onStatusMessage("out: " + toHex(bao3.toByteArray()));
		
		return bao.toByteArray();
	}
	
	/**
	 * Encodes a command with no payload: 0xF1, code, subcode and checksum; unlike buildFrame it
	 * leaves the subcode's high bit unchanged and has no length field.
	 */
	protected static byte[] buildShortFrame(byte code, byte subcode) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		bao.write(0xF1);
		
		bao.write(code);
		
		bao.write(subcode);
		
		ByteArrayOutputStream bao2 = new ByteArrayOutputStream();
		bao2.write(0xf1);
		
		bao2.write(code);
		
		bao2.write(subcode);
		
		bao.write(ChecksumUtil.checksum(bao2.toByteArray()));
		
		ByteArrayOutputStream bao3 = new ByteArrayOutputStream();
		bao3.write(bao2.toByteArray(), 0, bao2.size());
		bao3.write(ChecksumUtil.checksum(bao2.toByteArray()));
		
		byte[] frame = bao.toByteArray();
		bao.reset();
		
		// wrap in start/end markers, escaping any marker or escape byte inside the frame
		bao.write(0xAA);
		// Same escaping as buildFrame, so a checksum equal to 0xAA, 0xBB or 0xCC also gains a 0xCC
		// prefix.
		for (int i = 0; i < frame.length; i++) {
			if (frame[i] == (byte) 0xAA || frame[i] == (byte) 0xBB || frame[i] == (byte) 0xCC) {
				bao.write(0xCC);
			}
			bao.write(frame[i]);
		}
		bao.write(0xBB);
		
		Logger.log("out: " + toHex(bao3.toByteArray()));
		controller.onStatusMessage("out: " + toHex(bao3.toByteArray()));
		
		return bao.toByteArray();
	}
	
	/**
	 * Gives two lowercase hex digits per byte with no separators; adding 0x100 forces a leading
	 * digit that substring then cuts off, so 0x0A becomes "10a" and then "0a". A null array gives
	 * the text null, and an empty one gives an empty string.
	 */
	protected static String toHex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		
		String hexString = "";
		for (int i = 0; i < bytes.length; i++) {
			hexString += Integer.toString(0x100 + (bytes[i] & 0xff), 16).substring(1);
		}
		
		return hexString;
	}
	
	/**
	 * Reads two characters per byte; null counts as empty, a trailing odd character is ignored,
	 * and a non-hex pair throws NumberFormatException.
	 */
	protected static byte[] fromHex(String hexString) {
		if (hexString == null) {
			hexString = "";
		}
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		for (int i = 0; i < hexString.length() - 1; i += 2) {
			bao.write(Integer.parseInt(hexString.substring(i, i + 2), 16));
		}
		
		return bao.toByteArray();
	}
	
	
	/**
	 * Runs of zero bytes whose lengths the static initializer chooses from Build.MODEL.
	 */
	private static final byte[] shortZeros;
	private static final byte[] longZeros;
	private static byte[] patternA;
	private static byte[] patternB;
	/**
	 * Receives the hex of each outgoing frame from buildFrame and buildShortFrame.
	 */
	protected static SimplyPrintController controller;
	protected static final byte[] emptyBytes = {};
	
	
	static {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		// Defaults are 16 and 25. A model is handled by the first branch whose list it matches,
		// and any manufacturer containing SAMSUNG that no earlier branch caught keeps 16 and 25. A
		// model that matches no list ends with both lengths at 16.
		int shortZerosLength = 16;
		int longZerosLength = 25;
		if (Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("Lenovo P700i")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("HYUNDAI H6")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A798t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A690")
				|| Build.MODEL.equalsIgnoreCase("TOOKY T85")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("T-Mobile G2")
				|| Build.MODEL.equalsIgnoreCase("GHONG W100")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A65")
				|| Build.MODEL.equalsIgnoreCase("")) {
			// Models in this list get a 50-byte long run, and the short run stays at 16.
			longZerosLength = 50;
		}
		
		else if(Build.MODEL.equalsIgnoreCase("8150")
				|| Build.MODEL.equalsIgnoreCase("Lenovo K860")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")) {
			longZerosLength = 100;
		}
		
		else if(Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A366t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A520")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A500")
				|| Build.MODEL.equalsIgnoreCase("")
				
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MODEL.toUpperCase().contains("")
				|| Build.MANUFACTURER.toUpperCase().contains("SAMSUNG")) {
			// these devices keep the default lengths
		}
		
		else if(Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")
				|| Build.MODEL.equalsIgnoreCase("")){
			shortZerosLength = 50;
			longZerosLength = 50;
		}
		
		else if (Build.MODEL.equalsIgnoreCase("")) {
			shortZerosLength = 25;
			longZerosLength = 16;
		}
		
		else if (Build.MODEL.equalsIgnoreCase("")) {
			shortZerosLength = 50;
			longZerosLength = 16;
		}
		
		else {
			longZerosLength = 16;
		}
		
		int i;
		for (i = 0; i < shortZerosLength; i++) {
			bao.write(0x00);
		}
		shortZeros = bao.toByteArray();
		
		bao.reset();
		for (i = 0; i < longZerosLength; i++) {
			bao.write(0x00);
		}
		longZeros = bao.toByteArray();
		
		bao.reset();
		// patternA is 28 bytes: seven 0x05 pairs followed by seven 0xFA pairs; patternB below has
		// the same two halves swapped.
		for (i = 0; i < 7; i++) {
			bao.write(0x05);
			bao.write(0x05);
		}
		
		for (i = 0; i < 7; i++) {
			bao.write(0xfa);
			bao.write(0xfa);
		}
		patternA = bao.toByteArray();
		
		bao.reset();
		for (i = 0; i < 7; i++) {
			bao.write(0xfa);
			bao.write(0xfa);
		}
		
		for (i = 0; i < 7; i++) {
			bao.write(0x05);
			bao.write(0x05);
		}
		patternB = bao.toByteArray();
		
		bao.reset();
	}
}
