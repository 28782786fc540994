/*
 * Callbacks through which a reader reports connection state and serial-number results. The handler
 * passes this listener to the controller's registerReceiver, and calls onNoReaderPaired itself
 * when a companion has no device type.
 */
package com.prirerio.android.sdk.companion.reader;

import com.prirerio.android.sdk.companion.ICLBluetoothSupportHandler;

public interface ICLReaderConnection extends ICLBluetoothSupportHandler {
    void onReaderConnected(CLReaderCompanion companion);
    void onNoReaderPaired(CLReaderCompanion companion);
    void onReaderConnecting(CLReaderCompanion companion);
    void onReaderDisconnected(CLReaderCompanion companion, boolean isReadyForPayment);
    void onGetSerialNumberSucceeded(String serialNumber);
    void onGetSerialNumberFailed(String serialNumber);
}
