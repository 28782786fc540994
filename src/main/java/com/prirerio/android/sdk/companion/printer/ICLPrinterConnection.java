package com.prirerio.android.sdk.companion.printer;

/**
 * Callbacks from a printer controller back to the code that started the connection.
 */
public interface ICLPrinterConnection {
    void onPrinterConnected(CLPrinterCompanion companion);
    void onPrinterConnecting(CLPrinterCompanion companion);
    void onPrinterDisconnected(CLPrinterCompanion companion, boolean isManualClose);
    void onPrintingOnProgress();
    void onPrintingFinished();
    void onPrintingFailed();
    void onPaperEmpty();
    void onOverHeat();
    void onBatteryLow();
    void onConnectionError(String error);
}
