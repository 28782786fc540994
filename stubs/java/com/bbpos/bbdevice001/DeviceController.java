// A stand-in for the vendor's BBPOS device SDK class com.bbpos.bbdevice001.DeviceController, which can't be had here.
package com.bbpos.bbdevice001;

public class DeviceController {
    public enum VasTerminalMode {
    }
}
