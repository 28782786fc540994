/*
 * Model-to-presenter outcomes, plus a case for a reader not linked to the merchant.
 */
package com.prirerio.android.sdk.checkcompanion;

import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.bean.JSONServiceDTO;

interface CLCheckCompanionServiceCallback extends CLServiceCallback<JSONServiceDTO, CLCompanionResponse> {
    void onCheckCompanionNotValid(int errorCode);
}
