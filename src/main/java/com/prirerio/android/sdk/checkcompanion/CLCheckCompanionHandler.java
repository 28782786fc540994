/*
 * Public entry point for checking a card reader. It rejects a null reader at once, lets the base
 * class gate the request and hands valid ones to the presenter. The presenter reports back through
 * this object's callback methods, which relay every result or error to the app's
 * ICLCheckCompanionService.
 */
package com.prirerio.android.sdk.checkcompanion;

import android.content.Context;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.service.CLErrorStatus;

public class CLCheckCompanionHandler extends CLBaseRequestHandler
        implements CLCheckCompanionHandlerCallback, ICLCheckCompanionHandler {

    private ICLCheckCompanionService checkCompanionService;
    private ICLCheckCompanionPresenter clp;

    public CLCheckCompanionHandler(Context context, ICLCheckCompanionService checkCompanionService) {
        super(context);

        this.checkCompanionService = checkCompanionService;
        // The presenter gets the inherited application state and calls back into this handler.
        this.clp = new CLCheckCompanionPresenter(this.applicationState, this);
    }

    @Override
    public void doCheckCompanion(CLReaderCompanion reader) {
        // A null reader yields READER_REQUIRED with no network call; getErrorMessageByCode
        // supplies the string resource id that Context.getString needs.
        if (reader == null) {
            CLErrorResponse errorResponse = new CLErrorResponse();
            errorResponse.setErrorCode(CLErrorStatus.READER_REQUIRED.getCode());
            errorResponse.setErrorMessage(context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_REQUIRED.getCode())));

            this.checkCompanionService.onCompanionError(errorResponse);
        } else {
            // When the base class rejects the request, the presenter is not called.
            if (isRequestValid()) {
                this.clp.doCheckCompanion(reader);
            }
        }
    }

    @Override
    public void onCompanionSuccess(CLCompanionResponse response) {
        checkCompanionService.onCompanionSuccess(response);
    }

    @Override
    public void onCompanionError(CLErrorResponse errorResponse) {
        this.checkCompanionService.onCompanionError(errorResponse);
    }

    /**
     * Hook from CLBaseRequestHandler; it passes the base class's prebuilt error on to the service.
     */
    @Override
    protected void onHandleSessionNotValid() {
        checkCompanionService.onCompanionError(sessionNotValidResponse());
    }

    @Override
    protected void onHandleNoNetwork() {
        checkCompanionService.onCompanionError(noNetworkResponse());
    }
}
