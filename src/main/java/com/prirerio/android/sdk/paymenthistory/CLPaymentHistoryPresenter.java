/*
 * Builds the request DTO for each kind of payment-history search, hands it to its model, and turns
 * the model's four outcomes into calls on the handler callback. All five search methods send the
 * same service name, the caller's page, a fixed page size of five and a SearchTransaction that
 * gives a value only to the slot for its key, leaving the others as empty strings. The model calls
 * back into this presenter, which updates or revokes the session through the base presenter. It
 * converts unauthorized and failed outcomes into fixed error codes before passing them on.
 */
package com.prirerio.android.sdk.paymenthistory;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.service.CLErrorStatus;

/**
 * The Class CLPaymentHistoryPresenter.
 */
class CLPaymentHistoryPresenter extends CLBasePresenter implements
		CLServiceCallback<JSONServiceDTO, CLPaymentHistoryResponse>,
		ICLPaymentHistoryPresenter {

	/**
	 * Created in the constructor with this presenter as its callback, so requests go from
	 * presenter to model and replies come back.
	 */
	private ICLServiceModel paymentHistoryModel;
	private CLPaymentHistoryHandlerCallback transHistoryHandlerCallback;
	
	/**
	 * Instantiates a new CLPaymentHistoryPresenter instance.
	 *
	 * @param appState Current Application State instance
	 * @param transHistoryHandlerCallback Sales history callback
	 */
	CLPaymentHistoryPresenter(ICLApplicationState appState,
			CLPaymentHistoryHandlerCallback transHistoryHandlerCallback) {
		
		super(appState);
		this.transHistoryHandlerCallback = transHistoryHandlerCallback;
		// The model keeps a reference to this presenter, so its replies return to this object's
		// CLServiceCallback methods.
		paymentHistoryModel = new CLPaymentHistoryModel(this);
	}
	

	/*
	 * ICLPaymentHistoryPresenter Impl
	 */


	@Override
	public void doGetSalesHistory(int pagingNo, String invoiceID, String approvalCode) {
		JSONServiceDTO jsonServiceDto = new JSONServiceDTO();
		// The user ID is read from applicationState at call time, not at construction.
		jsonServiceDto.setUserID(applicationState.getUser().getUserId());
		// Every search kind, not only this one, uses the SALES_HISTORY service name; they differ
		// only in the search fields.
		jsonServiceDto.setServiceName(ServiceName.SALES_HISTORY.name());

		jsonServiceDto.setPagingNo(pagingNo);
		// Page size is fixed at five for every search kind; the caller chooses only the page
		// number.
		jsonServiceDto.setItemsPerPage(5);
		// Going by how the five methods fill them, the slots are date, transaction ID, merchant
		// transaction ID, approval code and invoice ID; unused ones get empty strings.
		SearchTransaction searchTransaction = new SearchTransaction("", "", "", approvalCode, invoiceID);
		jsonServiceDto.setSearchTransaction(searchTransaction);
		// The merchant transaction ID is also set at the top level of the DTO, taken from the
		// search object.
		jsonServiceDto.setMerchantTransactionID(searchTransaction.getMerchantTransactionId());
		// searchString always has two entries, invoice number then approval code, with null turned
		// into an empty string.
		jsonServiceDto.setSearchString(new String[] {
				(searchTransaction.getInvoiceNo()) != null ? searchTransaction.getInvoiceNo() : "",
				(searchTransaction.getApprovalCode()) != null ? searchTransaction.getApprovalCode() : ""});

		// apiVer is passed as null, and the model hands it on to its request task.
		paymentHistoryModel.doProceedRequest(applicationState.getJsonHttpUtil(),
				applicationState.getSessionKey(), null, jsonServiceDto,
				applicationState.getKeyJCE());
	}

	@Override
	public void doGetPaymentByTransactionId(int pagingNo, String transactionId) {
		JSONServiceDTO jsonServiceDto = new JSONServiceDTO();
		jsonServiceDto.setUserID(applicationState.getUser().getUserId());
		jsonServiceDto.setServiceName(ServiceName.SALES_HISTORY.name());

		jsonServiceDto.setPagingNo(pagingNo);
		jsonServiceDto.setItemsPerPage(5);
		// Only the transaction ID slot is given a value.
		SearchTransaction searchTransaction = new SearchTransaction("", transactionId, "", "", "");
		jsonServiceDto.setSearchTransaction(searchTransaction);
		jsonServiceDto.setMerchantTransactionID(searchTransaction.getMerchantTransactionId());
		jsonServiceDto.setSearchString(new String[] {
				(searchTransaction.getInvoiceNo()) != null ? searchTransaction.getInvoiceNo():"",
				(searchTransaction.getApprovalCode()) != null ? searchTransaction.getApprovalCode():""});

		paymentHistoryModel.doProceedRequest(applicationState.getJsonHttpUtil(), applicationState.getSessionKey(), null, jsonServiceDto, applicationState.getKeyJCE());
	}

	@Override
	public void doGetPaymentByInvoiceAndApprovalCode(int pagingNo, String invoiceID, String approvalCode) {
		JSONServiceDTO jsonServiceDto = new JSONServiceDTO();
		jsonServiceDto.setUserID(applicationState.getUser().getUserId());
		jsonServiceDto.setServiceName(ServiceName.SALES_HISTORY.name());

		jsonServiceDto.setPagingNo(pagingNo);
		jsonServiceDto.setItemsPerPage(5);
		// Builds exactly the same request as doGetSalesHistory.
		SearchTransaction searchTransaction = new SearchTransaction("", "", "", approvalCode, invoiceID);
		jsonServiceDto.setSearchTransaction(searchTransaction);
		jsonServiceDto.setMerchantTransactionID(searchTransaction.getMerchantTransactionId());
		jsonServiceDto.setSearchString(new String[] {
				(searchTransaction.getInvoiceNo()) != null ? searchTransaction.getInvoiceNo():"",
				(searchTransaction.getApprovalCode()) != null ? searchTransaction.getApprovalCode():""});

		paymentHistoryModel.doProceedRequest(applicationState.getJsonHttpUtil(), applicationState.getSessionKey(), null, jsonServiceDto, applicationState.getKeyJCE());
	}

	@Override
	public void doGetPaymentByMerchantTransactionId(int pagingNo, String merchantTransactionId) {
		JSONServiceDTO jsonServiceDto = new JSONServiceDTO();
		jsonServiceDto.setUserID(applicationState.getUser().getUserId());
		jsonServiceDto.setServiceName(ServiceName.SALES_HISTORY.name());

		jsonServiceDto.setPagingNo(pagingNo);
		jsonServiceDto.setItemsPerPage(5);
		// Only the merchant-transaction slot is given a value.
		SearchTransaction searchTransaction = new SearchTransaction("", "", merchantTransactionId, "", "");
		jsonServiceDto.setSearchTransaction(searchTransaction);
		jsonServiceDto.setMerchantTransactionID(searchTransaction.getMerchantTransactionId());
		jsonServiceDto.setSearchString(new String[] {
				(searchTransaction.getInvoiceNo()) != null ? searchTransaction.getInvoiceNo():"",
				(searchTransaction.getApprovalCode()) != null ? searchTransaction.getApprovalCode():""});

		paymentHistoryModel.doProceedRequest(applicationState.getJsonHttpUtil(), applicationState.getSessionKey(), null, jsonServiceDto, applicationState.getKeyJCE());
	}

	@Override
	public void doGetPaymentByDate(int pagingNo, String transactionDate){
		JSONServiceDTO jsonServiceDto = new JSONServiceDTO();
		jsonServiceDto.setUserID(applicationState.getUser().getUserId());
		jsonServiceDto.setServiceName(ServiceName.SALES_HISTORY.name());

		jsonServiceDto.setPagingNo(pagingNo);
		jsonServiceDto.setItemsPerPage(5);
		// The date string goes into the first slot unchanged.
		SearchTransaction searchTransaction = new SearchTransaction(transactionDate, "", "", "", "");
		jsonServiceDto.setSearchTransaction(searchTransaction);
		jsonServiceDto.setMerchantTransactionID(searchTransaction.getMerchantTransactionId());
		jsonServiceDto.setSearchString(new String[] {
				(searchTransaction.getInvoiceNo()) != null ? searchTransaction.getInvoiceNo():"",
				(searchTransaction.getApprovalCode()) != null ? searchTransaction.getApprovalCode():""});

		paymentHistoryModel.doProceedRequest(applicationState.getJsonHttpUtil(), applicationState.getSessionKey(), null, jsonServiceDto, applicationState.getKeyJCE());
	}

	/*
	 * CLServiceCallback Impl
	 */
	@Override
	public void onServiceError(JSONServiceDTO serviceDto, CLPaymentHistoryResponse resp) {
		// Code and message come from the error object in the DTO; the response built by the model
		// is not used.
		CLErrorResponse crp = new CLErrorResponse();
		crp.setErrorCode(serviceDto.getError().getCode());
		crp.setErrorMessage(serviceDto.getError().getMessage());
		transHistoryHandlerCallback.onTransHistoryError(crp);
	}

	@Override
	public void onServiceSuccess(JSONServiceDTO serviceDto, CLPaymentHistoryResponse resp) {
		// Session data is updated from the reply before the success message is set and the handler
		// is told.
		super.updateSession(serviceDto);
		// The message is read through the current context held in applicationState, not through
		// the handler's context.
		resp.setMessage(applicationState.getCurrentContext().getResources().getString(R.string.get_history_success_info));
		transHistoryHandlerCallback.onTransHistorySuccess(resp);
	}

	@Override
	public void onServiceUnauthorized(CLPaymentHistoryResponse resp) {
		// The session is revoked before the handler is told, and the HTTP status in resp is not
		// passed on.
		super.revokeSession();
		CLErrorResponse errorResponse = new CLErrorResponse();
		errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
		errorResponse.setErrorMessage(applicationState.getCurrentContext()
				.getString(
						CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER
								.getCode())));
		transHistoryHandlerCallback.onTransHistoryError(errorResponse);
	}

	@Override
	public void onServiceFailed(CLPaymentHistoryResponse resp) {
		// Every failure status maps to REQUEST_FAILED, and the status code in resp is dropped.
		CLErrorResponse errorResponse = new CLErrorResponse();
		errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
		errorResponse.setErrorMessage(applicationState.getCurrentContext()
				.getString(
						CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED
								.getCode())));
		transHistoryHandlerCallback.onTransHistoryError(errorResponse);
	}

}
