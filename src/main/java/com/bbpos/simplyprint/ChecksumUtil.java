package com.bbpos.simplyprint;

class ChecksumUtil {
	// CRC-8 with the polynomial x^8 + x^2 + x + 1 (0x07), one entry per byte value.
	private static final char[] crcTable = new char[256];

	static {
		for (int i = 0; i < 256; i++) {
			int crc = i;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
			}
			crcTable[i] = (char) crc;
		}
	}
	
	
	protected static byte checksum(byte[] cs) {
		char checksum = 0;
		int i;
		for (i = 0; i < cs.length; i++) {
			checksum = (char) (checksum ^ cs[i] & 0xff);
			checksum = crcTable[checksum];
		}
		
		return (byte) checksum;
	}
	
	protected static final byte[] emptyBytes = {};
}
