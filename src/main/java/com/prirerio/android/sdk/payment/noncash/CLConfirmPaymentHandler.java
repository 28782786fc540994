/*
 * Sends a captured signature to confirm a payment and reports the outcome to the
 * ICLConfirmPaymentService given to the constructor. doProceedSignature rejects an empty signature
 * at once. Otherwise it stores the response and signature and asks CLConfirmPaymentPresenter to
 * confirm them. The presenter calls back into the onConfirmPayment* methods, and each of them
 * builds either a success response or a CLErrorResponse for the service. The stored response and
 * signature link the outgoing request to its later callback, so doProceedSignature must run before
 * any confirm callback.
 */
package com.prirerio.android.sdk.payment.noncash;

import android.content.Context;
import android.text.TextUtils;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLStringUtil;

public class CLConfirmPaymentHandler extends CLBaseRequestHandler implements CLPaymentServiceCallback, ICLConfirmPaymentHandler {

    private ICLConfirmPaymentService paymentService;
    private ICLConfirmPaymentPresenter paymentPresenter;
    /**
     * The response passed to doProceedSignature; the confirm result's status and signature are
     * merged into it before it is handed on.
     */
    private CLPaymentResponse paymentResponse;
    /**
     * The raw signature kept until success, when a resized copy is attached to the response.
     */
    private String signature;

    public CLConfirmPaymentHandler(Context cxt, ICLConfirmPaymentService paymentService) {
        super(cxt);
        this.paymentService = paymentService;
        // The presenter gets this handler as its callback, so every confirm outcome returns
        // through the onConfirmPayment* methods below.
        this.paymentPresenter = new CLConfirmPaymentPresenter(applicationState, this);
    }

    @Override
    public void doProceedSignature(CLPaymentResponse paymentResponse, String signature) {
        // An empty or null signature never reaches the server and is reported as REQUEST_FAILED.
        if (TextUtils.isEmpty(signature)) {
            CLErrorResponse errorResponse = new CLErrorResponse();
            errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
            errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
            paymentService.onConfirmPaymentError(errorResponse);
        } else {
            // When this is false nothing is sent and neither field is updated.
            if (isRequestValid()) {
                this.paymentResponse = paymentResponse;
                this.signature = signature;
                // No CLPayment is passed, so the request carries only the signature and
                // transaction id, without reader or item details.
                paymentPresenter.doConfirmPayment(signature, null, paymentResponse.getTransactionId());
            }
        }
    }

    @Override
    protected void onHandleSessionNotValid() {
        paymentService.onConfirmPaymentError(sessionNotValidResponse());
    }

    @Override
    protected void onHandleNoNetwork() {
        paymentService.onConfirmPaymentError(noNetworkResponse());
    }

    @Override
    public void onInitPaymentSuccess(JSONServiceDTO serviceDTO, CLPaymentResponse paymentResponse) {
    }

    @Override
    public void onInitPaymentError(CLErrorResponse errorResponse) {
    }

    @Override
    public void onInitPaymentFailure(CLErrorResponse errorResponse) {
    }

    @Override
    public void onInitPaymentUnauthorized(CLErrorResponse errorResponse) {
    }

    @Override
    public void onReaderNotLinked(CLErrorResponse errorResponse) {
    }

    @Override
    public void onConfirmPaymentSuccess(JSONServiceDTO serviceDTO, CLPaymentResponse paymentResponse) {
        // The signature is taken from the stored field, not from the server reply, and is resized
        // with 320 as the size argument.
        paymentResponse.setSignature(CLStringUtil.resizedVector(signature, 320.0F));
        // Only status and signature are copied onto the stored response; its other fields keep
        // what the caller supplied.
        this.paymentResponse.setTransactionStatus(paymentResponse.getTransactionStatus());
        this.paymentResponse.setSignature(paymentResponse.getSignature());
        paymentService.onConfirmPaymentSuccess(this.paymentResponse);
    }

    @Override
    public void onConfirmPaymentError(JSONServiceDTO serviceDTO, CLPaymentResponse paymentResponse) {
        // Code and message come straight from the server's error object rather than from
        // CLErrorStatus.
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(serviceDTO.getError().getCode());
        errorResponse.setErrorMessage(serviceDTO.getError().getMessage());
        // A missing or non-numeric host response code becomes 0.
        int hostErrorCode = 0;
        try {
            // For example, "05" gives 5, while null or "A1" gives 0.
            hostErrorCode = serviceDTO.getError().getHostResponseCode() != null ? Integer.parseInt(serviceDTO.getError().getHostResponseCode()) : 0;
        } catch (NumberFormatException e) {
            hostErrorCode = 0;
        }
        errorResponse.setHostErrorCode(hostErrorCode);
        errorResponse.setHostErrorMessage(serviceDTO.getError().getHostErrorMessage() != null ? serviceDTO.getError().getHostErrorMessage() : "");
        paymentService.onConfirmPaymentError(errorResponse);
    }

    @Override
    public void onConfirmPaymentUnauthorized(CLErrorResponse errorResponse) {
        // The session key is cleared so later requests fail the session check until a new session
        // is set.
        applicationState.setSessionKey(null);
        // The incoming code and message are replaced, so the service always sees
        // UNAUTHORIZED_USER.
        errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
        errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
        paymentService.onConfirmPaymentError(errorResponse);
    }

    @Override
    public void onConfirmPaymentFailed(CLErrorResponse errorResponse) {
        // Any code the presenter set is overwritten with REQUEST_FAILED and its localized text.
        errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
        errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
        paymentService.onConfirmPaymentError(errorResponse);
    }

    @Override
    public void onReversalSuccess(JSONServiceDTO serviceDTO, CLPaymentResponse paymentResponse) {
    }

    @Override
    public void onReversalError(JSONServiceDTO serviceDTO, CLPaymentResponse paymentResponse) {
    }

    @Override
    public void onReversalUnauthorized(CLPaymentResponse paymentResponse) {
    }

    @Override
    public void onReversalFailed(CLPaymentResponse paymentResponse) {
    }

    @Override
    public void onTCAdviceSuccess(JSONServiceDTO serviceDTO, CLPaymentResponse paymentResponse) {
    }

    @Override
    public void onTCAdviceError(CLPaymentResponse paymentResponse) {
    }

    @Override
    public void onTCAdviceUnAuthorized(CLPaymentResponse paymentResponse) {
    }

    @Override
    public void onTCAdviceFailed(CLPaymentResponse paymentResponse) {
    }
}
