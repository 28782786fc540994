/*
 * Sends the activation request through CLRequestObjectTask and turns each HTTP outcome into a
 * CLResponse for the callback. A normal reply carrying an error object is reported as a service
 * error with the OK status code. Unauthorized and failed replies carry the actual status code
 * instead.
 */
package com.prirerio.android.sdk.activation;

import com.prirerio.android.sdk.CLBaseModel;
import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

class CLActivationModel extends CLBaseModel implements ICLServiceModel {

	private CLServiceCallback<JSONServiceDTO, CLResponse> activationService;
	/**
	 * Holds the latest response built by the task callbacks; each callback replaces it with a
	 * fresh object before passing it on.
	 */
	private CLResponse clr;

	CLActivationModel(CLServiceCallback<JSONServiceDTO, CLResponse> activationService) {
		this.activationService = activationService;
	}

	@Override
	public void doProceedRequest(ICLJsonHttpUtil jsonHttpUtil, String token, String url, JSONServiceDTO serviceDTO, CLKeyJCE keyJCE) {
		new CLRequestObjectTask<JSONServiceDTO>(url) {
			@Override
			protected void onSuccess(JSONServiceDTO serviceResult) {
				// Only this branch reaches onServiceError, so that callback can rely on getError()
				// being non-null.
				if (serviceResult.getError() != null) {
					clr = new CLResponse();
					clr.setSuccess(isFalse());
					clr.setHttpStatusCode(okHttpStatus());
					activationService.onServiceError(serviceResult, clr);
				}
				else {
					clr = new CLResponse();
					clr.setSuccess(isTrue());
					clr.setHttpStatusCode(okHttpStatus());
					activationService.onServiceSuccess(serviceResult, clr);
				}
			}

			@Override
			protected void onUnauthorized(int statusCode, JSONServiceDTO serviceResult) {
				clr = new CLResponse();
				clr.setSuccess(isFalse());
				clr.setHttpStatusCode(statusCode);
				activationService.onServiceUnauthorized(clr);
			}

			@Override
			protected void onFailed(int statusCode) {
				clr = new CLResponse();
				clr.setSuccess(isFalse());
				clr.setHttpStatusCode(statusCode);
				activationService.onServiceFailed(clr);
			}
		}.post(jsonHttpUtil, serviceDTO, token, keyJCE);
	}
}
