package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

/**
 * Sends the start payment request that carries the reader's card data.
 */
interface ICLPaymentModel {
    void doStartPayment(ICLJsonHttpUtil httpUtil, String sessionKey, String url, JSONServiceDTO serviceDTO, CLKeyJCE keyJCE, String readerResponse);
}
