/*
 * Validates a payment result before asking the server to send its receipt by email, SMS or both.
 * Every outcome goes to the app through the ICLSendReceiptService given at construction.
 * doSendReceipt first runs isPaymentValid and the base handler's isRequestValid. It then picks a
 * branch by transaction type and by which contacts are filled and match Android's email and phone
 * patterns. On the accepted paths it may clear the phone number on the CLPaymentResponse before
 * handing it to the presenter, which builds and posts the request; server results come back
 * through the two callback methods, which pass them on to the same service.
 */
package com.prirerio.android.sdk.sendreceipt;

import android.content.Context;
import android.util.Patterns;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.ApprovalStatus;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLStringUtil;

public class CLSendReceiptHandler extends CLBaseRequestHandler
        implements CLSendReceiptHandlerCallback, ICLSendReceiptHandler {

	/**
	 * Created in the constructor with this handler as its callback, so server results return
	 * through onSendReceiptSuccess and onSendReceiptError below.
	 */
	private CLSendReceiptPresenter sendReceiptPresenter;
    /**
     * Receives every success and error this handler produces, whether from local checks or from
     * the server.
     */
    private ICLSendReceiptService sendReceiptService;

	public CLSendReceiptHandler(Context context, ICLSendReceiptService sendReceiptService) {
		super(context);
        this.sendReceiptService = sendReceiptService;
		// applicationState is inherited from the base handler; the presenter uses it for the
		// session key, user, HTTP helper, key and resources.
		sendReceiptPresenter = new CLSendReceiptPresenter(applicationState, this);
	}

	@Override
	public void doSendReceipt(CLPaymentResponse paymentResponse) {
		// When isPaymentValid returns false it has already sent its error to the service, so
		// returning here reports nothing more.
		boolean isPaymentValid = isPaymentValid(paymentResponse);
		if (!isPaymentValid) {
			return;
		}

		// isRequestValid comes from the base handler; on false this method returns without
		// reporting anything itself.
		boolean isRequestValid = isRequestValid();
		if (!isRequestValid) {
			return;
		}

		// The same signature check as in isPaymentValid: a payment that still needs a signature
		// gets SIGNATURE_REQUIRED and no request is sent.
		if (paymentResponse.isSignatureRequired()) {
			CLErrorResponse clErrorResponse = new CLErrorResponse();
			clErrorResponse.setErrorCode(CLErrorStatus.SIGNATURE_REQUIRED.getCode());
			clErrorResponse.setErrorMessage(
					applicationState.getCurrentContext().getResources().getString(
							CLErrorStatus.getErrorMessageByCode(CLErrorStatus.SIGNATURE_REQUIRED.getCode())
					)
			);

			sendReceiptService.onSendReceiptError(clErrorResponse);
			return;
		}

		// Only the email receipt is sent for these transaction types
		if (paymentResponse.getTransactionType() == TransactionType.CASH
				|| paymentResponse.getTransactionType() == TransactionType.QR
				|| paymentResponse.getTransactionType() == TransactionType.TCASH_QR
				|| paymentResponse.getTransactionType() == TransactionType.DIMOPAY
				|| paymentResponse.getTransactionType() == TransactionType.GOPAY_QR
				|| paymentResponse.getTransactionType() == TransactionType.KREDIVO_QR
				|| paymentResponse.getTransactionType() == TransactionType.OVO_PUSH_TO_PAY) {
			// In this branch an empty email with a phone is rejected, and the phone number and its
			// remember flag are cleared before every request sent. Emptiness is tested with
			// isNullOrEmpty before any pattern match, so the matchers are only given filled
			// strings.
			boolean receiptByEmail = !CLStringUtil.isNullOrEmpty(paymentResponse.getEmailAddress());
			boolean receiptByPhone = !CLStringUtil.isNullOrEmpty(paymentResponse.getHpNo());

			if (receiptByEmail && receiptByPhone) {
				boolean isExistValidEmail = isEmailValid(paymentResponse.getEmailAddress());
				boolean isExistValidPhone = isPhoneValid(paymentResponse.getHpNo());

				// Example: a valid email with a phone that fails Patterns.PHONE first reports a
				// success with the receipt_only_email message. It then drops the phone and unticks
				// its remember flag so only the email is requested, and the server result arrives
				// later as a second success or error callback.
				if (isExistValidEmail && !isExistValidPhone) {
					CLSendReceiptResponse clRefundResponse = new CLSendReceiptResponse();
					clRefundResponse.setMessage(
							context.getString(R.string.receipt_only_email)
					);
					clRefundResponse.setSuccess(true);
					sendReceiptService.onSendReceiptSuccess(clRefundResponse);
					paymentResponse.setHpNo(null);
					paymentResponse.setHPChecked(false);
					sendReceiptPresenter.doSendReceipt(paymentResponse);
				} else if (!isExistValidEmail && isExistValidPhone) {
					CLErrorResponse clErrorResponse = new CLErrorResponse();
					clErrorResponse.setErrorCode(CLErrorStatus.ONLY_SEND_EMAIL_BUT_EMAIL_NOT_VALID.getCode());
					clErrorResponse.setErrorMessage(
							applicationState.getCurrentContext().getResources().getString(
									CLErrorStatus.getErrorMessageByCode(
											CLErrorStatus.ONLY_SEND_EMAIL_BUT_EMAIL_NOT_VALID.getCode()
									)
							)
					);
					sendReceiptService.onSendReceiptError(clErrorResponse);
				} else if (!isExistValidEmail && !isExistValidPhone) {
					CLErrorResponse clErrorResponse = new CLErrorResponse();
					clErrorResponse.setErrorCode(CLErrorStatus.ONLY_SEND_EMAIL_BUT_EMAIL_NOT_VALID.getCode());
					clErrorResponse.setErrorMessage(
							applicationState.getCurrentContext().getResources().getString(
									CLErrorStatus.getErrorMessageByCode(
											CLErrorStatus.ONLY_SEND_EMAIL_BUT_EMAIL_NOT_VALID.getCode()
									)
							)
					);
					sendReceiptService.onSendReceiptError(clErrorResponse);
				} else {
					// Both valid: the phone is dropped without the extra only-email message.
					paymentResponse.setHpNo(null);
					paymentResponse.setHPChecked(false);
					sendReceiptPresenter.doSendReceipt(paymentResponse);
				}
			} else if (receiptByEmail && !receiptByPhone) {
				// Email without phone: a valid email reports the only-email notice, then is sent
				// with the phone cleared.
				boolean isExistValidEmail = isEmailValid(paymentResponse.getEmailAddress());

				if (isExistValidEmail) {
					CLSendReceiptResponse clRefundResponse = new CLSendReceiptResponse();
					clRefundResponse.setMessage(
							context.getString(R.string.receipt_only_email)
					);
					clRefundResponse.setSuccess(true);
					sendReceiptService.onSendReceiptSuccess(clRefundResponse);

					paymentResponse.setHpNo(null);
					paymentResponse.setHPChecked(false);
					sendReceiptPresenter.doSendReceipt(paymentResponse);
				} else {
					CLErrorResponse clErrorResponse = new CLErrorResponse();
					clErrorResponse.setErrorCode(CLErrorStatus.EMAIL_FORMAT_NOT_VALID.getCode());
					clErrorResponse.setErrorMessage(
							applicationState.getCurrentContext().getResources().getString(
									CLErrorStatus.getErrorMessageByCode(
											CLErrorStatus.EMAIL_FORMAT_NOT_VALID.getCode()
									)
							)
					);
					sendReceiptService.onSendReceiptError(clErrorResponse);
				}

			} else if (!receiptByEmail && receiptByPhone) {
				// A phone alone cannot produce a receipt for these types, so
				// ONLY_SEND_EMAIL_BUT_EMAIL_EMPTY is reported.
				CLErrorResponse clErrorResponse = new CLErrorResponse();
				clErrorResponse.setErrorCode(CLErrorStatus.ONLY_SEND_EMAIL_BUT_EMAIL_EMPTY.getCode());
				clErrorResponse.setErrorMessage(
						applicationState.getCurrentContext().getResources().getString(
								CLErrorStatus.getErrorMessageByCode(
										CLErrorStatus.ONLY_SEND_EMAIL_BUT_EMAIL_EMPTY.getCode()
								)
						)
				);
				sendReceiptService.onSendReceiptError(clErrorResponse);
			}
		} else {
			// Other transaction types may send email, SMS or both, and a valid phone number is kept
			// in the request.
			boolean receiptByEmail = !CLStringUtil.isNullOrEmpty(paymentResponse.getEmailAddress());
			// Here a valid phone stays in the request, so the presenter may ask for email, SMS or
			// both.
			boolean receiptByPhone = !CLStringUtil.isNullOrEmpty(paymentResponse.getHpNo());

			if (receiptByEmail && receiptByPhone) {
				boolean isExistValidEmail = isEmailValid(paymentResponse.getEmailAddress());
				boolean isExistValidPhone = isPhoneValid(paymentResponse.getHpNo());

				// Invalid email with valid phone: the notice says only the SMS receipt goes out,
				// and the payment is sent unchanged with the email still set.
				if (!isExistValidEmail && isExistValidPhone) {
					CLSendReceiptResponse clRefundResponse = new CLSendReceiptResponse();
					clRefundResponse.setMessage(
							context.getString(R.string.email_not_valid_only_sms_receipt)
					);
					clRefundResponse.setSuccess(true);
					sendReceiptService.onSendReceiptSuccess(clRefundResponse);

					sendReceiptPresenter.doSendReceipt(paymentResponse);
				} else if (isExistValidEmail && !isExistValidPhone) {
					// Valid email with invalid phone: the notice says only email goes out, and the
					// phone and its remember flag are cleared so the server gets no phone.
					CLSendReceiptResponse clRefundResponse = new CLSendReceiptResponse();
					clRefundResponse.setMessage(
							context.getString(R.string.phone_not_valid_only_email_receipt)
					);
					clRefundResponse.setSuccess(true);
					sendReceiptService.onSendReceiptSuccess(clRefundResponse);

					paymentResponse.setHpNo(null);
					paymentResponse.setHPChecked(false);
					sendReceiptPresenter.doSendReceipt(paymentResponse);
				} else if (!isExistValidEmail && !isExistValidPhone) {
					// Neither contact matches its pattern, so nothing is sent and
					// EMAIL_FORMAT_AND_PHONE_NOT_VALID is reported.
					CLErrorResponse clErrorResponse = new CLErrorResponse();
					clErrorResponse.setErrorCode(CLErrorStatus.EMAIL_FORMAT_AND_PHONE_NOT_VALID.getCode());
					clErrorResponse.setErrorMessage(
							applicationState.getCurrentContext().getResources().getString(
									CLErrorStatus.getErrorMessageByCode(
											CLErrorStatus.EMAIL_FORMAT_AND_PHONE_NOT_VALID.getCode()
									)
							)
					);
					sendReceiptService.onSendReceiptError(clErrorResponse);
				} else {
					// Both valid: the request goes out as is, with no extra notice; the only
					// success callback will be the presenter's.
					sendReceiptPresenter.doSendReceipt(paymentResponse);
				}
			} else if (receiptByEmail && !receiptByPhone) {
				// Email only: a matching email is sent with no notice; otherwise
				// EMAIL_FORMAT_NOT_VALID is reported.
				boolean isExistValidEmail = isEmailValid(paymentResponse.getEmailAddress());

				if (isExistValidEmail) {
					sendReceiptPresenter.doSendReceipt(paymentResponse);
				} else {
					CLErrorResponse clErrorResponse = new CLErrorResponse();
					clErrorResponse.setErrorCode(CLErrorStatus.EMAIL_FORMAT_NOT_VALID.getCode());
					clErrorResponse.setErrorMessage(
							applicationState.getCurrentContext().getResources().getString(
									CLErrorStatus.getErrorMessageByCode(
											CLErrorStatus.EMAIL_FORMAT_NOT_VALID.getCode()
									)
							)
					);
					sendReceiptService.onSendReceiptError(clErrorResponse);
				}

			} else if (!receiptByEmail && receiptByPhone) {
				// Phone only: a matching phone is sent as is; otherwise PHONE_NOT_VALID is
				// reported.
				boolean isExistValidPhone = isPhoneValid(paymentResponse.getHpNo());

				if (isExistValidPhone) {
					sendReceiptPresenter.doSendReceipt(paymentResponse);
				} else {
					CLErrorResponse clErrorResponse = new CLErrorResponse();
					clErrorResponse.setErrorCode(CLErrorStatus.PHONE_NOT_VALID.getCode());
					clErrorResponse.setErrorMessage(
							applicationState.getCurrentContext().getResources().getString(
									CLErrorStatus.getErrorMessageByCode(
											CLErrorStatus.PHONE_NOT_VALID.getCode()
									)
							)
					);
					sendReceiptService.onSendReceiptError(clErrorResponse);
				}
			}
		}
	}

	/**
	 * Runs its checks in a fixed order and stops at the first failure, reporting one error and
	 * returning false. The order is: null payment, signature still required, status outside the
	 * accepted set, no email and no phone. It then checks the email format, or, only when the
	 * email is empty, the phone format. A filled email with a bad phone passes here and is handled
	 * in doSendReceipt.
	 */
	private boolean isPaymentValid(CLPaymentResponse paymentResponse) {
		if (paymentResponse == null) {
			CLErrorResponse clErrorResponse = new CLErrorResponse();
			clErrorResponse.setErrorCode(CLErrorStatus.PAYMENT_DATA_REQUIRED.getCode());
			clErrorResponse.setErrorMessage(
					applicationState.getCurrentContext().getResources().getString(
							CLErrorStatus.getErrorMessageByCode(CLErrorStatus.PAYMENT_DATA_REQUIRED.getCode())
					)
			);
			sendReceiptService.onSendReceiptError(clErrorResponse);

			return false;
		}

		if (paymentResponse.isSignatureRequired()) {
			CLErrorResponse clErrorResponse = new CLErrorResponse();
			clErrorResponse.setErrorCode(CLErrorStatus.SIGNATURE_REQUIRED.getCode());
			clErrorResponse.setErrorMessage(
					applicationState.getCurrentContext().getResources().getString(
							CLErrorStatus.getErrorMessageByCode(CLErrorStatus.SIGNATURE_REQUIRED.getCode())
					)
			);
			sendReceiptService.onSendReceiptError(clErrorResponse);

			return false;
		}

        // Only APPROVED, PENDING_TC_ADVICE, SETTLED and VOIDED payments may get a receipt; the
        // status is compared against each status code.
        boolean isValidStatus =
                (paymentResponse.getTransactionStatus() == ApprovalStatus.APPROVED.getCode()) ||
                (paymentResponse.getTransactionStatus() == ApprovalStatus.PENDING_TC_ADVICE.getCode()) ||
                (paymentResponse.getTransactionStatus() == ApprovalStatus.SETTLED.getCode()) ||
                (paymentResponse.getTransactionStatus() == ApprovalStatus.VOIDED.getCode());
		if (!isValidStatus) {
			CLErrorResponse clErrorResponse = new CLErrorResponse();
			clErrorResponse.setErrorCode(CLErrorStatus.PAYMENT_STATUS_NOT_VALID.getCode());
			clErrorResponse.setErrorMessage(
					applicationState.getCurrentContext().getResources().getString(
							CLErrorStatus.getErrorMessageByCode(CLErrorStatus.PAYMENT_STATUS_NOT_VALID.getCode())
					)
			);
			sendReceiptService.onSendReceiptError(clErrorResponse);

			return false;
		}

		boolean receiptByEmail = !CLStringUtil.isNullOrEmpty(paymentResponse.getEmailAddress());
		boolean receiptByPhone = !CLStringUtil.isNullOrEmpty(paymentResponse.getHpNo());

		// With both contacts missing there is nowhere to send, so EMAIL_OR_PHONE_REQUIRED is
		// reported.
		if (!receiptByEmail && !receiptByPhone) {
			CLErrorResponse clErrorResponse = new CLErrorResponse();
			clErrorResponse.setErrorCode(CLErrorStatus.EMAIL_OR_PHONE_REQUIRED.getCode());
			clErrorResponse.setErrorMessage(
					applicationState.getCurrentContext().getResources().getString(
							CLErrorStatus.getErrorMessageByCode(CLErrorStatus.EMAIL_OR_PHONE_REQUIRED.getCode())
					)
			);
			sendReceiptService.onSendReceiptError(clErrorResponse);

			return false;
		}

		// When an email is present only its format is checked here; the phone, if any, is judged
		// later in doSendReceipt.
		if (receiptByEmail) {
			boolean isExistValidEmail = isEmailValid(paymentResponse.getEmailAddress());

			if (!isExistValidEmail) {
				CLErrorResponse clErrorResponse = new CLErrorResponse();
				clErrorResponse.setErrorCode(CLErrorStatus.EMAIL_FORMAT_NOT_VALID.getCode());
				clErrorResponse.setErrorMessage(
						applicationState.getCurrentContext().getResources().getString(
								CLErrorStatus.getErrorMessageByCode(CLErrorStatus.EMAIL_FORMAT_NOT_VALID.getCode())
						)
				);
				sendReceiptService.onSendReceiptError(clErrorResponse);

				return false;
			}
		} else {
            // No email given, so the phone number must be valid
            if (!CLStringUtil.isNullOrEmpty(paymentResponse.getHpNo())) {
                // Reached only with an empty email, where the phone is the sole destination and
                // must match Patterns.PHONE.
                boolean isExistValidPhone = isPhoneValid(paymentResponse.getHpNo());

                if (!isExistValidPhone) {
                    CLErrorResponse clErrorResponse = new CLErrorResponse();
                    clErrorResponse.setErrorCode(CLErrorStatus.PHONE_NOT_VALID.getCode());
                    clErrorResponse.setErrorMessage(
                            applicationState.getCurrentContext().getResources().getString(
                                    CLErrorStatus.getErrorMessageByCode(CLErrorStatus.PHONE_NOT_VALID.getCode())
                            )
                    );
                    sendReceiptService.onSendReceiptError(clErrorResponse);

                    return false;
                }
            }
		}

		return true;
	}

	/**
	 * Uses matches(), so the whole string must fit Android's EMAIL_ADDRESS pattern, not just part
	 * of it; callers pass only non-empty values.
	 */
	private boolean isEmailValid(String emailAddress) {
		return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
	}

	/**
	 * Whole-string match against Android's PHONE pattern, so stray letters around the digits fail;
	 * callers pass only non-empty values.
	 */
	private boolean isPhoneValid(String phone) {
		return Patterns.PHONE.matcher(phone).matches();
	}

	/**
	 * Base-handler hook that forwards the prebuilt session error to the service.
	 */
	@Override
	protected void onHandleSessionNotValid() {
		sendReceiptService.onSendReceiptError(sessionNotValidResponse());
	}

	/**
	 * Base-handler hook that forwards the prebuilt no-network error to the service.
	 */
	@Override
	protected void onHandleNoNetwork() {
		sendReceiptService.onSendReceiptError(noNetworkResponse());
	}

	/**
	 * Called by the presenter when the server accepts the request; relays the response, whose
	 * message the presenter has already set.
	 */
	@Override
	public void onSendReceiptSuccess(CLSendReceiptResponse clSendReceiptResponse) {
		sendReceiptService.onSendReceiptSuccess(clSendReceiptResponse);
	}

	/**
	 * Called by the presenter on a server error, an unauthorized session or a failed request;
	 * relays the error unchanged.
	 */
	@Override
	public void onSendReceiptError(CLErrorResponse clErrorResponse) {
		sendReceiptService.onSendReceiptError(clErrorResponse);
	}
}
