/*
 * Records mono 16-bit audio at 44100 Hz on a background thread, feeds each sample to a
 * SignalDecoder and turns each decoded packet into a status or data command for the listener.
 * start opens the AudioRecord under a static lock and launches the reader loop; stop clears
 * running, joins that thread and releases the recorder. Packets starting 0xF1 are checked as
 * four-byte status frames, and the others as a two-byte big-endian length plus five framing bytes,
 * each with a CRC. The third bad packet since the last good one raises COMM_ERROR outside fast
 * mode. startCapture and drainSamples collect raw samples alongside decoding.
 */
package com.bbpos.audiocomm;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.bbpos.audiocomm.BaseController.ErrorCode;
import com.bbpos.audiocomm.SignalDecoder.TrackStatus;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

final class AudioReceiver {
    /**
     * Static, so it serializes start and stop across all instances.
     */
    private static final Object lock = new Object();

    /**
     * Volatile because the reader thread polls it to decide when to exit.
     */
    private volatile boolean running = false;
    private boolean capturing = false;
    private ByteArrayOutputStream captureBuffer = new ByteArrayOutputStream();
    /**
     * Set when a failed packet starts with one of two hex prefixes; this class never clears it.
     */
    boolean resetRequested = false;

    private AudioRecord recorder;
    /**
     * Counts down samples still to be discarded after start.
     */
    private int skipSamples;

