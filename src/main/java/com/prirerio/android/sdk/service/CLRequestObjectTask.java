/*
 * Runs an encrypted object request and routes its result to subclass callbacks by status code,
 * recording latency or a URL failure with CLUrlDecider. The task passes itself as receiver to
 * postAsObjectAsync, so onJsonHttpResult runs when the background request ends. A 200 goes to
 * onSuccess, a 408 to onUnauthorized, and every other code to onFailed; 500 and 503 mark the URL
 * failed instead of recording latency.
 */
package com.prirerio.android.sdk.service;

import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.util.CLLoggingHelper;
import com.prirerio.android.sdk.util.CLUrlDecider;

import java.net.HttpURLConnection;

public abstract class CLRequestObjectTask<T> extends BaseRequestTask implements ICLJsonHttpReceiver<T> {

    private long beginTask;

    protected CLRequestObjectTask(String endPoint) {
        super(endPoint == null ? CLUrlDecider.getUrl() : String.format(endPoint, CLUrlDecider.getUrl()));
        // Latency is measured from construction, not from the moment the post starts.
        beginTask = System.currentTimeMillis();
    }

    @Override
    protected void doPost(ICLJsonHttpUtil httpObjectUtil, String sessionKey, String url, Object body, CLKeyJCE keyJCE) {
        // The body must be a JSONServiceDTO, or the cast fails.
        httpObjectUtil.postAsObjectAsync(sessionKey, url, (JSONServiceDTO) body, keyJCE, this);
    }

    @Override
    public void onJsonHttpResult(CLJsonHttpResult<T> jsonHttpResult) {

        // On failure paths the content can be a String error message rather than a T.
        if (jsonHttpResult.getContent() != null)
            CLLoggingHelper.verbose("CLRequestObjectTask", jsonHttpResult.getContent().toString());

        if (jsonHttpResult.getHttpStatusCode() == HttpURLConnection.HTTP_OK) {
            CLUrlDecider.updateLatency(url, System.currentTimeMillis() - beginTask);
            onSuccess(jsonHttpResult.getContent());
        }
        else if (jsonHttpResult.getHttpStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {

            CLUrlDecider.updateLatency(url, System.currentTimeMillis() - beginTask);
            onUnauthorized(jsonHttpResult.getHttpStatusCode(), jsonHttpResult.getContent());

        }
        else {
            // CLJsonHttpUtil produces 500 and 503 for exceptions and refused connections, so these
            // codes mark the URL failed and record no latency sample.
            if (jsonHttpResult.getHttpStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR
                    || jsonHttpResult.getHttpStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                CLUrlDecider.failedUrl(url);
            }
            else {
                CLUrlDecider.updateLatency(url, System.currentTimeMillis() - beginTask);
            }
            onFailed(jsonHttpResult.getHttpStatusCode());
        }
    }

    protected abstract void onSuccess(T object);

    protected abstract void onUnauthorized(int httpStatusCode, T object);


}
