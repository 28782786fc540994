package com.bbpos.audiocomm;

/**
 * The check bytes of the audio frames.
 */
final class Crc {
    final static byte[] keyBytes = new byte[] { 0, 0, 0, 0 };

    /**
     * The one-byte check of a frame: the XOR of all its bytes.
     */
    static byte cal(byte[] data) {
        byte crc = 0;
        for (byte b : data) {
            crc ^= b;
        }
        return crc;
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of the data. The replies that carry it hold
     * only its low byte, so that is what is returned.
     */
    static int CRC16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFF;
    }
}
