// A stand-in for the vendor's Epson ePOS2 SDK class com.epson.epos2.discovery.Discovery, which can't be had here.
// Nothing here searches for devices, so there is never a running discovery to stop.
package com.epson.epos2.discovery;

import com.epson.epos2.Epos2Exception;

public class Discovery {
    public static final int TYPE_ALL = 0;
    public static final int TYPE_PRINTER = 1;
    public static final int FILTER_NONE = 0;
    public static final int FILTER_NAME = 1;

    public static void stop() throws Epos2Exception {
    }
}
