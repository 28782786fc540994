/*
 * Asks the payment service to create a GoPay QR code for a payment, and later asks for the status
 * of the transaction behind that QR code. Each public method builds a JSONServiceDTO from the
 * payment and the shared application state, then posts it through an anonymous
 * CLRequestObjectTask. That task reports back through one of three hooks: success, failure or
 * unauthorized. Each hook reports to the callback given to the constructor. The session key in the
 * application state is shared by both requests: a successful response replaces it, an unauthorized
 * one clears it to null, and every post sends whatever key is current. A status check needs the
 * transaction ID that a successful doPay puts in its CLGoPayQRResponse.
 */
package com.prirerio.android.sdk.payment.gopay;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.ApprovalStatus;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONTransaction;
import com.prirerio.android.sdk.bean.ResponseCodeStatus;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.model.CLBankSetting;
import com.prirerio.android.sdk.payment.CLGoPayQRResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.util.CLDateUtil;

import java.net.HttpURLConnection;

class CLGoPayQRPresenter extends CLBasePresenter
{
	/**
	 * Receives every outcome of both requests. It is set once in the constructor and never
	 * replaced.
	 */
	private CLGoPayQRCallback	goPayQRCallback;
	/**
	 * Holds the most recent successful QR generation result. It is rebuilt on every successful
	 * doPay and is only written here.
	 */
	private CLGoPayQRResponse	qrResponse;
	/**
	 * Holds the most recent successful status-check result. It is rebuilt on every successful
	 * status check.
	 */
	private CLGoPayQRResponse	cashQRResponse;

	CLGoPayQRPresenter( ICLApplicationState appState, CLGoPayQRCallback service )
	{
		super( appState );
		this.goPayQRCallback = service;
	}

