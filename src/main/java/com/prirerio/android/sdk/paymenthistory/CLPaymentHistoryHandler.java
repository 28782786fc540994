/*
 * Validates payment-history search requests on the caller's side and turns every outcome into a
 * call on the ICLPaymentHistoryService supplied at construction. Each search method first asks the
 * base handler whether a request may proceed. It then checks the page number and the one or two
 * search keys in a fixed order, and only when all pass hands the same arguments to the presenter
 * it created. The presenter reports back through the CLPaymentHistoryHandlerCallback methods here,
 * which forward to the service. Success and every kind of error, local or remote, therefore reach
 * the caller through onSalesHistorySuccess or onSalesHistoryError.
 */
package com.prirerio.android.sdk.paymenthistory;

import android.content.Context;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;

/**
 * The Class CLPaymentHistoryHandler<br/>
 * <br/>
 * Handler class to handling Transaction History request<br/>
 * Return response through ICLPaymentHistoryService interface callback
 */
public class CLPaymentHistoryHandler extends CLBaseRequestHandler implements
        CLPaymentHistoryHandlerCallback, ICLPaymentHistoryHandler {

    /**
     * Caller's listener. Every search method reports its validation failures here and the callback
     * methods forward presenter results here, so it must be non-null before any request is made.
     */
    private ICLPaymentHistoryService transHistory;
    /**
     * Created once per handler and bound to this handler as its callback, so all searches made
     * through one handler share one presenter and its model.
     */
    private ICLPaymentHistoryPresenter thPresenter;

    /**
     * Instantiates a new CLPaymentHistoryHandler instance
     *
     * @param context the context
     * @param transHistory ICLPaymentHistoryService invoker class instance
     */
    public CLPaymentHistoryHandler(Context context,
                                   ICLPaymentHistoryService transHistory) {
        super(context);
        this.transHistory = transHistory;
        // Passes the inherited applicationState as it stands after super(context). The presenter
        // later reads the user, session key and HTTP helper from it, and receives this handler so
        // its results come back through onTransHistorySuccess and onTransHistoryError.
        this.thPresenter = new CLPaymentHistoryPresenter(applicationState,
                this);
    }

    /**
     * doGetSalesHistory
     * get merchant sales history, searched by InvoiceID and approvalCode with pagination.
     *
     * @param pagingNo the page no - pagination
     * @param invoiceID the invoice ID
     * @param approvalCode the approval code
     */
    @Override
    public void doGetSalesHistory(int pagingNo, String invoiceID, String approvalCode) {
        // When the base check fails this method does nothing more itself, and no error is sent
        // from here.
        if (isRequestValid()) {
            // Checks run in the order page, invoice ID, approval code, and only the first failure
            // is reported. For example, pagingNo 0 with a null invoice ID yields only
            // SEARCH_PAGE_NO_REQUIRED. Page 1 is the lowest accepted value.
            if (pagingNo < 1) {
                CLErrorResponse errResp = new CLErrorResponse();
                // The error message is a string resource looked up from the code and read through
                // this handler's context.
                errResp.setErrorCode(CLErrorStatus.SEARCH_PAGE_NO_REQUIRED
                        .getCode());
                errResp.setErrorMessage(context.getResources().getString(
                        CLErrorStatus
                                .getErrorMessageByCode(CLErrorStatus.SEARCH_PAGE_NO_REQUIRED
                                        .getCode())));
                transHistory.onSalesHistoryError(errResp);
            } else if (invoiceID == null) {
                CLErrorResponse errResp = new CLErrorResponse();
                errResp.setErrorCode(CLErrorStatus.INVOICE_ID_REQUIRED
                        .getCode());
                errResp.setErrorMessage(context.getResources().getString(
                        CLErrorStatus.getErrorMessageByCode(CLErrorStatus.INVOICE_ID_REQUIRED
                                .getCode())));
                transHistory.onSalesHistoryError(errResp);
            } else if (approvalCode == null) {
                CLErrorResponse errResp = new CLErrorResponse();
                errResp.setErrorCode(CLErrorStatus.APPROVAL_CODE_REQUIRED
                        .getCode());
                errResp.setErrorMessage(context.getResources().getString(
                        CLErrorStatus.getErrorMessageByCode(CLErrorStatus.APPROVAL_CODE_REQUIRED
                                .getCode())));
                transHistory.onSalesHistoryError(errResp);
            } else {
                // Both keys are present and pagingNo is at least 1, so the request goes on to the
                // presenter, which builds and posts it.
                thPresenter.doGetSalesHistory(pagingNo, invoiceID, approvalCode);
            }
        }
    }

    /**
     * Searches by transaction ID; validation mirrors doGetSalesHistory, with
     * TRANSACTION_ID_REQUIRED for a null ID.
     */
    @Override
    public void doGetPaymentByTransactionId(int pagingNo, String transactionId) {
        if (isRequestValid()) {
            if (pagingNo < 1) {
                CLErrorResponse errResp = new CLErrorResponse();
                errResp.setErrorCode(CLErrorStatus.SEARCH_PAGE_NO_REQUIRED
                        .getCode());
                errResp.setErrorMessage(context.getResources().getString(
                        CLErrorStatus
                                .getErrorMessageByCode(CLErrorStatus.SEARCH_PAGE_NO_REQUIRED
                                        .getCode())));
                // Errors from this and the other payment searches still go to onSalesHistoryError,
                // the service's single error channel.
                transHistory.onSalesHistoryError(errResp);
            } else if (transactionId == null) {
                CLErrorResponse errResp = new CLErrorResponse();
                errResp.setErrorCode(CLErrorStatus.TRANSACTION_ID_REQUIRED
                        .getCode());
                errResp.setErrorMessage(context.getResources().getString(
                        CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_ID_REQUIRED
                                .getCode())));
                transHistory.onSalesHistoryError(errResp);
            } else {
                thPresenter.doGetPaymentByTransactionId(pagingNo, transactionId);
            }
        }
    }

    /**
     * Same checks and order as doGetSalesHistory, written with an early return instead of nesting;
     * the presenter builds the same request for both.
     */
    @Override
    public void doGetPaymentByInvoiceAndApprovalCode(int pagingNo, String invoiceID, String approvalCode) {
        // When the base check fails nothing further is done here.
        if (!isRequestValid()) {
            return;
        }
        if (pagingNo < 1) {
            CLErrorResponse errResp = new CLErrorResponse();
            errResp.setErrorCode(CLErrorStatus.SEARCH_PAGE_NO_REQUIRED
                    .getCode());
            errResp.setErrorMessage(context.getResources().getString(
                    CLErrorStatus
                            .getErrorMessageByCode(CLErrorStatus.SEARCH_PAGE_NO_REQUIRED
                                    .getCode())));
            transHistory.onSalesHistoryError(errResp);
        } else if (invoiceID == null) {
            CLErrorResponse errResp = new CLErrorResponse();
            errResp.setErrorCode(CLErrorStatus.INVOICE_ID_REQUIRED
                    .getCode());
            errResp.setErrorMessage(context.getResources().getString(
                    CLErrorStatus.getErrorMessageByCode(CLErrorStatus.INVOICE_ID_REQUIRED
                            .getCode())));
            transHistory.onSalesHistoryError(errResp);
        } else if (approvalCode == null) {
            CLErrorResponse errResp = new CLErrorResponse();
            errResp.setErrorCode(CLErrorStatus.APPROVAL_CODE_REQUIRED
                    .getCode());
            errResp.setErrorMessage(context.getResources().getString(
                    CLErrorStatus.getErrorMessageByCode(CLErrorStatus.APPROVAL_CODE_REQUIRED
                            .getCode())));
            transHistory.onSalesHistoryError(errResp);
        } else {
            thPresenter.doGetPaymentByInvoiceAndApprovalCode(pagingNo, invoiceID, approvalCode);
        }
    }

    /**
     * Searches by merchant transaction ID; a page below 1 is reported before a null ID.
     */
    @Override
    public void doGetPaymentByMerchantTransactionId(int pagingNo, String merchantTransactionId) {
        if (isRequestValid()) {
            if (pagingNo < 1) {
                CLErrorResponse errResp = new CLErrorResponse();
                errResp.setErrorCode(CLErrorStatus.SEARCH_PAGE_NO_REQUIRED
                        .getCode());
                errResp.setErrorMessage(context.getResources().getString(
                        CLErrorStatus
                                .getErrorMessageByCode(CLErrorStatus.SEARCH_PAGE_NO_REQUIRED
                                        .getCode())));
                transHistory.onSalesHistoryError(errResp);
            } else if (merchantTransactionId == null) {
                CLErrorResponse errResp = new CLErrorResponse();
                errResp.setErrorCode(CLErrorStatus.MERCHANT_TRANSACTION_ID_REQUIRED
                        .getCode());
                errResp.setErrorMessage(context.getResources().getString(
                        CLErrorStatus.getErrorMessageByCode(CLErrorStatus.MERCHANT_TRANSACTION_ID_REQUIRED
                                .getCode())));
                transHistory.onSalesHistoryError(errResp);
            } else {
                thPresenter.doGetPaymentByMerchantTransactionId(pagingNo, merchantTransactionId);
            }
        }
    }

    /**
     * Searches by transaction date, which is passed through as text. Only a null date is rejected;
     * this handler does not check its format.
     */
    @Override
    public void doGetPaymentByDate(int pagingNo, String transactionDate) {
        if (isRequestValid()) {
            if (pagingNo < 1) {
                CLErrorResponse errResp = new CLErrorResponse();
                errResp.setErrorCode(CLErrorStatus.SEARCH_PAGE_NO_REQUIRED
                        .getCode());
                errResp.setErrorMessage(context.getResources().getString(
                        CLErrorStatus
                                .getErrorMessageByCode(CLErrorStatus.SEARCH_PAGE_NO_REQUIRED
                                        .getCode())));
                transHistory.onSalesHistoryError(errResp);
            } else if (transactionDate == null) {
                CLErrorResponse errResp = new CLErrorResponse();
                errResp.setErrorCode(CLErrorStatus.TRANSACTION_DATE_REQUIRED
                        .getCode());
                errResp.setErrorMessage(context.getResources().getString(
                        CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_DATE_REQUIRED
                                .getCode())));
                transHistory.onSalesHistoryError(errResp);
            } else {
                thPresenter.doGetPaymentByDate(pagingNo, transactionDate);
            }
        }
    }


    /*
     * CLPaymentHistoryHandlerCallback Impl
     */

    @Override
    public void onTransHistorySuccess(CLPaymentHistoryResponse resp) {
        // Forwards the presenter's success response unchanged, including the message the presenter
        // set on it.
        transHistory.onSalesHistorySuccess(resp);
    }

    @Override
    public void onTransHistoryError(CLErrorResponse respError) {
        // Remote, unauthorized and failed-request errors from the presenter all arrive here
        // already converted to a CLErrorResponse.
        transHistory.onSalesHistoryError(respError);
    }

    /**
     * Base-class hook; sends the base handler's prebuilt session error through the same error
     * callback as validation failures.
     */
    @Override
    protected void onHandleSessionNotValid() {
        transHistory.onSalesHistoryError(sessionNotValidResponse());
    }

    /**
     * Base-class hook for a missing network, reported through the same error callback.
     */
    @Override
    protected void onHandleNoNetwork() {
        transHistory.onSalesHistoryError(noNetworkResponse());
    }

}
