/*
 * Drives a card (non-cash) payment through a card reader and the payment host, and relays the
 * outcomes to a UI callback. A payment starts when the reader reports card data through
 * onInitPayment, which sends an init-payment request. If that succeeds, the UI is either asked to
 * confirm a debit transfer, or the start-payment request goes out at once through the payment
 * model. The host status then decides the next step: the reader finishes the sale, or a signature
 * is collected under a timer and confirmed, or TC advice is sent; confirm and TC-advice outcomes
 * end in onTransactionSuccess. Mutable fields carry state across these asynchronous callbacks: the
 * payment, the reader container, the latest response, the signature, and the timeout and TC-advice
 * flags.
 */
package com.prirerio.android.sdk.payment.noncash;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLCardProcessingMode;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.CLServiceCallbackPayment;
import com.prirerio.android.sdk.CLTransferDetail;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.ApprovalStatus;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONServiceError;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanionHandler;
import com.prirerio.android.sdk.companion.reader.ICLReaderConnection;
import com.prirerio.android.sdk.companion.reader.ICLReaderHandler;
import com.prirerio.android.sdk.model.CLBankSetting;
import com.prirerio.android.sdk.model.CLPrintObject;
import com.prirerio.android.sdk.model.CLTransactionNameEnum;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.initpayment.CLInitPaymentPresenter;
import com.prirerio.android.sdk.payment.reversal.CLReversalPaymentPresenter;
import com.prirerio.android.sdk.printing.CLPrinterHandler;
import com.prirerio.android.sdk.printing.ICLPrinterService;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLLoggingHelper;
import com.prirerio.android.sdk.util.CLStringUtil;

import java.util.ArrayList;

import static com.prirerio.android.sdk.bean.ApprovalStatus.APPROVED;
import static com.prirerio.android.sdk.bean.ApprovalStatus.PENDING_SIGNATURE;
import static com.prirerio.android.sdk.bean.ApprovalStatus.PENDING_TC_ADVICE;
import static com.prirerio.android.sdk.model.CLDeviceTypeEnum.INGENICO_ICMP_122;
import static com.prirerio.android.sdk.service.CLErrorStatus.CHECK_TRANSACTION_HISTORY;
import static com.prirerio.android.sdk.service.CLErrorStatus.TRANSACTION_REVERSED;
import static com.prirerio.android.sdk.service.CLErrorStatus.UNAUTHORIZED_USER;

/**
 * Implements the host, reader-connection, payment-flow and printer interfaces itself, so the
 * handlers, model and sub-presenters it creates report back into this one object.
 */