	/**
	 * Returns nothing. The result arrives later through onGoPayQRSuccess or onGoPayQRError. The
	 * location is read from the payment's location model three times, so that model and its
	 * location must be non-null.
	 */
	public void doPay( CLPayment clPayment )
	{
		JSONServiceDTO serviceDto = new JSONServiceDTO();
		serviceDto.setServiceName( ServiceName.GOPAY_GENERATE_QRCODE.name() );
		serviceDto.setDevice( this.applicationState.getPropertyHolder()
			.getDevicePlatform() );
		serviceDto.setUserID( this.applicationState.getUser()
			.getUserId() );
		serviceDto.setTotalAmount( clPayment.getAmount() );
		serviceDto.setItemDesc( clPayment.getDescription() );
		serviceDto.setItemImage( clPayment.getItemImage() );
		serviceDto.setTransactionType( clPayment.getTransactionType() );
		// String.valueOf turns each coordinate into text, because the DTO carries altitude,
		// longitude and latitude as strings.
		serviceDto.setAltitude( String.valueOf( clPayment.getLocationModel()
			.getLocation()
			.getAltitude() ) );
		serviceDto.setLongitude( String.valueOf( clPayment.getLocationModel()
			.getLocation()
			.getLongitude() ) );
		serviceDto.setLatitude( String.valueOf( clPayment.getLocationModel()
			.getLocation()
			.getLatitude() ) );
		serviceDto.setClientTransactionTimeZone( clPayment.getClientTimeZone() );
		serviceDto.setMerchantTransactionID( clPayment.getMerchantTransactionID() );

		CLRequestObjectTask<JSONServiceDTO> generateQRTask = new CLRequestObjectTask<JSONServiceDTO>( null )
		{
			@Override
			protected void onSuccess( JSONServiceDTO jsonResponse )
			{
				// A response can arrive in onSuccess and still carry a service error. That case is
				// reported with HTTP 200 and a message resource looked up from the error code
				// through CLErrorStatus. The stored session key is left unchanged in this branch.
				if ( jsonResponse.getError() != null )
				{
					CLErrorResponse error = new CLErrorResponse();
					error.setErrorCode( jsonResponse.getError()
						.getCode() );
					error.setErrorMessage( applicationState.getCurrentContext()
						.getResources()
						.getString( CLErrorStatus.getErrorMessageByCode( jsonResponse.getError()
							.getCode() ) ) );
					error.setHttpStatusCode(HttpURLConnection.HTTP_OK);
					goPayQRCallback.onGoPayQRError( error );
				}
				else
				{
					// The new session key is stored before the callback runs, so any request
					// started from inside the callback is posted with it.
					applicationState.setSessionKey( jsonResponse.getSessionKey() );

					qrResponse = new CLGoPayQRResponse();
					qrResponse.setSuccess( true );
					qrResponse.setMessage( applicationState.getCurrentContext()
						.getResources()
						.getString( R.string.gopay_qr_created ) );
					qrResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
					// doCheckGoPayQRStatus later reads this transaction ID back from the response
					// passed to it.
					qrResponse.setTransactionId( jsonResponse.getTransactionID() );
					qrResponse.setQrCodeContent( jsonResponse.getQrCodeContent() );

					goPayQRCallback.onGoPayQRSuccess( qrResponse );
				}
			}

			// The result code is ignored, and every transport failure becomes REQUEST_FAILED. No
			// HTTP status is set here, unlike the service-error branch.
			@Override
			protected void onFailed( int result )
			{
				CLErrorResponse error = new CLErrorResponse();
				error.setErrorCode( CLErrorStatus.REQUEST_FAILED.getCode() );
				error.setErrorMessage( applicationState.getCurrentContext()
					.getResources()
					.getString( CLErrorStatus.getErrorMessageByCode( CLErrorStatus.REQUEST_FAILED.getCode() ) ) );
				goPayQRCallback.onGoPayQRError( error );
			}

			@Override
			protected void onUnauthorized( int statusCode, JSONServiceDTO serviceDto )
			{
				// Clearing the key means later posts go out with a null session key until a
				// successful response stores a new one. The status code is not used.
				applicationState.setSessionKey( null );
				CLErrorResponse error = new CLErrorResponse();
				error.setErrorCode( CLErrorStatus.UNAUTHORIZED_USER.getCode() );
				error.setErrorMessage( applicationState.getCurrentContext()
					.getResources()
					.getString( CLErrorStatus.getErrorMessageByCode( CLErrorStatus.UNAUTHORIZED_USER.getCode() ) ) );
				goPayQRCallback.onGoPayQRError( error );
			}
		};

		// Posting returns at once. Exactly one of the hooks above then delivers the outcome, using
		// the current session key and the key from the application state.
		generateQRTask.post( this.applicationState.getJsonHttpUtil(), serviceDto, applicationState.getSessionKey(), this.applicationState.getKeyJCE() );
	}

