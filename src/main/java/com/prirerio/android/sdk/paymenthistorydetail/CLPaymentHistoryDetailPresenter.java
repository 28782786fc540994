/*
 * Starts a sales-history-detail request for a transaction ID and converts the model's four
 * outcomes into calls on the handler callback. doGetSalesHistoryDetail builds the DTO from the
 * current user and passes itself to a new model as the callback. Success refreshes the session,
 * attaches the bank setting and a localized message, then reports success with the item image.
 * Every other outcome becomes a CLErrorResponse passed to onTransHistoryDetailError. Service
 * errors keep the server's code and message, while unauthorized and failed replies use fixed codes
 * with localized text; unauthorized also revokes the session first.
 */
package com.prirerio.android.sdk.paymenthistorydetail;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.model.CLBankSetting;

import static com.prirerio.android.sdk.service.CLErrorStatus.REQUEST_FAILED;
import static com.prirerio.android.sdk.service.CLErrorStatus.UNAUTHORIZED_USER;
import static com.prirerio.android.sdk.service.CLErrorStatus.getErrorMessageByCode;

class CLPaymentHistoryDetailPresenter extends CLBasePresenter implements ICLPaymentHistoryDetailPresenter,
        CLServiceCallback<JSONServiceDTO, CLPaymentHistoryDetailResponse> {
    /**
     * Receives either onTransHistoryDetailSuccess or onTransHistoryDetailError for each request.
     */
    private CLPaymentHistoryDetailHandlerCallback transHistoryHandlerCallback;

    CLPaymentHistoryDetailPresenter(
            ICLApplicationState app,
            CLPaymentHistoryDetailHandlerCallback handler) {
        super(app);
        this.transHistoryHandlerCallback = handler;
    }

    @Override
    public void doGetSalesHistoryDetail(String vTransactionID) {
        // A new model is made per request, with this presenter as its callback.
        ICLServiceModel serviceModel = new CLPaymentHistoryDetailModel(this);
        JSONServiceDTO serviceDto = new JSONServiceDTO();
        serviceDto.setUserID(applicationState.getUser().getUserId());
        serviceDto.setServiceName(ServiceName.SALES_HISTORY_DETAIL.name());
        serviceDto.setTransactionID(vTransactionID);
        serviceModel.doProceedRequest(applicationState.getJsonHttpUtil(), applicationState.getSessionKey(), null, serviceDto, applicationState.getKeyJCE());
    }

    @Override
    public void onServiceError(JSONServiceDTO serviceDto, CLPaymentHistoryDetailResponse serviceResponse) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        // The model only calls this when the DTO has an error object, so getError() is not null
        // here.
        errorResponse.setErrorCode(serviceDto.getError().getCode());
        errorResponse.setErrorMessage(serviceDto.getError().getMessage());
        transHistoryHandlerCallback.onTransHistoryDetailError(errorResponse);
    }

    @Override
    public void onServiceSuccess(JSONServiceDTO serviceDto, CLPaymentHistoryDetailResponse serviceResponse) {
        // The session is updated from the reply before the result is built and handed on.
        super.updateSession(serviceDto);
        // Null when the reply has no bank setting, see getBankSetting.
        serviceResponse.getPaymentResponse().setBankSetting(getBankSetting(serviceDto));
        serviceResponse.setMessage(applicationState.getCurrentContext().getResources().getString(R.string.get_history__detail_success_info));
        serviceResponse.setSuccess(true);
        // The item image comes from the DTO and is passed alongside the built response.
        transHistoryHandlerCallback.onTransHistoryDetailSuccess(serviceDto.getItemImage(), serviceResponse);
    }

    @Override
    public void onServiceUnauthorized(CLPaymentHistoryDetailResponse serviceResponse) {
        // The session is revoked before the handler is notified, so the handler already sees a
        // revoked session.
        super.revokeSession();
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(UNAUTHORIZED_USER.getCode());
        errorResponse.setErrorMessage(
                applicationState.getCurrentContext().getString(
                        getErrorMessageByCode(UNAUTHORIZED_USER.getCode())));
        transHistoryHandlerCallback.onTransHistoryDetailError(errorResponse);
    }

    @Override
    public void onServiceFailed(CLPaymentHistoryDetailResponse serviceResponse) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        // The error message is looked up from the error code and resolved as a string resource in
        // the current context.
        errorResponse.setErrorCode(REQUEST_FAILED.getCode());
        errorResponse.setErrorMessage(
                applicationState.getCurrentContext().getString(
                        getErrorMessageByCode(REQUEST_FAILED.getCode())));
        transHistoryHandlerCallback.onTransHistoryDetailError(errorResponse);
    }

    /**
     * Returns the DTO's own bank setting, changed in place, or null when the reply has none. The
     * logo name is resolved to a drawable resource ID in the app package, which Android returns as
     * 0 when no such drawable exists. The print logo name gets ".png" appended, so "logo" becomes
     * "logo.png".
     */
    private CLBankSetting getBankSetting(JSONServiceDTO serviceDTO) {
        CLBankSetting bankSetting = null;
        if (serviceDTO.getBankSetting() != null) {
            bankSetting = serviceDTO.getBankSetting();
            bankSetting.setbLogo(applicationState.getCurrentContext().getResources()
                    .getIdentifier(
                            serviceDTO.getBankSetting().getBankLogo(),
                            "drawable",
                            applicationState.getCurrentContext().getPackageName()));
            bankSetting.setbLForPrint(serviceDTO.getBankSetting().getBankLogoForPrint() + ".png");
            bankSetting.setBankCode(serviceDTO.getBankSetting().getBankCode());
        }
        return bankSetting;
    }
}
