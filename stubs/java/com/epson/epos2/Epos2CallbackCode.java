// A stand-in for the vendor's Epson ePOS2 SDK class com.epson.epos2.Epos2CallbackCode, which can't be had here.
package com.epson.epos2;

public class Epos2CallbackCode {
    public static final int CODE_SUCCESS = 0;
}
