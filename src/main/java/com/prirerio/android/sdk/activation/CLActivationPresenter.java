/*
 * Builds the activation request and turns each model callback into a user-facing message before
 * passing the response to the handler. The request carries the device OS, the current user ID, the
 * service name and the code. It is sent with the session key and key object from the application
 * state. A successful reply updates the session and an unauthorized one revokes it.
 */
package com.prirerio.android.sdk.activation;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLDeviceUtil;

class CLActivationPresenter extends CLBasePresenter implements CLServiceCallback<JSONServiceDTO, CLResponse> {

	private ICLServiceModel clActivationModel;
	private CLActivationHandlerCallback clActivationHandler;

	CLActivationPresenter(ICLApplicationState applicationState, CLActivationHandlerCallback clActivationHandler) {
		super(applicationState);
		this.clActivationHandler = clActivationHandler;
	}

	public void doStartActivation(String activationCode) {
		// A fresh model is made per activation with this presenter as its callback, so each
		// request reports back here.
		clActivationModel = new CLActivationModel(this);
		JSONServiceDTO serviceDTO = getActivationDto(activationCode);
		// A null URL is passed; the model forwards it unchanged to the task.
		clActivationModel.doProceedRequest(jsonHttpUtil, applicationState.getSessionKey(), null, serviceDTO, applicationState.getKeyJCE());
	}

	private JSONServiceDTO getActivationDto(String activationCode) {
		JSONServiceDTO serviceDTO = new JSONServiceDTO();
		serviceDTO.setDevice(CLDeviceUtil.getFullOs());
		serviceDTO.setUserID(applicationState.getUser().getUserId());
		serviceDTO.setServiceName(ServiceName.ACTIVATION.name());
		serviceDTO.setActivationCode(activationCode);
		return serviceDTO;
	}

	@Override
	public void onServiceError(JSONServiceDTO serviceResult, CLResponse response) {
		// Maps the server error code to a string resource id and resolves it against the current
		// context's resources.
		response.setMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(serviceResult.getError().getCode())));
		clActivationHandler.onActivationResponse(response);
	}

	@Override
	public void onServiceSuccess(JSONServiceDTO serviceResult, CLResponse response) {
		updateSession(serviceResult);
		response.setMessage(applicationState.getCurrentContext().getResources().getString(R.string.activation_success_info));
		clActivationHandler.onActivationResponse(response);
	}

	@Override
	public void onServiceUnauthorized(CLResponse response) {
		// revokeSession runs before the message is set and the handler notified, so the caller
		// only sees the response afterwards.
		revokeSession();
		response.setMessage(unAuthorizedResponseMessage());
		clActivationHandler.onActivationResponse(response);
	}

	@Override
	public void onServiceFailed(CLResponse response) {
		response.setMessage(failedResponseMessage());
		clActivationHandler.onActivationResponse(response);
	}
}
