/*
 * Public entry point that starts a change-password request for a user name.
 */
package com.prirerio.android.sdk.managepassword;

public interface ICLManagePasswordHandler {

    /**
     * do change password
     */
    void doChangePassword(String userName);

}
