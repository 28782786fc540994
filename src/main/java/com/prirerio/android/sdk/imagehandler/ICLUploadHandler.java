/*
 * Caller-facing contract for uploading a local image file by its path.
 */
package com.prirerio.android.sdk.imagehandler;

public interface ICLUploadHandler {

    void doUpload(String filePath);
}
