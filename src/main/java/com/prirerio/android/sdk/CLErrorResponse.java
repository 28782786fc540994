package com.prirerio.android.sdk;

/**
 * An SDK call that failed: the SDK's own error code and message, the host's code and message where the
 * payment host sent one, and the HTTP status of the reply.
 */
public class CLErrorResponse {
    private int errorCode;
    private String errorMessage;
    private int hostErrorCode;
    private String hostErrorMessage;
    private int httpStatusCode;

    public CLErrorResponse() {
    }

    public CLErrorResponse(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setHostErrorCode(int hostErrorCode) {
        this.hostErrorCode = hostErrorCode;
    }

    public String getHostErrorMessage() {
        return hostErrorMessage;
    }

    public void setHostErrorMessage(String hostErrorMessage) {
        this.hostErrorMessage = hostErrorMessage;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
}
