package com.prirerio.android.sdk.service;

/**
 * Receives the result of an asynchronous post on the main thread.
 */
public interface ICLJsonHttpReceiver<T> {
    void onJsonHttpResult(CLJsonHttpResult<T> jsonHttpResult);
}
