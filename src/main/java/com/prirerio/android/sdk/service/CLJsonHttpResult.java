package com.prirerio.android.sdk.service;

/**
 * The HTTP status of a post (or the status the SDK maps an error to) and its content.
 */
public class CLJsonHttpResult<T> {
    private T content;
    private int httpStatusCode;

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
}
