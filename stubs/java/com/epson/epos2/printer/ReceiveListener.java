// A stand-in for the vendor's Epson ePOS2 SDK interface com.epson.epos2.printer.ReceiveListener, which can't be had here.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId);
}
