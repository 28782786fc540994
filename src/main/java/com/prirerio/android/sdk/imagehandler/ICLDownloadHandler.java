/*
 * Caller-facing contract for starting an image download.
 */
package com.prirerio.android.sdk.imagehandler;

public interface ICLDownloadHandler {

    void doDownload(String awsUrlImage, boolean isFullUrl);

}
