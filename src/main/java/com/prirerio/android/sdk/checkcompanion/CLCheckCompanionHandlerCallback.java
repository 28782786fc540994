/*
 * How the presenter reports a reader check's outcome back to the handler.
 */
package com.prirerio.android.sdk.checkcompanion;

import com.prirerio.android.sdk.CLErrorResponse;

interface CLCheckCompanionHandlerCallback {
    void onCompanionSuccess(CLCompanionResponse response);
    void onCompanionError(CLErrorResponse errorResponse);
}