class CLPaymentPresenter extends CLBasePresenter implements 
	CLServiceCallbackPayment<JSONServiceDTO,CLPaymentResponse>,
	ICLReaderConnection, ICLPaymentFlow, CLPaymentServiceCallback,ICLPaymentPresenter,ICLPrinterService{

	private static final String TAG = "CLPaymentPresenter";

	/**
	 * Application context from construction; some resource strings come from it, others from
	 * applicationState.getCurrentContext().
	 */
	private Context context;
	/**
	 * Companion passed to doInitReaderConnection and read for device type and serial number
	 * throughout the flow, so that call has to come before a payment starts.
	 */
	private CLReaderCompanion companion;
	private ICLReaderHandler readerHandler;
	private ICLPaymentModel paymentModel;
	private CLPrinterHandler printerHandler;
	/**
	 * Set by doInitReaderConnection or doInitPrinterConnection; the flow's results are delivered
	 * through it, so one of those must run first.
	 */
	private CLPaymentHandlerCallback paymentCallback;

	/**
	 * readerResponse is the reader container sent with init and start payment; responseContainer
	 * is the host container from start payment, passed later to the issuer script write; signature
	 * is kept from doProceedSignature until confirm payment.
	 */
	private String signature,readerResponse,responseContainer,transactionRequestId;
	private CLPayment clPayment;
	/**
	 * Reversal record built in onSetCurrentTransactionId once init payment succeeds;
	 * onReversalRequest sends it as it stands.
	 */
	private CLPaymentFailed transactionFailed;
	/**
	 * Starts empty so it can be read before any host reply; replaced first by the init-payment
	 * response and then by the start-payment response.
	 */
	private CLPaymentResponse paymentResponse = new CLPaymentResponse();

	/**
	 * Created anew by each onConfirmPayment on the calling thread's looper; doProceedSignature
	 * cancels the pending timer through it, so it belongs after onConfirmPayment.
	 */
	private Handler signatureTimeoutHandler;

	/**
	 * Signature Timeout Handler
	 * when no signature arrives in time, the issuer script is still written
	 * and the flag makes the following steps report a signature timeout.
	 */

	private boolean isSignatureTimeout = false;
	/**
	 * Set just before TC advice is sent and cleared on each start-payment success; it lets
	 * onTransactionSuccess report a still-pending status instead of sending the advice again.
	 */
	private boolean isTcAdviceSent = false;
	private Runnable signatureTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			CLLoggingHelper.verbose(TAG, "SIGNATURE TIMEOUT!");
			// Set before the script write so that onWriteIssuerScriptBeforeConfirmPaymentSuccess
			// already sees it when the reader answers.
			isSignatureTimeout = true;

			// Uses the approval code and responseContainer from the start-payment reply, as the
			// normal path in doProceedSignature does.
			readerHandler.doWriteIssuerScriptBeforeConfirmPayment(companion.getDeviceTypeEnum(),
					paymentResponse.getApprovalCode(), responseContainer);
		}
	};

	/**
	 * The reader handler and payment model get this presenter as their callback; companion and
	 * paymentCallback stay null until an init-connection method runs.
	 */
	CLPaymentPresenter(Context applicationContext, ICLApplicationState applicationState){
		super(applicationState);
		context = applicationContext;
		readerHandler = new CLReaderCompanionHandler(applicationContext,this);
		printerHandler = new CLPrinterHandler(applicationContext);
		paymentModel = new CLPaymentModel(this);
	}

	/**
	 * A hybrid companion also opens the printer connection, before the reader one; a null
	 * companion opens nothing but still leaves the stored companion null.
	 */
	@Override
	public void doInitReaderConnection(CLPaymentHandlerCallback paymentProxyUICallback, CLReaderCompanion readerCompanion) {
		paymentCallback = paymentProxyUICallback;
		companion = readerCompanion;

		if(readerCompanion != null) {
			if(readerCompanion.isHybrid()) {
				printerHandler.doInitPrinterConnection(this);

				readerHandler.doInitReaderConnection(this, readerCompanion);
			} else {
				readerHandler.doInitReaderConnection(this, readerCompanion);
			}
		}
	}

	/**
	 * Printer-only setup; stores the UI callback so printer events can be reported without a
	 * reader connection.
	 */
	@Override
	public void doInitPrinterConnection(CLPaymentHandlerCallback paymentProxyUICallback) {
		paymentCallback = paymentProxyUICallback;
		printerHandler.doInitPrinterConnection(this);
	}

	/**
	 * Only hands the payment to the reader; the presenter's clPayment and readerResponse are set
	 * later, when the reader calls onInitPayment.
	 */
	@Override
	public void doStartNonCash(CLReaderCompanion readerCompanion, CLPayment clPayment) {
		readerHandler.onStartNonCashTransactionFlow(
			readerCompanion.getDeviceTypeEnum(),
			clPayment
		);
	}

	/**
	 * Attaches the stored companion to the payment, then sends init payment with the reader
	 * container; the reply comes back through the init-payment callbacks below.
	 */
	public void doInitPayment(CLPayment clPayment) {
		clPayment.setReaderCompanion(companion);

		new CLInitPaymentPresenter(applicationState,this)
				.doInitPayment(clPayment, readerResponse);
	}

	/**
	 * The response is stored before onSetCurrentTransactionId, which reads its transaction request
	 * id. With a transfer detail the UI is asked to confirm and start payment waits for
	 * doStartDebitTransfer; without one it starts at once.
	 */
	@Override
	public void onInitPaymentSuccess(JSONServiceDTO payload, CLPaymentResponse paymentResponse) {
		readerHandler.onInitPaymentSuccess(companion,payload);
		this.paymentResponse = paymentResponse;
		onSetCurrentTransactionId();

		CLTransferDetail transferDetail = payload.getTransferDetail();
		if (transferDetail != null) {
            this.paymentResponse.setTransferDetail(transferDetail);
			paymentCallback.onConfirmDebitTransfer(this.paymentResponse);
		}else{
			onStartPayment(readerResponse);
		}
	}

	@Override
	public void onInitPaymentError(CLErrorResponse errorResponse) {
		handleInitPaymentError(errorResponse);
	}

	/**
	 * An unauthorized init is handled exactly like an init error; unlike onServiceUnauthorized,
	 * the session is not revoked here.
	 */
	@Override
	public void onInitPaymentUnauthorized(CLErrorResponse errorResponse) {
		handleInitPaymentError(errorResponse);
	}

	/**
	 * Same error mapping as handleInitPaymentError, but the reader is told that init timed out
	 * rather than failed.
	 */
	@Override
	public void onInitPaymentFailure(CLErrorResponse errorResponse) {
		paymentCallback.onPaymentError(errorResponse, null);

		final JSONServiceDTO JSONServiceDTO = new JSONServiceDTO();
		JSONServiceDTO.setError(new JSONServiceError(
				errorResponse.getErrorCode(),
				errorResponse.getErrorMessage(),
				errorResponse.getHostErrorMessage(),
				errorResponse.getHostErrorMessage()
		));
		
		readerHandler.onInitPaymentTimeout(companion,JSONServiceDTO);
	}

	// Transaction Id
	private void onSetCurrentTransactionId(){
		// create payment failed
		transactionRequestId = String.valueOf(paymentResponse.getTransactionRequestId());
		// Needs clPayment from onInitPayment and the user from applicationState; the reversal mode
		// is a fixed value.
		transactionFailed = new CLPaymentFailed();
		transactionFailed.setTransactionId(transactionRequestId);
		transactionFailed.setMobileUser(applicationState.getUser().getUserId());
		transactionFailed.setReversalMode("S");
		transactionFailed.setBillID(clPayment.getBillID());
		transactionFailed.setMerchantTransactionID(clPayment.getMerchantTransactionID());
	}

	/**
	 * Reports to the UI first, then wraps the same code and messages in a DTO for the reader's
	 * init-error handling.
	 */
	private void handleInitPaymentError(CLErrorResponse errorResponse) {
		paymentCallback.onPaymentError(errorResponse, null);

		final JSONServiceDTO JSONServiceDTO = new JSONServiceDTO();
		JSONServiceDTO.setError(new JSONServiceError(
				errorResponse.getErrorCode(),
				errorResponse.getErrorMessage(),
				errorResponse.getHostErrorMessage(),
				errorResponse.getHostErrorMessage()
		));

		readerHandler.onInitPaymentError(companion, JSONServiceDTO);
	}

	@Override
	public void onReaderNotLinked(CLErrorResponse errorResponse) {
		// Marks the application-state companion disconnected before reporting, so that companion
		// has to be set.
		applicationState.getReaderCompanion().setConnected(false);
		handleInitPaymentError(errorResponse);
	}

	@Override
	public void doStartDebitTransfer(CLPaymentResponse paymentResponse) {
		// Sends the same start-payment request as onStartPayment, built from the stored payment,
		// response and reader container.
		doStartPaymentRequest();
	}

	/**
	 * Replaces the stored reader container before sending; onInitPaymentSuccess passes the stored
	 * value back in, so on that path the container is unchanged.
	 */
	public void onStartPayment(String readerResponse){
		setReaderResponse(readerResponse);
		doStartPaymentRequest();
	}

	private void setReaderResponse(String container){
		readerResponse = container;
	}

	private void doStartPaymentRequest(){
		JSONServiceDTO JSONServiceDTO = getStartPaymentDto();
		// The model was built with this presenter as its callback, so the host reply comes back
		// into the service callbacks of this class.
		paymentModel.doStartPayment(applicationState.getJsonHttpUtil(),
                applicationState.getSessionKey(), null, JSONServiceDTO, applicationState.getKeyJCE(),  readerResponse);
	}
	
	/**
	 * The service name follows the card processing mode: LOCAL_CARD gives START_PAYMENT_LOCAL,
	 * INTERNATIONAL_CARD gives START_PAYMENT_INTERNATIONAL, and any other mode, null included,
	 * keeps START_PAYMENT.
	 */
	private JSONServiceDTO getStartPaymentDto(){
		final JSONServiceDTO JSONServiceDTO = new JSONServiceDTO();
		ServiceName requestName = ServiceName.START_PAYMENT;

		if (clPayment.getCardProcessingMode() == CLCardProcessingMode.LOCAL_CARD) {
			requestName = ServiceName.START_PAYMENT_LOCAL;
		} else if(clPayment.getCardProcessingMode() == CLCardProcessingMode.INTERNATIONAL_CARD){
			requestName = ServiceName.START_PAYMENT_INTERNATIONAL;
		}

		JSONServiceDTO.setServiceName(requestName.name());
		JSONServiceDTO.setBillID(clPayment.getBillID());
		JSONServiceDTO.setSecurityType(clPayment.getSecurityType());
		JSONServiceDTO.setTransferDetail(clPayment.getTransferDetail());
		getStartPaymentDto(JSONServiceDTO);

		return JSONServiceDTO;
	}

	/**
	 * Fills the fields shared with the payment: user, reader device and serial, reader container,
	 * location, amount and request id. The payment's location model and location are read
	 * directly, so both must be non-null; a coordinate of 0.0 is sent as the text 0.0.
	 */
	private void getStartPaymentDto(@NonNull JSONServiceDTO JSONServiceDTO){
		JSONServiceDTO.setUserID(applicationState.getUser().getUserId());
		JSONServiceDTO.setDeviceTypeEnum(companion.getDeviceTypeEnum());
		JSONServiceDTO.setRequestContainer(readerResponse);
		JSONServiceDTO.setReaderSerialNo(companion.getSerialNumber());
		JSONServiceDTO.setTransactionType(clPayment.getTransactionType());
		JSONServiceDTO.setAltitude(String.valueOf(clPayment.getLocationModel().getLocation().getAltitude()));
		JSONServiceDTO.setLongitude(String.valueOf(clPayment.getLocationModel().getLocation().getLongitude()));
		JSONServiceDTO.setLatitude(String.valueOf(clPayment.getLocationModel().getLocation().getLatitude()));
		JSONServiceDTO.setClientTransactionTimeZone(clPayment.getClientTimeZone());
		JSONServiceDTO.setTotalAmount(clPayment.getAmount());
		JSONServiceDTO.setVerificationMode(clPayment.getVerificationMode());
		// paymentResponse still holds the init-payment reply here, so this is the request id that
		// init returned.
		JSONServiceDTO.setTransactionRequestID(paymentResponse.getTransactionRequestId());
		JSONServiceDTO.setItemDesc(clPayment.getDescription());
		JSONServiceDTO.setMerchantTransactionID(clPayment.getMerchantTransactionID());

	}

	@Override
	public void onServiceSuccess(JSONServiceDTO payload, CLPaymentResponse successResponse) {
		super.updateSession(payload);
		// Kept for the issuer script write that comes before confirm payment.
		responseContainer = payload.getResponseContainer();
		// A new start-payment result may need its own TC advice, so the sent flag is cleared.
		isTcAdviceSent = false;

		paymentResponse = successResponse;
		paymentResponse.setTransactionNameEnum(CLTransactionNameEnum.SALE);
		paymentResponse.setMerchant(applicationState.getMerchant());

		// Application-state values only fill gaps: the reply's own transaction type and
		// verification mode stay when present.
		if(paymentResponse.getTransactionType()==null) {
            paymentResponse.setTransactionType(applicationState.getTransactionType());
        }

		paymentResponse.setBankSetting(getBankSetting(payload));
		paymentResponse.setMessage(applicationState.getCurrentContext().getResources().
				getString(R.string.start_payment_success));

		if(paymentResponse.getVerificationMode() == null && payload.getVerificationMode() != null){
			paymentResponse.setVerificationMode(payload.getVerificationMode());
		}

		// Needs a transaction detail in the payload. APPROVED and PENDING_TC_ADVICE hand over to
		// the reader, PENDING_SIGNATURE starts signature capture, and any other or unknown status
		// is only logged, so the UI gets no callback on that path.
		ApprovalStatus approvalCode = ApprovalStatus.getApprovalCode(payload.getTransactionDetail().getTransactionStatus());

		if (approvalCode != null) {
			if (approvalCode == APPROVED || approvalCode == PENDING_TC_ADVICE) {
				readerHandler.onStartPaymentSuccess(companion,payload);
			} else if (approvalCode == PENDING_SIGNATURE){
				onConfirmPayment(payload);
			} else{
				CLLoggingHelper.verbose(TAG,"Unhandled approval code: " + approvalCode.getMessage());
			}
		} else{
			CLLoggingHelper.verbose(TAG,"Unhandled approval code: NULL");
		}
	}

	@Override
	public void onServiceError(JSONServiceDTO payload, CLPaymentResponse errorResponse) {
		// The reader is told first, then the host error becomes a CLErrorResponse for the UI.
		readerHandler.onStartPaymentError(companion,payload);

		CLErrorResponse clErrorResponse = new CLErrorResponse();
		clErrorResponse.setErrorCode(payload.getError().getCode());
		clErrorResponse.setErrorMessage(payload.getError().getMessage());
		// A missing or non-numeric host response code becomes 0.
		int hostErrorCode = 0;
		// A host response code of "05" gives 5, while "A1" or null gives 0.
		try {
			hostErrorCode = payload.getError().getHostResponseCode() != null
					? Integer.parseInt(payload.getError().getHostResponseCode()) : 0;
		} catch (NumberFormatException e) {
			hostErrorCode = 0;
		}
		clErrorResponse.setHostErrorCode(hostErrorCode);
		// A null host message becomes an empty string, so the UI never receives null in this
		// field.
		clErrorResponse.setHostErrorMessage(payload.getError().getHostErrorMessage() != null
				? payload.getError().getHostErrorMessage() : "");

		paymentCallback.onPaymentError(clErrorResponse,null);
	}

	@Override
	public void onServiceUnauthorized(CLPaymentResponse unauthorizedResponse) {
		// The session is revoked first; then the reader gets a null payload and the UI a localized
		// unauthorized-user error.
		super.revokeSession();
		readerHandler.onStartPaymentError(companion,null);

		CLErrorResponse errorObject = new CLErrorResponse();
		errorObject.setErrorCode(UNAUTHORIZED_USER.getCode());
		errorObject.setErrorMessage(applicationState.getCurrentContext().getResources().
				getString(CLErrorStatus.getErrorMessageByCode(UNAUTHORIZED_USER.getCode())));

		paymentCallback.onPaymentError(errorObject,null);
	}

	@Override
	public void onServiceFailed(CLPaymentResponse failDescription) {
		// A failed start payment is reported as a timeout with the check-transaction-history code,
		// after the reader has been told of the timeout.
		readerHandler.onStartPaymentTimeout(companion,null);
		doNotifyUserCheckTransactionHistory();
	}

	/**
	 * Returns null when the payload has no bank setting. The payload's own object is changed and
	 * returned: the logo name becomes a drawable id in the current package, which Android gives as
	 * 0 when no such drawable exists, and the print logo gets a suffix, so "logo" becomes
	 * "logo.png".
	 */
	private CLBankSetting getBankSetting(@NonNull JSONServiceDTO payload){
		CLBankSetting clBankSetting = null;
		if(payload.getBankSetting() != null){
			clBankSetting = payload.getBankSetting();
			clBankSetting.setbLogo(applicationState.getCurrentContext().getResources()
					.getIdentifier(payload.getBankSetting().getBankLogo(),"drawable",
							applicationState.getCurrentContext().getPackageName()));

			clBankSetting.setbLForPrint(payload.getBankSetting().getBankLogoForPrint() + ".png");
			clBankSetting.setBankCode(payload.getBankSetting().getBankCode());
		}
		return clBankSetting;
	}

	// tells the user to check the transaction history
	private void doNotifyUserCheckTransactionHistory(){
		// Timeouts, an unexpected card removal and reversal failures end here; delivered through
		// onPaymentTimeout, unlike onConfirmSignatureTimeout, which sends the same code through
		// onProvideSignatureTimeout.
		CLErrorResponse responseStatus = new CLErrorResponse();
		responseStatus.setErrorCode(CHECK_TRANSACTION_HISTORY.getCode());
		responseStatus.setErrorMessage(applicationState.getCurrentContext().getResources().
				getString(CLErrorStatus.getErrorMessageByCode(CHECK_TRANSACTION_HISTORY.getCode())));

		paymentCallback.onPaymentTimeout(responseStatus);
	}

	// Reversal
	private void doReversalRequest(CLPaymentFailed clPayment){
		CLLoggingHelper.verbose(TAG, "Send reversal");
		// The reversal presenter gets this presenter as its callback, so the result comes back
		// through the reversal callbacks below.
		new CLReversalPaymentPresenter(applicationState,this).doReversalPayment(clPayment);
	}

	@Override
	public void onReversalRequest() {
		// Relies on transactionFailed from onSetCurrentTransactionId, so it belongs after a
		// successful init payment.
		doReversalRequest(transactionFailed);
	}

	@Override
	public void onReversalSuccess(JSONServiceDTO payload, CLPaymentResponse successResponse) {
		// A successful reversal still reaches the UI as a payment error, with the
		// transaction-reversed code, after the session is refreshed and the reader told to end the
		// failed transaction.
		super.updateSession(payload);
		readerHandler.doProceedTransactionFailed(companion,payload);

		CLErrorResponse status = new CLErrorResponse();
		status.setErrorCode(TRANSACTION_REVERSED.getCode());
		status.setErrorMessage(applicationState.getCurrentContext().getResources().
				getString(CLErrorStatus.getErrorMessageByCode(TRANSACTION_REVERSED.getCode())));

		paymentCallback.onPaymentError(status, null);
	}

	@Override
	public void onReversalError(JSONServiceDTO payload, CLPaymentResponse errorResponse) {
		// The three reversal failure callbacks share one rule: if the signature timer has already
		// fired, the signature-timeout path is used; otherwise the user is told to check the
		// transaction history.
		if(isSignatureTimeout){
			onConfirmSignatureTimeout();
		}else{
			doNotifyUserCheckTransactionHistory();
		}
	}

	@Override
	public void onReversalUnauthorized(CLPaymentResponse unauthorizedResponse) {
		if(isSignatureTimeout){
			onConfirmSignatureTimeout();
		}else{
			doNotifyUserCheckTransactionHistory();
		}
	}

	@Override
	public void onReversalFailed(CLPaymentResponse failDescription) {
		if(isSignatureTimeout){
			onConfirmSignatureTimeout();
		}else{
			doNotifyUserCheckTransactionHistory();
		}
	}

	public void onConfirmPayment(JSONServiceDTO payload){
		// The reader is told first, then the timer is armed before the UI is asked, so the
		// countdown is already running while the UI shows the request.
		readerHandler.onConfirmPaymentRequest(companion, payload);

		paymentResponse.setMessage(context.getResources().getString(R.string.please_provide_signature));

		// Timeout in seconds: 30 for INGENICO_ICMP_122 and 60 for any other reader; 60 * 1000
		// gives a 60000 ms delay, and the UI receives the value in seconds.
		final int CONFIRM_PAYMENT_TIMEOUT = (companion.getDeviceTypeEnum() == INGENICO_ICMP_122)
				? 30
				: 60;

		// Cleared before arming, so a flag left over from an earlier payment cannot cut this one
		// short.
		isSignatureTimeout = false;
		// if the timer expires before a signature arrives, isSignatureTimeout is set
		// as signal to the merchant to check the transaction history
		signatureTimeoutHandler = new Handler();
		signatureTimeoutHandler.postDelayed(signatureTimeoutRunnable, CONFIRM_PAYMENT_TIMEOUT * 1000);

		paymentCallback.onProvideSignatureRequest(paymentResponse,CONFIRM_PAYMENT_TIMEOUT);
	}

	@Override
	public void doProceedSignature(String scannedSignature) {
		signature = scannedSignature;
		// The pending timer is removed first. If it already fired, the runnable has written the
		// issuer script and only the timeout is reported; otherwise the script is written now and
		// the flow continues in onWriteIssuerScriptBeforeConfirmPaymentSuccess.
		signatureTimeoutHandler.removeCallbacks(signatureTimeoutRunnable);

		if(isSignatureTimeout){
			onConfirmSignatureTimeout();
		}else{
			readerHandler.doWriteIssuerScriptBeforeConfirmPayment(companion.getDeviceTypeEnum(),
					paymentResponse.getApprovalCode(), responseContainer);
		}
	}

	@Override
	public void onWriteIssuerScriptBeforeConfirmPaymentSuccess() {
		// Reached after a script write started by doProceedSignature or by the timer; the flag
		// decides between reporting the timeout and sending confirm payment with the stored
		// signature.
		if(isSignatureTimeout){
			onConfirmSignatureTimeout();
		}else{
			CLLoggingHelper.verbose(TAG, "Send confirm payment");
			new CLConfirmPaymentPresenter(applicationState,this).
				doConfirmPayment(signature, clPayment, paymentResponse.getTransactionId());
		}
	}

	@Override
	public void onConfirmPaymentSuccess(JSONServiceDTO payload, CLPaymentResponse successResponse) {
		// The stored signature goes through CLStringUtil.resizedVector with 320.0 first; only
		// status and signature are copied into paymentResponse, and its other fields stay as start
		// payment left them.
		successResponse.setSignature(CLStringUtil.resizedVector(signature, 320.0F));

		paymentResponse.setTransactionStatus(successResponse.getTransactionStatus());
		paymentResponse.setSignature(successResponse.getSignature());

		onTransactionSuccess();
	}

	@Override
	public void onConfirmPaymentError(JSONServiceDTO payload, CLPaymentResponse errorResponse) {
		// All four confirm-payment failure callbacks end the same way: the reader is told with no
		// payload, and the UI gets the check-transaction-history code on the signature-timeout
		// path.
		readerHandler.onConfirmPaymentError(companion, null);
		CLLoggingHelper.verbose(TAG, "Confirm payment error");
		onConfirmSignatureTimeout();
	}

	@Override
	public void onConfirmPaymentFailed(CLErrorResponse clResponse) {
		readerHandler.onConfirmPaymentError(companion, null);
		CLLoggingHelper.verbose(TAG, "Confirm payment failed");
		onConfirmSignatureTimeout();
	}

	@Override
	public void onConfirmPaymentReaderTimeout() {
		readerHandler.onConfirmPaymentError(companion, null);
		CLLoggingHelper.verbose(TAG, "Confirm payment reader timeout");
		onConfirmSignatureTimeout();
	}

	@Override
	public void onConfirmPaymentUnauthorized(CLErrorResponse clResponse) {
		readerHandler.onConfirmPaymentError(companion, null);
		CLLoggingHelper.verbose(TAG, "Confirm payment unauthorized");
		onConfirmSignatureTimeout();
	}

	private void onConfirmSignatureTimeout(){
		/**
		 * Custom behavior when timeout signature
		 */
		CLErrorResponse responseStatus = new CLErrorResponse();
		// Same code and message as doNotifyUserCheckTransactionHistory, but delivered through
		// onProvideSignatureTimeout rather than onPaymentTimeout.
		responseStatus.setErrorCode(CHECK_TRANSACTION_HISTORY.getCode());

		responseStatus.setErrorMessage(applicationState.getCurrentContext().getResources().
				getString(CLErrorStatus.getErrorMessageByCode(CHECK_TRANSACTION_HISTORY.getCode())));

		paymentCallback.onProvideSignatureTimeout(responseStatus);
	}

	@Override
	public void onCardRemovedUnexpected(String removeCardMessage) {
		// Reported like a timeout with the check-transaction-history code; the given message is
		// not passed to the UI.
		doNotifyUserCheckTransactionHistory();
	}

	// TCAdvice
	@Override
	public void onTCAdviceError(CLPaymentResponse errorResponse) {
		// Every TC advice outcome leads to onTransactionSuccess; isTcAdviceSent is already true
		// then, so a status that is still pending is reported as success rather than sent again.
		onTransactionSuccess();
	}

	@Override
	public void onTCAdviceSuccess(JSONServiceDTO payload, CLPaymentResponse successResponse) {
		// Only a successful advice updates status and message; if the host now returns APPROVED,
		// onTransactionSuccess takes its approved branch.
		paymentResponse.setTransactionStatus(successResponse.getTransactionStatus());
		paymentResponse.setMessage(successResponse.getMessage());

		onTransactionSuccess();
	}

	@Override
	public void onTCAdviceUnAuthorized(CLPaymentResponse unauthorizedResponse) {
		onTransactionSuccess();
	}

	@Override
	public void onTCAdviceFailed(CLPaymentResponse failDescription) {
		onTransactionSuccess();
	}

	/**
	 * Reader Companion
	 */
	@Override
	public void doUnregisterReceiver(CLReaderCompanion readerCompanion) {
		readerHandler.onUnregisterReceiver(readerCompanion);
	}

	/**
	 * Printer Companion
	 */
	@Override
	public void doUnregisterPrinterReceiver() {
		printerHandler.doUnregisterPrinterReceiver();
	}

	@Override
	public void doCancelDebitTransfer() {

	}

	@Override
	public void doCloseReaderConnection(CLReaderCompanion readerCompanion) {
		readerHandler.doCloseReaderConnection(readerCompanion);
	}

	@Override
	public void doPrint(CLPaymentResponse paymentResponse) {
		printerHandler.doPrint(paymentResponse);
	}

	@Override
	public void doPrintFreeText(ArrayList<CLPrintObject> printObjects) {
		printerHandler.doPrintFreeText(printObjects);
	}

	@Override
	public void doCheckReaderCompanion() {
		// Reports the application-state companion as a success without checking whether it is
		// connected or null.
		paymentCallback.onReaderSuccess(applicationState.getReaderCompanion());
	}

	@Override
	public void doCheckPrinterCompanion() {
		printerHandler.doCheckPrinterCompanion();
	}

	@Override
	public void onReaderDisconnected(CLReaderCompanion readerCompanion, boolean isClearCache) {
		// Copies message and connection state into the application-state companion when one
		// exists; if isClearCache is set, the cached companion is cleared only after the UI has
		// been told.
		if(applicationState.getReaderCompanion() != null){
			applicationState.getReaderCompanion().setMessage(readerCompanion.getMessage());
			applicationState.getReaderCompanion().setConnected(readerCompanion.isConnected());
		}

		CLErrorResponse errorObject = new CLErrorResponse();
		errorObject.setErrorCode(CLErrorStatus.READER_DISCONNECTED.getCode());
		errorObject.setErrorMessage(applicationState.getCurrentContext().getResources().
				getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_DISCONNECTED.getCode())));

		paymentCallback.onReaderError(errorObject);

		if(isClearCache){
			applicationState.setReaderCompanion(null);
		}
	}

	@Override
	public void onNoReaderPaired(CLReaderCompanion readerCompanion) {
		if(applicationState.getReaderCompanion() != null){
			applicationState.getReaderCompanion().setConnected(readerCompanion.isConnected());
			applicationState.getReaderCompanion().setMessage(readerCompanion.getMessage());
		}

		CLErrorResponse errorObject = new CLErrorResponse();
		errorObject.setErrorCode(CLErrorStatus.NO_READER_PAIRED.getCode());
		errorObject.setErrorMessage(applicationState.getCurrentContext().getResources().
				getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.NO_READER_PAIRED.getCode())));

		paymentCallback.onReaderError(errorObject);
	}

	@Override
	public void onConnectionError(String error) {
		// The raw error string is stored on the companion and also sent to the UI as the message,
		// with no resource lookup.
		if(applicationState.getReaderCompanion() != null){
			applicationState.getReaderCompanion().setConnected(false);
			applicationState.getReaderCompanion().setMessage(error);
		}

		CLErrorResponse errorObject = new CLErrorResponse();
		errorObject.setErrorCode(CLErrorStatus.READER_ERROR.getCode());
		errorObject.setErrorMessage(error);

		paymentCallback.onReaderError(errorObject);
	}

	@Override
	public void onGetSerialNumberSucceeded(String serialNumber) {
		// Updates the presenter's companion and the application-state one; the latter has to be
		// set.
		companion.setSerialNumber(serialNumber);
		applicationState.getReaderCompanion().setSerialNumber(serialNumber);
	}

	@Override
	public void onGetSerialNumberFailed(String error) {
		if(applicationState.getReaderCompanion() != null){
			applicationState.getReaderCompanion().setConnected(false);
			applicationState.getReaderCompanion().setMessage(error);
		}

		CLErrorResponse errorObject = new CLErrorResponse();
		errorObject.setErrorCode(CLErrorStatus.READER_FAILED_GET_SERIAL_NUMBER.getCode());
		errorObject.setErrorMessage(applicationState.getCurrentContext().getResources().
				getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_FAILED_GET_SERIAL_NUMBER.getCode())));

		paymentCallback.onReaderError(errorObject);
	}

	@Override
	public void onReaderConnecting(CLReaderCompanion readerCompanion) {
		// Connecting and connected act alike: both copy state and message into the
		// application-state companion, which has to be set, and call onReaderSuccess.
		applicationState.getReaderCompanion().setConnected(readerCompanion.isConnected());
		applicationState.getReaderCompanion().setMessage(readerCompanion.getMessage());

		paymentCallback.onReaderSuccess(applicationState.getReaderCompanion());
	}

	@Override
	public void onReaderConnected(CLReaderCompanion readerCompanion) {
		applicationState.getReaderCompanion().setConnected(readerCompanion.isConnected());
		applicationState.getReaderCompanion().setMessage(readerCompanion.getMessage());

		paymentCallback.onReaderSuccess(applicationState.getReaderCompanion());
	}

	/**
	 * Reader Connection : onInitPayment
	 */
	@Override
	public void onInitPayment(String readerResponse, boolean isReaderRemoved, CLPayment clPayment) {

		// Entry point from the reader once card data is read; container and payment are stored
		// first because init payment, start payment and the reversal record all read them.
		this.readerResponse = readerResponse;
		this.clPayment = clPayment;
		doInitPayment(clPayment);
	}

	@Override
	public void onTransactionSuccess() {
		// Replaces any verification mode from the host reply with the payment's own.
		paymentResponse.setVerificationMode(clPayment.getVerificationMode());

		// PENDING_TC_ADVICE goes through the advice once, APPROVED reports success with the
		// approved message, and any other status gives no callback.
		if(paymentResponse.getTransactionStatus() == PENDING_TC_ADVICE.getCode()){
			paymentResponse.setMessage(String.format("%s: %s",applicationState.getCurrentContext().getResources().
					getString(R.string.payment_status_info),PENDING_TC_ADVICE.getMessage()));
			// TC advice is sent once; the payment is reported pending only when the advice failed,
			// a successful advice reports the status the host gave it.
			if(!isTcAdviceSent) {
				onTcAdvice();
			} else {
				paymentCallback.onPaymentSuccess(paymentResponse);
			}
		}else if(paymentResponse.getTransactionStatus() == APPROVED.getCode()){
			paymentResponse.setMessage(String.format("%s : %s",context.getResources()
					.getString(R.string.payment_status_info),APPROVED.getMessage()));
			paymentCallback.onPaymentSuccess(paymentResponse);
		}
	}

	@Override
	public void onRemoveCard() {
		paymentCallback.onRemoveCard(context.getResources().getString(R.string.remove_card));
	}

	@Override
	public void onCardRemoved() {
		// Fixed English text, whereas onRemoveCard uses a string resource.
		paymentCallback.onCardRemoved("Card removed");
	}
	
	@Override
	public void onTransactionErrorByInteraction(String message) {
		/**
		 * the reader process was interrupted during the transaction,
		 * reported with the interrupted error code
		 */

		CLErrorResponse errorObject = new CLErrorResponse();
		errorObject.setErrorCode(CLErrorStatus.READER_PROCESS_INTERRUPTED.getCode());
		errorObject.setErrorMessage(applicationState.getCurrentContext().getResources().
				getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_PROCESS_INTERRUPTED.getCode())));
		// Sent without a response object; the given message is replaced by the localized
		// interrupted text.
		paymentCallback.onPaymentError(errorObject,null);
	}

	@Override
	public void onTcAdvice() {
		// A null status does nothing. The flag is set before the advice request, so the advice
		// callbacks that return to onTransactionSuccess end in success; a status that is not
		// pending goes straight to onTransactionSuccess.
		if(paymentResponse.getTransactionStatus() != null ){
			if (paymentResponse.getTransactionStatus() == PENDING_TC_ADVICE.getCode()) {
				isTcAdviceSent = true;
				new CLTCAdvicePresenter(applicationState,this)
						.doTCAdvice(companion, paymentResponse.getTransactionId());
			} else {
				onTransactionSuccess();
			}
		}
	}


	/**
	 * Printer Connection
	 */
	@Override
	public void onPrintingSuccess(CLPrinterCompanion companion) {
		// Printer results go straight to the UI callback, unchanged.
		paymentCallback.onPrinterSuccess(companion);
	}

	@Override
	public void onPrintingError(CLErrorResponse response) {
		paymentCallback.onPrinterError(response);
	}

	@Override
	public void doClosePrinterConnection(CLPrinterCompanion printerCompanion) {
		// Closes only when the given companion has a printer type; the handler closes its own
		// connection, not the passed object.
		if(printerCompanion.getCLPrinterTypeEnum() != null){
			printerHandler.doClosePrinterConnection();
		}
	}
}
