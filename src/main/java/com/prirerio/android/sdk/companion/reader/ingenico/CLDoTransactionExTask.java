package com.prirerio.android.sdk.companion.reader.ingenico;

import android.os.AsyncTask;

import com.prirerio.android.sdk.util.encryption.CLHexUtil;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import java.util.Arrays;

/**
 * Runs a TransactionEx call on the PCL service in the background and reports the
 * terminal's answer by the request code the command was sent with.
 */
public class CLDoTransactionExTask extends AsyncTask<Void, Void, String> {

	/** result listener */
	private final ICLTransactionExResult transactionExResult;
	/** PCL service */
	private final PclService pclService;
	/** transaction inputs */
	private final TransactionIn transactionIn;
	/** transaction outputs */
	private final TransactionOut transactionOut;
	/** terminal application number */
	private final int appNumber;
	/** command sent to the terminal */
	private final byte[] inData;
	/** buffer for the terminal's answer */
	private final byte[] outData;
	/** request code of the command */
	private final int requestCode;

	public CLDoTransactionExTask(ICLTransactionExResult transactionExResult,
			PclService pclService, TransactionIn transactionIn,
			TransactionOut transactionOut, int appNumber, byte[] inData,
			byte[] outData, int requestCode) {
		this.transactionExResult = transactionExResult;
		this.pclService = pclService;
		this.transactionIn = transactionIn;
		this.transactionOut = transactionOut;
		this.appNumber = appNumber;
		this.inData = inData;
		this.outData = outData;
		this.requestCode = requestCode;
	}

	@Override
	protected String doInBackground(Void... params) {
		if (pclService == null) {
			return null;
		}
		int length = pclService.doTransactionEx(transactionIn, transactionOut,
				appNumber, inData, outData);
		if (length < 0) {
			return null;
		}
		// The controller looks for its tags and result codes in lower case.
		return CLHexUtil.byteArrayToHexString(Arrays.copyOf(outData, length))
				.toLowerCase();
	}

	@Override
	protected void onPostExecute(String readerResponse) {
		if (readerResponse == null) {
			transactionExResult.onTransactionExFailed();
		} else if (requestCode == CLICMPController.DISPLAY_TRANSACTION_RESULT_CODE) {
			transactionExResult.onTransactionDisplayTransactionResult(readerResponse);
		} else if (requestCode == CLICMPController.REMOVE_CARD_REQUEST_CODE) {
			transactionExResult.onTransactionRemoveCard(readerResponse);
		} else {
			transactionExResult.onTransactionExSucceed(readerResponse, requestCode);
		}
	}
}