    /**
     * 50 times the platform minimum for this format.
     */
    private final static int bufferSize = AudioRecord.getMinBufferSize(44100,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
    private Thread recordThread;

    private SignalDecoder decoder;
    /**
     * Counts failed packets since the last good one.
     */
    int errorCount = 0;

    private ControllerListener listener;

    final static byte[] keyBytes = new byte[] { 0, 0, 0, 0 };

    AudioReceiver(ControllerListener listener) {
        this.listener = listener;
        initEncoder();
    }

    /**
     * Builds a new decoder starting in the SILENCE state, discarding any partly decoded packet.
     */
    void initEncoder() {
        decoder = new SignalDecoder(TrackStatus.SILENCE, Config.decoderThreshold, 44100,
                Config.decoderWindow, null, Config.decoderLimit);
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Does nothing if already running. If the recorder is uninitialized it waits 200 ms, then 1000
     * ms more if still uninitialized, before calling startRecording. On failure running is reset
     * and the IllegalStateException reaches the caller.
     */
    void start() {
        synchronized (lock) {
            if (running) {
                // Already started
                return;
            }
            running = true;
            try {
                // An earlier recorder is stopped here but not released.
                if (recorder != null) {
                    recorder.stop();
                }
            } catch (Exception xe) {}

            recorder = new AudioRecord(Config.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                running = false;
                throw e;
            }
        }

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                short sample;
                int i, readBytes;
                // 4096 bytes hold 2048 16-bit samples per read.
                byte[] buffer = new byte[4096];
                byte[] responseBytes = null;

                // Bypass recording output after start
                skipSamples = 44100 * 3 / 5;

                // skipSamples is 26460, which is 0.6 s at 44100 Hz, so the first reads after start
                // are thrown away.
                while (running) {
                    readBytes = recorder.read(buffer, 0, buffer.length);

                    // Discard the initial input
                    if (skipSamples > 0) {
                        // Each sample is two bytes, so bytes are halved to count samples.
                        skipSamples -= readBytes / 2;
                        continue;
                    }

                    if (readBytes > 0) {
                        if (capturing) {
                            captureBuffer.write(buffer, 0, readBytes);
                        }

                        // Samples are little-endian; an odd trailing byte is ignored. For example,
                        // bytes 0x34, 0x12 give 0x1234.
                        for (i = 0; i < readBytes - 1; i += 2) {
                            sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] & 0xFF) << 8);

                            // pushSample returns true once a complete packet is ready. Otherwise
                            // responseBytes is reset so no stale packet is handled.
                            if (decoder.pushSample(sample)) {
                                responseBytes = decoder.getPacket();
                            } else {
                                responseBytes = null;
                            }

                            if (responseBytes != null) {
                                byte[] bytes = responseBytes;
                                ParseResult result;
                                if (bytes.length < 4) {
                                    result = ParseResult.LENGTH_INCORRECT;
                                } else if (bytes[0] == (byte) 0xF1) {
                                    // The CRC over bytes 0 to 2 must equal byte 3. On success the
                                    // frame is trimmed to those four bytes.
                                    byte[] verifyBytes = new byte[3];
                                    System.arraycopy(bytes, 0, verifyBytes, 0, verifyBytes.length);
                                    byte crcByte = Crc.cal(verifyBytes);
                                    if (crcByte != bytes[verifyBytes.length]) {
                                        result = ParseResult.CRC_ERROR;
                                    } else {
                                        result = ParseResult.SUCCESS;
                                        responseBytes = new byte[4];
                                        System.arraycopy(bytes, 0, responseBytes, 0,
                                                responseBytes.length);
                                    }
                                } else if (bytes.length < 5) {
                                    result = ParseResult.LENGTH_INCORRECT;
                                } else {
                                    // Four header bytes plus one CRC byte give the +5. For
                                    // example, length bytes 0x00 0x03 give size 8: the CRC over
                                    // bytes 0 to 6 is compared with byte 7, and any longer packet
                                    // is trimmed to 8.
                                    int size = (((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF))
                                            + 5;
                                    if (bytes.length >= size) {
                                        byte[] verifyBytes = new byte[size - 1];
                                        System.arraycopy(bytes, 0, verifyBytes, 0,
                                                verifyBytes.length);
                                        byte crcByte = Crc.cal(verifyBytes);
                                        if (crcByte != bytes[verifyBytes.length]) {
                                            result = ParseResult.CRC_ERROR;
                                        } else {
                                            result = ParseResult.SUCCESS;
                                            responseBytes = new byte[size];
                                            System.arraycopy(bytes, 0, responseBytes, 0, size);
                                        }
                                    } else if ((bytes[0] == 0x51) && (((bytes[1] & 0xFF) & 0x80) != 0)) {
                                        // Retry with a length one byte shorter
                                        size -= 1;
                                        // This one-byte-shorter attempt applies only when the
                                        // packet starts with 0x51 and byte 1 has its top bit set.
                                        // A CRC mismatch here counts as LENGTH_INCORRECT, not
                                        // CRC_ERROR.
                                        if (bytes.length >= size) {
                                            byte[] verifyBytes = new byte[size - 1];
                                            System.arraycopy(bytes, 0, verifyBytes, 0,
                                                    verifyBytes.length);
                                            byte crcByte = Crc.cal(verifyBytes);
                                            if (crcByte != bytes[verifyBytes.length]) {
                                                result = ParseResult.LENGTH_INCORRECT;
                                            } else {
                                                result = ParseResult.SUCCESS;
                                                responseBytes = new byte[size];
                                                System.arraycopy(bytes, 0, responseBytes, 0, size);
                                            }
                                        } else {
                                            result = ParseResult.LENGTH_INCORRECT;
                                        }
                                    } else {
                                        result = ParseResult.LENGTH_INCORRECT;
                                    }
                                }

                                // On success responseBytes is the trimmed packet; on failure it is
                                // still the whole decoded packet.
                                String readLogString = "in: "
                                        + ByteUtil.toHexString(responseBytes);

                                if (result == ParseResult.SUCCESS) {
                                    readLogString += " (CRC Success)";
                                } else {
                                    // Only failed packets are checked for these prefixes.
                                    if (ByteUtil.toHexString(responseBytes).toLowerCase(Locale.ENGLISH).startsWith(
                                            "4b0000fe")
                                            || ByteUtil.toHexString(responseBytes).toLowerCase(Locale.ENGLISH)
                                                    .startsWith("0212")) {
                                        resetRequested = true;
                                    }
                                    if (result == ParseResult.CRC_ERROR) {
                                        readLogString += " (CRC Error)";
                                    } else if (result == ParseResult.LENGTH_INCORRECT) {
                                        readLogString += " (Length Incorrect)";
                                    }
                                }
                                // FileLogger.log has an empty body, so only the listener receives
                                // this line.
                                FileLogger.log(readLogString);
                                listener.logMessage(readLogString);

                                if (result == ParseResult.SUCCESS) {
                                    // A good packet restarts the failure count.
                                    errorCount = 0;
                                    // A status frame maps byte 1 to the command and byte 2 to the
                                    // status; the CRC byte is dropped.
                                    if (responseBytes[0] == (byte) 0xF1) {
                                        listener.handleStatusCommand(new StatusCommand(responseBytes[1],
                                                responseBytes[2]));
                                    } else {
                                        try {
                                            // The payload starts at byte 4 with the length from
                                            // bytes 2 and 3. Any exception here, including one
                                            // thrown by the listener, is swallowed.
                                            byte[] data = new byte[((responseBytes[2] & 0xFF) << 8)
                                                    | (responseBytes[3] & 0xFF)];
                                            System.arraycopy(responseBytes,
                                                    4, data, 0,
                                                    data.length);
                                            listener.sendApdu(new DataCommand(responseBytes[0],
                                                    responseBytes[1], data));
                                        } catch (Exception e) {}
                                    }
                                } else if (!Config.fastMode) {
                                    // The count keeps rising past 3, so COMM_ERROR fires once
                                    // until a good packet resets it.
                                    errorCount++;
                                    if (errorCount == 3) {
                                        // Report a communication error after three bad packets
                                        listener.onError(ErrorCode.COMM_ERROR, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        recordThread.start();
    }

    private enum ParseResult {
        SUCCESS, CRC_ERROR, LENGTH_INCORRECT
    }

    /**
     * Discards samples left from an earlier capture.
     */
    void startCapture() {
        captureBuffer.reset();
        capturing = true;
    }

    /**
     * Stops capturing and empties the buffer. The bytes become little-endian shorts, so an odd
     * trailing byte is dropped.
     */
    short[] drainSamples() {
        capturing = false;
        byte[] bytes = captureBuffer.toByteArray();
        captureBuffer.reset();
        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < bytes.length - 1; i += 2) {
            shorts[i / 2] = (short) ((bytes[i] & 0xFF) | (bytes[i + 1] & 0xFF) << 8);
        }
        return shorts;
    }

    /**
     * join waits until the loop's current read returns and it sees running false. The recorder is
     * released only after that, so the thread never reads from a released recorder.
     */
    void stop() {
        synchronized (lock) {
            running = false;

            if (recordThread != null) {
                try {
                    recordThread.join();
                } catch (InterruptedException xe) {}
            }

            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception xe) {}
                recorder.release();
                recorder = null;
            }
        }
    }
}
