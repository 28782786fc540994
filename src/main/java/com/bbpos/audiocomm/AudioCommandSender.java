/*
 * Queues outgoing commands and plays each one as 8-bit stereo PCM at 44100 Hz on the music stream,
 * then waits for a reply. enqueue and retryCommand add to commandQueue under queueLock.
 * CommandDispatchThread, started by resume and stopped by stop, takes commands in order and calls
 * processCommand. processCommand records a DataCommand as currentCommand and hands the bytes to
 * playBytes, which starts a CommandTimeoutThread afterwards. If handleStatus sees no matching
 * status before that timer ends, the timer requeues a copy or reports through the listener.
 * retryCount, awaitingResponse and boostVolume are shared by all of these paths.
 */
package com.bbpos.audiocomm;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bbpos.audiocomm.BaseController.ErrorCode;

import java.util.ArrayList;

/**
 * Handles transmit-side communication
 *
 */
final class AudioCommandSender {
    private static final String LOG_TAG = AudioCommandSender.class.getName();

    /**
     * Used only by playBytes to reach the AudioManager that sets the stream volume.
     */
    private Context context;

    /**
     * In stream mode one track stays open and receives every write. Otherwise playBytes builds a
     * fresh static-mode track for each command.
     */
    private AudioTrack audioTrack;
    final static byte[] dingTag = new byte[] { 100, 100, 105, 110, 103, 0 };
    final static byte[] keyBytes = new byte[] { 0, 0, 0, 0 };

    /**
     * Held for the whole of playBytes, so setting the volume and playing one command finish before
     * another starts.
     */
    private final Object volumeLock = new Object();
    /**
     * Guards commandQueue and is the monitor the dispatch thread waits on. Every add is followed
     * by notify so a waiting dispatcher wakes.
     */
    private final Object queueLock = new Object();

    private ControllerListener listener;

    /**
     * The DataCommand last played and not yet answered, or null when idle. While it is set,
     * enqueue refuses another DataCommand.
     */
    private DataCommand currentCommand;
    private CommandDispatchThread dispatchThread;
    private CommandTimeoutThread timeoutThread;
    private ArrayList<Command> commandQueue = new ArrayList<Command>();
    /**
     * Reset to 0 by every enqueue and raised by each resend. The limit is 1 resend when
     * awaitingResponse is set and 4 otherwise.
     */
    private int retryCount;
    /**
     * Flipped on every timeout resend, so successive resends alternate between normal and boosted
     * volume.
     */
    private boolean boostVolume;
    /**
     * Set by expectResponse and cleared whenever a DataCommand is enqueued. It selects the
     * single-retry path in retryCommand and the timeout thread.
     */
    private boolean awaitingResponse = false;

