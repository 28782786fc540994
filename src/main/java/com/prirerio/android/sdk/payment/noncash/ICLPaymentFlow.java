package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLPayment;

/**
 * Steps of a card payment that a reader controller reports back to the payment presenter.
 */
public interface ICLPaymentFlow {
    /**
     * The reader has read the card; readerResponse is the string sent as requestContainer.
     */
    void onInitPayment(String readerResponse, boolean isReaderRemoved, CLPayment clPayment);
    void onTransactionSuccess();
    void onTcAdvice();
    void onReversalRequest();
    void onWriteIssuerScriptBeforeConfirmPaymentSuccess();
    void onConfirmPaymentReaderTimeout();
    void onTransactionErrorByInteraction(String message);
    void onCardRemovedUnexpected(String removeCardMessage);
    void onRemoveCard();
    void onCardRemoved();
}