	/**
	 * Only the transaction ID of the given response is sent. Errors follow the same three patterns
	 * as doPay but go to onCheckGoPayQRStatusError.
	 */
	public void doCheckGoPayQRStatus( final CLGoPayQRResponse qrResponse )
	{
		JSONServiceDTO serviceDto = new JSONServiceDTO();
		serviceDto.setServiceName( ServiceName.GOPAY_CHECK_STATUS.name() );
		serviceDto.setDevice( this.applicationState.getPropertyHolder()
			.getDevicePlatform() );
		serviceDto.setUserID( this.applicationState.getUser()
			.getUserId() );
		serviceDto.setTransactionID( qrResponse.getTransactionId() );

		CLRequestObjectTask<JSONServiceDTO> checkStatusTask = new CLRequestObjectTask<JSONServiceDTO>( null )
		{
			@Override
			protected void onSuccess( JSONServiceDTO jsonResponse )
			{
				if ( jsonResponse.getError() != null )
				{
					CLErrorResponse error = new CLErrorResponse();
					error.setErrorCode( jsonResponse.getError()
						.getCode() );
					error.setErrorMessage( applicationState.getCurrentContext()
						.getResources()
						.getString( CLErrorStatus.getErrorMessageByCode( jsonResponse.getError()
							.getCode() ) ) );
					error.setHttpStatusCode(HttpURLConnection.HTTP_OK);
					goPayQRCallback.onCheckGoPayQRStatusError( error );
				}
				else
				{
					applicationState.setSessionKey( jsonResponse.getSessionKey() );

					// In the success branch, the transaction detail and the bank setting are read
					// without null checks, so a non-error response must carry both.
					JSONTransaction transaction = jsonResponse.getTransactionDetail();

					cashQRResponse = new CLGoPayQRResponse();
					cashQRResponse.setSuccess( true );
					cashQRResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
					cashQRResponse.setAid( jsonResponse.getAid() );
					// The response code is always SUCCESS here, whatever the transaction's state.
					// The real outcome is carried by the message, transactionStatus and
					// hostResponseCode.
					cashQRResponse.setResponseCode( ResponseCodeStatus.SUCCESS.getCode() );
					// The message is the status label, a colon, then the approval text mapped from
					// the transaction status. For example, label L and text M give "L: M".
					cashQRResponse.setMessage( String.format( "%s: %s", applicationState.getCurrentContext()
						.getResources()
						.getString( R.string.payment_status_info ), ApprovalStatus.getApprovalCode( jsonResponse.getTransactionDetail()
						.getTransactionStatus() )
						.getMessage() ) );
					cashQRResponse.setTid( jsonResponse.getBankSetting()
						.getBankTID() );
					cashQRResponse.setAmount( transaction.getAmountAuthorized() );
					cashQRResponse.setCardNo( transaction.getMaskedPAN() );
					cashQRResponse.setApprovalCode( transaction.getApprovalCode() );
					cashQRResponse.setTraceNo( transaction.getTraceNo() );
					cashQRResponse.setCardHolderName( transaction.getCardHolderName() );
					cashQRResponse.setBatchNo( transaction.getBatchNo() );

					// The returned array is used as date at index 0 and time at index 1.
					String[] transactionDateTime = CLDateUtil.getDisplayTransDate( jsonResponse );
					cashQRResponse.setTransDate( transactionDateTime[0] );
					cashQRResponse.setTransTime( transactionDateTime[1] );

					cashQRResponse.setMid( jsonResponse.getBankSetting()
						.getBankMID() );
					cashQRResponse.setInvoiceNo( transaction.getInvoiceNumber() );
					cashQRResponse.setCardType( transaction.getCardType() );
					cashQRResponse.setApplicationLabel( transaction.getApplicationLabel() );
					cashQRResponse.setRefNo( transaction.getRREFNo() );
					// A null or empty item description becomes "-", so this field is never blank.
					cashQRResponse.setTransDesc( jsonResponse.getItemDesc() == null || jsonResponse.getItemDesc()
						.equals( "" ) ? "-" : jsonResponse.getItemDesc() );
					cashQRResponse.setSignature( null );
					cashQRResponse.setTransactionId( transaction.getTransactionId() );

					cashQRResponse.setVerificationMode( jsonResponse.getVerificationMode() );

					cashQRResponse.setHostResponseCode( transaction.getHostResponseCode() );

					// This field is copied only when present. Otherwise the response keeps its
					// default.
					if ( transaction.getMerchantTransactionId() != null )
					{
						cashQRResponse.setMerchantTransactionId( transaction.getMerchantTransactionId() );
					}

					cashQRResponse.setApprovedCurrencyCode( transaction.getApprovedCurrencyCode() );
					cashQRResponse.setTransactionType( transaction.getPaymentType() );
					cashQRResponse.setBankName( transaction.getAcquirerBankName() );

					// The status string is parsed with Integer.valueOf, so "2" gives 2 and a
					// non-numeric value throws NumberFormatException. A null status is skipped,
					// which leaves the field unset.
					if ( transaction.getTransactionStatus() != null )
					{
						cashQRResponse.setTransactionStatus( Integer.valueOf( transaction.getTransactionStatus() ) );
					}

					cashQRResponse.setAIDICC( transaction.getAIDICC() );
					cashQRResponse.setTerminalVerificationResults( transaction.getTerminalVerificationResults() );
					// A missing cryptogram is shown as "-".
					cashQRResponse.setApplicationCryptogram( transaction.getApplicationCryptogram() != null ? transaction.getApplicationCryptogram() : "-" );

					cashQRResponse.setFooterReceiptBank( transaction.getFooterReceiptBank() );
					cashQRResponse.setFooterReceiptMerchant( transaction.getFooterReceiptMerchant() );
					cashQRResponse.setUserName( jsonResponse.getUserID() );
					cashQRResponse.setMerchant( applicationState.getMerchant() );

					cashQRResponse.setClientTransactionTimeZone( transaction.getClientTransactionTimeZone() );

					CLBankSetting bankSetting = getBankSetting( jsonResponse );
					cashQRResponse.setBankSetting( bankSetting );

					goPayQRCallback.onCheckGoPayQRStatusSuccess( cashQRResponse );
				}
			}

			// Returns null when the response has no bank setting. Otherwise it fills the display
			// fields on the object the getter returns. For the logo, Resources.getIdentifier looks
			// up a drawable by name in the app package and yields 0 when none exists. For the
			// print logo, ".png" is appended, so "logo" becomes "logo.png".
			private CLBankSetting getBankSetting( JSONServiceDTO jsonServiceDTO )
			{
				CLBankSetting bankSetting = null;
				if ( jsonServiceDTO.getBankSetting() != null )
				{
					bankSetting = jsonServiceDTO.getBankSetting();

					bankSetting.setbLogo( applicationState.getCurrentContext()
						.getResources()
						.getIdentifier( jsonServiceDTO.getBankSetting()
								.getBankLogo(), "drawable",
							applicationState.getCurrentContext()
								.getPackageName() ) );

					bankSetting.setbLForPrint( jsonServiceDTO.getBankSetting()
						.getBankLogoForPrint() + ".png" );
					bankSetting.setBankCode( jsonServiceDTO.getBankSetting()
						.getBankCode() );

				}
				return bankSetting;
			}

			@Override
			protected void onFailed( int result )
			{
				// This mirrors doPay's failure hook but routes the error to the status-check error
				// callback.
				CLErrorResponse error = new CLErrorResponse();
				error.setErrorCode( CLErrorStatus.REQUEST_FAILED.getCode() );
				error.setErrorMessage( applicationState.getCurrentContext()
					.getResources()
					.getString( CLErrorStatus.getErrorMessageByCode( CLErrorStatus.REQUEST_FAILED.getCode() ) ) );
				goPayQRCallback.onCheckGoPayQRStatusError( error );
			}

			@Override
			protected void onUnauthorized( int statusCode, JSONServiceDTO serviceDto )
			{
				// This mirrors doPay's unauthorized hook: it clears the session key and reports
				// UNAUTHORIZED_USER to the status-check error callback.
				applicationState.setSessionKey( null );
				CLErrorResponse error = new CLErrorResponse();
				error.setErrorCode( CLErrorStatus.UNAUTHORIZED_USER.getCode() );
				error.setErrorMessage( applicationState.getCurrentContext()
					.getResources()
					.getString( CLErrorStatus.getErrorMessageByCode( CLErrorStatus.UNAUTHORIZED_USER.getCode() ) ) );
				goPayQRCallback.onCheckGoPayQRStatusError( error );
			}
		};
		// The status request goes out with the session key stored at the moment of posting.
		checkStatusTask.post( this.applicationState.getJsonHttpUtil(), serviceDto, applicationState.getSessionKey(), this.applicationState.getKeyJCE() );
	}
}
