package com.prirerio.android.sdk.companion.reader.ingenico;

/**
 * Receives the state the PCL service broadcasts for the terminal link ("CONNECTED" or "DISCONNECTED").
 */
public interface CLCommonActivityInterface {
	void onStateChanged(String state);
}
