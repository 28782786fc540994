/*
 * Listener contract CLDownloadTask uses to report progress and outcome to its handler.
 */
package com.prirerio.android.sdk.imagehandler;

interface ICLGetPhoto {
    void onDownloaded(CLDownloadImageResponse response);

    void onDownloading(Void... values);
    
    void onDownloadFailed(CLDownloadImageResponse response);
}
