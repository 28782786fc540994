package com.bbpos.audiocomm;

import com.bbpos.bbdevice001.BbDeviceController;

/**
 * Told by the vendor device once it has started; startDevice waits for ready.
 */
final class InitCallback implements BbDeviceController.InitListener {
    private final ControllerListener controller;
    volatile boolean ready = false;

    InitCallback(ControllerListener controller) {
        this.controller = controller;
    }

    @Override
    public void onReady() {
        controller.setCurrentMode(BaseController.ConnectionState.AUDIO);
        ready = true;
    }
}
