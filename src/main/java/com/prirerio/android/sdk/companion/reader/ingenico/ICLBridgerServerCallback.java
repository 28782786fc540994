package com.prirerio.android.sdk.companion.reader.ingenico;

/**
 * Events of the local bridge server between the SDK and the terminal, delivered on the main thread.
 */
public interface ICLBridgerServerCallback {
	/** the terminal's bridge is connected: the card request can be sent */
	void onClientIsReady();

	/** data from the terminal, as a hex string */
	void onClientReceive(String readerData);

	/** the terminal closed its end of the bridge */
	void onClientReadyTobeClosed();

	/** the bridge server has shut down */
	void onBridgeServerClosed();

	/** an issuer script could not be written to the terminal */
	void onWriteError();
}
