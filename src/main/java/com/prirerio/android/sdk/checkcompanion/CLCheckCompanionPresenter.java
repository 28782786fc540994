/*
 * Builds the CHECK_READER request from application state and the reader, runs it through a new
 * CLCheckCompanionModel and turns the model's outcomes into a response or error for the handler.
 * Success refreshes the session before it is reported, and an unauthorized reply revokes it. Other
 * failures map to a fixed error or to the server's own code and message.
 */
package com.prirerio.android.sdk.checkcompanion;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.service.CLErrorStatus;

class CLCheckCompanionPresenter extends CLBasePresenter
        implements CLCheckCompanionServiceCallback, ICLCheckCompanionPresenter {

    private CLCheckCompanionHandlerCallback checkCallback;

    CLCheckCompanionPresenter(ICLApplicationState applicationState, CLCheckCompanionHandlerCallback checkCallback) {
        super(applicationState);

        this.checkCallback = checkCallback;
    }

    @Override
    public void doCheckCompanion(CLReaderCompanion reader) {
        // A new model per call, with this presenter as its callback, so two checks never share one
        // model's response field.
        ICLServiceModel clModel = new CLCheckCompanionModel(this);
        JSONServiceDTO jsonServiceDTO = new JSONServiceDTO();
        jsonServiceDTO.setDevice(this.applicationState.getPropertyHolder().getDevicePlatform());
        jsonServiceDTO.setUserID(this.applicationState.getUser().getUserId());
        jsonServiceDTO.setReaderSerialNo(reader.getSerialNumber());
        // Sends the constant's name "CHECK_READER", not its numeric code 20.
        jsonServiceDTO.setServiceName(ServiceName.CHECK_READER.name());

        // Passes null as the base URL; the session key and key object come from application state.
        clModel.doProceedRequest(this.applicationState.getJsonHttpUtil(), this.applicationState.getSessionKey(), null, jsonServiceDTO, this.applicationState.getKeyJCE());
    }

    /**
     * Ignores errorCode and always reports READER_NOT_VALID with its localized message.
     */
    @Override
    public void onCheckCompanionNotValid(int errorCode) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(CLErrorStatus.READER_NOT_VALID.getCode());
        errorResponse.setErrorMessage(this.applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_NOT_VALID.getCode())));

        this.checkCallback.onCompanionError(errorResponse);
    }

    @Override
    public void onServiceError(JSONServiceDTO jsonDTO, CLCompanionResponse response) {
        // Passes the server's error code and message through unchanged.
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(jsonDTO.getError().getCode());
        errorResponse.setErrorMessage(jsonDTO.getError().getMessage());

        this.checkCallback.onCompanionError(errorResponse);
    }

    @Override
    public void onServiceSuccess(JSONServiceDTO jsonDTO, CLCompanionResponse response) {
        // Refreshes the session from the reply before the caller hears of success.
        super.updateSession(jsonDTO);

        response.setMessage(jsonDTO.getRequestStatus());

        this.checkCallback.onCompanionSuccess(response);
    }

    @Override
    public void onServiceUnauthorized(CLCompanionResponse response) {
        // The session is revoked before the error goes out, so it is already revoked when the
        // caller reacts to UNAUTHORIZED_USER.
        super.revokeSession();

        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
        errorResponse.setErrorMessage(this.applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));

        this.checkCallback.onCompanionError(errorResponse);
    }

    @Override
    public void onServiceFailed(CLCompanionResponse response) {
        // The HTTP status in the response is not forwarded; callers get only the generic
        // REQUEST_FAILED.
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
        errorResponse.setErrorMessage(this.applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));

        this.checkCallback.onCompanionError(errorResponse);
    }
}
