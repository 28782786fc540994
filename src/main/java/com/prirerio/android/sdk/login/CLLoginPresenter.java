/*
 * Runs the login sequence against the payment host as two requests. doLogin stores the user id and
 * PIN and then calls doHandshake. The handshake makes a fresh RSA key pair, keeps it in the
 * application state's KeyJCE and posts the public key. The anonymous handshakeCallback loads the
 * host's key and then either stops or posts the login, whose answer comes back to the presenter's
 * own onService* methods. A null userId is what selects handshake-only, and every outcome goes to
 * the single loginCallback given at construction.
 */
package com.prirerio.android.sdk.login;

import android.content.Context;
import android.content.pm.PackageManager;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLMerchant;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONTransaction;
import com.prirerio.android.sdk.bean.PlatformTypeEnum;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.model.CLUser;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLDeviceUtil;
import com.prirerio.android.sdk.util.encryption.CLEncryptionUtil;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

/**
 * The handshake makes a new client key pair, sends its public key and keeps the host's public key
 * and the session it opens. A login then sends the user and PIN in the envelope. The host's error
 * codes decide the callback: expired application, new version, user still to be activated, or a
 * plain login error; a session error (2001-3999) also revokes the session.
 */
public class CLLoginPresenter extends CLBasePresenter implements CLServiceCallback<JSONServiceDTO, CLLoginResponse> {

	/**
	 * Receives the outcome of both the handshake and the login request.
	 */
	private CLLoginHandlerCallback loginCallback;
	/**
	 * Null until doLogin runs; the handshake callback reads it to decide whether a login follows,
	 * and it and pin become the stored CLUser once the host accepts or asks for activation.
	 */
	private String userId;
	private String pin;

	public CLLoginPresenter(ICLApplicationState applicationState, CLLoginHandlerCallback loginCallback) {
		super(applicationState);
		this.loginCallback = loginCallback;
	}

	/**
	 * Handshake only; success is reported through onLoginSuccess.
	 */
	public void doHandshake() {
		// Any exception while generating or encoding the key, or while starting the request, is
		// reported as HANDSHAKE_FAILED instead of being thrown.
		try {
			KeyPair keyPair = CLEncryptionUtil.genNewRSAKeyPair();
			// The new key pair replaces the stored one before the request is sent, so each
			// handshake starts with a new client key, and the login that follows is sent with this
			// same KeyJCE.
			applicationState.getKeyJCE().setKeyPair(keyPair);
			JSONServiceDTO serviceDTO = new JSONServiceDTO();
			serviceDTO.setServiceName(ServiceName.HANDSHAKE.name());
			serviceDTO.setDevice(CLDeviceUtil.getFullOs());
			serviceDTO.setPkXML(CLEncryptionUtil.toPkXML((RSAPublicKey) keyPair.getPublic()));
			new CLLoginModel(handshakeCallback).doHandshake(jsonHttpUtil, serviceDTO);
		} catch (Exception e) {
			onHandshakeFailed();
		}
	}

	/**
	 * Handshake, then login with the user's id and PIN.
	 */
	public void doLogin(String userId, String pin) {
		// The credentials are saved before the handshake so that the handshake callback can build
		// the login request from them.
		this.userId = userId;
		this.pin = pin;
		doHandshake();
	}

	private final CLServiceCallback<JSONServiceDTO, CLLoginResponse> handshakeCallback = new CLServiceCallback<JSONServiceDTO, CLLoginResponse>() {
		@Override
		public void onServiceSuccess(JSONServiceDTO serviceResult, CLLoginResponse response) {
			try {
				// A host key that cannot be parsed ends the flow here, before updateSession runs
				// and before any login is sent.
				applicationState.getKeyJCE().setRsaPublicKey(CLEncryptionUtil.loadXMLToRSAPublic(serviceResult.getPkXML()));
			} catch (Exception e) {
				onHandshakeFailed();
				return;
			}
			// updateSession runs before the login request is built, and that request reads
			// applicationState.getSessionKey().
			updateSession(serviceResult);
			// Handshake only: the handshake's own response is passed to onLoginSuccess.
			if (userId == null) {
				loginCallback.onLoginSuccess(response);
			} else {
				// The presenter itself is the callback, so the login's answer arrives in the
				// onService* methods below.
				new CLLoginModel(CLLoginPresenter.this).doProceedRequest(jsonHttpUtil, applicationState.getSessionKey(), null, getLoginDto(), applicationState.getKeyJCE());
			}
		}

		@Override
		public void onServiceError(JSONServiceDTO serviceResult, CLLoginResponse response) {
			// Every handshake failure, whatever the host answered, is reduced to HANDSHAKE_FAILED.
			onHandshakeFailed();
		}

		@Override
		public void onServiceFailed(CLLoginResponse response) {
			onHandshakeFailed();
		}

		@Override
		public void onServiceUnauthorized(CLLoginResponse response) {
			onHandshakeFailed();
		}
	};

	private void onHandshakeFailed() {
		// With a null host message, the text is the SDK's message for HANDSHAKE_FAILED, or null if
		// the SDK has none.
		loginCallback.onLoginError(errorResponse(CLErrorStatus.HANDSHAKE_FAILED.getCode(), null));
	}

