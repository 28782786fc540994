/*
 * Contract for a model that sends one service request, given the HTTP helper, token, URL, request
 * body and key.
 */
package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

public interface ICLServiceModel {

	void doProceedRequest(ICLJsonHttpUtil jsonHttpUtil, String token, String url, JSONServiceDTO serviceDTO, CLKeyJCE keyJCE);

}
