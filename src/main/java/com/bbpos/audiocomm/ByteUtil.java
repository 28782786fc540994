package com.bbpos.audiocomm;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Hex conversion, and the modulator that turns a frame into the audio the reader listens to.
 */
final class ByteUtil {
    static ControllerListener listener;
    final static byte[] keyBytes = new byte[] { 0, 0, 0, 0 };

    /**
     * "0A1B" gives {0x0A, 0x1B}; a non-hex or odd-length string throws.
     */
    static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd-length hex string");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(toHexString(b));
        }
        return sb.toString();
    }

    static String toHexString(byte b) {
        return String.format(Locale.ENGLISH, "%02X", b & 0xFF);
    }

    /**
     * The audio of a status frame: 0xF1, the command, the status and the check byte.
     */
    static byte[] toBytes(byte cmd, byte status) {
        byte[] frame = new byte[] { (byte) 0xF1, cmd, status, 0 };
        frame[3] = Crc.cal(new byte[] { frame[0], frame[1], frame[2] });
        return modulate(frame);
    }

    /**
     * Modulates a frame the way SignalDecoder reads it: 8-bit stereo at 44100 Hz, a square wave
     * at Config.decoderThreshold bits per second. A preamble of half-bit pulses and a start mark
     * (a half then a whole bit) come first. Each data bit, most significant first, is two
     * half-bit pulses when it equals the previous bit (starting from 1) and one whole-bit pulse
     * when it differs. A few half-bit pulses after the data let the decoder finish the last bits,
     * and silence ends the frame.
     */
    static byte[] modulate(byte[] frame) {
        double bit = 44100.0 / Config.decoderThreshold;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream intervals = new ByteArrayOutputStream();
        for (int i = 0; i < 100; i++) {
            intervals.write(1);
        }
        intervals.write(1);
        intervals.write(2);
        int level = 1;
        for (byte b : frame) {
            for (int i = 7; i >= 0; i--) {
                int value = (b >> i) & 1;
                if (value == level) {
                    intervals.write(1);
                    intervals.write(1);
                } else {
                    intervals.write(2);
                    level = value;
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            intervals.write(1);
        }
        silence(out, (int) (bit * 4));
        double time = 0;
        int written = 0;
        boolean high = true;
        for (byte halves : intervals.toByteArray()) {
            time += halves * bit / 2;
            int sample = high ? 0xE0 : 0x20;
            for (; written < Math.round(time); written++) {
                out.write(sample);
                out.write(sample);
            }
            high = !high;
        }
        silence(out, (int) (bit * 4));
        return out.toByteArray();
    }

    private static void silence(ByteArrayOutputStream out, int samples) {
        for (int i = 0; i < samples * 2; i++) {
            out.write(0x80);
        }
    }
}
