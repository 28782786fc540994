package com.prirerio.android.sdk.managepassword;

import com.prirerio.android.sdk.CLErrorResponse;

/**
 * Receives the result of a password reset; every outcome arrives as exactly one of these two
 * calls.
 */
public interface ICLManagePasswordService {

    /** do success change password */
    void onManagePasswordSuccess(CLManagePasswordResponse response);

    /** do error change password */
    void onManagePasswordError(CLErrorResponse errorResponse);
}
