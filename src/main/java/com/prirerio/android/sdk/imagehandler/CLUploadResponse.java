package com.prirerio.android.sdk.imagehandler;

import com.prirerio.android.sdk.CLResponse;

/**
 * The result of an upload: the local file sent and the name it was stored under in the bucket.
 */
public class CLUploadResponse extends CLResponse {

    private String filePath;
    private String fileName;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
