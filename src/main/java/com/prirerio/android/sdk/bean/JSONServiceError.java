/*
 * Carries an error's numeric code and message plus optional host details, with three constructors
 * that fill more fields each. code and message are final. The host fields are set only by
 * constructors, while responseContainer can also be replaced later through its setter.
 */
package com.prirerio.android.sdk.bean;

public class JSONServiceError
{
    private final int code;
    private final String message;
    /**
     * Both host fields default to empty strings, so the two-argument constructor leaves them empty
     * rather than null. The longer constructors replace them with whatever is passed, null
     * included.
     */
    private String hostResponseCode = "";
    private String hostErrorMessage = "";
    /**
     * Null unless the five-argument constructor or setResponseContainer supplies it.
     */
    private String responseContainer;

    public JSONServiceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public JSONServiceError(int code, String message, String hostResponseCode, String hostErrorMessage) {
        this.code = code;
        this.message = message;
        this.hostResponseCode = hostResponseCode;
        this.hostErrorMessage = hostErrorMessage;
    }

    public JSONServiceError(int code, String message, String hostResponseCode, String hostErrorMessage, String responseContainer) {
        this.code = code;
        this.message = message;
        this.hostResponseCode = hostResponseCode;
        this.hostErrorMessage = hostErrorMessage;
        this.responseContainer = responseContainer;
    }

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    public String getHostResponseCode() {
        return hostResponseCode;
    }

    public String getHostErrorMessage() {
        return hostErrorMessage;
    }

    public String getResponseContainer() {
        return responseContainer;
    }

    public void setResponseContainer(String responseContainer) {
        this.responseContainer = responseContainer;
    }

    @Override
    public String toString() {
        // Null fields print as the text null; code prints unquoted.
        return "JSONServiceError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", hostResponseCode='" + hostResponseCode + '\'' +
                ", hostErrorMessage='" + hostErrorMessage + '\'' +
                ", responseContainer='" + responseContainer + '\'' +
                '}';
    }
}
