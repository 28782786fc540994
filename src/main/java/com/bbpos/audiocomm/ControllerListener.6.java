package com.bbpos.audiocomm;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Holds static transaction state that is shared by every call. The amount, cashback, currency and
 * transaction type are set by startEmv and consumed on a worker thread. Once consumed they are
 * reset to "0", "0", "" and null, so a later call that omits them does not send them again.
 */
final class ControllerListener {
    static com.bbpos.bbdevice.DeviceController device;
    private static ResponseParser session;
    private static HeadsetPlugReceiver headsetReceiver;
    /**
     * Compared against fixed byte thresholds in startEmv to choose the audio command layout.
     */
    static byte[] cardState = null;
    /**
     * When true, requests are handed to the DeviceController as a Hashtable. When false, a raw
     * command frame is built and sent over the audio link.
     */
    static boolean bbDeviceMode = false;
    private static boolean amountRequested;
    private static String amountText = "0";
    private static String cashbackAmount = "0";
    private static String currencyCode = "";
    private static BaseController.TransactionType2 transactionType = null;
    /**
     * Receives the terminal-time bytes in the layouts that do not carry them in the first command.
     */
    private static byte[] pendingData2 = null;
    static boolean initialized = false;

    /**
     * Validates everything on the caller's thread and reports any problem through onError before a
     * worker thread is started. The first failing check wins, and nothing is sent to the device in
     * that case.
     */
    void startEmv(Hashtable<String, Object> startEmvInputParameter) {
        if (getCurrentMode() == BaseController.ConnectionState.NONE) {
            onError(BaseController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        String terminalTime = CapkValidator.toTerminalTime(startEmvInputParameter.get("terminalTime"));

        String checkCardTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("checkCardTimeout"));
        String setAmountTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("setAmountTimeout"));
        String selectApplicationTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("selectApplicationTimeout"));
        String finalConfirmTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("finalConfirmTimeout"));
        String onlineProcessTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("onlineProcessTimeout"));
        String pinEntryTimeout = CapkValidator.toStringValue(startEmvInputParameter.get("pinEntryTimeout"));
        String orderIdString = CapkValidator.toStringValue(startEmvInputParameter.get("orderID"));
        String randomNumberString = CapkValidator.toStringValue(startEmvInputParameter.get("randomNumber"));

        try {
            // The amount section is parsed only when all four keys are present. Otherwise the
            // static amount fields keep whatever values they already hold.
            if (startEmvInputParameter.containsKey("amount")
                    && startEmvInputParameter.containsKey("cashbackAmount")
                    && startEmvInputParameter.containsKey("currencyCode")
                    && startEmvInputParameter.containsKey("transactionType")) {
                amountText = CapkValidator.toAmountString(startEmvInputParameter.get("amount"));
                cashbackAmount = CapkValidator.toAmountString(startEmvInputParameter.get("cashbackAmount"));
                currencyCode = CapkValidator.toStringValue(startEmvInputParameter.get("currencyCode"));
                transactionType = CapkValidator.toTransactionType(startEmvInputParameter.get("transactionType"));
                Object currencyExponentObject = startEmvInputParameter.get("currencyExponent");
                int currencyExponentInteger = 0;

                if (amountText == null || amountText.equals("")) {
                    amountText = "0";
                }
                if (cashbackAmount == null || cashbackAmount.equals("")) {
                    cashbackAmount = "0";
                }
                // Accepts a comma as the decimal separator, e.g. "12,50" becomes "12.50" before
                // the format check.
                amountText = amountText.replaceAll(",", ".");
                cashbackAmount = cashbackAmount.replaceAll(",", ".");

                // Left-pads the code so it decodes to exactly two bytes, e.g. "5" becomes "0005".
                // Longer codes are not trimmed: six hex digits decode to three bytes and are
                // rejected below.
                while (currencyCode.length() < 4) {
                    currencyCode = "0" + currencyCode;
                }
                try {
                    // Any exception while decoding is reported the same way as a wrong length.
                    if (ByteUtil.hexToBytes(currencyCode).length != 2) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                if (transactionType == null) {
                    onError(BaseController.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // Outside device mode the exponent always comes from the lookup table and any
                // caller-supplied currencyExponent is ignored. In device mode the caller's value,
                // given as a String or an Integer, takes precedence over the table.
                if (bbDeviceMode == false) {
                    if (!CapkValidator.currencyExponents.containsKey(currencyCode)) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid currencyCode");
                        return;
                    }
                    currencyExponentInteger = CapkValidator.currencyExponents.get(currencyCode);
                } else {
                    if (currencyExponentObject == null) {
                        if (!CapkValidator.currencyExponents.containsKey(currencyCode)) {
                            onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid currencyCode");
                            return;
                        }
                        currencyExponentInteger = CapkValidator.currencyExponents.get(currencyCode);
                    } else {
                        try {
                            if (currencyExponentObject instanceof String) {
                                currencyExponentInteger = Integer.parseInt((String) currencyExponentObject);
                            } else if (currencyExponentObject instanceof Integer) {
                                currencyExponentInteger = (Integer) currencyExponentObject;
                            } else {
                                onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                                return;
                            }

                            // Only exponents 0 to 3 are accepted; this also keeps the pattern
                            // below at no more than 12 digits.
                            if (currencyExponentInteger < 0 || currencyExponentInteger > 3) {
                                onError(BaseController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                                return;
                            }
                        } catch (Exception e) {
                            onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                            return;
                        }
                    }
                }

                // Allows at most 12 digits in total, with up to `exponent` of them after the
                // point. With exponent 2 the pattern is \d{1,10}(\.\d{1,2})?, so "1234567890.99"
                // matches but "1.234" and ".5" do not. With exponent 0, no decimal point is
                // allowed at all.
                String pattern = "";
                if (currencyExponentInteger > 0) {
                    pattern = "\\d{1," + (12 - currencyExponentInteger) + "}(\\.\\d{1," + currencyExponentInteger + "})?";
                } else {
                    pattern = "\\d{1,12}";
                }

                if (!Pattern.matches(pattern, amountText)) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
                // Parsing happens only after the pattern check, so the value is well-formed. The
                // double is used only for the sign checks below.
                double amountDoubleValue = Double.parseDouble(amountText);

                if (!Pattern.matches(pattern, cashbackAmount)) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
                double cashbackAmountDoubleValue = Double.parseDouble(cashbackAmount);

                // For these types the amount must be positive and cashback must be zero. CASHBACK
                // needs both to be positive. Other types get no amount check.
                if ((transactionType == BaseController.TransactionType2.GOODS)
                        || (transactionType == BaseController.TransactionType2.SERVICES)
                        || (transactionType == BaseController.TransactionType2.TRANSFER)
                        || (transactionType == BaseController.TransactionType2.PAYMENT)
                        || (transactionType == BaseController.TransactionType2.REFUND)
                        || (transactionType == BaseController.TransactionType2.CASH)) {
                    if (amountDoubleValue <= 0) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "");
                        return;
                    } else if (cashbackAmountDoubleValue > 0) {
                        onError(BaseController.ErrorCode.CASHBACK_NOT_SUPPORTED, "");
                        return;
                    }
                } else if (transactionType == BaseController.TransactionType2.CASHBACK) {
                    if (amountDoubleValue <= 0 || cashbackAmountDoubleValue <= 0) {
                        onError(BaseController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // An unexpected exception clears the amount fields to empty values rather than the "0"
            // defaults used elsewhere.
            amountText = "";
            cashbackAmount = "";
            currencyCode = "";
            transactionType = null;
            onError(BaseController.ErrorCode.INPUT_INVALID, "");
            return;
        }

        final BaseController.EmvOption emvOption;
        // An absent value, "" and "START" all mean START. String matching is case-sensitive, and
        // any other type is rejected.
        if (startEmvInputParameter.get("emvOption") == null) {
            emvOption = BaseController.EmvOption.START;
        } else if (startEmvInputParameter.get("emvOption") instanceof BaseController.EmvOption) {
            emvOption = (BaseController.EmvOption) startEmvInputParameter.get("emvOption");
        } else if (startEmvInputParameter.get("emvOption") instanceof String) {
            if (startEmvInputParameter.get("emvOption").equals("") || startEmvInputParameter.get("emvOption").equals("START")) {
                emvOption = BaseController.EmvOption.START;
            } else if (startEmvInputParameter.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                emvOption = BaseController.EmvOption.START_WITH_FORCE_ONLINE;
            } else {
                onError(BaseController.ErrorCode.INPUT_INVALID, "");
                return;
            }
        } else {
            onError(BaseController.ErrorCode.INPUT_INVALID, "");
            return;
        }

        final BaseController.CheckCardMode checkCardMode;
        // An absent key defaults to INSERT, but an empty string gives null rather than INSERT.
        if (startEmvInputParameter.get("checkCardMode") == null) {
            checkCardMode = BaseController.CheckCardMode.INSERT;
        } else if (startEmvInputParameter.get("checkCardMode") instanceof BaseController.CheckCardMode) {
            checkCardMode = (BaseController.CheckCardMode) startEmvInputParameter.get("checkCardMode");
        } else if (startEmvInputParameter.get("checkCardMode") instanceof String) {
            if (startEmvInputParameter.get("checkCardMode").equals("SWIPE")) {
                checkCardMode = BaseController.CheckCardMode.SWIPE;
            } else if (startEmvInputParameter.get("checkCardMode").equals("INSERT")) {
                checkCardMode = BaseController.CheckCardMode.INSERT;
            } else if (startEmvInputParameter.get("checkCardMode").equals("TAP")) {
                checkCardMode = BaseController.CheckCardMode.TAP;
            } else if (startEmvInputParameter.get("checkCardMode").equals("SWIPE_OR_INSERT")) {
                checkCardMode = BaseController.CheckCardMode.SWIPE_OR_INSERT;
            } else if (startEmvInputParameter.get("checkCardMode").equals("SWIPE_OR_TAP")) {
                checkCardMode = BaseController.CheckCardMode.SWIPE_OR_TAP;
            } else if (startEmvInputParameter.get("checkCardMode").equals("INSERT_OR_TAP")) {
                checkCardMode = BaseController.CheckCardMode.INSERT_OR_TAP;
            } else if (startEmvInputParameter.get("checkCardMode").equals("SWIPE_OR_INSERT_OR_TAP")) {
                checkCardMode = BaseController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
            } else if (startEmvInputParameter.get("checkCardMode").equals("MANUAL_PAN_ENTRY")) {
                checkCardMode = BaseController.CheckCardMode.MANUAL_PAN_ENTRY;
            } else if (startEmvInputParameter.get("checkCardMode").equals("QR_CODE")) {
                checkCardMode = BaseController.CheckCardMode.QR_CODE;
            } else if(startEmvInputParameter.get("checkCardMode").equals("")) {
                checkCardMode = null;
            } else {
                onError(BaseController.ErrorCode.INPUT_INVALID, "");
                return;
            }
        } else {
            onError(BaseController.ErrorCode.INPUT_INVALID, "");
            return;
        }

        final Object enableDisplayTextObject = startEmvInputParameter.get("enableDisplayText");

        // The headset and busy checks apply only to audio mode. They run after input parsing, so
        // malformed input is reported before a missing device.
        if (bbDeviceMode == false) {
            ensureHeadsetReceiver();

            if (headsetReceiver.isHeadsetPlugged() == false) {
                onNoDeviceDetected();
                return;
            }

            if (Config.deviceBusy == true) {
                onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                return;
            }
        }

        // When given, terminalTime must be exactly 12 characters, which become 6 bytes below.
        if (terminalTime != null && terminalTime.length() != 12) {
            onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
            return;
        }

        final int checkCardTimeoutValue;
        final int setAmountTimeoutValue;
        final int selectAppTimeoutValue;
        final int finalConfirmTimeoutValue;
        final int onlineTimeoutValue;
        // If any timeout is supplied, all six are resolved, and missing or empty ones take the
        // defaults 60, 30, 10, 10, 15 and 60. If none is supplied, the five frame timeouts stay at
        // -1 and the timeout block is left out of the audio frame. A lone pinEntryTimeout still
        // triggers the defaults for the others.
        if (checkCardTimeout != null || setAmountTimeout != null || selectApplicationTimeout != null || onlineProcessTimeout != null || finalConfirmTimeout != null || pinEntryTimeout != null) {
            if (checkCardTimeout != null && !checkCardTimeout.equalsIgnoreCase("")) {
                try {
                    checkCardTimeoutValue = Integer.parseInt(checkCardTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                checkCardTimeoutValue = 60;
            }
            if (setAmountTimeout != null && !setAmountTimeout.equalsIgnoreCase("")) {
                try {
                    setAmountTimeoutValue = Integer.parseInt(setAmountTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                setAmountTimeoutValue = 30;
            }
            if (selectApplicationTimeout != null && !selectApplicationTimeout.equalsIgnoreCase("")) {
                try {
                    selectAppTimeoutValue = Integer.parseInt(selectApplicationTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                selectAppTimeoutValue = 10;
            }
            if (finalConfirmTimeout != null && !finalConfirmTimeout.equalsIgnoreCase("")) {
                try {
                    finalConfirmTimeoutValue = Integer.parseInt(finalConfirmTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                finalConfirmTimeoutValue = 10;
            }
            if (onlineProcessTimeout != null && !onlineProcessTimeout.equalsIgnoreCase("")) {
                try {
                    onlineTimeoutValue = Integer.parseInt(onlineProcessTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                onlineTimeoutValue = 15;
            }
            int pinEntryTimeoutValue;
            if (pinEntryTimeout != null && !pinEntryTimeout.equalsIgnoreCase("")) {
                try {
                    pinEntryTimeoutValue = Integer.parseInt(pinEntryTimeout);
                } catch (Exception e) {
                    onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                    return;
                }
            } else {
                pinEntryTimeoutValue = 60;
            }

            // Each frame timeout is written as two bytes, so values must fit in 0..0xFFFF.
            if (checkCardTimeoutValue < 0 || checkCardTimeoutValue > 0xffff
                    || setAmountTimeoutValue < 0 || setAmountTimeoutValue > 0xffff
                    || selectAppTimeoutValue < 0 || selectAppTimeoutValue > 0xffff
                    || finalConfirmTimeoutValue < 0 || finalConfirmTimeoutValue > 0xffff
                    || onlineTimeoutValue < 0 || onlineTimeoutValue > 0xffff
                    || pinEntryTimeoutValue < 0 || pinEntryTimeoutValue > 0xffff) {
                onError(BaseController.ErrorCode.INPUT_OUT_OF_RANGE, "");
                return;
            }
        } else {
            checkCardTimeoutValue = -1;
            setAmountTimeoutValue = -1;
            selectAppTimeoutValue = -1;
            finalConfirmTimeoutValue = -1;
            onlineTimeoutValue = -1;
        }


        final byte[] data;
        if (terminalTime != null) {
            try {
                byte[] array;
                // Each pair of characters is parsed as a decimal number, not hex, e.g. "12"
                // becomes the byte 0x0C. A non-digit pair is reported as INPUT_INVALID_FORMAT.
                array = new byte[terminalTime.length() / 2];
                for (int i = 0; i < terminalTime.length() - 1; i += 2) {
                    array[i / 2] = (byte) (Integer.parseInt(terminalTime.substring(i, i + 2)) & 0xff);
                }
                data = array;
            } catch (Exception e) {
                onError(BaseController.ErrorCode.INPUT_INVALID_FORMAT, "");
                return;
            }
        } else {
            data = null;
        }

        // The device exchange runs off the caller's thread. The amount fields are static and are
        // read here, after startEmv has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing is sent unless the device reports ready.
                if (waitForDeviceReady() == false) {
                    return;
                }

                // Device mode passes the caller's original strings through, not the parsed
                // integers. Only keys that were supplied are added, so the controller applies its
                // own defaults for the rest.
                if (bbDeviceMode) {
                    Hashtable<String, Object> booleanOptionBitsObject = new Hashtable<String, Object>();
                    com.bbpos.bbdevice.DeviceController.EmvOption paramEmvOption = CapkValidator.toEmvOption(emvOption);
                    if (paramEmvOption != null) {
                        booleanOptionBitsObject.put("emvOption", paramEmvOption);
                    }
                    com.bbpos.bbdevice.DeviceController.CheckCardMode paramCheckCardMode = CapkValidator.toCheckCardModeValue(checkCardMode);
                    if (paramCheckCardMode != null) {
                        booleanOptionBitsObject.put("checkCardMode", paramCheckCardMode);
                    }

                    if (terminalTime != null) {
                        booleanOptionBitsObject.put("terminalTime", terminalTime);
                    }

                    if (checkCardTimeout != null) {
                        booleanOptionBitsObject.put("checkCardTimeout", checkCardTimeout);
                    }
                    if (setAmountTimeout != null) {
                        booleanOptionBitsObject.put("setAmountTimeout", setAmountTimeout);
                    }
                    if (selectApplicationTimeout != null) {
                        booleanOptionBitsObject.put("selectApplicationTimeout", selectApplicationTimeout);
                    }
                    if (finalConfirmTimeout != null) {
                        booleanOptionBitsObject.put("finalConfirmTimeout", finalConfirmTimeout);
                    }
                    if (onlineProcessTimeout != null) {
                        booleanOptionBitsObject.put("onlineProcessTimeout", onlineProcessTimeout);
                    }
                    if (pinEntryTimeout != null) {
                        booleanOptionBitsObject.put("pinEntryTimeout", pinEntryTimeout);
                    }

                    if (orderIdString != null) {
                        booleanOptionBitsObject.put("orderID", orderIdString);
                    }

                    if (randomNumberString != null) {
                        booleanOptionBitsObject.put("randomNumber", randomNumberString);
                    }
                    if (enableDisplayTextObject != null) {
                        booleanOptionBitsObject.put("enableDisplayText", enableDisplayTextObject);
                    }

                    // transactionType is non-null only if an amount section was accepted, in this
                    // call or an earlier one. Amount, cashback and currency travel only together
                    // with it.
                    if (transactionType != null) {
                        com.bbpos.bbdevice.DeviceController.TransactionType paramTransactionTypeValue = CapkValidator.toTransactionTypeValue(transactionType);
                        if (paramTransactionTypeValue == null) {
                            onError(BaseController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        booleanOptionBitsObject.put("transactionType", paramTransactionTypeValue);

                        // This is the padded four-character code, not the caller's original
                        // string.
                        booleanOptionBitsObject.put("currencyCode", currencyCode);
                        booleanOptionBitsObject.put("amount", amountText);
                        booleanOptionBitsObject.put("cashbackAmount", cashbackAmount);

                        // Clears the consumed amount so a later startEmv without amount keys does
                        // not resend it.
                        amountText = "0";
                        cashbackAmount = "0";
                        transactionType = null;
                        currencyCode = "";
                    }
                    if (startEmvInputParameter.containsKey("encOnlineMessageTags")) {
                        booleanOptionBitsObject.put("encOnlineMessageTags", startEmvInputParameter.get("encOnlineMessageTags"));
                    }
                    if (startEmvInputParameter.containsKey("encBatchDataTags")) {
                        booleanOptionBitsObject.put("encBatchDataTags", startEmvInputParameter.get("encBatchDataTags"));
                    }

                    if (startEmvInputParameter.containsKey("encReversalDataTags")) {
                        booleanOptionBitsObject.put("encReversalDataTags", startEmvInputParameter.get("encReversalDataTags"));
                    }
                    if (startEmvInputParameter.containsKey("encPinKey")) {
                        booleanOptionBitsObject.put("encPinKey", startEmvInputParameter.get("encPinKey"));
                    }
                    if (startEmvInputParameter.containsKey("encDataKey")) {
                        booleanOptionBitsObject.put("encDataKey", startEmvInputParameter.get("encDataKey"));
                    }
                    if (startEmvInputParameter.containsKey("encMacKey")) {
                        booleanOptionBitsObject.put("encMacKey", startEmvInputParameter.get("encMacKey"));
                    }
                    if (startEmvInputParameter.containsKey("data")) {
                        booleanOptionBitsObject.put("data", startEmvInputParameter.get("data"));
                    }
                    if (startEmvInputParameter.containsKey("agnosInitTransactionParameter")) {
                        booleanOptionBitsObject.put("agnosInitTransactionParameter", startEmvInputParameter.get("agnosInitTransactionParameter"));
                    }
                    if (startEmvInputParameter.containsKey("disableQuickChip")) {
                        booleanOptionBitsObject.put("disableQuickChip", startEmvInputParameter.get("disableQuickChip"));
                    }
                    if (startEmvInputParameter.containsKey("currencyExponent")) {
                        booleanOptionBitsObject.put("currencyExponent", startEmvInputParameter.get("currencyExponent"));
                    }
                    if (startEmvInputParameter.containsKey("qrCodeData")) {
                        booleanOptionBitsObject.put("qrCodeData", startEmvInputParameter.get("qrCodeData"));
                    }

                    device.startEmv(booleanOptionBitsObject);
                } else {
                    // Audio mode resets the response parser before the command is sent.
                    session.reset();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Every layout starts with the prefix and one option byte: 0x00 for START,
                    // 0x01 otherwise.
                    baos.write(Config.commandPrefix);

                    if (emvOption == BaseController.EmvOption.START) {
                        baos.write(0x00);

                    } else if (emvOption == BaseController.EmvOption.START_WITH_FORCE_ONLINE) {
                        baos.write(0x01);
                    } else {
                        baos.write(0x01);
                    }

                    boolean isSuccess = false;

                    // the command layout depends on which range cardState falls into
                    if (compareBytes(cardState, ByteUtil.hexToBytes("070963")) < 0) {
                        // Below the first threshold the command carries only the prefix and option
                        // byte. The terminal time is parked in pendingData2 instead of being sent.
                        pendingData2 = data;
                        isSuccess = sendCommand(new DataCommand((byte) 0x86, baos.toByteArray()));
                    }
                    else if (compareBytes(cardState, ByteUtil.hexToBytes("070963")) >= 0
                            && compareBytes(cardState, ByteUtil.hexToBytes("070B61")) < 0) {
                        // Without a terminal time, this range sends the short command. With one,
                        // it sends: time (6 bytes), an amount flag (0x01 followed by the amount
                        // data, or 0x00), and nothing more.
                        if (data == null) {
                            isSuccess = sendCommand(new DataCommand((byte) 0x86, baos.toByteArray()));
                        } else {
                            baos.write(data, 0, data.length);

                            if (transactionType != null) {
                                baos.write(0x01);
                                byte[] autoSetAmountBytes;
                                autoSetAmountBytes = buildAmountData();
                                baos.write(autoSetAmountBytes, 0, autoSetAmountBytes.length);

                                // The amount has been written into the frame, so the shared fields
                                // go back to defaults and amountRequested is cleared.
                                amountText = "0";
                                cashbackAmount = "0";
                                transactionType = null;
                                currencyCode = "";
                                amountRequested = false;
                            } else {
                                baos.write(0x00);
                            }

                            isSuccess = sendCommand(new DataCommand((byte) 0x87, baos.toByteArray()));
                        }
                    }
                    else if (compareBytes(cardState, ByteUtil.hexToBytes("070B61")) >= 0
                            && compareBytes(cardState, ByteUtil.hexToBytes("070B63")) < 0) {
                        if (data == null) {
                            // data is null on this branch, so any previously parked terminal time
                            // is cleared.
                            pendingData2 = data;
                            isSuccess = sendCommand(new DataCommand((byte) 0x86, baos.toByteArray()));
                        } else {
                            baos.write(data, 0, data.length);
                            if (transactionType != null) {
                                baos.write(0x01);
                                byte[] autoSetAmountBytes;
                                autoSetAmountBytes = buildAmountData();
                                baos.write(autoSetAmountBytes, 0, autoSetAmountBytes.length);

                                amountText = "0";
                                cashbackAmount = "0";
                                transactionType = null;
                                currencyCode = "";
                                amountRequested = false;
                            } else {
                                baos.write(0x00);
                            }

                            // Timeout block of 10 bytes, each value big-endian in the order
                            // set-amount, check-card, select-app, final-confirm, online. For
                            // example, 60 becomes 0x00 0x3C. The block is present only when some
                            // timeout was supplied, and the PIN entry timeout is not part of it.
                            if (setAmountTimeoutValue >= 0) {
                                baos.write((setAmountTimeoutValue >> 8) & 0xff);
                                baos.write(setAmountTimeoutValue & 0xff);
                                baos.write((checkCardTimeoutValue >> 8) & 0xff);
                                baos.write(checkCardTimeoutValue & 0xff);
                                baos.write((selectAppTimeoutValue >> 8) & 0xff);
                                baos.write(selectAppTimeoutValue & 0xff);
                                baos.write((finalConfirmTimeoutValue >> 8) & 0xff);
                                baos.write(finalConfirmTimeoutValue & 0xff);
                                baos.write((onlineTimeoutValue >> 8) & 0xff);
                                baos.write(onlineTimeoutValue & 0xff);
                            }
                            isSuccess = sendCommand(new DataCommand((byte) 0x87, baos.toByteArray()));
                        }
                    }
                    else if (compareBytes(cardState, ByteUtil.hexToBytes("070B63")) >= 0) {
                        if (data == null) {
                            pendingData2 = data;

                            // From this threshold up, the short command can also carry the timeout
                            // block, the order ID and the random number.
                            if (setAmountTimeoutValue >= 0) {
                                baos.write((setAmountTimeoutValue >> 8) & 0xff);
                                baos.write(setAmountTimeoutValue & 0xff);
                                baos.write((checkCardTimeoutValue >> 8) & 0xff);
                                baos.write(checkCardTimeoutValue & 0xff);
                                baos.write((selectAppTimeoutValue >> 8) & 0xff);
                                baos.write(selectAppTimeoutValue & 0xff);
                                baos.write((finalConfirmTimeoutValue >> 8) & 0xff);
                                baos.write(finalConfirmTimeoutValue & 0xff);
                                baos.write((onlineTimeoutValue >> 8) & 0xff);
                                baos.write(onlineTimeoutValue & 0xff);
                            }

                            // Order ID and random number are each written as a one-byte length
                            // followed by the decoded hex bytes. An absent value is written as a
                            // single 0x00 length.
                            if (orderIdString != null) {
                                if (CapkValidator.isHexString(orderIdString)) {
                                    byte[] orderIdValueBytes = ByteUtil.hexToBytes(orderIdString);
                                    baos.write(orderIdValueBytes.length);
                                    baos.write(orderIdValueBytes, 0, orderIdValueBytes.length);
                                } else {
                                    // Returning here discards the partly built frame, so nothing
                                    // is sent.
                                    onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                                    return;
                                }
                            } else {
                                baos.write(0x00);
                            }
                            if (randomNumberString != null) {
                                if (CapkValidator.isHexString(randomNumberString)) {
                                    byte[] randomNumberValueBytes = ByteUtil.hexToBytes(randomNumberString);
                                    baos.write(randomNumberValueBytes.length);
                                    baos.write(randomNumberValueBytes, 0, randomNumberValueBytes.length);
                                } else {
                                    onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                                    return;
                                }
                            } else {
                                baos.write(0x00);
                            }
                            isSuccess = sendCommand(new DataCommand((byte) 0x86, baos.toByteArray()));
                        } else {
                            // Layout: time, amount flag with optional amount data, a 0x00 byte,
                            // then optional timeouts, order ID and random number.
                            baos.write(data, 0, data.length);
                            if (transactionType != null) {
                                baos.write(0x01);
                                byte[] autoSetAmountBytes;
                                autoSetAmountBytes = buildAmountData();
                                baos.write(autoSetAmountBytes, 0, autoSetAmountBytes.length);

                                amountText = "0";
                                cashbackAmount = "0";
                                transactionType = null;
                                currencyCode = "";
                                amountRequested = false;
                            } else {
                                baos.write(0x00);
                            }

                            // This fixed 0x00 byte separates the amount section from the timeout
                            // block in this layout.
                            baos.write(0x00);

                            if (setAmountTimeoutValue >= 0) {
                                baos.write((setAmountTimeoutValue >> 8) & 0xff);
                                baos.write(setAmountTimeoutValue & 0xff);
                                baos.write((checkCardTimeoutValue >> 8) & 0xff);
                                baos.write(checkCardTimeoutValue & 0xff);
                                baos.write((selectAppTimeoutValue >> 8) & 0xff);
                                baos.write(selectAppTimeoutValue & 0xff);
                                baos.write((finalConfirmTimeoutValue >> 8) & 0xff);
                                baos.write(finalConfirmTimeoutValue & 0xff);
                                baos.write((onlineTimeoutValue >> 8) & 0xff);
                                baos.write(onlineTimeoutValue & 0xff);
                            }

                            if (orderIdString != null) {
                                if (CapkValidator.isHexString(orderIdString)) {
                                    byte[] orderIdValueBytes = ByteUtil.hexToBytes(orderIdString);
                                    baos.write(orderIdValueBytes.length);
                                    baos.write(orderIdValueBytes, 0, orderIdValueBytes.length);
                                } else {
                                    onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                                    return;
                                }
                            } else {
                                baos.write(0x00);
                            }

                            if (randomNumberString != null) {
                                if (CapkValidator.isHexString(randomNumberString)) {
                                    byte[] randomNumberValueBytes = ByteUtil.hexToBytes(randomNumberString);
                                    baos.write(randomNumberValueBytes.length);
                                    baos.write(randomNumberValueBytes, 0, randomNumberValueBytes.length);
                                } else {
                                    onError(BaseController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                                    return;
                                }
                            } else {
                                baos.write(0x00);
                            }
                            isSuccess = sendCommand(new DataCommand((byte) 0x87, baos.toByteArray()));
                        }
                    } else {
                        // Reached only when cardState falls in none of the ranges above.
                        onError(BaseController.ErrorCode.UNKNOWN, "");
                        return;
                    }
                    // A failed send is reported as DEVICE_BUSY, whatever the cause.
                    if (isSuccess == false) {
                        onError(BaseController.ErrorCode.DEVICE_BUSY, "");
                        return;
                    }
                }
            }
        }).start();
    }
}
