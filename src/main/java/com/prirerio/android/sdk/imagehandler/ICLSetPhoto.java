/*
 * Listener contract CLUploadTask uses to report success or any error to its handler.
 */
package com.prirerio.android.sdk.imagehandler;

import com.prirerio.android.sdk.CLErrorResponse;

interface ICLSetPhoto {
    void onUploaded(CLUploadResponse response);

    void onUploadedExist(CLErrorResponse response);

}
