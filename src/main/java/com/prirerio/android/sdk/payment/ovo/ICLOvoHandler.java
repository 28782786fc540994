package com.prirerio.android.sdk.payment.ovo;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;

/**
 * ICLOvoHandler, handle all request for ovo payment.
 *
 */
public interface ICLOvoHandler {

    /**
     * doOvoPayment, this method to handle requesting ovo payment.
     *
     * @param clPayment the object of {@link CLPayment}.
     */
    void doOvoPayment(CLPayment clPayment);

    /**
     * doOvoPayment, this method to handle requesting ovo payment.
     *
     * @param clPayment       the object of {@link CLPayment}.
     * @param locationUpdater the object of {@link LocationUpdater}.
     * @param locationModel   the object of {@link LocationModel}.
     */
    void doOvoPayment(CLPayment clPayment, LocationUpdater locationUpdater, LocationModel locationModel);

    /**
     * doResumeOvoHandler, this method to handle resume presenter ovo payment.
     */
    void doResumeOvoHandler();

    /**
     * doStartOvoHandler, this method to handle start presenter ovo payment.
     */
    void doStartOvoHandler();

    /**
     * doStopOvoHandler, this method to handle stop presenter ovo payment.
     */
    void doStopOvoHandler();

    /**
     * doOvoInquiry(CLPaymentResponse clPaymentResponse), this method to handle requesting ovo inquiry.
     *
     * @param clPaymentResponse the object of {@link CLPaymentResponse}.
     */
    void doOvoInquiry(CLPaymentResponse clPaymentResponse);

    /**
     * doOvoVoidPayment(String transactionId, String userPin, CLPaymentResponse CLPaymentResponse), this method to handle requesting ovo void payment.
     *
     * @param clPaymentResponse the object of {@link CLPaymentResponse}.
     * @param transactionId     the String transactionId.
     * @param userPin           the String userPin.
     */
    void doOvoVoidPayment(String transactionId, String userPin, CLPaymentResponse clPaymentResponse);
}
