package com.bbpos.audiocomm;

import android.content.Context;
import android.media.MediaRecorder;

/**
 * The settings and shared state of the audio link.
 */
final class Config {
    static ControllerListener controller;
    static AudioCommandSender audioPlayer;
    static AudioReceiver audioRecorder;
    static Context context;

    /** The first payload byte of most requests. */
    static byte commandPrefix = 0;
    /** The first byte of each encrypt-data and CAPK block. */
    static int messageType = 0;
    /** Sent to the vendor device when it starts, unless empty. */
    static String deviceId = "";
    static String lastText = "";

    static int audioSource = MediaRecorder.AudioSource.MIC;
    /** The bit rate, in Hz, of the signal the decoder expects and the modulator sends. */
    static int decoderThreshold = 2000;
    static SignalDecoder.DecodeMode decoderWindow = SignalDecoder.DecodeMode.NORMAL;
    /** The decoder's option bits. */
    static int decoderLimit = 0;
    static int encoderMode = decoderWindow.ordinal();
    /** One streaming AudioTrack instead of one static track per command. */
    static boolean streamMode = false;
    static boolean audioTrackMode = streamMode;
    static int volumeOffset = 0;
    static boolean volumeAdjustEnabled = false;
    static boolean volumeDelayEnabled = false;

    static boolean fastMode = false;
    static boolean ackEnabled = false;
    static final byte[] ACK_PACKET = new byte[] { 0 };

    /** Set while an exchange started by beginAudio runs; requests are refused meanwhile. */
    static boolean deviceBusy = false;
    static boolean shutdownPending = false;

    /**
     * Derives the encoder and audio track modes from the settings; with reset, fast mode and
     * acknowledgements go back to off first.
     */
    static void applySettings(boolean reset) {
        if (reset) {
            fastMode = false;
            ackEnabled = false;
        }
        encoderMode = decoderWindow.ordinal();
        audioTrackMode = streamMode;
    }

    static void setAckEnabled(boolean enabled) {
        ackEnabled = enabled;
    }

    static void setFastMode(boolean enabled) {
        fastMode = enabled;
    }

    static void setShutdownPending(boolean pending) {
        shutdownPending = pending;
    }

    /**
     * Wakes the reader by asking for its device info; the link stays busy until the answer
     * arrives (resetAfterDeviceInfo) or endAudio.
     */
    static void beginAudio() {
        deviceBusy = true;
        if (!controller.sendCommand(new DataCommand((byte) 0x08, new byte[] { commandPrefix }))) {
            deviceBusy = false;
        }
    }

    static void endAudio() {
        deviceBusy = false;
    }

    static void resetAfterDeviceInfo(boolean reset) {
        if (reset) {
            endAudio();
        }
    }

    /**
     * Sends the text to the reader as data (command 0x4a).
     */
    static void sendTextMessage(String text) {
        lastText = text;
        controller.sendData(text.getBytes());
    }
}