    /**
     * In stream mode a streaming track is opened and started at once, so later writes in playBytes
     * go to a playing track. In static mode no track exists until the first command.
     */
    AudioCommandSender(ControllerListener listener, Context context) {
        this.listener = listener;
        this.context = context;

        if (Config.streamMode) {
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                    audioTrack.flush();
                    audioTrack.release();
                } catch (Exception e) {}
            }
            // getMinBufferSize is a static method, so calling it through audioTrack works even
            // while the field is null.
            int minSize = audioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_8BIT);
            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, minSize,
                        AudioTrack.MODE_STREAM);
                audioTrack.setStereoVolume(1.0f, 1.0f);
                audioTrack.play();
            } catch (Exception e) {}
        }
    }

    /**
     * Releases any current track. In stream mode it then opens and starts a new streaming track;
     * in static mode the field is left null until playBytes creates one.
     */
    void reinitAudioTrack() {
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            } catch (Exception e) {}
        }

        if (Config.streamMode) {
            int minSize = audioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_8BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, minSize,
                    AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(1.0f, 1.0f);
            audioTrack.play();
        }
    }

    /**
     * Returns false only when a DataCommand is offered while another is in flight; any other
     * command is always queued. Queuing a DataCommand clears awaitingResponse, so expectResponse
     * has to come after enqueue for the lower retry limit to apply.
     */
    boolean enqueue(Command command) {
        if (currentCommand != null) {
            if (command instanceof DataCommand) {
                return false;
            }
        }

        if (command instanceof DataCommand) {
            awaitingResponse = false;
        }
        // Every enqueue restarts the retry count, including one for a non-data command sent while
        // a DataCommand is pending.
        retryCount = 0;
        synchronized (queueLock) {
            commandQueue.add(command);
            queueLock.notify();
        }

        return true;
    }

    /**
     * Drops the current command and its timer, then either requeues command or gives up; unlike
     * the timeout path it does not toggle the boost. With awaitingResponse the first call requeues
     * and the second wakes threads waiting on ControllerListener.lock. Otherwise, starting from
     * retryCount 0, calls one to four requeue (count 1 to 4) and the fifth reports CRC_ERROR.
     */
    void retryCommand(Command command) {
        clearCurrent();

        if (awaitingResponse) {
            if (retryCount >= 1) {
                synchronized (ControllerListener.lock) {
                    ControllerListener.lock.notify();
                }
            } else {
                retryCount++;

                synchronized (queueLock) {
                    commandQueue.add(command);
                    queueLock.notify();
                }
            }
        } else {
            if (retryCount >= 4) {
                listener.onError(ErrorCode.CRC_ERROR, "");
            } else {
                retryCount++;

                synchronized (queueLock) {
                    commandQueue.add(command);
                    queueLock.notify();
                }
            }
        }
    }

    /**
     * Sole consumer of commandQueue. It removes the head under queueLock but plays it outside the
     * lock, so enqueue is not blocked during playback.
     */
    class CommandDispatchThread extends Thread {
        /**
         * Set by clear. The loop exits once it sees the flag, after any command it is already
         * playing.
         */
        private boolean cancelled = false;

        private void clear() {
            cancelled = true;
        }

        @Override
        public void run() {
            while (!cancelled) {
                Command next = null;
                synchronized (queueLock) {
                    // The loop re-checks after each wake, because stop notifies with an empty
                    // queue and wait can return spuriously.
                    while (!cancelled && commandQueue.size() <= 0) {
                        try {
                            queueLock.wait();
                        } catch (InterruptedException e) {}
                    }
                    // After cancellation, queued items are left in place rather than played.
                    if (!cancelled)
                        next = commandQueue.remove(0);
                }
                if (next != null)
                    processCommand(next);
            }
        }
    }

    /**
     * Sleeps for a delay after a command is played and, unless clear was called meanwhile, resends
     * or fails it. It holds the copy prepared by startTimeout, so a resend sends that copy.
     */
    class CommandTimeoutThread extends Thread {
        private boolean cancelled = false;
        private DataCommand command;

        CommandTimeoutThread(DataCommand command) {
            this.command = command;
        }

        private void clear() {
            cancelled = true;
        }

        @Override
        public void run() {
            // The wait is 1000 ms by default and 1500 ms when the payload exceeds 200 bytes. In
            // fast mode it is 2000 ms whatever the size.
            int delay = 1000;

            if (Config.fastMode)
                delay = 2000;
            else if ((command.getData() != null)
                    && (command.getData().length > 200))
                delay = 1500;

            try {
                // An interrupt only shortens the wait; the cancellation check below still decides
                // what happens.
                Thread.sleep(delay);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // If timeout thread not cancelled
            if (!cancelled) {
                if (awaitingResponse) {
                    // With a response expected, one resend is allowed. The next timeout wakes
                    // waiters on ControllerListener.lock and ends the command without an error
                    // callback.
                    if (retryCount >= 1) {
                        synchronized (ControllerListener.lock) {
                            ControllerListener.lock.notify();
                        }
                        clearCurrent();
                    } else {
                        // Toggling before requeuing makes the resend play at the other volume
                        // level.
                        toggleBoost();
                        retryCount++;

                        synchronized (queueLock) {
                            commandQueue.add(command);
                            queueLock.notify();
                        }
                    }
                } else if (Config.fastMode) {
                    // In fast mode a single timeout ends the command and wakes waiters. Fast mode
                    // is then switched off, so later commands get the normal delays and four
                    // resends.
                    clearCurrent();
                    synchronized (ControllerListener.lock) {
                        ControllerListener.lock.notify();
                    }
                    Config.setFastMode(false);
                } else {
                    // After four resends, strictCrc reports CRC_ERROR. Otherwise command 126
                    // yields a false cancel result, and every other command reports TIMEOUT;
                    // command 80 also wakes waiters on ControllerListener.lock first.
                    if (retryCount >= 4) {
                        if (listener.strictCrc) {
                            listener.onError(ErrorCode.CRC_ERROR, "");
                        } else {
                            if (currentCommand.getCmd() == 126) {
                                listener.onReturnCancelCheckCardResult(false);
                            } else {
                                if (currentCommand.getCmd() == 80) {
                                    synchronized (ControllerListener.lock) {
                                        ControllerListener.lock.notify();
                                    }
                                }
                                listener.onError(ErrorCode.TIMEOUT, "");
                            }
                        }
                        // Leaves the sender idle, so the next DataCommand can be enqueued.
                        clearCurrent();
                    } else {
                        toggleBoost();
                        retryCount++;

                        synchronized (queueLock) {
                            commandQueue.add(command);
                            queueLock.notify();
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the previous timer first so it cannot requeue a command that is being replaced. Only
     * a DataCommand becomes currentCommand; other commands are played without changing it.
     */
    private void processCommand(Command command) {
        if (timeoutThread != null) {
            timeoutThread.clear();
            timeoutThread = null;
        }

        if (command instanceof DataCommand) {
            currentCommand = (DataCommand) command;
        }

        playBytes(command.toBytes());
    }

    void expectResponse() {
        awaitingResponse = true;
    }

    /**
     * The volume is the stream maximum minus Config.volumeOffset, raised by 4 when boostVolume is
     * set but capped at the maximum. For example, a maximum of 15 and an offset of 2 give 13
     * normally and min(15, 17) = 15 when boosted. After playing, the timeout is started for
     * currentCommand.
     */
    private void playBytes(final byte[] bytes) {
        synchronized (volumeLock) {

            // Set appropriate volume
            AudioManager amanager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    - Config.volumeOffset;
            if (boostVolume)
                maxVolume = Math.min(amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        maxVolume + 4);

            // Flag 0 changes the volume without showing any UI.
            amanager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

            int newVolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // If the system kept a different level, the listener is warned and the same level is
            // requested again with FLAG_SHOW_UI. The result of that second attempt is not checked.
            if (newVolume != maxVolume) {
                listener.onError(ErrorCode.VOLUME_WARNING_NOT_ACCEPTED, "");
                amanager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
                        AudioManager.FLAG_SHOW_UI);
            }

            if (!Config.streamMode) {
                if (audioTrack != null) {
                    try {
                        audioTrack.stop();
                        audioTrack.release();
                        audioTrack = null;
                    } catch (Exception e) {}
                }

                int minSize = AudioTrack
                        .getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
                                AudioFormat.ENCODING_PCM_8BIT);
                // A static track plays from one write, so its buffer must hold the whole command.
                minSize = Math.max(minSize, bytes.length);

                // Create the audio track
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, minSize,
                        AudioTrack.MODE_STATIC);
                audioTrack.setStereoVolume(1.0f, 1.0f);
                audioTrack.write(bytes, 0, bytes.length);

                try {
                    audioTrack.play();
                } catch (Exception e) {}

                try {
                    // Stereo 8-bit at 44100 Hz is 88200 bytes per second, so 4410 bytes give 50
                    // ms. With the 30 ms margin, volumeLock is held until playback should be over.
                    int dataMillis = (int) Math.ceil(bytes.length * 1000.0 / 88200);

                    Thread.sleep(dataMillis + 30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // No sleep follows here, so the timeout starts as soon as write returns.
                    audioTrack.write(bytes, 0, bytes.length);
                } catch (Exception e) {}
            }
        }

        // Start timeout timer
        if ((currentCommand != null) && (currentCommand instanceof DataCommand)) {
            // When a non-data command is played while a DataCommand is pending, this restarts the
            // pending command's timer.
            startTimeout(currentCommand);
        }
    }

    /**
     * Replaces any running timer with one built on a copy of cmd. Except for command 80, the
     * copy's sub-command is set to 1, so resends issued by the timer carry 1 while currentCommand
     * keeps its own value.
     */
    private void startTimeout(DataCommand cmd) {
        if (timeoutThread != null) {
            timeoutThread.clear();
            timeoutThread = null;
        }

        DataCommand commandToExecute = (DataCommand) cmd.copy();
        if (commandToExecute.getCmd() != 80) {
            commandToExecute.setSubCmd((byte) 1);
        }
        timeoutThread = new CommandTimeoutThread(commandToExecute);
        timeoutThread.start();
    }

    /**
     * Returns 0xFF when no DataCommand is pending.
     */
    byte getCurrentCmd() {
        if (currentCommand != null)
            return currentCommand.getCmd();
        return (byte) 0xFF;
    }

    /**
     * clear only sets a flag, so the old timer thread finishes its sleep and exits without acting.
     */
    void clearCurrent() {
        currentCommand = null;

        if (timeoutThread != null) {
            timeoutThread.clear();
            timeoutThread = null;
        }
    }

    /**
     * Ends the current command in three cases: the status echoes its command code, status 0x86
     * arrives while 0x87 is pending, or the status byte is 0xF1. The last case applies even when
     * nothing matches.
     */
    void handleStatus(StatusCommand command) {
        boolean clear = false;

        if (currentCommand != null) {
            if (command.getCmd() == currentCommand.getCmd()) {
                clear = true;
            } else if ((command.getCmd() == (byte) 0x86)
                    && (currentCommand.getCmd() == (byte) 0x87)) {
                clear = true;
            }
        }

        if (clear || (command.getSubCmd() == (byte) 0xF1)) {
            clearCurrent();
        }
    }

    /**
     * Passes the pending object itself to retryCommand, so this resend keeps its original
     * sub-command rather than the timer copy's 1.
     */
    void resendCurrent() {
        if (currentCommand != null) {
            if (timeoutThread != null) {
                timeoutThread.clear();
                timeoutThread = null;
            }
            retryCommand(currentCommand);
        }
    }

    /**
     * stop clears currentCommand, so the pending command is saved and restored around it. A new
     * dispatcher then starts, the streaming track is rebuilt in stream mode, and a fresh timeout
     * runs for the restored command.
     */
    void resume() {
        DataCommand current = currentCommand;
        stop();
        currentCommand = current;
        dispatchThread = new CommandDispatchThread();
        dispatchThread.start();

        if (Config.streamMode) {
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                    audioTrack.release();
                } catch (Exception e) {}
            }
            int minSize = audioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_8BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, minSize,
                    AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(1.0f, 1.0f);
            audioTrack.play();
        }

        if (currentCommand != null)
            startTimeout(currentCommand);
    }

    /**
     * The notify wakes a dispatcher blocked in wait so it can see the cancel flag. Queued commands
     * stay in commandQueue and are played by the next dispatcher.
     */
    void stop() {
        if (dispatchThread != null) {
            dispatchThread.clear();
            synchronized (queueLock) {
                queueLock.notify();
            }
            dispatchThread = null;
        }

        clearCurrent();
    }

    /**
     * Flipped only by the timeout retry path in this class.
     */
    void toggleBoost() {
        boostVolume = !boostVolume;
    }

    void disableBoost() {
        boostVolume = false;
    }
}
