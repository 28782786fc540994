/*
 * Decodes response frames from a printing device and passes their fields to the controller.
 * handleResponse picks a decoder by command code. Each decoder reads a header byte, then a
 * parameter block whose first byte flags which fields follow, then the flagged fields in a fixed
 * order. Before notifying the controller, storeResponse records the last command code and data and
 * sends an acknowledgement if the header asked for one. Any exception during decoding is printed
 * and answered with controller.sendAltCommand for that command.
 */
package com.bbpos.simplyprint;

import java.util.Hashtable;

/**
 * This class parses response packets received from the device.
 */

class PacketSender {
    /**
     * Set once by the constructor; it receives every decoded result and sends the acks and
     * alternate commands.
     */
    private SimplyPrintController controller = null;
    protected static final byte[] SIGNATURE = {(byte)0xc4, (byte)0x1d, (byte)0x45, (byte)0x71 };

    /**
     * Code of the last response passed to storeResponse; it is 0 before any response and after
     * reset.
     */
    private byte commandCode = 0;
    private byte[] payload = null;

    protected PacketSender(SimplyPrintController controller) {
        this.controller = controller;
    }

    /**
     * Synchronized, so only one frame is decoded at a time. Every branch shares one header rule: a
     * nonzero high nibble asks for an ack, and the low nibble is the count of parameter bytes,
     * from 0 to 15. With header 0x83, an ack is sent, three parameter bytes are copied, and field
     * data starts at index 4. Command codes not listed here are ignored and get no ack.
     */
    protected synchronized void handleResponse(DataCommand dataCommand) {
        byte command = dataCommand.getCode();
        boolean sendAck = false;
        try {
            byte[] data = dataCommand.getData();
            if (command == 9) { // device info
                String productID = "";
                String firmwareVersion = "";
                String bootloaderVersion = "";
                String hardwareVersion = "";
                String isUsbConnected = "";
                String isCharging = "";
                String batteryLevel = "";

                int offset = 0;
                sendAck = (data[offset]&0xF0) != 0;
                int dataLen = data[offset]&0xF;

                offset++;
                byte[] params = new byte[dataLen];
                // This throws if data is shorter than 1 + dataLen. The catch then requests the
                // alternate command, and no ack is sent.
                System.arraycopy(data, offset, params, 0, params.length);

                offset += dataLen;
                // params[0] is a bitmask of the fields present, checked from bit 0x80 downward.
                // Each present field moves offset past itself, so absent fields take no bytes and
                // keep their empty-string value.
                if (params.length >= 1 && (params[0]&0x80) != 0) {
                    // This gives "true" only when the byte is exactly 0x01; any other byte gives
                    // "false".
                    isUsbConnected += ""+(data[offset] == 0x01);
                    offset++;
                }
                if (params.length >= 1 && (params[0]&0x40) != 0) {
                    isCharging += ""+(data[offset] == 0x01);
                    offset++;
                }
                if (params.length >= 1 && (params[0]&0x20) != 0) {
                    byte[] tmp = new byte[2];
                    System.arraycopy(data, offset, tmp, 0, tmp.length);
                    // The two bytes are parsed as a base-16 number from their hex text and scaled
                    // by fixed factors. The result is rounded to a whole number and then divided
                    // by 1000, so it keeps at most three decimals.
                    batteryLevel += Math.round((Integer.parseInt(ControllerRef.toHex(tmp), 16) / 47.0 * 69.0/5.0 * 3.3 / 4.096)) / 1000.0;
                    offset += 2;
                }
                if (params.length >= 1 && (params[0]&0x10) != 0) {
                    // Length-prefixed text: one length byte, then that many bytes decoded with the
                    // platform default charset. The length byte is signed, so a value of 0x80 or
                    // above becomes negative and the array creation throws into the catch.
                    int dataFieldLen = data[offset];
                    offset++;
                    byte[] tmp = new byte[dataFieldLen];
                    System.arraycopy(data, offset, tmp, 0, tmp.length);
                    bootloaderVersion = new String(tmp);
                    offset += dataFieldLen;
                }
                if (params.length >= 1 && (params[0]&0x08) != 0) {
                    int dataFieldLen = data[offset];
                    offset++;
                    byte[] tmp = new byte[dataFieldLen];
                    System.arraycopy(data, offset, tmp, 0, tmp.length);
                    firmwareVersion = new String(tmp);
                    offset += dataFieldLen;
                }
                if (params.length >= 1 && (params[0]&0x04) != 0) {
                    int dataFieldLen = data[offset];
                    offset++;
                    byte[] tmp = new byte[dataFieldLen];
                    System.arraycopy(data, offset, tmp, 0, tmp.length);
                    hardwareVersion = new String(tmp);
                    offset += dataFieldLen;
                }
                if (params.length >= 1 && (params[0]&0x02) != 0) {
                    // This is the last field, so offset is not advanced; the product ID bytes are
                    // returned as hex text.
                    int dataFieldLen = data[offset];
                    byte[] tmp = new byte[dataFieldLen];
                    System.arraycopy(data, offset+1, tmp, 0, tmp.length);
                    productID = ControllerRef.toHex(tmp);
                }

                // All seven keys are always present, and a value is an empty string when its field
                // was absent. The ack goes out before the controller receives the map.
                Hashtable<String, String> decodeData = new Hashtable<String, String>();
                decodeData.put("productID", productID);
                decodeData.put("firmwareVersion", firmwareVersion);
                decodeData.put("bootloaderVersion", bootloaderVersion);
                decodeData.put("hardwareVersion", hardwareVersion);
                decodeData.put("isUsbConnected", isUsbConnected+"");
                decodeData.put("isCharging", isCharging+"");
                decodeData.put("batteryLevel", batteryLevel+"");

                storeResponse(dataCommand, sendAck);
                controller.onReturnDeviceInfo2(decodeData);
            }
            else if (command == 95) { // print result
                // Each of these stays -1 when its flag bit is clear.
                int expectedCount = -1;
                int receivedCount = -1;
                int status = -1;
                int offset = 0;
                sendAck = (data[offset]&0xF0) != 0;
                int dataLen = data[offset]&0xF;

                offset++;
                byte[] params = new byte[dataLen];
                System.arraycopy(data, offset, params, 0, params.length);

                offset += dataLen;
                if (params.length >= 1 && (params[0]&0x80) != 0) {
                    // The counts are read unsigned, from 0 to 255, while status is read as a
                    // signed byte.
                    expectedCount = data[offset]&0xFF;
                    offset++;
                }
                if (params.length >= 1 && (params[0]&0x40) != 0) {
                    receivedCount = data[offset]&0xFF;
                    offset++;
                }
                if (params.length >= 1 && (params[0]&0x20) != 0) {
                    status = data[offset];
                }

                storeResponse(dataCommand, sendAck);
                // Only status 0 to 3 produces a result; a missing status (-1) or any other value
                // sets nothing. With status 0, expected 10 and received 8 calls resendPrintData,
                // while 10 and 10 reports SUCCESS. If both count bits are clear, both counts stay
                // -1, compare equal and give SUCCESS.
                if (status == 0) {
                    if (expectedCount != receivedCount) {
                        controller.resendPrintData();
                    }
                    else { // print succeeds
                        controller.setPrinterResult(SimplyPrintController.PrinterResult.SUCCESS);
                    }
                }
                else if (status == 1) {
                    controller.setPrinterResult(SimplyPrintController.PrinterResult.NO_PAPER_OR_COVER_OPENED);
                }
                else if (status == 2) {
                    controller.setPrinterResult(SimplyPrintController.PrinterResult.WRONG_CMD);
                }
                else if (status == 3) {
                    controller.setPrinterResult(SimplyPrintController.PrinterResult.OVERHEAT);
                }
            }
            else if (command == 89) {
                int chunkNum = -1;
                boolean haveMorePacket = false;

                int offset = 0;
                sendAck = (data[offset]&0xF0) != 0;
                int dataLen = data[offset]&0xF;

                offset++;
                byte[] params = new byte[dataLen];
                System.arraycopy(data, offset, params, 0, params.length);

                offset += dataLen;
                if (params.length >= 1 && (params[0]&0x80) != 0) {
                    chunkNum = data[offset]&0xFF;
                    offset++;
                }
                // This byte is read at the current offset, which is the first field byte when the
                // chunk number is absent.
                if (params.length >= 1 && (params[0]&0x40) != 0 && data[offset] != 0) {
                    haveMorePacket = true;
                }

                // Without a chunk number, no ack is sent and the alternate command is requested
                // instead. Otherwise the controller gets the chunk number minus one: a chunk byte
                // of 0x05 passes 4, and 0x00 passes -1.
                if (chunkNum >= 0) {
                    storeResponse(dataCommand, sendAck);
                    controller.flushPendingData(chunkNum-1, haveMorePacket);
                }
                else {
                    controller.sendAltCommand(command);
                }
            }
            else if (command == 91) {
                int offset = 0;
                sendAck = (data[offset]&0xF0) != 0;
                int dataLen = data[offset]&0xF;

                offset++;
                byte[] params = new byte[dataLen];
                System.arraycopy(data, offset, params, 0, params.length);

                // The parameter bytes are copied, but the outcome depends only on the header. The
                // controller is notified with no data.
                storeResponse(dataCommand, sendAck);
                controller.onReturnPrintResult2();
            }
            else if (command == 99) {
                boolean isSetDarknessSuccess = false;
                int offset = 0;
                sendAck = (data[offset]&0xF0) != 0;
                int dataLen = data[offset]&0xF;

                offset++;
                byte[] params = new byte[dataLen];
                System.arraycopy(data, offset, params, 0, params.length);

                offset += dataLen;
                // Success needs both the flag bit and a result byte of 0. Any other byte, or a
                // clear flag, reports false.
                if (params.length >= 1 && (params[0]&0x80) != 0 && data[offset] == 0) {
                    isSetDarknessSuccess = true;
                }

                storeResponse(dataCommand, sendAck);
                controller.onReturnSetDarknessResult2(isSetDarknessSuccess);
            }
            else if (command == 101) {
                int darkness = -1;

                int offset = 0;
                sendAck = (data[offset]&0xF0) != 0;
                int dataLen = data[offset]&0xF;

                offset++;
                byte[] params = new byte[dataLen];
                System.arraycopy(data, offset, params, 0, params.length);

                offset += dataLen;
                // Darkness is read unsigned, from 0 to 255, and the controller receives -1 when
                // the flag bit is clear.
                if (params.length >= 1 && (params[0]&0x80) != 0) {
                    darkness = data[offset]&0xFF;
                }

                storeResponse(dataCommand, sendAck);
                controller.onReturnGetDarknessResult2(darkness);
            }
        }
        catch (Exception e) {
            // This covers data too short for the lengths it announces. storeResponse may not have
            // run by this point, so such a frame can go unacknowledged.
            e.printStackTrace();
            controller.sendAltCommand(command);
        }
    }

    /**
     * After this, getCommandCode returns 0 until the next decoded response.
     */
    protected void reset() {
        commandCode = 0;
        payload = null;
    }

    protected byte getCommandCode() {
        return commandCode;
    }

    /**
     * Every decoding branch calls this once its fields are parsed. The ack sent through
     * sendSimpleCommand carries the response's own code.
     */
    private void storeResponse(DataCommand dataCommand, boolean sendAck) {
        commandCode = dataCommand.getCode();
        payload = dataCommand.getData();
        if (sendAck) {
            controller.sendSimpleCommand(commandCode);
        }
    }

}
