/*
 * Validates a local file path and starts a CLUploadTask that puts the file into the S3 bucket
 * described by the application state's S3 token. The task's callbacks are forwarded to the
 * ICLUploadService passed to the constructor. An empty or null path is rejected at once with
 * VALID_IMAGE_PATH_REQUIRED, and no task is created. Every non-success outcome, including name
 * clash, upload failure, invalid session and no network, reaches the caller as onUploadError.
 */
package com.prirerio.android.sdk.imagehandler;

import android.content.Context;
import android.text.TextUtils;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;

public class CLUploadHandler extends CLBaseRequestHandler implements ICLSetPhoto,ICLUploadHandler {

    private CLUploadTask uploadTask;
    private CLUploadResponse response;
    private ICLUploadService uploadService;

    public CLUploadHandler(Context context, ICLUploadService uploadService) {
        super(context);

        this.uploadService = uploadService;

    }

    @Override
    public void doUpload(String filePath) {
        response = new CLUploadResponse();

        if (TextUtils.isEmpty(filePath)){
            CLErrorResponse errorResponse= new CLErrorResponse();
            errorResponse.setErrorCode(CLErrorStatus.VALID_IMAGE_PATH_REQUIRED.getCode());
            errorResponse.setErrorMessage(context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.VALID_IMAGE_PATH_REQUIRED.getCode())));
            uploadService.onUploadError(errorResponse);
        }else if (isRequestValid()) {

            uploadTask = new CLUploadTask(context,applicationState.getAWSS3Token());
            uploadTask.execute(filePath);
            uploadTask.registerListener(this);

        }
    }

    @Override
    protected void onHandleSessionNotValid() {
        uploadService.onUploadError(sessionNotValidResponse());
    }

    @Override
    protected void onHandleNoNetwork() {
        uploadService.onUploadError(noNetworkResponse());
    }



    @Override
    public void onUploaded(CLUploadResponse response) {
        uploadService.onUploadSuccess(response);
    }

    @Override
    public void onUploadedExist(CLErrorResponse response) {
        uploadService.onUploadError(response);
    }

    public void onUploadedFailed(CLErrorResponse response) {
        uploadService.onUploadError(response);
    }
}
