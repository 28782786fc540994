package com.prirerio.android.sdk.payment.dimo;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.payment.CLDimoResponse;

/**
 * Receives the results of the Dimo invoice requests (create, check, cancel) from the presenter.
 */
interface CLDimoCallback {

    void onDimoSuccess(CLDimoResponse response);

    void onDimoError(CLErrorResponse error);

    void onCheckDimoStatusSuccess(CLDimoResponse response);

    void onCheckDimoStatusError(CLErrorResponse error);

    void onCancelDimoSuccess(CLDimoResponse response);

    void onCancelDimoError(CLErrorResponse error);
}
