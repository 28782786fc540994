// A stand-in for the vendor's BBPOS OTA SDK class com.bbpos.bbdevice.ota.BBDeviceOTAController, which can't be had here.
package com.bbpos.bbdevice.ota;

import android.content.Context;

public class BBDeviceOTAController {
    private static BBDeviceOTAController instance;

    public static synchronized BBDeviceOTAController getInstance(Context context, Object listener) {
        if (instance == null) {
            instance = new BBDeviceOTAController();
        }
        return instance;
    }

    public void internalFunction1(boolean flag, String message) {
    }
}
