/*
 * Callback that receives connection failures as a text message; it extends Serializable, so
 * handlers can be serialized.
 */
package com.prirerio.android.sdk.companion;

import java.io.Serializable;

public interface ICLBluetoothSupportHandler extends Serializable {
    void onConnectionError(String errorMessage);
}
