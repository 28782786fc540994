/*
 * Keeps the url and hands it to the subclass's doPost on every post, so callers never pass it. The
 * arguments are reordered so that url follows the session key.
 */
package com.prirerio.android.sdk.service;

import com.prirerio.android.sdk.model.CLKeyJCE;

/**
 * One request to the url given at construction.
 */
public abstract class BaseRequestTask {

    protected String url;

    protected BaseRequestTask(String url) {
        this.url = url;
    }

    public void post(ICLJsonHttpUtil jsonHttpUtil, Object body, String sessionKey, CLKeyJCE keyJCE) {
        doPost(jsonHttpUtil, sessionKey, url, body, keyJCE);
    }

    protected abstract void doPost(ICLJsonHttpUtil jsonHttpUtil, String sessionKey, String url, Object body, CLKeyJCE keyJCE);

    /**
     * Subclasses report a failed post here with its HTTP status code.
     */
    protected abstract void onFailed(int httpStatusCode);
}