	private JSONServiceDTO getLoginDto() {
		JSONServiceDTO serviceDTO = new JSONServiceDTO();
		serviceDTO.setServiceName(ServiceName.LOGIN.name());
		serviceDTO.setUserID(userId);
		serviceDTO.setUserPIN(pin);
		serviceDTO.setDevice(CLDeviceUtil.getFullOs());
		// Device is the OS string, while platform comes from the property holder; the platform
		// type is always ANDROID_SDK.
		serviceDTO.setPlatform(applicationState.getPropertyHolder().getDevicePlatform());
		serviceDTO.setPlatformTypeEnum(PlatformTypeEnum.ANDROID_SDK);
		serviceDTO.setAppVersionNo(getAppVersion());
		return serviceDTO;
	}

	/**
	 * The version of the application the SDK runs in, which the host checks for expiry and updates.
	 */
	private String getAppVersion() {
		Context context = applicationState.getCurrentContext();
		try {
			// Flag 0 asks for no extra package details; only versionName is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A null version is still placed in the login request.
			return null;
		}
	}

	@Override
	public void onServiceSuccess(JSONServiceDTO serviceResult, CLLoginResponse response) {
		// The session, user, storage token and payment capability are all in place before
		// onLoginSuccess is called.
		updateSession(serviceResult);
		applicationState.setUser(new CLUser(userId, pin));
		applicationState.setAWSS3Token(serviceResult.getAwss3Token());
		applicationState.setPaymentCapability(serviceResult.getPaymentCapability());
		JSONTransaction detail = serviceResult.getTransactionDetail();
		// Without transaction detail, the merchant already in the application state is left
		// unchanged.
		if (detail != null) {
			CLMerchant merchant = new CLMerchant();
			merchant.setName(detail.getMerchantName());
			merchant.setAddressFirst(detail.getAddress1());
			merchant.setAddressSecond(detail.getAddress2());
			merchant.setCity(detail.getCity());
			applicationState.setMerchant(merchant);
		}
		// The host's message is replaced by the SDK's login_success_info text.
		response.setMessage(applicationState.getCurrentContext().getString(R.string.login_success_info));
		loginCallback.onLoginSuccess(response);
	}

	@Override
	public void onServiceError(JSONServiceDTO serviceResult, CLLoginResponse response) {
		// Only an HTTP 408 revokes the session here; every other error keeps it, whatever its
		// code.
		if (response.getHttpStatusCode() == 408) {
			revokeSession();
		}
		// The result must carry an error object; its code picks exactly one of the callbacks
		// below.
		int code = serviceResult.getError().getCode();
		CLErrorResponse errorResponse = errorResponse(code, serviceResult.getError().getMessage());
		// The HTTP status travels with the error, for example 408 in the case that revoked the
		// session above.
		errorResponse.setHttpStatusCode(response.getHttpStatusCode());
		if (code == CLErrorStatus.APPLICATION_EXPIRED.getCode()) {
			loginCallback.onApplicationExpired(errorResponse);
		} else if (code == CLErrorStatus.APPLICATION_NEW_VERSION.getCode()) {
			loginCallback.onNewVersionAvailable(errorResponse);
		} else if (code == CLErrorStatus.APPLICATION_MOBILE_USER_IS_NOT_ACTIVE.getCode()) {
			// The user logged in but must be activated first: the session and user are kept for
			// CLActivationHandler.
			updateSession(serviceResult);
			applicationState.setUser(new CLUser(userId, pin));
			response.setMessage(errorResponse.getErrorMessage());
			loginCallback.onStartActivation(response);
		} else {
			loginCallback.onLoginError(errorResponse);
		}
	}

	@Override
	public void onServiceUnauthorized(CLLoginResponse response) {
		// An unauthorized answer always drops the session before the error is reported.
		revokeSession();
		CLErrorResponse errorResponse = new CLErrorResponse(CLErrorStatus.UNAUTHORIZED_USER.getCode(), unAuthorizedResponseMessage());
		errorResponse.setHttpStatusCode(response.getHttpStatusCode());
		loginCallback.onLoginError(errorResponse);
	}

	@Override
	public void onServiceFailed(CLLoginResponse response) {
		// Unlike the unauthorized case, a failed request leaves the session in place.
		CLErrorResponse errorResponse = new CLErrorResponse(CLErrorStatus.REQUEST_FAILED.getCode(), failedResponseMessage());
		errorResponse.setHttpStatusCode(response.getHttpStatusCode());
		loginCallback.onLoginError(errorResponse);
	}

	/**
	 * The SDK's message for the code; the host's own message for a code the SDK does not know.
	 */
	private CLErrorResponse errorResponse(int code, String hostMessage) {
		// getErrorMessageByCode returns a string resource id, with 0 meaning the SDK has no
		// message for the code; for example, an unknown code that arrives with host text passes
		// that text through unchanged.
		int message = CLErrorStatus.getErrorMessageByCode(code);
		return new CLErrorResponse(code, message != 0 ? applicationState.getCurrentContext().getString(message) : hostMessage);
	}
}
