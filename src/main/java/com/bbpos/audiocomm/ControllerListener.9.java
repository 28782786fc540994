package com.bbpos.audiocomm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.bbpos.audiocomm.BaseController.ConnectionState;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.BBDeviceController;
import java.util.Hashtable;

/**
 * Routes each call either to the BBDeviceController when bbDeviceMode is set or to the local audio
 * player, recorder and parser. All state except currentMode is static and shared by every
 * instance.
 */
final class ControllerListener {
	private static Context context;
	
	static BBDeviceController device;
	private static AudioCommandSender audioPlayer;
	private static AudioReceiver audioRecorder;
	private static ResponseParser session;
	private static HeadsetPlugReceiver headsetReceiver;
	
	static final Object lock = new Object();
	static byte[] tagBytes = new byte[]{0x43, 0x42, 0x2F, 0x4E, 0x6F, 0x50, 0x61};
	private static boolean audioModeEnabled = false;
	static byte[] cardState = null;
	static boolean bbDeviceMode = false;
	static boolean audioStopPending = false;
	static boolean audioStopping = false;
	static double audioLevel = 0;
	private static boolean cancelled = false;
	static boolean initialized = false;
	/**
	 * Per instance, unlike the static fields; NONE means no link, and most commands are rejected
	 * with COMM_LINK_UNINITIALIZED until startAudio sets AUDIO.
	 */
	private ConnectionState currentMode = ConnectionState.NONE;
	
	void readAID(final String aid) {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		// Plug and busy checks run on the caller's thread; the wait and the send run on a worker.
		// Without a BBDevice, CMD_NOT_AVAILABLE is reported only after the wait succeeds.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				
				if (bbDeviceMode) {
					device.readAID(aid);
				} else {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}
	
	void updateAID(final Hashtable<String, String> aidParams) {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				
				if (bbDeviceMode) {
					device.updateAID(aidParams);
				} else {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}

	/**
	 * Unlike readAID, there is no ConnectionState.NONE check here.
	 */
	void sendStringCommand(final String command) {
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				
				if (bbDeviceMode) {
					device.sendStringCommand(command);
				} else {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}
	
	void requestDeviceInfo() {
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}
				
				if (bbDeviceMode) {
					device.requestDeviceInfo();
				} else {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}
	
	void isDeviceHere() {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (bbDeviceMode) {
			device.isDeviceHere();
		} else {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					session.reset();
					// The parser is reset first so stale bytes are not mixed into this reply. A
					// failed send is reported as DEVICE_BUSY and no wait happens.
					boolean isSent = sendCommand(new DataCommand((byte) 0x50, new byte[]{Config.commandId, 0, (byte) 0xFA}));
					if (!isSent) {
						onError(BaseController.ErrorCode.DEVICE_BUSY, "");
						return;
					}
					// Called before blocking on lock, so a reply arriving right after the send is
					// still expected.
					audioPlayer.expectResponse();
					// Block until the lock is notified; cardState then tells whether the device answered
					synchronized (lock) {
						try {
							lock.wait();
						} catch (InterruptedException e) {}
					}
					if (cardState == null) {
						onDeviceHere(false);
					} else {
						onDeviceHere(true);
					}
				}
			}).start();
		}
	}
	
