package com.bbpos.audiocomm;

import java.io.ByteArrayOutputStream;

/**
 * Holds the timing limits SignalDecoder sorts its pulses by, and gathers the bits it decodes into
 * bytes. A packet is complete when the decoder drops from DATA back to IDLE (the silence after a
 * frame), or, with TrackStatus.LENGTH, as soon as the frame's length field is satisfied.
 */
final class SignalTracker {
    final static byte[] keyBytes = new byte[] { 0, 0, 0, 0 };

    enum TrackerState {
        IDLE, PREAMBLE, DATA
    }

    private final SignalDecoder.TrackStatus trackStatus;
    private final int sampleRate;
    private final double scale;
    private TrackerState state = TrackerState.IDLE;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int currentByte;
    private int bitCount;
    private byte[] packet;

    /**
     * @param sampleRate the bit rate of the signal, in Hz
     * @param trackerConfig the audio sampling rate, in Hz; a bit lasts trackerConfig / sampleRate
     *            samples
     * @param filters not used: the decoder filters on its own
     */
    SignalTracker(SignalDecoder.TrackStatus trackStatus, int sampleRate, int trackerConfig, FilterStage[] filters) {
        this.trackStatus = trackStatus;
        this.sampleRate = sampleRate;
        this.scale = (double) trackerConfig / sampleRate;
    }

    void reset() {
        state = TrackerState.IDLE;
        bytes.reset();
        currentByte = 0;
        bitCount = 0;
        packet = null;
    }

    SignalDecoder.TrackStatus trackStatus() {
        return trackStatus;
    }

    int sampleRate() {
        return sampleRate;
    }

    /** Samples per bit. */
    double scale() {
        return scale;
    }

    TrackerState state() {
        return state;
    }

    /**
     * Entering DATA starts a new packet; leaving DATA ends it, keeping only whole bytes.
     */
    void setState(TrackerState newState) {
        if (newState == TrackerState.DATA && state != TrackerState.DATA) {
            bytes.reset();
            currentByte = 0;
            bitCount = 0;
        } else if (state == TrackerState.DATA && newState != TrackerState.DATA) {
            finishPacket();
        }
        state = newState;
    }

    /**
     * Adds one bit, most significant bit of each byte first.
     */
    void addBit(byte bit) {
        if (state != TrackerState.DATA) {
            return;
        }
        currentByte = (currentByte << 1) | (bit & 1);
        if (++bitCount == 8) {
            bytes.write(currentByte);
            currentByte = 0;
            bitCount = 0;
            if (trackStatus == SignalDecoder.TrackStatus.LENGTH && bytes.size() >= frameLength()) {
                finishPacket();
                state = TrackerState.IDLE;
            }
        }
    }

    /**
     * The size of the frame being gathered: 4 for a status frame (0xF1), else the length field
     * plus 5 once it has arrived.
     */
    private int frameLength() {
        byte[] data = bytes.toByteArray();
        if (data[0] == (byte) 0xF1) {
            return 4;
        }
        if (data.length < 4) {
            return Integer.MAX_VALUE;
        }
        return (((data[2] & 0xFF) << 8) | (data[3] & 0xFF)) + 5;
    }

    private void finishPacket() {
        if (bytes.size() > 0) {
            packet = bytes.toByteArray();
        }
        bytes.reset();
        currentByte = 0;
        bitCount = 0;
    }

    boolean isPacketReady() {
        return packet != null;
    }

    /**
     * Hands over the finished packet once; null when there is none.
     */
    byte[] getPacket() {
        byte[] result = packet;
        packet = null;
        return result;
    }

    /** Samples without a full pulse after which the decoder goes back to IDLE. */
    int maxIdle() {
        return (int) (scale * 3);
    }

    /** A half-bit pulse lies between shortMin and shortMax samples. */
    int shortMin() {
        return (int) (scale * 0.2);
    }

    int shortMax() {
        return (int) Math.round(scale * 0.75);
    }

    /** A whole-bit pulse lies between shortMax and mediumMax. */
    int mediumMax() {
        return (int) Math.round(scale * 1.25);
    }

    /** One and a half bits (the start mark) lie between mediumMax and longMax. */
    int longMax() {
        return (int) Math.round(scale * 1.75);
    }

    /** Two bits lie between longMax and doubleMax. */
    int doubleMax() {
        return (int) Math.round(scale * 2.25);
    }

    /** The mean preamble pulse, half a bit, lies between gapMin and gapMax. */
    int gapMin() {
        return (int) (scale * 0.35);
    }

    int gapMax() {
        return (int) Math.round(scale * 0.65);
    }
}
