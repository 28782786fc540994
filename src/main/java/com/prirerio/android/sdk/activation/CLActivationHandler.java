/*
 * Entry point for activation: doActivate checks the code and hands it to a presenter, which
 * reports back through onActivationResponse. From there the handler forwards results to the
 * caller's ICLActivationService. An empty or null code never reaches the presenter; it yields a
 * failure response with a localized validation message.
 */
package com.prirerio.android.sdk.activation;

import android.content.Context;
import android.text.TextUtils;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.R;

public class CLActivationHandler extends CLBaseRequestHandler implements CLActivationHandlerCallback, ICLActivationHandler {

	private ICLActivationService clActivationService;
	private CLActivationPresenter clActivationPresenter;

	public CLActivationHandler(Context ctx, ICLActivationService clActivationService) {
		super(ctx);
		this.clActivationService = clActivationService;
		// The presenter gets this handler as its callback, so its responses return through
		// onActivationResponse.
		clActivationPresenter = new CLActivationPresenter(applicationState, this);
	}

	@Override
	public void doActivate(String activationCode) {
		CLResponse response = new CLResponse();
		if (TextUtils.isEmpty(activationCode)) {
			response.setMessage(applicationState.getCurrentContext().getResources().getString(R.string.activation_validation));
			response.setSuccess(false);
			// The validation failure arrives through onActivationSuccess with success false, so
			// callers must check the success flag rather than which method fired.
			clActivationService.onActivationSuccess(response);
		}
		else if (isRequestValid()) {
			clActivationPresenter.doStartActivation(activationCode);
		}
	}

	@Override
	public void onActivationResponse(CLResponse response) {
		clActivationService.onActivationSuccess(response);
	}

	@Override
	protected void onHandleSessionNotValid() {
		clActivationService.onActivationError(sessionNotValidResponse());
	}

	@Override
	protected void onHandleNoNetwork() {
		clActivationService.onActivationError(noNetworkResponse());
	}
}
