package com.bbpos.audiocomm;

import android.content.Context;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job D1: a request goes out as audio and the reader's audio answer comes back as a callback. */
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
    private PayfunEmvSwipeController controller;

    @After
    public void tearDown() {
        if (controller != null) controller.deleteInstance();
        ShadowAudioTrack.removeAudioDataListener(output);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void deviceInfoOverAudio() throws Exception {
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
                return n;
            }
        });
        final Hashtable<String, String>[] info = new Hashtable[1];
        PayfunEmvSwipeController.PayfunEmvSwipeControllerListener listener = (PayfunEmvSwipeController.PayfunEmvSwipeControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {PayfunEmvSwipeController.PayfunEmvSwipeControllerListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onReturnDeviceInfo")) info[0] = (Hashtable<String, String>) args[0];
                    return null;
                });
        Context context = RuntimeEnvironment.getApplication();
        controller = PayfunEmvSwipeController.getInstance(context, listener);
        controller.startAudio();
        context.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1).putExtra("microphone", 1));
        ShadowLooper.idleMainLooper();

        controller.getDeviceInfo();
        // first the reader is asked whether it is there (0x50); it answers with a status frame
        assertArrayEquals(new byte[] {0x50, 0, 0, 3, 0, 0, (byte) 0xFA, (byte) 0xA9}, next());
        answer(new byte[] {(byte) 0xF1, 0x50, (byte) 0xF1});
        // then the device info request (0x08) and its answer (0x09)
        assertArrayEquals(new byte[] {0x08, 0, 0, 1, 0, 0x09}, next());
        answer(new byte[] {0x09, 0, 0, 12, 0, 0x0C, 1, 2, 3, 4, 5, 7, 0, 0, 0x0B, (byte) 0xB8});
        for (int i = 0; i < 100 && info[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(info[0]);
        assertEquals("5.7", info[0].get("firmwareVersion"));
        assertEquals("1.2", info[0].get("hardwareVersion"));
    }

    private byte[] next() throws InterruptedException {
        byte[] frame = sent.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing sent", frame);
        return frame;
    }

    // the frame and its check byte, as the reader's audio: 16-bit mono samples
    private void answer(byte[] frame) {
        byte[] checked = java.util.Arrays.copyOf(frame, frame.length + 1);
        checked[frame.length] = Crc.cal(frame);
        byte[] stereo = ByteUtil.modulate(checked);
        byte[] samples = new byte[stereo.length];
        for (int i = 0; i < stereo.length; i += 2) {
            int s = ((stereo[i] & 0xFF) - 0x80) << 8;
            samples[i] = (byte) s;
            samples[i + 1] = (byte) (s >> 8);
        }
        answers.add(samples);
    }
}
