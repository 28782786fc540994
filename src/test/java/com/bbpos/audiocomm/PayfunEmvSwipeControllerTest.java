package com.bbpos.audiocomm;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A request goes out as audio and the reader's audio answer comes back as a callback; bad frames and a lost reader are reported. */
@RunWith(RobolectricTestRunner.class)
public class PayfunEmvSwipeControllerTest {
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();      // frames decoded from the audio output
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();   // 16-bit samples for the recorder
    private final ShadowAudioTrack.OnAudioDataWrittenListener output = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        final SignalDecoder decoder = new SignalDecoder(SignalDecoder.TrackStatus.SILENCE, Config.decoderThreshold, 44100,
                Config.decoderWindow, null, Config.decoderLimit);

        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
            for (int i = 0; i < audio.length; i += 2) {      // 8-bit stereo, left channel
                if (decoder.pushSample((short) (((audio[i] & 0xFF) - 0x80) << 8))) sent.add(decoder.getPacket());
            }
        }
    };
    private volatile int heard;                                                         // bytes the recorder has read
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();                // listener callbacks, by name
    private PayfunEmvSwipeController controller;

    @After
    public void tearDown() {
        if (controller != null) controller.deleteInstance();
        ShadowAudioTrack.removeAudioDataListener(output);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void deviceInfoOverAudio() throws Exception {
        start();
        controller.getDeviceInfo();
        // first the reader is asked whether it is there (0x50); it answers with a status frame
        assertArrayEquals(new byte[] {0x50, 0, 0, 3, 0, 0, (byte) 0xFA, (byte) 0xA9}, next());
        answer(new byte[] {(byte) 0xF1, 0x50, (byte) 0xF1});
        // then the device info request (0x08) and its answer (0x09)
        assertArrayEquals(new byte[] {0x08, 0, 0, 1, 0, 0x09}, next());
        answer(new byte[] {0x09, 0, 0, 12, 0, 0x0C, 1, 2, 3, 4, 5, 7, 0, 0, 0x0B, (byte) 0xB8});
        Hashtable<String, String> info = (Hashtable<String, String>) await("onReturnDeviceInfo")[0];
        assertEquals("5.7", info.get("firmwareVersion"));
        assertEquals("1.2", info.get("hardwareVersion"));
    }

    /** Three bad frames in a row (check byte wrong, too short) end the exchange with COMM_ERROR. */
    @Test
    public void badFramesGiveCommError() throws Exception {
        start();
        controller.getDeviceInfo();
        next();
        play(new byte[] {(byte) 0xF1, 0x50, (byte) 0xF1, 0x00});
        play(new byte[] {0x09, 0, 0});
        play(new byte[] {0x09, 0, 0, 1, 0, 0x00});
        assertEquals(BaseController.ErrorCode.COMM_ERROR, await("onError")[0]);
    }

    /** When the reader is unplugged, requests get onNoDeviceDetected and nothing is sent. */
    @Test
    public void unpluggedReader() throws Exception {
        start();
        headset(0);
        controller.getDeviceInfo();
        await("onNoDeviceDetected");
        assertEquals(null, sent.poll(200, TimeUnit.MILLISECONDS));
    }

    // starts the controller on the audio link with the reader plugged in; callbacks land in calls
    private void start() throws InterruptedException {
        ShadowAudioTrack.addAudioDataListener(output);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            byte[] pending = new byte[0];
            int at;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                if (at == pending.length) {
                    try {
                        byte[] next = answers.poll(10, TimeUnit.MILLISECONDS);
                        pending = next != null ? next : new byte[size];
                    } catch (InterruptedException e) {
                        pending = new byte[size];
                    }
                    at = 0;
                }
                int n = Math.min(size, pending.length - at);
                System.arraycopy(pending, at, buffer, offset, n);
                at += n;
                heard += n;
                return n;
            }
        });
        PayfunEmvSwipeController.PayfunEmvSwipeControllerListener listener = (PayfunEmvSwipeController.PayfunEmvSwipeControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {PayfunEmvSwipeController.PayfunEmvSwipeControllerListener.class},
                (proxy, method, args) -> {
                    calls.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
                });
        controller = PayfunEmvSwipeController.getInstance(RuntimeEnvironment.getApplication(), listener);
        controller.startAudio();
        headset(1);
        for (int i = 0; i < 500 && heard <= 44100 * 3 / 5 * 2; i++) Thread.sleep(10);       // the recorder skips what it hears first
    }

    private void headset(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", state).putExtra("microphone", 1));
        ShadowLooper.idleMainLooper();
    }

    private Object[] await(String callback) throws InterruptedException {
        for (int i = 0; i < 100 && !calls.containsKey(callback); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(callback, calls.get(callback));
        return calls.get(callback);
    }

    private byte[] next() throws InterruptedException {
        byte[] frame = sent.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing sent", frame);
        return frame;
    }

    // the frame and its check byte, as the reader's audio
    private void answer(byte[] frame) {
        byte[] checked = java.util.Arrays.copyOf(frame, frame.length + 1);
        checked[frame.length] = Crc.cal(frame);
        play(checked);
    }

    // the bytes as the reader's audio: 16-bit mono samples
    private void play(byte[] bytes) {
        byte[] stereo = ByteUtil.modulate(bytes);
        byte[] samples = new byte[stereo.length];
        for (int i = 0; i < stereo.length; i += 2) {
            int s = ((stereo[i] & 0xFF) - 0x80) << 8;
            samples[i] = (byte) s;
            samples[i + 1] = (byte) (s >> 8);
        }
        answers.add(samples);
    }
}
