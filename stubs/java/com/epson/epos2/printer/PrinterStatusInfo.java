// A stand-in for the vendor's Epson ePOS2 SDK class com.epson.epos2.printer.PrinterStatusInfo, which can't be had here.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    int connection = Printer.FALSE;
    int online = Printer.FALSE;
    private int coverOpen = Printer.FALSE;
    private int paper = Printer.PAPER_OK;
    private int paperFeed = Printer.FALSE;
    private int panelSwitch = Printer.SWITCH_OFF;
    private int errorStatus = Printer.NO_ERR;
    private int autoRecoverError = Printer.NO_ERR;
    private int batteryLevel = Printer.UNKNOWN;

    public int getConnection() { return connection; }
    public int getOnline() { return online; }
    public int getCoverOpen() { return coverOpen; }
    public int getPaper() { return paper; }
    public int getPaperFeed() { return paperFeed; }
    public int getPanelSwitch() { return panelSwitch; }
    public int getErrorStatus() { return errorStatus; }
    public int getAutoRecoverError() { return autoRecoverError; }
    public int getBatteryLevel() { return batteryLevel; }
}
