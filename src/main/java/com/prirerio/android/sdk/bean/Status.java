package com.prirerio.android.sdk.bean;

/**
 * Common view of a status so that mappers can treat status enums uniformly.
 */
public interface Status {
    /*
    getCode()
    @return int status code
*/
    int getCode();

    /*
    getCodeInStringFormat()
    @return String status code
*/
    String getCodeInStringFormat();

    /*
        getName()
        @return Status text name
    */
    String getName();

    /*
    getMessage()
    @return Status message
*/
    String getMessage();

}
