/*
 * Sends one payment-history request and converts the reply into a CLPaymentHistoryResponse before
 * handing it to the service callback given at construction. doProceedRequest posts the DTO through
 * an anonymous CLRequestObjectTask whose overrides decide the outcome. The outcome is one of four:
 * a reply carrying an error object, a successful reply mapped transaction by transaction, an
 * unauthorized status, or a failure status. Each path builds a fresh response in the shared
 * clTransResponse field and calls exactly one method of the callback.
 */
package com.prirerio.android.sdk.paymenthistory;

import com.prirerio.android.sdk.CLBaseModel;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONTransaction;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class CLPaymentHistoryModel.
 */
class CLPaymentHistoryModel extends CLBaseModel implements ICLServiceModel {

	/**
	 * Holds the most recently built response; each task outcome replaces it, so it reflects only
	 * the last reply this model received.
	 */
	private CLPaymentHistoryResponse clTransResponse;
	private CLServiceCallback<JSONServiceDTO, CLPaymentHistoryResponse> transHistoryServiceCallback;

	/**
	 * Instantiates a new transaction history model.
	 *
	 * @param transHistoryServiceCallback sales history's service callback listener
	 */
	CLPaymentHistoryModel(CLServiceCallback<JSONServiceDTO, CLPaymentHistoryResponse> transHistoryServiceCallback) {
		this.transHistoryServiceCallback = transHistoryServiceCallback;
	}

	@Override
	public void doProceedRequest(ICLJsonHttpUtil jsonHttpUtil, String sessionKey, String apiVer, JSONServiceDTO jsonServiceDto, CLKeyJCE mKeyJCE) {
		// apiVer is handed to the task constructor; the presenter in this package passes null for
		// it.
		new CLRequestObjectTask<JSONServiceDTO>(apiVer) {

			@Override
			protected void onSuccess(JSONServiceDTO dto) {
				// A reply can arrive through onSuccess and still be an error. When the DTO carries
				// an error object, the result is marked unsuccessful even though its HTTP status
				// is the ok value, and the presenter reads the code and message from the DTO
				// rather than from this response.
				if ( dto.getError() != null ){
					clTransResponse = new CLPaymentHistoryResponse();
					clTransResponse.setSuccess(isFalse());
					clTransResponse.setHttpStatusCode(okHttpStatus());
					transHistoryServiceCallback.onServiceError(dto, clTransResponse);
				}else {
					clTransResponse = new CLPaymentHistoryResponse();
					clTransResponse.setSuccess(isTrue());
					clTransResponse.setHttpStatusCode(okHttpStatus());

					clTransResponse.setPagingNo(dto.getPagingNo());
					clTransResponse.setItemsPerPage(dto.getItemsPerPage());
					clTransResponse.setHasMore(dto.getHasMore());
					// Missing totals default to "0" as text and 0 as a count, so neither of these
					// two fields is set to null.
					clTransResponse.setTotalAmount(dto.getTotalAmount() != null ? dto.getTotalAmount() : "0");
					clTransResponse.setTotalTransactionCount(dto.getTotalTransactionCount() != null ? dto.getTotalTransactionCount().intValue() : 0);
					List<CLPaymentResponse> paymentList = new ArrayList<CLPaymentResponse>();
					// Each list element is cast to JSONTransaction, so the list must hold only
					// that type; payments keep the list's order.
					for(int i=0;i<dto.getTransactionList().size();i++) {
						CLPaymentResponse clPymnt = new CLPaymentResponse();
						clPymnt.setAmount(((JSONTransaction) dto.getTransactionList().get(i)).getAmountAuthorized());
						clPymnt.setApplicationLabel(((JSONTransaction) dto.getTransactionList().get(i)).getApplicationLabel());
						// Approval code, card type and payment type are copied only when non-null;
						// otherwise CLPaymentResponse keeps whatever default it has.
						if ( ((JSONTransaction) dto.getTransactionList().get(i)).getApprovalCode() != null ) {
							clPymnt.setApprovalCode(((JSONTransaction) dto.getTransactionList().get(i)).getApprovalCode());
						}
						clPymnt.setBatchNo(((JSONTransaction) dto.getTransactionList().get(i)).getBatchNo());
						if ( ((JSONTransaction) dto.getTransactionList().get(i)).getCardType() != null ){
							clPymnt.setCardType(((JSONTransaction) dto.getTransactionList().get(i)).getCardType());
						}
						clPymnt.setInvoiceNo(((JSONTransaction) dto.getTransactionList().get(i)).getInvoiceNumber());
						clPymnt.setMaskedPAN(((JSONTransaction) dto.getTransactionList().get(i)).getMaskedPAN());
						// Keeps the text before the first space. For example, "2020-01-31
						// 10:15:00" becomes "2020-01-31"; a date with no space is kept whole.
						clPymnt.setTransDate(((JSONTransaction) dto.getTransactionList().get(i)).getTransactionDate().split(" ")[0]);
						clPymnt.setTransTime(((JSONTransaction) dto.getTransactionList().get(i)).getTransactionTime());
						// A null client time zone is replaced by the fixed offset "+07:00".
						clPymnt.setClientTransactionTimeZone(((JSONTransaction) dto.getTransactionList().get(i)).getClientTransactionTimeZone() != null ?
								((JSONTransaction) dto.getTransactionList().get(i)).getClientTransactionTimeZone() : "+07:00");
						clPymnt.setTransactionId(((JSONTransaction) dto.getTransactionList().get(i)).getTransactionId());
						clPymnt.setTransactionStatus(Integer.valueOf(((JSONTransaction) dto.getTransactionList().get(i)).getTransactionStatus()));
						clPymnt.setTraceNo(((JSONTransaction) dto.getTransactionList().get(i)).getTraceNo());
						// The masked PAN is stored twice, as maskedPAN and as cardNo, so both
						// fields hold the same value.
						clPymnt.setCardNo(((JSONTransaction) dto.getTransactionList().get(i)).getMaskedPAN());
						if ( ((JSONTransaction) dto.getTransactionList().get(i)).getPaymentType() != null ) {
							clPymnt.setTransactionType(((JSONTransaction) dto.getTransactionList().get(i)).getPaymentType());
						}
						paymentList.add(clPymnt);
					}
					clTransResponse.setPaymentList(paymentList);

					transHistoryServiceCallback.onServiceSuccess(dto, clTransResponse);
				}
			}

			// The task's status code is kept in the response, but the presenter replaces it with a
			// fixed UNAUTHORIZED_USER error.
			@Override
			protected void onUnauthorized(int statusCode, JSONServiceDTO dto) {

				clTransResponse = new CLPaymentHistoryResponse();
				clTransResponse.setSuccess(isFalse());
				clTransResponse.setHttpStatusCode(statusCode);
				transHistoryServiceCallback.onServiceUnauthorized(clTransResponse);
			}

			// Any failed status ends here; the code is stored, though the presenter reports the
			// same REQUEST_FAILED error for every value.
			@Override
			protected void onFailed(int statusCode) {

				clTransResponse = new CLPaymentHistoryResponse();
				clTransResponse.setSuccess(isFalse());
				clTransResponse.setHttpStatusCode(statusCode);
				transHistoryServiceCallback.onServiceFailed(clTransResponse);
			}

		}.post(jsonHttpUtil, jsonServiceDto, sessionKey, mKeyJCE);
	}
}
