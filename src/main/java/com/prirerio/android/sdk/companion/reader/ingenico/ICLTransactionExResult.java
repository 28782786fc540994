package com.prirerio.android.sdk.companion.reader.ingenico;

/**
 * Results of a TransactionEx call on the terminal, by the request code it was sent with.
 */
public interface ICLTransactionExResult {
	/** the terminal answered a card request; the answer as a lower-case hex string */
	void onTransactionExSucceed(String readerResponse, int requestCode);

	/** the terminal could not be reached or gave no answer */
	void onTransactionExFailed();

	/** the terminal answered the display of the transaction result */
	void onTransactionDisplayTransactionResult(String readerData);

	/** the terminal answered the remove card request */
	void onTransactionRemoveCard(String readerData);
}
