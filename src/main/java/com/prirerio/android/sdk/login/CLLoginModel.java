/*
 * Turns the host's replies into the three CLServiceCallback outcomes. Success is a parsed reply
 * with no error object. Error is a parsed reply that carries an error object. Failure means there
 * is no usable reply. doHandshake posts through ICLJsonHttpUtil and the reply comes back in
 * onJsonHttpResult. doProceedRequest hands the exchange to a CLRequestObjectTask, which sorts
 * replies into success, unauthorized and failed. Every outcome carries a new CLLoginResponse with
 * the success flag and HTTP status.
 */
package com.prirerio.android.sdk.login;

import com.prirerio.android.sdk.CLBaseModel;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.bean.JSONFactory;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.service.CLJsonHttpResult;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.service.ICLJsonHttpReceiver;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;
import com.prirerio.android.sdk.util.CLUrlDecider;

/**
 * Sends the handshake in plain JSON (no keys are exchanged yet) and the login in the envelope.
 * A reply that carries an error, including one the host answers as unauthorized, goes to
 * onServiceError with the HTTP status it came with.
 */
class CLLoginModel extends CLBaseModel implements ICLServiceModel, ICLJsonHttpReceiver<String> {

	private CLServiceCallback<JSONServiceDTO, CLLoginResponse> loginService;

	CLLoginModel(CLServiceCallback<JSONServiceDTO, CLLoginResponse> loginService) {
		this.loginService = loginService;
	}

	void doHandshake(ICLJsonHttpUtil jsonHttpUtil, JSONServiceDTO serviceDTO) {
		jsonHttpUtil.postAsStringAsync(CLUrlDecider.getUrl(), JSONFactory.toJson(serviceDTO), this);
	}

	@Override
	public void onJsonHttpResult(CLJsonHttpResult<String> result) {
		// A reply counts only if it has the OK status and a body that parses. Otherwise this stays
		// null and the result is reported as failed with the status that came back. For example, a
		// 500 reply reports onServiceFailed with 500, and an OK reply whose body will not parse
		// reports it with the OK status.
		JSONServiceDTO serviceResult = null;
		if (result.getHttpStatusCode() == okHttpStatus()) {
			try {
				serviceResult = (JSONServiceDTO) JSONFactory.fromJSON(result.getContent(), JSONServiceDTO.class);
			} catch (RuntimeException e) {
				serviceResult = null;
			}
		}
		if (serviceResult == null) {
			loginService.onServiceFailed(response(false, result.getHttpStatusCode()));
		} else if (serviceResult.getError() != null) {
			// The status sent is the OK status, because the host reported the error in the body
			// rather than through the HTTP status.
			loginService.onServiceError(serviceResult, response(false, okHttpStatus()));
		} else {
			loginService.onServiceSuccess(serviceResult, response(true, okHttpStatus()));
		}
	}

	@Override
	public void doProceedRequest(ICLJsonHttpUtil jsonHttpUtil, String token, String url, JSONServiceDTO serviceDTO, CLKeyJCE keyJCE) {
		new CLRequestObjectTask<JSONServiceDTO>(url) {
			@Override
			protected void onSuccess(JSONServiceDTO serviceResult) {
				if (serviceResult.getError() != null) {
					loginService.onServiceError(serviceResult, response(isFalse(), okHttpStatus()));
				}
				else {
					loginService.onServiceSuccess(serviceResult, response(isTrue(), okHttpStatus()));
				}
			}

			@Override
			protected void onUnauthorized(int statusCode, JSONServiceDTO serviceResult) {
				// An unauthorized reply that still carries an error body goes to onServiceError
				// with that reply's status. Only a reply without an error body is reported through
				// onServiceUnauthorized.
				if (serviceResult != null && serviceResult.getError() != null) {
					loginService.onServiceError(serviceResult, response(isFalse(), statusCode));
				}
				else {
					loginService.onServiceUnauthorized(response(isFalse(), statusCode));
				}
			}

			@Override
			protected void onFailed(int statusCode) {
				loginService.onServiceFailed(response(isFalse(), statusCode));
			}
		}.post(jsonHttpUtil, serviceDTO, token, keyJCE);
	}

	/**
	 * Builds a new response for each outcome. It sets only the success flag and the status code;
	 * every other field keeps its default.
	 */
	private CLLoginResponse response(boolean success, int statusCode) {
		CLLoginResponse response = new CLLoginResponse();
		response.setSuccess(success);
		response.setHttpStatusCode(statusCode);
		return response;
	}
}
