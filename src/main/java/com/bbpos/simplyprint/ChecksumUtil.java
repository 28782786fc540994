package com.bbpos.simplyprint;

class ChecksumUtil {
	private static final char[] crcTable = {};
	
	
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