	void resetAudio() {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (getCurrentMode() != ConnectionState.AUDIO) {
			onError(BaseController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			return;
		}
		// Reset in both modes, before the device or local path runs.
		audioLevel = 0;
		if (bbDeviceMode) {
			device.resetAudio();
		} else {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
			
			session.reset();
			// Stopping then resuming the player drops whatever it was playing; beginAudio runs on
			// its own thread so the caller is not blocked.
			audioPlayer.stop();
			audioPlayer.resume();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Config.beginAudio();
				}
			}).start();
		}
	}
	
	void pauseAudio() {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (getCurrentMode() != ConnectionState.AUDIO) {
			onError(BaseController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			return;
		}
		if (bbDeviceMode) {
			device.pauseAudio();
		} else {
			ensureHeadsetReceiver();
			// Acts only while an exchange is in progress: the queued output is dropped and the
			// exchange ended.
			if (Config.deviceBusy) {
				audioPlayer.clearCurrent();
				Config.endAudio();
			}
		}
	}
	
	void sendText(final String text) {
		if (bbDeviceMode) {
			device.sendText(text);
		} else {
			ensureHeadsetReceiver();
		}
		// The busy check applies in both modes, and the text goes to Config.sendTextMessage in
		// both modes.
		if (!Config.deviceBusy) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Config.sendTextMessage(text);
				}
			}).start();
		} else {
			onError(BaseController.ErrorCode.DEVICE_BUSY, "");
		}
	}

	void clearState() {
		if (getCurrentMode() == ConnectionState.NONE) {
			onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (bbDeviceMode) {
			device.clearState();
		} else {
			ensureHeadsetReceiver();
		}
		Config.lastText = "";
		// lastText is emptied before settings are reapplied with true.
		updateSettings(true);
	}

	public void initSession(final String sessionId) {
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
			if (!headsetReceiver.isHeadsetPlugged()) {
				onNoDeviceDetected();
				return;
			}
			if (Config.deviceBusy) {
				onError(BaseController.ErrorCode.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!waitForDeviceReady()) {
					return;
				}

				if (bbDeviceMode) {
					device.initSession(sessionId);
				} else {
					onError(BaseController.ErrorCode.CMD_NOT_AVAILABLE, "");
				}
			}
		}).start();
	}

	public boolean isSessionInitialized() {
		if (bbDeviceMode) {
			return device.isSessionInitialized();
		}
		// Always false without a BBDevice.
		return false;
	}

	public void resetSession() {
		if (bbDeviceMode) {
			device.resetSession();
		}
	}
	
	static String getApiVersion() {
		return "2.13.1-beta3 Build : 1140 "
				+ "(BBDevice " + BBDeviceController.getApiVersion() + ")";
	}
	
	BaseController.ConnectionState getCurrentMode() {
		return currentMode;
	}
	
	void setCurrentMode(BaseController.ConnectionState mode) {
		this.currentMode = mode;
	}
	
	void clearMode() {
		currentMode = ConnectionState.NONE;
	}
	
	void stopAudio() {
		if (getCurrentMode() == ConnectionState.AUDIO) {
			// The OTA controller is told only on the first stop (audioStopping false) and only
			// when OTA is enabled. Any Throwable is swallowed so the stop still completes.
			if (!audioStopping && BaseController.otaEnabled) {
				try {
					BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
				} catch (Throwable t) {}
			}
			if (bbDeviceMode) {
				device.stopAudio();
				clearMode();
			} else {
				ensureHeadsetReceiver();
				audioPlayer.stop();
				audioRecorder.stop();
				// Skipped while a stop is already pending, so endAudio is not called twice for one
				// exchange.
				if (Config.deviceBusy && !audioStopPending) {
					Config.endAudio();
				}
				// While a stop is in progress the mode stays AUDIO and is not cleared here.
				if (!audioStopping) {
					clearMode();
				}
			}
		} else {
			onError(BaseController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	void startAudio() {
		if (getCurrentMode() == ConnectionState.NONE) {
			// Mode is set before starting so a second start is rejected. If the recorder fails to
			// start, the player is stopped and the mode is rolled back to NONE.
			setCurrentMode(ConnectionState.AUDIO);
			if (bbDeviceMode) {
				device.startAudio();
			} else {
				ensureHeadsetReceiver();
				audioPlayer.resume();
				try {
					audioRecorder.start();
				} catch (Exception e) {
					audioPlayer.stop();
					clearMode();
					onError(BaseController.ErrorCode.FAIL_TO_START_AUDIO, "");
				}
				adjustVolume();
			}
		} else {
			onError(BaseController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Always uses the local audio path, whatever bbDeviceMode is.
	 */
	void startAudioWithData(byte[] data) {
		if (getCurrentMode() == ConnectionState.NONE) {
			setCurrentMode(ConnectionState.AUDIO);
			ensureHeadsetReceiver();
			audioPlayer.resume();
			try {
				audioRecorder.start();
			} catch (Exception e) {
				audioPlayer.stop();
				clearMode();
				onError(BaseController.ErrorCode.FAIL_TO_START_AUDIO, "");
			}
			setDeviceData(data);
		} else {
			onError(BaseController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	void deleteDeviceController() {
		log("[deleteBBDeviceController]");
		// No-op when there is no device. The active audio or USB link is stopped before deletion,
		// and device is nulled so later checks see it gone.
		if (device != null) {
			log("[deleteBBDeviceController] Checkpoint 1");
			if (device.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
				log("[deleteBBDeviceController] Checkpoint 2");
				device.stopAudio();
				log("[deleteBBDeviceController] Checkpoint 3");
			} else if (device.getConnectionMode() == BBDeviceController.ConnectionMode.USB) {
				log("[deleteBBDeviceController] Checkpoint 4");
				device.stopUsb();
				log("[deleteBBDeviceController] Checkpoint 5");
			}
			log("[deleteBBDeviceController] deleteBBDeviceController");
			device.deleteBBDeviceController();
			device = null;
		}
		log("[deleteBBDeviceController] End");
	}

	void suspend() {
		if (!bbDeviceMode) {
			ensureHeadsetReceiver();
		}
		cancelled = true;
		audioPlayer.clearCurrent();
	}

	void setHeadsetAudio(boolean enabled) {
		ensureHeadsetReceiver();
		// Volume is adjusted only on a false-to-true change, and only while a headset with a
		// microphone is known to be plugged.
		if (audioModeEnabled != enabled && enabled && headsetReceiver.headsetPlugSeen
				&& headsetReceiver.headsetConnected) {
			adjustVolume();
		}
		audioModeEnabled = enabled;
	}

	boolean isHeadsetAudio() {
		ensureHeadsetReceiver();
		return audioModeEnabled;
	}

	void close() {
		if (bbDeviceMode) {
			try {
				device.deleteBBDeviceController();
				device = null;
			} catch (Exception e) {
				// Any failure while deleting is rethrown as IllegalStateException, and
				// bbDeviceMode then stays true.
				throw new IllegalStateException("EmvSwipeController has been deleted already");
			}
			bbDeviceMode = false;
		} else {
			ensureHeadsetReceiver();
		}
		
		// Runs in both modes and also unregisters the headset receiver.
		audioPlayer.stop();
		audioRecorder.stop();
		unregisterHeadsetReceiver();
		if (Config.deviceBusy && !audioStopPending) {
			Config.endAudio();
		}
	}
	
	static Hashtable<String, String> decodeTlv(String str) {
		return TlvParser.parse(str);
	}

	private void log(String msg) {
	}
	
	void logMessage(final String msg) {
	}
	
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		private ControllerListener controller;
		private boolean headsetConnected = false;	
		private boolean headsetPlugSeen = false;
		
		private HeadsetPlugReceiver(ControllerListener controller) {
			this.controller = controller;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			log("[HeadsetPlugReceiver][onReceive] context : " + context + ", intent : " + intent);
			// Events are ignored in any mode other than AUDIO or NONE.
			if (controller.getCurrentMode() != ConnectionState.AUDIO
					&& controller.getCurrentMode() != ConnectionState.NONE) {
				return;
			}
			if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
				headsetPlugSeen = true;
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				// Both extras must be nonzero: a plug without a microphone counts as unplugged,
				// and a missing extra reads as 0.
				headsetConnected = (state != 0 && microphone != 0);

				final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (headsetConnected) {
					updateSettings(false);
					if (audioModeEnabled) {
						controller.onDevicePlugged();
					}
					
					// Restart recording on these models when a headset is plugged in
					if ((Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID2") 
							|| Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB612")
							|| Build.MODEL.equalsIgnoreCase("ME525+")) 
							&& audioRecorder.isRunning()) {
						// Blocks the thread delivering the broadcast for 200 ms; a failed restart
						// is ignored.
						audioRecorder.stop();
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							audioRecorder.start();
						} catch (Exception e) {}
					}
					
					if (audioModeEnabled || (controller.getCurrentMode() == ConnectionState.AUDIO)) {
						adjustVolume();
					}
				} else {
					if (audioModeEnabled) {
						controller.onDeviceUnplugged();
					}
					
					// bbDeviceMode is cleared first, so the startAudio below takes the local audio
					// path. Local audio is restarted only when the removed controller was using
					// audio, not USB.
					if (bbDeviceMode) {
						BBDeviceController.ConnectionMode deviceType = device.getConnectionMode();
						bbDeviceMode = false;
						device.stopAudio();
						device.deleteBBDeviceController();
						device = null;
						if (deviceType == BBDeviceController.ConnectionMode.AUDIO) {
							clearMode();
							startAudio();
						}
					}
					// Cleared so a later check of cardState reads as no device.
					cardState = null;
					suspend();
					
					if (audioModeEnabled && (controller.getCurrentMode() == ConnectionState.AUDIO)) {
						// On unplug the music stream is muted: after 300 ms on another thread when
						// the delay is enabled, otherwise at once. One model is set to maximum
						// instead.
						if (Config.volumeDelayEnabled) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
									log("[onReceive] setStreamVolume : 0 (1)");
									FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: 0 (1)");
								}
							}).start();
						} else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
							log("[onReceive] setStreamVolume (Max vol) : " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + " (2)");
						} else {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
							log("[onReceive] setStreamVolume : 0 (3)");
							FileLogger.logToBbDeviceFile("[BBDeviceController] [Audio] setStreamVolume: 0 (3)");
						}
					}
					
					// Ends any exchange still running when the device is removed.
					if (Config.deviceBusy) {
						Config.endAudio();
					}
				}
			}
		}

		private boolean isHeadsetPlugged() {
			return headsetConnected;
		}
	}
}
